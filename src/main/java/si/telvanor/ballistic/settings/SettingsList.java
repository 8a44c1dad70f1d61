/*
 * Shows the top-level settings menu as a list of eight titles read from string resources. Tapping
 * a row opens the matching settings activity, or the About dialog for the last row. Each lifecycle
 * step logs a random per-instance id, and the class keeps the Core's current activity pointed at
 * this screen while it is resumed. On resume it reapplies the configured language locale through
 * LocaleSwitcher.
 */
package si.telvanor.ballistic.settings;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;
import java.util.Random;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.dialogs.AboutDialog;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.LocaleSwitcher;
import si.telvanor.ballistic.lite.R;

/**
 * The Class SettingsList.
 */
public class SettingsList extends ListActivity {

    /** The tag. */
    private final static String TAG = SettingsList.class.getName();
	
    /**
     * A random id that appears in hex in the lifecycle logs, so separate instances can be told
     * apart.
     */
    private int instanceId = new Random().nextInt();

	private Core controller;

	/**
	 * The locale last applied, passed to LocaleSwitcher as the current locale on each resume.
	 */
	private Locale locale;

	
	@Override
	protected void onStart() {
		super.onStart();

		ALog.verbose(TAG, "SettingsList.onStart: ID 0x%08x", instanceId);
	}

	@Override
    protected void onResume() {
        super.onResume();

        ALog.verbose(TAG, "SettingsList.onResume: ID 0x%08x", instanceId);
        // Set before the locale updater runs, because the runnable reads the activity back from
        // the Core. onResume is on the UI thread, so runOnUiThread runs it at once.
        controller.setActivity(this);
        runOnUiThread(localeUpdater);
    }

	// Applies the configured language locale to the current activity.
	Runnable localeUpdater= new Runnable() {
		@Override
		public void run() {
			Activity activity = controller.getActivity();
			// Applies the language chosen in display settings, then records the app locale
			// LocaleSwitcher reports as the new baseline.
			Locale lang = DisplaySettings.getLanguageLocale(activity);
			LocaleSwitcher.switchLocale(activity, locale, lang);
			locale = LocaleSwitcher.getAppLocale();
		}
	};

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALog.verbose(TAG, "SettingsList.onCreate: ID 0x%08x", instanceId);

		locale = DisplaySettings.getLanguageLocale(this);
		// On creation the saved locale is passed as both the current and the target locale.
		LocaleSwitcher.switchLocale(this, locale, locale);

		String units=getResources().getString(R.string.units_settings_short_title);
		String calcs=getResources().getString(R.string.calc_settings_short_title);
		String st=getResources().getString(R.string.st_settings_short_title);
		String logs=getResources().getString(R.string.log_settings_short_title);
		String about_app=getResources().getString(R.string.about_settings_title);
        // The order of these titles must match the switch positions 0 to 7 in the click handler
        // below.
        String[] values = { units, calcs, st, logs,
            getResources().getString(R.string.kestrel_settings_title),
            getResources().getString(R.string.display_settings_title),
            getResources().getString(R.string.settings_item_devices_title),
            about_app
        };
		ListView listView = getListView();
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
				values);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
				Intent i = null;
				// The position is the row index in values. Any other index does nothing.
				switch (position) {
				case 0:
                    i = new Intent(SettingsList.this, UnitsSettings.class);
                    startActivity(i);
					break;
				case 1:
                    i = new Intent(SettingsList.this, CalculationSettings.class);
                    startActivity(i);
					break;
				case 2:
                    i = new Intent(SettingsList.this, SolutionTableSettings.class);
                    startActivity(i);
					break;
				case 3:
                    i = new Intent(SettingsList.this, LogSettings.class);
                    startActivity(i);
					break;
				case 4:
                    i = new Intent(SettingsList.this, KestrelSettings.class);
                    startActivity(i);
					break;
				case 5:
                    i = new Intent(SettingsList.this, DisplaySettings.class);
                    startActivity(i);
                    break;
                case 6:
                    i = new Intent(SettingsList.this, LrfSettings.class);
                    startActivity(i);
                    break;
				case 7:
                    // About.
                    AboutDialog dialog = new AboutDialog(SettingsList.this);
                    dialog.show();
					break;
				default:
					break;
				}
			}
		});
		// Core is initialized lazily here if no earlier activity has done so.
		this.controller = Core.getInstance();
		 if (!controller.isReady()) {
	            controller.init(this);
	            
	        }
	        controller.setActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ALog.verbose(TAG, "SettingsList.onPause: ID 0x%08x", instanceId);
		// Clearing the current activity stops Core users from targeting this screen while it is in
		// the background.
		controller.setActivity(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ALog.verbose(TAG, "SettingsList.onDestroy: ID 0x%08x", instanceId);
	}
	
}
