/*
 * Keeps track of laser rangefinder devices on serial ports and passes their parsed packets to
 * registered listeners. A connection starts with connectToLrf, which stores the port name and
 * protocol id and asks the SerialManager to open the port. When SerialManager reports that same
 * port open, createProtocol picks the parser for the stored id, and registerDevice creates or
 * updates the LrfDevice for the connection and sends protocol-specific start-up commands. Each
 * LrfDevice calls the package-private notify methods, which remember the latest value and hand it
 * to every listener. setPortManager has to run before connecting or disconnecting, since those
 * calls use the port manager directly.
 */
package si.telvanor.lrf.device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.TransportType;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.model.type.AngleUnit;
import si.telvanor.lrf.model.type.DistanceUnit;
import si.telvanor.lrf.model.type.MeasurementType;
import si.telvanor.lrf.model.type.RepeatMode;
import si.telvanor.lrf.model.type.TargetSelection;
import si.telvanor.lrf.parser.FotonaLrf1Parser;
import si.telvanor.lrf.parser.FotonaLrf2;
import si.telvanor.lrf.parser.FotonaParser;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.lrf.parser.LrfProtocolParser;
import si.telvanor.lrf.parser.NewconLrf2Parser;
import si.telvanor.lrf.parser.NewconLrf3Parser;
import si.telvanor.lrf.parser.NewconLrfParser;
import si.telvanor.bt.log.ALog;
import si.telvanor.serial.PortInfo;
import si.telvanor.serial.PortStateListener;
import si.telvanor.serial.SerialConnection;
import si.telvanor.serial.SerialManager;

/**
 * Implements PortStateListener so the SerialManager given to setPortManager can report port open,
 * add and remove events back to this manager.
 */
public class LrfManager implements PortStateListener {

    // -------------------------- STATIC VARIABLES --------------------------

    private static final String TAG = LrfManager.class.getName();

    // -------------------------- OTHER METHODS --------------------------

    public ArrayList<LrfDevice> getDevices() {
        // Returns a new list in insertion order of the map, so callers can change it without
        // touching the registered devices.
        return new ArrayList<>(devices.values());
    }

    public boolean hasDevice(String deviceName) {
        // Keys come from connection.getName() in registerDevice, while disconnect and
        // onPortRemoved look entries up by port path, so the two must match for a device to be
        // found.
        return devices.containsKey(deviceName);
    }

    // --------------------------- CONSTRUCTORS ---------------------------

    public LrfManager() {
        listeners = new CopyOnWriteArrayList<>();
    }

    public void setPortManager(SerialManager portManager) {
        this.portManager = portManager;
        // Registering here is what makes onPortOpened fire, so without this call connectToLrf
        // opens the port but no LrfDevice is ever created.
        this.portManager.addPortChangedListener(this);
    }

    // -------------------------- INSTANCE VARIABLES --------------------------

    private SerialManager portManager;

    // Connected LRF devices indexed by port name
    private final LinkedHashMap<String, LrfDevice> devices = new LinkedHashMap<>(2);

    /**
     * Only one pending connection is remembered; calling connectToLrf again before the first port
     * opens overwrites both values, and the earlier port is then ignored in onPortOpened.
     */
    private String portName;
    private int protocolId;

    // Observers to inform of new measurement events
    private static CopyOnWriteArrayList<LrfDataListener> listeners;

    // =============================== Listeners ===============================

    public void addListener(LrfDataListener listener) {
        // The contains check keeps a listener from being added twice, which would give it two
        // callbacks for every packet.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LrfDataListener listener) {
        // remove returns false when the listener was never added or was already removed; that case
        // is only logged.
        if (!listeners.remove(listener)) {
            ALog.warn(TAG, "LrfManager.removeOnLrfDataListener: Failed to remove listener: %s", listener);
        }
    }

    // ============================ Manager implementation ============================

    // This are the values for last data received from all LRF devices
    private Measurement lastMeasurement;
    /**
     * Like lastMeasurement, these hold the most recent value from whichever device reported last,
     * overwritten on every packet; raw packets are not kept.
     */
    private Status lastStatus;
    private Options lastOptions;

    /**
     * @see LrfDataListener#onMeasurement(LrfProtocol, Measurement)
     */
    void notifyMeasurement(LrfProtocol source, Measurement measurement) {
        ALog.info(TAG, "LrfManager.notifyObserversNewMeasurement: %s", source);

        // Set last measurement
        lastMeasurement = measurement;

        // The size is read once, so listeners added during this loop are not called for this
        // packet; if one is removed meanwhile, a later get(i) can throw IndexOutOfBoundsException,
        // which the catch below logs like a listener failure.
        int nListeners = listeners.size();
        for (int i = 0; i < nListeners; i++) {
            LrfDataListener listener = null;
            // Each listener runs in its own try block so an exception in one does not stop the
            // others from being notified.
            try {
                listener = listeners.get(i);
                listener.onMeasurement(source, measurement);
            } catch (Exception e) {
                String msg = String.format("LrfManager.notifyObserversNewMeasurement: "
                        + "Failed to notify measurement %s to listener: %s", measurement, listener);
                ALog.warn(TAG, msg, e);
            }
        }
    }

    /**
     * @see LrfDataListener#onStatus(LrfProtocol, Status)
     */
    void notifyStatus(LrfProtocol source, Status status) {
        // Same pattern as notifyMeasurement: store the latest value, then call each listener in
        // its own try block.
        ALog.info(TAG, "LrfManager.notifyObserversNewStatus: %s", source);

        // Set last status
        lastStatus = status;

        int nListeners = listeners.size();
        for (int i = 0; i < nListeners; i++) {
            LrfDataListener listener = null;
            try {
                listener = listeners.get(i);
                listener.onStatus(source, status);
            } catch (Exception e) {
                String msg = String.format("LrfManager.notifyObserversNewStatus: "
                        + "Failed to notify status %s to listener: %s", status, listener);
                ALog.warn(TAG, msg, e);
            }
        }
    }

    /**
     * @see LrfDataListener#onOptions(LrfProtocol, Options)
     */
    void notifyOptions(LrfProtocol source, Options options) {
        // Same pattern as notifyStatus, for options packets.
        ALog.info(TAG, "LrfManager.notifyObserversNewOptions: %s", source);

        // Set last options
        lastOptions = options;

        int nListeners = listeners.size();
        for (int i = 0; i < nListeners; i++) {
            LrfDataListener listener = null;
            try {
                listener = listeners.get(i);
                listener.onOptions(source, options);
            } catch (Exception e) {
                String msg = String.format("LrfManager.notifyObserversNewOptions: "
                        + "Failed to notify options %s to listener: %s", options, listener);
                ALog.warn(TAG, msg, e);
            }
        }
    }

    /**
     * @see LrfDataListener#onRaw(LrfProtocol, Raw)
     */
    void notifyRaw(LrfProtocol source, Raw raw) {
        // Unlike the other notify methods, no last value is stored for raw packets.
        ALog.info(TAG, "LrfManager.notifyObserversNewRaw: %s", source);

        int nListeners = listeners.size();
        for (int i = 0; i < nListeners; i++) {
            LrfDataListener listener = null;
            try {
                listener = listeners.get(i);
                listener.onRaw(source, raw);
            } catch (Exception e) {
                String msg = String.format("LrfManager.notifyObserversNewRaw: "
                        + "Failed to notify options %s to listener: %s", raw, listener);
                ALog.warn(TAG, msg, e);
            }
        }
    }

    public boolean connectToLrf(String portName, int baudRate, int protocolId) {
        this.portName = portName;
        this.protocolId = protocolId;
        ALog.info(TAG, "LrfManager.connectToLrf: Opening port %s...", portName);
        // The return value only tells whether the port is already open; the device itself is
        // created later, when SerialManager calls onPortOpened for this port.
        boolean connected = portManager.startOpen(portName, baudRate, 8, 1, 0);
        ALog.verbose(TAG, "LrfManager.connectToLrf: Connection is %s", connected ? "open" : "not open yet");
        return connected;
    }

    public void disconnect(String portName) {
        ALog.verbose(TAG, "LrfManager.disconnectFromLrf: Port: %s", portName);
        // The device is looked up before the port is closed so its data listener can still be
        // detached afterwards.
        LrfDevice lrfDevice = devices.get(portName);
        portManager.close(portName);
        if (lrfDevice != null) {
            lrfDevice.disconnect();
        }
        // The remove result is reused only to decide whether to log; an unknown port name leaves
        // the map unchanged apart from the close call.
        lrfDevice = devices.remove(portName);
        if (lrfDevice != null) {
            ALog.info(TAG,"LrfManager.onPortRemoved: Removed LRF connection to: %s", portName);
        }
    }

    /**
     * Called with the connection of a newly opened port; if a device with that name already
     * exists, only its parser is replaced, and setProtocol also clears its buffer, so any partly
     * received frame is dropped.
     */
    private LrfDevice registerDevice(BaseDevice connection, LrfProtocol lrfProtocol) {
        String deviceAddr = connection.getName();
        LrfDevice lrfDevice = devices.get(deviceAddr);
        if (lrfDevice != null) {
            // Already registered: update protocol
            ALog.info(TAG, "LrfManager.registerDevice: Updated LRF protocol for %s to %s", deviceAddr, lrfProtocol);
            lrfDevice.setProtocol(lrfProtocol);
        } else {
            // The LrfDevice constructor subscribes itself to the connection's incoming data, so
            // packets start flowing from here on.
            lrfDevice = new LrfDevice(this, connection, lrfProtocol);
            devices.put(deviceAddr, lrfDevice);
        }

        int protocolId = lrfProtocol.getProtocolId();
        // Start-up steps depend on the protocol id; ids 4, 5 and 6 need none and fall through the
        // switch.
        switch (protocolId) {
            case 1:
            case 2:
            case 3:

                // Protocols 1 to 3 are started by raising DTR, which is only possible on a serial
                // connection.
                if (connection.getTransportType() == TransportType.BLUETOOTH) {
                    ALog.warn(TAG, "LrfManager.registerDevice: Do not know how to set DTR on Bluetooth connection.");
                } else if (connection.getTransportType() == TransportType.SERIAL) {
                    SerialConnection serialConnection = (SerialConnection) connection;
                    // Activate LRF by setting the DTR pin
                    ALog.verbose(TAG, "LrfManager.registerDevice: Activating LRF module: Setting DTR.");
                    serialConnection.setDtr(true);

                    // For protocol 2 a status request is also written right away, so the device
                    // reports its settings without waiting.
                    if (protocolId == 2) {
                        // Immediately set options and request status.
                        NewconLrf2Parser protocol = (NewconLrf2Parser) lrfProtocol;
                        protocol.getChangeSettingsCmd(new Status(MeasurementType.DELTA_DIST_AZI_ELE,
                                DistanceUnit.METERS, AngleUnit.DEGREES, (short) 0, TargetSelection.AUTO, RepeatMode.ONCE, 0.5f, 0.5f));
                        byte[] reqCmd = protocol.getRequestStatusCmd();
                        serialConnection.write(reqCmd);
                    }
                }
                break;

            // Protocol 7 uses connection.write, so this request is sent over serial and Bluetooth
            // alike.
            case 7: {
                // Request status immediately to reduce delay
                ALog.verbose(TAG, "LrfManager.registerDevice: Requesting status from Thermoteknix1 device.");
                byte[] reqCmd = LrfProtocolParser.buildStatusRequest();
                connection.write(reqCmd);
            }
            break;
        }

        return lrfDevice;
    }

    public void disconnectAll() {
        // Iterating over a copy of the keys lets entries be removed from the map, for example by
        // onPortRemoved, without disturbing this loop.
        for (String name : new ArrayList<>(devices.keySet())) {
            portManager.close(name);
        }
        for (LrfDevice d : devices.values()) {
            d.disconnect();
        }
        devices.clear();
    }

    /**
     * Splits the key on underscores and needs exactly three parts; otherwise null is returned.
     * Integer.decode also takes hex such as 0x07 and reads a leading zero as octal, so "a_010_1"
     * gives protocol 8, modelId 1 and baud 9600, while a non-numeric part throws
     * NumberFormatException to the caller.
     */
    public static LrfParams parseDeviceKey(String deviceKey) {
        LrfParams lrfParams = null;
        // split drops trailing empty strings, so a key ending in an underscore such as "a_1_" has
        // two parts and is rejected.
        String[] parts = deviceKey.split("_");
        if (parts.length != 3) {
            // Invalid deviceKey
            ALog.warn(TAG, "LrfManager.lrfParamsFromDeviceKey: "
                    + "Incorrect device key: %s. Expected format: manufacturer_protocolId_modelId", deviceKey);
        } else {
            int protocolId = Integer.decode(parts[1]);
            int modelId = Integer.decode(parts[2]);
            lrfParams = new LrfParams();
            lrfParams.setProtocolId(protocolId);
            lrfParams.setModelId(modelId);
            lrfParams.setBaudRate(baudRateFor(protocolId, modelId));
        }

        return lrfParams;
    }

    /** Constant baudRate for specified protocol */
    private static int baudRateFor(int protocolId, int modelId) {
        int baudRate;
        // Only protocolId selects the rate; modelId does not affect the result. For example
        // protocol 7 gives 921600, protocol 4 or 5 gives 19200, and any id without a case gives
        // 9600.
        switch (protocolId) {
            case 1:
            case 2:
            case 3:
            case 6:
                baudRate = 38400;
                break;

            case 4:
                baudRate = 19200;
                break;

            case 5:
                baudRate = 19200;
                break;

            case 7:
                baudRate = 921600;
                break;

            default:
                baudRate = 9600;
        }

        return baudRate;
    }

    @Override
    public void onPortOpened(PortInfo portInfo) {
        String portName = portInfo.getPath();
        // Ports opened for any other reason are ignored; only the port last passed to connectToLrf
        // becomes an LRF device.
        if (!portName.equals(this.portName)) {
            ALog.info(TAG, "LrfManager.onPortOpened: Ignoring port %s open - not LRF device.", portName);
        } else {
            ALog.info(TAG, "LrfManager.onPortOpened: LRF Port %s opened.", portName);
            // Uses the protocolId saved by connectToLrf, since PortInfo does not carry it.
            createProtocol(portInfo, protocolId);
        }
    }

    private void createProtocol(PortInfo portInfo, int protocolId) {
        String portName = portInfo.getPath();
        LrfProtocol lrfProtocol = null;
        // Ids 1 to 7 each map to one parser; any other id leaves lrfProtocol null, so the port
        // stays open but no device is registered.
        switch (protocolId) {
            case 1:
                lrfProtocol = new NewconLrfParser();
                break;

            case 2:
                lrfProtocol = new NewconLrf2Parser();
                break;

            case 3:
                lrfProtocol = new NewconLrf3Parser();
                break;

            case 4:
                lrfProtocol = new FotonaParser();
                break;

            case 5:
                lrfProtocol = new FotonaLrf1Parser();
                break;

            case 6:
                lrfProtocol = new FotonaLrf2();
                break;

            case 7:
                lrfProtocol = new LrfProtocolParser();
                break;
        }
        if (lrfProtocol == null) {
            ALog.warn(TAG, "LrfManager.createProtocol: Unknown protocol id %d for port %s.", protocolId, portName);
            return;
        }
        // The connection comes from the port manager by path, and registerDevice keys the device
        // by that connection's name.
        registerDevice(portManager.getConnection(portName), lrfProtocol);
    }

    @Override
    public void onPortAdded(PortInfo portInfo) {
        // Only logs. The device stays in the map until disconnect or onPortRemoved.
        String portName = portInfo.getPath();
        ALog.verbose(TAG, "LrfManager.onPortAdded: Port added: %s", portName);
    }

    @Override
    public void onPortRemoved(PortInfo portInfo) {
        String portName = portInfo.getPath();
        ALog.verbose(TAG, "LrfManager.onPortRemoved: Port removed: %s", portName);

        // Only the map entry is removed here; the log line is written only when the port belonged
        // to a tracked device.
        LrfDevice lrfDevice = devices.remove(portName);
        if (lrfDevice != null) {
            ALog.info(TAG,"LrfManager.onPortRemoved: Removed LRF connection to: %s", portName);
        }
    }
}
