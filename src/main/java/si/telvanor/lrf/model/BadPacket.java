/*
 * A packet of type BAD that carries no data beyond its type.
 */
package si.telvanor.lrf.model;

public class BadPacket extends Packet
{
    public BadPacket()
    {
        super(PacketType.BAD);
    }

}
