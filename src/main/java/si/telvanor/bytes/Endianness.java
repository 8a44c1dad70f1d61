/*
 * Byte order for the ByteUtils readers: BIG takes the first byte as most significant.
 */
package si.telvanor.bytes;

public enum Endianness {
    LITTLE, BIG;
}
