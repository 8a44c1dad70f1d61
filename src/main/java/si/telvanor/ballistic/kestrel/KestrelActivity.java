/*
 * Shows live weather readings from a Bluetooth environment meter and copies the chosen ones into
 * the ballistic settings. onResume reconnects to the saved device address through EnvManager and
 * registers the activity as a listener. onMeasurement and onDeviceConnectionChanged only store
 * data and post messages to mHandler, which passes the latest Measurement through the update
 * methods into the views. Each update method records the raw value and its unit, then formats it
 * either in that source unit or in the app's display units, depending on convertUnits. The set
 * button runs saveValues, which converts stored readings into fixed units before writing them; the
 * connect button opens DeviceListActivity, whose result only stores the new address, so the next
 * onResume does the connecting.
 */
package si.telvanor.ballistic.kestrel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.a.a.units.Pressure;
import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.a.a.units.Speed;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.a.a.units.Temperature;
import si.telvanor.a.a.units.TemperatureUnit;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.device.DeviceManager;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.DisplaySettings;
import si.telvanor.ballistic.settings.KestrelSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.views.EnvCompassView;
import si.telvanor.ble.protocol.weatherflow.BleProtocol;
import si.telvanor.bluetooth.BtDevice;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.device.env.EnvDevice;
import si.telvanor.device.env.EnvListener;
import si.telvanor.device.env.EnvManager;
import si.telvanor.env.message.Measurement;

@SuppressLint("Registered")
public class KestrelActivity extends Activity implements View.OnClickListener, EnvListener {

    private static final String TAG = KestrelActivity.class.getName();

    private EnvCompassView compassView;

    /**
     * Unit the last altitude reading arrived in; it stays null until a reading is parsed, and
     * saveValues skips altitude while it is null.
     */
    public DistanceUnit altitudeUnit;
    /**
     * Double.MAX_VALUE marks that no humidity reading has arrived yet; saveValues checks for it
     * before writing.
     */
    private double humidity = Double.MAX_VALUE;
    public String windUnitLabel;
    public SpeedUnit windUnit;
    public String altitudeUnitLabel;
    public String pressureUnitLabel;
    public PressureUnit pressureUnit;
    public String temperatureUnitLabel = "";
    public TemperatureUnit temperatureUnit;
    /**
     * These display units are filled from UnitsSettings in applySettings; the update methods
     * convert into them only when convertUnits is true.
     */
    public DistanceUnit displayAltitudeUnit;
    public SpeedUnit displayWindUnit;
    public PressureUnit displayPressureUnit;
    public TemperatureUnit displayTemperatureUnit;

    boolean unitsReset = false;

    private String deviceName = null;

    private Button cancelButton;
    private Button setButton;

    private Button connectButton;

    private TextView altitudeView;
    private TextView temperatureView;
    private TextView humidityView;

    /**
     * Integer.MAX_VALUE marks no reading. The field holds the rounded value as displayed, so in
     * converted mode it is in displayAltitudeUnit rather than altitudeUnit.
     */
    private int altitude = Integer.MAX_VALUE;

    private TextView pressureView;

    /**
     * Raw readings in the unit named by the matching unit field. They start at 0.0, not
     * Double.MAX_VALUE, so in saveValues it is the null unit field that blocks saving before the
     * first reading.
     */
    private double temperature;
    private double windSpeed;
    private double pressure;

    private BtDeviceManager btManager;
    private DeviceManager btService;
    private EnvManager btConnectionManager;

    /**
     * Latest measurement from the listener callbacks; mHandler reads this field when it handles a
     * message, so several queued updates all show the newest value.
     */
    private Measurement measurement;
    /**
     * Set by applySettings; true means readings are converted to the app's display units before
     * being shown.
     */
    private boolean convertUnits = false;
    /**
     * Refresh interval in milliseconds; applySettings replaces it from KestrelSettings, and it is
     * passed both to setRefreshRate and to each connectToDevice call.
     */
    private long rxTimeout = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ALog.verbose(TAG, "KestrelActivity.onCreate: ");

        setContentView(R.layout.activity_kestrel);

        Core core = Core.getInstance();

        btManager = core.getBluetoothManager();

        // A null manager is only logged here and the screen still opens. The later btManager calls
        // in onStart, onResume and onClick check for it first.
        if (btManager == null) {
            ALog.warn(TAG, "KestrelActivity.onCreate: BtManager is NULL! Functionality will be impaired.");
        } else {
            // Device does not support Bluetooth
            if (!btManager.isBtSupported()) {
                // Without Bluetooth support the screen closes at once, and the return skips the
                // view setup below.
                Toast.makeText(this, R.string.kestrel_no_bt_toast, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        btService = core.getDeviceManager();

        btConnectionManager = btService.getEnvManager();

        compassView = (EnvCompassView) findViewById(R.id.kestrelCompassView);

        setButton = (Button) findViewById(R.id.kestrel_set_button);
        cancelButton = (Button) findViewById(R.id.kestrel_cancel_button);

        connectButton = (Button) findViewById(R.id.kestrel_conn_button);

        // One listener serves all three buttons; onClick tells them apart by view id.
        setButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);

        altitudeView = (TextView) findViewById(R.id.tv_alt_value);

        pressureView = (TextView) findViewById(R.id.tv_pressure_value_1);

        temperatureView = (TextView) findViewById(R.id.tv_temperature_value_1);

        humidityView = (TextView) findViewById(R.id.tv_humidity_value);

        // applySettings uses compassView and btConnectionManager, so it must run after both are
        // assigned above.
        applySettings();
    }

    /**
     * Reloads heading, unit choices, conversion mode and refresh rate. It runs from onCreate and
     * again on every onResume, so changes made while the screen was away take effect.
     */
    private void applySettings() {

        Context context = getApplicationContext();

        int shootAngle = BallisticSettings.getHeading(context);

        compassView.setShootAngle(shootAngle);

        // Labels are cleared here and filled again by the update methods when the next reading
        // arrives.
        altitudeUnitLabel = "";
        pressureUnitLabel = "";
        windUnitLabel = "";
        temperatureUnitLabel = "";

        unitsReset = false;

        // Altitude and temperature follow only the metric switch, while wind and pressure have
        // their own unit settings.
        if (UnitsSettings.isMetric(context)) {
            displayAltitudeUnit = DistanceUnit.METER;
            displayTemperatureUnit = TemperatureUnit.CELSIUS;
        } else {
            displayAltitudeUnit = DistanceUnit.FEET;
            displayTemperatureUnit = TemperatureUnit.FAHRENHEIT;
        }

        displayWindUnit = UnitsSettings.getWindSpeedUnit(context);
        displayPressureUnit = UnitsSettings.getPressureUnit(context);

        // Non-default units means readings are shown as the device reports them; otherwise they
        // are converted.
        if (KestrelSettings.isNonDefaultUnits(context)) {
            convertUnits = false;
        } else {
            convertUnits = true;
        }

        // rxTimeout must be set here, before onResume's connectToDevice calls pass it along.
        rxTimeout = KestrelSettings.getRefreshRateMillis(context);
        btConnectionManager.setRefreshRate(rxTimeout);
    }

    /**
     * Writes the readings selected in KestrelSettings into BallisticSettings in feet, inHg,
     * Fahrenheit and MPH, whatever units were shown. The setting is a list of column numbers
     * joined by '|'; for example "0|3|5" saves altitude, humidity and wind angle. Tokens that are
     * not integers are logged and skipped, numbers outside 0 to 6 match no case, and a repeated
     * number writes the same value twice.
     */
    private void saveValues() {

        Context context = getApplicationContext();
        String s = KestrelSettings.getKestrelValues(context);
        String[] labels = s.split("\\|");

        int i = 0;
        for (String label : labels) {

            try {
                i = Integer.parseInt(label);
            } catch (NumberFormatException ex) {
                ALog.warn(TAG, "KestrelActivity.saveValues: Failed to parse column: %s", label);
                continue;
            }

            switch (i) {

                case 0:
                    // In converted mode the altitude field was rounded into displayAltitudeUnit,
                    // so the source unit is picked to match. For example, a 500 m reading shown in
                    // feet is stored as 1640 with unit FEET and saved as 1640.
                    if (altitudeUnit != null && altitude != Integer.MAX_VALUE) {
                        Distance a = new Distance(altitude, convertUnits ? displayAltitudeUnit : altitudeUnit);
                        BallisticSettings.setAltitude(getApplicationContext(), (int) Math.round(a.getValue(DistanceUnit.FEET)));
                    }
                    break;

                case 1:
                    // Pressure, temperature and wind are kept raw, so they convert from the unit
                    // they arrived in, not from the displayed one.
                    if (pressureUnit != null && pressure != Double.MAX_VALUE) {
                        Pressure p = new Pressure(pressure, pressureUnit);
                        BallisticSettings.setPressure(getApplicationContext(), (float) p.getValue(PressureUnit.inHg));
                    }
                    break;

                case 2:
                    if (temperatureUnit != null && temperature != Double.MAX_VALUE) {
                        Temperature t = new Temperature(temperature, temperatureUnit);
                        BallisticSettings.setTemperature(getApplicationContext(), (float) t.getValue(TemperatureUnit.FAHRENHEIT));
                    }
                    break;

                case 3:
                    // Humidity is rounded to a whole percent; for example, 45.6 is saved as 46.
                    if (humidity != Double.MAX_VALUE) {
                        BallisticSettings.setHumidity(getApplicationContext(), (int) Math.round(humidity));
                    }
                    break;

                case 4:
                    if (windUnit != null && windSpeed != Double.MAX_VALUE) {
                        Speed w = new Speed(windSpeed, windUnit);
                        BallisticSettings.setWindSpeed(getApplicationContext(), (float) w.getValue(SpeedUnit.MPH));
                    }
                    break;

                case 5:
                    // The angle is read into i; the next loop pass overwrites i with the next
                    // parsed token.
                    i = compassView.getRelativeAngle();
                    // Integer.MAX_VALUE is treated as no angle, and nothing is saved.
                    if (i != Integer.MAX_VALUE) {
                        BallisticSettings.setWindAngle(getApplicationContext(), i);
                    }
                    break;

                case 6:
                    i = compassView.getShootAngle();
                    if (i != Integer.MAX_VALUE) {
                        BallisticSettings.setHeading(getApplicationContext(), i);
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ALog.verbose(TAG, "KestrelActivity.onStart: ");

        // Asks for Bluetooth to be turned on; onResume checks again and skips connecting if it is
        // still off.
        if (btManager != null && !btManager.isBtEnabled()) {
            btManager.requestBtEnable();
        }
    }

    /**
     * Clears the display, reloads settings and then starts or reuses the connection to the stored
     * device address, choosing by the manager's current state for that address.
     */
    @Override
    public synchronized void onResume() {

        super.onResume();

        Context context = getApplicationContext();

        if (DisplaySettings.isKeepScreenOn(context)) {
            keepScreenOn();
        }

        // Readings are cleared before the settings reload, so no value formatted under the old
        // units stays on screen.
        resetReadings();
        applySettings();

        ALog.verbose(TAG, "KestrelActivity.onResume: ");

        // The listener is added before the early returns below, so the removeListener call in
        // onPause always has a matching add.
        btConnectionManager.addListener(this);

        if (btManager == null || !btManager.isBtEnabled()) {
            ALog.info(TAG, "KestrelActivity.onResume: BT is not enabled. Aborting.");
            return;
        }

        String destinationDevice = BallisticSettings.getKestrelDeviceAddress(context);

        // An empty address means no device has been picked yet; the user has to pick one through
        // the connect button first.
        if (destinationDevice.equals("")) {
            ALog.info(TAG, "KestrelActivity.onResume: Destination device address is not defined. Aborting.");
            return;
        }

        // The stored Bluetooth type number is turned into the DeviceType that connectToDevice
        // takes.
        BtDeviceManager.DeviceType deviceType = BtDeviceManager.parseDeviceType(BallisticSettings.getKestrelBtType(context));

        ALog.info(TAG, "KestrelActivity.onResume: Getting connection to %s.", destinationDevice);

        ConnectionState st = btConnectionManager.getDeviceState(destinationDevice);

        // Each path that connects calls disconnectAll first, dropping any other device before the
        // new attempt.
        if (st == null || st == ConnectionState.DISCONNECTED) {
            btConnectionManager.disconnectAll();
            ALog.info(TAG, "KestrelActivity.onResume: Establishing connection to %s.", destinationDevice);
            btConnectionManager.connectToDevice(destinationDevice, deviceType, 1, rxTimeout);
        } else if (st == ConnectionState.CONNECTING || st == ConnectionState.DISCOVERY) {

            if (st == ConnectionState.CONNECTING) {
                ALog.info(TAG, "KestrelActivity.connectDevice: Already connecting to %s.", destinationDevice);
            } else {
                ALog.info(TAG, "KestrelActivity.connectDevice: Already partially connected to %s.", destinationDevice);
            }

            long lastRx = btManager.getConnection(destinationDevice).getLastDataTime();

            long timeElapsed = System.currentTimeMillis() - lastRx;

            ALog.verbose(TAG, "KestrelActivity.onResume: Last Rx from device: %dms ago. Closing connection.", timeElapsed);
            btConnectionManager.disconnectAll();
            ALog.info(TAG, "KestrelActivity.onResume: Establishing connection to %s.", destinationDevice);
            btConnectionManager.connectToDevice(destinationDevice, deviceType, 1, rxTimeout);
        } else if (st == ConnectionState.CONNECTED) {
            BtDevice device = btManager.getKnownDevice(destinationDevice);

            if(device != null) {
                if (device.getBluetoothDevice().getAddress().equals(destinationDevice)) {
                    deviceName = deviceNameFor(destinationDevice);
                    ALog.info(TAG, "KestrelActivity.connectDevice: Already connected to %s.", destinationDevice);
                    // Messages run on the main thread after onResume returns, so the measurement
                    // assigned on the next line is in place when state 3 and message 2 refresh the
                    // views.
                    sendStateChange(3);
                    measurement = btConnectionManager.getDevice(destinationDevice).getLatestMeasurement();
                    sendMeasurementUpdate();
                } else {
                    btConnectionManager.disconnectAll();
                    ALog.info(TAG, "KestrelActivity.onResume: Establishing connection to %s.", destinationDevice);
                    btConnectionManager.connectToDevice(destinationDevice, deviceType, 1, rxTimeout);
                }
            } else {
                btConnectionManager.disconnectAll();
                ALog.info(TAG, "KestrelActivity.onResume: Establishing connection to %s.", destinationDevice);
                btConnectionManager.connectToDevice(destinationDevice, deviceType, 1, rxTimeout);
            }
        }
    }

    /**
     * Only the views are reset; the stored numeric fields keep their earlier values, so saveValues
     * can still write them until new readings replace them.
     */
    private void resetReadings() {
        altitudeView.setText("N/A");
        pressureView.setText("N/A");
        temperatureView.setText("N/A");
        humidityView.setText("N/A");
        compassView.reset();
    }

    @Override
    public synchronized void onPause() {

        super.onPause();
        ALog.verbose(TAG, "KestrelActivity.onPause: ");

        // Mirrors the keepScreenOn call in onResume, which has the same setting check.
        if (DisplaySettings.isKeepScreenOn(getApplicationContext())) {
            allowScreenOff();
        }

        btConnectionManager.removeListener(this);
    }

    @Override
    public void onStop() {

        super.onStop();

        ALog.verbose(TAG, "KestrelActivity.onStop: ");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        ALog.verbose(TAG, "KestrelActivity.onDestroy:");
    }

    private void setConnectButtonText(CharSequence msg) {
        connectButton.setText(msg);
    }

    /**
     * Both request codes store the picked device. The connection is made by onResume, which
     * Android calls right after this method when the activity returns from the device list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ALog.info(TAG, "KestrelActivity.onActivityResult: ResultCode: %d", resultCode);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    handleDeviceResult(data, true);
                }
                break;
            case 2: // device list started from the connect button
                if (resultCode == Activity.RESULT_OK) {
                    handleDeviceResult(data, true);
                }
                break;
            default:

        }
    }

    /**
     * Saves the address and Bluetooth type from DeviceListActivity's extras into
     * BallisticSettings, where onResume reads them. The state checks below only write log lines.
     */
    private void handleDeviceResult(Intent data, boolean connect) {

        // Get the device MAC address
        Bundle extras = data.getExtras();
        String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        int type = extras.getInt(DeviceListActivity.EXTRA_DEVICE_BT_TYPE);
        Context context = getApplicationContext();

        BallisticSettings.setKestrelDeviceAddress(context, address);
        BallisticSettings.setKestrelBtType(context, type);

        ALog.info(TAG, "KestrelActivity.connectDevice: Getting connection to %s.", address);

        ConnectionState st = btConnectionManager.getDeviceState(address);

        if (st == null || st == ConnectionState.DISCONNECTED) {
            ALog.info(TAG, "KestrelActivity.connectDevice: Not connected to %s.", address);
        } else if (st == ConnectionState.CONNECTING) {
            ALog.info(TAG, "KestrelActivity.connectDevice: Already connecting to %s. Disconnecting.", address);
        } else if (st == ConnectionState.DISCOVERY) {
            ALog.info(TAG, "KestrelActivity.connectDevice: Already partially connected to %s. Disconnecting.", address);
        } else if (st == ConnectionState.CONNECTED) {
            ALog.info(TAG, "KestrelActivity.connectDevice: Already connected to %s. Disconnecting.", address);
        }
    }

    /**
     * OnClick listener for dialog buttons
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == cancelButton.getId()) { // cancel ... just close
            finish();
        } else if (v.getId() == setButton.getId()) { // save values and close
            saveValues();
            finish();
        } else if (v.getId() == connectButton.getId()) {
            // The device list opens only while Bluetooth is on; its result comes back to
            // onActivityResult with request code 2.
            if (btManager != null && btManager.isBtEnabled()) {
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, 2);
            } else {
                Toast.makeText(this, R.string.kestrel_no_bt_toast, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * The unit string must contain '%'. Readings above 100 are dropped and the previous value
     * stays on screen; for example, 45.26 shows as "45.3 %".
     */
    private void updateHumidity(double v, String unit) {
        if (unit.contains("%")) {
            if (!(v > 100)) {
                humidity = v;
                humidityView.setText(String.format(Locale.US,"%1$.1f %%", humidity));
            }
        }
    }

    /**
     * The source unit is chosen from the unit string, 'F' tested before 'C'. Any other string
     * makes the reading be ignored, although temperatureUnit has already been set to Celsius by
     * then.
     */
    private void updateTemperature(double v, String unit) {

        Resources r = getResources();

        temperatureUnit = TemperatureUnit.CELSIUS;

        if (unit.contains("F")) {
            temperatureUnit = TemperatureUnit.FAHRENHEIT;

            unit = r.getString(R.string.degree_unit) + "F";

        } else if (unit.contains("C")) {
            temperatureUnit = TemperatureUnit.CELSIUS;

            unit = r.getString(R.string.degree_unit) + "C";
        } else {
            return;
        }

        temperature = v;

        // The label is picked from isMetric directly, while the value uses displayTemperatureUnit
        // from applySettings. Both come from the same setting, so they agree unless it changed
        // after the last applySettings.
        if (convertUnits) {
            String displayUnit = r.getString(R.string.degree_unit) + "F";
            if (UnitsSettings.isMetric(getApplicationContext())) {
                displayUnit = r.getString(R.string.degree_unit) + "C";
            }

            double p = new Temperature(v, temperatureUnit).getValue(displayTemperatureUnit);

            String text = String.format(Locale.US, "%1$.1f %2$s", p, displayUnit);

            temperatureView.setText(text);
        } else {
            temperatureView.setText(String.format(Locale.US, "%1$.1f %2$s", temperature, unit));
        }
    }

    /**
     * Unit strings are tested by substring in order, 's' first, so the "m/s" that
     * updateFromMeasurement passes maps to SpeedUnit.MS. windSpeed keeps the raw value for
     * saveValues.
     */
    private void updateWindSpeed(double v, String unit) {

        Resources r = getResources();

        if (unit.contains("s")) {
            windUnit = SpeedUnit.MS;
            windUnitLabel = r.getString(R.string.ms_unit);
        } else if (unit.contains("km")) {
            windUnit = SpeedUnit.KMH;
            windUnitLabel = r.getString(R.string.kmh_unit);
        } else if (unit.contains("kt")) {
            windUnit = SpeedUnit.KT;
            windUnitLabel = "kt";
        } else if (unit.contains("mph")) {
            windUnit = SpeedUnit.MPH;
            windUnitLabel = r.getString(R.string.mph_unit);
        } else if (unit.contains("fpm")) {
            windUnit = SpeedUnit.FPM;
            windUnitLabel = "fpm";
        } else if (unit.contains("B")) {
            windUnit = SpeedUnit.BFT;
            windUnitLabel = "Bft";
        } else {
            return;
        }

        windSpeed = v;

        if (convertUnits) {
            // When converting, the label is replaced by the name of the configured display unit,
            // so text and value match.
            windUnitLabel = UnitsSettings.getWindSpeedUnitName(getApplicationContext());

            double p = new Speed(v, windUnit).getValue(displayWindUnit);

            // Wind speed is shown on the compass view, not in a text view: one decimal, a space,
            // then the label, so 3.46 becomes "3.5 " followed by the label.
            compassView.setWindSpeed(String.format(Locale.US, "%1$.1f ", p) + windUnitLabel);
        } else {

            compassView.setWindSpeed(String.format(Locale.US, "%1$.1f ", windSpeed) + windUnitLabel);
        }
    }

    /**
     * Matching is by substring in the order hPa, psi, inHg, mb; updateFromMeasurement always
     * passes "mb". Values show two decimals, for example 1013.2 as "1013.20 mb" when not
     * converting.
     */
    private void updatePressure(double p, String unit) {

        if (unit.contains("hPa")) {
            pressureUnit = PressureUnit.hPA;
            pressureUnitLabel = "hPa";
        } else if (unit.contains("psi")) {
            pressureUnit = PressureUnit.PSI;
            pressureUnitLabel = "psi";
        } else if (unit.contains("inHg")) {
            pressureUnit = PressureUnit.inHg;
            pressureUnitLabel = "inHg";
        } else if (unit.contains("mb")) {
            pressureUnit = PressureUnit.mBAR;
            pressureUnitLabel = "mb";
        } else {
            return;
        }

        pressure = p;

        if (convertUnits) {
            pressureUnitLabel = UnitsSettings.getPressureUnitName(getApplicationContext());

            double v = new Pressure(p, pressureUnit).getValue(displayPressureUnit);

            pressureView.setText(String.format(Locale.US, "%1$.2f %2$s", v, pressureUnitLabel));
        } else {
            pressureView.setText(String.format(Locale.US, "%1$.2f %2$s", pressure, pressureUnitLabel));
        }
    }

    /**
     * 'ft' is tested before 'm'. The altitude field ends up rounded in the displayed unit, which
     * saveValues relies on; without conversion, 1234.6 m gives 1235 and the text "1235 m".
     */
    private void updateAltitude(double v, String unit) {
        if (unit.contains("ft")) {
            altitudeUnit = DistanceUnit.FEET;
            altitudeUnitLabel = "ft";
        } else if (unit.contains("m")) {
            altitudeUnit = DistanceUnit.METER;
            altitudeUnitLabel = "m";
        } else {
            return;
        }

        altitude = (int) Math.round(v);

        if (convertUnits) {
            Distance alt = new Distance(v, altitudeUnit);

            altitude = (int) Math.round(alt.getValue(displayAltitudeUnit));

            // The label follows isMetric, the same setting that chose displayAltitudeUnit in
            // applySettings.
            altitudeUnitLabel = "ft";

            if (UnitsSettings.isMetric(getApplicationContext())) {
                altitudeUnitLabel = "m";
            }
        } else {
            altitude = (int) Math.round(v);
        }

        altitudeView.setText(String.format("%d %s", altitude, altitudeUnitLabel));
    }

    /**
     * Only 0 to 360 inclusive is accepted and then rounded, so 359.6 becomes 360; values out of
     * range leave the compass unchanged.
     */
    private void updateCompassAngle(double v) {

        if (0 <= v && v <= 360) {
            compassView.setCompassAngle((int) Math.round(v));
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every message, and with it every view update, runs there. Codes in what: 1 is a state change
     * with arg1 3 connected, 2 connecting or 1 not connected; 2 is a new measurement; 4 carries
     * the name under "device_name"; 5 carries toast text under "toast".
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Context ctx = getApplicationContext();

            switch (msg.what) {
                case 1: // connection state change
                    ALog.info(TAG, "KestrelActivity.handleMessage: MESSAGE_STATE_CHANGE: %d", msg.arg1);
                    switch (msg.arg1) {
                        case 3: // we're already connected to someone
                            // deviceName has to be set before state 3 is sent; both places that
                            // send state 3 assign it first.
                            setConnectButtonText(getString(R.string.bt_connected_to) + deviceName);

                            updateFromMeasurement(measurement);

                            break;
                        case 2: // we're already connecting to someone
                            setConnectButtonText(getString(R.string.bt_connecting));
                            break;
                        case 1: // not connected
                            setConnectButtonText(getString(R.string.bt_click_to_connect));
                            break;
                    }
                    break;
                case 4: // connected device name
                    deviceName = msg.getData().getString("device_name");

                    Toast.makeText(ctx, String.format(getString(R.string.bt_connected_to_msg), deviceName), Toast.LENGTH_SHORT).show();
                    break;
                case 5: // toast text
                    Toast.makeText(ctx, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 2: // new measurement

                    // Uses the field at the time the message is handled, not the value current
                    // when it was posted.
                    updateFromMeasurement(measurement);
            }
        }
    };

    /**
     * Posts what=1 with the state in arg1; arg2 carries -1 and mHandler does not read it.
     */
    private synchronized void sendStateChange(int state) {
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    private synchronized void sendDeviceName(String name) {
        // The name travels in the message's data Bundle under "device_name", the key mHandler
        // reads for code 4.
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private synchronized void sendMeasurementUpdate() {
        mHandler.obtainMessage(2).sendToTarget();
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Views are touched only from mHandler, so this callback just stores the measurement and posts
     * message 2.
     */
    @Override
    public void onMeasurement(BleProtocol protocol, Measurement newMeasurement) {

        ALog.info(TAG, "KestrelActivity.onNewMeasurement: %s", newMeasurement);
        measurement = newMeasurement;
        sendMeasurementUpdate();
    }

    /**
     * Each value that is present goes to its update method with the unit string that method
     * matches: pressure as mb, humidity as %, altitude as m, temperature as C, wind as m/s, and
     * true direction in degrees. Barometric pressure is used only when station pressure is null,
     * and null fields leave the previous display unchanged.
     */
    private void updateFromMeasurement(Measurement m) {

        if (m == null) {
            return;
        }

        if (m.getStationPressure() != null) {
            updatePressure(m.getStationPressure(), "mb");
        } else if (m.getBarometricPressure() != null) {
            updatePressure(m.getBarometricPressure(), "mb");
        }

        if (m.getRelativeHumidity() != null) {
            updateHumidity(m.getRelativeHumidity(), "%");
        }

        if (m.getAltitude() != null) {
            updateAltitude(m.getAltitude(), "m");
        }

        if (m.getDryBulbTemp() != null) {
            updateTemperature(m.getDryBulbTemp(), "C");
        }

        if (m.getWindSpeed() != null) {
            updateWindSpeed(m.getWindSpeed(), "m/s");
        }

        if (m.getTrueDirection() != null) {
            updateCompassAngle(m.getTrueDirection());
        }
    }

    /**
     * On connect the handler receives, in order, the device name toast, a measurement refresh and
     * state 3. A Handler runs its messages in the order sent, so the button text uses the name
     * stored here. On disconnect only state 1 is sent, and the last readings stay on screen.
     */
    @Override
    public void onDeviceConnectionChanged(EnvDevice device, boolean isConnected) {

        if (!isConnected) {
            ALog.info(TAG, "KestrelActivity.onDeviceConnected: Lost connection to device: %s", device.describe());
            sendStateChange(1);
        } else {
            ALog.info(TAG, "KestrelActivity.onDeviceConnected: Connected to device: %s", device.describe());
            deviceName = formatDeviceName(device);
            sendDeviceName(deviceName);
            measurement = device.getLatestMeasurement();
            sendMeasurementUpdate();
            sendStateChange(3);
        }
    }

    private String deviceNameFor(String address) {
        return formatDeviceName(btConnectionManager.getDevice(address));
    }

    /**
     * Turns each '|' in the display name into a line break for the button and toast text; a null
     * or empty name is returned unchanged.
     */
    private String formatDeviceName(EnvDevice device) {
        String dn = device.getDisplayName();
        if(!TextUtils.isEmpty(dn)) {
            dn = dn.replace('|', '\n');
        }
        return dn;
    }
}
