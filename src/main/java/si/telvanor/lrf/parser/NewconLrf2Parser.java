/*
 * Builds outgoing NMEA-style commands for a laser rangefinder and decodes its incoming sentences
 * into Measurement and Status packets. The command builders turn a Status into a comma-separated
 * payload, clamping each numeric setting to the range allowed for the selected mode, and hand it
 * to wrapNmeaCommand. On the receive side, parse pulls one sentence at the position tracked in
 * ref, splits it on commas and dispatches on the header to a measurement, status or
 * command-response decoder. Small helpers map the device's letter codes to enum values and
 * value-type codes, converting yards, mils and speed units on the way.
 */
package si.telvanor.lrf.parser;

import android.text.TextUtils;

import java.util.Locale;

import si.telvanor.bt.log.ALog;
import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Packet;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.model.type.AngleUnit;
import si.telvanor.lrf.model.type.CommMode;
import si.telvanor.lrf.model.type.DistanceUnit;
import si.telvanor.lrf.model.type.MeasurementType;
import si.telvanor.lrf.model.type.RepeatMode;
import si.telvanor.lrf.model.type.Reticle;
import si.telvanor.lrf.model.type.SpeedUnit;
import si.telvanor.lrf.model.type.TargetSelection;
import si.telvanor.util.Strings;
import si.telvanor.util.UnitConverter;

public class NewconLrf2Parser extends LrfProtocol {
    private final static String TAG = NewconLrf2Parser.class.getName();

    public NewconLrf2Parser() {
        super(2);
    }

    /**
     * Requests the current settings; the payload is fixed and carries no parameters.
     */
    public byte[] getRequestStatusCmd() {
        ALog.verbose(TAG, "NewconLrf2.getRequestStatusCmd:");

        String payload = "CCSNQ,RCS";
        return wrapNmeaCommand(payload);
    }

    /**
     * Encodes a Status as a WNS settings payload whose fields are, in order: measurement type,
     * distance unit, angle unit, gating, targeting mode, a fixed C, repeat mode, action time and
     * idle time. For example DAI, meters, mils, gating 1234, FIRST, repeated, action 0.2 and idle
     * 30 give CCSNQ,WNS,DAI,M,M,1200,FIRST,C,R,0.4,25.5 after clamping.
     */
    public byte[] getChangeSettingsCmd(Status status) {
        ALog.verbose(TAG, "NewconLrf2.getChangeSettingsCmd: %s", status);

        String distU;
        String elevU;
        String tarGext;
        String actEti;
        String idleEtiStr;
        String repMod;

        DistanceUnit distanceUnit = status.getDistanceUnit();
        // Any unit other than YARDS, including null, is sent as M.
        distU = distanceUnit == DistanceUnit.YARDS ? "I" : "M";

        short temp;
        AngleUnit angleUnit = status.getAzimuthUnit();
        // Only MILS maps to M; every other angle unit, including null, is sent as I.
        elevU = angleUnit == AngleUnit.MILS ? "M" : "I";

        temp = status.getGating();
        // Gating is clamped to 0..5400 and then truncated down to a multiple of 100, so 1234
        // becomes 1200 and 6000 becomes 5400.
        if (temp > 5400) {
            temp = 5400;
        } else if (temp < 0) {
            temp = 0;
        }
        temp /= 100;
        temp *= 100;
        int tarExt = temp;

        TargetSelection targetSelection = status.getTargetSelection();
        String targetingMode;
        switch (targetSelection) {
            case AUTO:
                targetingMode = "AUTO";
                break;
            case FIRST:
                targetingMode = "FIRST";
                break;
            case LAST:
                targetingMode = "LAST";
                break;
            // Any selection other than the three handled is sent as AUTO, with a warning.
            default:
                targetingMode = "AUTO";
                ALog.warn(TAG, "NewconLrf2.getChangeSettingsCmd: Unknown Targeting mode: %s. Defaulting to AUTO.", targetSelection);
        }
        tarGext = targetingMode;

        RepeatMode repeatMode = status.getRepeatMode();
        // Only ONCE is sent as O; any other repeat mode becomes R.
        repMod = repeatMode == RepeatMode.ONCE ? "O" : "R";

        MeasurementType measurementType = status.getMeasurementType();
        Float activeEti = status.getActiveTime();
        Float idleEti = status.getIdleTime();
        String measType;
        // Each mode has its own allowed action-time range, and idle time is limited to 0.9..25.5
        // except in AI mode, where it may go down to 0.1. In DISTANCE mode min and max are both
        // 0.1, so the action time always ends up 0.1.
        switch(measurementType) {
            case DISTANCE:
                measType = "D";
                activeEti = bracketValue(activeEti, 0.1f, 0.1f, measType, "Action");
                idleEti = bracketValue(idleEti, 0.9f, 25.5f, measType, "Idle");
                break;
            case SPEED_DIST:
                measType = "DS";
                activeEti = bracketValue(activeEti, 1.1f, 1.5f, measType, "Action");
                idleEti = bracketValue(idleEti, 0.9f, 25.5f, measType, "Idle");
                break;
            case DIST_AZI_ELE:
                measType = "DAI";
                activeEti = bracketValue(activeEti, 0.4f, 1.5f, measType, "Action");
                idleEti = bracketValue(idleEti, 0.9f, 25.5f, measType, "Idle");
                break;
            case AZIMUTH_ELE:
                measType = "AI";
                activeEti = bracketValue(activeEti, 0.3f, 1.5f, measType, "Action");
                idleEti = bracketValue(idleEti, 0.1f, 25.5f, measType, "Idle");
                break;
            // Unsupported modes skip clamping and send DAI with fixed 0.5 action and idle times.
            default:
                ALog.warn(TAG, "NewconLrf2.getChangeSettingsCmd: Mode %s not supported. Defaulting to DAI.", measurementType);
                measType = "DAI";
                activeEti = 0.5f;
                idleEti = 0.5f;
        }

        // Locale.US keeps the decimal separator a dot whatever the device locale; one decimal
        // place is sent, so 3 becomes 3.0.
        actEti = String.format(Locale.US, "%.1f", activeEti);
        idleEtiStr = String.format(Locale.US, "%.1f", idleEti);

        String payload = String.format(Locale.US, "CCSNQ,WNS,%s,%s,%s,%d,%s,C," +
                "%s,%s,%s", measType, distU, elevU, tarExt, tarGext, repMod, actEti, idleEtiStr);

        return wrapNmeaCommand(payload);
    }

    /**
     * Clamps value into [min, max], logging which bound was applied. The negated comparisons make
     * NaN fail the first test, so NaN is replaced by min; for example 30 with max 25.5 returns
     * 25.5.
     */
    private static float bracketValue(float value, float min, float max, String mode, String message) {
        if (!(value >= min)) {
            ALog.warn(TAG, "NewconLrf2.bracketValue: In mode %s the minimal allowed value for %s time is %.1f. Capping value to min allowed.", mode, message, min);
            value = min;
        } else if (!(value <= max)) {
            ALog.warn(TAG, "NewconLrf2.bracketValue: In mode %s the maximal allowed value for %s time is %.1f. Capping value to max allowed.", mode, message, max);
            value = max;
        }
        return value;
    }

    /**
     * Decodes at most one sentence starting at ref.value and returns the resulting packet, or null
     * when the buffer is exhausted, no sentence could be extracted, or the sentence yields no
     * packet.
     */
    @Override
    public Packet parse(byte[] data, int count, Ref<Integer> ref) {
        Packet packet = null;
        String[] parts;
        int offset = ref.value;

        do {
            if (offset >= count) {
                ALog.info(TAG, "NewconLrf2.parse: Reached end of buffer.");
                break;
            }

            ALog.verbose(TAG, "NewconLrf2.parse: LRF Data: %s", Strings.toSeparatedHex(data, " ", offset, count - offset));

            String nmeaString = parseNmeaSentence(data, count, ref);
            if (nmeaString == null) {
                ALog.info(TAG, "NewconLrf2.parse: Could not extract NMEA sentence.");
                break;
            }
            // String.split drops trailing empty fields, so a sentence ending in commas yields
            // fewer parts than fields sent, and the decoders' part-count checks see that smaller
            // count.
            parts = nmeaString.split(",");
            String header = parts[0];
            // Order matters: the exact PNCOS header must be tested before the PNCO prefix,
            // otherwise status replies would go to the command-response decoder. Headers matching
            // no branch leave packet null.
            if (header.equals("SNLRF")) {
                ALog.info(TAG, "NewconLrf2.parse: Received measurement.");
                packet = parseMeasurement(parts);
            } else if (header.equals("PNCOS")) {
                ALog.info(TAG, "NewconLrf2.parse: Received status.");
                packet = parseLrfStatus(parts);
            } else if (header.equals("CCSNQ")) {
                ALog.info(TAG, "NewconLrf2.parse: Received new status.");
                // No packet is produced for this response.
            } else if (header.startsWith("PNCO")) {
                ALog.info(TAG, "NewconLrf2.parse: Received command response.");
                packet = parseCmdResponse(parts);
            }
        } while (false);

        return packet;
    }

    /**
     * Expects header, battery flag, an R flag, then one, two or three triples of value type, value
     * and unit, which is why only 6, 9 or 12 parts are accepted. For example SNLRF,G,R,D,123.4,M
     * has 6 parts and sets the range to 123.4 m. A rejected layout returns null.
     */
    private Packet parseMeasurement(String[] parts) {
        if (!"SNLRF".equals(parts[0])) {
            ALog.warn(TAG, "NewconLrf2.parseMeasurement: Unexpected packet header: %s", parts[0]);
            return null;
        }

        Measurement measurement = null;
        Float value;
        int expectedParts = parts.length;
        ALog.warn(TAG, "NewconLrf2.parseMeasurement: Number of parts: %d", expectedParts);

        if (expectedParts != 6 && expectedParts != 9 && expectedParts != 12) {
            ALog.warn(TAG, "NewconLrf2.parseMeasurement: Unexpected number of parts: %d", expectedParts);
        } else if (!"R".equals(parts[2])) {
            ALog.warn(TAG, "NewconLrf2.parseMeasurement: Unexpected packet flag: %s", parts[2]);
        } else {

            // The battery flag is decoded only for logging here; it is not stored on the
            // measurement.
            boolean lowBatt = isLowBattery(parts[1]);
            if (lowBatt) {
                ALog.info(TAG, "NewconLrf2.parseMeasurement: LowBattery detected");
            }

            measurement = new Measurement();

            // Inside this branch the count is already 6, 9 or 12, so this first triple is always
            // read; the later checks add the second and third triples.
            if (expectedParts >= 6) {
                value = null;
                // An empty value field, or one parseFloat rejects, passes null on, so the matching
                // setter can still run and receive null.
                if (!TextUtils.isEmpty(parts[4])) {
                    value = parseFloat(parts[4]);
                    if (value == null)
                        ALog.warn(TAG, "NewconLrf2.parseMeasurement: Failed to parse first value: %s", parts[4]);
                }
                setMeasurementValue(measurement, value, mapValueType(parts[3], parts[5]));
            }

            if (expectedParts >= 9) {
                value = null;
                if (!TextUtils.isEmpty(parts[7])) {
                    value = parseFloat(parts[7]);
                    if (value == null)
                        ALog.warn(TAG, "NewconLrf2.parseMeasurement: Failed to parse second value: %s", parts[7]);
                }
                setMeasurementValue(measurement, value, mapValueType(parts[6], parts[8]));
            }

            if (expectedParts >= 12) {
                value = null;
                if (!TextUtils.isEmpty(parts[10])) {
                    value = parseFloat(parts[10]);
                    if (value == null)
                        ALog.warn(TAG, "NewconLrf2.parseMeasurement: Failed to parse third value: %s", parts[10]);
                }
                setMeasurementValue(measurement, value, mapValueType(parts[9], parts[11]));
            }
        }

        return measurement;
    }

    /**
     * Stores value in the field chosen by the code from mapValueType, converting yards to meters,
     * mils to degrees, and mph or km/h through mphToMs and kmhToMs; null stays null through each
     * conversion. Code -1 from an unknown type falls into the default branch and changes nothing.
     */
    private void setMeasurementValue(Measurement measurement, Float value, int valueType) {
        switch (valueType) {
            case 0:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: No value.");
                break;
            case 5:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Distance in yd: %f", value);
                value = value != null ? (float)UnitConverter.yardsToMeters(value) : null;
                measurement.setRange(value);
                break;
            case 4:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Distance in m: %f", value);
                measurement.setRange(value);
                break;
            case 13:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Azimuth in deg: %f", value);
                measurement.setAzimuth(value);
                break;
            case 12:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Azimuth in mils: %f", value);
                value = value != null ? (float)UnitConverter.milsToDegrees(value) : null;
                measurement.setAzimuth(value);
                break;
            case 15:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Elevation in deg: %f", value);
                measurement.setElevation(value);
                break;
            case 14:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Elevation in mils: %f", value);
                value = value != null ? (float)UnitConverter.milsToDegrees(value) : null;
                measurement.setElevation(value);
                break;
            case 9:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Height in yd: %f", value);
                value = value != null ? (float)UnitConverter.yardsToMeters(value) : null;
                measurement.setHeight(value);
                break;
            case 8:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Height in m: %f", value);
                measurement.setHeight(value);
                break;
            case 3:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Speed in mph: %f", value);
                value = value != null ? (float)UnitConverter.mphToMs(value) : null;
                measurement.setSpeed(value);
                break;
            case 2:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Speed in kmh: %f", value);
                value = value != null ? (float)UnitConverter.kmhToMs(value) : null;
                measurement.setSpeed(value);
                break;
            default:
                ALog.verbose(TAG, "NewconLrf2.setMeasurementValue: Unknwon value type: %d", valueType);
                break;
        }
    }

    /**
     * Command replies are only logged and the method always returns null. The response code is the
     * fifth header character, so PNCOE reads as an error reply. Replies with fewer than two parts
     * are rejected before the code is read; extra parts only add a warning.
     */
    private Packet parseCmdResponse(String[] parts) {
        if (!parts[0].startsWith("PNCO")) {
            ALog.warn(TAG, "NewconLrf2.parseCmdResponse: Unexpected packet header: %s", parts[0]);
        } else if (parts.length < 2) {
            ALog.warn(TAG, "NewconLrf2.parseCmdResponse: Insufficient number of parts: %d. Need 2.", parts.length);
        } else {
            if (parts.length != 2) {
                ALog.warn(TAG, "NewconLrf2.parseCmdResponse: Unexpected number of parts: %d. Expected 2", parts.length);
            }

            char resp = parts[0].charAt(4);
            switch (resp) {
                case 'D':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Soft calibration 180°.");
                    break;
                case 'E':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Error command.");
                    break;
                case 'F':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Memory test failed.");
                    break;
                case 'H':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Hard calibration done.");
                    break;
                case 'I':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Soft calibration done.");
                    break;
                case 'L':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Soft calibration 270°.");
                    break;
                case 'P':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Memory test passes.");
                    break;
                case 'R':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Soft calibration 90°.");
                    break;
                case 'U':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Soft calibration 0°.");
                    break;
                case 'Z':
                    ALog.verbose(TAG, "NewconLrf2.parseCmdResponse: Hard calibration Z- axis.");
                    break;
                default:
                    ALog.warn(TAG, "NewconLrf2.parseCmdResponse: Unrecognized command response. Code: %c", resp);
            }
        }

        return null;
    }

    /**
     * Maps the eleven-part status sentence: battery flag, measurement type, a unit field shared by
     * distance and speed, angle unit, gating, target selection, an unread field, repeat mode,
     * action time and idle time. Fewer than eleven parts return null, and more are accepted with a
     * warning. Communication mode and reticle are not in the sentence and are fixed to PC and
     * NONE.
     */
    private Packet parseLrfStatus(String[] parts) {
        if (!"PNCOS".equals(parts[0])) {
            ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Unexpected packet header: %s", parts[0]);
            return null;
        }

        Status lrfStatus = null;

        if (parts.length < 11) {
            ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Insufficient number of parts: %d. Need 11.", parts.length);
        } else {

            if (parts.length != 11) {
                ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Unexpected number of parts: %d. Expected 11", parts.length);
            }

            // Low battery flag
            boolean lowBattery = isLowBattery(parts[1]);
            // Measurement mode (D, DS, DAI, AI)
            MeasurementType measurementType = parseMeasurementType(parts[2]);
            // Distance units (M or other)
            DistanceUnit distanceUnit = parseDistanceUnit(parts[3]);
            // Speed units, taken from the same field
            SpeedUnit speedUnit = parseSpeedUnit(parts[3]);
            // Angle units (M or other)
            AngleUnit angleUnit = parseAngleUnit(parts[4]);
            // Gating
            final short gating;
            // Unparsable gating falls back to 0. shortValue keeps only the low 16 bits, so 70000
            // would become 4464; values above 3900 only draw a warning and are stored unchanged.
            Integer tmp = parseInteger(parts[5]);
            if (tmp == null) {
                ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Failed to parse Gating value: %s", parts[5]);
                tmp = 0;
            }
            gating = tmp.shortValue();
            if (gating > 3900) {
                ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Gating value %d exceeded the highest allowed value of 3900.", gating);
            }
            // Targeting mode (AUTO, FIRST, LAST)
            TargetSelection targetSelection = parseTargetSelection(parts[6]);

            // Repeat mode (R - repeatedly, otherwise once)
            RepeatMode repeatMode = parseRepeatMode(parts[8]);
            // Action time
            float actionTime;
            // Unparsable action or idle times fall back to 0 rather than failing the whole status.
            Float tempAction = parseFloat(parts[9]);
            if (tempAction == null) {
                ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Failed to parse ActionTime value: %s", parts[9]);
                tempAction = 0F;
            }
            actionTime = tempAction;
            // Idle time
            float idleTime;
            Float tempIdle = parseFloat(parts[10]);
            if (tempIdle == null) {
                ALog.warn(TAG, "NewconLrf2.parseLrfStatus: Failed to parse IdleTime value: %s", parts[10]);
                tempIdle = 0F;
            }
            idleTime = tempIdle;

            // Unknown measurement type or target selection codes reach these setters as null.
            lrfStatus = new Status();
            lrfStatus.setBatteryLow(lowBattery);
            lrfStatus.setGating(gating);
            lrfStatus.setDistanceUnit(distanceUnit);
            lrfStatus.setAzimuthUnit(angleUnit);
            lrfStatus.setSpeedUnit(speedUnit);
            lrfStatus.setTargetSelection(targetSelection);
            lrfStatus.setCommMode(CommMode.PC);
            lrfStatus.setReticle(Reticle.NONE);
            lrfStatus.setMeasurementType(measurementType);
            lrfStatus.setRepeatMode(repeatMode);
            lrfStatus.setActiveTime(actionTime);
            lrfStatus.setIdleTime(idleTime);
        }

        return lrfStatus;
    }

    // Maps a value type and unit flag to the code handled by setMeasurementValue; -1 if unknown.
    private int mapValueType(String valueType, String units) {
        int result = -1;

        if ("D".equals(valueType)) {
            if ("M".equals(units)) {
                result = 4;
            } else {
                result = 5;
            }
        } else if ("A".equals(valueType)) {
            if ("M".equals(units)) {
                result = 12;
            } else {
                result = 13;
            }
        } else if ("S".equals(valueType)) {
            if ("M".equals(units)) {
                result = 2;
            } else {
                result = 3;
            }
        } else if ("I".equals(valueType)) {
            if ("M".equals(units)) {
                result = 14;
            } else {
                result = 15;
            }
        } else {
            ALog.warn(TAG, "NewconLrf2.getLowBatt: Unexpected value type: %s", valueType);
        }

        return result;
    }

    /**
     * L and P both count as low battery and G as good; any other flag, including null, is treated
     * as not low but logged.
     */
    private boolean isLowBattery(String batteryFlag) {
        boolean lrfLowBatt;
        if ("L".equals(batteryFlag) || "P".equals(batteryFlag)) {
            lrfLowBatt = true;
        } else if ("G".equals(batteryFlag)) {
            lrfLowBatt = false;
        } else {
            lrfLowBatt = false;
            ALog.warn(TAG, "NewconLrf2.getLowBatt: Unexpected power value: %s", batteryFlag);
        }
        return lrfLowBatt;
    }

    /**
     * Unrecognised codes return null, which parseLrfStatus stores unchanged.
     */
    private static MeasurementType parseMeasurementType(String str) {
        MeasurementType result = null;
        if ("D".equals(str)) {
            result = MeasurementType.DISTANCE;
        } else if ("DS".equals(str)) {
            result = MeasurementType.SPEED_DIST;
        } else if ("DAI".equals(str)) {
            result = MeasurementType.DIST_AZI_ELE;
        } else if ("AI".equals(str)) {
            result = MeasurementType.AZIMUTH_ELE;
        } else {
            ALog.warn(TAG, "NewconLrf2.getMeasurementType: Unknown Measurement type: %s", str);
        }

        return result;
    }

    /**
     * Only the exact code M means metric; anything else, including null, falls back to yards. The
     * speed and angle helpers below follow the same rule.
     */
    private static DistanceUnit parseDistanceUnit(String str) {
        return "M".equals(str) ? DistanceUnit.METERS : DistanceUnit.YARDS;
    }

    private static SpeedUnit parseSpeedUnit(String str) {
        return "M".equals(str) ? SpeedUnit.KMH : SpeedUnit.MPH;
    }

    private static AngleUnit parseAngleUnit(String str) {
        return "M".equals(str) ? AngleUnit.MILS : AngleUnit.DEGREES;
    }

    /**
     * Matching is case-sensitive; unknown strings are logged and return null.
     */
    private static TargetSelection parseTargetSelection(String str) {
        TargetSelection result = null;
        if ("AUTO".equals(str)) {
            result = TargetSelection.AUTO;
        } else if ("FIRST".equals(str)) {
            result = TargetSelection.FIRST;
        } else if ("LAST".equals(str)) {
            result = TargetSelection.LAST;
        } else {
            ALog.warn(TAG, "NewconLrf2.getTargetSelection: Unexpected target selection value: %s", str);
        }
        return result;
    }

    /**
     * Only R means repeated; every other value, including null, reads as ONCE.
     */
    private RepeatMode parseRepeatMode(String str) {
        return "R".equals(str) ? RepeatMode.REPEATEDLY : RepeatMode.ONCE;
    }


}
