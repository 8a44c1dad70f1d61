/*
 * Reads and edits the Kestrel-related preferences: units, refresh rate, which values to use and
 * dynamic update. Static readers serve other code. The screen keeps the summaries of the units and
 * refresh-rate lists showing their selected entries, and it listens for changes from creation
 * until destruction.
 */
package si.telvanor.ballistic.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import si.telvanor.ballistic.lite.R;

public class KestrelSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    private static String unitsKey = "kestrel_units";
    private static String defaultUnits = "1";
	public static boolean isNonDefaultUnits(final Context ctx) {
		// True when the stored units choice is anything other than "1"; an unset key counts as the
		// default.
		return !PreferenceManager.getDefaultSharedPreferences(ctx).getString(unitsKey, defaultUnits).equals(defaultUnits);
	}

    private static String refreshRateKey = "kestrel_refresh_rate";
    private static String defaultRefreshRate = "1";
    public static int getRefreshRateMillis(final Context ctx) {
    	String s = PreferenceManager.getDefaultSharedPreferences(ctx)
    			.getString(refreshRateKey, defaultRefreshRate);
    	int rr = 5000;
    	try {
			// The stored seconds are scaled to milliseconds, so "1" gives 1000; a value that does
			// not parse leaves rr at 5000.
			rr = Integer.parseInt(s)* 1000;
		} catch (Exception ignored) {
		}
        return rr;
    }

    private static String valuesKey = "kestrel_values";
    private static String defaultValues = "0|1|2|3|4|5|6";
	public static String getKestrelValues(final Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(valuesKey, defaultValues);
	}

	private static String dynUpdateKey = "kestrel_dyn_update";
    private static boolean defaultDynUpdate = false;
	public static boolean isDynUpdateEnabled(final Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(dynUpdateKey, defaultDynUpdate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.kestrel_settings, false);
		addPreferencesFromResource(R.xml.kestrel_settings);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		// Summaries are filled once here because the listener reports only later changes.
		updateSummary(unitsKey);
		updateSummary(refreshRateKey);

	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//refresh summary
		if (key.compareTo(refreshRateKey) == 0) {
			updateSummary(key);
		} else
			if (key.compareTo(unitsKey) == 0) {
				updateSummary(key);
			}
	}

	private void updateSummary(String key) {
		Preference pref = findPreference(key);
		// Only called with the units and refresh-rate keys, and the cast expects each to be a
		// ListPreference in the inflated XML.
		ListPreference listPreference = (ListPreference) pref;
		pref.setSummary(listPreference.getEntry());
	}

}
