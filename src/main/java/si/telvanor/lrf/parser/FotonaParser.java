package si.telvanor.lrf.parser;

import android.text.TextUtils;

import si.telvanor.bt.log.ALog;
import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Packet;
import si.telvanor.util.Strings;
import si.telvanor.util.UnitConverter;

/**
 * Parses LRF sentences of 13 CR/LF-separated key=value fields, starting at t0 and ending at rpt,
 * into a Measurement.
 */
public class FotonaParser extends LrfProtocol
{
    private static final String TAG = FotonaParser.class.getName();

    public FotonaParser()
    {
        super(4);
    }

    @Override
    public Packet parse(byte[] bytes, int length, Ref<Integer> offset)
    {
        int startOffset = offset.value;

        // Are we at the end of the array?
        if (startOffset >= length)
        {
            // The offset is left unchanged when nothing remains to read.
            ALog.info(TAG, "FotonaLrf1.parse: Reached end of buffer.");
            return null;
        }

        ALog.verbose(TAG, "FotonaLrf1.parse: LRF Data: %s", Strings.toSeparatedHex(bytes, " ", startOffset, length - startOffset));

        String sentence = parseSentence(bytes, length, offset);
        if (sentence == null)
        {
            ALog.info(TAG, "FotonaLrf1.parse: Could not extract LRF sentence.");
            return null;
        }

        // Split parts
        String[] parts = sentence.split("\r\n");

        // The sentence has no trailing CR/LF, so n separators give n + 1 parts, and
        // parseMeasurement requires 13.
        ALog.info(TAG, "FotonaLrf1.parse: Received measurement.");
        return parseMeasurement(parts);
    }

    /**
     * Extracts the LRF sentence that starts at the first "t0=" and ends at the
     * CR/LF sequence following "rpt=".
     *
     * @param bytes  Byte array.
     * @param length Byte count (including the offset in the array) to read up to.
     * @param offset Array offset. It will be advanced along the detecting process.
     * @return LRF sentence without the trailing CR/LF characters.
     */
    protected static String parseSentence(
            byte[] bytes,
            final int length,
            Ref<Integer> offset)
    {
        // The offset arithmetic below treats character indices of the decoded text as byte
        // positions.
        int startOffset = offset.value;

        String data = decodeAscii(bytes, length, offset);
        if (data == null)
        {
            ALog.warn(TAG, "FotonaLrf1.parseSentence: Could not convert to string. Aborting.");
            return null;
        }

        ALog.verbose(TAG, "FotonaLrf1.parseSentence: LRF String: %s", data);

        // Skip the first garbage chars up to the first t0=
        int startIndex = data.indexOf("t0=");
        if (startIndex < 0)
        {
            ALog.warn(TAG, "FotonaLrf1.parseSentence: Failed to find start of response packet.");
            return null;
        }

        // Find the rpt= sequence
        int rptIndex = data.indexOf("rpt=", startIndex);
        // rpt= is the last field, and the CR/LF ending its line closes the sentence.
        if (rptIndex < 0)
        {
            ALog.info(TAG, "FotonaLrf1.parseSentence: Incomplete sentence.");
            return null;
        }

        // Find the CR/LF sequence
        int endIndex = data.indexOf("\r\n", rptIndex);
        if (endIndex < 0)
        {
            ALog.info(TAG, "FotonaLrf1.parseSentence: Incomplete sentence.");
            return null;
        }

        // This method moves the offset only once the start, rpt= and the following CR/LF are all
        // found. The +2 covers the CR/LF left out of the sentence, so a 58-character sentence
        // moves the offset 60 past its start.
        String sentence = data.substring(startIndex, endIndex);

        // Advance offset with skipped initial bytes
        offset.value += startIndex;

        // Advance offset with sentence length including CRLF symbols
        offset.value += sentence.length() + 2;

        return sentence;
    }

    /**
     * Requires exactly 13 parts. Empty parts and parts without '=' are skipped but still counted,
     * and a repeated key overwrites the earlier value.
     */
    private Packet parseMeasurement(String[] parts)
    {
        // The header must start with the 't0' token.
        if (!TextUtils.isEmpty(parts[0]))
        {
            // An empty first part bypasses this check; sentences from parseSentence always begin
            // with t0=.
            if (!parts[0].startsWith("t0"))
            {
                ALog.warn(TAG, "FotonaLrf1.parseMeasurement: Unexpected packet first value: %s", parts[0]);
                return null;
            }
        }

        final int count = parts.length;
        if (count != 13)
        {
            ALog.warn(TAG, "FotonaLrf1.parseMeasurement: Unexpected number of parts: %d", count);
            return null;
        }

        Measurement response = new Measurement();

        for (int i = 0; i < parts.length; i++)
        {
            String p = parts[i];

            if (TextUtils.isEmpty(p))
            {
                ALog.warn(TAG, "FotonaLrf1.parseMeasurement: Empty Key-Value pair detected at position: %d", i);
                continue;
            }

            // Find the equals sign
            int equalsIndex = p.indexOf('=');
            if (equalsIndex < 0)
            {
                ALog.warn(TAG, "FotonaLrf1.parseMeasurement: Irregular Key-Value pair detected: %s", p);
                continue;
            }

            // Get key substring
            String key = p.substring(0, equalsIndex);

            // Everything after the first '=' is the value, so any further '=' stays in it.
            String svalue = p.substring(equalsIndex + 1);

            // An empty or unparsable value leaves ivalue null, which still sets the mapped field
            // to null.
            Integer ivalue = null;
            if (!TextUtils.isEmpty(svalue))
            {
                ivalue = parseInteger(svalue);
                if (ivalue == null)
                {
                    ALog.warn(TAG, "FotonaLrf1.parseMeasurement: Failed to parse value[%d]: %s", i, svalue);
                }
            }

            int type = parseValueType(key);
            setMeasurementValue(response, ivalue, type);

        } // for

        return response;
    }

    /**
     * Only t0 (range in meters), AZ and EL (passed through milsToDegrees) are stored; other types
     * are logged and dropped. A null value still marks the measurement as non-empty.
     */
    private void setMeasurementValue(Measurement response, Integer ivalue, int type)
    {
        // NOTE: We extract the sign because we want to output value with the sign.
        Integer absvalue = null;
        if (ivalue != null)
        {
            // Bit 15 is a sign flag over a 15-bit magnitude: 0x8064 gives -100, and 0x0064 gives
            // 100.
            absvalue = ((ivalue & 0x8000) > 0) ? -(ivalue & 0x7fff) : ivalue;
        }

        switch (type)
        {

            case 0:
                ALog.verbose(TAG, "FotonaLrf1.setMeasurementValue: No value.");
                break;

            case 1:
                ALog.verbose(TAG, "FotonaLrf1.setMeasurementValue: Distance in m: %d", absvalue);
                response.setRange(absvalue == null ? null : absvalue.floatValue());
                break;

            case 11:
                ALog.verbose(TAG, "FotonaLrf1.setMeasurementValue: Azimuth in mils: %d", absvalue);
                response.setAzimuth(absvalue == null ? null : (float) UnitConverter.milsToDegrees(absvalue));
                break;

            case 12:
                ALog.verbose(TAG, "FotonaLrf1.setMeasurementValue: Elevation in mils: %d", absvalue);
                response.setElevation(absvalue == null ? null : (float) UnitConverter.milsToDegrees(absvalue));
                break;

            default:
                ALog.verbose(TAG, "FotonaLrf1.setMeasurementValue: Unknown value type: %d", type);
                break;
        }
    }

    /**
     * Maps the token that identifies a response value type to its numeric type code.
     *
     * @param svtype Value type token.
     */
    private int parseValueType(String svtype)
    {
        // Unknown keys give -1. Matching is case-sensitive, and the codes follow the field order
        // from t0 = 1 through rpt = 13.
        int type = -1;

        if ("t0".equals(svtype)) type = 1;
        else if ("t1".equals(svtype)) type = 2;
        else if ("t2".equals(svtype)) type = 3;
        else if ("t3".equals(svtype)) type = 4;
        else if ("t4".equals(svtype)) type = 5;
        else if ("t5".equals(svtype)) type = 6;
        else if ("t6".equals(svtype)) type = 7;
        else if ("t7".equals(svtype)) type = 8;
        else if ("tar".equals(svtype)) type = 9;
        else if ("blr".equals(svtype)) type = 10;
        else if ("AZ".equals(svtype))  type = 11;
        else if ("EL".equals(svtype)) type = 12;
        else if ("rpt".equals(svtype)) type = 13;
        else
        {
            ALog.warn(TAG, "FotonaLrf1.getMeasureValueType: Unexpected value type: %s", svtype);
        }

        return type;
    }

}
