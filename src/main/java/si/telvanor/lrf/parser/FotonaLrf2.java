/*
 * Decodes rangefinder readings into Measurement objects, where each sentence starts with '*' and
 * ends with byte 0x04. parse first checks that bytes remain after offsetRef. parseSentence then
 * decodes the remaining bytes as ASCII, cuts out one sentence and advances offsetRef past it.
 * parseMeasurement walks that sentence as single-letter field tags, each followed by a number.
 * getMeasureValueType maps each tag to a numeric code, and setMeasurementValue uses that code to
 * store range, azimuth or elevation.
 */
package si.telvanor.lrf.parser;

import android.text.TextUtils;

import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Packet;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.Strings;
import si.telvanor.util.UnitConverter;

public class FotonaLrf2 extends LrfProtocol {
    private static final String LOG_TAG = FotonaLrf2.class.getName();

    public FotonaLrf2() {
        // 5 is returned by getProtocolId().
        super(5);
    }

    @Override
    public Packet parse(byte[] data, int length, Ref<Integer> offsetRef) {
        int index = offsetRef.value;

        // When offsetRef already points at or past the end of the valid data, nothing is parsed,
        // null is returned and offsetRef is left unchanged.
        if (index >= length) {
            ALog.info(LOG_TAG, "FotonaLrf2.parse: Reached end of buffer.");
            return null;
        }

        ALog.verbose(LOG_TAG, "FotonaLrf2.parse: LRF Data: %s",
                Strings.toSeparatedHex(data, " ", index, length - index));

        // On success offsetRef now points past the sentence; when null is returned it is left
        // where it was.
        String packetStr = parseSentence(data, length, offsetRef);
        if (packetStr == null) {
            ALog.info(LOG_TAG, "FotonaLrf2.parse: Could not extract LRF sentence.");
            return null;
        }

        ALog.info(LOG_TAG, "FotonaLrf2.parse: Received measurement.");
        return parseMeasurement(packetStr);
    }

    // Protocol:
    // '*' + packetType char + valueTypeChar + valueStr + valueTypeChar2 + valueStr2 + ...

    protected static String parseSentence(byte[] bytes, int length, Ref<Integer> offsetRef) {
        int index = offsetRef.value;

        // ASCII decoding yields one char per byte, so indices into str equal byte distances from
        // offsetRef.value, which the offset update below relies on.
        String str = decodeAscii(bytes, length, offsetRef);
        if (str == null) {
            ALog.warn(LOG_TAG, "FotonaLrf2.parseSentence: Could not convert to string. Aborting.");
            return null;
        }

        ALog.verbose(LOG_TAG, "FotonaLrf2.parseSentence: LRF String: %s", str);

        // Any bytes before the first '*' are skipped, and they count toward the offset advance
        // below.
        int idxStart = str.indexOf('*');
        if (idxStart < 0) {
            ALog.warn(LOG_TAG, "FotonaLrf2.parseSentence: Failed to find start of response packet.");
            return null;
        }

        // Find packet end.
        char terminator = 0x04;
        int itemEnd = str.indexOf(terminator, idxStart);
        // Without a 0x04 after the '*' the sentence is treated as still arriving, and offsetRef is
        // not moved.
        if (itemEnd < 0) {
            ALog.info(LOG_TAG, "FotonaLrf2.parseSentence: Incomplete sentence.");
            return null;
        }

        String packetStr = str.substring(idxStart, itemEnd);
        // The new offset adds the skipped prefix, the sentence (which excludes the terminator) and
        // two more bytes. Example: from offset 0, "xx*LF10" followed by 0x04 gives idxStart 2 and
        // a 5-char sentence, so the offset becomes 0+2+5+2 = 9.
        offsetRef.value = offsetRef.value + idxStart + packetStr.length() + 2;
        return packetStr;
    }

    private Packet parseMeasurement(String packetStr) {
        // Sentences whose second char is not 'L' are rejected; the tag loop below relies on this
        // when it starts at index 2.
        if (!TextUtils.isEmpty(packetStr) && !packetStr.startsWith("*L")) {
            ALog.warn(LOG_TAG, "FotonaLrf2.parseMeasurement: Unexpected packet start: %s",
                    packetStr);
            return null;
        }

        Measurement measurement = new Measurement();
        int len = packetStr.length();

        // Iterate from index 2. Skip '*' and first character - hopefully that character is 'L'.
        for (int index = 2; index < len; ) {
            int value_idx_start = index + 1;
            String typeStr = packetStr.substring(index, value_idx_start);

            // Let's find where the next value type is.
            for (++index; index < len; ++index) {
                char cc = packetStr.charAt(index);
                // A value is a run of digits, whitespace and '.', optionally led by '-'; any other
                // character starts the next field.
                if (!Character.isDigit(cc) && !Character.isWhitespace(cc) && cc != '.'
                        && !(cc == '-' && index == value_idx_start))
                    break;
            }

            String valueStr = packetStr.substring(value_idx_start, index);

            // A tag directly followed by another tag gives an empty value. index has already moved
            // one past the tag, so continue still makes progress.
            if (TextUtils.isEmpty(valueStr)) {
                ALog.warn(LOG_TAG, "FotonaLrf2.parseMeasurement: Empty Value string detected at position: %d", value_idx_start);
                continue;
            }

            Float value = null;

            if (!TextUtils.isEmpty(valueStr)) {
                // Float.parseFloat trims leading and trailing whitespace, but whitespace inside
                // the value makes it fail; value then stays null and null is still passed to the
                // setter for that tag.
                value = parseFloat(valueStr);
                if (value == null) {
                    ALog.warn(LOG_TAG, "FotonaLrf2.parseMeasurement: Failed to parse value at %d: %s", value_idx_start, valueStr);
                }
            }

            // Only codes 1, 11 and 12 change the measurement; other tags are only logged.
            int valueType = getMeasureValueType(typeStr);
            setMeasurementValue(measurement, value, valueType);
        }

        return measurement;
    }

    /**
     * Range is stored as received. Azimuth and elevation are treated as mils and converted to
     * degrees through UnitConverter before being stored as float.
     */
    private void setMeasurementValue(Measurement measurement, Float value, int valueType) {
        switch (valueType) {
            case 0:
                ALog.verbose(LOG_TAG, "FotonaLrf2.setMeasurementValue: No value.");
                break;
            case 1:
                ALog.verbose(LOG_TAG, "FotonaLrf2.setMeasurementValue: Distance in m: %.0f", value);
                measurement.setRange(value != null ? value : null);
                break;
            case 11:
                ALog.verbose(LOG_TAG, "FotonaLrf2.setMeasurementValue: Azimuth in mils: %.0f", value);
                measurement.setAzimuth(value != null ? (float) UnitConverter.milsToDegrees(value) : null);
                break;
            case 12:
                ALog.verbose(LOG_TAG, "FotonaLrf2.setMeasurementValue: Elevation in mils: %.0f", value);
                measurement.setElevation(value != null ? (float) UnitConverter.milsToDegrees(value) : null);
                break;
            default:
                ALog.verbose(LOG_TAG, "FotonaLrf2.setMeasurementValue: Unknwon value type: %d", valueType);
                break;
        }
    }

    private int getMeasureValueType(String typeStr) {
        int valueType;

        if ("F".equals(typeStr)) {
            valueType = 1;
        } else if ("N".equals(typeStr)) {
            valueType = 9;
        } else if ("I".equals(typeStr)) {
            valueType = 10;
        } else if ("S".equals(typeStr)) {
            valueType = 13;
        } else if ("C".equals(typeStr)) {
            valueType = 11;
        } else if ("P".equals(typeStr)) {
            valueType = 12;
        } else if ("T".equals(typeStr)) {
            valueType = -1;
        } else if ("H".equals(typeStr)) {
            valueType = -1;
        } else if ("L".equals(typeStr)) {
            valueType = -1;
        } else if ("D".equals(typeStr)) {
            valueType = -1;
        } else if ("A".equals(typeStr)) {
            valueType = -1;
        } else {
            valueType = -1;
            ALog.warn(LOG_TAG, "FotonaLrf2.getMeasureValueType: Unexpected value type: %s", typeStr);
        }

        return valueType;
    }
}
