/*
 * Reads values from a byte array at a shared cursor. Each read method hands decoding to ByteUtils
 * and then moves the Ref offset past the bytes it used, so calls in sequence walk through a packet
 * in order. decodeString instead takes a plain start index and clamps the length to the array.
 */
package si.telvanor.bytes;

import java.io.UnsupportedEncodingException;

public class ByteReader {

    private static final String LOG_TAG = ByteReader.class.getName();

    public static short SIZE_BYTE = 1;
    public static short UNIT_SIZE = 1;
    public static short SIZE_SHORT = 2;
    public static short SIZE_INT = 4;
    public static short SIZE_LONG = 8;


    public static byte readByte(byte[] packet, Ref<Integer> offset){
        // The post-increment returns the byte at the old offset and moves the cursor by one.
        return packet[offset.value++];
    }

    public static short readUnsignedByte(byte[] packet, Ref<Integer> offset){
        short value = ByteUtils.readUnsignedByte(packet, offset.value);
        offset.value = offset.value + SIZE_BYTE;
        return value;
    }

    public static int readUnsignedShort(byte[] packet, Ref<Integer> offset, Endianness e){
        int value = ByteUtils.readUnsignedShort(packet, offset.value, e);
        offset.value = offset.value + SIZE_SHORT;
        return value;
    }

    public static int readInt24(byte[] packet, Ref<Integer> offset, Endianness e) {
        int result = ByteUtils.readInt24(packet, offset.value, e);
        // Advances three bytes, the width of a 24-bit value.
        offset.value = offset.value + SIZE_SHORT + SIZE_BYTE;
        return result;
    }

    public static String decodeString(byte[] source, int start, int values, String encoding){
        String result = "";

        int messageOffset = start;
        try {
            int len = source.length;
            if(messageOffset >= 0 && messageOffset <= len) {
                // Clamps to the bytes that remain: with length 10, start 8 and values 5, only 2
                // bytes are decoded. A start past the end leaves the result empty, and so does an
                // unsupported encoding.
                int maxLength = messageOffset + values <= len ? values : len - messageOffset;
                result = new String(source, messageOffset, maxLength, encoding);
            }
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return result;
    }
}
