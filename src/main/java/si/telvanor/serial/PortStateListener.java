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
     * Fired after the port was closed.
     */
    void onPortClosed(PortInfo portInfo);

    /**
     * Fired when the port fails.
     */
    void onPortFailed(PortInfo portInfo);

}
