/*
 * Hosts the tabbed main screen of a ballistic calculator, with four child activities for
 * calculation, atmosphere, weapons and log. Startup may show a splash dialog, initialises the
 * shared Core, and handles any launching Uri: a menu-mode setting link or a text file of weapon
 * and ammo records. Imported lines are written to the database on a background task, and onPause
 * then finishes the activity. While resumed, GPS fixes are saved to BallisticSettings and pushed
 * to the visible tab and the core. A preference listener applies the keep-screen-on setting at
 * once.
 */
package si.telvanor.ballistic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import si.telvanor.a.a.crash.ExceptionHandler;
import si.telvanor.bt.log.ALog;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.util.FileSystem;
import si.telvanor.ballistic.config.AppConfig;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.dialogs.AboutDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.DisplaySettings;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.Weapon;

public class MainActivity extends TabActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String logTag = MainActivity.class.getName();
	
	private Core core;
	/**
	 * A weight of 0.25 on each of the four tab indicators makes them share the tab bar width
	 * equally.
	 */
	private static final LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams
    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
	/**
	 * Reused as a scratch reference, both while building the tabs and in clearTabSelection.
	 */
	private View tabView;
	private LocationManager locationManager;
	/**
	 * Set once an import task has been started; onPause then finishes this activity rather than
	 * leaving it open behind the import.
	 */
	private boolean importPending = false;
	
	protected Button settingsButton;
	protected RelativeLayout titleBar;
    protected Dialog splashDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(BallisticApplication.showSplashScreen){
			showSplashScreen();					// Show splash screen
		}

		// Core is a shared instance, so it is initialised only if it is not ready yet, for example
		// on first launch.
		this.core = Core.getInstance();
		if(!core.isReady()){
			this.core.init((Context) this);							// Initialize core objects
		}
		initCrashReporter();
		setContentView(R.layout.activity_main);
		// The launching intent is handled before the menu mode is read below, so a menu_mode
		// passed in the Uri can already affect the title bar on this start.
		handleIntent(getIntent());
	
		// Show/Hide title
		int appMenuMode = core.getAppConfig().getMenuMode();// Determine if "Menu" button on the title bar is always visible or hidden.
		// Mode 0 hides the title bar only when the device has a hardware menu key, and mode 1
		// always hides it; any other value shows the bar with a settings button.
		if((appMenuMode == 0 &&hasPermanentMenuKey()) || 
			appMenuMode == 1){
	        titleBar = (RelativeLayout)findViewById(R.id.titleBar);
	        titleBar.setVisibility(View.GONE);
		}else{
			settingsButton = (Button)findViewById(R.id.settingsButton);			
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The settings button sends a MENU key-up event, so it opens the same options
					// menu as a hardware menu key.
					MainActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
				}
			});
		}
		
		initTabs();
		
    	// Registered here and unregistered in onDestroy, so keep-screen-on changes apply while
    	// this activity exists.
    	PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}	
	
    private void handleIntent(Intent intent) {
    	Uri uri = intent.getData();
		if(uri != null){
			// Extract action and scheme
			String action = intent.getAction();
			String scheme = uri.getScheme();
			String host = uri.getHost();
			ALog.verbose(logTag, "MainActivity.handleIntent: Action: %s, Scheme: %s, Host: %s", action, scheme, host);
			
			// Process intent and then clear data
			intent.setData(null);
			// Only the sc or http schemes on the two listed hosts are treated as setting links;
			// any other Uri goes to the importer, which reads only content Uris and gives an empty
			// list otherwise.
			if(("sc".equals(scheme) || "http".equals(scheme)) && 
					("vendor.example".equals(host) || "sc.vendor.example".equals(host))){
				this.processHttpIntent(uri);
			}else{
				// Otherwise treat as import data
				try{
					// Read lines from Uri
					ArrayList<String> lines = readImportData(uri);
					// Import
					ImportDataTask idt = new ImportDataTask(this.getApplicationContext(), lines);
					idt.execute();
					importPending = true;						// Processed import data intent

				}catch(Exception ex){
					ALog.error(logTag, "MainActivity.handleIntent:", ex, true);
				}
			}
		}
    }
    
    /**
     * Returns true only when the query holds a menu_mode that parses as an integer. For example,
     * menu_mode=1 stores mode 1 and returns true, while menu_mode=abc or a missing parameter
     * returns false and leaves the mode unchanged.
     */
    private boolean processHttpIntent(Uri uri){
    	boolean result = false;
    	String query = uri.getQuery();
    	if(query == null){
    		ALog.warn(logTag, "MainActivity.processHttpIntent: Query is NULL. Unable to process Uri: %s.", uri);
    	}else{
    		String host = uri.getHost();
    		if(TextUtils.isEmpty(host)){
    			ALog.warn(logTag, "MainActivity.processHttpIntent: Host is NULL. Unable to process Uri: %s.", uri);
    		}else{
    			ALog.verbose(logTag, "MainActivity.processHttpIntent: %s query: %s", uri.getScheme(), query);    			
    			result = true;
    	    	// Process Host
    			if(host.equals("vendor.example") || host.equals("sc.vendor.example")){
    				String strMenuMode = uri.getQueryParameter("menu_mode");
    				if(!TextUtils.isEmpty(strMenuMode)){
    					AppConfig appConfig = Core.getInstance().getAppConfig();
    					try{
    						appConfig.setMenuMode(Integer.parseInt(strMenuMode));
    					}catch(NumberFormatException nfe){
    						ALog.warn(logTag, "MainActivity.processHttpIntent: Failed to parse menu_mode: %s", strMenuMode);
    						result = false;
    					}
    				}else{
    					result = false;
    				}
    			}
    		}
    	}
    	return result;
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale deflocale = Locale.getDefault();
        ALog.verbose(logTag, "MainActivity.onConfigurationChanged: Current Default Locale: %s", deflocale);
        
        // Core tracks whichever child activity is active, and only the calculator tab is told to
        // remember its layout on a configuration change.
        Activity act = core.getActivity();			// Obtain current active activity
        if(act instanceof CalcActivity){
        	((CalcActivity)act).rememberLayout();
        }
    }
    
	@Override
	public void onResume(){
		super.onResume();
        if(DisplaySettings.isKeepScreenOn(getApplicationContext())){
        	keepScreenOn();
        }
        
        // GPS services - Stop or Enable -if enabled to obtain location
        BallisticSettings.isLocationCb(this.getApplicationContext());
		// Location updates run only while the activity is resumed and the location setting is on;
		// onPause always stops them.
		if(BallisticSettings.isLocationCb(this.getApplicationContext())){
			startLocationUpdates();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
        if(DisplaySettings.isKeepScreenOn(getApplicationContext())){
        	allowScreenOff();
        }
        // GPS Location services
		stopLocationUpdates();
		// After an import has been started, leaving the screen finishes the activity.
		if(importPending){
			finish();
		}
	}

	/**
	 * Initialize component that catches Exceptions and Errors,
	 * then logs it to the device.
	 */
	private void initCrashReporter(){
		String baseDir = FileSystem.getCurrDataDir();	// Get base directory
		
	    // Crash dumps are written under a Vendor/crashdump folder inside the current data
	    // directory.
	    String filePath = FileSystem.buildPath(baseDir, "Vendor", "/crashdump/");
	    ExceptionHandler.register(this, filePath);
	}
	
	/**
	 * Initialize default tab views (CalcActivity, AtmActivity, WpnActivity, LogActivity)
	 */
	private void initTabs(){
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		TabHost tabHost = getTabHost();
		
		// Each of the four tabs gets its own inflated indicator. The tab order here, calc, atm,
		// wpn and log, gives the indices 0 to 3 used by the tab listener and the location
		// listener.
		tabView = inflater.inflate(R.layout.view_tab, tabHost.getTabWidget(), false);
		tabView.setLayoutParams(tabLayoutParams);
		((TextView)tabView.findViewById(R.id.tabLabel)).setText(R.string.tab_cal);
		((TextView)tabView.findViewById(R.id.tabSelectedDivider)).setVisibility(View.VISIBLE);
		Intent calcActivity = new Intent(this, CalcActivity.class);
		tabHost.addTab(tabHost.newTabSpec("calc").setIndicator(tabView).setContent(calcActivity));

		tabView = inflater.inflate(R.layout.view_tab, tabHost.getTabWidget(), false);
		tabView.setLayoutParams(tabLayoutParams);
		((TextView)tabView.findViewById(R.id.tabLabel)).setText(R.string.tab_env);		
		Intent atmActivity = new Intent(this, AtmActivity.class);
		tabHost.addTab(tabHost.newTabSpec("atm").setIndicator(tabView).setContent(atmActivity));
		
		tabView = inflater.inflate(R.layout.view_tab, tabHost.getTabWidget(), false);
		tabView.setLayoutParams(tabLayoutParams);
		((TextView)tabView.findViewById(R.id.tabLabel)).setText(R.string.tab_wpn);		
		Intent wpnActivity = new Intent(this, WpnActivity.class);
		tabHost.addTab(tabHost.newTabSpec("wpn").setIndicator(tabView).setContent(wpnActivity));
					
		tabView = inflater.inflate(R.layout.view_tab, tabHost.getTabWidget(), false);
		tabView.setLayoutParams(tabLayoutParams);
		((TextView)tabView.findViewById(R.id.tabLabel)).setText(R.string.tab_log);		
		Intent logActivity = new Intent(this, LogActivity.class);
		tabHost.addTab(tabHost.newTabSpec("log").setIndicator(tabView).setContent(logActivity));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Every divider is hidden first, and then only the one at the chosen tab's index
				// is shown again. An unknown tab id leaves all dividers hidden.
				clearTabSelection();
				View v = null;
				if(tabId.equals("calc")){
					v = getTabWidget().getChildAt(0);
				}else if(tabId.equals("atm")){
					v = getTabWidget().getChildAt(1);
				}else if(tabId.equals("wpn")){
					v = getTabWidget().getChildAt(2);					
				}else if(tabId.equals("log")){
					v = getTabWidget().getChildAt(3);
				}else{
					return;
				}
				v.findViewById(R.id.tabSelectedDivider).setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Clears selection on tabs.
	 */
	private void clearTabSelection(){		
		for(int i = 0; i < getTabWidget().getChildCount(); ++i){
			tabView = getTabWidget().getChildAt(i);
			tabView.findViewById(R.id.tabSelectedDivider).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Removes the Dialog that displays the splash screen
	 */
	protected void removeSplashScreen() {
		try{
			if (splashDialog != null) {
				splashDialog.dismiss();
				splashDialog = null;
			}
			
			// Testing/time limited release
			if(BallisticApplication.timeLimited){
				Calendar now = new GregorianCalendar();
				if(now.after(BallisticApplication.expiryDate)){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.time_limited));
					builder.setCancelable(false);
					builder.setPositiveButton(getResources().getString(R.string.options_menu_exit), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) { 
							core.cleanup(true);				// Exit from application
		            		System.exit(0);					// Force full exit
			            	dialog.cancel();			
		            	} 
		            }); 
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			}else if(((BallisticApplication)getApplication()).isLiteVersion()){
				AboutDialog aboutActivity = new AboutDialog(this);		// Show About screen
				Window aboutWindow = aboutActivity.getWindow();
	            if(aboutWindow != null){
	            	aboutWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	            }else{
	            	ALog.warn(logTag, "MainActivity.removeSplashScreen: Failed to obtain Window.");
	            }
	            aboutActivity.show();
			}
			
		}catch(Exception  ex) {
			ALog.error(logTag, "MainActivity.removeSplashScreen:", ex, true);
		} 
	}

	/**
	 * Shows the splash screen over the full Activity
	 */
	@SuppressWarnings("deprecation")
	protected void showSplashScreen() {
		splashDialog = new Dialog(this, R.style.SplashScreen);
		// Falls back to the bare label when the package name cannot be found or versionName is
		// null. The text gets an _TL suffix in time-limited builds.
		String version = "Version: ";
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if(versionName != null){
				version = "Version: " + versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(((BallisticApplication)getApplication()).isLiteVersion()){
			splashDialog.setContentView(R.layout.splash_screen);
		}else{
			splashDialog.setContentView(R.layout.splash_screen_pro);
		}
		if(BallisticApplication.timeLimited){
			((TextView)splashDialog.findViewById(R.id.splashVersionTV)).setText(version+"_TL");
		}else{
			((TextView)splashDialog.findViewById(R.id.splashVersionTV)).setText(version);
		}
		splashDialog.setCancelable(false);
		splashDialog.show();
		
		// The runnable is posted to the main thread and closes the splash dialog two seconds after
		// it is shown.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				removeSplashScreen();
			}
		}, 2000);
	}
	
	private ArrayList<String> readImportData(Uri uri){
		String scheme = uri.getScheme();
		ArrayList<String> obj = new ArrayList<String>();
    	// Only content Uris are read. For any other scheme the method returns an empty list, which
    	// the import task then reports as a failed import.
    	boolean gotBytes = "content".equals(scheme);
		try{
			InputStream fileInputStream = null;
			if(gotBytes){
				fileInputStream = getApplicationContext().getContentResolver().openInputStream(uri);
				if(fileInputStream != null){
					try{
						// Read data line by line
						BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
						String tmp;
						while((tmp = reader.readLine()) != null){
							obj.add(tmp);
						}
					}finally{
						fileInputStream.close();
					}
				}
			}			
		}catch(Exception ex){
			ALog.error(logTag, "MainActivity.readData: ", ex, true);
			// On any error, lines that were already read are dropped, and an empty list is
			// returned.
			obj = new ArrayList<String>();
		}
		return obj;
	}
	
	/**
	 * Import shooting data (Weapons and Ammunition) into database
	 */
	private class ImportDataTask extends AsyncTask<Object, Object, Integer>{
		
		Context context;
		ArrayList<String> lines;

		ImportDataTask(Context context, ArrayList<String> lines){
			this.context = context;
			this.lines = lines;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Object... cfgs) {
			// Runs on a background thread, because each record is inserted into the database one
			// by one.
			return importRecords();
		}
		
		/**
		 * Import each line in lines
		 * @return number of records imported
		 */
		private int importRecords(){
			int recCount = 0;
			int sumLen = 0;
			Weapon obj;
			Ammo ammo;
			// OpenHelperManager counts its users, so this getHelper is paired with the
			// releaseHelper after the loop.
			DbHelper dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
			for(int idx = 0; idx < this.lines.size(); idx++){
				String line = this.lines.get(idx);
				if(TextUtils.isEmpty(line)){
					ALog.warn(logTag, "ImportDataTask.importWpnAmmo: Found empty line in import file.");
				}else{
					// The total character count is used only in the failure log message.
					sumLen += line.length();
					// The first character selects the record type: W for a weapon, A for ammo.
					// Lines starting with anything else are skipped without a log entry.
					if(line.charAt(0) == 'W'){
						obj = new Weapon();
						if(obj.generateFromCsv(this.lines.get(idx))){
							try {
								dbHelper.getWpnDao().create(obj);
								// A line counts only if its CSV parses and the insert does not
								// throw. For example, a weapon line, an empty line, an X line and
								// an ammo line that both parse give a count of 2.
								++recCount;
							} catch (SQLException e) {
								ALog.error(logTag, "ImportDataTask.importWpnAmmo:", e, true);
							}
						}
					}else if(line.charAt(0) == 'A'){
						ammo = new Ammo();
						if(ammo.generateFromCsv(this.lines.get(idx))){
							try {
								dbHelper.getAmmoDao().create(ammo);
								++recCount;
							} catch (SQLException e) {
								ALog.error(logTag, "ImportDataTask.importWpnAmmo:", e, true);
							}
						}
					}
				}
			}
			OpenHelperManager.releaseHelper();
			if(recCount > 0){
				ALog.verbose(logTag, "ImportDataTask.importWpnAmmo: Imported %d records.", recCount);
			}else{
				ALog.warn(logTag, "ImportDataTask.importWpnAmmo: Failed to import %d lines data - %d bytes.", this.lines.size(), sumLen); 
			}	
			return recCount;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			showImportResult(result);
		}

		/**
		 * Handle "Import data" task completion.
		 * @param result - number of imported records.
		 */
		protected void showImportResult(Integer result){
			super.onPostExecute(result);
			// Any positive count shows the success toast, even if some lines were rejected. Zero
			// shows the failure toast.
			if(result > 0){
				Toast.makeText(context, R.string.import_ammo_wpn_success, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, R.string.import_ammo_wpn_fail, Toast.LENGTH_SHORT).show();
			}	
			// References are dropped after the result is shown, so the finished task does not keep
			// the context or the lines.
			context = null;
			lines = null;
		}
	}
	
	@SuppressLint("NewApi")
	private boolean hasPermanentMenuKey(){
		int sdkVersion = Build.VERSION.SDK_INT;
		// On API levels above 13 the device configuration is asked. Levels 11 to 13 are treated as
		// having no menu key, and anything older is assumed to have one.
		if(sdkVersion > Build.VERSION_CODES.HONEYCOMB_MR2){
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		}else if(sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1){
			return false;
		}
		return true;
	}
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the keep-screen-on preference is acted on here, and the window flag follows the new
        // value at once.
        if (key.compareTo(DisplaySettings.keepScreenOnKey) == 0){
        	if(DisplaySettings.isKeepScreenOn(getApplicationContext())){
            	keepScreenOn();
            }else{
            	allowScreenOff();
            }
        }
    }
	
	//************************************************************************************************
	// GPS Location methods
	//************************************************************************************************
	
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {		
			if(location.hasAltitude()){
				// Altitude is stored in feet
				BallisticSettings.setAltitude(MainActivity.this.getApplicationContext(), (int)Math.round(location.getAltitude() * 3.28));
			}
			BallisticSettings.setLongitude(MainActivity.this.getApplicationContext(), (float)location.getLongitude());
			BallisticSettings.setLatitude(MainActivity.this.getApplicationContext(), (float)location.getLatitude());
			// The fix time is saved with the position, and stopLocationUpdates resets it to zero
			// when updates stop.
			BallisticSettings.setLocationUpdatedAt(MainActivity.this.getApplicationContext(), location.getTime());		
			 
			// Level after settings change -> currently only CalcActivity and AtmActivity
			if(MainActivity.this.getTabHost().getCurrentTab() == 0){
				((CalcActivity)MainActivity.this.getCurrentActivity()).reloadSettings();
			}else if(MainActivity.this.getTabHost().getCurrentTab() == 1){
				((AtmActivity)MainActivity.this.getCurrentActivity()).refreshAltitude();
			}
			
			// Notify core engines
			if(core != null){
				// The core's environment manager gets the new position as well as the stored
				// settings.
				core.getDeviceManager().getEnvManager().setDevicePosition(new GeoPosition(location));
			}
			else{
				ALog.warn(MainActivity.logTag, "MainActivity.onLocationChanged: Core is NULL.");
			}
		}
	
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	
		public void onProviderEnabled(String provider) {
		}
	
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * The location setting is checked again because this method is public. It asks for GPS updates
	 * at most every 60000 ms and 100 m, and only when the device lists a GPS provider.
	 */
	public void startLocationUpdates() {
		if(BallisticSettings.isLocationCb(this.getApplicationContext())){
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
			}
		}
	}
	
	/**
	 * Does nothing to the manager if updates were never started. The stored update time is always
	 * reset to zero, so a position saved earlier is not shown as a current fix.
	 */
	public void stopLocationUpdates() {
		if ((locationManager != null)&&(locationListener != null))
	    {
			locationManager.removeUpdates(locationListener);
	    }
		// Set current time to ZERO
		BallisticSettings.setLocationUpdatedAt(this.getApplicationContext(), 0L);
	}	
	
	public void keepScreenOn(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void allowScreenOff(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy(){
		// The keep-screen-on flag is cleared only if the setting is on, because that is the only
		// case in which it was added.
		if(DisplaySettings.isKeepScreenOn(getApplicationContext())){
        	allowScreenOff();
        }
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		// Core is released only after super.onDestroy, so nothing in this activity uses it once
		// destruction has finished.
		core = null;
	}
}
