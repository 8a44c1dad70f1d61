/*
 * Tracks environmental sensor devices by Bluetooth MAC address, opens and closes their links
 * through BtDeviceManager, and relays measurements and connection changes to registered
 * EnvListener objects. init must run before connecting or disconnecting, because it stores the
 * BtDeviceManager those calls use and subscribes this manager to its callbacks. connectToDevice
 * first stores a null placeholder under the MAC. It then replaces the placeholder with an
 * EnvDevice, removes it on failure, or, when Bluetooth is off, keeps it and queues a
 * PendingConnection that onPowerStateChanged replays on STATE_ON. A positive stored refresh rate
 * is reapplied whenever a device reports CONNECTED.
 */
package si.telvanor.device.env;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import si.telvanor.bluetooth.BluetoothListener;
import si.telvanor.bluetooth.BtConnection;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.bluetooth.BtDeviceManager.DeviceType;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.env.message.Measurement;
import si.telvanor.ble.protocol.weatherflow.BleProtocol;
import si.telvanor.ble.protocol.weatherflow.KestrelProtocol;
import si.telvanor.ble.protocol.weatherflow.WeatherFlowProtocol;
import si.telvanor.ble.protocol.weatherflow.WindMagProtocol;
import si.telvanor.bt.log.ALog;
import si.telvanor.serial.SerialManager;

/**
 * Environmental parameters and device manager implementation.
 *
 */
public class EnvManager implements BluetoothListener {
    private static final String TAG = EnvManager.class.getName();

    private SerialManager         host;
    private BtDeviceManager       btManager;
    private GeoPosition           devicePosition;
    /**
     * Maps MAC address to device; a key holding a null value marks a connection that is being
     * opened or is waiting for Bluetooth to turn on.
     */
    private final LinkedHashMap<String, EnvDevice>       devices     = new LinkedHashMap<String, EnvDevice>(2);
    private final ArrayList<EnvListener>                 listeners   = new ArrayList<EnvListener>(2);
    /**
     * Holds connections to retry when Bluetooth turns on, keyed by MAC so that a repeated request
     * replaces the earlier one; every access locks on this map.
     */
    private final LinkedHashMap<String, PendingConnection> pendingConnections = new LinkedHashMap<String, PendingConnection>(2);
    /**
     * Holds the last value given to setRefreshRate and stays 0 until then; the refreshRate
     * argument of connectToDevice never changes it.
     */
    private long                  refreshRate;




    private Measurement lastMeasurement;

    /**
     * The protocol registrations are static calls and run again for every EnvManager built; below
     * JELLY_BEAN_MR2 nothing is registered and only a log line is written.
     */
    public EnvManager() {
        // Register BLE protocol IDs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            KestrelProtocol.registerNames();
            WindMagProtocol.registerNames();
            WeatherFlowProtocol.register();
        } else {
            ALog.info(TAG, "EnvManager.EnvManager: Skipping BLE ID registration for SDK %d.", Build.VERSION.SDK_INT);
        }
    }



    /**
     * Returns null for a MAC that was never added or has been removed, CONNECTING while the null
     * placeholder is stored, and otherwise the device's own state; containsKey is needed because
     * get alone cannot tell a placeholder from an absent key.
     */
    public ConnectionState getDeviceState(String btDeviceAddr) {
        if (!devices.containsKey(btDeviceAddr)) return null;
        EnvDevice devImp = devices.get(btDeviceAddr);
        if (null == devImp) return ConnectionState.CONNECTING;
        return devImp.getConnectionState();
    }


    /**
     * Returns null both for unknown MACs and for placeholders; getDeviceState tells these apart.
     */
    public EnvDevice getDevice(final String macAddr) {
        return devices.get(macAddr);
    }



    /**
     * Initializes the environmental device manager.
     */
    public void init(SerialManager host, BtDeviceManager btManager) {
        this.host       = host;
        this.btManager  = btManager;

        // Add this as a BT device manager listener.
        btManager.addOnBtChangeListener(this);
    }
    /**
     * The stored position is handed to each EnvDevice that connectToDevice creates later, so
     * placeholders skipped here still get it when their device is built.
     */
    public void setDevicePosition(final GeoPosition position) {
        this.devicePosition = position;
        for (String key : devices.keySet()) {
            EnvDevice devImpl = devices.get(key);
            if (null == devImpl) {
                ALog.warn(TAG, "EnvManager.setDevicePosition: Cannot set device position for %s", key);
            } else {
                devImpl.setPosition(position);
            }
        }
    }



    /**
     * Cleans up device manager resources.
     */
    public void cleanup() {
        ALog.verbose(TAG, "EnvManager.cleanup:");
        disconnectAll();
    }
    public void disconnectAll() {
        // The keys are copied first because disconnectFromDevice removes entries, and removing
        // from the map while iterating its key set would throw ConcurrentModificationException.
        Set<String> macs = new HashSet<String>(3);
        macs.addAll(devices.keySet());
        for (String mac : macs) {
            disconnectFromDevice(mac);
        }
    }

    /**
     * Only the map entry is dropped; unlike disconnectFromDevice, this does not close the link.
     */
    protected void removeDevice(EnvDevice deviceImpl) {
        ALog.verbose(TAG, "EnvManager.removeDevice: ");
        BaseDevice device = deviceImpl.getDevice();
        if (device instanceof BtConnection) {
            BtConnection btDevice = (BtConnection)device;
            String mac = btDevice.getBtDevice().getBluetoothDevice().getAddress();
            if (null == devices.remove(mac)) {
                ALog.info(TAG, "EnvManager.removeDevice: Device already removed: %s", deviceImpl);
            } else {
                ALog.verbose(TAG, "EnvManager.removeDevice: Removed device: %s", deviceImpl);
            }
        } else {
            ALog.warn(TAG, "EnvManager.removeDevice: Unknown device. Don't know how to remove.");
        }
    }
    /**
     * Replaces any placeholder or earlier device under this MAC; the device's connection must be a
     * BtConnection, or the cast throws ClassCastException.
     */
    protected void addDevice(EnvDevice deviceImpl) {
        BaseDevice device = deviceImpl.getDevice();
        BtConnection btDevice = (BtConnection)device;
        String mac = btDevice.getBtDevice().getBluetoothDevice().getAddress();
        devices.put(mac, deviceImpl);
    }

    /**
     * Adds an environmental data listener.
     *
     * @param listener              The listener.
     */
    public void addListener(EnvListener listener) {
        ALog.info(TAG, "EnvManager.addOnEnvDataListener: Adding %s", listener.getClass().getName());
        // A null listener fails on the log line above, and duplicates (by equals) are ignored, so
        // each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes an environmental data listener.
     *
     * @param listener              The listener.
     */
    public void removeListener(EnvListener listener) {
        ALog.info(TAG, "EnvManager.removeOnEnvDataListener: Removing %s", listener.getClass().getName());
        if (!listeners.remove(listener)) {
            ALog.warn(TAG, "EnvManager.removeOnEnvDataListener: Failed to remove listener: %s", listener);
        }
    }

    /**
     * Notifies all listeners about the new measurement.
     *
     * @param measurement           The new measurement.
     */
    protected void notifyMeasurement(BleProtocol protocol, Measurement measurement) {
        ALog.info(TAG, "EnvManager.notifyObserversNewMeasurement: %s", measurement);
        lastMeasurement = measurement;
        // count is read once, so a listener added during dispatch first hears the next event; each
        // callback has its own try block, so a listener that throws does not stop the rest.
        final int count = listeners.size();
        for (int i = 0; i < count; i++) {
            EnvListener listener = null;
            try {
                listener = listeners.get(i);
                listener.onMeasurement(protocol, measurement);
            } catch (Exception e) {
                ALog.warn(TAG, String.format("EnvManager.notifyObserversNewMeasurement: Failed to notify measurement %s to listener: %s", measurement, listener), e);
            }
        }
    }
    protected void notifyDeviceConnected(EnvDevice device, boolean connected) {
        ALog.info(TAG, "EnvManager.notifyDeviceConnected: %s", connected ? "connected" : "connection lost");
        final int count = listeners.size();
        for (int i = 0; i < count; i++) {
            EnvListener listener = null;
            try {
                listener = listeners.get(i);
                listener.onDeviceConnectionChanged(device, connected);
            } catch (Exception e) {
                ALog.warn(TAG, String.format("EnvManager.notifyObserversNewMeasurement: Failed to notify connection state listener: %s", listener), e);
            }
        }
    }

    /**
     * Attempts to connect to an environmental device.
     */
    public boolean connectToDevice(final String macAddress, final DeviceType btType, final int profile, final long refreshRate) {
        // Returns true only when startOpen accepts the request; a queued connection, an unknown
        // type and a refused open all return false.
        boolean started = false;
        if (null == btType) {
            ALog.warn(TAG, "EnvManager.connectToDevice: Unknown device BT type. Cannot connect. MAC: %s", macAddress);
        } else {
            // The placeholder makes getDeviceState report CONNECTING during the open and
            // overwrites any device already stored under this MAC; every failure branch below
            // removes it again, except the pending one.
            devices.put(macAddress, null);
            if (btType == DeviceType.BLE || btType == DeviceType.BT) {
                // A connection left from before (a dropped link still retrying) keeps its old
                // EnvDevice as a listener, so it is closed and the new device is the only one.
                if (btManager.getConnection(macAddress) != null) {
                    btManager.close(macAddress);
                }
                // Check if bluetooth is enabled.
                boolean btIsEnabled = btManager.isBtEnabled();

                // Open a connection to the device.
                if (!btManager.startOpen(macAddress, btType, true)) {
                    // The enabled state was sampled before startOpen: a refusal while Bluetooth is
                    // off is queued and the placeholder kept, while a refusal with Bluetooth on is
                    // final.
                    if (!btIsEnabled) {
                        ALog.warn(TAG, "EnvManager.connectToDevice: Adding pending device connection.");
                        PendingConnection pendingConn = new PendingConnection(macAddress, btType, profile, refreshRate);
                        synchronized(pendingConnections) {
                            pendingConnections.put(macAddress, pendingConn);
                        }
                    } else {
                        ALog.warn(TAG, "EnvManager.connectToDevice: Failed to open a connection to BT device: %s", macAddress);
                        devices.remove(macAddress);
                    }
                } else {
                    BtConnection conn = btManager.getConnection(macAddress);
                    EnvDevice device = new EnvDevice(this, conn, devicePosition, refreshRate);
                    // Only classic BT devices get a KestrelProtocol here, with its poll rate set
                    // before it is attached; a BLE device gets no protocol from this method.
                    if (btType == DeviceType.BT) {
                        BleProtocol protocol = new KestrelProtocol();
                        protocol.setPollRate(refreshRate);
                        device.setProtocol(protocol);
                    }
                    devices.put(macAddress, device);
                    started = true;
                }
            } else {
                ALog.warn(TAG, "EnvManager.connectToDevice: Don't know how to handle BT device type: %s.", btType);
                devices.remove(macAddress);
            }
        }
        return started;
    }

    /**
     * Disconnects from an environmental sensor device.
     *
     * @param macAddress            The MAC address of the device from which to disconnect.
     * @return                      True if the device was known and has been closed.
     */
    public boolean disconnectFromDevice(String macAddress) {
        // The queued retry is dropped first, so disconnecting while Bluetooth is off stops
        // onPowerStateChanged from reconnecting later.
        synchronized(pendingConnections) {
            PendingConnection pendingConn = pendingConnections.remove(macAddress);
            if (pendingConn != null) {
                ALog.info(TAG, "EnvManager.disconnectFromDevice: Removed pending connection to: %s.", macAddress);
            }
        }
        boolean disconnected = false;
        // A placeholder also comes back as null: its entry is removed, but close is not called and
        // false is returned, just as for an unknown MAC.
        EnvDevice devImpl = devices.remove(macAddress);
        if (null == devImpl) {
            ALog.warn(TAG, "EnvManager.disconnectFromDevice: Cannot disconnect from an unknown device: %s", macAddress);
        } else {
            ALog.info(TAG, "EnvManager.disconnectFromDevice: Removed device: %s", macAddress);
            btManager.close(macAddress);
            disconnected = true;
        }
        return disconnected;
    }

    /**
     * Sets the sensor device measurement refresh rate.
     *
     * @param refreshRate           The refresh rate.
     */
    public void setRefreshRate(final long refreshRate) {
        // The rate is stored first so that devices not yet connected get it from
        // onDeviceStateChanged once they report CONNECTED; only connected devices that have a
        // protocol are updated right away.
        this.refreshRate = refreshRate;
        Set<String> macs = new HashSet<String>(3);
        macs.addAll(devices.keySet());
        for (String mac : macs) {
            EnvDevice device = devices.get(mac);
            if (null == device) {
                ALog.warn(TAG, "EnvManager.setRefreshRate: Cannot apply refresh rate to %s.", mac);
                continue;
            }
            if (device.getConnectionState() == ConnectionState.CONNECTED) {
                BleProtocol protocol = device.getProtocol();
                if (null == protocol) {
                    ALog.warn(TAG, "EnvManager.setRefreshRate: Cannot apply refresh rate to protocol of %s.", mac);
                    continue;
                }
                protocol.setPollRate(refreshRate);
            } else {
                ALog.info(TAG, "EnvManager.setRefreshRate: Not yet connected to %s. Postponing...", mac);
            }
        }
    }
    /**
     * Applies the same per-device steps as the setRefreshRate loop to one MAC;
     * onDeviceStateChanged calls it with the stored rate.
     */
    private void applyRefreshRate(String mac, long refreshRate) {
        EnvDevice device = devices.get(mac);
        if (null == device) {
            ALog.warn(TAG, "EnvManager.setRefreshRate: Cannot apply refresh rate to %s!", mac);
            return;
        }
        if (device.getConnectionState() == ConnectionState.CONNECTED) {
            BleProtocol protocol = device.getProtocol();
            if (null == protocol) {
                ALog.warn(TAG, "EnvManager.setRefreshRate: Cannot apply refresh rate to protocol of %s!", mac);
                return;
            }
            protocol.setPollRate(refreshRate);
        } else {
            ALog.info(TAG, "EnvManager.setRefreshRate: Not yet connected to %s! Postponing...", mac);
        }
    }






    @Override
    public void onDeviceFound(BluetoothDevice device, BluetoothClass btClass, String name, int rssi) {
        // Ignore.
    }

    @Override
    public void onDeviceNameChanged(BluetoothDevice device, String name) {
        // Ignore.
    }

    @Override
    public void onScanModeChanged(int scanMode, int prevScanMode) {
    }

    @Override
    public void onDiscoveryChanged(boolean active) {
    }

    @Override
    public void onPowerStateChanged(int state, int previousState) {
        // Only the transition to STATE_ON is handled; turning Bluetooth off neither disconnects
        // devices nor queues them here.
        if (state == BluetoothAdapter.STATE_ON) {
            // Bluetooth turned on. Attempt to restart pending connections.
            ALog.warn(TAG, "EnvManager.onBtPowerStateChange: Connect to pending devices...");
            Object[] pendingConnects;
            synchronized(pendingConnections) {
                if (pendingConnections.size() <= 0) {
                    ALog.info(TAG, "EnvManager.onBtPowerStateChange: No pending connections.");
                    return;
                }
                // The queue is copied and cleared under the lock, so a connectToDevice below that
                // is refused again with Bluetooth off can queue a fresh entry without it being
                // wiped.
                pendingConnects = pendingConnections.values().toArray();
                pendingConnections.clear();
            }

            for (Object obj : pendingConnects) {
                PendingConnection pendingConn = (PendingConnection)obj;
                String mac = pendingConn.getAddress();
                ALog.info(TAG, "EnvManager.onBtPowerStateChange: Starting pending connection to %s.", mac);
                connectToDevice(mac, pendingConn.getBtType(), pendingConn.getProfile(), pendingConn.getRefreshRate());
            }
        }
    }

    @Override
    public void onDeviceStateChanged(final String macAddr, final ConnectionState state) {
        // On CONNECTED, a positive stored rate is pushed to that device's protocol; with the rate
        // still 0, the protocol is left unchanged.
        if (state == ConnectionState.CONNECTED) {
            // Re-apply refresh rate.
            if (refreshRate > 0) {
                applyRefreshRate(macAddr, refreshRate);
            } else {
                ALog.warn(TAG, "EnvManager.onBtDeviceConnectionStateChanged: Refresh rate is 0. Cannot apply.");
            }
        }
    }

    /**
     * Stores the arguments of a connectToDevice call that was refused while Bluetooth was off, so
     * onPowerStateChanged can repeat the call; the values are set only in the constructor.
     */
    private class PendingConnection {
        private String  address;
        private DeviceType btType;
        private int     profile;
        private long    refreshRate;

        public PendingConnection(final String address, final DeviceType btType, final int profile, long refreshRate) {
            this.address      = address;
            this.btType       = btType;
            this.profile      = profile;
            this.refreshRate  = refreshRate;
        }

        public String getAddress() {
            return address;
        }
        public DeviceType getBtType() {
            return btType;
        }
        public int getProfile() {
            return profile;
        }
        public long getRefreshRate() {
            return refreshRate;
        }
    }
}
