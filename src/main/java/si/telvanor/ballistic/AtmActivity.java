/*
 * Edits the shooting atmosphere (location, altitude, temperature, pressure, humidity, wind) in a
 * screen hosted by a parent MainActivity, and keeps it in step with stored settings. loadValues
 * fills the fields from settings on create, resume and menu dismiss, and saveValues writes them
 * back on pause and before the menu opens. Optional device sensors feed one sweep: every available
 * sensor is registered, each reading sets a bit in receivedSensors, and when that matches
 * availableSensors the sweep ends. Ticking the standard-weather box locks pressure input and
 * derives it from altitude. The Core singleton is bound to this activity while it is in the
 * foreground.
 */
package si.telvanor.ballistic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.telvanor.a.a.units.Pressure;
import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.a.a.units.Speed;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.a.a.units.Temperature;
import si.telvanor.a.a.units.TemperatureUnit;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.utils.NumberFormats;
import si.telvanor.ballistic.utils.ViewAnimations;
import si.telvanor.ballistic.views.ItemValueLabelView;
import si.telvanor.bt.log.ALog;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.ballistic.dialogs.MenuDialog;

@SuppressLint("Registered")
public class AtmActivity extends OrmLiteBaseActivity<DbHelper> implements SensorEventListener, View.OnClickListener,
        ItemValueLabelView.ValueChangedListener {
    private static final String TAG = AtmActivity.class.getName();
    /**
     * These stay null when the device lacks the sensor or, for humidity and temperature, when the
     * API level is below ICE_CREAM_SANDWICH.
     */
    private Sensor humiditySensor;
    private Sensor temperatureSensor;
    private Sensor pressureSensor;
    /**
     * Bit mask of sensors present: 1 temperature, 2 humidity, 4 pressure; set by initSensors and
     * never changed afterwards.
     */
    private int availableSensors;
    /**
     * Bits, in the same layout, of sensors that have reported since the last startSensorSweep.
     */
    private int receivedSensors;
    private SensorManager sensorManager;
    /**
     * Unit system read in loadValues; onSensorChanged uses it to decide whether to convert Celsius
     * to Fahrenheit.
     */
    private boolean metric;
    protected final Context context = this;
    protected CheckBox stdWeatherAtAltCheckBox, liveUpdateCheckBox;
    protected ItemValueLabelView latitudeView, longitudeView, altitudeView, temperatureView, pressureView, humidityView,
            windAngleView, windSpeedView;
    protected CheckedTextView locationToggle, weatherToggle, windToggle;
    protected LinearLayout locationLayout, weatherLayout, windLayout, updatedAtLayout;
    protected TextView updatedAtText;
    /**
     * English number format so decimals use a dot; it is shared, so every user applies its own
     * pattern just before formatting.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
    DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
    MenuDialog dialog;
    private Core manager;
    private CheckBox envSensorCheckBox;
    private TextView envUpdatedAtText;
    /**
     * Unit read in loadValues and used by onSensorChanged to convert millibar readings; null until
     * loadValues runs.
     */
    private PressureUnit pressureUnit;
    private LinearLayout envUpdatedAtLayout;
    private LinearLayout envSenseLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atm);
        stdWeatherAtAltCheckBox = (CheckBox) findViewById(R.id.cb_stdWeatherAtAlt);
        liveUpdateCheckBox = (CheckBox) findViewById(R.id.cb_ls);
        envSensorCheckBox = (CheckBox) findViewById(R.id.cb_env);

        latitudeView = (ItemValueLabelView) findViewById(R.id.iv_latitude);
        longitudeView = (ItemValueLabelView) findViewById(R.id.iv_longitude);
        altitudeView = (ItemValueLabelView) findViewById(R.id.iv_altitude);
        temperatureView = (ItemValueLabelView) findViewById(R.id.iv_temperature);
        pressureView = (ItemValueLabelView) findViewById(R.id.iv_pressure);
        humidityView = (ItemValueLabelView) findViewById(R.id.iv_humidity);
        windAngleView = (ItemValueLabelView) findViewById(R.id.iv_wind_angle);
        windSpeedView = (ItemValueLabelView) findViewById(R.id.iv_wind_speed);
        latitudeView.setOnEditTextValueChangedListener(this);
        longitudeView.setOnEditTextValueChangedListener(this);
        altitudeView.setOnEditTextValueChangedListener(this);
        temperatureView.setOnEditTextValueChangedListener(this);
        pressureView.setOnEditTextValueChangedListener(this);
        humidityView.setOnEditTextValueChangedListener(this);
        windSpeedView.setOnEditTextValueChangedListener(this);
        windAngleView.setOnEditTextValueChangedListener(this);
        // Latitude, longitude, temperature and pressure get the same flags; altitude and humidity
        // keep only the first.
        latitudeView.setInputMode(true, true, true);
        longitudeView.setInputMode(true, true, true);
        altitudeView.setInputMode(true, false, false);
        temperatureView.setInputMode(true, true, true);
        pressureView.setInputMode(true, true, true);
        humidityView.setInputMode(true, false, false);
        updatedAtText = (TextView) findViewById(R.id.tv_updated_at);
        envUpdatedAtText = (TextView) findViewById(R.id.tv_env_updated_at);

        locationToggle = (CheckedTextView) findViewById(R.id.locationShowHideCB);
        weatherToggle = (CheckedTextView) findViewById(R.id.weatherShowHideCB);
        windToggle = (CheckedTextView) findViewById(R.id.windShowHideCB);
        locationLayout = (LinearLayout) findViewById(R.id.locLayout);
        windLayout = (LinearLayout) findViewById(R.id.windLayout);
        weatherLayout = (LinearLayout) findViewById(R.id.weatherLayout);
        updatedAtLayout = (LinearLayout) findViewById(R.id.updated_at_layout);
        envUpdatedAtLayout = (LinearLayout) findViewById(R.id.updated_env_layout);
        envSenseLayout = (LinearLayout) findViewById(R.id.env_sense_layout);

        locationToggle.setOnClickListener(this);
        weatherToggle.setOnClickListener(this);
        windToggle.setOnClickListener(this);

        stdWeatherAtAltCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BallisticSettings.setAtmosphereCb(context, isChecked);
                // A checked box disables manual pressure entry, since pressure then follows
                // altitude; unparsable altitude counts as 0.
                pressureView.setInputMode(!isChecked, true, true);
                if (isChecked) {
                    updateStdPressure(NumberFormats.parseDoubleOr(altitudeView.getValue(), 0.0));
                }
            }
        });

        // The listener above is already attached, so restoring the checked state runs it and
        // stores the setting again; loadValues below then refills the pressure field.
        if (BallisticSettings.isAtmosphereCb(this)) {
            stdWeatherAtAltCheckBox.setChecked(true);
        }

        // Checked before its listener is attached below, so restoring the state does not start or
        // stop the parent's location updates.
        if (BallisticSettings.isLocationCb(this)) {
            liveUpdateCheckBox.setChecked(true);
            ViewAnimations.expand(updatedAtLayout);
        }

        liveUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BallisticSettings.setLocationCb(context, isChecked);
                if (isChecked) {
                    ((MainActivity) getParent()).startLocationUpdates();
                    ViewAnimations.expand(updatedAtLayout);
                } else {
                    ((MainActivity) getParent()).stopLocationUpdates();
                    ViewAnimations.collapse(updatedAtLayout);
                }
            }
        });


        envSensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BallisticSettings.setEnvironmentCb(context, isChecked);
                if (isChecked) {
                    // With no sensors the box stays checked but nothing is registered; only a
                    // warning is logged.
                    if (availableSensors > 0) {
                        startSensorSweep();
                        if (envUpdatedAtLayout.getVisibility() == View.GONE) {
                            ViewAnimations.expand(envUpdatedAtLayout);
                        }
                    } else {
                        ALog.warn(TAG, "AtmActivity.onCheckedChanged: No usable sensors found on device.");
                    }
                } else {
                    // Unchecking also happens when a sweep completes in onSensorChanged, so this
                    // stops the listeners in that case too.
                    stopSensorSweep();
                }
            }
        });

        // Load from settings
        loadValues();

        // Must follow loadValues only for consistency of units; ranges depend on the metric flag
        // and the wind and pressure units.
        setRanges(UnitsSettings.isMetric(context));

        // Sensors
        initSensors();

        if (BallisticSettings.isEnvironmentCb(this)) {
            // Setting the box fires its listener, which stores the setting and starts a sweep when
            // any sensor exists.
            envSensorCheckBox.setChecked(true);
            if (envUpdatedAtLayout.getVisibility() == View.GONE) {
                ViewAnimations.expand(envUpdatedAtLayout);
            }
            startSensorSweep();
        }

        // With no sensors at all the sensor row and its timestamp are hidden.
        if (availableSensors == 0) {
            ViewAnimations.collapse(envSenseLayout);
            if (envUpdatedAtLayout.getVisibility() == View.VISIBLE) {
                ViewAnimations.collapse(envUpdatedAtLayout);
            }
        }

        // Core is a shared singleton; it is initialised here if the application has not already
        // done so, then bound to this activity.
        manager = Core.getInstance();
        // Check life cycle
        if (!manager.isReady())
            manager.init(this);
        // Initialize activity based GUI elements
        manager.setActivity(this);
    }

    private void initSensors() {
        availableSensors = 0;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Humidity sensor present
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            if (humiditySensor == null) {
                ALog.info(TAG, "AtmActivity.onCreate: Humidity sensor not present on device.");
            } else {
                // Each found sensor ORs its bit in, e.g. humidity and pressure give 2 | 4 = 6.
                availableSensors |= 2;
            }
            // Temperature sensor present
            temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (temperatureSensor == null) {
                ALog.info(TAG, "AtmActivity.onCreate: Temperature sensor not present on device.");
            } else {
                availableSensors |= 1;
            }
        }
        // Pressure sensor present
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor == null) {
            ALog.info(TAG, "AtmActivity.onCreate: Pressure sensor not present on device.");
        } else {
            availableSensors |= 4;
        }
    }

    private void startSensorSweep() {
        ALog.info(TAG, "AtmActivity.startSensorSweep:");
        // register this class as a listener for the environment sensors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (humiditySensor != null) {
                sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (temperatureSensor != null) {
                sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        if (pressureSensor != null) {
            sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Resetting here means a sweep only completes once each available sensor has reported
        // after this call.
        receivedSensors = 0;
    }

    private void stopSensorSweep() {
        ALog.info(TAG, "AtmActivity.stopSensorSweep:");
        // unregister listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (humiditySensor != null) {
                sensorManager.unregisterListener(this, humiditySensor);
            }
            if (temperatureSensor != null) {
                sensorManager.unregisterListener(this, temperatureSensor);
            }
        }
        if (pressureSensor != null) {
            sensorManager.unregisterListener(this, pressureSensor);
        }
    }

    @Override
    protected void onDestroy() {
        stopSensorSweep();
        super.onDestroy();
        // Cleared after stopping sensors; onPause runs before this and still needs the manager for
        // saveValues.
        manager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds the activity first, then saves; saveValues still reaches the manager to push the
        // device position.
        manager.setActivity(null);
        saveValues();
    }

    /**
     * Loads values from settings.
     */
    public void loadValues() {
        // Up to five fractional digits for coordinates, e.g. 46.0569 prints as "46.0569".
        decimalFormat.applyLocalizedPattern("#.#####");
        // Units
        metric = UnitsSettings.isMetric(context);
        Atmosphere atm = Atmosphere.loadFromSettings(context);
        latitudeView.setValue(decimalFormat.format(BallisticSettings.getLatitude(context)));
        longitudeView.setValue(decimalFormat.format(BallisticSettings.getLongitude(context)));

        // Weather
        decimalFormat.applyLocalizedPattern("#.##");
        // Altitude, temperature, wind speed, humidity and wind direction are shown as whole
        // numbers rounded with Math.round.
        altitudeView.setValue(String.format("%d", Math.round(atm.getAltitude(metric))));
        altitudeView.setUnit(atm.getAltitudeUnit(metric));
        temperatureView.setValue(String.format("%d", Math.round(atm.getTemperature(metric))));
        temperatureView.setUnit(atm.getTemperatureUnit(metric));
        pressureUnit = UnitsSettings.getPressureUnit(context);
        pressureView.setValue(decimalFormat.format(atm.getPressure(pressureUnit)));
        pressureView.setUnit(atm.getPressureUnit(UnitsSettings.getPressureUnit(context)));
        windSpeedView.setValue(String.format("%d", Math.round(atm.getWindSpeed(context))));
        windSpeedView.setUnit(atm.getWindSpeedUnitText(context));
        humidityView.setValue(String.format("%d", Math.round(atm.getHumidity())));
        windAngleView.setValue(String.format("%d", Math.round(atm.getWindDir())));

        // Last change
        updateUpdatedAt();
        // Last sensor update
        updateEnvUpdatedAt();
    }

    private void updateUpdatedAt() {
        // Last change
        long timestamp = BallisticSettings.getLocationUpdatedAt(context);
        // A stored timestamp of 0 means no location update has been recorded; otherwise the time
        // of day is shown as HH:mm:ss.
        if (timestamp == 0) {
            updatedAtText.setText(R.string.no_update);
        } else {
            Date d = new Date();
            d.setTime(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            updatedAtText.setText(sdf.format(d));
        }
    }

    private void updateEnvUpdatedAt() {
        // Last change
        long timestamp = BallisticSettings.getEnvironmentUpdatedAt(context);
        // Same rule as updateUpdatedAt, for the last completed sensor sweep.
        if (timestamp == 0) {
            envUpdatedAtText.setText(R.string.no_update);
        } else {
            Date d = new Date();
            d.setTime(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            envUpdatedAtText.setText(sdf.format(d));
        }
    }

    /**
     * Saves values into settings.
     */
    private void saveValues() {
        // Any field whose text does not parse is saved as 0.0.
        double latitude = NumberFormats.parseDoubleOr(latitudeView.getValue(), 0.0);
        double longitude = NumberFormats.parseDoubleOr(longitudeView.getValue(), 0.0);
        double altitude = NumberFormats.parseDoubleOr(altitudeView.getValue(), 0.0);
        double pressure = NumberFormats.parseDoubleOr(pressureView.getValue(), 0.0);
        double temp = NumberFormats.parseDoubleOr(temperatureView.getValue(), 0.0);
        double windDir = NumberFormats.parseDoubleOr(windAngleView.getValue(), 0.0);
        double speed = NumberFormats.parseDoubleOr(windSpeedView.getValue(), 0.0);
        double humidity = NumberFormats.parseDoubleOr(humidityView.getValue(), 0.0);

        // Coordinates are stored as floats, so some precision beyond float is lost.
        BallisticSettings.setLatitude(context, (float) latitude);
        BallisticSettings.setLongitude(context, (float) longitude);
        // Values are read in the units currently displayed, so the metric flag and pressure unit
        // tell Atmosphere how to interpret them.
        Atmosphere current = new Atmosphere(altitude, pressure, temp, humidity, speed, windDir,
                UnitsSettings.isMetric(context), false, UnitsSettings.getPressureUnit(context));
        current.setWindSpeed(NumberFormats.parseDoubleOr(windSpeedView.getValue(), 0.0), context);
        Atmosphere.saveToSettings(context, current);
        // The parsed position, altitude included, is also handed to the environment manager.
        manager.getDeviceManager().getEnvManager().setDevicePosition(new GeoPosition(latitude, longitude, altitude));
    }

    @Override
    public void onResume() {
        // Values and ranges are reloaded because units or stored values may have changed while the
        // activity was paused.
        super.onResume();
        manager.setActivity(this);
        loadValues();
        setRanges(UnitsSettings.isMetric(context));
        manager.getDeviceManager().showAlertStack(this);
    }

    /**
     * Updates the pressure field with the standard pressure at the given altitude.
     *
     * @param altitude altitude
     */
    private void updateStdPressure(double altitude) {
        decimalFormat.applyLocalizedPattern("#.##");
        // Result comes back in the current pressure unit, ready to display with two fractional
        // digits.
        double pressure = Atmosphere.getStdPressureAtAlt(altitude, UnitsSettings.isMetric(context), UnitsSettings.getPressureUnit(context));
        pressureView.setValue(decimalFormat.format(pressure));
    }

    /**
     * Set ranges for input fields.
     */
    private void setRanges(boolean isMetric) {
        latitudeView.setRange(-90, 90);
        longitudeView.setRange(-180, 180);
        windAngleView.setRange(0, 360);
        humidityView.setRange(0, 100);
        // The bounds match across units: -40 °C equals -40 °F and 60 °C is 140 °F; altitude uses
        // about -1000 to 5000 m against -4000 to 15000 ft.
        if (isMetric) {
            temperatureView.setRange(-40, 60);
            altitudeView.setRange(-1000, 5000);
        } else {
            temperatureView.setRange(-40, 140);
            altitudeView.setRange(-4000, 15000);
        }
        // Wind speed is capped at 100 mph expressed in the chosen wind unit.
        windSpeedView.setRange(0, new Speed(100.0, SpeedUnit.MPH).getValue(UnitsSettings.getWindSpeedUnit(context)));
        // Pressure spans 15 to 40 inHg in the chosen unit, roughly 508 to 1355 in millibar.
        pressureView.setRange((new Pressure(15.0, PressureUnit.inHg).getValue(UnitsSettings.getPressureUnit(context))), (new Pressure(40.0,
                PressureUnit.inHg)
                .getValue(UnitsSettings.getPressureUnit(context))));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each header flips its own checked state and expands or collapses the matching section.
        if (id == locationToggle.getId()) {
            locationToggle.setChecked(locationToggle.isChecked() ? false : true);
            if (locationToggle.isChecked()) {
                ViewAnimations.expand(locationLayout);
            } else {
                ViewAnimations.collapse(locationLayout);
            }

        } else if (id == weatherToggle.getId()) {
            weatherToggle.setChecked(weatherToggle.isChecked() ? false : true);
            if (weatherToggle.isChecked()) {
                ViewAnimations.expand(weatherLayout);
            } else {
                ViewAnimations.collapse(weatherLayout);
            }

        } else if (id == windToggle.getId()) {
            windToggle.setChecked(windToggle.isChecked() ? false : true);
            if (windToggle.isChecked()) {
                ViewAnimations.expand(windLayout);
            } else {
                ViewAnimations.collapse(windLayout);
            }

        }
    }

    @Override
    public void onValueChanged(String value, boolean error, String errorMessage, View view) {
        int id = view.getId();
        // Invalid input only shows the message; nothing is recalculated.
        if (error) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        } else if (id == altitudeView.getId()) {
            // An altitude edit recomputes pressure only while standard weather is selected.
            if (stdWeatherAtAltCheckBox.isChecked()) {
                updateStdPressure(NumberFormats.parseDoubleOr(value, 0.0));
            }
        }
    }

    /**
     * Empty body replaces the default back handling, so back presses reaching this activity do
     * nothing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Saves first so the menu dialog works from the current field values, and reloads them
            // when it is dismissed.
            saveValues();
            dialog = new MenuDialog(this, false, false, true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadValues();
                }
            });
            dialog.show();
            // Other
        } else {
            // Keys other than menu keep the default handling and its return value.
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Refreshes the location values from settings.
     */
    public void refreshAltitude() {
        // Same formatting as loadValues but limited to coordinates, altitude and the location
        // timestamp.
        decimalFormat.applyLocalizedPattern("#.#####");
        latitudeView.setValue("" + decimalFormat.format(BallisticSettings.getLatitude(context)));
        longitudeView.setValue("" + decimalFormat.format(BallisticSettings.getLongitude(context)));
        decimalFormat.applyLocalizedPattern("#.##");
        Atmosphere atm = Atmosphere.loadFromSettings(context);
        // Local copy read fresh from settings; it does not update the metric field.
        boolean metric = UnitsSettings.isMetric(context);
        altitudeView.setValue("" + Math.round((atm.getAltitude(metric))));
        altitudeView.setUnit(atm.getAltitudeUnit(metric));
        if (stdWeatherAtAltCheckBox.isChecked()) {
            updateStdPressure(NumberFormats.parseDoubleOr(altitudeView.getValue(), 0.0));
        }
        updateUpdatedAt();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_PRESSURE) {
            // Android reports pressure in hPa, numerically equal to millibar, and it is converted
            // to the unit loaded by loadValues.
            float p = event.values[0];
            ALog.verbose(TAG, "AtmActivity.onSensorChanged: Pressure: %fmBar", p);
            double rawPressure = new Pressure(p, PressureUnit.mBAR).getValue(pressureUnit);
            decimalFormat.applyLocalizedPattern("#.##");
            pressureView.setValue(decimalFormat.format(rawPressure));
            receivedSensors |= 4;
        }

        if (type == Sensor.TYPE_RELATIVE_HUMIDITY) {
            float h = event.values[0];
            ALog.verbose(TAG, "AtmActivity.onSensorChanged: Humidity: %f%%", h);
            // Humidity and temperature are truncated by the int cast rather than rounded.
            humidityView.setValue(String.format("%d", (int) h));
            receivedSensors |= 2;
        }

        if (type == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            float t = event.values[0];
            ALog.verbose(TAG, "AtmActivity.onSensorChanged: Temperature: %fC", t);
            double temp = t;
            if (!metric) {
                // The sensor reports Celsius, e.g. 21.7 °C becomes 71.06 °F and is shown as "71".
                temp = new Temperature(t, TemperatureUnit.CELSIUS).getValue(TemperatureUnit.FAHRENHEIT);
            }
            temperatureView.setValue(String.format("%d", (int) temp));
            receivedSensors |= 1;
        }
        // Example: availableSensors 6 (humidity and pressure); after one pressure and one humidity
        // event receivedSensors is 6, so the sweep ends.
        if ((receivedSensors == availableSensors)) {
            // All sensors delivered readings. Sweep is complete
            BallisticSettings.setEnvironmentUpdatedAt(this, System.currentTimeMillis());
            updateEnvUpdatedAt();
            // Unchecking runs the box's listener, which stores the setting and unregisters the
            // sensors.
            envSensorCheckBox.setChecked(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
