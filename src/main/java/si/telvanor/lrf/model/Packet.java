package si.telvanor.lrf.model;

/**
 * Base of every packet; the type is set once in the constructor and never changes.
 */
public abstract class Packet
{
    /**
     * Packet type: Undefined, Measurement, Status, Options, Bad or Raw.
     */
    private final PacketType type;

    public PacketType getType()
    {
        return type;
    }

    public Packet(PacketType type)
    {
        this.type = type;
    }
}
