/*
 * Decodes unsigned and signed integers of one, two and three bytes from a byte array at a fixed
 * index, in the chosen byte order. It also encodes a 16-bit value as two little-endian bytes.
 * Callers must keep offset plus width within the array.
 */
package si.telvanor.bytes;

public class ByteUtils {
    private static final String LOG_TAG = ByteUtils.class.getName();

    public static short readUnsignedByte(byte[] source, int offset) {
        // Masking with 0xFF undoes sign extension, so 0xFF reads as 255.
        return (short) (source[offset] & 0xFF);
    }

    public static int readUnsignedShort(byte[] source, int offset, Endianness e) {
        int result;
        if (e == Endianness.BIG) {
            int high = (source[offset] & 0xFF);
            int low = (source[offset + 1] & 0xFF);
            // With BIG, bytes 0x12 0x34 give 0x1234 (4660); LITTLE reads the same bytes as 0x3412.
            result = (high << 8) | low;
        } else {
            int high = (source[offset + 1] & 0xFF);
            int low = (source[offset] & 0xFF);
            result = (high << 8) | low;
        }

        return result;
    }

    public static short readShort(byte[] source, int offset, Endianness e) {
        short result;
        if (e == Endianness.BIG) {
            short high = (short) (source[offset] & 0xFF);
            short low = (short) (source[offset + 1] & 0xFF);
            // The cast to short turns the top bit into a sign, so 0xFF 0xFE reads as -2.
            result = (short) ((high << 8) | low);
        } else {
            short high = (short) (source[offset + 1] & 0xFF);
            short low = (short) (source[offset] & 0xFF);
            result = (short) ((high << 8) | low);
        }

        return result;
    }

    public static int readMediumInt(byte[] source, int offset, Endianness e) {
        int result;
        if (e == Endianness.BIG) {
            int high = (source[offset] & 0xFF);
            int middle = (source[offset + 1] & 0xFF);
            int low = (source[offset + 2] & 0xFF);

            result = (high << 24) | (middle << 16) | (low << 8);
        }
        else {
            int high = (source[offset + 2] & 0xFF);
            int middle = (source[offset + 1] & 0xFF);
            int low = (source[offset] & 0xFF);

            result = (high << 24) | (middle << 16) | (low << 8);
        }
        // The three bytes sit in bits 8 to 31, so the top byte's sign bit lands on bit 31, and
        // dividing by 256 shifts them back while keeping the sign. For example, 0xFF 0xFF 0xFE
        // big-endian gives 0xFFFFFE00 = -512, then -2, while 0x01 0x02 0x03 gives 66051.
        return result / 256;
    }

    public static int readInt24(byte[] source, int offset, Endianness e) {
        return readMediumInt(source, offset, e);
    }

    public static byte[] shortToBytes(int value){
        byte[] data = new byte[2];
        data[1] = (byte)((value & 0xFF00) >> 8);
        // Only the low 16 bits are kept, low byte first, so 0x1234 becomes {0x34, 0x12}.
        data[0] = (byte)(value & 0x00FF);
        return data;
    }
}
