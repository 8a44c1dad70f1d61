/*
 * Exposes three boolean calculation switches (atmospheric, spin-drift and Coriolis correction) as
 * static readers over the default shared preferences, and shows the screen that edits them from an
 * XML resource. Each reader falls back to true when its key has never been stored.
 */
package si.telvanor.ballistic.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import si.telvanor.ballistic.lite.R;

public class CalculationSettings extends PreferenceActivity {

	private static String atmCorrectionKey  = "atm_correction";
	private static boolean atmCorrectionDefault = true;
	public static boolean isAtmCorrectionEnabled(final Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(atmCorrectionKey, atmCorrectionDefault);
	}
	
	private static String spinDriftCorrectionKey  = "spin_drift_correction";
	private static boolean spinDriftCorrectionDefault = true;
	public static boolean isSpinDriftCorrectionEnabled(final Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(spinDriftCorrectionKey, spinDriftCorrectionDefault);
	}
	
	private static String coriolisCorrectionKey  = "coriolis_correction";
	private static boolean coriolisCorrectionDefault = true;
	public static boolean isCoriolisCorrectionEnabled(final Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(coriolisCorrectionKey, coriolisCorrectionDefault);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With readAgain false, the XML defaults are written only on the first run, so later
		// visits keep the user's edits; it runs before the preferences are inflated.
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.calc_settings, false);
		addPreferencesFromResource(R.xml.calc_settings);
	}
}
