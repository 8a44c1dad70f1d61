package si.telvanor.lrf.parser;

import android.text.TextUtils;

import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Packet;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.model.type.AngleUnit;
import si.telvanor.lrf.model.type.CommMode;
import si.telvanor.lrf.model.type.DistanceUnit;
import si.telvanor.lrf.model.type.MeasurementType;
import si.telvanor.lrf.model.type.Reticle;
import si.telvanor.lrf.model.type.SpeedUnit;
import si.telvanor.lrf.model.type.TargetSelection;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.Strings;
import si.telvanor.util.UnitConverter;

/**
 * Turns NMEA 0183 style sentences from the rangefinder into Measurement, Status or Options
 * packets. Field 0 is the sentence identifier, and later fields are positional.
 */
public class NewconLrf3Parser extends LrfProtocol {
    private final static String LOG_TAG = NewconLrf3Parser.class.getName();

    public NewconLrf3Parser() {
        super(3);
    }

    /**
     * Parse LRF-3 data from data buffer.
     *
     * @param data   Data buffer.
     * @param max    Last data buffer index.
     * @param offset Reference to starting data buffer offset.
     * @return Parsed Measurement, Status or Options, or null if no parsable data is
     * available.
     */
    @Override
    public Packet parse(byte[] data, int max, Ref<Integer> offset) {
        Packet packet = null;
        String line;
        int start = offset.value;

        // Nothing is left to read between offset and max, so no sentence can be extracted.
        if (start >= max) {
            ALog.info(LOG_TAG, "NewconLrf3.parse: Reached end of buffer.");
            return packet;
        }

        ALog.verbose(LOG_TAG, "NewconLrf3.parse: LRF Data: %s",
                Strings.toSeparatedHex(data, " ", start, max - start));

        line = parseNmeaSentence(data, max, offset);
        if (line != null) {
            boolean parsed = false;
            // The loop ends only when a sentence yields a packet or parseNmeaSentence returns
            // null. CCSNQ sentences, unknown identifiers and command responses always leave packet
            // null, so they are consumed and skipped in favour of the next sentence in the same
            // buffer.
            do {
                // String.split drops trailing empty strings, so a sentence ending in empty fields
                // yields fewer parts than it has commas, and the strict field-count checks in the
                // parsers below count only up to the last non-empty field.
                String[] parts = line.split(",");
                String packetId = parts[0];
                if (packetId.equals("SNLRF")) {
                    ALog.info(LOG_TAG, "NewconLrf3.parse: Received measurement.");
                    packet = parseMeasurement(parts);
                } else if (packetId.equals("PNCOS")) {
                    ALog.info(LOG_TAG, "NewconLrf3.parse: Received status.");
                    packet = parseLrfStatus(parts);
                } else if (packetId.equals("CCSNQ")) {
                    ALog.info(LOG_TAG, "NewconLrf3.parse: Received new status.");
                } else if (packetId.equals("PNCOO")) {
                    ALog.info(LOG_TAG, "NewconLrf3.parse: Device options received");
                    packet = parseOptions(parts);
                } else if (packetId.startsWith("PNCO")) {
                    ALog.info(LOG_TAG, "NewconLrf3.parse: Received command response.");
                    packet = parseCmdResponse(parts);
                }

                if (packet == null) {
                    ALog.info(LOG_TAG, "NewconLrf3.parse: Sentence parse failed. Fetching next sentence.");
                    line = parseNmeaSentence(data, max, offset);
                    if (line == null) {
                        ALog.info(LOG_TAG, "NewconLrf3.parse: Could not extract next NMEA sentence.");
                        return packet;
                    }
                }
                parsed = packet != null;
            } while (!parsed);
        } else {
            ALog.info(LOG_TAG, "NewconLrf3.parse: Could not extract NMEA sentence.");
        }

        return packet;
    }

    /**
     * Parse options packet.
     * <ul>
     * <li>[1] Battery status</li>
     * <li>[2] Device model and firmware version</li>
     * <li>[3] Calibration deviation in X axis</li>
     * <li>[4] Calibration deviation in Y axis</li>
     * <li>[5] Calibration deviation in Z axis</li>
     * <li>[6] Distance correction value</li>
     * </ul>
     *
     * @param fields Parsed NMEA 0183 fields.
     * @return Parsed Options object, or null, on error.
     */
    private Packet parseOptions(String[] fields) {
        Options options = null;
        String buff;
        String version;
        Float dist;
        Float ccfx = null;
        Float ccfy = null;
        Float ccfz = null;

        if (!"PNCOO".equals(fields[0])) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Unexpected packet header: %s", fields[0]);
        } else if (fields.length != 7) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Unexpected number of parts: %d", fields.length);
        } else {
            // Proceed to parse
            boolean battLow = isLowBattery(fields[1]);
            if (battLow) {
                ALog.info(LOG_TAG, "NewconLrf3.parseOptions: LowBattery detected");
            }

            // [2] Device type, Firmware version
            buff = fields[2];
            String device = "";
            version = "";
            if (!TextUtils.isEmpty(buff)) {
                int expectedLen = 16;
                int len = buff.length();
                if (len != expectedLen) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Unexpected version model/version string: %s", buff);
                }
                // Set device and version
                // First 8 characters are device model
                // Last 7 characters are firmware version
                device = len >= 8 ? buff.substring(0, 8) : buff;
                // For the expected 16 characters, characters 0 to 7 are the device and character 8
                // is skipped, so the version is characters 9 to 15 (7 characters). A 9-character
                // field gives an empty version.
                version = len >= 9 ? buff.substring(9) : "";
            }

            // [3] Calibration deviation in X axis
            buff = fields[3];
            if (!TextUtils.isEmpty(buff)) {
                ccfx = parseFloat(buff);
                if (ccfx == null) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Failed to parse ccfX value: %s", fields[3]);
                }
            }

            // [4] Calibration deviation in Y axis
            buff = fields[4];
            if (!TextUtils.isEmpty(buff)) {
                ccfy = parseFloat(buff);
                if (ccfy == null) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Failed to parse ccfY value: %s", fields[4]);
                }
            }

            // [5] Calibration deviation in Z axis
            buff = fields[5];
            if (!TextUtils.isEmpty(buff)) {
                ccfz = parseFloat(buff);
                if (ccfz == null) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Failed to parse ccfZ value: %s", fields[5]);
                }
            }

            // [6] Distance correction value
            buff = fields[6];
            dist = null;
            if (!TextUtils.isEmpty(buff)) {
                dist = parseFloat(buff);
                if (dist == null) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseOptions: Failed to parse Distance Correction value: %s", fields[6]);
                }
            }

            options = new Options();
            options.setDevice(device);
            options.setFirmware(version);
            // Distance correction stays null when its field is empty or unparseable. The
            // calibration deviations and the battery flag are parsed and checked but not stored in
            // Options.
            options.setDistanceCorrection(dist);
        }

        return options;
    }

    /**
     * Parse Measurement into Measurement object.
     *
     * @param fields NMEA 0183 fields.
     * @return Parsed Measurement object, or null, on error.
     */
    private Packet parseMeasurement(String[] fields) {
        Measurement m = null;
        String buff;
        int numParts, valType = 0;

        if (!"SNLRF".equals(fields[0])) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Unexpected packet header: %s", fields[0]);
        } else if ((numParts = fields.length) != 6 && numParts != 9 && numParts != 12) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Unexpected number of parts: %d", numParts);
        } else if (!"R".equals(fields[2])) {
            // Measurement status is only parsed if report type is 'R'.
            ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Unexpected packet flag: %s", fields[2]);
        } else {
            // Low battery is only logged here. It is not stored in the Measurement.
            if (isLowBattery(fields[1])) {
                ALog.info(LOG_TAG, "NewconLrf3.parseMeasurement: LowBattery detected");
            }

            m = new Measurement();
            // Check if measurement 1st value.
            if (numParts >= 6) {
                Float val = null;
                buff = fields[4];
                if (!TextUtils.isEmpty(buff)) {
                    val = parseFloat(buff);
                    if (val == null) {
                        ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Failed to parse first value: %s", fields[4]);
                    }
                }
                // Determine value type from type and unit fields.
                buff = fields[3];
                String units = fields[5];
                valType = getValueType(buff, units);
                // Apply sign to longitude values
                val = applySign(val, valType, units);
                setMeasurementValue(m, val, valType);
            }

            // Check if measurement 2nd value.
            if (numParts >= 9) {
                Float val = null;
                buff = fields[7];
                if (!TextUtils.isEmpty(buff)) {
                    val = parseFloat(buff);
                    if (val == null) {
                        ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Failed to parse second value: %s", fields[7]);
                    }
                }
                buff = fields[6];
                String units = fields[8];
                // Determine value type from type and unit fields.
                int dstType = getValueType(buff, units);
                // Apply sign to longitude values
                val = applySign(val, dstType, units);
                setMeasurementValue(m, val, dstType);
            }

            // Check if measurement 3rd value.
            if (numParts >= 12) {
                Float val = null;
                buff = fields[10];
                if (!TextUtils.isEmpty(buff)) {
                    val = parseFloat(buff);
                    if (val == null) {
                        ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Failed to parse third value: %s", fields[10]);
                    }
                }
                buff = fields[9];
                String units = fields[11];
                // Determine value type from type and unit fields.
                int dstType = getValueType(buff, units);
                // valType holds the type of the first triplet only. An altitude in the third
                // triplet is taken as target altitude (19) when the first triplet was a target
                // latitude (20). Otherwise it stays LRF altitude (16).
                if (dstType == 16) {
                    // Altitude following a target latitude is the target altitude.
                    if (valType == 20) {
                        dstType = 19;
                    }
                } else {
                    // Apply sign to longitude values
                    val = applySign(val, dstType, units);
                }
                setMeasurementValue(m, val, dstType);
            }
        }

        return m;
    }

    /**
     * Negate latitudes (LRF and target) whose unit field is S and longitudes whose unit field is W.
     *
     * @param val     Parsed value.
     * @param valType Measurement value type.
     * @param units   Unit field of the value.
     * @return Value with sign applied.
     */
    private Float applySign(Float val, int valType, String units) {
        // A null value, from an empty or unparseable field, is returned as null.
        if (val != null) {
            // Longitude types 18 (LRF) and 21 (target) are negated for W, latitude types 17 and 20
            // for S. For example, "ME,14.5,W" stores -14.5 as the LRF Y position.
            if (valType == 18 || valType == 21) {
                if ("W".equals(units)) {
                    val = -val;
                }
            } else if (valType == 17 || valType == 20) {
                if ("S".equals(units)) {
                    val = -val;
                }
            }
        }

        return val;
    }

    /**
     * Store a value into the measurement field selected by its value type,
     * converting units where needed.
     *
     * @param m       Measurement to fill.
     * @param val     Value to store.
     * @param valType Measurement value type.
     */
    private void setMeasurementValue(Measurement m, Float val, int valType) {
        // Each type writes exactly one Measurement field, converting yards, mils and speeds
        // through UnitConverter. A null value is stored as null, so a later triplet of the same
        // kind overwrites an earlier one.
        switch (valType) {
            case 2:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Speed in kmh: %.0f", val);
                m.setSpeed(val != null ? (float) UnitConverter.kmhToMs(val) : null);
                break;

            case 3:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Speed in mph: %.0f", val);
                m.setSpeed(val != null ? (float) UnitConverter.mphToMs(val) : null);
                break;

            case 4:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Distance in m: %.0f", val);
                m.setRange(val != null ? val : null);
                break;

            case 5:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Distance in yd: %.0f", val);
                m.setRange(val != null ? (float) UnitConverter.yardsToMeters(val) : null);
                break;

            case 8:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Height in m: %.0f", val);
                m.setHeight(val != null ? val : null);
                break;

            case 9:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Height in yd: %.0f", val);
                m.setHeight(val != null ? (float) UnitConverter.yardsToMeters(val) : null);
                break;

            case 12:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Azimuth in mils: %.0f", val);
                m.setAzimuth(val != null ? (float) UnitConverter.milsToDegrees(val) : null);
                break;

            case 13:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Azimuth in deg: %.0f", val);
                m.setAzimuth(val != null ? val : null);
                break;

            case 14:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Elevation in mils: %.0f", val);
                m.setElevation(val != null ? (float) UnitConverter.milsToDegrees(val) : null);
                break;

            case 15:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Elevation in deg: %.0f", val);
                m.setElevation(val != null ? val : null);
                break;

            case 16:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: LRF Altitude in m: %.0f", val);
                m.setLrfAltitude(val != null ? val : null);
                break;

            case 17:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: LRF Latitude deg: %.7f", val);
                m.setLrfPositionX(val != null ? val : null);
                break;

            case 18:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: LRF Longitude deg: %.7f", val);
                m.setLrfPositionY(val != null ? val : null);
                break;

            case 19:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Target Altitude in m: %.0f", val);
                m.setTargetAltitude(val != null ? val : null);
                break;

            case 20:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Target Latitude deg: %.7f", val);
                m.setTargetPositionX(val != null ? val : null);
                break;

            case 21:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Target Longitude deg: %.7f", val);
                m.setTargetPositionY(val != null ? val : null);
                break;

            case 22:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: 2Pt Distance in m: %.0f", val);
                m.setPointDistance(val != null ? val : null);
                break;

            case 23:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: 2Pt Distance in yd: %.0f", val);
                m.setPointDistance(val != null ? (float) UnitConverter.yardsToMeters(val) : null);
                break;

            case 24:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Azimuth in mils: %.0f", val);
                m.setPointAzimuthDiff(val != null ? (float) UnitConverter.milsToDegrees(val) : null);
                break;

            case 25:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Azimuth in deg: %.0f", val);
                m.setPointAzimuthDiff(val != null ? val : null);
                break;

            case 26:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Elevation in mils: %.0f", val);
                m.setPointElevationDiff(val != null ? (float) UnitConverter.milsToDegrees(val) : null);
                break;

            case 27:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Elevation in deg: %.0f", val);
                m.setPointElevationDiff(val != null ? val : null);
                break;

            case 28:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Height in m: %.0f", val);
                m.setObjectLength(val != null ? val : null);
                break;

            case 29:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Height in yd: %.0f", val);
                m.setObjectLength(val != null ? (float) UnitConverter.yardsToMeters(val) : null);
                break;

            case 30:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Height in m: %.0f", val);
                m.setObjectHeight(val != null ? val : null);
                break;

            case 31:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Height in yd: %.0f", val);
                m.setObjectHeight(val != null ? (float) UnitConverter.yardsToMeters(val) : null);
                break;

            // getValueType never returns 0, so this case is reached only through a caller passing
            // 0 directly.
            case 0:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: No value.");
                break;

            default:
                ALog.verbose(LOG_TAG, "NewconLrf3.setMeasurementValue: Unknwon value type: %d", valType);
        }
    }

    /**
     * Log a command response packet.
     *
     * @param fields Parsed NMEA 0183 fields.
     * @return Always null.
     */
    private Packet parseCmdResponse(String[] fields) {
        // Responses with extra fields are still logged, with a warning. Only fewer than 2 fields
        // stops processing.
        if (!fields[0].startsWith("PNCO")) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseCmdResponse: Unexpected packet header: %s", fields[0]);
        } else if (fields.length < 2) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseCmdResponse: Insufficient number of parts: %d. Need 2.", fields.length);
        } else {
            if (fields.length != 2) {
                ALog.warn(LOG_TAG, "NewconLrf3.parseCmdResponse: Unexpected number of parts: %d. Expected 2", fields.length);
            }
            // The fifth character of the identifier selects the response, for example 'H' in
            // "PNCOH".
            char command = fields[0].charAt(4);
            switch (command) {
                case 'Z':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Hard calibration Z- axis.");
                    break;
                case 'H':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Hard calibration done.");
                    break;
                case 'U':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Soft calibration 0°.");
                    break;
                case 'R':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Soft calibration 90°.");
                    break;
                case 'D':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Soft calibration 180°.");
                    break;
                case 'L':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Soft calibration 270°.");
                    break;
                case 'I':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Soft calibration done.");
                    break;
                case 'P':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Memory test passes.");
                    break;
                case 'F':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Memory test failed.");
                    break;
                // PNCOO is routed to parseOptions by parse, so this case is reached only when this
                // method is called with an options sentence from elsewhere.
                case 'O':
                /* Device options received.
                 */
                    ALog.warn(LOG_TAG, "NewconLrf3.parseCmdResponse: Device options received. Should be handled elsewhere.");
                    break;
                case 'E':
                    ALog.verbose(LOG_TAG, "NewconLrf3.parseCmdResponse: Error command.");
                    break;
                default:
                    ALog.warn(LOG_TAG, "NewconLrf3.parseCmdResponse: Unrecognized command response. Code: %c", command);
            }
        }

        // The caller treats null as "not parsed" and moves on to the next sentence.
        return null;
    }

    /**
     * Parse full LRF status.
     * <ul>
     * <li>[1] Battery power status</li>
     * <li>[2] Measurement type</li>
     * <li>[3] Distance and speed units</li>
     * <li>[4] Angle units</li>
     * <li>[5] Gating</li>
     * <li>[6] Target selection</li>
     * <li>[7] Reticle type</li>
     * <li>[11] Auto power off delay</li>
     * </ul>
     *
     * @param fields Parsed NMEA 0183 fields.
     * @return Parsed LRF Status object, or null, on error.
     */
    private Packet parseLrfStatus(String[] fields) {
        Status st = null;
        String field;
        int numParts;
        boolean batteryLow;
        MeasurementType measType;
        DistanceUnit distUnit;
        SpeedUnit speedUnit;
        Short gating;
        AngleUnit angleUnit;
        TargetSelection targetSelection;
        Short autoPwrOffDelay = null;
        Reticle reticle;

        if (!"PNCOS".equals(fields[0])) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseLrfStatus: Unexpected packet header: %s", fields[0]);
        } else if ((numParts = fields.length) < 13) {
            ALog.warn(LOG_TAG, "NewconLrf3.parseLrfStatus: Insufficient number of parts: %d. Need %d.", numParts, 13);
        } else {
            if (numParts != 13) {
                ALog.warn(LOG_TAG, "NewconLrf3.parseLrfStatus: Unexpected number of parts: %d. Expected %d", numParts, 13);
            }
            // Proceed to parse
            batteryLow = isLowBattery(fields[1]);

            field = fields[2];
            measType = parseMeasurementType(field);

            field = fields[3];
            distUnit = parseDistanceUnit(field);

            // Distance and speed units share field 3, so they always switch together.
            field = fields[3];
            speedUnit = parseSpeedUnit(field);

            field = fields[4];
            angleUnit = parseAngleUnit(field);

            field = fields[5];
            // An empty gating field leaves gating null. An unparseable one also leaves it null,
            // with a warning.
            if (!TextUtils.isEmpty(field)) {
                gating = parseShort(field);
                if (gating == null) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Failed to parse Gating value: %s", fields[5]);
                }
            } else {
                gating = null;
            }

            field = fields[6];
            targetSelection = parseTargetSelection(field);

            field = fields[7];
            reticle = parseReticleType(field);

            /* Auto power off delay.
             */
            field = fields[11];
            // Same rule as gating: empty or unparseable leaves the delay null.
            if (!TextUtils.isEmpty(field)) {
                autoPwrOffDelay = parseShort(field);
                if (autoPwrOffDelay == null) {
                    ALog.warn(LOG_TAG, "NewconLrf3.parseMeasurement: Failed to parse AutoPowerOffDelay value: %s", fields[11]);
                }
            }

            st = new Status();
            st.setBatteryLow(batteryLow);
            st.setGating(gating);
            st.setDistanceUnit(distUnit);
            st.setAzimuthUnit(angleUnit);
            st.setSpeedUnit(speedUnit);
            st.setTargetSelection(targetSelection);
            // The communication mode is fixed rather than read from the sentence.
            st.setCommMode(CommMode.PC);
            st.setReticle(reticle);
            st.setMeasurementType(measType);
            st.setAutoPowerOff(autoPwrOffDelay);
        }

        return st;
    }

    /**
     * Get value type from data string.
     *
     * @param type NMEA value type header.
     * @param unit Unit or source of the NMEA value.
     * @return Measurement value type.
     */
    private int getValueType(String type, String unit) {
        // A unit of "M" selects the first variant listed in each pair. Any other unit, including
        // empty or null, selects the other. For the angle types A, I, dA and dI, "M" maps to the
        // degree types 13, 15, 25 and 27. For the position and altitude types the unit is ignored
        // here.
        int valType;

        if ("D".equals(type)) {
            valType = "M".equals(unit) ? 4 : 5;
        } else if ("A".equals(type)) {
            valType = "M".equals(unit) ? 13 : 12;
        } else if ("S".equals(type)) {
            valType = "M".equals(unit) ? 2 : 3;
        } else if ("I".equals(type)) {
            valType = "M".equals(unit) ? 15 : 14;
        } else if ("AL".equals(type)) {
            valType = 16;
        } else if ("MN".equals(type)) {
            valType = 17;
        } else if ("ME".equals(type)) {
            valType = 18;
        } else if ("TN".equals(type)) {
            valType = 20;
        } else if ("TE".equals(type)) {
            valType = 21;
        } else if ("dT".equals(type)) {
            valType = "M".equals(unit) ? 22 : 23;
        } else if ("dA".equals(type)) {
            valType = "M".equals(unit) ? 25 : 24;
        } else if ("dI".equals(type)) {
            valType = "M".equals(unit) ? 27 : 26;
        } else if ("dL".equals(type)) {
            valType = "M".equals(unit) ? 28 : 29;
        } else if ("dH".equals(type)) {
            valType = "M".equals(unit) ? 30 : 31;
        } else {
            // -1 matches no case in setMeasurementValue, so an unknown type leaves the measurement
            // untouched apart from a log line.
            valType = -1;
            ALog.warn(LOG_TAG, "NewconLrf3.getLowBatt: Unexpected value type: %s", type);
        }

        return valType;
    }

    /**
     * Interpret battery power status.
     *
     * @param batPwr Battery power status string.
     * @return <code>true</code> if battery is low, otherwise <code>false</code>.
     */
    private boolean isLowBattery(String batPwr) {
        // The initial value is overwritten in every branch. "L" and "P" mean low, "G" means not
        // low, and anything else, including null or empty, counts as not low with a warning.
        boolean lowBatt = true;
        if ("L".equals(batPwr) || "P".equals(batPwr)) {
            lowBatt = true;
        } else if ("G".equals(batPwr)) {
            lowBatt = false;
        } else {
            lowBatt = false;
            ALog.warn(LOG_TAG, "NewconLrf3.getLowBatt: Unexpected power value: %s", batPwr);
        }

        return lowBatt;
    }

    /**
     * Parse measurement type from string.
     *
     * @param mType String value of measurement type.
     * @return Parsed enumerator of measurement type.
     */
    private static MeasurementType parseMeasurementType(String mType) {
        MeasurementType measType;
        if ("D".equals(mType)) {
            // Distance
            measType = MeasurementType.DISTANCE;
        } else if ("DS".equals(mType)) {
            // Distance and speed
            measType = MeasurementType.SPEED_DIST;
        } else if ("DAI".equals(mType)) {
            // Distance, azimuth, and elevation
            measType = MeasurementType.DIST_AZI_ELE;
        } else if ("AI".equals(mType)) {
            // Azimuth and elevation
            measType = MeasurementType.AZIMUTH_ELE;
        } else if ("LH".equals(mType)) {
            // Horizontal distance
            measType = MeasurementType.DIST_HORIZ;
        } else if ("dDAI".equals(mType)) {
            // Delta distance, azimuth, and elevation
            measType = MeasurementType.DELTA_DIST_AZI_ELE;
        } else if ("dLH".equals(mType)) {
            // Object size
            measType = MeasurementType.OBJECT_SIZE;
        } else if ("MGPS".equals(mType)) {
            // Device position
            measType = MeasurementType.POS_DEVICE;
        } else if ("TGPS".equals(mType)) {
            // Target position
            measType = MeasurementType.POS_TARGET;
        } else {
            // An unrecognised type is stored as null in Status rather than rejecting the sentence.
            measType = null;
            ALog.warn(LOG_TAG, "NewconLrf3.getMeasurementType: Unknown Measurement type: %s", mType);
        }

        return measType;
    }

    /**
     * Parse distance units from string.
     *
     * @param distUnit String value of distance units.
     * @return Parsed enumerator of distance units.
     */
    private static DistanceUnit parseDistanceUnit(String distUnit) {
        // Any value other than "M", including null or empty, yields yards, so this never returns
        // null.
        return "M".equals(distUnit) ? DistanceUnit.METERS : DistanceUnit.YARDS;
    }

    /**
     * Parse speed units from string.
     *
     * @param speedUnit String value of speed units.
     * @return Parsed enumerator of speed units.
     */
    private static SpeedUnit parseSpeedUnit(String speedUnit) {
        // Any value other than "M", including null or empty, yields mph.
        return "M".equals(speedUnit) ? SpeedUnit.KMH : SpeedUnit.MPH;
    }

    /**
     * Parse angle units from string.
     *
     * @param angleUnit String value of angle units.
     * @return Parsed enumerator of angle units.
     */
    private static AngleUnit parseAngleUnit(String angleUnit) {
        // Any value other than "M", including null or empty, yields mils.
        return "M".equals(angleUnit) ? AngleUnit.DEGREES : AngleUnit.MILS;
    }

    /**
     * Parse target selection from string.
     *
     * @param tgtSelection String value of target selection.
     * @return Parsed enumerator of target selection.
     */
    private static TargetSelection parseTargetSelection(String tgtSelection) {
        TargetSelection targetSelection;
        if ("AUTO".equals(tgtSelection)) {
            targetSelection = TargetSelection.AUTO;
        } else if ("FIRST".equals(tgtSelection)) {
            targetSelection = TargetSelection.FIRST;
        } else if ("LAST".equals(tgtSelection)) {
            targetSelection = TargetSelection.LAST;
        } else {
            // An unrecognised value becomes null in Status, and the sentence is still accepted.
            targetSelection = null;
            ALog.warn(LOG_TAG, "NewconLrf3.getTargetSelection: Unexpected target selection value: %s", tgtSelection);
        }

        return targetSelection;
    }

    /**
     * Parse reticle type from string.
     *
     * @param reticleType String value of reticle type.
     * @return Parsed enumerator of reticle type.
     */
    private static Reticle parseReticleType(String reticleType) {
        Reticle reticle;
        if ("R".equals(reticleType)) {
            reticle = Reticle.RECTANGULAR;
        } else if ("C".equals(reticleType)) {
            reticle = Reticle.CROSS;
        } else if ("N".equals(reticleType)) {
            reticle = Reticle.NONE;
        } else {
            // An unrecognised value becomes null in Status, and the sentence is still accepted.
            reticle = null;
            ALog.warn(LOG_TAG, "NewconLrf3.getReticleType: Unrecognized Reticle Type: %s", reticleType);
        }

        return reticle;
    }
}
