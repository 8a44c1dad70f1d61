/*
 * Packet kinds; Measurement, Status, Options, Raw and BadPacket each fix one.
 */
package si.telvanor.lrf.model;

public enum PacketType
{
    UNDEFINED,
    MEASUREMENT,
    STATUS,
    OPTIONS,
    BAD,
    RAW
}
