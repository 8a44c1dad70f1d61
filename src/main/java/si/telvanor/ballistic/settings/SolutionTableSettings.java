/*
 * Presents list settings for the solution table's step size and minimum and maximum range, and
 * keeps each summary showing the chosen entry's label. Static getters let other code read the
 * stored strings as ints. A maximum range equal to a special resource string maps to 6000.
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

public class SolutionTableSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, XML defaults are written only once.
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.st_settings, false);

		addPreferencesFromResource(R.xml.st_settings);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		updateSummary("st_step_size");
		updateSummary("st_min_range");
		updateSummary("st_max_range");
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy(), pairing with the registration in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.compareTo("st_step_size") == 0)
			updateSummary(key);
		else if (key.compareTo("st_min_range") == 0)
			updateSummary(key);
		else if (key.compareTo("st_max_range") == 0)
			updateSummary(key);
	}

	private void updateSummary(String key) {
		Preference dialogPref = findPreference(key);
		// The cast assumes each key belongs to a ListPreference.
		dialogPref.setSummary(((ListPreference) dialogPref).getEntry());
	}

	public static int getMaxRange(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String maxRangeStr = prefs.getString("st_max_range", "1000");
		String maximumStr = context.getResources().getString(R.string.array_max_range_max);
		int finalMax;
		// A stored value that equals the array_max_range_max resource string after trimming
		// returns 6000. Any other value, such as the default "1000", is parsed as an int.
		if (maxRangeStr.trim().compareTo(maximumStr) == 0)
			finalMax = 6000;
		else
			finalMax = Integer.parseInt(maxRangeStr);
		return finalMax;
	}

	public static int getStepSize(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.parseInt throws if the stored string is not numeric.
		return Integer.parseInt(prefs.getString("st_step_size", "50"));
	}

	public static int getMinRange(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("st_min_range", "100"));
	}

	public static String getColumns(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is a pipe-separated list of seven column indices, 0 through 6.
		return prefs.getString("solution_table_columns", "0|1|2|3|4|5|6");
	}
}
