/*
 * Shows a preference screen for unit choices and gives static readers that turn the stored list
 * values into unit enums or display names. onCreate loads the units_settings XML and registers the
 * activity as a change listener, and onDestroy unregisters it. When one of the five unit keys
 * changes, that list's summary is refreshed from its selected entry. The static getters read the
 * same default SharedPreferences from any Context and fall back to fixed strings when nothing is
 * stored.
 */
package si.telvanor.ballistic.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.a.a.units.WeightUnit;
import si.telvanor.ballistic.lite.R;

public class UnitsSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static String measurementUnitKey = "measurment_unit";
	private static String defaultMeasurementUnit = "Metric";

	private static String pressureUnitKey = "pressure_unit";
	private static String defaultPressureUnit = "mmHg";
	
	private static String windSpeedUnitKey = "wind_speed_unit";
	private static String defaultWindSpeedUnit = "0";
	
	private static String weightUnitKey = "weight_unit";
	private static String defaultWeightUnit = "0";
	
	private static String displayResultUnitKey = "display_result_unit";
	private static String defaultDisplayResultUnit = "0";		
	
	public static String getMeasurementUnit(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				measurementUnitKey, defaultMeasurementUnit);
	}

	public static PressureUnit getPressureUnit(Context c) {
		String unit = PreferenceManager.getDefaultSharedPreferences(c)
				.getString(pressureUnitKey, defaultPressureUnit);
		// A missing key yields mmHg, but any unrecognised stored string maps to inHg.
		return unit.equals("mmHg") ? PressureUnit.mmHg
				: unit.equals("inHg") ? PressureUnit.inHg : unit.equals("Pa") ? PressureUnit.PA
						: unit.equals("hPa") ? PressureUnit.hPA 
								: unit.equals("mBar") ? PressureUnit.mBAR
										: PressureUnit.inHg;
	}

	public static String getPressureUnitName(Context c) {
		String unit = PreferenceManager.getDefaultSharedPreferences(c)
				.getString(pressureUnitKey, defaultPressureUnit);
		// Gives the label for the same mapping as getPressureUnit, so for example a stored "Pa" is
		// shown as "PA".
		return unit.equals("mmHg") ? "mmHg" : unit.equals("inHg") ? "inHg" : unit
				.equals("Pa") ? "PA" : unit.equals("hPa") ? "hPA" : unit.equals("mBar") ? "mBAR" : "inHg";
	}

	public static boolean isMetric(Context c) {
		return getMeasurementUnit(c).equals("Metric");
	}
	
	public static SpeedUnit getWindSpeedUnit(Context c) {
		String unit = PreferenceManager.getDefaultSharedPreferences(c)
				.getString(windSpeedUnitKey, defaultWindSpeedUnit);
		// Only "1" selects the smaller unit, m/s or fps. Every other value, including the default
		// "0", selects km/h or mph, and isMetric decides between metric and imperial.
		return unit.equals("1") ? isMetric(c) ? SpeedUnit.MS : SpeedUnit.FPS
				: isMetric(c) ? SpeedUnit.KMH : SpeedUnit.MPH;
	}
	
	public static String getWindSpeedUnitName(Context c) {
		String unit = PreferenceManager.getDefaultSharedPreferences(c)
				.getString(windSpeedUnitKey, defaultWindSpeedUnit);
		return unit.equals("1") ? isMetric(c) ? "m/s" : "fps"
				: isMetric(c) ? "km/h" : "mph";		
	}
	
	public static WeightUnit getWeightUnit(Context c) {
		String unit = PreferenceManager.getDefaultSharedPreferences(c)
				.getString(weightUnitKey, defaultWeightUnit);
		// "0", or no stored value, means grain, and any other string means gram.
		return unit.equals(defaultWeightUnit) ? WeightUnit.GRAIN 
				: WeightUnit.GRAM;
	}
	
	public static boolean isDefaultDisplayResult(Context c) {
		String unit = PreferenceManager.getDefaultSharedPreferences(c)
				.getString(displayResultUnitKey, defaultDisplayResultUnit);
		// Returns true both when "0" is stored and when the key is absent.
		return unit.equals(defaultDisplayResultUnit);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the XML defaults are applied only the first time, so user choices
		// are not overwritten. After that, the static getters' fallbacks apply only to keys the
		// XML does not define.
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.units_settings, false);
		addPreferencesFromResource(R.xml.units_settings);

		// Registering before the summaries are filled means later edits on this screen refresh
		// them through onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		updateSummary(measurementUnitKey);
		updateSummary(pressureUnitKey);
		updateSummary(windSpeedUnitKey);
		updateSummary(weightUnitKey);
		updateSummary(displayResultUnitKey);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener registered in onCreate, so the preferences no longer call back
		// into a destroyed activity.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only the five unit keys refresh a summary, and changes to any other key are ignored.
		if (key.compareTo(measurementUnitKey) == 0) {
			updateSummary(key);
		} else if (key.compareTo(pressureUnitKey) == 0) {
			updateSummary(key);
		} else if (key.compareTo(windSpeedUnitKey) == 0) {
			updateSummary(key);
		} else if (key.compareTo(weightUnitKey) == 0) {
			updateSummary(key);
		} else if (key.compareTo(displayResultUnitKey) == 0) {
			updateSummary(key);
		}
	}

	private void updateSummary(String key) {
		// Each key must be declared as a ListPreference in units_settings, because findPreference
		// returns null for an absent key and the cast needs a list preference.
		Preference mPreference = findPreference(key);
		mPreference.setSummary(((ListPreference) mPreference).getEntry());
	}
}
