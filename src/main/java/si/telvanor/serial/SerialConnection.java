/*
 * Wraps one PortInfo as a serial BaseDevice. openPort hands a connection and the stored line
 * parameters to the USB driver, marks the port open and starts a ReceiveThread. That thread polls
 * read and passes each chunk to the registered PortDataListeners. Reads, writes, DTR changes and
 * closing reach the driver only for USB device or accessory ports on API 12 and later; otherwise
 * they log a warning or do nothing. Driver failures during setup, reads or DTR changes close the
 * port, and a negative read ends the receive thread. The listener list is guarded by its own
 * monitor.
 */
package si.telvanor.serial;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.hoho.android.usbserial.driver.e;

import java.io.IOException;
import java.util.ArrayList;

import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.bt.model.DeviceListener;
import si.telvanor.bt.model.TransportType;
import si.telvanor.bytes.ByteReader;
import si.telvanor.util.OsTools;
import si.telvanor.util.Strings;

@SuppressWarnings("resource")
public class SerialConnection extends BaseDevice implements DeviceListener {

    private static final String TAG = SerialConnection.class.getName();

    /**
     * These four values are passed to the driver in openPort. updateParameters replaces them only
     * after the driver call succeeds.
     */
    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;

    /**
     * Set true only at the end of a successful openPort and cleared by closePort; while it is
     * false, ReceiveThread sleeps in 100 ms steps instead of reading.
     */
    private boolean open;
    private PortInfo port;
    /**
     * Null when not receiving; setReceiving never starts a second thread while one is referenced.
     */
    private ReceiveThread receiveThread;
    private ArrayList<PortDataListener> listeners = new ArrayList<>(2);

    @Override
    public String getName() {
        // Returns the port path, not its display name.
        return port.getPath();
    }

    private SerialConnection(final TransportType proto) {
        super(proto);
    }

    public PortInfo getPort() {
        return port;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Creates a new instance of SerialConnection.
     * 
     * @param port
     *            port to use for communication
     * @param baudRate
     *            baud rate
     * @param dataBits
     *            data bits
     * @param parity
     *            parity
     * @param stopBits
     *            stop bits
     */
    SerialConnection(final PortInfo port, final int baudRate, final int dataBits, final int parity,
            final int stopBits) {
        // The transport type is always SERIAL for instances built here.
        this(TransportType.SERIAL);
        this.port = port;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
    }

    /**
     * The thread checks its interrupt flag only at the top of its loop, so a read already in
     * progress finishes first.
     */
    public void stopReceiving() {
        setReceiving(false);
    }

    public void addDataListener(final PortDataListener listener) {
        synchronized (listeners) {
            // A duplicate is rejected with a warning, so each listener is called at most once per
            // chunk.
            if (!listeners.contains(listener))
                listeners.add(listener);
            else
                ALog.warn(TAG, "SerialConnection.addOnPortDataListener: Listener already subscribed: %s", listener);
        }
    }

    public void removeDataListener(final PortDataListener listener) {
        synchronized (listeners) {
            // An unknown listener only produces a warning.
            if (!listeners.remove(listener))
                ALog.warn(TAG, "SerialConnection.removeOnPortDataListener: Could not remove listener: %s",
                        listener);
        }
    }

    /**
     * Calls onDataReceived on all listeners
     * 
     * @param port
     * @param data
     */
    private void notifyDataListeners(final PortInfo port, final byte[] data) {
        ALog.info(TAG, "SerialConnection.notifyObserversPortDataReceived: %s", port.getName());
        final ArrayList<PortDataListener> snapshot;
        synchronized (listeners) {
            // The list is copied under the lock and the callbacks run outside it, so listeners may
            // add or remove themselves during a callback.
            snapshot = new ArrayList<>(listeners);
        }
        for (int i = 0, size = snapshot.size(); i < size; i++) {
            PortDataListener l = null;
            // Each listener has its own try, so one that throws is logged and the rest are still
            // called.
            try {
                l = snapshot.get(i);
                l.onDataReceived(port, data);

            } catch (final Exception e) {
                ALog.warn(TAG,
                        String.format(
                                "SerialConnection.notifyObserversPortDataReceived: Failed to notify port %s opened to listener: %s",
                                port, l),
                        e);
            }
        }
    }

    /**
     * @param newBaudRate
     *            baud rate
     * @param newDataBits
     *            data bits
     * @param newParity
     *            parity
     * @param newStopBits
     *            stop bits
     */
    void updateParameters(final int newBaudRate, final int newDataBits, final int newParity,
            final int newStopBits) {

        // Only a change in at least one of the four values reaches the driver; identical values
        // end in the info call, which ALog ignores.
        if (baudRate != newBaudRate || dataBits != newDataBits || parity != newParity
                || stopBits != newStopBits) {

            if (!open)
                ALog.warn(TAG,
                        "SerialConnection.updateParameters: Port is not open. Cannot update connection parameters.");

            final PortType type = port.getType();
            // For other port types, nothing is sent and the stored values stay unchanged.
            if (type == PortType.USB_DEVICE || type == PortType.USB_ACCESSORY) {
                final e usb = (e) port.getDevice();
                try {
                    usb.a(newBaudRate, newDataBits, newParity, newStopBits);
                    // The fields are reached only if usb.a returned without throwing, so after a
                    // failure they keep the old values and the port is closed.
                    baudRate = newBaudRate;
                    dataBits = newDataBits;
                    parity = newParity;
                    stopBits = newStopBits;

                } catch (final IOException e) {
                    ALog.warn(TAG, "SerialConnection.updateParameters: Error setting up device: ", e);
                    closePort();

                } catch (final Exception e) {
                    ALog.warn(TAG, "SerialConnection.updateParameters:", e);
                    closePort();
                }

            }

        } else
            ALog.info(TAG, "SerialConnection.updateParameters: Parameter update unnecessary.");
    }

    /**
     * Flag port as open and start listening for device's data.
     */
    protected void openPort(final Object connection) {
        // For USB ports the driver first gets the connection object, then the four line
        // parameters. Other types skip the driver and are marked open directly.
        final PortType type = port.getType();
        if (type == PortType.USB_DEVICE || type == PortType.USB_ACCESSORY) {
            final e usb = (e) port.getDevice();
            try {
                usb.a(connection);
                usb.a(baudRate, dataBits, parity, stopBits);

            } catch (final IOException e) {
                ALog.warn(TAG, "SerialConnection.setOpen: Error setting up device: ", e);
                closePort();
                // Returning before open is set leaves the port closed and starts no receive
                // thread.
                return;

            } catch (final Exception e) {
                ALog.warn(TAG, "SerialConnection.setOpen:", e);
                closePort();
                return;
            }
        }

        open = true;
        // open is already true here, so the new thread starts reading on its first pass.
        setReceiving(true);
    }

    public void disconnect() {
        // open is cleared before the interrupt, so a thread still looping sleeps rather than
        // reading until it sees the interrupt.
        closePort();
        stopReceiving();
    }

    /**
     * Flag port as closed and release resources.
     * 
     */
    void closePort() {
        // Cleared first so the receive loop stops calling read even when no driver close follows.
        open = false;
        final PortType type = port.getType();
        // Non-USB ports, or USB on API levels below 12, only get a warning.
        if ((type == PortType.USB_DEVICE || type == PortType.USB_ACCESSORY) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            closeUsbPort();
        else
            // TODO implement native port close
            ALog.warn(TAG, "SerialConnection.setClosed: No implementation for native serial ports.");
    }

    @TargetApi(12)
    private void closeUsbPort() {
        final e usb = (e) port.getDevice();
        try {
            // usb.d is called only when usb.f returns true; otherwise the verbose call, which ALog
            // ignores, runs. Only IOException is caught here; other exceptions reach the caller.
            if (usb.f())
                usb.d();
            else
                ALog.verbose(TAG, "SerialConnection.closeUsbV12: USB connection already closed.");

        } catch (final IOException e) {
            final String ex = String.format("SerialConnection.closeUsbV12: Failed to close USB Serial port: %s. ", port.getPath());
            ALog.warn(TAG, ex, e);
        }
    }

    /**
     * false interrupts the thread and drops the reference, so a later true creates a fresh thread.
     */
    private void setReceiving(final boolean value) {
        if (value) {
            if (receiveThread == null) {
                receiveThread = new ReceiveThread();
                receiveThread.start();
            }
        } else {
            if (receiveThread != null)
                receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * Write to the serial port <br>
     * <br>
     */
    @Override
    public void write(final byte[] command) {
        ALog.info(TAG, "SerialConnection.write: Writing: %s", Strings.toHexString(command));
        final PortType type = port.getType();
        // USB ports below API 12 are skipped without a warning.
        if (type == PortType.USB_DEVICE || type == PortType.USB_ACCESSORY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                writeUsb(command);
        }
        else
            ALog.warn(TAG, "SerialConnection.write: No implementation for native serial ports.");
    }

    @TargetApi(12)
    private void writeUsb(final byte[] command) {
        final e usb = (e) port.getDevice();
        try {
            // An IOException is only logged and the port stays open, unlike failures in read;
            // other exceptions reach the caller.
            usb.b(command, 500);

        } catch (final IOException e) {
            final String format = "SerialConnection.writeUsbV12: Failed to write to USB Serial port: %s";
            final String ex = String.format(format, port.getPath());
            ALog.warn(TAG, ex, e);
        }
    }

    /**
     * Read from serial port. <br>
     * <br>
     */
    @Override
    public int read(final byte[] buffer) {
        // Stays 0 for unsupported ports, so ReceiveThread keeps looping without notifying anyone
        // or stopping.
        int result = 0;
        final PortType type = port.getType();
        if ((type == PortType.USB_DEVICE || type == PortType.USB_ACCESSORY) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            result = readUsb(buffer);
        else
            ALog.warn(TAG, "SerialConnection.read: No implementation for native serial ports.");

        return result; // bytesRead
    }

    @TargetApi(12)
    private int readUsb(final byte[] buffer) {
        final e usb = (e) port.getDevice();
        try {
            // Both catch blocks close the port and fall through to -1, which ReceiveThread treats
            // as fatal.
            return usb.a(buffer, 500);

        } catch (final IOException e) {
            final String format = "SerialConnection.readUsbV12: Failed to read from USB Serial port: %s. Closing connection.";
            final String ex = String.format(format, port.getPath());
            ALog.warn(TAG, ex, e);
            closePort();

        } catch (final Exception e) {
            final String format = "SerialConnection.readUsbV12: Failed to access USB Serial port: %s. Closing connection.";
            final String ex = String.format(format, port.getPath());
            ALog.warn(TAG, ex, e);
            closePort();
        }
        return -1;
    }

    public void setDtr(final boolean value) {
        ALog.info(TAG, "SerialConnection.setDTR: %b", value);
        final PortType type = port.getType();
        // Uses the same routing as read, and a driver failure closes the port.
        if ((type == PortType.USB_DEVICE || type == PortType.USB_ACCESSORY) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            setDtrUsb(value);
        else
            ALog.warn(TAG, "SerialConnection.setDTR: No implementation for native serial ports.");
    }

    @TargetApi(12)
    private void setDtrUsb(final boolean value) {
        final e usb = (e) port.getDevice();
        try {
            usb.a(value);

        } catch (final IOException e) {
            final String format = "SerialConnection.setDtrV12: Failed to control USB Serial port: %s. Closing connection.";
            final String ex = String.format(format, port.getPath());
            ALog.warn(TAG, ex, e);
            closePort();

        } catch (final Exception e) {
            final String format = "SerialConnection.setDtrV12: Failed to access USB Serial port: %s. Closing connection.";
            final String ex = String.format(format, port.getPath());
            ALog.warn(TAG, ex, e);
            closePort();
        }
    }

    /**
     * These DeviceListener callbacks are empty; serial data arrives only through ReceiveThread.
     */
    @Override
    public void onDataReceived(final byte[] serviceData, final int rssi) {
    }

    @Override
    public void onBleCharacteristicReceived(final BluetoothGattCharacteristic gattCharacteristic) {
    }

    @Override
    public void onConnectionStateChange(final String statusMessage, final ConnectionState state) {
    }

    /**
     * A thread to constantly read serial port.
     */
    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            ALog.verbose(TAG, "SerialConnection.ReceiveThread.run: Starting receive thread for %s.", port.getPath());
            // The thread name is built from the port's display name, not its path.
            setName(String.format("%s Thread", port.getName()));
            // Reused for every read, so each chunk holds at most 1024 bytes.
            final byte[] buffer = new byte[1024];
            while (!isInterrupted()) {
                // Waiting instead of exiting lets this same thread resume when openPort sets open
                // again, since setReceiving does not replace an existing thread.
                if (!open) {
                    OsTools.sleep(100);
                    continue;
                }
                // 0 means nothing was read and the loop simply retries.
                final int bytesRead = read(buffer);
                if (bytesRead > 0) {
                    final String idMsg = Strings.toSeparatedHex(buffer, " ", 0, bytesRead);
                    ALog.verbose(TAG, "SerialConnection.ReceiveThread.run: Read: %s", idMsg);
                    final String strMsg = ByteReader.decodeString(buffer, 0, bytesRead, "ASCII");
                    ALog.verbose(TAG, "SerialConnection.ReceiveThread.run: %s", strMsg);
                    // Listeners get an array of exactly the bytes read, for example a 7-byte array
                    // for 7 bytes. It is a separate copy because the shared buffer is overwritten
                    // by the next read.
                    final byte[] copy = new byte[bytesRead];
                    System.arraycopy(buffer, 0, copy, 0, bytesRead);
                    notifyDataListeners(SerialConnection.this.port, copy);

                } else if (bytesRead < 0) {
                    ALog.warn(TAG,
                            "ReceiveThread.run: An error occurred while reading from device. Closing connection.");
                    closePort();
                    // The field is cleared only if it still points at this thread, so a thread
                    // started in the meantime stays referenced.
                    if (receiveThread == this)
                        receiveThread = null;
                    return;
                }
            }
            // Reached only by interruption; the error path returns earlier.
            ALog.info(TAG,
                    "SerialConnection.ReceiveThread.run: Receive thread for %s was interrupted.",
                    port.getPath());
        }
    }
}
