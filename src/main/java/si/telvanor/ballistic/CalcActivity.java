/*
 * Runs the ballistic calculator screen. Range, slope, wind speed, zoom and heading come from
 * press-and-hold arrow buttons, value-entry dialogs, the compass view, a laser rangefinder or an
 * environment sensor. Input handlers only write shared fields (targetRange, slopeValue,
 * atmosphere, windDirIndex, zoom) and then stamp lastChangeTime or set dirty. WatchPickersThread
 * polls every 100 ms, runs the calculator and calls updateClickValues, which posts updateRunnable
 * to redraw the compass on the UI thread. loadSettings must run before any handler uses weapon,
 * ammo or atmosphere, saveSettings persists them on pause and before the menu opens, and calcLock
 * keeps a calculation pass and logShot from overlapping.
 */
package si.telvanor.ballistic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.i;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import si.telvanor.device.env.EnvDevice;
import si.telvanor.device.env.EnvListener;
import si.telvanor.device.env.EnvManager;
import si.telvanor.env.message.MessageType;
import si.telvanor.ble.protocol.weatherflow.BleProtocol;
import si.telvanor.lrf.device.LrfDataListener;
import si.telvanor.lrf.device.LrfManager;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.bt.log.ALog;
import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.a.a.units.Speed;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.ballistic.calc.BallisticCalculator;
import si.telvanor.ballistic.calc.SolutionRow;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.device.DeviceManager;
import si.telvanor.ballistic.dialogs.CalcSetValueDialog;
import si.telvanor.ballistic.dialogs.InfoDialog;
import si.telvanor.ballistic.dialogs.MenuDialog;
import si.telvanor.ballistic.dialogs.TruingDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.physics.UnitConversions;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.CalculationSettings;
import si.telvanor.ballistic.settings.KestrelSettings;
import si.telvanor.ballistic.settings.SolutionTableSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.BallisticLog;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.LogAmmo;
import si.telvanor.ballistic.sqllite.LogWeapon;
import si.telvanor.ballistic.sqllite.ReticleType;
import si.telvanor.ballistic.sqllite.ScopeType;
import si.telvanor.ballistic.sqllite.Shot;
import si.telvanor.ballistic.sqllite.Weapon;
import si.telvanor.ballistic.utils.NumberFormats;
import si.telvanor.ballistic.utils.Point2D;
import si.telvanor.ballistic.views.BallisticParameterView;
import si.telvanor.ballistic.views.CompassView;

/**
 * Receives rangefinder data through LrfDataListener and sensor data through EnvListener; it
 * registers with both managers in onCreate and unregisters in onDestroy, and handles button
 * presses itself as both click and touch listener.
 */
@SuppressLint("Registered")
public class CalcActivity extends OrmLiteBaseActivity<DbHelper> implements View.OnClickListener, Button.OnTouchListener,
		EnvListener, LrfDataListener
{
	private static final String TAG = CalcActivity.class.getName();
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it
	 * (repeat ticks, the compass redraw) run on the UI thread even when the watcher thread posts
	 * them.
	 */
	private Handler handler = new Handler();
	final Context context = this;

	/**
	 * pressedViewId is the view of the current touch; holdTicks counts repeat ticks of a hold, and
	 * tickStepValue is how far each tick moves a wheel. Both counters return to 0 and 1 on
	 * release.
	 */
	private int pressedViewId;
	private int holdTicks;
	private int tickStepValue = 1;

	/**
	 * Only read and incremented by the log call in onCreate.
	 */
	private int testValue = 1;

	/**
	 * Set when inputs change outside the press-and-hold path (dialogs, device data, heading,
	 * truing). The watcher recalculates on its next poll while lastChangeTime is null, and clears
	 * the flag.
	 */
	boolean dirty = false;
	private Thread watchThread;
	/**
	 * volatile because it is written on the UI thread in onPause, onStop and startWatchThread and
	 * read by the watcher loop on its own thread.
	 */
	volatile boolean stopWatcher = false;

	/**
	 * metric selects meters or yards for the range wheel and centimeters or inches for logged
	 * values; it is reread from UnitsSettings on every loadSettings.
	 */
	private boolean metric = false;
	/**
	 * Holds the result of isLiteVersion(); when true, the range is capped at 732 m or 800 yd and
	 * an out-of-range entry opens the store dialog instead of a toast.
	 */
	private boolean proVersion = false;
	/**
	 * Combined correction strings with a direction letter, written into each logged Shot. They are
	 * emptied while a calculation runs and become "ERR" when the solution table has no row for the
	 * range.
	 */
	String windageText = "";
	String elevationText = "";
	/**
	 * Number and direction-letter parts of the corrections, passed separately to the compass view
	 * by updateRunnable.
	 */
	private String windageCenterText;
	private String windageLeftText;
	private String elevationCenterText;
	private String elevationUpText;
	/**
	 * Solution range in whole yards; 0 after the clearing call or a failed lookup, which makes
	 * updateRunnable skip the aim circle.
	 */
	int rangeValue = 0;
	/**
	 * Drop and windage in the solution table's linear units, which getDrop and getWindage treat as
	 * inches.
	 */
	double dropValue = 0.0;
	double windageValue = 0.0;

	private ReticleType reticleType = ReticleType.MIL_DOT_USArmy;

	/**
	 * Eight headings 45 degrees apart. windDirIndex selects one and the index times 45 gives its
	 * angle, so index 3 is SE at 135 degrees.
	 */
	final String[] compassDirections = {
			 "N" ,
			"NE" ,
			 "E" ,
			"SE" ,
			 "S" ,
			"SW" ,
			 "W" ,
			"NW" ,
	};

	int windDirIndex = 0;

	/**
	 * Current scope magnification, shown as "%.1fX", clamped by the arrow buttons to the weapon's
	 * minimum and maximum.
	 */
	double zoom = 0.0;
	private Core deviceManager;
	private LrfManager rangefinderHolder;
	private EnvManager kestrelHolder;
	private boolean kestrelEnabled;
	private i showcase;
	/**
	 * Values behind the entries of the zoom picker. fillZoomOptions adds adapter items in the same
	 * order, so adapter position which maps to zoomLevels[which].
	 */
	private double[] zoomLevels;
	BallisticCalculator solutionCalculator;
	/**
	 * Miss offset kept across a layout rebuild by rememberLayout, drawn once by updateRunnable and
	 * then set back to null.
	 */
	private Offset savedOffset;
	/**
	 * Screen size recorded in onPause and rememberLayout; onResume rebuilds the views only when
	 * the current size differs.
	 */
	private Rect lastBounds;

	//Visual elements
	CompassView compassView;
	View slopeButtons;
	View rangeButtons;
	View windButtons;
	View zoomButtons;

	BallisticParameterView rangeParameter;
	BallisticParameterView slopeParameter;
	BallisticParameterView windParameter;
	BallisticParameterView windDirParameter;

	TextView rangeUnitText;
	TextView windUnitText;

	Button slopeUpButton;
	Button slopeDownButton;
	Button rangeDownButton;
	Button rangeUpButton;
	Button windDownButton;
	Button windUpButton;
	Button zoomDownButton;
	Button zoomUpButton;
	Button zoomLabel;
	Button windLabel;
	Button slopeLabel;
	Button rangeLabel;
	Button logButton;
	Button headingButton;

	MenuDialog menuDialog;

	//Calc parameters not on the wheels
	Atmosphere atmosphere;

	/**
	 * Loaded from the database in loadSettings and handed to the calculator. Handlers, dialogs and
	 * the logger read them afterwards.
	 */
	Weapon weapon;
	Ammo ammo;
	Distance shooterHeight;
	int slopeValue;
	/**
	 * Shared target range. setValue takes meters or yards as given and getValue converts on read,
	 * so callers never need to know the stored unit.
	 */
	Distance targetRange;
	double sightHeight;
	double sightOffset;
	/**
	 * Time of the last change that should delay a calculation: a hold tick, a compass drag or a
	 * watcher start. The watcher calculates once this is more than 500 ms old and then sets it to
	 * null.
	 */
	Date lastChangeTime;


	/**
	 * rangeValue holds yards, so metric output converts: 100 yd gives 91.44 m. The imperial branch
	 * returns the yards unchanged.
	 */
	private double getRange(boolean isMetric)
	{
		double range;
		if (isMetric)
			range = new Distance(rangeValue, DistanceUnit.YARD).getValue(DistanceUnit.METER);
		else
			range = rangeValue;

		return range;
	}

	/**
	 * windageValue is stored in inches. Metric returns centimeters: 10 in gives 25.4 cm.
	 */
	private double getWindage(boolean isMetric)
	{
		double wndgValue;
		if (isMetric)
			wndgValue = new Distance(windageValue, DistanceUnit.INCH).getValue(DistanceUnit.CENTIMETER);
		else
			wndgValue = windageValue;

		return wndgValue;
	}

	/**
	 * dropValue is the elevation stored by updateClickValues; it is converted from inches exactly
	 * as getWindage converts windage.
	 */
	private double getDrop(boolean isMetric)
	{
		double drop;
		if (isMetric)
			drop = new Distance(dropValue, DistanceUnit.INCH).getValue(DistanceUnit.CENTIMETER);
		else
			drop = dropValue;

		return drop;
	}

	/**
	 * A terminated Thread cannot be started again, so startWatchThread asks here for a fresh
	 * instance.
	 */
	private Thread createWatchThread()
	{
		return new WatchPickersThread();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ALog.verbose(TAG, "CalcActivity.onCreate: TestValue: %d, StopWatcher: %b", testValue++, stopWatcher);

		Locale currentLocale = Locale.getDefault();
		ALog.info(TAG, "CalcActivity.onCreate: Current default locale: %s", currentLocale);

		//Initialize the core if not already done.
		deviceManager = Core.getInstance();
		if (!deviceManager.isReady())
		{
			deviceManager.init(this);
		}

		deviceManager.setActivity(this);
		DeviceManager devManager = deviceManager.getDeviceManager();

		rangefinderHolder = devManager.getLrfManager();
		rangefinderHolder.addListener(this);

		// With -1, the showShowcaseStep call at the end of bindViews matches no case. The tutorial
		// only advances when the showcase button is clicked.
		showcaseStep = -1;

		kestrelHolder = devManager.getEnvManager();
		kestrelHolder.addListener(this);

		bindViews();
		loadSettings();

		// The thread is only created here; onResume starts it through startWatchThread.
		watchThread = createWatchThread();

		ALog.verbose(TAG, "CalcActivity.onCreate: Done.");
	}

	private int showcaseStep;

	private void bindViews()
	{
		// refreshViews also calls this, so the layout is inflated again, every view field is
		// replaced, and every listener is wired anew.
		setContentView(R.layout.activity_calc);

		slopeButtons = findViewById(R.id.slopeButtons);
		rangeButtons = findViewById(R.id.rangeButtons);
		windButtons = findViewById(R.id.windButtons);
		zoomButtons = findViewById(R.id.freeButtons);

		rangeParameter = (BallisticParameterView) findViewById(R.id.rangeparameter);
		slopeParameter = (BallisticParameterView) findViewById(R.id.slopeparameter);
		windParameter = (BallisticParameterView) findViewById(R.id.windparameter);
		windDirParameter = (BallisticParameterView) findViewById(R.id.windDirParameter);

		rangeUnitText = (TextView) findViewById(R.id.range_unit_id);
		windUnitText = (TextView) findViewById(R.id.wind_unit_id);

		compassView = (CompassView) findViewById(R.id.compassView);

		logButton = (Button) findViewById(R.id.logButton);
		logButton.setOnClickListener(this);

		headingButton = (Button) findViewById(R.id.hdgButton);
		headingButton.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// The compass is laid out as a square whose two sides equal the screen width in pixels.
		RelativeLayout.LayoutParams viewParams =
				new RelativeLayout.LayoutParams(dm.widthPixels, dm.widthPixels);
		compassView.setLayoutParams(viewParams);
		windDirParameter.setValue(compassView.getWindAngle());

		// Dragging the wind marker writes the angle into atmosphere and stamps lastChangeTime, so
		// the watcher recalculates 500 ms after the drag stops.
		compassView.setOnWindDirChangeListener(new CompassView.WindAngleListener()
		{
			@Override
			public void onWindAngleChanged(int angle)
			{
				windDirParameter.setValue(angle);
				atmosphere.setWindDir(angle);
				lastChangeTime = new Date();
			}
		});

		slopeUpButton = (Button) slopeButtons.findViewById(R.id.buttonSlopeRight);
		slopeDownButton = (Button) slopeButtons.findViewById(R.id.buttonSlopeLeft);
		slopeLabel = (Button) slopeButtons.findViewById(R.id.buttonSlopeLabel);

		slopeUpButton.setOnTouchListener(this);
		slopeDownButton.setOnTouchListener(this);
		slopeLabel.setOnClickListener(this);

		rangeDownButton = (Button) rangeButtons.findViewById(R.id.buttonRangeLeft);
		rangeUpButton = (Button) rangeButtons.findViewById(R.id.buttonRangeRight);
		rangeLabel = (Button) rangeButtons.findViewById(R.id.buttonRangeLabel);

		rangeDownButton.setOnTouchListener(this);
		rangeUpButton.setOnTouchListener(this);
		rangeLabel.setOnClickListener(this);

		windDownButton = (Button) windButtons.findViewById(R.id.buttonWindLeft);
		windUpButton = (Button) windButtons.findViewById(R.id.buttonWindRight);
		windLabel = (Button) windButtons.findViewById(R.id.buttonWindLabel);

		windDownButton.setOnTouchListener(this);
		windUpButton.setOnTouchListener(this);
		windLabel.setOnClickListener(this);

		zoomDownButton = (Button) zoomButtons.findViewById(R.id.buttonZoomLeft);
		zoomUpButton = (Button) zoomButtons.findViewById(R.id.buttonZoomRight);
		zoomLabel = (Button) zoomButtons.findViewById(R.id.buttonZoomLabel);

		zoomDownButton.setOnTouchListener(this);
		zoomUpButton.setOnTouchListener(this);
		zoomLabel.setOnClickListener(this);

		if (showcase != null)
			showcase.c();

		i.a bld = new i.a(this, true);
		bld.a(com.a.a.a.a.a.a);
		bld.a(getString(R.string.sc_page1_title));
		bld.b(getString(R.string.sc_page1_text));
		bld.a(this);
		bld.a(R.style.ShowcaseThemeOpaque);
		bld.a(194L);
		showcase = bld.a();

		//Fix the orientation while the showcase is being shown
		if (!showcase.a())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		showcase.setButtonText(getString(R.string.sc_next));

		// Re-applies the current tutorial step to the freshly bound views. Before the first
		// showcase click, showcaseStep is -1 and nothing happens.
		showShowcaseStep();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Locale currentLocale = Locale.getDefault();
		ALog.verbose(TAG, "CalcActivity.onConfigurationChanged: Current Default Locale: %s", currentLocale);
	}

	/**
	 * Public entry point that rebuilds the screen for the current display while keeping the miss
	 * marker. The screen size is recorded first, so the next onResume does not rebuild again. A
	 * non-zero miss on the compass is stored as Offset(elevation, windage) so updateRunnable can
	 * redraw it on the new compass.
	 */
	public void rememberLayout()
	{
		Locale currentLocale = Locale.getDefault();
		ALog.verbose(TAG, "CalcActivity.onConfigurationChanged: Current Default Locale: %s", currentLocale);

		DisplayMetrics lastDisplay = getScreenMetrics();
		lastBounds = new Rect(0, 0, lastDisplay.widthPixels, lastDisplay.heightPixels);

		double elev = compassView.getElevationMiss(false);
		double wnd = compassView.getWindageMiss(false);
		if (elev != 0.0 || wnd != 0.0)
			savedOffset = new Offset(elev, wnd);

		refreshViews();
	}

	/**
	 * After rebinding, the new views get zoom, reticle, scope type and wind angle from the model
	 * objects, so weapon and atmosphere must already be loaded. dirty requests a recalculation,
	 * and refreshUi restores the wheel values.
	 */
	private void refreshViews()
	{
		bindViews();
		dirty = true;
		zoomLabel.setText(String.format(Locale.US, "%.1fX", zoom));
		compassView.setReticleType(weapon.getReticleType());
		compassView.setScopeType(UnitsSettings.isDefaultDisplayResult(context), weapon.getScopeType());
		compassView.setWindAngle((int)atmosphere.getWindDir());
		handler.post(updateRunnable);
		refreshUi();
	}

	private DisplayMetrics getScreenMetrics()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	@Override
	protected void onDestroy()
	{
		// Removes this activity from both device managers so they stop calling its measurement
		// handlers.
		super.onDestroy();

		ALog.verbose(TAG, "CalcActivity.onDestroy: ");
		deviceManager = null;
		rangefinderHolder.removeListener(this);
		kestrelHolder.removeListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		ALog.verbose(TAG, "CalcActivity.onPause: ");
		// Detaches from Core and records the screen size for onResume. It then asks the watcher to
		// leave its loop after the current poll and persists the atmosphere, zoom, range, slope
		// and altitude.
		deviceManager.setActivity(null);
		DisplayMetrics lastDisplay = getScreenMetrics();
		lastBounds = new Rect(0, 0, lastDisplay.widthPixels, lastDisplay.heightPixels);

		ALog.verbose(TAG, "CalcActivity.onPause: Stopping watcher thread...");
		stopWatcher = true;
		saveSettings();
		ALog.verbose(TAG, "CalcActivity.onPause: Done.");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ALog.verbose(TAG, "CalcActivity.onResume: ");
		deviceManager.setActivity(this);
		DisplayMetrics curDisplay = getScreenMetrics();
		Rect currentBounds = new Rect(0, 0, curDisplay.widthPixels, curDisplay.heightPixels);
		// The first resume after onCreate has lastBounds null and skips the rebuild; later resumes
		// rebuild only when the size recorded in onPause differs.
		if (lastBounds != null && !currentBounds.equals(lastBounds))
		{
			refreshViews();
			lastBounds = currentBounds;
		}
		// Reloads weapon, ammo and atmosphere from the database and settings on every resume,
		// replacing the objects held until now; onCreate has already loaded them once.
		loadSettings();

		ALog.verbose(TAG, "CalcActivity.onResume: Resuming watcher thread...");
		startWatchThread();
		deviceManager.getDeviceManager().showAlertStack(this);

		Context appCtx = getApplicationContext();
		// Sensor measurements are applied only while this is true; the environment onMeasurement
		// returns early otherwise.
		kestrelEnabled = KestrelSettings.isDynUpdateEnabled(appCtx);
		kestrelHolder.setRefreshRate(KestrelSettings.getRefreshRateMillis(appCtx));

		// An empty string means no spin-drift input is missing, and no toast is shown.
		String spinWarning = getSpinDriftWarning();
		if (!TextUtils.isEmpty(spinWarning))
			Toast.makeText(this, spinWarning, Toast.LENGTH_LONG).show();
		ALog.verbose(TAG, "CalcActivity.onResume: Done.");
	}

	/**
	 * stopWatcher is cleared before the state check. A watcher still sleeping in its loop
	 * (TIMED_WAITING, handled by default) therefore keeps running instead of exiting. A NEW thread
	 * is started and a TERMINATED one is replaced and started. Setting lastChangeTime delays the
	 * first calculation by 500 ms.
	 */
	private void startWatchThread()
	{
		stopWatcher = false;
		lastChangeTime = new Date();

		Thread.State threadState = this.watchThread.getState();
		switch (threadState)
		{
		case NEW:
			ALog.verbose(TAG, "CalcActivity.startWatchPicketThread: start");
			this.watchThread.start();
			break;
		case RUNNABLE:
			ALog.verbose(TAG, "CalcActivity.startWatchPicketThread: run");
			break;
		case TERMINATED:
			ALog.verbose(TAG, "CalcActivity.startWatchPicketThread: create & start");
			this.watchThread = this.createWatchThread();
			this.watchThread.start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ALog.verbose(TAG, "CalcActivity.onStop: Stopping Watcher Thread...");
		// Same stop request as onPause; the watcher leaves its loop once its current sleep and
		// pass end.
		stopWatcher = true;
	}

	/**
	 * One tick of a press-and-hold. ACTION_DOWN posts it at once, and each run reposts itself 250
	 * ms later until ACTION_UP removes it. Wheels move by tickStepValue, which becomes 10 on the
	 * 10th tick (2250 ms into the hold) and 20 on the 20th (4750 ms).
	 */
	private Runnable repeatRunnable = new Runnable()
	{
		public void run()
		{
			holdTicks++;
			if (holdTicks == 10)
				tickStepValue = 10;
			else if (holdTicks == 20)
				tickStepValue = 20;

			// Only the wheel's displayed value changes here; onTouch copies it into the model on
			// ACTION_UP.
			if (pressedViewId == windDownButton.getId())
			{
				windParameter.decrease(tickStepValue);
			}
			else if (pressedViewId == windUpButton.getId())
			{
				windParameter.increase(tickStepValue);
			}
			else if (pressedViewId == rangeDownButton.getId())
			{
				rangeParameter.decrease(tickStepValue);
			}
			else if (pressedViewId == rangeUpButton.getId())
			{
				rangeParameter.increase(tickStepValue);
			}
			else if (pressedViewId == slopeUpButton.getId())
			{
				slopeParameter.increase(tickStepValue);
			}
			else if (pressedViewId == slopeDownButton.getId())
			{
				slopeParameter.decrease(tickStepValue);
			}
			else if (pressedViewId == zoomDownButton.getId())
			{
				// Zoom steps down to the next whole number and ignores tickStepValue: 4.5 becomes
				// 4.0, and 4.0 becomes 3.0. The result is then clamped to the weapon's minimum.
				double intPart = Math.floor(zoom);
				double diff = zoom - intPart;
				if (diff < 1e-5)
					zoom -= 1.0;
				else
					zoom -= diff;
				double minZoom = weapon.getMinZoom();
				if (zoom < minZoom)
					zoom = minZoom;
				zoomLabel.setText(String.format(Locale.US, "%.1fX", zoom));
			}
			else if (pressedViewId == zoomUpButton.getId())
			{
				// Zoom steps up to the next whole number: 4.5 becomes 5.0, and 5.0 becomes 6.0,
				// clamped to the weapon's maximum.
				double intPart = Math.ceil(zoom);
				double diff = intPart - zoom;
				if (diff < 1e-5)
					zoom += 1.0;
				else
					zoom += diff;
				double maxZoom = weapon.getMaxZoom();
				if (zoom > maxZoom)
					zoom = maxZoom;
				zoomLabel.setText(String.format(Locale.US, "%.1fX", zoom));
			}

			// Stamping lastChangeTime on every tick keeps the watcher from calculating until 500
			// ms after the last tick of the hold.
			handler.postAtTime(this, SystemClock.uptimeMillis() + 250);
			lastChangeTime = new Date();
		}
	};

	/**
	 * Always returns false, so each button still gets its own touch handling. A touch on the
	 * compass view neither starts nor ends a repeat.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		{
			pressedViewId = v.getId();
			if (pressedViewId == compassView.getId())
			{
				return false;
			}
			else
			{
				// Any pending tick is removed first, so a new press cannot run two repeat chains
				// at once.
				handler.removeCallbacks(repeatRunnable);
				handler.postAtTime(repeatRunnable, SystemClock.uptimeMillis());
			}
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			holdTicks = 0;
			tickStepValue = 1;

			pressedViewId = v.getId();
			if (pressedViewId == compassView.getId())
				return false;

			handler.removeCallbacks(repeatRunnable);

			// On release the wheel value is committed: wind speed to atmosphere, range to
			// targetRange in the display unit, and slope to slopeValue. Zoom was already changed
			// during the ticks.
			if (pressedViewId == windDownButton.getId()
					|| pressedViewId == windUpButton.getId())
			{
				setWindSpeed(windParameter.getValue());
			}
			else if (pressedViewId == rangeDownButton.getId()
					|| pressedViewId == rangeUpButton.getId())
			{
				setRange(rangeParameter.getValue());
			}
			else if (pressedViewId == slopeUpButton.getId()
					|| pressedViewId == slopeDownButton.getId())
			{
				slopeValue = slopeParameter.getValue();
			}
		}

		return false;
	}

	/**
	 * The watcher calls this with true just before a calculation and with false after it. Clearing
	 * empties the texts and sets rangeValue to 0 without posting a redraw. Updating looks up the
	 * table row for the target range in whole yards, converts its corrections to scope units,
	 * stores texts and values, and posts updateRunnable.
	 */
	private void updateClickValues(boolean clearValues)
	{
		final String msg = "CalcActivity.updateClickValues: ";
		if (clearValues)
		{
			ALog.info(TAG, msg + "Clearing values...");
			elevationText = "";
			windageText = "";
			rangeValue = 0;
			return;
		}

		ALog.info(TAG, msg + "Updating values...");

		int roundRange = (int) Math.round(targetRange.getValue(DistanceUnit.YARD));
		SolutionRow sp = solutionCalculator.getSolutionTable().getRow(roundRange);
		// When getRow returns null, the texts become ERR and rangeValue keeps the 0 set by the
		// clearing call. updateRunnable then skips the aim circle; the center and letter texts
		// keep their previous values.
		if (sp == null)
		{
			windageText = "ERR";
			elevationText = "ERR";
		}
		else
		{
			// 'windage' is the horizontal correction and 'elevation' the vertical one: drop minus
			// the zero offset plus the vertical correction, in the table's linear units.
			double windage = sp.getWindage();
			double elevation = (sp.getDrop() - sp.getZeroOffset() + sp.getVerticalCorrection());

			ScopeType scopeType = weapon.getScopeType();

			// Both corrections are converted at the row's own range, with the weapon's scope type
			// and the reticle type read in loadSettings.
			double windageCorr = UnitConversions.convertToScopeUnits(windage, sp.getRange(), scopeType, reticleType);
			double elevationCorr = UnitConversions.convertToScopeUnits(elevation, sp.getRange(), scopeType, reticleType);

			// When isDefaultDisplayResult is true, isMrad is false. The corrections are then
			// divided by the click values, rounded to whole clicks (0.75 / 0.25 gives 3) and shown
			// without decimals. Otherwise they stay in scope units with one decimal. A zero click
			// value on either axis skips the rounding.
			boolean isMrad = !UnitsSettings.isDefaultDisplayResult(context);

			if (!isMrad)
			{
				if (weapon.getElevationClickValue() != 0.0 && weapon.getWindageClickValue() != 0.0)
				{
					windageCorr = Math.round(windageCorr / weapon.getWindageClickValue());
					elevationCorr = Math.round(elevationCorr / weapon.getElevationClickValue());
				}
			}

			Resources res = getResources();

			windageText = NumberFormats.formatFixedWithSuffixes(windageCorr, isMrad ? 1 : 0, res.getString(R.string.left_letter), res.getString(R.string.right_letter));
			elevationText = NumberFormats.formatFixedWithSuffixes(elevationCorr, isMrad ? 1 : 0, res.getString(R.string.up_letter), res.getString(R.string.down_letter));

			//Split combined values into 'left/right' and 'up/down' value+units pairs
			//The left/right value names are 'windage*...', while the up/down ones are 'elevation*...'
			windageCenterText = NumberFormats.formatFixed(windageCorr, isMrad ? 1 : 0);
			windageLeftText = NumberFormats.selectSuffix(windageCorr, res.getString(R.string.left_letter), res.getString(R.string.right_letter));
			elevationCenterText = NumberFormats.formatFixed(elevationCorr, isMrad ? 1 : 0);
			elevationUpText = NumberFormats.selectSuffix(elevationCorr, res.getString(R.string.up_letter), res.getString(R.string.down_letter));

			rangeValue = roundRange;
			windageValue = windage;
			dropValue = elevation;
		}

		// This method runs on the watcher thread, so the compass update is handed to the UI
		// thread.
		handler.post(updateRunnable);
	}

	final Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			boolean isRussian = Locale.getDefault().getLanguage().equals("ru");

			compassView.setWindageAndElevation(windageCenterText, windageLeftText, elevationCenterText, elevationUpText, isRussian);

			// Without a successful calculation rangeValue is 0, and neither circle is drawn.
			if (rangeValue != 0)
			{
				// Holdover scales with magnification: calibrated zoom 10 at zoom 5 gives a ratio
				// of 2.0. A weapon with calibrated zoom 0 uses 1.0.
				double zoomRatio = 1.0;
				if (weapon.getCalibratedZoom() != 0.0)
					zoomRatio = weapon.getCalibratedZoom() / zoom;
				compassView.setAimCircle(rangeValue, windageValue, dropValue, zoomRatio, metric);
				// The offset saved by rememberLayout was built as (elevation, windage), so getY()
				// passes windage and getX() passes elevation. It is drawn once and then dropped.
				if (savedOffset != null)
				{
					compassView.setMissCircle(rangeValue, savedOffset.getY(), savedOffset.getX(), zoomRatio, metric);
					savedOffset = null;
				}
			}
			else
				ALog.warn(TAG, "CalcActivity.run: CwRange is 0. Cannot update.");
		}
	};

	/**
	 * Order matters. The calculator receives ammo, weapon and atmosphere before initialize and
	 * refresh. Weapon must be loaded before zoom is clamped and the reticle and scope are set.
	 * Range is stored in yards and shown in the chosen unit. Zoom is only clamped to the weapon's
	 * maximum here.
	 */
	private void loadSettings()
	{
		Context ctx = context;
		metric = UnitsSettings.isMetric(ctx);
		proVersion = ((BallisticApplication)ctx.getApplicationContext()).isLiteVersion();
		Core sm = deviceManager;
		solutionCalculator = sm.getBallisticCalculator();

		ammo = getHelper().getAmmoRuntimeDao().queryForId(BallisticSettings.getAmmoDbId(ctx));
		solutionCalculator.setAmmo(ammo);

		weapon = getHelper().getWpnRuntimeDao().queryForId(BallisticSettings.getWeaponDbId(ctx));
		solutionCalculator.setWeapon(weapon);

		atmosphere = Atmosphere.loadFromSettings(ctx);
		solutionCalculator.setAtmosphere(atmosphere);

		zoom = BallisticSettings.getCalcZoom(ctx);
		if (zoom > weapon.getMaxZoom())
			zoom = weapon.getMaxZoom();

		reticleType = weapon.getReticleType();
		compassView.setReticleType(weapon.getReticleType());
		compassView.setScopeType(UnitsSettings.isDefaultDisplayResult(ctx), weapon.getScopeType());
		zoomLabel.setText(String.format(Locale.US, "%.1fX", zoom));

		slopeValue = BallisticSettings.getCalcSlope(ctx);
		targetRange = new Distance(BallisticSettings.getCalcRange(ctx), DistanceUnit.YARD);
		sightHeight = BallisticSettings.getLatitude(ctx);
		sightOffset = BallisticSettings.getLongitude(ctx);

		windDirParameter.setValue((int)atmosphere.getWindDir());
		compassView.setWindAngle((int)atmosphere.getWindDir());

		slopeParameter.setValue(slopeValue);
		shooterHeight = new Distance(BallisticSettings.getAltitude(ctx), DistanceUnit.FEET);
		// The wind wheel's maximum is 100 mph in the user's wind unit; in km/h that is 160.9,
		// rounded to 161.
		windParameter.setMaxValue((int) Math.round(new Speed(100.0, SpeedUnit.MPH).getValue(UnitsSettings.getWindSpeedUnit(ctx))));
		windParameter.setValue((int) Math.round(atmosphere.getWindSpeed(ctx)));

		windUnitText.setText(atmosphere.getWindSpeedUnitText(ctx));
		if (metric)
		{
			rangeParameter.setValue((int) Math.round(targetRange.getValue(DistanceUnit.METER)));
			// Both unit systems use a minimum of 10 on the wheel. The caps of 732 m and 800 yd are
			// the same distance, since 800 yd is 731.5 m.
			rangeParameter.setMinValue(10);
			if (proVersion)
				rangeParameter.setMaxValue(732);
			rangeUnitText.setText(R.string.m_unit);
		}
		else
		{
			rangeParameter.setValue((int) Math.round(targetRange.getValue(DistanceUnit.YARD)));
			rangeParameter.setMinValue(10);
			if (proVersion)
				rangeParameter.setMaxValue(800);
			rangeUnitText.setText(R.string.yd_unit);
		}
		// The heading index and heading angle are read separately. cycleWindDirection writes only
		// the angle to settings.
		windDirIndex = BallisticSettings.getHeadingIndex(ctx);
		windAngle = BallisticSettings.getHeading(ctx);
		headingButton.setText(compassDirections[windDirIndex]);

		solutionCalculator.initialize();
		solutionCalculator.refresh();
	}

	/**
	 * Values are stored in fixed units whatever the display: range in whole yards (500 m is saved
	 * as 547) and altitude in whole feet.
	 */
	private void saveSettings()
	{
		Context ctx = context;

		Atmosphere.saveToSettings(ctx, atmosphere);

		BallisticSettings.setCalcZoom(ctx, zoom);
		BallisticSettings.setCalcRange(ctx, (int) Math.round(targetRange.getValue(DistanceUnit.YARD)));
		BallisticSettings.setCalcSlope(ctx, slopeValue);
		BallisticSettings.setAltitude(ctx, (int) Math.round(shooterHeight.getValue(DistanceUnit.FEET)));
	}

	/**
	 * Opens the numeric entry dialog for one wheel. The range and slope flags, the reticle and a
	 * zoom ratio are passed to CalcSetValueDialog; the ratio is zoom over calibrated zoom, so 5 /
	 * 10 gives 0.5, or 1 with no calibrated zoom. The result is applied on dismiss only when
	 * confirmed and inside the wheel's range.
	 */
	private void showEditDialog(final String name, final BallisticParameterView parameter)
	{
		boolean isRangeEdit = false;
		boolean isSlopeEdit = false;
		if (parameter.getId() == rangeParameter.getId())
			isRangeEdit = true;
		else if (parameter.getId() == slopeParameter.getId())
			isSlopeEdit = true;

		double ratio = 1.0;
		if (weapon.getCalibratedZoom() != 0.0)
			ratio = zoom / weapon.getCalibratedZoom();

		ReticleType rt = weapon.getReticleType();

		final CalcSetValueDialog dialog = new CalcSetValueDialog(this, name, isRangeEdit, isSlopeEdit, ratio, rt);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog1)
			{
				if (dialog.confirmed)
				{
					if (parameter.isInRange(dialog.resultValue))
					{
						// The wheel shows the value and the matching model field is updated. dirty
						// then triggers a recalculation at the next poll in which lastChangeTime
						// is null.
						parameter.setValue(dialog.resultValue);
						if (parameter.getId() == slopeParameter.getId())
						{
							slopeValue = dialog.resultValue;
						}
						else if (parameter.getId() == windParameter.getId())
						{
							setWindSpeed(dialog.resultValue);
						}
						else if (parameter.getId() == rangeParameter.getId())
						{
							setRange(dialog.resultValue);
						}
						dirty = true;
					}
					else
					{
						// An out-of-range value gets a toast naming the wheel and its limits. For
						// range with proVersion true, a two-button dialog replaces the toast, and
						// a positive click opens the store page. Any other parameter gets no
						// message.
						Resources resources = context.getResources();
						String invalidValue = resources.getString(R.string.item_value_invalid);
						if (parameter.getId() == slopeParameter.getId())
							invalidValue = String.format(Locale.US, invalidValue, resources.getString(R.string.slope_text_small), (double) parameter.getMinValue(), (double) parameter.getMaxValue());
						else if (parameter.getId() == windParameter.getId())
							invalidValue = String.format(Locale.US, invalidValue, resources.getString(R.string.wind_text_small), (double) parameter.getMinValue(), (double) parameter.getMaxValue());
						else if (parameter.getId() == rangeParameter.getId())
						{
							invalidValue = String.format(Locale.US, invalidValue, resources.getString(R.string.range_text_small), (double) parameter.getMinValue(), (double) parameter.getMaxValue());
							if (proVersion)
							{
								final InfoDialog dlg = new InfoDialog(context, R.string.info_range);
								String goPro = resources.getString(R.string.info_go_pro_text);
								String cancel = resources.getString(R.string.cancel_string);
								dlg.setTwoButtons(goPro, cancel);
								Window dialogWindow = dlg.getWindow();
								if (dialogWindow != null)
									dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
								else
									ALog.warn(TAG, "CalcActivity.onDismiss: Could not obtain infoDialog window.");

								dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog2)
									{
										if (dlg.positiveClicked)
										{
											try
											{
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=si.telvanor.ballistic.pro"));
												context.startActivity(intent);
											} catch (ActivityNotFoundException e)
											{
												ALog.error(TAG, "CalcActivity.onDismiss: ", e, true);
											}
										}
									}
								});
								dlg.show();

								invalidValue = null;
							}
						}
						else
							invalidValue = null;
						if (invalidValue != null)
							showMessage(invalidValue);
					}
				}
			}
		});
		// The keyboard is forced visible so the numeric entry opens ready for typing.
		final Window dialogWindow = dialog.getWindow();
		if (dialogWindow != null)
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		else
			ALog.warn(TAG, "CalcActivity.onDismiss: Could not obtain infoDialog window!");

		dialog.show();
	}

	/**
	 * Wheel values are in the display unit, so the unit passed depends on metric; targetRange
	 * converts from it internally.
	 */
	private void setRange(double currentValue)
	{
		if (metric)
		{
			targetRange.setValue(currentValue, DistanceUnit.METER);
		}
		else
		{
			targetRange.setValue(currentValue, DistanceUnit.YARD);
		}
	}

	private void setWindSpeed(double currentValue)
	{
		atmosphere.setWindSpeed(currentValue, context);
	}

	/**
	 * Raises the target range to the solution table's minimum, which is stored in meters and
	 * converted to whole yards. With a 100 m minimum (109 yd), a 50 yd target is calculated at
	 * 109.
	 */
	private int getSolutionRange()
	{
		int range = (int) Math.round(targetRange.getValue(DistanceUnit.YARD));
		int minRange = (int) Math.round(new Distance(SolutionTableSettings.getMinRange(context), DistanceUnit.METER).getValue(DistanceUnit.YARD));
		if (range <= minRange)
			range = minRange;

		return range;
	}

	private void showMessage(String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Empty body: the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * Public; re-reads only sightHeight, sightOffset and shooterHeight from settings, and leaves
	 * weapon, ammo and atmosphere untouched.
	 */
	public void reloadSettings()
	{
		sightHeight = BallisticSettings.getLatitude(context);
		sightOffset = BallisticSettings.getLongitude(context);
		shooterHeight = new Distance(BallisticSettings.getAltitude(context), DistanceUnit.FEET);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The menu key opens the menu dialog, and returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return showMenu();
		else
			return super.onKeyUp(keyCode, event);
	}

	private boolean showMenu()
	{
		// Persists the current screen values before the menu may open another screen.
		saveSettings();

		menuDialog = new MenuDialog(this, false, true, false);
		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The solution table receives weapon and ammo names, scope type, click values and
				// a reticle flag as extras. The spin-drift warning is sent only when spin-drift
				// correction is enabled.
				if (menuDialog.openStRequested)
				{
					Intent intent = new Intent(context, SolutionTableActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("weapon", weapon.getName());
					bundle.putString("ammo", ammo.getName());
					bundle.putString("warn", CalculationSettings.isSpinDriftCorrectionEnabled(context) ? getSpinDriftWarning() : "");
					weapon.getScopeType().attachTo(intent);
					bundle.putDouble("CLICK_VALUE", weapon.getElevationClickValue());
					bundle.putDouble("CLICK_VALUE_WINDAGE", weapon.getWindageClickValue());
					bundle.putBoolean("USMC_RETICLE_TYPE", weapon.getReticleType() == ReticleType.MIL_DOT_USMC);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else if (menuDialog.trueRequested)
				{
					// When isLiteVersion() is true, truing is replaced by a dialog whose positive
					// button opens the store page.
					boolean isPro = ((BallisticApplication)getApplication()).isLiteVersion();
					if (isPro)
					{
						final InfoDialog dlg = new InfoDialog(context, R.string.info_truing);
						Resources resources = context.getResources();
						String goPro = resources.getString(R.string.info_go_pro_text);
						String cancel = resources.getString(R.string.cancel_string);
						dlg.setTwoButtons(goPro, cancel);
						Window dialogWindow = dlg.getWindow();
						if (dialogWindow != null)
							dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						else
							ALog.warn(TAG, "CalcActivity.onDismiss: Could not obtain dialog Window.");

						dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								if (dlg.positiveClicked)
								{
									try
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=si.telvanor.ballistic.pro"));
										context.startActivity(intent);
									} catch (ActivityNotFoundException e)
									{
										ALog.warn(TAG, "CalcActivity.onDismiss: No Activity to handle market intent.");
									}
								}
							}
						});
						dlg.show();
					}
					else
					{
						// The dialog gets ammo.clone() rather than the live ammo, and the heading
						// as windDirIndex times 45. The live ammo changes only in the dismiss
						// handler below.
						Ammo ammoCopy = ammo.clone();
						final TruingDialog truingDialog = new TruingDialog(CalcActivity.this, ammoCopy, weapon, atmosphere,
								slopeValue, targetRange, windDirIndex * 45);
						truingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// A confirmed non-zero adjustment is added to the velocity in the
								// current unit system and written to the database. dirty is set in
								// every case, so the solution is recalculated.
								if (truingDialog.adjusted && truingDialog.adjustment != 0.0)
								{
									ammo.setVelocity(ammo.getVelocity(metric) + truingDialog.adjustment, metric);
									getHelper().getAmmoRuntimeDao().update(ammo);
								}
								dirty = true;
							}
						});
						Window dialogWindow = truingDialog.getWindow();
						if (dialogWindow != null)
							dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						else
							ALog.warn(TAG, "CalcActivity.onDismiss: Could not obtain Truing dialog Window.");
						truingDialog.show();
					}
				}
			}
		});
		menuDialog.show();
		return true;
	}

	/**
	 * Lists inputs that spin drift needs but that are zero or negative: ammo diameter, weight and
	 * length, grouped after the ammunition label, then barrel twist, then pressure equal to 0.
	 * Each label loses a trailing colon and is lowercased. Items end with ", ", and the last
	 * separator is cut. With nothing missing the result is the empty string.
	 */
	private String getSpinDriftWarning()
	{
		String warn = "";
		int warnCount = 0;
		String warnString = "";
		if (ammo.getDiameter(false) <= 0.0)
		{
			ALog.warn(TAG, "CalcActivity.getSpinDriftWarningString: Ammo diameter not defined.");
			String ammo_diameter_label = getString(R.string.ammo_diameter);
			ammo_diameter_label = (ammo_diameter_label.endsWith(":"))
					? ammo_diameter_label.substring(0, ammo_diameter_label.length() - 1) : ammo_diameter_label;
			warnString += String.format("%s, ", ammo_diameter_label.toLowerCase());
			warnCount++;
		}
		if (ammo.getWeight() <= 0.0)
		{
			ALog.warn(TAG, "CalcActivity.getSpinDriftWarningString: Ammo weight not defined.");
			String bullet_weight_label = getString(R.string.bullet_weight_string);
			bullet_weight_label = (bullet_weight_label.endsWith(":"))
					? bullet_weight_label.substring(0, bullet_weight_label.length() - 1) : bullet_weight_label;
			warnString += String.format("%s, ", bullet_weight_label.toLowerCase());
			warnCount++;
		}
		if (ammo.getLength(false) <= 0.0)
		{
			ALog.warn(TAG, "CalcActivity.getSpinDriftWarningString: Ammo length not defined.");
			String ammo_length = getString(R.string.ammo_length);
			ammo_length = (ammo_length.endsWith(":"))
					? ammo_length.substring(0, ammo_length.length() - 1) : ammo_length;
			warnString += String.format("%s, ", ammo_length.toLowerCase());
			warnCount++;
		}
		String twistWarn = "";
		if (weapon.getBarrelTwist(false) <= 0.0)
		{
			ALog.warn(TAG, "CalcActivity.getSpinDriftWarningString: Barrel twist not defined.");
			String barrelTwistString = getString(R.string.barrel_twist_string);
			// Cutting at idx - 1 drops the colon and the character just before it, so "Twist :"
			// gives "Twist". A label beginning with a colon is kept whole.
			int idx = barrelTwistString.indexOf(':');
			if (idx > 0)
				barrelTwistString = barrelTwistString.substring(0, idx - 1);
			twistWarn = String.format("%s, ", barrelTwistString.toLowerCase());
			warnCount++;
		}
		String pressureWarn = "";
		if (atmosphere.getPressure(PressureUnit.inHg) == 0)
		{
			ALog.info(TAG, "CalcActivity.getSpinDriftWarningString: Pressure not defined.");
			String pressureString = getString(R.string.pressure_string);
			pressureString = (pressureString.endsWith(":"))
					? pressureString.substring(0, pressureString.length() - 1) : pressureString;
			pressureWarn = String.format("%s, ", pressureString.toLowerCase());
			warnCount++;
		}
		// Example: missing weight and twist gives the lowercased ammunition label, then "weight,
		// twist". That text is placed into the warn_spin_drift format string.
		if (warnCount != 0)
		{
			String wpnAmmo = getString(R.string.wpn_ammunition);
			wpnAmmo = (wpnAmmo.endsWith(":"))
					? wpnAmmo.substring(0, wpnAmmo.length() - 1) : wpnAmmo;
			wpnAmmo = wpnAmmo.toLowerCase();
			warn = "";
			//Ammunition items are prefixed with the ammunition label
			if (!TextUtils.isEmpty(warnString))
				warn += String.format("%s %s", wpnAmmo, warnString);
			if (!TextUtils.isEmpty(twistWarn))
				warn += twistWarn;
			if (!TextUtils.isEmpty(pressureWarn))
				warn += pressureWarn;
			if (warn.endsWith(", "))
				warn = warn.substring(0, warn.length() - 2);

			if (TextUtils.isEmpty(warn))
				warn = "";
			else
				warn = String.format(getString(R.string.warn_spin_drift), warn);
		}
		return warn;
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches by view id; each click on the showcase button moves the tutorial one step
		// forward.
		if (view.getId() == slopeLabel.getId())
			editSlope();
		else if (view.getId() == rangeLabel.getId())
			editRange();
		else if (view.getId() == zoomLabel.getId())
			showZoomPicker();
		else if (view.getId() == windLabel.getId())
			editWindSpeed();
		else if (view.getId() == logButton.getId())
			logShot();
		else if (view.getId() == headingButton.getId())
			cycleWindDirection();
		else if (view.getId() == R.id.showcase_button)
		{
			showcaseStep++;
			showShowcaseStep();
		}
	}

	/**
	 * Shows the tutorial page for showcaseStep. Steps 0 to 4 point at the zoom label, wind label,
	 * wind marker, heading button and wind wheel, and steps 5 to 8 use the opaque style. Step 9
	 * calls d() and restores sensor orientation; any other value does nothing. Step 4 shows page 7
	 * and step 5 shows page 6.
	 */
	private void showShowcaseStep()
	{
		switch (showcaseStep)
		{
		case 0:
		{
			String title = getString(R.string.sc_page2_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			View v = findViewById(R.id.buttonZoomLabel);
			showcase.setStyle(R.style.ShowcaseThemeTransparent);
			showcase.a(new com.a.a.a.a.b(v), false);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page2_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 1:
		{
			String title = getString(R.string.sc_page3_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			View v = findViewById(R.id.buttonWindLabel);
			// Only the compass view's angle is set here for the demonstration; this code does not
			// write atmosphere.
			compassView.setWindAngle(0);
			showcase.a(new com.a.a.a.a.b(v), false);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page3_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 2:
		{
			String title = getString(R.string.sc_page4_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			// Angle 45 puts the marker at a known spot. Its offset inside the compass is added to
			// the compass's screen position to get the point to highlight.
			compassView.setWindAngle(45);
			Point2D windMarkerVec = compassView.getWindMarkerPosition();
			int[] loc = new int[2];
			compassView.getLocationOnScreen(loc);
			loc[0] = (int) (loc[0] + windMarkerVec.getX());
			loc[1] = (int) (loc[1] + windMarkerVec.getY());
			showcase.a(loc[0], loc[1]);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page4_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 3:
		{
			String title = getString(R.string.sc_page5_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			View v = findViewById(R.id.hdgButton);
			showcase.a(new com.a.a.a.a.b(v), true);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page5_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 4:
		{
			String title = getString(R.string.sc_page7_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			View v = findViewById(R.id.windparameter);
			showcase.a(new com.a.a.a.a.b(v), true);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page7_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 5:
		{
			String title = getString(R.string.sc_page6_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			showcase.setStyle(R.style.ShowcaseThemeOpaque);
			showcase.setTarget(com.a.a.a.a.a.a);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page6_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 6:
		{
			String title = getString(R.string.sc_page8_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			showcase.setStyle(R.style.ShowcaseThemeOpaque);
			showcase.setTarget(com.a.a.a.a.a.a);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page8_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 7:
		{
			String title = getString(R.string.sc_page9_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			showcase.setStyle(R.style.ShowcaseThemeOpaque);
			showcase.setTarget(com.a.a.a.a.a.a);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page9_text));
			showcase.setButtonText(getString(R.string.sc_next));
		}
		break;
		case 8:
		{
			String title = getString(R.string.sc_page10_title);
			ALog.verbose(TAG, "CalcActivity.onClick: Showing SC %d: %s", showcaseStep, title);
			showcase.setStyle(R.style.ShowcaseThemeOpaque);
			showcase.setTarget(com.a.a.a.a.a.a);
			showcase.setContentTitle(title);
			showcase.setContentText(getString(R.string.sc_page10_text));
			// The last page's button reads close; the next click reaches step 9.
			showcase.setButtonText(getString(R.string.sc_close));
		}
		break;
		case 9:
			ALog.verbose(TAG, "CalcActivity.onClick: Hiding SC");
			showcase.d();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing opens when weapon is null. A choice sets zoom from zoomLevels and redraws the aim
	 * circle from the last stored range, windage and drop, without a recalculation. The new zoom
	 * is persisted only by saveSettings.
	 */
	private void showZoomPicker()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.custom_list_item);
		if (weapon != null)
		{
			fillZoomOptions(arrayAdapter);
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					zoom = zoomLevels[which];
					zoomLabel.setText(String.format(Locale.US, "%.1fX", zoom));
					double zoomRatio = 1.0;
					if (weapon.getCalibratedZoom() != 0.0)
						zoomRatio = weapon.getCalibratedZoom() / zoom;
					compassView.setAimCircle(rangeValue, windageValue, dropValue, zoomRatio, metric);
				}
			});
			builder.show();
		}
	}

	/**
	 * Builds up to four entries in ascending order (minimum, optional calibrated, middle,
	 * maximum), labelled as calibrated where the calibrated zoom matches one within 1e-6. Example:
	 * min 3, max 9, calibrated 5 gives 3, 5 (calibrated), 6, 9.
	 */
	private void fillZoomOptions(ArrayAdapter<String> arrayAdapter)
	{
		double maxZoom = weapon.getMaxZoom();
		double minZoom = weapon.getMinZoom();
		double midZoom = (maxZoom + minZoom) / 2.0;
		// With a minimum of 1, a fractional middle is floored: 1 to 4 gives 2.5, shown as 2.
		if (midZoom % 1.0 > 1e-6 && minZoom == 1.0)
			midZoom = Math.floor(midZoom);
		double calibratedZoom = weapon.getCalibratedZoom();
		Resources resources = getResources();
		int i;
		// Four slots are enough: the calibrated zoom can fall strictly inside at most one of the
		// two gaps, so at most one extra entry is added.
		zoomLevels = new double[4];
		zoomLevels[i = 0] = minZoom;
		// A fixed-power scope (minimum equal to maximum) gets a single entry.
		if (Math.abs(maxZoom - minZoom) < 1e-6)
		{
			String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.calibrated_zoom),
					zoomLevels[i]);
			arrayAdapter.add(scText);
		}
		else
		{
			if (Math.abs(calibratedZoom - minZoom) < 1e-6)
			{
				String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.calibrated_min_zoom),
						zoomLevels[i++]);
				arrayAdapter.add(scText);
			}
			else
			{
				String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.min_zoom),
						zoomLevels[i]);
				arrayAdapter.add(scText);
				i++;
			}
			// A calibrated zoom strictly between minimum and middle gets its own entry between
			// them; the same check for the upper gap follows below.
			if (calibratedZoom > minZoom + 1e-6 && calibratedZoom < midZoom - 1e-6)
			{
				zoomLevels[i] = calibratedZoom;
				String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.calibrated_zoom),
						zoomLevels[i++]);
				arrayAdapter.add(scText);
			}
			zoomLevels[i] = midZoom;
			if (Math.abs(calibratedZoom - midZoom) < 1e-6)
			{
				String scText = String.format(Locale.US, "%s (%.1fX)",
						resources.getString(R.string.calibrated_middle_zoom),
						zoomLevels[i++]);
				arrayAdapter.add(scText);
			}
			else
			{
				String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.middle_zoom),
						zoomLevels[i]);
				arrayAdapter.add(scText);
				i++;
			}
			if (calibratedZoom > midZoom + 1e-6 && calibratedZoom < maxZoom - 1e-6)
			{
				zoomLevels[i] = calibratedZoom;
				String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.calibrated_zoom),
						zoomLevels[i++]);
				arrayAdapter.add(scText);
			}
			zoomLevels[i] = maxZoom;
			if (Math.abs(calibratedZoom - maxZoom) < 1e-6)
			{
				String scText = String.format(Locale.US, "%s (%.1fX)",
						resources.getString(R.string.calibrated_max_zoom),
						zoomLevels[i]);
				arrayAdapter.add(scText);
			}
			else
			{
				String scText = String.format(Locale.US, "%s (%.1fX)", resources.getString(R.string.max_zoom),
						zoomLevels[i]);
				arrayAdapter.add(scText);
			}
		}
	}

	private void editWindSpeed()
	{
		Resources resources = getResources();
		final String infoMsg = String.format("%s (%s):", resources.getString(R.string.wind_text_small), atmosphere.getWindSpeedUnitText(context));
		showEditDialog(infoMsg, windParameter);
	}

	/**
	 * The dialog title names the range in the unit currently shown on the wheel.
	 */
	private void editRange()
	{
		if (metric)
		{
			final String infoMsg = String.format("%s (%s):",
					getResources().getString(R.string.range_text_small),
					getResources().getString(R.string.m_unit));
			showEditDialog(infoMsg, rangeParameter);
		}
		else
		{
			final String infoMsg = String.format("%s (%s):",
					getResources().getString(R.string.range_text_small),
					getResources().getString(R.string.yd_unit));
			showEditDialog(infoMsg, rangeParameter);
		}
	}

	private void editSlope()
	{
		final String infoMsg = String.format("%s (%s):",
				getResources().getString(R.string.slope_text_small),
				getResources().getString(R.string.degree_unit));
		showEditDialog(infoMsg, slopeParameter);
	}

	/**
	 * Steps through the eight headings and wraps from 7 (NW) to 0 (N). The angle is the index
	 * times 45, stored in settings, and dirty requests a recalculation.
	 */
	private void cycleWindDirection()
	{
		windDirIndex++;//0-7
		if (windDirIndex > 7)
			windDirIndex = 0;
		headingButton.setText(compassDirections[windDirIndex]);
		windAngle = windDirIndex * 45;
		BallisticSettings.setHeading(getApplicationContext(), windAngle);
		dirty = true;
	}

	/**
	 * Heading in degrees, set from settings, cycleWindDirection or the rangefinder azimuth. It is
	 * subtracted from the sensor's true wind direction to get the wind direction relative to the
	 * heading.
	 */
	private int windAngle;

	/**
	 * Both holders use tryLock and never wait. A shot logged while a calculation runs is skipped
	 * silently, and a watcher poll that finds the lock held skips its pass.
	 */
	private final ReentrantLock calcLock = new ReentrantLock();
	/**
	 * Writes one log entry: snapshots of ammo and weapon, the current atmosphere, and a Shot with
	 * the values and texts of the last calculation. The linked records are created before the log
	 * record that refers to them.
	 */
	private void logShot()
	{
		if (!calcLock.tryLock())
			return;

		try
		{
			Date now = new Date();
			BallisticLog log = new BallisticLog();
			log.setName(weapon.getName() + "/" + ammo.getName());
			log.setDate(now.getTime());

			LogAmmo logAmmo = new LogAmmo(ammo);
			getHelper().getLogAmmoRuntimeDao().create(logAmmo);
			LogWeapon logWpn = new LogWeapon(weapon);
			getHelper().getLogWpnRuntimeDao().create(logWpn);
			getHelper().getAtmRuntimeDao().create(atmosphere);
			// Range, windage, drop and the compass miss values are given in the display unit
			// system; the heading is stored by its compass name.
			Shot shot = new Shot(sightHeight, sightOffset, atmosphere.getAltitude(metric),
					getRange(metric), slopeValue, compassDirections[windDirIndex], getWindage(metric), getDrop(metric),
					windageText, elevationText, compassView.getWindageMiss(metric), compassView.getElevationMiss(metric), metric);
			getHelper().getShotRuntimeDao().create(shot);
			log.setAtm(atmosphere);
			log.setAmmo(logAmmo);
			log.setWeapon(logWpn);
			log.setShot(shot);
			getHelper().getLogRuntimeDao().create(log);
			ALog.info(TAG, "CalcActivity.onLogButtonClick: Wrote shot log record.");
			showMessage(getString(R.string.calc_log_added));
		}
		catch (Exception e)
		{
			// Any failure during the writes gives a toast. The finally block releases the lock
			// either way.
			ALog.warn(TAG, "CalcActivity.onLogButtonClick: Failed to add log record.", e, true);
			showMessage("Failed to add log entry!");
		}
		finally
		{
			calcLock.unlock();
		}
	}

	@Override
	public void onMeasurement(LrfProtocol protocol, Measurement meas)
	{
		ALog.verbose(TAG, "CalcActivity.onNewMeasurement: Received LRF measurement: %s", meas);
		double r;
		Float range = meas.getRange();
		if (range != null)
		{
			r = range;
			this.targetRange.setValue(r, DistanceUnit.METER);
		}
		else
			ALog.warn(TAG, "CalcActivity.onNewMeasurement: Range in LRF measurement was NULL.");

		Float elevation = meas.getElevation();
		if (elevation != null)
		{
			this.slopeValue = Math.round(elevation);
		}
		else
			ALog.info(TAG, "CalcActivity.onNewMeasurement: Elevation in LRF measurement was NULL.");

		Float azimuth = meas.getAzimuth();
		if (azimuth != null)
		{
			// Azimuth 100.4 rounds to 100 and gives 2.22 sectors, so index 2 (E). 359.6 rounds to
			// 360, which wraps to 0 (N). A negative -100 gives -2.22, and abs makes it 2.
			// windAngle takes the truncated azimuth instead.
			r = Math.round(azimuth);
			r %= 360;
			r /= 45;
			r = Math.abs(r);
			windDirIndex = (int) r;
			this.windAngle = azimuth.intValue();
		}
		else
			ALog.info(TAG, "CalcActivity.onNewMeasurement: Azimuth in LRF measurement was NULL.");

		refreshUi();
	}

	/**
	 * Called from device callbacks, so the work is moved to the UI thread. Model values are pushed
	 * into the wheels, the range is clamped to 732 m or 800 yd when proVersion is true, and dirty
	 * requests a recalculation.
	 */
	private void refreshUi()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (metric)
				{
					int value = (int) Math.round(targetRange.getValue(DistanceUnit.METER));
					if (proVersion && value > 732)
					{
						targetRange.setValue(732.0, DistanceUnit.METER);
						rangeParameter.setValue(732);
					}
					else
						rangeParameter.setValue(value);
					rangeUnitText.setText(R.string.m_unit);
				}
				else
				{
					int value = (int) Math.round(targetRange.getValue(DistanceUnit.YARD));
					if (proVersion && value > 800)
					{
						targetRange.setValue(800.0, DistanceUnit.YARD);
						rangeParameter.setValue(800);
					}
					else
						rangeParameter.setValue(value);
					rangeUnitText.setText(R.string.yd_unit);
				}
				windParameter.setValue((int)Math.round(atmosphere.getWindSpeed(context)));
				int windDir = (int)atmosphere.getWindDir();
				windDirParameter.setValue(windDir);
				compassView.setWindAngle(windDir);
				slopeParameter.setValue(slopeValue);
				headingButton.setText(compassDirections[windDirIndex]);

				dirty = true;
			}
		});
	}

	@Override
	public void onStatus(LrfProtocol protocol, Status status)
	{

	}

	@Override
	public void onOptions(LrfProtocol protocol, Options options)
	{

	}

	@Override
	public void onRaw(LrfProtocol protocol, Raw raw)
	{
		// Status and options messages are ignored; raw frames are only logged.
		ALog.verbose(TAG, "CalcActivity.onNewRaw: %s", raw);
	}

	@Override
	public void onMeasurement(BleProtocol protocol, si.telvanor.env.message.Measurement measurement)
	{
		if (!kestrelEnabled)
			return;

		if (measurement == null)
			return;

		if (measurement.getMessageType() == MessageType.MEASUREMENT)
		{
			if (measurement.getAltitude() != null)
				atmosphere.setAltitude(measurement.getAltitude(), true);
			Float kDegrees = measurement.getTrueDirection();
			if (kDegrees != null)
			{
				// Wind direction relative to the heading: a true direction of 30 with heading 90
				// gives -60, wrapped to 300.
				double aDegrees = kDegrees - windAngle;
				if (aDegrees < 0.0)
					aDegrees += 360.0;
				atmosphere.setWindDir((float)aDegrees);
			}
			Float pressure = measurement.getBarometricPressure();
			if (pressure != null)
				atmosphere.setPressure(pressure, PressureUnit.mBAR);
			Float ws = measurement.getWindSpeed();
			if (ws != null)
			{
				// Sensor wind speed is in m/s and is stored in the user's unit; 5 m/s becomes
				// 11.18 in mph.
				SpeedUnit speedUnit = UnitsSettings.getWindSpeedUnit(context);
				Speed speed = new Speed(ws, SpeedUnit.MS);
				double windSpeed = speed.getValue(speedUnit);
				atmosphere.setWindSpeed(windSpeed, context);
			}
			Float temperature = measurement.getDryBulbTemp();
			if (temperature != null)
				atmosphere.setTemperature(temperature, true);
			Float hum = measurement.getRelativeHumidity();
			if (hum != null)
				atmosphere.setHumidity(hum);

			refreshUi();
		}
	}

	@Override
	public void onDeviceConnectionChanged(EnvDevice dev, boolean isConnected)
	{
		ALog.verbose(TAG, "CalcActivity.onDeviceConnected:");
	}

	//Recalculates the solution in the background once the inputs have changed.
	private class WatchPickersThread extends Thread
	{
		/**
		 * Polls every 100 ms until stopWatcher is set. A pass calculates either when
		 * lastChangeTime is more than 500 ms old or when it is null and dirty is set. Each pass
		 * takes calcLock with tryLock, clears the click values, calculates at getSolutionRange
		 * with the heading angle and rounded latitude, and then publishes the new values.
		 */
		@Override
		public void run()
		{
			ALog.info(TAG, "CalcActivity.WatchPickersThread.run: Starting...");
			ALog.info(TAG, "CalcActivity.WatchPickersThread.run: mStopWatcher: %b", stopWatcher);

			while (!stopWatcher)
			{
				try
				{
					Thread.sleep(100);
					// A null lastChangeTime means no held input is settling, so only the dirty
					// flag can start a pass.
					if (lastChangeTime == null)
					{
						if (dirty)
						{
							boolean atmCorr = CalculationSettings.isAtmCorrectionEnabled(context);
							boolean spinCorr = CalculationSettings.isSpinDriftCorrectionEnabled(context);
							boolean corCorr = CalculationSettings.isCoriolisCorrectionEnabled(context);
							int latitude = (int) Math.round(BallisticSettings.getLatitude(context));

							if (calcLock.tryLock())
							{
								try
								{
									updateClickValues(true);
									// dirty is cleared before the calculation, so a change made
									// while it runs sets the flag again and is calculated on the
									// next poll.
									dirty = false;
									int range = getSolutionRange();
									solutionCalculator.calculate(slopeValue, range, atmCorr, spinCorr, corCorr, windDirIndex * 45, latitude);
									updateClickValues(false);
								}
								finally
								{
									calcLock.unlock();
								}
							}
						}
					}
					else if ((new Date().getTime() - lastChangeTime.getTime()) > 500)
					{
						// This branch sets lastChangeTime to null but leaves dirty as is, so a
						// flag raised meanwhile triggers one more pass on a later poll.
						boolean atmCorr = CalculationSettings.isAtmCorrectionEnabled(context);
						boolean spinCorr = CalculationSettings.isSpinDriftCorrectionEnabled(context);
						boolean corCorr = CalculationSettings.isCoriolisCorrectionEnabled(context);
						int latitude = (int) Math.round(BallisticSettings.getLatitude(context));

						if (calcLock.tryLock())
						{
							try
							{
								updateClickValues(true);
								lastChangeTime = null;
								int range = getSolutionRange();
								solutionCalculator.calculate(slopeValue, range, atmCorr, spinCorr, corCorr, windDirIndex * 45, latitude);

								updateClickValues(false);
							}
							finally
							{
								calcLock.unlock();
							}
						}
					}
				}
				catch (NullPointerException e)
				{
					// A NullPointerException or interrupt in a pass is logged and the loop
					// continues; only stopWatcher ends it.
					ALog.verbose(TAG, "CalcActivity.WatchPickersThread.run: ", e, true);
				}
				catch (InterruptedException ex)
				{
					ALog.info(TAG, "CalcActivity.WatchPickersThread.run: Thread interrupted.");
				}
			}
			ALog.info(TAG, "CalcActivity.WatchPickersThread.run: Thread exiting...");
		}
	}


	/**
	 * Miss offset saved across a layout rebuild. rememberLayout stores the elevation miss as x and
	 * the windage miss as y.
	 */
	private class Offset
	{
		private double x;
		private double y;

		public Offset(double x, double y)
		{
			this.x = x;
			this.y = y;
		}

		public double getX()
		{
			return x;
		}

		public double getY()
		{
			return y;
		}
	}
}
