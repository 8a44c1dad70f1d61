/*
 * Decodes binary sentences from a laser rangefinder, held in a byte buffer, into Measurement or
 * Status packets. A shared Ref<Integer> cursor carries the read position through every step. parse
 * asks parseSentence to find the next sentence, which runs from a '$' or '*' marker to a
 * line-feed/carriage-return pair, then consumes the marker and hands the sentence to
 * parseMeasurement for '*' or to parseCmdResponse for '$'. The command path goes on to
 * parseLrfStatus, whose flags word is split up by the static bit-field helpers. Multi-byte fields
 * are big-endian 16-bit words, and each sub-parser that decodes a sentence leaves the cursor just
 * past its terminator.
 */
package si.telvanor.lrf.parser;

import si.telvanor.bytes.ByteReader;
import si.telvanor.bytes.Endianness;
import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Measurement;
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

public class NewconLrfParser extends LrfProtocol {

    private static final String logTag = NewconLrfParser.class.getName();

    public NewconLrfParser() {
        super(1);
    }

    /**
     * Scans from refPos.value up to count and returns the first sentence that decodes to a packet,
     * or null. Sentences that decode to nothing are passed over. Each round resumes at or after
     * the previous marker plus one, so the loop always moves forward and ends either with a packet
     * or when parseSentence returns -1. In the -1 case refPos is left where that failed search
     * began, so an unfinished tail stays ahead of the cursor.
     */
    @Override
    public Packet parse(byte[] buffer, int count, Ref<Integer> refPos) {
        Packet packet = null;
        int sentenceStart = refPos.value;
        if (sentenceStart < count) {
            ALog.verbose(logTag, "NewconLrf1.parse: LRF Data: %s",
                    Strings.toSeparatedHex(buffer, " ", sentenceStart, count - sentenceStart)
            );
            do {
                int sentenceEnd = parseSentence(buffer, count, refPos);
                if (sentenceEnd >= 0) {
                    // refPos.value is the marker index set by parseSentence. The post-increment
                    // consumes the marker so the sub-parsers start on the first payload byte.
                    // sentenceEnd, the index of the closing CR, is passed to them as their length
                    // argument.
                    switch (buffer[refPos.value++]) {
                        case '*':
                            ALog.info(logTag, "NewconLrf1.parse: Received measurement.");
                            packet = parseMeasurement(buffer, sentenceEnd, refPos);
                            break;
                        case '$':
                            ALog.info(logTag, "NewconLrf1.parse: Received command response.");
                            packet = parseCmdResponse(buffer, sentenceEnd, refPos);
                            break;
                        default:
                            ALog.verbose(logTag, "NewconLrf1.parse: Unexpected first character.");
                    }
                } else {
                    ALog.info(logTag, "NewconLrf1.parse: Could not extract sentence.");
                    break;
                }
            } while (packet == null);
        } else {
            ALog.info(logTag, "NewconLrf1.parse: Reached end of buffer.");
        }
        return packet;
    }

    /**
     * Returns the index of the closing carriage return and moves refPos onto the sentence marker,
     * or returns -1 and leaves refPos untouched. Bytes before the first '$' or '*' are skipped.
     * For example, with 0x41 at index 0 and '$' at index 1, start becomes 1. The terminator is a
     * line feed followed by a carriage return.
     */
    private int parseSentence(byte[] buffer, int size, Ref<Integer> refPos) {
        // set start position
        int start = refPos.value;
        ALog.verbose(logTag, "NewconLrf1.parseSentence: Searching %d bytes for LRF sentence...", size);
        // check first byte
        if (buffer[start] != '$' && buffer[start] != '*') {
            // find first byte
            int i;
            for (i = start + 1; i < size; i++) {
                if (buffer[i] == '$' || buffer[i] == '*') break;
            }
            if (i < size) {
                // extract byte dump
                int skip = i - start;
                ALog.warn(logTag, "NewconLrf1.parseSentence: Skipping %d bytes: %s", skip,
                        Strings.toSeparatedHex(buffer, " ", start == 0 ? start : start + 1, skip)
                );
                start = i;
            } else {
                ALog.warn(logTag, "NewconLrf1.parseSentence: Failed to find start of response packet.");
                return -1;
            }
        }
        // At least the marker and one more byte are needed, because buffer[start + 1] seeds the
        // terminator search.
        if (size - start < 2) {
            ALog.warn(logTag, "NewconLrf1.parseSentence: Incomplete sentence.");
            return -1;
        }
        // check end of sentence
        byte prev = buffer[start + 1];
        byte curr;
        // Searching starts two bytes after the marker, so the shortest accepted sentence is the
        // marker, LF, CR, and end then equals start + 2.
        int end = start + 2;
        while (end < size) {
            curr = buffer[end];
            if (prev == '\n' && curr == '\r') break;
            prev = curr;
            end++;
        }
        if (end < size) {
            ALog.verbose(logTag, "NewconLrf1.parseSentence: Start: %d, End: %d", start, end);
            ALog.verbose(logTag, "NewconLrf1.parseSentence: Sentence: %s",
                    Strings.toSeparatedHex(buffer, " ", start, (end - start) + 1)
            );
            refPos.value = start;
            return end;
        } else {
            ALog.verbose(logTag, "NewconLrf1.parseSentence: Sentence end marker not found.");
            return -1;
        }
    }

    private Packet parseMeasurement(byte[] buffer, int length, Ref<Integer> refPos) {
        Measurement measurement = null;
        // readCount counts from the byte after '*' through the closing CR inclusive. Exactly 10
        // means four 16-bit words plus the LF CR pair, an 11-byte sentence counting the marker.
        int readCount = (length - refPos.value + 1);
        if (readCount < 10) {
            ALog.info(logTag, "NewconLrf1.parseMeasurement: Incomplete sentence.");
        } else if (readCount == 10) {
            /*
             * The first value holds the types of the three following values,
             * one nibble each: the lowest nibble for the last value, the next
             * for the third and the next for the second.
             *
             * measurement types:
             * - 0 -> no value
             * - 2 -> speed in km/h
             * - 3 -> speed in mph
             * - 4 -> distance in meters
             * - 5 -> distance in yards
             * - 8 -> height in meters
             * - 9 -> height in yards
             * - 12 -> azimuth in mils
             * - 13 -> azimuth in degrees
             * - 14 -> elevation in mils
             * - 15 -> elevation in degrees
             */
            int v1, v2, v3, v4;
            try {
                v1 = ByteReader.readUnsignedShort(buffer, refPos, Endianness.BIG);
                v2 = ByteReader.readUnsignedShort(buffer, refPos, Endianness.BIG);
                v3 = ByteReader.readUnsignedShort(buffer, refPos, Endianness.BIG);
                v4 = ByteReader.readUnsignedShort(buffer, refPos, Endianness.BIG);
                // Steps over the LF and CR so refPos ends just past the sentence.
                refPos.value = refPos.value + 2;
            } catch (Exception ex) {
                ALog.warn(logTag, "NewconLrf1.parseMeasurement: Failed to parse LrfMeasurement.", ex);
                return null;
            }
            measurement = new Measurement();
            // Example: v1 = 0x0CE4 sets range from v4 (type 4, meters), elevation from v3 (type
            // 14, mils) and azimuth from v2 (type 12, mils); the top nibble of v1 is not read.
            // Words are applied in the order v4, v3, v2, so if two words carry the same type, v2's
            // value is the one kept.
            setMeasurementValue(measurement, v4, 0x000F & v1);
            setMeasurementValue(measurement, v3, 0x000F & (v1 >> 4));
            setMeasurementValue(measurement, v2, 0x000F & (v1 >> 8));
        } else {
            ALog.info(logTag, "NewconLrf1.parseMeasurement: Too long sentence.");
        }
        return measurement;
    }

    /**
     * Decodes v as sign and magnitude, not two's complement: 0x8005 becomes -5, 0x0005 stays 5,
     * and 0x8000 gives 0. Speed is stored in m/s, range and height in meters, and angles in
     * degrees, converting from the unit that t names. Meter and degree inputs are stored unchanged
     * as whole numbers. Type 0 and unknown codes leave the measurement untouched.
     */
    private void setMeasurementValue(Measurement measurement, int v, int t) {
        // the highest bit of the 16-bit value is the sign
        boolean negative = (0x8000 & v) > 0;
        if (negative) {
            v = -(v & 0x7FFF);
        }
        switch (t) {
            case 2:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Speed in kmh: %d", v);
                measurement.setSpeed((float) UnitConverter.kmhToMs(v));
                break;
            case 3:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Speed in mph: %d", v);
                measurement.setSpeed((float) UnitConverter.mphToMs(v));
                break;
            case 4:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Distance in m: %d", v);
                measurement.setRange((float) v);
                break;
            case 5:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Distance in yd: %d", v);
                measurement.setRange((float) UnitConverter.yardsToMeters((double) v));
                break;
            case 8:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Height in m: %d", v);
                measurement.setHeight((float) v);
                break;
            case 9:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Height in yd: %d", v);
                measurement.setHeight((float) UnitConverter.yardsToMeters((double) v));
                break;
            case 12:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Azimuth in mils: %d", v);
                measurement.setAzimuth((float) UnitConverter.milsToDegrees((double) v));
                break;
            case 13:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Azimuth in deg: %d", v);
                measurement.setAzimuth((float) v);
                break;
            case 14:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Elevation in mils: %d", v);
                measurement.setElevation((float) UnitConverter.milsToDegrees((double) v));
                break;
            case 15:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Elevation in deg: %d", v);
                measurement.setElevation((float) v);
                break;
            case 0:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: No value.");
                break;
            default:
                ALog.verbose(logTag, "NewconLrf1.setMeasurementValue: Unknown value type: %d", t);
        }
    }

    /**
     * readCount counts the bytes after '$' through the closing CR. The sentence must start with
     * 'R' followed by "DY" or "NO". Both pairs go on to status decoding, "NO" after a warning, and
     * any other pair yields null. Longer sentences are logged but still decoded.
     */
    private Packet parseCmdResponse(byte[] buffer, int length, Ref<Integer> refPos) {
        Packet packet = null;
        int readCount = length - refPos.value + 1;
        if (readCount < 5) {
            ALog.info(logTag, "NewconLrf1.parseCmdResponse: Incomplete sentence.");
        } else {
            if (readCount != 5)
                ALog.info(logTag, "NewconLrf1.parseCmdResponse: Too long sentence.");
            // Read command.
            byte first = ByteReader.readByte(buffer, refPos);
            if (first != 'R') {
                ALog.verbose(logTag, "NewconLrf1.parseCmdResponse: Unexpected command response character.");
                return packet;
            }
            // Read response.
            byte b1 = ByteReader.readByte(buffer, refPos);
            byte b2 = ByteReader.readByte(buffer, refPos);
            // Example: a bare "$RDY" plus LF CR has readCount 5 and passes the check above, but it
            // leaves only 2 bytes for parseLrfStatus, which returns null. A status is produced
            // only when 8 bytes follow '$': R, two letters, the gating byte, the flags word, LF
            // and CR.
            if (b1 == 'D' && b2 == 'Y') {
                // Parse LRF status.
                packet = parseLrfStatus(buffer, length, refPos);
            } else if (b1 == 'N' && b2 == 'O') {
                ALog.warn(logTag, "NewconLrf1.parseCmdResponse: LRF could not perform measurement.");
                // Parse LRF status.
                packet = parseLrfStatus(buffer, length, refPos);
            }
        }
        return packet;
    }

    /**
     * Reads a one-byte gating value and a big-endian flags word. readCount counts these plus the
     * LF CR pair, so it must be exactly 5; any other count yields null.
     */
    private Packet parseLrfStatus(byte[] buffer, int count, Ref<Integer> refPos) {
        Status status = null;
        /*
         * A gating value followed by a flags value.
         *
         * flag bits:
         * - 12: low battery
         * - 8-10: measurement type [(0)DA, (1)D, (2)A, (3)E, (4)S, (5)H, (6)SD]
         * - 7: reticle [0-Rectangular, 1-Cross]
         * - 6: receiver mode [0-PC, 1-DAGR]
         * - 4-5: target selection [0-Auto, 1-First, 2-Last]
         * - 3: speed unit [0-km/h, 1-MPH]
         * - 2: azimuth/elevation unit [0-mils, 1-deg]
         * - 0: distance unit [0-m, 1-yd]
         */
        int readCount = count - refPos.value + 1;
        if (readCount < 5) {
            ALog.warn(logTag, "NewconLrf1.parseCmdResponse: Incomplete sentence.");
        } else if (readCount != 5) {
            ALog.warn(logTag, "NewconLrf1.parseCmdResponse: Too long sentence.");
        } else {
            short gating;
            int flags;
            try {
                gating = ByteReader.readUnsignedByte(buffer, refPos);
                flags = ByteReader.readUnsignedShort(buffer, refPos, Endianness.BIG);
                // Steps over the LF and CR so refPos ends just past the sentence.
                refPos.value = refPos.value + 2;
            } catch (Exception ex) {
                ALog.warn(logTag, "NewconLrf1.parseLrfStatus: Failed to parse LrfStatus.", ex);
                return null;
            }
            // An out-of-range gating value only triggers a warning; it is still scaled and stored
            // below.
            if (gating > 39) {
                ALog.warn(logTag, "NewconLrf1.parseLrfStatus: Gating value %d exceeded the highest allowed value of 39.", gating);
            }
            // Example: flags 0x1105 sets bit 12 (battery low), bits 8-10 = 1 (DISTANCE), bit 2
            // (degrees) and bit 0 (yards). The zero bits give a rectangular reticle, PC mode, auto
            // target selection and km/h. Bits 1, 11 and 13-15 are never read.
            boolean batteryLow = isHighFlag(flags);
            DistanceUnit distanceUnit = getDistanceUnit(flags);
            AngleUnit angleUnit = getAngleUnit(flags);
            SpeedUnit speedUnit = getSpeedUnit(flags);
            TargetSelection targetSelection = getTargetSelection(flags);
            CommMode cm = getReceiverMode(flags);
            Reticle reticle = getReticle(flags);
            MeasurementType mt = getMeasurementType(flags);
            status = new Status();
            status.setBatteryLow(batteryLow);
            // Example: gating 25 is stored as 2500. An unsigned byte is at most 255, giving 25500,
            // which is within short range, so the cast cannot wrap.
            status.setGating((short) (gating * 100));
            status.setDistanceUnit(distanceUnit);
            status.setAzimuthUnit(angleUnit);
            status.setSpeedUnit(speedUnit);
            status.setTargetSelection(targetSelection);
            status.setCommMode(cm);
            status.setReticle(reticle);
            status.setMeasurementType(mt);
        }
        return status;
    }

    /**
     * Only bit 12, the low-battery bit, is tested, so the result is true whenever that bit is set,
     * whatever the other bits hold.
     */
    private boolean isHighFlag(int flag) {
        return (flag & (0x01 << 12)) >= 1;
    }

    private static MeasurementType getMeasurementType(int flags) {
        // This three-bit field holds 0 to 7. Code 7 has no mapping, so it returns null after a
        // warning, and the Status then carries a null measurement type.
        int mtype = (flags & (0x07 << 8)) >> 8;
        MeasurementType mt = null;
        switch (mtype) {
            case 0:
                mt = MeasurementType.DIST_AZI_ELE;
                break;
            case 1:
                mt = MeasurementType.DISTANCE;
                break;
            case 2:
                mt = MeasurementType.AZIMUTH;
                break;
            case 3:
                mt = MeasurementType.ELEVATION;
                break;
            case 4:
                mt = MeasurementType.SPEED;
                break;
            case 5:
                mt = MeasurementType.HEIGHT;
                break;
            case 6:
                mt = MeasurementType.SPEED_DIST;
                break;
            default:
                ALog.warn(logTag, "NewconLrf1.getMeasurementType: Unknown Measurement type: %d", mtype);
                break;
        }
        return mt;
    }

    /**
     * Each single-bit helper maps a clear bit to the first option and a set bit to the second, so
     * unlike the multi-bit decoders they never return null.
     */
    private static Reticle getReticle(int flags) {
        return (flags & (0x01 << 7)) == 0 ? Reticle.RECTANGULAR : Reticle.CROSS;
    }

    private static CommMode getReceiverMode(int flags) {
        return (flags & (0x01 << 6)) == 0 ? CommMode.PC : CommMode.DAGR;
    }

    private static TargetSelection getTargetSelection(int flags) {
        // This two-bit field holds 0 to 3. The value 3 has no mapping and yields null after a
        // warning.
        int mode = (flags & (0x03 << 4)) >> 4;
        TargetSelection sm = null;
        switch (mode) {
            case 0:
                sm = TargetSelection.AUTO;
                break;
            case 1:
                sm = TargetSelection.FIRST;
                break;
            case 2:
                sm = TargetSelection.LAST;
                break;
            default:
                ALog.warn(logTag, "NewconLrf1.getTargetSelection: Unknown Target Selection Mode: %d", mode);
                break;
        }
        return sm;
    }

    private static SpeedUnit getSpeedUnit(int flags) {
        return (flags & (0x01 << 3)) == 0 ? SpeedUnit.KMH : SpeedUnit.MPH;
    }

    private static AngleUnit getAngleUnit(int flags) {
        return (flags & (0x01 << 2)) == 0 ? AngleUnit.MILS : AngleUnit.DEGREES;
    }

    private static DistanceUnit getDistanceUnit(int flags) {
        return (flags & 0x01) == 0 ? DistanceUnit.METERS : DistanceUnit.YARDS;
    }
}
