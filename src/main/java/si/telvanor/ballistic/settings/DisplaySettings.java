/*
 * Holds the keep-screen-on and language display preferences and the screen that edits them. Static
 * readers turn stored values into a flag or a Locale, and an empty or "sys" language keeps the
 * current locale from LocaleSwitcher. While the screen is resumed it listens for preference
 * changes. When the language resolves to a locale other than the app locale captured at resume, it
 * shows a non-cancelable dialog whose only button cleans up the core and restarts the process.
 */
package si.telvanor.ballistic.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Random;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.utils.ProcessPhoenix;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.LocaleSwitcher;

public class DisplaySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = DisplaySettings.class.getName();
	/**
	 * Random per-instance value that only tags the lifecycle log lines, so separate instances of
	 * the screen can be told apart.
	 */
	private int ID = (new Random()).nextInt();
	
	public static String keepScreenOnKey = "keep_screen_on";
    private static boolean keepScreenOnDefault = true;
    public static boolean isKeepScreenOn(final Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(keepScreenOnKey, keepScreenOnDefault);
	}
    public static String languageKey = "language";
    private static String defaultLanguage = "en-US";
	static public Locale getLanguageLocale(Context context) {
		// An unset language yields an empty string here, which localeFromSetting maps to the
		// current locale.
		String str = PreferenceManager.getDefaultSharedPreferences(context).getString(DisplaySettings.languageKey, "");
		return localeFromSetting(str);
	}
	static private Locale localeFromSetting(String settingVal) {
		Locale locale;
		locale = LocaleSwitcher.getCurrentLocale();

		if (!TextUtils.isEmpty(settingVal)) {
			// Any other non-empty value is handed to LocaleSwitcher.parseLocale, while "sys" keeps
			// the current locale.
			if (!settingVal.equals("sys"))
				locale = LocaleSwitcher.parseLocale(settingVal);
		}
		return locale;
	}

    private Locale currentLocale; // app locale when the screen was resumed

	@Override
	protected void onResume() {
	    super.onResume();
	    ALog.verbose(TAG, "DisplaySettings.onResume: ID 0x%08x", ID);
	    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	    
	    // Captured on each resume as the baseline that a language change is compared against; the
	    // listener is active only between resume and pause, so it is set whenever a change
	    // arrives.
	    currentLocale = LocaleSwitcher.getAppLocale();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    ALog.verbose(TAG, "DisplaySettings.onPause: ID 0x%08x", ID);
	    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    ALog.verbose(TAG, "DisplaySettings.onCreate: ID 0x%08x", ID);
	    
	    PreferenceManager.setDefaultValues(getBaseContext(), R.xml.display_settings, false);
	    addPreferencesFromResource(R.xml.display_settings);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ALog.verbose(TAG, "DisplaySettings.onDestroy: ID 0x%08x", ID);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ALog.verbose(TAG, "DisplaySettings.onStart: ID 0x%08x", ID);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (languageKey.equals(key)) {
			Locale newLocale = localeFromSetting(sharedPreferences.getString(languageKey, ""));

			// Only a change that resolves to a locale other than the one captured in onResume
			// prompts a restart, and reselecting an equal locale does nothing.
			if (!currentLocale.equals(newLocale)) {
				showRestartDialog(this);
			}
		}
	}

	// Dialog
	protected void showRestartDialog(final Activity activity) {
		ALog.info(TAG, "DisplaySettings.showRestartAlertDialog:");
		AlertDialog.Builder builder;
		// The holo dark theme constructor needs API 11, so older devices use the default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int btn) {
				Core.getInstance().cleanup(true);
				ProcessPhoenix.restart(activity);
			}
		};

		builder.setMessage("The application needs to be restarted to properly apply the new language setting.");
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, btnListener);
		builder.create().show();
	}
}
