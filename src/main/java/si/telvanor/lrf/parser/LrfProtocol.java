/*
 * Base for rangefinder protocol decoders. Each subclass implements parse, which reads data from
 * offsetRef.value up to length and moves offsetRef past what it consumed. The static helpers are
 * shared by subclasses. decodeAscii turns the unread bytes into a string, and parseNmeaSentence
 * extracts a '$'…'*hh' CRLF sentence and verifies its checksum. wrapNmeaCommand builds such a
 * sentence for sending, calcNmeaChecksum supplies the XOR checksum to both, and the parse* number
 * helpers return null instead of throwing.
 */
package si.telvanor.lrf.parser;

import java.io.UnsupportedEncodingException;

import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Packet;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.Strings;

public abstract class LrfProtocol {
    private static final String LOG_TAG = LrfProtocol.class.getName();

    /**
     * Set once by the constructor and returned by getProtocolId, so it acts as the protocol's
     * identifier.
     */
    private int headerLength;

    public int getProtocolId() {
        return headerLength;
    }

    public LrfProtocol(int header_length) {
        headerLength = header_length;
    }

    /**
     * length marks the end of valid bytes in data; implementations return null when no complete
     * packet is available.
     */
    public abstract Packet parse(byte[] data, int length, Ref<Integer> offsetRef);

    protected static String parseNmeaSentence(byte[] bytes, int length, Ref<Integer> offsetRef) {
        int index = offsetRef.value;

        String str = decodeAscii(bytes, length, offsetRef);
        if (str == null) {
            ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Could not convert to string. Aborting.");
            return null;
        }

        ALog.verbose(LOG_TAG, "LrfProtocol.parseNmeaSentence: LRF String: %s", str);

        int start = 0;
        // str is never empty here, because decodeAscii returns null when no bytes remain, so
        // charAt(0) is in range.
        if (str.charAt(0) != '$') {
            // The NMEA sentence doesn't start with an '$' character.
            // We will skip all characters until the beginning of the next sentence '$'
            // is detected - if not terminate.
            int offset = 0;
            for (int i = 1; i < str.length(); ++i) {
                if (str.charAt(i) == '$') {
                    offset = i;
                    ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Skipping %d bytes: %s",
                            offset, Strings.toSeparatedHex(bytes, " ", index, offset));
                    start = i;
                    break;
                }
            }

            // The search starts at index 1, so an offset of 0 can only mean that no '$' was found.
            if (offset == 0) {
                ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Failed to find start of response packet.");
                return null;
            }
        }

        // Find packet end.
        String terminator = "\r\n";
        int itemEnd = str.indexOf(terminator, start); // Search from the sentence start found above.
        if (itemEnd < 0) {
            ALog.info(LOG_TAG, "LrfProtocol.parseNmeaSentence: Incomplete sentence.");
            return null;
        }

        String packetStr = str.substring(start, itemEnd);
        // offsetRef is advanced before the checksum is checked, so a sentence rejected below is
        // still consumed and not read again.
        offsetRef.value = offsetRef.value + start + packetStr.length() + terminator.length();

        final char checksumChar = '*';
        final int checksumStrLen = 2; // A checksum is represented as 2 hex digits;

        // itemEnd is at least the sentence length, so the search covers the whole sentence and
        // finds its last '*'.
        int checksumIdx = packetStr.lastIndexOf(checksumChar, itemEnd);
        if (checksumIdx < 0) {
            ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Malformed NMEA sentence - no checksum character. Rejecting.");
            return null;
        }

        // Exactly two hex characters after '*' are read; anything after them up to the CRLF is
        // ignored.
        if (checksumIdx + 1 + checksumStrLen > packetStr.length()) {
            ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Malformed NMEA sentence - checksum too short. Rejecting.");
            return null;
        }

        String expectedChecksumStr = packetStr.substring(checksumIdx + 1, checksumIdx + 1 + checksumStrLen);
        String packetBodyStr = packetStr.substring(1, checksumIdx); // We skip the '$'
        // The checksum covers only the body between '$' and '*'. Example: body "AB" gives 0x41 ^
        // 0x42 = 0x03, which must match the two digits "03" after '*'.
        short expectedChecksum = calcNmeaChecksum(packetBodyStr, 0, packetBodyStr.length());
        short receivedChecksum;
        try {
            receivedChecksum = Short.parseShort(expectedChecksumStr, 16);
        } catch (NumberFormatException e) {
            ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Malformed NMEA sentence - checksum is not hexadecimal: %s. Rejecting.", expectedChecksumStr);
            return null;
        }
        if (expectedChecksum != receivedChecksum) {
            // An invalid checksum is logged and the sentence is rejected.
            ALog.warn(LOG_TAG, "LrfProtocol.parseNmeaSentence: Response checksum is invalid! Expected %02X received %02X.", expectedChecksum, receivedChecksum);
            return null;
        }

        // The returned body excludes the '$', the '*' and the checksum digits.
        return packetBodyStr;
    }

    protected static Integer parseInteger(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            ALog.warn(LOG_TAG, "LrfProtocol.getInteger: Failed to parse int: %s", str);
        }
        return null;
    }

    protected static Short parseShort(String str) {
        try {
            return Short.parseShort(str);
        } catch (NumberFormatException e) {
            ALog.warn(LOG_TAG, "LrfProtocol.getShort: Failed to parse short: %s", str);
        }
        return null;
    }

    /**
     * Float.parseFloat accepts leading and trailing whitespace and exponent notation; any other
     * malformed text is logged and yields null.
     */
    protected static Float parseFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            ALog.warn(LOG_TAG, "LrfProtocol.getInteger: Failed to parse float: %s", str);
        }
        return null;
    }

    /**
     * Reads from offsetRef.value up to length without moving offsetRef, and returns null when
     * nothing remains.
     */
    protected static String decodeAscii(byte[] bytes, int length, Ref<Integer> offsetRef) {
        int size = length - offsetRef.value;
        String str = null;
        if (size > 0) {
            try {
                str = new String(bytes, offsetRef.value, size, "ASCII");
            } catch (UnsupportedEncodingException e) {
                ALog.warn(LOG_TAG, "LrfProtocol.getString: Cannot convert string - unsupported encoding.");
            }
        }
        return str;
    }

    protected static byte[] wrapNmeaCommand(String nmeaCommand) {
        // The checksum is formatted as two upper-case hex digits. Example: command "AB" becomes
        // "$AB*03" followed by CR LF.
        String packetStr = String.format("$%s*%02X\r\n", nmeaCommand, calcNmeaChecksum(nmeaCommand, 0, nmeaCommand.length()));
        ALog.verbose(LOG_TAG, "LrfProtocol.wrapNmeaCmd: Wrapped command: %s", packetStr);

        return packetStr.getBytes();
    }

    protected static short calcNmeaChecksum(String bodyStr, int start, int count) {
        short checksum = 0;

        int bodyLen = bodyStr.length();
        if (start > bodyLen) {
            ALog.warn(LOG_TAG, "LrfProtocol.calcNmeaChecksum: Start pointing beyond the end of string. Aborting.");
        } else if (count > bodyLen) {
            ALog.warn(LOG_TAG, "LrfProtocol.calcNmeaChecksum: End pointing beyond the end of string. Aborting.");
        } else {
            // count is used as an exclusive end index, so characters from start through count-1
            // are XORed together. When a bounds check fails, the result stays 0.
            for (int i = start; i < count; ++i) {
                char chr = bodyStr.charAt(i);
                checksum ^= (short) chr;
            }
        }

        return checksum;
    }
}
