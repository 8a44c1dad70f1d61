/*
 * Coordinates Bluetooth on Android. It detects classic and LE support, registers a broadcast
 * receiver for adapter and device events, and runs classic and LE discovery, either side by side
 * or alternating on a background thread. It keeps MAC-keyed maps of seen devices and open
 * connections, and passes the events on to registered BluetoothListener objects. init must run
 * before most other calls, because it stores the Context, builds the enable-request intent and
 * picks the LE scan callback for the SDK level; cleanup stops discovery, unregisters the receiver
 * and closes each connection. Discovery state lives in the btDiscovering, bleScanning and
 * resumeDiscovery flags, which the public start/cancel methods, the event callbacks and the
 * interleave thread all read and write. startOpen resolves a device through the known-devices map,
 * reuses or creates its BtConnection, and picks a GATT or classic connect from the requested and
 * reported device types.
 */
package si.telvanor.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.util.OsTools;
import si.telvanor.util.SystemServices;

/**
 * Implements BluetoothListener itself and hands itself to the receiver and LE scan callbacks built
 * in init, so it takes in the same callback set it forwards to subscribers; its own
 * onDeviceStateChanged does nothing.
 */
public class BtDeviceManager implements BluetoothListener {
    private static final String LOG_TAG = BtDeviceManager.class.getName();
    // The service bits of a class of device (BluetoothClass.Service keeps its mask private).
    private static final int SERVICE_MASK = 0xFFE000;

    /**
     * Transport that a device supports or a connection requests: BT for classic BR/EDR, BLE for
     * low energy, BT_BLE for both. intToDeviceType and parseDeviceType map the BluetoothDevice
     * DEVICE_TYPE integers onto it and deviceTypeToInt maps back; an unknown platform type maps to
     * null rather than to a constant.
     */
    public enum DeviceType {
        BT,
        BLE,
        BT_BLE
    }

    // Standard Bluetooth service class UUIDs
    public static final UUID SERVICE_DISCOVERY_SERVER_UUID = UUID.fromString("00001000-0000-1000-8000-00805F9B34FB");
    public static final UUID BROWSE_GROUP_DESCRIPTOR_UUID = UUID.fromString("00001001-0000-1000-8000-00805F9B34FB");
    public static final UUID PUBLIC_BROWSE_GROUP_UUID = UUID.fromString("00001002-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_PORT_PROFILE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID LAN_ACCESS_PPP_UUID = UUID.fromString("00001102-0000-1000-8000-00805F9B34FB");
    public static final UUID DIALUP_NETWORKING_UUID = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
    public static final UUID IR_MC_SYNC_UUID = UUID.fromString("00001104-0000-1000-8000-00805F9B34FB");
    public static final UUID OBEX_OBJECT_PUSH_UUID = UUID.fromString("00001105-0000-1000-8000-00805F9B34FB");
    public static final UUID OBEX_FILE_TRANSFER_UUID = UUID.fromString("00001106-0000-1000-8000-00805F9B34FB");
    public static final UUID IR_MC_SYNC_COMMAND_UUID = UUID.fromString("00001107-0000-1000-8000-00805F9B34FB");
    public static final UUID HEADSET_UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID CORDLESS_TELEPHONY_UUID = UUID.fromString("00001109-0000-1000-8000-00805F9B34FB");
    public static final UUID AUDIO_SOURCE_UUID = UUID.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    public static final UUID AUDIO_SINK_UUID = UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    public static final UUID REMOTE_CONTROL_TARGET_UUID = UUID.fromString("0000110C-0000-1000-8000-00805F9B34FB");
    public static final UUID ADVANCED_AUDIO_DISTRIBUTION_UUID = UUID.fromString("0000110D-0000-1000-8000-00805F9B34FB");
    public static final UUID REMOTE_CONTROL_UUID = UUID.fromString("0000110E-0000-1000-8000-00805F9B34FB");
    public static final UUID VIDEO_CONFERENCING_UUID = UUID.fromString("0000110F-0000-1000-8000-00805F9B34FB");
    public static final UUID INTERCOM_UUID = UUID.fromString("00001110-0000-1000-8000-00805F9B34FB");
    public static final UUID FAX_UUID = UUID.fromString("00001111-0000-1000-8000-00805F9B34FB");
    public static final UUID HEADSET_AUDIO_GATEWAY_UUID = UUID.fromString("00001112-0000-1000-8000-00805F9B34FB");
    public static final UUID WAP_UUID = UUID.fromString("00001113-0000-1000-8000-00805F9B34FB");
    public static final UUID WAP_CLIENT_UUID = UUID.fromString("00001114-0000-1000-8000-00805F9B34FB");
    public static final UUID PANU_UUID = UUID.fromString("00001115-0000-1000-8000-00805F9B34FB");
    public static final UUID NAP_UUID = UUID.fromString("00001116-0000-1000-8000-00805F9B34FB");
    public static final UUID GN_UUID = UUID.fromString("00001117-0000-1000-8000-00805F9B34FB");
    public static final UUID DIRECT_PRINTING_UUID = UUID.fromString("00001118-0000-1000-8000-00805F9B34FB");
    public static final UUID REFERENCE_PRINTING_UUID = UUID.fromString("00001119-0000-1000-8000-00805F9B34FB");
    public static final UUID IMAGING_UUID = UUID.fromString("0000111A-0000-1000-8000-00805F9B34FB");
    public static final UUID IMAGING_RESPONDER_UUID = UUID.fromString("0000111B-0000-1000-8000-00805F9B34FB");
    public static final UUID IMAGING_AUTOMATIC_ARCHIVE_UUID = UUID.fromString("0000111C-0000-1000-8000-00805F9B34FB");
    public static final UUID IMAGING_REFERENCED_OBJECTS_UUID = UUID.fromString("0000111D-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDSFREE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDSFREE_AUDIO_GATEWAY_UUID = UUID.fromString("0000111F-0000-1000-8000-00805F9B34FB");
    public static final UUID DIRECT_PRINTING_REFERENCE_OBJECTS_UUID = UUID.fromString("00001120-0000-1000-8000-00805F9B34FB");
    public static final UUID REFLECTED_UI_UUID = UUID.fromString("00001121-0000-1000-8000-00805F9B34FB");
    public static final UUID BASIC_PRINTING_UUID = UUID.fromString("00001122-0000-1000-8000-00805F9B34FB");
    public static final UUID PRINTING_STATUS_UUID = UUID.fromString("00001123-0000-1000-8000-00805F9B34FB");
    public static final UUID HUMAN_INTERFACE_DEVICE_UUID = UUID.fromString("00001124-0000-1000-8000-00805F9B34FB");
    public static final UUID HARDCOPY_CABLE_REPLACEMENT_UUID = UUID.fromString("00001125-0000-1000-8000-00805F9B34FB");
    public static final UUID HCR_PRINT_UUID = UUID.fromString("00001126-0000-1000-8000-00805F9B34FB");
    public static final UUID HCR_SCAN_UUID = UUID.fromString("00001127-0000-1000-8000-00805F9B34FB");
    public static final UUID COMMON_ISDN_ACCESS_UUID = UUID.fromString("00001128-0000-1000-8000-00805F9B34FB");
    public static final UUID PRINTING_NOTIFICATION_UUID = UUID.fromString("00001129-0000-1000-8000-00805F9B34FB");
    public static final UUID UDI_MT_UUID = UUID.fromString("0000112A-0000-1000-8000-00805F9B34FB");
    public static final UUID UDI_TA_UUID = UUID.fromString("0000112B-0000-1000-8000-00805F9B34FB");
    public static final UUID AUDIO_VIDEO_UUID = UUID.fromString("0000112C-0000-1000-8000-00805F9B34FB");
    public static final UUID SIM_ACCESS_UUID = UUID.fromString("0000112D-0000-1000-8000-00805F9B34FB");
    public static final UUID PNP_INFORMATION_UUID = UUID.fromString("00001200-0000-1000-8000-00805F9B34FB");
    public static final UUID GENERIC_NETWORKING_UUID = UUID.fromString("00001201-0000-1000-8000-00805F9B34FB");
    public static final UUID GENERIC_FILE_TRANSFER_UUID = UUID.fromString("00001202-0000-1000-8000-00805F9B34FB");
    public static final UUID GENERIC_AUDIO_UUID = UUID.fromString("00001203-0000-1000-8000-00805F9B34FB");
    public static final UUID GENERIC_TELEPHONY_UUID = UUID.fromString("00001204-0000-1000-8000-00805F9B34FB");
    /**
     * Service UUID passed to every BtConnection that startOpen builds, whatever the requested
     * DeviceType; it has the same value as SERIAL_PORT_PROFILE_UUID.
     */
    private static final UUID SERIAL_PORT_CONNECTION_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Stored by init; requestBtEnable, doOpenConnection and cleanup dereference it, so none of
     * them may run before init.
     */
    private Context appContext;
    /**
     * Read from the PackageManager in init and left false below SDK 18, where the LE feature is
     * not queried; isBleSupported returns it directly and startDeviceDiscovery uses it to drop the
     * LE half of a request.
     */
    private boolean hasBleFeature;
    /**
     * Together with a non-null adapter this gates isBtSupported, which decides whether init
     * registers the receiver and whether cleanup unregisters it.
     */
    private boolean hasBtFeature;
    // BT Adapter is null if no Bluetooth is supported. This is true regardless of SDK.
    private BluetoothAdapter btAdapter;
    // BLE Scanner is only available on devices with SDK >= 21.
    private BluetoothLeScanner leScanner;
    /**
     * Created in init only on SDK 21 and above; start and stop pass this same instance to
     * startScan and stopScan so the platform can match the stop to the running scan.
     */
    private ScanCallback leScanCallback;
    // LE Scan Callback is only available on devices with SDK >= 18
    // but was deprecated on SDK 21.
    private BluetoothAdapter.LeScanCallback deprecatedLeScanCallback;
    /**
     * Non-null only while an interleaved discovery is active; startDeviceDiscovery refuses to
     * start a second one, and cancelDeviceDiscovery terminates, joins and clears it.
     */
    private ScanInterleaveThread scanThread;
    // BT Manager is only available in SDK >= 18.
    private BluetoothManager bluetoothManager;

    /**
     * Built once in init; FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a Context that
     * is not an Activity, which requestBtEnable relies on.
     */
    private Intent enableBtIntent;

    // device discovery states
    private boolean btDiscovering;
    /**
     * Set only when startLeDeviceDiscovery gets past its early returns and cleared by
     * stopLeDeviceDiscovery; it guards against double starts and stops, and tells the interleave
     * thread and cancelDeviceDiscovery whether an LE scan needs stopping.
     */
    private boolean bleScanning;
    /**
     * When true, the end of a classic discovery triggers an immediate restart in
     * onDiscoveryChanged, so classic discovery repeats until cancelBtDeviceDiscovery clears the
     * flag.
     */
    private boolean resumeDiscovery;

    /**
     * Last values passed to onPowerStateChanged and onScanModeChanged, recorded before listeners
     * are notified.
     */
    private int btPowerState;
    private int btScanState;

    /*
  BroadcastReceiver that listens for bluetooth broadcasts
     */
    private final BroadcastReceiver stateReceiver = new BtStateReceiver(this);

    /**
     * Listeners keyed by hashCode in registration order, so notifications reach them in the order
     * they subscribed; additions and removals lock on this map.
     */
    private LinkedHashMap<Integer, BluetoothListener> listeners;
    /**
     * Devices seen through pairing, discovery, name changes or startOpen, keyed by MAC address; an
     * entry is created once, and after that only its device type may be filled in.
     */
    private LinkedHashMap<String, BtDevice> knownDevices;
    /**
     * Connections keyed by MAC; startOpen inserts and close removes, so at most one BtConnection
     * exists per address.
     */
    private HashMap<String, BtConnection> connections;

    //<editor-fold desc="Constructors">
    public BtDeviceManager() {
        // Null on hardware without Bluetooth; isBtSupported and the null checks throughout depend
        // on it, and onPowerStateChanged replaces it when the adapter reports STATE_ON.
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        listeners = new LinkedHashMap<>(2);
        knownDevices = new LinkedHashMap<>(10);
        connections = new HashMap<>(4);
    }
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public void init(Context context) {

        // The enable intent, feature flags and LE callback set up from this Context are all used
        // later, so init has to run once before any discovery or connection call.
        appContext = context;

        // Retrieve system features:
        PackageManager packageManager = appContext.getPackageManager();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            hasBleFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        else
            hasBleFeature = false;
        hasBtFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);

        ALog.info(LOG_TAG, "BluetoothManager.init: " +
                "Features BT: %b, BLE: %b", hasBtFeature, hasBleFeature);
        // Retrieve system services:
        // Fetch the Bluetooth manager on devices of SDK >= 18.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            bluetoothManager = (BluetoothManager) SystemServices.getSystemService(appContext, Context.BLUETOOTH_SERVICE);
        else
            bluetoothManager = null;

        enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only logged here; isBtSupported still requires both the adapter and the feature, so in
        // this case no receiver is registered and no bonded devices are loaded.
        if ((btAdapter != null) && !hasBtFeature) {
            ALog.warn(LOG_TAG, "BluetoothManager.init: " +
                    "BT Adapter is not null while system reports BT feature is missing.");
        }

        // Receiver registration and bonded-device loading happen only with both adapter and
        // feature present; cleanup uses the same isBtSupported test to decide whether to
        // unregister.
        if (isBtSupported()) {
            // At most one LE callback is created: the ScanCallback for the scanner API on SDK 21
            // and above, otherwise the LeScanCallback for the adapter API on SDK 18 to 20; below
            // 18 neither exists.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && (btAdapter != null))
                leScanCallback = new ModernLeScanCallback(this);
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                deprecatedLeScanCallback = new LegacyLeScanCallback(this);

            // Configure the intent filter for Bluetooth broadcasts:
            IntentFilter intentFilter = new IntentFilter();
            // Adapter power and scan mode, classic discovery start and end, and remote device
            // found and renamed events all come through this one receiver, which was constructed
            // with this manager.
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            // ACTION_UUID exists only from SDK 15, the same level from which getDeviceUuids uses
            // getUuids and fetchUuidsWithSdp, whose results arrive through this broadcast.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intentFilter.addAction(BluetoothDevice.ACTION_UUID);
            }
            // Registered on the stored Context, so it must be unregistered on that same Context,
            // as cleanup does.
            appContext.registerReceiver(stateReceiver, intentFilter);

            // Add the paired devices to the known devices.
            loadBondedDevices();
        }
    }

    public void cleanup() {
        // Tears down in the reverse order of use: discovery first, including the interleave
        // thread, then the receiver, then every open connection.
        ALog.verbose(LOG_TAG, "BluetoothManager.cleanup: ");
        cancelDeviceDiscovery();
        // Same condition as the registration in init; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (isBtSupported())
            appContext.unregisterReceiver(stateReceiver);

        // Iterate over connections and close them.
        Set<String> keys = new HashSet<>(3);
        // close removes entries from connections, so iterating its key set directly would throw
        // ConcurrentModificationException; the loop runs over a copy instead.
        keys.addAll(connections.keySet());

        // Each close removes and tears down one connection, so connections ends up empty; the GATT
        // dump afterwards shows what the system still reports as connected once this manager has
        // closed its own.
        for (String key : keys)
            close(key);

        // Log connected devices:
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            dumpConnectedDevices();

        ALog.verbose(LOG_TAG, "BluetoothManager.cleanup: done.");
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void dumpConnectedDevices() {
        // Diagnostic only: lists the devices the system reports as connected over the GATT and
        // GATT_SERVER profiles, without touching this manager's connections map.
        if (bluetoothManager != null) {
            List<BluetoothDevice> gattDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            ALog.verbose(LOG_TAG, "BluetoothManager.dumpConnectedDevices: " +
                    "Connected devices to GATT:");

            for (BluetoothDevice dev : gattDevices) {
                ALog.verbose(LOG_TAG, "BluetoothManager.dumpConnectedDevices: %s", dev);
            }
            List<BluetoothDevice> gattServerDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
            ALog.verbose(LOG_TAG, "BluetoothManager.dumpConnectedDevices: " +
                    "Connected devices to GATT_SERVER:");

            for (BluetoothDevice dev : gattServerDevices) {
                ALog.verbose(LOG_TAG, "BluetoothManager.dumpConnectedDevices: %s", dev);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="BT features and status">
    public boolean isBtSupported() {
        // Both conditions are needed; a present adapter with a missing feature counts as
        // unsupported.
        return (btAdapter != null) && hasBtFeature;
    }

    public boolean isBleSupported() {
        // Always false below SDK 18, because init sets the flag only from that level.
        return hasBleFeature;
    }

    public boolean isBtEnabled() {
        // Returns false when there is no adapter, instead of throwing.
        return (btAdapter != null) && btAdapter.isEnabled();
    }

    public void requestBtEnable() {
        // Only asks the system to show the enable prompt; the outcome arrives later as a
        // power-state broadcast, not as a return value, which is why startOpen returns false after
        // calling this.
        appContext.startActivity(enableBtIntent);
    }
    //</editor-fold>

    //<editor-fold desc="Device discovery">
    public ArrayList<BluetoothDevice> loadBondedDevices() {
        // Unlike getPairedDevices, this also registers each bonded device in knownDevices; the
        // returned list is a new copy sized to the bonded set, and is empty when nothing is
        // paired.
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        ArrayList<BluetoothDevice> result = new ArrayList<>(pairedDevices.size());
        for (BluetoothDevice dev : pairedDevices) {
            result.add(dev);
            addDeviceToKnownDevices(dev);
        }
        return result;
    }

    private BtDevice addDeviceToKnownDevices(BluetoothDevice device) {
        // Merge rule: a MAC already present keeps its BtDevice and gains a device type only when
        // it has none and the platform now reports a known one. Example: an entry whose type is
        // null, seen again with DEVICE_TYPE_LE, becomes BLE; a later DUAL report leaves it BLE. An
        // unseen MAC gets a new BtDevice wrapping the platform device.
        String mac = device.getAddress();
        BtDevice result = knownDevices.get(mac);
        // getType is used only from SDK 18; older platforms are treated as classic-only, matching
        // intToDeviceType.
        int type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ? device.getType() : BluetoothDevice.DEVICE_TYPE_CLASSIC;

        if (result != null) {
            if ((result.getDeviceType() == null) && (type != BluetoothDevice.DEVICE_TYPE_UNKNOWN)) {
                DeviceType newType = intToDeviceType(type);
                ALog.info(LOG_TAG, "BluetoothManager.addDeviceToKnownDevices: " +
                        "Updating Device type of %s to %s", mac, newType);
                result.setDeviceType(newType);
            }
        } else {
            // A new entry is always stored; only the log level differs, with a warning when the
            // platform cannot yet tell the device type.
            if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
                ALog.warn(LOG_TAG, "BluetoothManager.addDeviceToKnownDevices: " +
                        "Adding MAC: %s, Type: %s", mac, deviceTypeToString(type));
            else
                ALog.verbose(LOG_TAG, "BluetoothManager.addDeviceToKnownDevices: " +
                        "Adding MAC: %s, Type: %s", mac, deviceTypeToString(type));
            result = new BtDevice(device);
            knownDevices.put(mac, result);
        }
        return result;
    }

    /**
     * Returns null for a MAC never seen through pairing, discovery, a name change or startOpen.
     */
    public BtDevice getKnownDevice(String mac) {
        return knownDevices.get(mac);
    }

    public BtConnection getConnection(String mac) {
        return connections.get(mac);
    }

    /**
     * Unlike loadBondedDevices, this neither touches knownDevices nor builds a list, and it
     * returns null rather than an empty set when there is no adapter.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        Set<BluetoothDevice> result;
        if (btAdapter == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.getPairedDevices: " +
                    "BT Adapter is NULL. Cannot return paired devices.");
            result = null;
        } else
            result = btAdapter.getBondedDevices();
        return result;
    }

    /**
     * Begins Bluetooth LE device discovery.
     */
    public void startLeDeviceDiscovery() {
        // A second start while the flag is set only logs, so callers need not check isBleScanning
        // first.
        if (bleScanning) {
            ALog.warn(LOG_TAG, "BluetoothManager.startLeDeviceDiscovery: " +
                    "Already performing LE discovery.");
        } else {
            ALog.info(LOG_TAG, "BluetoothManager.startLeDeviceDiscovery: Starting BLE scan...");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ALog.info(LOG_TAG, "BluetoothManager.onBtPowerStateChange: Re-fetching the BLE scanner...");
                // The scanner is fetched on every start instead of once in init, because the
                // adapter hands out none while Bluetooth is off; a null scanner returns early and
                // leaves bleScanning false.
                leScanner = btAdapter.getBluetoothLeScanner();
                if (leScanner == null) {
                    ALog.warn(LOG_TAG, "BluetoothManager.startLeDeviceDiscovery: BtLeScanner is NULL. " +
                            "Cannot start LE discovery.");
                    return;
                }
                try {
                    leScanner.startScan(leScanCallback);
                } catch (Exception ex) {
                    ALog.warn(LOG_TAG, "BluetoothManager.startLeDeviceDiscovery: startScan failed.", ex);
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // On SDK 18 to 20 the adapter method is used with the callback created in init;
                // below 18 neither branch runs.
                if (btAdapter == null) {
                    ALog.warn(LOG_TAG, "BluetoothManager.startLeDeviceDiscovery: BT Adapter is NULL! " +
                            "Cannot perform LE scan.");
                    return;
                }
                try {
                    btAdapter.startLeScan(deprecatedLeScanCallback);
                } catch (Exception ex) {
                    ALog.warn(LOG_TAG, "BluetoothManager.startLeDeviceDiscovery: startLeScan failed.", ex);
                }
            }

            // Reached after a start call, whether it succeeded or threw, and also below SDK 18
            // where nothing was started; only the early null returns leave the flag false.
            bleScanning = true;
        }
    }

    /**
     * Ends Bluetooth LE device discovery.
     */
    public void stopLeDeviceDiscovery() {
        // Stopping while not scanning only logs and changes nothing.
        if (!bleScanning) {
            ALog.warn(LOG_TAG, "BluetoothManager.stopLeDeviceDiscovery: " +
                    "Currently not performing LE discovery.");
        } else {
            ALog.info(LOG_TAG, "BluetoothManager.stopLeDeviceDiscovery: Stopping BLE scan...");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Uses the scanner stored by the last start rather than fetching a new one; a null
                // scanner returns early and leaves bleScanning true.
                if (leScanner == null) {
                    ALog.warn(LOG_TAG, "BluetoothManager.stopLeDeviceDiscovery: BtLeScanner is NULL. " +
                            "Cannot stop LE discovery.");
                    return;
                }
                try {
                    leScanner.stopScan(leScanCallback);
                } catch (Exception ex) {
                    ALog.warn(LOG_TAG, "BluetoothManager.stopLeDeviceDiscovery: stopScan failed.", ex);
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Unlike the SDK 21 branch, a missing adapter here still falls through to clear
                // bleScanning.
                if (btAdapter != null) {
                    try {
                        btAdapter.stopLeScan(deprecatedLeScanCallback);
                    } catch (Exception ex) {
                        ALog.warn(LOG_TAG, "BluetoothManager.stopLeDeviceDiscovery: stopLeScan failed.", ex);
                    }
                } else
                    ALog.warn(LOG_TAG, "BluetoothManager.stopLeDeviceDiscovery: BT Adapter is NULL. " +
                            "Cannot stop LE scan.");
            }

            // Cleared after every stop attempt that got this far, including one where stopScan or
            // stopLeScan threw.
            bleScanning = false;
        }
    }

    /**
     * Starts Bluetooth device discovery. Discovery is an asynchronous Bluetooth
     * call; find results are notified via a broadcast on common Bluetooth
     * intent filters.
     */
    public void startBtDeviceDiscovery(boolean resume) {
        // We're assuming the starting of discovery is successful.
        if (btAdapter == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.startBtDeviceDiscovery: " +
                    "BT Adapter is NULL. Cannot start BT scan.");
        } else {
            // The flag is stored before startDiscovery, so the end-of-discovery callback, whenever
            // it arrives, already sees the caller's choice; with resume true, discovery restarts
            // each time onDiscoveryChanged reports that it has finished.
            resumeDiscovery = resume;
            btAdapter.startDiscovery();
        }
    }

    /**
     * Cancels the ongoing Bluetooth device discovery.
     */
    public void cancelBtDeviceDiscovery() {
        if (btAdapter == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.cancelBtDeviceDiscovery: " +
                    "BT Adapter is NULL. Cannot stop BT scan.");
        } else {
            // Clearing the flag before cancelDiscovery keeps onDiscoveryChanged from restarting
            // discovery when the cancellation produces the end-of-discovery event.
            resumeDiscovery = false;
            btAdapter.cancelDiscovery();
        }
    }

    /**
     * Initiates device discovery. Discovery is an asynchronous Bluetooth call;
     * find results are notified via a broadcast on common Bluetooth intent
     * filters.
     */
    public void startDeviceDiscovery(boolean useBt, boolean useLe, boolean interleave, int interleaveInterval) {
        // Asking for LE on hardware without it is not an error: the LE part is dropped. Example:
        // useBt=true, useLe=true, interleave=true without BLE skips the thread and starts only
        // classic discovery, with resume on.
        if (useLe && !isBleSupported()) {
            ALog.info(LOG_TAG, "BluetoothManager.startDeviceDiscovery: " +
                    "Device has no BLE. Will use BT scan only.");
        }

        // We're assuming the starting of discovery is successful.
        if (interleave && useLe && isBleSupported() && useBt) {
            // Interleaving needs both transports plus BLE support; a start while a thread exists
            // only logs, leaving the running thread and its interval unchanged.
            if (scanThread != null)
                ALog.warn(LOG_TAG, "BluetoothManager.startDeviceDiscovery: " +
                        "Scan thread already running...");
            else {
                ALog.info(LOG_TAG, "BluetoothManager.startDeviceDiscovery: " +
                        "Starting scan interleave thread.");
                // The thread alternates the two scans every interleaveInterval seconds, beginning
                // with classic discovery, and stops one scan before starting the other.
                scanThread = new ScanInterleaveThread(interleaveInterval);
                scanThread.start();
            }
        } else {
            // Without interleaving both scans run side by side; classic discovery is started with
            // resume, so it keeps restarting until cancelled, while the LE scan runs until
            // stopped.
            if (useBt) startBtDeviceDiscovery(true);
            if (useLe && isBleSupported()) startLeDeviceDiscovery();
        }
    }

    /**
     * Cancels the ongoing device discovery.
     */
    public void cancelDeviceDiscovery() {
        // Terminate interleaving thread:
        if (scanThread != null) {
            // Taken on the same monitor the thread holds while it checks running and starts a
            // scan, so once terminate returns the thread cannot begin a new scan; a scan it has
            // already started is stopped by the flag checks below.
            synchronized (this) {
                scanThread.terminate();
            }
            // The join waits at most 200 ms and returns normally on timeout; the catch runs only
            // if the calling thread is interrupted, and then interrupts the scan thread as well.
            try {
                // Wait 200ms to terminate gracefully:
                scanThread.join(200);
                ALog.info(LOG_TAG, "BluetoothManager.cancelDeviceDiscoveryNew: " +
                        "Scan thread terminated successfully.");
            } catch (InterruptedException ex) {
                ALog.warn(LOG_TAG, "BluetoothManager.cancelDeviceDiscoveryNew: " +
                        "Thread failed to exit. Attempting to abort.");
                scanThread.interrupt();
            }
            // Cleared even if the thread has not finished, so a later startDeviceDiscovery can
            // create a new one; the old thread leaves its loop once it sees running false.
            scanThread = null;
        }

        // These flags come from the broadcast and from the start/stop calls. They are checked
        // here so that only a running or resuming scan is cancelled and no warning is logged for
        // an idle one.
        if (btDiscovering || resumeDiscovery)
            cancelBtDeviceDiscovery();

        // Checked after the thread is gone, so an LE scan started in the thread's last cycle is
        // stopped too.
        if (bleScanning)
            stopLeDeviceDiscovery();
    }
    //</editor-fold>

    //<editor-fold desc="Device connection">
    public boolean startOpen(String mac, DeviceType devType, boolean autoConnect) {
        // True only when a connect was started or the connection is already open. False with no
        // adapter, with Bluetooth off (after the enable prompt, so the caller must retry once
        // STATE_ON arrives), or when doOpenConnection rejects the type pairing or the connect
        // fails.
        boolean result;
        if (btAdapter == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.startOpen: " +
                    "BT Adapter is NULL. Cannot start connection...");
            result = false;
        } else if (!isBtEnabled()) {
            ALog.info(LOG_TAG, "BluetoothManager.startOpen: " +
                    "BT is not turned on. Requesting BT to be turned on.");
            requestBtEnable();
            result = false;
        } else {
            BtDevice device = getKnownDevice(mac);
            if (device == null) {
                ALog.info(LOG_TAG, "BluetoothManager.startOpen: " +
                        "Connecting to a non-scanned %s device: %s.", devType, mac);
                // A MAC not yet seen is added through getRemoteDevice, which accepts any
                // well-formed address whether or not the device is in range, and throws
                // IllegalArgumentException for a malformed one.
                device = addDeviceToKnownDevices(btAdapter.getRemoteDevice(mac));
            }

            BtConnection conn = connections.get(mac);
            // One connection object per MAC is kept; a repeat call reuses it and overwrites only
            // its requested type and autoConnect, so the next open uses the new values.
            if (conn == null) {
                conn = new BtConnection(this, device, SERIAL_PORT_CONNECTION_UUID, devType, autoConnect);
                connections.put(mac, conn);
            } else {
                conn.setSettings(devType, autoConnect);
            }

            ALog.info(LOG_TAG, "BluetoothManager.startOpen: " +
                    "BT is turned on. Connecting to %s...", mac);

            // The connection entry stays in connections even when opening fails, so close can
            // still find and remove it.
            if (doOpenConnection(conn)) {
                onDeviceAdded(device);
                result = true;
            } else {
                ALog.warn(LOG_TAG, "BluetoothManager.startOpen: Failed to open connection.");
                result = false;
            }
        }
        return result;
    }

    /**
     * Empty hook called after each successful startOpen.
     */
    private void onDeviceAdded(BtDevice device) {
    }

    /**
     * Picks the transport from the requested type checked against the device's stored type: BLE
     * needs a BLE or dual device and uses GATT, BT needs a classic or dual device and uses
     * connect. Any other pairing, including a BT_BLE request or a device whose type is still null,
     * logs and returns false. Example: requesting BT for a device stored as BLE fails without any
     * connect attempt.
     */
    private boolean doOpenConnection(BtConnection conn) {
        boolean result = false;

        if (conn == null) {
            ALog.warn(LOG_TAG, "SerialManager.doUsbOpenSerialV12: " +
                    "Cannot open a device with an unknown connection.");
        } else {
            // An already connected connection counts as success without reconnecting, whatever
            // type is requested.
            if (conn.isConnected()) {
                ALog.info(LOG_TAG, "SerialManager.doUsbOpenSerialV12: " +
                        "Port is already open.");
                result = true;
            } else {
                BtDevice device = conn.getBtDevice();
                DeviceType devType = device.getDeviceType();
                DeviceType reqType = conn.getSettings();

                if ((reqType == DeviceType.BLE)
                        && ((devType == DeviceType.BLE) || (devType == DeviceType.BT_BLE))) {

                    // connectGatt is only attempted from SDK 18; below that the result stays
                    // false.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                        result = conn.connectGatt(appContext, false);
                    else
                        ALog.verbose(LOG_TAG, "BluetoothManager.doOpen: " +
                                "BLE connectivity not available on SDK %d.", android.os.Build.VERSION.SDK_INT);
                } else if ((reqType == DeviceType.BT)
                        && ((devType == DeviceType.BT) || (devType == DeviceType.BT_BLE))) {
                    result = conn.connect();
                } else {
                    ALog.warn(LOG_TAG, "BluetoothManager.doOpen: " +
                            "Device %s is of type %s. Cannot establish a %s connection.", device, devType, reqType);
                }
            }
        }
        return result;
    }

    public void close(String mac) {
        // Removing first means a second close for the same MAC finds nothing and only logs.
        BtConnection conn = connections.remove(mac);

        if (conn == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.close: Could not find " +
                    "connection to device: %s. Aborting.", mac);
        } else {
            ALog.info(LOG_TAG, "BluetoothManager.close: Closing connection to %s...", mac);

            DeviceType devType = conn.getSettings();
            // Teardown follows the requested type, not the device's reported type: BLE stops and
            // closes GATT on SDK 18 and above, BT disconnects. Any other value, such as BT_BLE or
            // null, only logs, and the entry is already out of the map either way.
            if (devType == DeviceType.BLE) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                    conn.stopAndClose();
                else
                    ALog.info(LOG_TAG, "BluetoothManager.close: BLE connections are not supported on SDK %d.", android.os.Build.VERSION.SDK_INT);
            } else if (devType == DeviceType.BT) {
                conn.disconnect();
            } else {
                ALog.warn(LOG_TAG, "BluetoothManager.close: Connecting is of " +
                        "type: %s. Cannot close", devType);
            }
        }
    }

    private String getDeviceUuids(BluetoothDevice device, boolean alwaysQuerySdp) {
        // Yields "n/a" below SDK 15 or when an SDP query fails to start, a comma-separated list
        // when the platform has cached UUIDs, and an empty string when no cached list exists but a
        // query was started or skipped.
        String result = "n/a";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null)
                result = parcelablesToString(uuids);
            else if (alwaysQuerySdp) {
                // fetchUuidsWithSdp only starts the query; the UUIDs come back later through the
                // ACTION_UUID broadcast registered in init, so the method returns an empty string
                // instead of waiting.
                if (!device.fetchUuidsWithSdp()) {
                    ALog.warn(LOG_TAG, "BluetoothManager.getDevUuids: " +
                            "Failed to query UUIDs from remote device %s.", device);
                } else {
                    ALog.verbose(LOG_TAG, "BluetoothManager.getDevUuids: " +
                            "Device %s UUID query started...", device);
                    result = "";
                }
            } else {
                ALog.verbose(LOG_TAG, "BluetoothManager.getDevUuids: " +
                        "Already known device. Omitting UUID query.");
                // Both callers in this class pass false, so discovery and name-change events never
                // trigger SDP queries from here.
                result = "";
            }
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="State Changes">
    @Override
    public void onPowerStateChanged(int powerState, int prevPowerState) {
        // Only STATE_ON changes behaviour; the other states are just logged, and every state,
        // recognised or not, is stored and forwarded to listeners.
        switch (powerState) {
            case BluetoothAdapter.STATE_OFF:
                ALog.info(LOG_TAG, "BluetoothManager.onBtPowerStateChange: STATE_OFF");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                ALog.info(LOG_TAG, "BluetoothManager.onBtPowerStateChange: STATE_TURNING_OFF");
                break;
            case BluetoothAdapter.STATE_ON:
                ALog.info(LOG_TAG, "BluetoothManager.onBtPowerStateChange: STATE_ON");
                ALog.info(LOG_TAG, "BluetoothManager.onBtPowerStateChange: Re-fetching the BT Adapter...");
                // The adapter reference is refreshed when Bluetooth comes on, so an adapter that
                // appears after construction is picked up by isBtSupported and the null checks.
                btAdapter = BluetoothAdapter.getDefaultAdapter();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                ALog.info(LOG_TAG, "BluetoothManager.onBtPowerStateChange: STATE_TURNING_ON");
                break;
        }
        btPowerState = powerState;
        notifyObserversBtPowerStateChange(powerState, prevPowerState);
    }

    @Override
    public void onScanModeChanged(int scanState, int prevScanState) {
        // scanModeToStr warns about an unrecognised mode, but the raw value is still stored and
        // forwarded.
        ALog.info(LOG_TAG, "BluetoothManager.onBtScanStateChange: %s", scanModeToStr(scanState));
        btScanState = scanState;
        notifyBtScanStateChange(scanState, prevScanState);
    }

    @Override
    public void onDiscoveryChanged(boolean discoveryStarted) {
        // The only place btDiscovering changes; the interleave thread polls it to learn when a
        // cancelled classic discovery has ended.
        btDiscovering = discoveryStarted;
        ALog.info(LOG_TAG, "BluetoothManager.onBtDiscoveryStateChange: " +
                "Device discovery has %s.", btDiscovering ? "started" : "ended");

        notifyBtDiscoveryStateChange(discoveryStarted);
        if (!btDiscovering) {
            // Listeners are told about the end before the restart is requested; with resume off,
            // nothing restarts and discovery stays idle.
            if (resumeDiscovery) {
                ALog.info(LOG_TAG, "BluetoothManager.onBtDiscoveryStateChange: " +
                        "Resuming device discovery...");
                startBtDeviceDiscovery(true);
            } else {
                ALog.info(LOG_TAG, "BluetoothManager.onBtDiscoveryStateChange: " +
                        "Good point to start connecting to queued connections.");
            }
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, BluetoothClass btClass, String name, int rssi) {
        String devName = device.getName();

        // Null below SDK 18, where getType is not called; used only in the log line.
        String devType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ? deviceTypeToString(device.getType()) : null;

        // The device is registered before listeners are notified, so a listener calling
        // getKnownDevice with this MAC already finds it.
        addDeviceToKnownDevices(device);

        String devUuids = getDeviceUuids(device, false);

        BluetoothClass devClass = device.getBluetoothClass();

        ALog.verbose(LOG_TAG, "BluetoothManager.onBtDeviceFound: " +
                "Discovered BT Device MAC: %s, Name: %s, Type: %s, Class: %s, UUIDs: %s",
                device, devName, devType, describeBtClass(devClass), devUuids);

        // The log uses the device's own name and class, while listeners receive the btClass, name
        // and rssi arguments unchanged.
        notifyBtDeviceFound(device, btClass, name, rssi);
    }

    @Override
    public void onDeviceNameChanged(BluetoothDevice device, String newName) {
        // Read from the connection's device before addDeviceToKnownDevices runs below; that call
        // can fill in a missing type on the stored BtDevice, which is the object startOpen gave
        // the connection, and the comparison needs the earlier value.
        DeviceType prevType = null;

        // Retrieve an existing connection from the device's MAC address.
        String mac = device.getAddress();
        BtConnection conn = getConnection(mac);
        if (conn != null) {
            // The existing device's DeviceType may need an update.
            ALog.info(LOG_TAG, "BluetoothManager.onBtDeviceUpdated: " +
                    "Updating a device for an existing connection: %s", conn);

            // Save the type to be compared later.
            BtDevice existingDevice = conn.getBtDevice();
            if (existingDevice != null)
                prevType = existingDevice.getDeviceType();
        }

        String devName = device.getName();

        String devType;
        int typeInt;
        // Below SDK 18 the type is taken as classic, both for the log text and for the comparison
        // with the previous type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            typeInt = device.getType();
            devType = deviceTypeToString(typeInt);
        } else {
            typeInt = BluetoothDevice.DEVICE_TYPE_CLASSIC;
            devType = "?BR/EDR?";
        }

        addDeviceToKnownDevices(device);

        String devUuids = getDeviceUuids(device, false);

        BluetoothClass devClass = device.getBluetoothClass();

        ALog.verbose(LOG_TAG, "BluetoothManager.onBtDeviceUpdated: " +
                "Update for BT Device MAC: %s, Name: %s, New Name: %s, Type: %s, " +
                "Class: %s, UUIDs: %s", device, devName, newName, devType, describeBtClass(devClass), devUuids);

        // Null when the platform reports an unknown type, so an unknown report against a typed
        // connection also counts as a change.
        DeviceType newType = intToDeviceType(typeInt);

        // Example: a connection opened while its device had no type has prevType null; if this
        // broadcast reports DEVICE_TYPE_LE, newType is BLE, the types differ, and a disconnected
        // connection is rebuilt. A connection in any other state is left as it is.
        if ((conn != null) && (prevType != newType)) {
            ALog.warn(LOG_TAG, "BluetoothManager.onBtDeviceUpdated: Device type updated.");

            if (conn.getState() == ConnectionState.DISCONNECTED) {
                ALog.info(LOG_TAG, "BluetoothManager.onBtDeviceUpdated: Reconnecting...");
                // close removes the connection from the map, so the following startOpen creates a
                // new connection with the previously requested type and autoConnect set.
                close(mac);
                // autoConnect is forced to true here, whatever the earlier setting; a false
                // return, such as when Bluetooth is off, is only logged.
                if (!startOpen(mac, conn.getSettings(), true))
                    ALog.warn(LOG_TAG, "BluetoothManager.onBtDeviceUpdated: Failed to reconnect to %s...", mac);
            }
        }

        // Listeners are notified whether or not a reconnect was attempted.
        notifyBtDeviceUpdated(device, newName);
    }

    /**
     * This manager does nothing with its own connection-state callback; connection changes reach
     * listeners through callbackConnStateChanged.
     */
    @Override
    public void onDeviceStateChanged(String mac, ConnectionState newState) {
    }
    //</editor-fold>

    //<editor-fold desc="Listeners">
    public void addOnBtChangeListener(BluetoothListener listener) {
        // Identity is the listener's hashCode, so re-adding the same object only logs, and so does
        // adding a different object whose hash code is already registered.
        int key = listener.hashCode();
        if (listeners.containsKey(key))
            ALog.warn(LOG_TAG, "BluetoothManager.addOnBtChangeListener: " +
                    "Already subscribed to events. Object: %s", key, listener);
        else {
            // Additions and removals take the map's lock, which the connection-state notification
            // also takes while it copies the listeners.
            synchronized (listeners) {
                listeners.put(key, listener);
            }
        }
    }

    public void removeOnBtChangeListener(BluetoothListener listener) {
        // Removal also looks up by hashCode, so the entry removed is whichever listener was
        // registered under that hash.
        int key = listener.hashCode();
        if (!listeners.containsKey(key))
            ALog.warn(LOG_TAG, "BluetoothManager.removeOnBtChangeListener: " +
                    "Listener Hash %d is not present in dictionary. Object: %s. " +
                    "Cannot remove listener.", key, listener);
        else
            synchronized (listeners) {
                listeners.remove(key);
            }
    }

    private void notifyObserversBtPowerStateChange(int powerState, int prevPowerState) {
        ALog.verbose(LOG_TAG, "BluetoothManager.notifyObserversBtPowerStateChange: ");
        // Each listener runs inside its own try, so one throwing listener neither stops the loop
        // nor reaches the caller; the notify methods below use the same pattern.
        for (BluetoothListener obs : listeners.values()) {
            try {
                obs.onPowerStateChanged(powerState, prevPowerState);
            } catch (Exception ex) {
                ALog.warn(LOG_TAG, String.format("BluetoothManager.notifyObserversBtPowerStateChange: " +
                        "Failed to notify BT power state change to listener: %s", obs), ex);
            }
        }
    }

    private void notifyBtScanStateChange(int scanState, int prevScanState) {
        ALog.verbose(LOG_TAG, "BluetoothManager.notifyBtScanStateChange: ");
        for (BluetoothListener obs : listeners.values()) {
            try {
                obs.onScanModeChanged(scanState, prevScanState);
            } catch (Exception ex) {
                ALog.warn(LOG_TAG, String.format("BluetoothManager.notifyBtScanStateChange: " +
                        "Failed to notify BT scan state change to listener: %s", obs), ex);
            }
        }
    }

    private void notifyBtDiscoveryStateChange(boolean discoveryStarted) {
        ALog.verbose(LOG_TAG, "BluetoothManager.notifyBtDiscoveryStateChange: ");
        for (BluetoothListener obs : listeners.values()) {
            try {
                obs.onDiscoveryChanged(discoveryStarted);
            } catch (Exception ex) {
                ALog.warn(LOG_TAG, String.format("BluetoothManager.notifyBtDiscoveryStateChange: " +
                        "Failed to notify BT discovery state change to listener: %s", obs), ex);
            }
        }
    }

    private void notifyBtDeviceFound(BluetoothDevice device, BluetoothClass btClass, String name, int rssi) {
        ALog.verbose(LOG_TAG, "BluetoothManager.notifyBtDeviceFound: ");

        for (BluetoothListener obs : listeners.values()) {
            try {
                obs.onDeviceFound(device, btClass, name, rssi);
            } catch (Exception ex) {
                ALog.warn(LOG_TAG, String.format("BluetoothManager.notifyBtDeviceFound: " +
                        "Failed to notify BT device found to listener: %s", obs), ex, true);
            }
        }
    }

    private void notifyBtDeviceUpdated(BluetoothDevice device, String newName) {
        ALog.verbose(LOG_TAG, "BluetoothManager.notifyBtDeviceUpdated: ");

        for (BluetoothListener obs : listeners.values()) {
            try {
                obs.onDeviceNameChanged(device, newName);
            } catch (Exception ex) {
                ALog.warn(LOG_TAG, String.format("BluetoothManager.notifyBtDeviceUpdated: " +
                        "Failed to notify BT device found to listener: %s", obs), ex);
            }
        }
    }

    private void notifyBtDeviceConnectionStateChanged(String mac, ConnectionState newState) {
        ALog.verbose(LOG_TAG, "BluetoothManager.notifyObserversBtDeviceConnectionStateChanged:");
        // Runs on connection threads, so it walks a copy taken under the listeners' lock.
        List<BluetoothListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners.values());
        }
        // Listeners added or removed while this loop runs do not affect it; they take effect from
        // the next notification.
        for (BluetoothListener obs : snapshot) {
            try {
                obs.onDeviceStateChanged(mac, newState);
            } catch (Exception ex) {
                ALog.warn(LOG_TAG, String.format(
                        "BluetoothManager.notifyObserversBtDeviceConnectionStateChanged: " +
                                "Failed to notify BT device connection state change to listener: %s", obs), ex);
            }
        }
    }

    /**
     * Public entry point for connection state reports, keyed by MAC; it only logs and forwards,
     * leaving connections and knownDevices untouched.
     */
    public void callbackConnStateChanged(String mac, ConnectionState newState) {
        // Propagate the notification to listeners:
        ALog.info(LOG_TAG, "BluetoothManager.callbackConnStateChanged: Device %s entered state %s.", mac, newState);
        notifyBtDeviceConnectionStateChanged(mac, newState);
    }
    //</editor-fold>

    //<editor-fold desc="Getters">
    public boolean isBtDiscovering() {
        // Reflects the last discovery event handled by onDiscoveryChanged, not whether
        // startBtDeviceDiscovery was called.
        return btDiscovering;
    }

    public boolean isBleScanning() {
        return bleScanning;
    }
    //</editor-fold>

    //<editor-fold desc="Helper methods">
    public static String deviceTypeToString(int devType) {
        // Log text for a platform device type; any unlisted value v yields "Unrecognised: v",
        // formatted with Locale.US so the digits stay ASCII.
        String result;
        switch (devType) {
            case (BluetoothDevice.DEVICE_TYPE_CLASSIC):
                result = "BR/EDR";
                break;
            case (BluetoothDevice.DEVICE_TYPE_DUAL):
                result = "BR/EDR/LE";
                break;
            case (BluetoothDevice.DEVICE_TYPE_LE):
                result = "LE";
                break;
            case (BluetoothDevice.DEVICE_TYPE_UNKNOWN):
                result = "Unknown";
                break;
            default:
                result = String.format(Locale.US, "Unrecognised: %d", devType);
                break;
        }
        return result;
    }

    public static DeviceType intToDeviceType(int devTypeInt) {
        DeviceType result = null;
        // Below SDK 18 every input maps to BT, even an unknown one. From 18 on,
        // DEVICE_TYPE_UNKNOWN and unrecognised values map to null, the latter with a warning.
        // parseDeviceType, by contrast, ignores the SDK level and never logs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            switch (devTypeInt) {
                case (BluetoothDevice.DEVICE_TYPE_CLASSIC):
                    result = DeviceType.BT;
                    break;
                case (BluetoothDevice.DEVICE_TYPE_LE):
                    result = DeviceType.BLE;
                    break;
                case (BluetoothDevice.DEVICE_TYPE_DUAL):
                    result = DeviceType.BT_BLE;
                    break;
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    break;
                default:
                    ALog.warn(LOG_TAG, "BluetoothManager.deviceTypeToEnum: Unrecognized device type: %d", devTypeInt);
                    break;
            }
        } else {
            // There is no DeviceType support on API versions lower than 18.
            // We assume that all devices are BT devices for backwards compatibility.
            result = DeviceType.BT;
        }
        return result;
    }

    /**
     * Builds one line: the service bits, then either a named device class or the major class name
     * plus the minor bits.
     */
    public static String describeBtClass(BluetoothClass btClass) {
        String result;
        if (btClass == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.btDeviceClassToStr: btClass is NULL.");
            result = "Class: NULL";
        } else {
            // BluetoothClass.toString gives the raw class value in hex, so parsing it base 16
            // recovers the full integer, including the service bits that getDeviceClass leaves
            // out. Example: "20c" parses to 0x20C.
            int btClassHex = Integer.parseInt(btClass.toString(), 16);
            int majorClass = btClass.getMajorDeviceClass();
            // Minor bits for the fallback text: 0x20C & 0xFC = 0x0C, printed as 12.
            int minorClass = btClassHex & 0xFC;

            StringBuilder sbClass = new StringBuilder(100);
            sbClass.append("BT Dev ");

            // SERVICE_MASK keeps only the service bits; the name lookup matches only when exactly
            // one bit is set, so AUDIO together with TELEPHONY prints as their decimal sum.
            sbClass.append(String.format("Service: %s", describeServiceClass(btClassHex & SERVICE_MASK)));
            sbClass.append(", ");

            // getDeviceClass returns major and minor bits together, which is what the named Device
            // constants compare against; anything not listed falls to the default.
            switch (btClass.getDeviceClass()) {
                //<editor-fold desc="Devices">
                case BluetoothClass.Device.COMPUTER_DESKTOP:
                    sbClass.append("Class: COMPUTER_DESKTOP");
                    break;
                case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                    sbClass.append("Class: COMPUTER_HANDHELD_PC_PDA");
                    break;
                case BluetoothClass.Device.COMPUTER_LAPTOP:
                    sbClass.append("Class: COMPUTER_LAPTOP");
                    break;
                case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                    sbClass.append("Class: COMPUTER_PALM_SIZE_PC_PDA");
                    break;
                case BluetoothClass.Device.COMPUTER_SERVER:
                    sbClass.append("Class: COMPUTER_SERVER");
                    break;
                case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                    sbClass.append("Class: COMPUTER_UNCATEGORIZED");
                    break;
                case BluetoothClass.Device.COMPUTER_WEARABLE:
                    sbClass.append("Class: COMPUTER_WEARABLE");
                    break;

                case BluetoothClass.Device.PHONE_CELLULAR:
                    sbClass.append("Class: PHONE_CELLULAR");
                    break;
                case BluetoothClass.Device.PHONE_CORDLESS:
                    sbClass.append("Class: PHONE_CORDLESS");
                    break;
                case BluetoothClass.Device.PHONE_ISDN:
                    sbClass.append("Class: PHONE_ISDN");
                    break;
                case BluetoothClass.Device.PHONE_SMART:
                    sbClass.append("Class: PHONE_SMART");
                    break;
                case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                    sbClass.append("Class: PHONE_MODEM_OR_GATEWAY");
                    break;
                case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                    sbClass.append("Class: PHONE_UNCATEGORIZED");
                    break;

                case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                    sbClass.append("Class: AUDIO_VIDEO_CAMCORDER");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                    sbClass.append("Class: AUDIO_VIDEO_CAR_AUDIO");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                    sbClass.append("Class: AUDIO_VIDEO_HANDSFREE");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                    sbClass.append("Class: AUDIO_VIDEO_HEADPHONES");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                    sbClass.append("Class: AUDIO_VIDEO_HIFI_AUDIO");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                    sbClass.append("Class: AUDIO_VIDEO_LOUDSPEAKER");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                    sbClass.append("Class: AUDIO_VIDEO_MICROPHONE");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                    sbClass.append("Class: AUDIO_VIDEO_PORTABLE_AUDIO");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                    sbClass.append("Class: AUDIO_VIDEO_SET_TOP_BOX");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                    sbClass.append("Class: AUDIO_VIDEO_UNCATEGORIZED");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                    sbClass.append("Class: AUDIO_VIDEO_VCR");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                    sbClass.append("Class: AUDIO_VIDEO_VIDEO_CAMERA");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                    sbClass.append("Class: AUDIO_VIDEO_VIDEO_CONFERENCING");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                    sbClass.append("Class: AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                    sbClass.append("Class: AUDIO_VIDEO_VIDEO_GAMING_TOY");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                    sbClass.append("Class: AUDIO_VIDEO_VIDEO_MONITOR");
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                    sbClass.append("Class: AUDIO_VIDEO_WEARABLE_HEADSET");
                    break;

                case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
                    sbClass.append("Class: PERIPHERAL_KEYBOARD");
                    break;
                case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
                    sbClass.append("Class: PERIPHERAL_KEYBOARD_POINTING");
                    break;
                case BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING:
                    sbClass.append("Class: PERIPHERAL_NON_KEYBOARD_NON_POINTING");
                    break;
                case BluetoothClass.Device.PERIPHERAL_POINTING:
                    sbClass.append("Class: PERIPHERAL_POINTING");
                    break;

                case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                    sbClass.append("Class: HEALTH_BLOOD_PRESSURE");
                    break;
                case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                    sbClass.append("Class: HEALTH_DATA_DISPLAY");
                    break;
                case BluetoothClass.Device.HEALTH_GLUCOSE:
                    sbClass.append("Class: HEALTH_GLUCOSE");
                    break;
                case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                    sbClass.append("Class: HEALTH_PULSE_OXIMETER");
                    break;
                case BluetoothClass.Device.HEALTH_PULSE_RATE:
                    sbClass.append("Class: HEALTH_PULSE_RATE");
                    break;
                case BluetoothClass.Device.HEALTH_THERMOMETER:
                    sbClass.append("Class: HEALTH_THERMOMETER");
                    break;
                case BluetoothClass.Device.HEALTH_WEIGHING:
                    sbClass.append("Class: HEALTH_WEIGHING");
                    break;
                case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                    sbClass.append("Class: HEALTH_UNCATEGORIZED");
                    break;

                case BluetoothClass.Device.TOY_CONTROLLER:
                    sbClass.append("Class: TOY_CONTROLLER");
                    break;
                case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                    sbClass.append("Class: TOY_DOLL_ACTION_FIGURE");
                    break;
                case BluetoothClass.Device.TOY_GAME:
                    sbClass.append("Class: TOY_GAME");
                    break;
                case BluetoothClass.Device.TOY_ROBOT:
                    sbClass.append("Class: TOY_ROBOT");
                    break;
                case BluetoothClass.Device.TOY_UNCATEGORIZED:
                    sbClass.append("Class: TOY_UNCATEGORIZED");
                    break;
                case BluetoothClass.Device.TOY_VEHICLE:
                    sbClass.append("Class: TOY_VEHICLE");
                    break;

                case BluetoothClass.Device.WEARABLE_GLASSES:
                    sbClass.append("Class: WEARABLE_GLASSES");
                    break;
                case BluetoothClass.Device.WEARABLE_HELMET:
                    sbClass.append("Class: WEARABLE_HELMET");
                    break;
                case BluetoothClass.Device.WEARABLE_JACKET:
                    sbClass.append("Class: WEARABLE_JACKET");
                    break;
                case BluetoothClass.Device.WEARABLE_PAGER:
                    sbClass.append("Class: WEARABLE_PAGER");
                    break;
                case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                    sbClass.append("Class: WEARABLE_UNCATEGORIZED");
                    break;
                case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                    sbClass.append("Class: WEARABLE_WRIST_WATCH");
                    break;
                //</editor-fold>
                default:
                    // Fallback for classes without a named constant: the major class by name, or
                    // in decimal, plus the minor bits computed above.
                    sbClass.append(String.format(Locale.US, "Class: Maj: %s, Min: %d", describeMajorClass(majorClass), minorClass));
                    break;
            }
            result = sbClass.toString();
        }
        return result;
    }

    public static String describeServiceClass(int serviceClass) {
        String result;
        // Single-bit lookup; any value that is not exactly one listed constant, including 0 or a
        // combination, is printed in decimal.
        switch (serviceClass) {
            case BluetoothClass.Service.AUDIO:
                result = "AUDIO";
                break;
            case BluetoothClass.Service.CAPTURE:
                result = "CAPTURE";
                break;
            case BluetoothClass.Service.INFORMATION:
                result = "INFORMATION";
                break;
            case BluetoothClass.Service.LIMITED_DISCOVERABILITY:
                result = "LIMITED_DISCOVERABILITY";
                break;
            case BluetoothClass.Service.NETWORKING:
                result = "NETWORKING";
                break;
            case BluetoothClass.Service.OBJECT_TRANSFER:
                result = "OBJECT_TRANSFER";
                break;
            case BluetoothClass.Service.POSITIONING:
                result = "POSITIONING";
                break;
            case BluetoothClass.Service.RENDER:
                result = "RENDER";
                break;
            case BluetoothClass.Service.TELEPHONY:
                result = "TELEPHONY";
                break;
            default:
                result = String.format(Locale.US, "%d", serviceClass);
                break;
        }
        return result;
    }

    public static String describeMajorClass(int majorClass) {
        String result;
        // Major class name; unlisted values are printed in decimal rather than rejected.
        switch (majorClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                result = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                result = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                result = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                result = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                result = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                result = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                result = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                result = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                result = "TOY";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                result = "UNCATEGORIZED";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                result = "WEARABLE";
                break;
            default:
                result = String.format(Locale.US, "%d", majorClass);
                break;
        }
        return result;
    }

    public static String describePowerState(int powerState) {
        String result;
        // Adapter power state name; unlisted values become STATE_ followed by the number.
        switch (powerState) {
            case BluetoothAdapter.STATE_OFF:
                result = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_ON:
                result = "STATE_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                result = "STATE_TURNING_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                result = "STATE_TURNING_OFF";
                break;
            default:
                result = String.format(Locale.US, "STATE_%d", powerState);
                break;
        }
        return result;
    }

    public static String parcelablesToString(Parcelable[] parcels) {
        StringBuilder sb = new StringBuilder(200);

        String result;
        // Three outcomes: null gives an empty string, an empty array gives "none", otherwise the
        // elements are joined with ", ". Example: two UUIDs build "a, b, ", and cutting the last
        // two characters leaves "a, b".
        if (parcels != null) {
            for (Parcelable parcel : parcels) {
                sb.append(parcel);
                sb.append(", ");
            }
            if (parcels.length > 0)
                result = sb.substring(0, sb.length() - 2);
            else
                result = "none";
        } else
            result = "";
        return result;
    }

    /**
     * Inverse of intToDeviceType for the three enum values; null yields -1 with a warning, and the
     * default branch runs only for a DeviceType constant not listed here.
     */
    public static int deviceTypeToInt(DeviceType devType) {
        int result;
        if (devType == null) {
            ALog.warn(LOG_TAG, "BluetoothManager.btDevTypeToInt: Device Type is null! Returning -1.");
            result = -1;
        } else {
            switch (devType) {
                case BLE:
                    result = BluetoothDevice.DEVICE_TYPE_LE;
                    break;
                case BT:
                    result = BluetoothDevice.DEVICE_TYPE_CLASSIC;
                    break;
                case BT_BLE:
                    result = BluetoothDevice.DEVICE_TYPE_DUAL;
                    break;
                default:
                    ALog.warn(LOG_TAG, "BluetoothManager.btDevTypeToInt: Undefined DeviceType: %s", devType);
                    result = -1;
                    break;
            }
        }
        return result;
    }

    /**
     * Same mapping as intToDeviceType on SDK 18 and above, but with no SDK check and no logging:
     * DEVICE_TYPE_UNKNOWN and every other value yield null.
     */
    public static DeviceType parseDeviceType(int btDevType) {
        DeviceType result;
        switch (btDevType) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                result = DeviceType.BT;
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                result = DeviceType.BLE;
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                result = DeviceType.BT_BLE;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Unknown modes are logged and named SCAN_MODE_UNKNOWN; onScanModeChanged still stores the raw
     * value.
     */
    public static String scanModeToStr(int scanMode) {
        String result;
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                result = "SCAN_MODE_CONNECTABLE";
                break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                result = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                break;
            case BluetoothAdapter.SCAN_MODE_NONE:
                result = "SCAN_MODE_NONE";
                break;
            default:
                ALog.warn(LOG_TAG, "BluetoothManager.btScanModeToStr: Unrecognized SCAN_MODE!");
                result = "SCAN_MODE_UNKNOWN";
                break;
        }
        return result;
    }
    //</editor-fold>

    ///<summary>Alternates between Bluetooth and Bluetooth low energy device discovery at the specified interval. Will only work on Bluetooth Low Energy capable devices.</summary>
    class ScanInterleaveThread extends Thread {
        /**
         * volatile because terminate writes it from another thread while run polls it on each
         * pass.
         */
        private volatile boolean running;
        /**
         * Length of each scan phase; the schedule advances by this many seconds per cycle.
         */
        private int intervalSeconds;
        /**
         * Even counts run classic discovery and odd counts run the LE scan; the counter only
         * grows.
         */
        private int cycleCount;

        public ScanInterleaveThread(int interleaveSeconds) {
            intervalSeconds = interleaveSeconds;
            running = true;
            cycleCount = 0;
        }

        @Override
        public void run() {
            ALog.verbose(LOG_TAG, "ScanInterleaveThread.run:");
            setName("BtScanInterleaveThread");
            // Starting lastTick at the current time makes the first phase, classic discovery,
            // begin at once. Example with 10 seconds: classic at 0 s, LE at 10 s, classic at 20 s,
            // with 100 ms sleeps in between.
            long lastTick = System.currentTimeMillis();
            while (running) {
                // lastTick advances in fixed steps rather than from the time a phase finished, so
                // the wait of up to one second in an LE switch does not shift later phases; a loop
                // that falls behind runs the overdue switches back to back, and an interval of 0
                // switches on every pass.
                if (System.currentTimeMillis() >= lastTick) {
                    // Time to interleave!
                    if (cycleCount % 2 == 0) {
                        ALog.info(LOG_TAG, "ScanInterleaveThread.run: Switching to BT scan...");
                        // The LE scan is stopped before classic discovery starts, so the two do
                        // not overlap in this mode.
                        if (bleScanning) stopLeDeviceDiscovery();
                        // running is re-checked under the manager's monitor so that no scan starts
                        // after a terminate from cancelDeviceDiscovery; resume true keeps classic
                        // discovery restarting for the whole phase.
                        synchronized (BtDeviceManager.this) {
                            if (running) startBtDeviceDiscovery(true);
                        }
                    } else {
                        ALog.info(LOG_TAG, "ScanInterleaveThread.run: Switching to BLE scan...");
                        // cancelBtDeviceDiscovery clears resumeDiscovery, so the end-of-discovery
                        // event that follows does not restart classic discovery during the LE
                        // phase.
                        if (btDiscovering) cancelBtDeviceDiscovery();

                        // Wait up to one second for the end-of-discovery notification.
                        long delayStart = System.currentTimeMillis();
                        long elapsed = 0;
                        // Polls every 10 ms for up to one second until onDiscoveryChanged reports
                        // the end; the LE scan starts afterwards even if no end was reported, with
                        // only a warning logged.
                        while (btDiscovering && (elapsed < 1000)) {
                            OsTools.sleep(10);
                            elapsed = System.currentTimeMillis() - delayStart;
                        }
                        if (btDiscovering)
                            ALog.warn(LOG_TAG, "ScanInterleaveThread.run: End of BT discovery notification was not received in %dms.", elapsed);
                        else
                            ALog.verbose(LOG_TAG, "ScanInterleaveThread.run: Needed %dms to stop BT discovery.", elapsed);

                        // Same guard as the classic branch, so no LE scan starts after terminate.
                        synchronized (BtDeviceManager.this) {
                            if (running) startLeDeviceDiscovery();
                        }
                    }
                    cycleCount++;
                    lastTick += intervalSeconds * 1000;
                } else
                    OsTools.sleep(100);
            }
            ALog.verbose(LOG_TAG, "ScanInterleaveThread.run: Terminating.");
        }

        /**
         * Only clears the flag; the loop sees it within one sleep step, and scans that are already
         * running are left for the caller to stop, as cancelDeviceDiscovery does.
         */
        public void terminate() {
            running = false;
        }
    }
}
