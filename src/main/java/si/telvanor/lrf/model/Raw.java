/*
 * A RAW packet whose string payload is set after construction.
 */
package si.telvanor.lrf.model;

public class Raw extends Packet
{
    private String data;

    public Raw()
    {   super(PacketType.RAW);
    }

    public void setData(String data)
    {   this.data = data;
    }
}
