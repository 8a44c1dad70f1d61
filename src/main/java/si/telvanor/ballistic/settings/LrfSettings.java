/*
 * Builds the screen that configures the laser rangefinder connection, with choices for device
 * type, baud rate and port. On creation it loads the device_settings preferences, keeps list
 * summaries in step with stored values, and calls init(). init() hooks this activity into the Core
 * serial and LRF managers, fills the port list, and derives the working baud rate, protocol id and
 * model id from the saved type. The inner change listener uses those shared fields to reconnect
 * when the port, type or baud rate changes. Port and LRF events refresh the list or show toasts,
 * and release() undoes the registrations in onDestroy.
 */
package si.telvanor.ballistic.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.device.DeviceManager;
import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.TransportType;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.lrf.device.LrfDataListener;
import si.telvanor.lrf.device.LrfDevice;
import si.telvanor.lrf.device.LrfManager;
import si.telvanor.lrf.device.LrfParams;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.serial.PortDataListener;
import si.telvanor.serial.PortInfo;
import si.telvanor.serial.PortStateListener;
import si.telvanor.serial.SerialConnection;
import si.telvanor.serial.SerialManager;
import si.telvanor.util.Strings;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.preference.DynamicListPreference;
import si.telvanor.ballistic.settings.preference.DynamicListPreference.KeyValuePair;
import si.telvanor.ballistic.settings.preference.DynamicListPreference.PreferenceSelectionListener;

/**
 * LrfSettings provides LRF device configuration activity.<br>
 * <p>
 * Android Preference consists of {@link DynamicListPreference} and {@link ListPreference}.<br>
 * DynamicListPreference is used to select LRF port as it is not known in advance.<br>
 * {@link ListPreference} is used to select baud rate and LRF type.<br>
 */
public class LrfSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener, LrfDataListener, PortStateListener, PortDataListener,
        PreferenceSelectionListener {

    /**
     * Log tag, set to the class's fully qualified name.
     */
    private static final String TAG = LrfSettings.class.getName();

    /**
     * Set to this activity in init() and used for the port-opened toast and the change listener's
     * resource lookups.
     */
    private Context context;

    /** Pointer to communications port manager. */
    private SerialManager portManager;

    /** Pointer to LRF device manager. */
    private LrfManager lrfManager;

    private static String connectionKey = "lrf_connection";
    private static boolean connectionDefault = false;

    /**
     * An empty stored type means no type is chosen yet; init() then disables the port and baud
     * rate lists.
     */
    private static String typeKey = "lrf_type";
    private static String typeDefault = "";

    /**
     * Held as a string because ListPreference stores its values as strings. getBaudrate parses it
     * back to an int.
     */
    private static String baudsKey = "lrf_bauds";
    private static String baudsDefault = "38400";

    private static String portKey = "lrf_port";

    private static String portDefault = "";

    /**
     * Kept so the type change listener can enable port selection once a recognized type is chosen.
     */
    private DynamicListPreference portPreference;

    private static String magDeclKey = "lrf_comp_mag_decl";
    private static boolean magDeclDefault = true;

    /**
     * These two fields are read by findPreferenceByResId, so init() must assign them before the
     * first lookup.
     */
    private PreferenceScreen preferenceScreen;
    private Context appContext;


    /**
     * Kept so the type change listener can write the type's default rate into it and enable it.
     */
    private Preference baudratePreference;
    /**
     * These are the working connection values passed to connectToLrf. They are set from stored
     * preferences in init() and updated by the change listener. If no type is set, baudrate and
     * protocolId stay 0.
     */
    private String port;
    private int baudrate;
    private int protocolId;
    private int modelId;
    private Core controller;



    /**
     * Called when an activity is first created.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, XML defaults are written only on the first run, so the static
        // getters see them even before the user opens this screen.
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.device_settings, false);
        addPreferencesFromResource(R.xml.device_settings);

        // This registration is undone in release(), which runs from onDestroy.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Type and baud rate show their list entry label, while the port shows its stored value.
        updateTypeSummary(typeKey);

        updateDynamicSummary(portKey);

        String keyColumns2 = baudsKey;
        updateTypeSummary(keyColumns2);

        // Runs after the summaries are set, so the baud value init() may write triggers its own
        // summary refresh through onSharedPreferenceChanged.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this the Core's current activity, which is where showToast sends its messages.
        controller.setActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the activity means LRF messages that arrive while paused are dropped by
        // showToast.
        controller.setActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    public static boolean isConnectionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(connectionKey, connectionDefault);
    }

    public static boolean isMagDeclEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(magDeclKey, magDeclDefault);
    }

    public static String getType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(typeKey, typeDefault);
    }

    /**
     * A stored "abc" logs a warning and returns 38400. A missing key falls back to the string
     * default "38400", which gives the same number.
     */
    public static int getBaudrate(Context context) {
        int defaultRate = 38400;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String baudStr = prefs.getString(baudsKey, baudsDefault);
        int baudrate = defaultRate;

        try {
            baudrate = Integer.parseInt(baudStr);
        }
        catch (NumberFormatException nfe) {
            ALog.warn(TAG, "LrfSettings.getBaudrate: Bad baudrate value: %s. Returning default: %d",
                    baudStr,  defaultRate);
        }
        return baudrate;
    }

    public static String getPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(portKey, portDefault);
    }

    public static void setPort(Context context, String port) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit() writes at once. If this screen is registered, the change fires
        // onSharedPreferenceChanged, which refreshes the port summary.
        editor.putString(portKey, port);
        editor.commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Type and baud rate are both ListPreferences and share one summary helper. The port is a
        // dynamic list, so it takes the other helper.
        if (key.compareTo(typeKey) == 0)
            updateTypeSummary(key);
        else if (key.compareTo(baudsKey) == 0)
            updateTypeSummary(key);
        else if (key.compareTo(portKey) == 0)
            updateDynamicSummary(key);
    }

    private void updateTypeSummary(String key) {
        // The cast assumes the key names a ListPreference. getEntry() gives the display label for
        // the stored value, or null if that value is not among the entries.
        ListPreference typePref = (ListPreference) findPreference(key);
        typePref.setSummary(typePref.getEntry());
    }

    private void updateDynamicSummary(String key) {
        DynamicListPreference typePref = (DynamicListPreference) findPreference(key);
        // Shows the raw stored value, which is the selected port key, as the summary.
        typePref.setSummary(typePref.getValue());
    }

    public void init() {

        // Get core components.
        controller = Core.getInstance();
        // The Core singleton is initialized by whichever activity reaches it first.
        if (!controller.isReady())
            controller.init(this);
        controller.setActivity(this);
        portManager = controller.getSerialManager();

        context = this;
        DeviceManager deviceManager = controller.getDeviceManager();
        if (deviceManager != null)
            lrfManager = deviceManager.getLrfManager();

        // Both registrations are removed in release().
        portManager.addPortChangedListener(this);
        lrfManager.addListener(this);

        preferenceScreen = this.getPreferenceScreen();
        appContext = this.getApplicationContext();

        // One listener instance serves the port, type and baud rate preferences and tells them
        // apart by key.
        Preference.OnPreferenceChangeListener listener =
                new LrfPreferenceChangeListener(this.context);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean connectLrf = sharedPrefs.getBoolean(connectionKey, connectionDefault);
        port = sharedPrefs.getString(portKey, portDefault);
        String type = sharedPrefs.getString(typeKey, typeDefault);
        String bauds = sharedPrefs.getString(baudsKey, baudsDefault);
        boolean compMagDecl = sharedPrefs.getBoolean(magDeclKey, magDeclDefault);
        ALog.verbose(TAG, "DeviceSettings.init: Currently configured: Type: %s, Port: %s, Baud: %s, Mag Decl: %b",
                type, port, bauds, compMagDecl);

        // Get configuration
        portPreference = (DynamicListPreference) populatePortList();

        if (portPreference != null) {

            // Disable port selection until type is selected
            if (TextUtils.isEmpty(type))
                portPreference.setEnabled(false);

            // A change attempts a connection, a click starts a Bluetooth scan, and a selection
            // stops that scan.
            portPreference.setOnPreferenceChangeListener(listener);
            portPreference.setOnPreferenceClickListener(this);
            portPreference.setSelectionListener(this);
        } else
            ALog.warn(TAG, "DeviceSettings.init: Could not locate settings_devices_lrf_port_key!");

        Preference typePreference =
                findPreferenceByResId(R.string.settings_devices_lrf_type_key);
        if (typePreference != null)
            typePreference.setOnPreferenceChangeListener(listener);
        else
            ALog.warn(TAG, "DeviceSettings.init: Could not locate settings_devices_lrf_type_key!");

        baudratePreference =
                findPreferenceByResId(R.string.settings_devices_lrf_baudrate_key);
        if (baudratePreference != null){
            baudratePreference.setOnPreferenceChangeListener(listener);
            // The same preference is cast to ListPreference so setValue can store a string.
            ListPreference bauddratePreference = (ListPreference) baudratePreference;

            // Disable baudrate selection until type is selected
            if (TextUtils.isEmpty(type)) {
                baudratePreference.setEnabled(false);
            } else {
                // Now set default value if none exist
                int requestedBaudrate = 0;
                // requestedBaudrate stays 0 when nothing is stored. An unparsable value becomes
                // 9600.
                if (!TextUtils.isEmpty(bauds))
                    requestedBaudrate = parseBaudrate(bauds, 9600);

                // Maps the stored type key to its default baud rate, protocol id and model id, and
                // returns null when the key cannot be read.
                LrfParams params = LrfManager.parseDeviceKey(type);
                if (params == null) {
                    ALog.warn(TAG, "LrfSettings.init: Failed to obtain LRF parameters from device type: %s", type);
                } else {
                    int defaultBaudrate = params.getBaudRate();
                    protocolId = params.getProtocolId();
                    modelId = params.getModelId();

                    ALog.verbose(TAG, "DeviceSettings.init: Device parameters for %s: Default Baud rate: %d, ProtocolID: %d, ModelID: %d",
                            type,
                            defaultBaudrate, protocolId, modelId);

                    // With no stored rate, the type's default is stored instead, or 9600 when that
                    // default is 0. Persisting it fires onSharedPreferenceChanged, which updates
                    // the summary.
                    if (TextUtils.isEmpty(bauds)) {
                        if (defaultBaudrate != 0) {
                            bauddratePreference.setValue(Integer.toString(defaultBaudrate));
                            baudrate = defaultBaudrate;
                        } else {
                            bauddratePreference.setValue("9600");
                            baudrate = 9600;
                        }
                    } else {
                        // For example, a stored "38400" against a type default of 38400 takes the
                        // default branch. A stored "9600" against the same default logs an
                        // override and uses 9600.
                        if (defaultBaudrate != 0 && requestedBaudrate == defaultBaudrate) {
                            ALog.info(TAG, "DeviceSettings.init: Using default baud rate %d for %s",
                                    defaultBaudrate, type);
                            baudrate = defaultBaudrate;
                        } else {
                            baudrate = requestedBaudrate;
                            ALog.warn(TAG, "DeviceSettings.init: Using override baud rate %d for %s",
                                    baudrate,
                                    type);
                        }

                    }
                }
            }
        }
        else
            ALog.warn(TAG, "DeviceSettings.init: Could not locate settings_devices_lrf_baudrate_key!");
    }

    /**
     * Rebuilds the whole port list each time it runs. It is called on init, on port add or remove,
     * and after a type change. It returns the preference, or null when the key is missing, so
     * init() can keep it.
     */
    protected Preference populatePortList() {

        Preference preference = findPreferenceByResId(R.string.settings_devices_lrf_port_key);
        if (preference == null) {
            ALog.warn(TAG, "DeviceSettings.init: Could not locate settings_devices_lrf_port_key!");
        } else {
            DynamicListPreference listPreference = (DynamicListPreference) preference;
            ArrayList<PortInfo> ports = portManager.getFilteredPorts();
            int size = ports.size();

            ArrayList<KeyValuePair<String, String>> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                PortInfo port = ports.get(i);
                String entryName = port.getName();
                String portPath = port.getPath();
                // Each entry pairs the port path with the port's display name, in that order.
                // KeyValuePair is an inner class, so it is created through the list preference.
                KeyValuePair<String, String> entry = listPreference.new KeyValuePair<String, String>(portPath, entryName);
                list.add(entry);
            }
            listPreference.setList(list);
        }
        return preference;
    }

    /**
     * The null checks and nulling of fields let a repeated call do nothing further.
     */
    public void release() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (portManager != null) {
            portManager.removePortChangedListener(this);
            portManager = null;
        }
        if (lrfManager != null) {
            lrfManager.removeListener(this);
            lrfManager = null;
        }
    }

    /**
     * Resolves the preference key from a string resource, then looks it up on the stored
     * preference screen.
     */
    private Preference findPreferenceByResId(int resId) {
        String key = appContext.getText(resId).toString();
        return preferenceScreen.findPreference(key);
    }


    /**
     * <p>LRF Manager interface events ...</p>
     */

    @Override
    public void onMeasurement(LrfProtocol protocol, Measurement measurement) {
        // Manager callbacks route through showToast, which posts to the UI thread of the current
        // activity.
        String text = String.format("Received: %s", measurement);
        ALog.verbose(TAG, "DeviceSettings.onNewMeasurement: %s", text);
        showToast(text);
    }

    @Override
    public void onStatus(LrfProtocol protocol, Status status) {
        String text = String.format("Received: %s",  status);
        ALog.verbose(TAG, "DeviceSettings.onNewStatus: %s", text);
        showToast(text);
    }

    @Override
    public void onOptions(LrfProtocol protocol,  Options options) {
        String text = String.format("Received: %s", options);
        ALog.verbose(TAG, "DeviceSettings.onNewOptions: %s", text);
        showToast(text);
    }

    @Override
    public void onRaw(LrfProtocol protocol, Raw packet) {
        // Raw packets are only logged; no toast is shown for them.
        ALog.verbose(TAG, "DeviceSettings.onNewRaw: %s", packet);
    }

    @Override
    public void onDataReceived(PortInfo port, byte[] data) {
        // Received bytes are logged as a hex string.
        String text = String.format("Received: %s",  Strings.toHexString(data));
        ALog.verbose(TAG, "DeviceSettings.onPortDataReceived: %s", text);
    }

    @Override
    public void onPortOpened(PortInfo port) {
        Toast.makeText(context, R.string.lrf_toast_msg_port_opened, Toast.LENGTH_LONG).show();

        // Now get connection object and subscribe to data events
        String portPath = port.getPath();
        // Only serial transports get this activity as a data listener. Other transport types get
        // the toast alone.
        BaseDevice connection = portManager.getConnection(portPath);
        if (connection == null)
            ALog.warn(TAG, "DeviceSettings.onPortAdded: Failed to subscribe to data events.");
        else if (connection.getTransportType() == TransportType.SERIAL) {
            SerialConnection serialConnection = (SerialConnection) connection;
            serialConnection.addDataListener(this);
        }
    }

    @Override
    public void onPortAdded(PortInfo port) {
        ALog.info(TAG, "DeviceSettings.onPortAdded: Port %s added.", port);
        // Rebuilding the list lets a newly attached or removed port appear or vanish while the
        // screen is open.
        populatePortList();
    }

    @Override
    public void onPortRemoved(PortInfo port) {
        ALog.info(TAG, "DeviceSettings.onPortRemoved: Port %s removed.", port);
        populatePortList();
    }

    public int parseBaudrate(String baudrate, int defaultValue) {
        int rate = defaultValue;
        if (!TextUtils.isEmpty(baudrate)) {
            try {
                // Integer.decode accepts decimal, hex with 0x or # prefixes, and octal with a
                // leading zero. For example, "38400" gives 38400.
                rate = Integer.decode(baudrate);
            } catch (NumberFormatException e) {
                ALog.warn(TAG, "DeviceSettings.parseInt: Bad int: %s. Defaulting to %d", baudrate,
                        defaultValue);
            }
        } else
            ALog.warn(TAG, "DeviceSettings.parseInt: Null value. Defaulting to %d", defaultValue);
        return rate;
    }

    private void showToast(final String text) {
        // The Core activity is null between onPause and onResume, and messages sent then are
        // dropped.
        Activity activity = controller.getActivity();
        if (activity == null)
            return;
         activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
             }
         });
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // Returning false lets the default click handling still open the list dialog.
        if (key.equals(appContext.getString(R.string.settings_devices_lrf_port_key))) {
            ALog.verbose(TAG, "LrfSettings.onPreferenceClick: Starting BT scanner...");
            portManager.startBtScan(true);
        }

        return false;
    }

    @Override
    public void onPreferenceSelected(Preference preference) {
        String key = preference.getKey();

        // Stops the scan that onPreferenceClick started once the user picks a port.
        if (key.equals(appContext.getString(R.string.settings_devices_lrf_port_key))) {
            ALog.verbose(TAG, "LrfSettings.onPreferenceClick: Stopping BT scanner...");
            portManager.stopBtScan();
        }
    }

    /**
     * <p>Implement OnPreferenceChangeListener for device port, type and baud rate.</>
     *
     * <p>On port selection a supported port is selected and device
     * connection is attempted.</>
     */
    private final class LrfPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Used to resolve the three preference keys from resources.
         */
        private Context context;

        LrfPreferenceChangeListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();
            if (TextUtils.equals(key, context.getText(R.string.settings_devices_lrf_port_key))) {
                // The new port is stored before connecting, so later type or baud rate changes
                // reconnect to it.
                port = (String) newValue;
                ALog.info(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: LRF port %s selected.", port);

                // Disconnect all devices.
                for (LrfDevice lrfDevice : lrfManager.getDevices()) {
                    String deviceName = lrfDevice.getName();
                    lrfManager.disconnect(deviceName);
                }

                // Uses the baud rate and protocol id from init() or the last type change.
                boolean connected = lrfManager.connectToLrf(port, baudrate, protocolId);
                ALog.verbose(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: Connection is %s",
                        connected ? "open" : "not open yet");
            }
            else if (TextUtils.equals(key, context.getText(R.string.settings_devices_lrf_type_key))) {
                String type = (String) newValue;
                ALog.info(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: LRF type %s selected.", type);

                LrfParams params = LrfManager.parseDeviceKey(type);
                if (params == null) {
                    ALog.warn(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl: " +
                            "Unable to determine device configuration from LRF Type key: %s. ",
                            type);
                } else {

                    // Prepare the port manager for the selected device type
                    DeviceManager.prepareUsbDriver(appContext, portManager, type);

                    // Refresh the port list
                    populatePortList();

                    int defaultBaudrate = params.getBaudRate();
                    protocolId = params.getProtocolId();
                    modelId = params.getModelId();

                    ListPreference bauddratePreference = (ListPreference) baudratePreference;
                    // A default of 0 marks the type as unrecognized. The baud value is cleared and
                    // the port and baud lists are not enabled here.
                    if (defaultBaudrate == 0) {
                        bauddratePreference.setValue("");
                        ALog.warn(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: Unrecognized LRF type %s.", type);
                    } else {
                        bauddratePreference.setValue(Integer.toString(defaultBaudrate));
                        baudrate = defaultBaudrate;
                        String text = String.format("Selecting default baud rate of %s bps.", defaultBaudrate);
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                        baudratePreference.setEnabled(true);
                        portPreference.setEnabled(true);

                        // Reconnects with the new settings only if the manager already holds a
                        // device on the current port.
                        if (lrfManager.hasDevice(port)) {
                            boolean connected = lrfManager.connectToLrf(port, baudrate, protocolId);
                            ALog.verbose(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: Connection is %s",
                                    connected ? "open" : "not open yet");
                        }
                    }
                }
            }
            else if (TextUtils.equals(key, context.getText(R.string.settings_devices_lrf_baudrate_key))) {
                String bauds = (String) newValue;
                ALog.info(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: LRF baud rate %s selected.", bauds);

                // Falls back to 9600 when the chosen value cannot be parsed.
                baudrate = parseBaudrate(bauds, 9600);
                if (lrfManager.hasDevice(port)) {
                    boolean connected = lrfManager.connectToLrf(port, baudrate, protocolId);
                    ALog.verbose(TAG, "DeviceSettings.OnPreferenceChangeListenerImpl.onPreferenceChange: Connection is %s",
                            connected ? "open" : "not open yet");
                }
            }

            // Returning true lets the new value be persisted.
            return true;
        }
    }
}
