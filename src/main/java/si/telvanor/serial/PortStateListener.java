package si.telvanor.serial;

/**
 * Each callback receives the PortInfo of the port whose state changed.
 */
public interface PortStateListener {

    /**
     * Fired after the port was opened.
     */
    void onPortOpened(PortInfo portInfo);

    /**
     * Fired after a port was added: a USB device attached or a Bluetooth device found.
     */
    void onPortAdded(PortInfo portInfo);

    /**
     * Fired after a port was removed: a USB device or accessory detached.
     */
    void onPortRemoved(PortInfo portInfo);

}
