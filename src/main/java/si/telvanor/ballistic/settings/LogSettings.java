/*
 * Edits the log grouping choice and exposes it as an int to other code. The screen listens for
 * preference changes for its whole lifetime and refreshes the group-logs list summary to show the
 * selected entry.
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

public class LogSettings extends PreferenceActivity 
				implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static String groupLogsKey = "group_logs";
    private static String defaultGroupLogs = "0";
    public static int getGroupLogs(final Context ctx)  {
        // The stored string is parsed as an int, so an unset key yields 0, and a non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt
                (PreferenceManager.getDefaultSharedPreferences
                        (ctx).getString(groupLogsKey, defaultGroupLogs));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.log_settings, false);
		addPreferencesFromResource(R.xml.log_settings);
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this);
        // Sets the initial summary, since the listener only sees later changes.
        updateSummary(groupLogsKey);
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
		if(key.compareTo(groupLogsKey) == 0) {
    		updateSummary(key);
        }
	}

    private void updateSummary(String key) {
        Preference pref = findPreference(key);
        ListPreference listPref = (ListPreference)pref;
        pref.setSummary(listPref.getEntry());
    }
}
