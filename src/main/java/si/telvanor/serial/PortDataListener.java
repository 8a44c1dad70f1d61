package si.telvanor.serial;

/**
 * SerialConnection calls this on its receive thread with a fresh array holding only the bytes
 * read.
 */
public interface PortDataListener {

    /**
     * Event is called after new data from a serial port is available.
     * 
     * @param portInfo
     *            information about the port
     * @param data
     *            new data
     */
    void onDataReceived(PortInfo portInfo, byte[] data);
}
