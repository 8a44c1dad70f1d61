/*
 * Lets the user edit the currently selected weapon and ammunition records, which are stored
 * through an ORMLite helper and shown in two spinners sorted by name. Choosing an entry re-reads
 * that record from its runtime DAO into the editable value views and type spinners, and saves its
 * database id and spinner position in BallisticSettings so later loads and onResume can select it
 * again. Every edit is written straight into the in-memory weapon and ammo objects. Those objects
 * are flushed to the database on pause, on the menu key and before the selection changes. The menu
 * key opens a dialog that adds, deletes or exports records, and the shared Core instance holds a
 * reference to this activity only while it is in the foreground.
 */
package si.telvanor.ballistic;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.a.a.units.Temperature;
import si.telvanor.a.a.units.TemperatureUnit;
import si.telvanor.a.a.units.Weight;
import si.telvanor.a.a.units.WeightUnit;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.dialogs.InfoDialog;
import si.telvanor.ballistic.dialogs.MenuDialog;
import si.telvanor.ballistic.dialogs.NameInputDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.Weapon;
import si.telvanor.ballistic.utils.ShareIntents;
import si.telvanor.ballistic.utils.ViewAnimations;
import si.telvanor.ballistic.views.ItemValueLabelView;
import si.telvanor.bt.log.ALog;

@SuppressLint({"DefaultLocale", "Registered"})
public class WpnActivity extends OrmLiteBaseActivity<DbHelper> implements
		View.OnLongClickListener, AdapterView.OnItemSelectedListener, ItemValueLabelView.ValueChangedListener {

	// Log tag passed to every ALog call in this class.
	private static final String TAG = WpnActivity.class.getName();

	// Alias of the activity, used wherever a Context is needed inside anonymous listeners, where
	// "this" would refer to the listener.
	private final Context context = this;
	private Spinner weaponSpinner, ammoSpinner;
	private LinearLayout weaponLayout, ammoLayout;
	private CheckedTextView weaponShowHideCheckBox;
	private CheckedTextView ammoShowHideCheckBox;

	private ArrayAdapter<Weapon> weaponAdapter;
	private ArrayAdapter<Ammo> ammoAdapter;

	// Each of these views registers this activity as its listener, so a single onValueChanged
	// handler routes every edit by comparing view ids.
	private ItemValueLabelView zeroRangeView, sightHeightView, sightOffsetView,
			scopeClickValueView, windageClickValueView, barrelLengthView,
			barrelTwistView, bulletWeightView, bulletVelocityView,
			ballisticCoefficientView, bulletDiameterView, bulletLengthView,
			powderTemperatureView, sightZoomMaxView, sightZoomMinView,
			calibratedZoomView;

	// The English locale fixes the decimal separator as a point, so the formatted text can later
	// be read back with Double.parseDouble in onValueChanged.
	private NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
	// This is the same object as numberFormat. Its pattern is shared state that is switched with
	// applyLocalizedPattern before each group of values is formatted, so every formatting block
	// must set the pattern it needs first.
	private DecimalFormat decimalFormat = (DecimalFormat) numberFormat;

	private Spinner scopeTypeSpinner, reticleTypeSpinner, barrelTwistDirSpinner,
			dragFunctionSpinner, atmStandardSpinner;
	private CheckBox calibratedZoomFfpCheckBox;

	// Loaded from the same array resources as the matching spinner adapters, so an index found in
	// these arrays is also a valid spinner position.
	private String[] scopeTypeNames;
	private String[] reticleTypeNames;
	private String[] dragFunctionNames;

	// Shared Core instance. It is told which activity is in the foreground: set in onCreate and
	// onRestart, cleared in onPause.
	private Core sessionManager;
	// The record currently being edited, re-queried from the DAO each time a spinner selection is
	// applied. It stays null until setWeaponValues has run for the first time.
	private Weapon weapon;
	// Ammunition counterpart of weapon, loaded by setAmmoValues and changed in place by the edit
	// handlers.
	private Ammo ammo;

	// Cached unit system. onResume compares it with the current setting to detect a change and
	// recompute the value ranges.
	private boolean metricUnits = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wpn);

		Resources res = getResources();
		dragFunctionNames = res.getStringArray(R.array.drag_functions_array);
		scopeTypeNames  = res.getStringArray(R.array.scope_type_array);
		reticleTypeNames = res.getStringArray(R.array.reticle_type_array);

		weaponSpinner = (Spinner) findViewById(R.id.spinnerWeapon);
		ammoSpinner = (Spinner) findViewById(R.id.SpinnerAmmo);

		// Must be read before setValueLimits runs below, because the ranges depend on the unit
		// system.
		metricUnits = UnitsSettings.isMetric(context);

		zeroRangeView = (ItemValueLabelView) findViewById(R.id.wpn_zero_range);
		zeroRangeView.setOnEditTextValueChangedListener(this);

		sightHeightView = (ItemValueLabelView) findViewById(R.id.wpn_height_over);
		sightHeightView.setOnEditTextValueChangedListener(this);

		sightOffsetView = (ItemValueLabelView) findViewById(R.id.wpn_sight_offset);
		sightOffsetView.setOnEditTextValueChangedListener(this);
		
		scopeClickValueView = (ItemValueLabelView) findViewById(R.id.wpn_scope_click_value);
		scopeClickValueView.setOnEditTextValueChangedListener(this);
		
		windageClickValueView = (ItemValueLabelView) findViewById(R.id.wpn_scope_windage_click_value);
		windageClickValueView.setOnEditTextValueChangedListener(this);

		scopeTypeSpinner = (Spinner) findViewById(R.id.wpn_scope_click_type_value);
		ArrayAdapter<CharSequence> scopeTypeSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.scope_type_array,
						R.layout.view_spinner);
		scopeTypeSpinnerAdapter
				.setDropDownViewResource(R.layout.view_spinner_drop_down);
		scopeTypeSpinner.setAdapter(scopeTypeSpinnerAdapter);
		scopeTypeSpinner.setOnItemSelectedListener(this);

		reticleTypeSpinner = (Spinner) findViewById(R.id.wpn_reticle_type_value);
		ArrayAdapter<CharSequence> reticleTypeSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.reticle_type_array,
						R.layout.view_spinner);
		reticleTypeSpinnerAdapter
				.setDropDownViewResource(R.layout.view_spinner_drop_down);
		reticleTypeSpinner.setAdapter(reticleTypeSpinnerAdapter);
		reticleTypeSpinner.setOnItemSelectedListener(this);

		barrelTwistDirSpinner = (Spinner) findViewById(R.id.wpn_barrel_twist_dir_value);
		ArrayAdapter<CharSequence> barrelTwistDirSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.barrel_twist_array,
						R.layout.view_spinner);
		barrelTwistDirSpinnerAdapter
				.setDropDownViewResource(R.layout.view_spinner_drop_down);
		barrelTwistDirSpinner.setAdapter(barrelTwistDirSpinnerAdapter);
		barrelTwistDirSpinner.setOnItemSelectedListener(this);

		barrelLengthView = (ItemValueLabelView) findViewById(R.id.wpn_barrelLength);
		barrelLengthView.setOnEditTextValueChangedListener(this);

		barrelTwistView = (ItemValueLabelView) findViewById(R.id.wpn_barrelTwist);
		barrelTwistView.setOnEditTextValueChangedListener(this);
		
		sightZoomMaxView = (ItemValueLabelView) findViewById(R.id.wpn_sight_zoom_max);
		sightZoomMaxView.setOnEditTextValueChangedListener(this);
		
		sightZoomMinView = (ItemValueLabelView) findViewById(R.id.wpn_sight_zoom_min);
		sightZoomMinView.setOnEditTextValueChangedListener(this);
		
		calibratedZoomView = (ItemValueLabelView) findViewById(R.id.wpn_calibrated_zoom_value);
		calibratedZoomView.setOnEditTextValueChangedListener(this);
		
		dragFunctionSpinner = (Spinner) findViewById(R.id.ammo_drag_function_value);
		ArrayAdapter<CharSequence> dragFunctionAdapter = ArrayAdapter
				.createFromResource(this, R.array.drag_functions_array,
						R.layout.view_spinner);
		dragFunctionAdapter
				.setDropDownViewResource(R.layout.view_spinner_drop_down);
		dragFunctionSpinner.setAdapter(dragFunctionAdapter);
		dragFunctionSpinner.setOnItemSelectedListener(this);

		atmStandardSpinner = (Spinner) findViewById(R.id.atm_standard_value);
		ArrayAdapter<CharSequence> atmStandardSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.atm_std_array,
						R.layout.view_spinner);
		atmStandardSpinnerAdapter
				.setDropDownViewResource(R.layout.view_spinner_drop_down);
		atmStandardSpinner.setAdapter(atmStandardSpinnerAdapter);
		atmStandardSpinner.setOnItemSelectedListener(this);
		
		bulletWeightView = (ItemValueLabelView) findViewById(R.id.bullet_weight);
		bulletWeightView.setOnEditTextValueChangedListener(this);

		bulletVelocityView = (ItemValueLabelView) findViewById(R.id.bullet_velocity);
		bulletVelocityView.setOnEditTextValueChangedListener(this);

		ballisticCoefficientView = (ItemValueLabelView) findViewById(R.id.ballistic_coefficient);
		ballisticCoefficientView.setOnEditTextValueChangedListener(this);

		bulletDiameterView = (ItemValueLabelView) findViewById(R.id.bullet_diameter);
		bulletDiameterView.setOnEditTextValueChangedListener(this);

		bulletLengthView = (ItemValueLabelView) findViewById(R.id.bullet_length);
		bulletLengthView.setOnEditTextValueChangedListener(this);

		powderTemperatureView = (ItemValueLabelView) findViewById(R.id.bullet_powder_temp);
		powderTemperatureView.setOnEditTextValueChangedListener(this);

		// Called only after every value view has been looked up, because it sets a range on each
		// of them.
		setValueLimits();

		// Both spinners get their adapters and initial positions before the selection and
		// long-click listeners are attached below.
		loadAmmoSpinner(false, true);
		loadWeaponSpinner(false, true);

		weaponSpinner.setOnItemSelectedListener(this);
		ammoSpinner.setOnItemSelectedListener(this);
		ammoSpinner.setLongClickable(true);
		ammoSpinner.setOnLongClickListener(this);
		weaponSpinner.setLongClickable(true);
		weaponSpinner.setOnLongClickListener(this);

		weaponLayout = (LinearLayout) findViewById(R.id.wpnLayout);
		weaponShowHideCheckBox = (CheckedTextView) findViewById(R.id.wpnShowHideCB);
		// A CheckedTextView does not toggle itself on click, so the handler flips the checked
		// state and then expands or collapses the weapon section to match.
		weaponShowHideCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				weaponShowHideCheckBox
						.setChecked(!weaponShowHideCheckBox.isChecked());
				if (weaponShowHideCheckBox.isChecked()) {
					ViewAnimations.expand(weaponLayout);
				} else {
					ViewAnimations.collapse(weaponLayout);
				}
			}
		});

		calibratedZoomFfpCheckBox = (CheckBox) findViewById(R.id.wpn_calibrated_zoom_ffp_cb);
		// When checked, the calibrated zoom is hidden and -1.0 is stored. When unchecked, the
		// typed value is clamped to the weapon's zoom range. For example, with min 3 and max 12, a
		// typed 20 becomes 12.0, which is both stored and written back to the view.
		calibratedZoomFfpCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean ffp = calibratedZoomFfpCheckBox.isChecked();
				calibratedZoomView.setVisibility(ffp ? View.INVISIBLE : View.VISIBLE);
				if (ffp) {
					weapon.setCalibratedZoom(-1.0);
				} else {
					double calValue = Double.parseDouble(calibratedZoomView.getValue());
					double zoomMin = weapon.getMinZoom();
					double zoomMax = weapon.getMaxZoom();
					if (calValue < zoomMin || calValue > zoomMax) {
						calValue = zoomMax;
						weapon.setCalibratedZoom(calValue);
						calibratedZoomView.setValue(String.format(Locale.US, "%.1f", calValue));
					} else {
						weapon.setCalibratedZoom(calValue);
					}
				}
			}
		});
		
		ammoLayout = (LinearLayout) findViewById(R.id.ammoLayout);

		ammoShowHideCheckBox = (CheckedTextView) findViewById(R.id.ammoShowHideCB);
		ammoShowHideCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ammoShowHideCheckBox.setChecked(!ammoShowHideCheckBox
						.isChecked());
				if (ammoShowHideCheckBox.isChecked()) {
					ViewAnimations.expand(ammoLayout);
				} else {
					ViewAnimations.collapse(ammoLayout);
				}
			}
		});

		// Core is initialised only once; later activities that find it ready reuse it and simply
		// register themselves.
		sessionManager = Core.getInstance();

		if (!sessionManager.isReady()) {
			sessionManager.init(this);
		}
		
		sessionManager.setActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-registers with Core because onPause cleared the reference when the activity left the
		// foreground.
		sessionManager.setActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		sessionManager = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update value limits if units system was changed in settings
		if (UnitsSettings.isMetric(context) != metricUnits) {
			metricUnits = UnitsSettings.isMetric(context);
			setValueLimits();
		}

		// Spinners are reloaded from the database so that records changed elsewhere appear. Each
		// list is positioned from its saved database id before the views are filled from the saved
		// spinner positions.
		loadWeaponSpinner(false, true);
		loadAmmoSpinner(false, true);

		setAmmoValues(BallisticSettings.getAmmoSpinnerPos(this));
		setWeaponValues(BallisticSettings.getWeaponSpinnerPos(this));
		sessionManager.getDeviceManager().showAlertStack(this);
	}

	@Override
	public void onPause() {
		// Both edited records are written back before the activity pauses, so edits made through
		// the value views survive even if the activity never resumes.
		DbHelper db = getHelper();

		db.getWpnRuntimeDao().update(weapon);
		db.getAmmoRuntimeDao().update(ammo);

		super.onPause();
		
		// Clears the activity reference held by Core while the activity is not in the foreground.
		sessionManager.setActivity(null);
	}

	// Looks up the ammo at the given adapter position and reloads it by id from the DAO, so edits
	// apply to a fresh database copy rather than to the adapter element. If there is no item at
	// that position, it logs a warning and returns, leaving ammo and the views unchanged.
	private void setAmmoValues(int position) {
		Ammo selectedAmmo;
		Resources res = getResources();

		selectedAmmo = ammoAdapter.getItem(position);
		if (selectedAmmo == null) {
			ALog.warn(TAG, "WpnActivity.setWpnValues: No ammo selected. Position: %d / %d", position, ammoAdapter.getCount());
			return;
		}
		ammo = getHelper().getAmmoRuntimeDao().queryForId(selectedAmmo.getId());

		// Weight and velocity are shown with at most one decimal. For example, 62.46 becomes
		// "62.5" and 3100.0 becomes "3100".
		decimalFormat.applyLocalizedPattern("#.#");
		
		// Save current ammunition id
		BallisticSettings.setAmmoDbId(context, ammo.getId());
		ammoShowHideCheckBox.setText(String.format("%s %s", res.getString(R.string.wpn_ammunition), ammo.getName().toUpperCase()));
		bulletWeightView.setValue(decimalFormat.format(ammo.getWeight(context)));
		bulletWeightView.setUnit(ammo.getWeightUnit(context));
		bulletVelocityView.setValue(decimalFormat.format(ammo.getVelocity(metricUnits)));
		bulletVelocityView.setUnit(ammo.getVelocityUnit(metricUnits));
		decimalFormat.applyLocalizedPattern("#.###");
		ballisticCoefficientView.setValue(decimalFormat.format(ammo.getBallisticCoefficient()));
		// Linear search by exact name. If the drag function is not in the array, the spinner falls
		// back to position 0.
		int dragFunctionPosition = 0;
		for (int i = 0; i < dragFunctionNames.length; i++) {
			if (dragFunctionNames[i].compareTo(ammo.getDragFunction()) == 0) {
				dragFunctionPosition = i;
				break;
			}
		}
		dragFunctionSpinner.setSelection(dragFunctionPosition);
		
		// Set correct atm std spinner value
		if (ammo.isAtmosphereStandardMetro()) {
			atmStandardSpinner.setSelection(0);
		} else {
			atmStandardSpinner.setSelection(1);
		}
		
		// Metric diameter keeps two decimals (for example "5.69") and imperial keeps three (for
		// example "0.224"). Length keeps one or two decimals, and powder temperature always keeps
		// one.
		if (metricUnits) {
			decimalFormat.applyLocalizedPattern("#.##");
			bulletDiameterView.setValue(decimalFormat.format(ammo.getDiameter(metricUnits)));
			decimalFormat.applyLocalizedPattern("#.#");
			bulletLengthView.setValue(decimalFormat.format(ammo.getLength(metricUnits)));
			decimalFormat.applyLocalizedPattern("#.#");
			powderTemperatureView.setValue(decimalFormat.format(ammo.getPowderTemperature(metricUnits)));
		} else {
			decimalFormat.applyLocalizedPattern("#.###");
			bulletDiameterView.setValue(decimalFormat.format(ammo.getDiameter(metricUnits)));
			decimalFormat.applyLocalizedPattern("#.##");
			bulletLengthView.setValue(decimalFormat.format(ammo.getLength(metricUnits)));
			decimalFormat.applyLocalizedPattern("#.#");
			powderTemperatureView.setValue(decimalFormat.format(ammo.getPowderTemperature(metricUnits)));
		}

		bulletDiameterView.setUnit(ammo.getDiameterUnit(metricUnits));
		bulletLengthView.setUnit(ammo.getLengthUnit(metricUnits));
		powderTemperatureView.setUnit(ammo.getPowderTemperatureUnit(metricUnits));
		
		// Leaves the shared formatter on the three-decimal pattern that setWeaponValues also
		// starts with.
		decimalFormat.applyLocalizedPattern("#.###");
	}

	@SuppressLint("DefaultLocale")
	private void setWeaponValues(int position) {
		// Zero range, sight height, sight offset and click values use up to three decimals. For
		// example, 0.25 is shown as "0.25" and 100.0 as "100".
		decimalFormat.applyLocalizedPattern("#.###");

		Weapon selectedWeapon = weaponAdapter.getItem(position);

		if (selectedWeapon == null) {
			ALog.warn(TAG, "WpnActivity.setWpnValues: No weapon selected. Position: %d / %d", position, weaponAdapter.getCount());
			return;
		}
		weapon = getHelper().getWpnRuntimeDao().queryForId(selectedWeapon.getId());

		// Save current weapon id
		BallisticSettings.setWeaponDbId(context, weapon.getId());

		// Set weapon name in group label
		Resources res = getResources();
		weaponShowHideCheckBox.setText(String.format("%s %s", res.getString(R.string.wpn_firearm), weapon.getName().toUpperCase()));

		// Set weapon data values
		zeroRangeView.setValue(decimalFormat.format(weapon.getZeroRange(metricUnits)));
		zeroRangeView.setUnit(weapon.getZeroRangeUnit(metricUnits));

		sightHeightView.setValue(decimalFormat.format(weapon.getSightHeight(metricUnits)));
		sightHeightView.setUnit(weapon.getSightHeightUnit(metricUnits));
		
		sightOffsetView.setValue(decimalFormat.format(weapon.getSightOffset(metricUnits)));
		sightOffsetView.setUnit(weapon.getSightOffsetUnit(metricUnits));

		scopeClickValueView.setValue(decimalFormat.format(weapon.getElevationClickValue()));
		windageClickValueView.setValue(decimalFormat.format(weapon.getWindageClickValue()));

		String scopeType = weapon.getScopeTypeString();
		String reticleType = weapon.getReticleTypeString();

		// When a name is not found, the loop ends with i equal to the array length, and the check
		// below turns that into position 0.
		int i = 0;
		for (i = 0; i < scopeTypeNames.length; i++) {
			if (scopeTypeNames[i].equals(scopeType)) {
				break;
			}
		}
		// Fall back to the first entry when the type is not found
		if (i == scopeTypeNames.length) {
			i = 0;
		}
		scopeTypeSpinner.setSelection(i);
		for (i = 0; i < reticleTypeNames.length; i++) {
			if (reticleTypeNames[i].equals(reticleType)) {
				break;
			}
		}
		if (i == reticleTypeNames.length) {
			i = 0;
		}
		reticleTypeSpinner.setSelection(i);

		// Barrel length and twist switch to one decimal.
		decimalFormat.applyLocalizedPattern("#.#");
		barrelLengthView.setValue(decimalFormat.format(weapon.getBarrelLength(metricUnits)));
		barrelLengthView.setUnit(weapon.getBarrelLengthUnit(metricUnits));

		barrelTwistView.setValue(decimalFormat.format(weapon.getBarrelTwist(metricUnits)));
		barrelTwistView.setUnit(weapon.getBarrelTwistUnit(metricUnits));
		
		// Zoom values use a fixed US format with one decimal, the same format the zoom handlers
		// use when they write clamped values back.
		sightZoomMaxView.setValue(String.format(Locale.US, "%.1f", weapon.getMaxZoom()));
		sightZoomMinView.setValue(String.format(Locale.US, "%.1f", weapon.getMinZoom()));
		
		final double calibratedZoom = weapon.getCalibratedZoom();
		final boolean isFFP ;
		// A calibrated zoom of exactly 0 is treated as FFP: the checkbox is checked and the value
		// view is hidden. Any other value leaves the view visible, showing the value with one
		// decimal.
		isFFP = calibratedZoom == 0;
		ALog.verbose(TAG, "WpnActivity.setWpnValues: Calibrated zoom: %f, Scope is FFP: %b", calibratedZoom, isFFP);
		
		calibratedZoomView.setVisibility(isFFP ? View.INVISIBLE : View.VISIBLE);
		calibratedZoomView.setValue(String.format(Locale.US, "%.1f", calibratedZoom));
		calibratedZoomFfpCheckBox.setChecked(isFFP);
		
		// Left twist maps to position 0 and right twist to position 1, the same mapping
		// onItemSelected uses to read the spinner back.
		int barrelTwistDirPos = weapon.isTwistLeft() ? 0 : 1;
		barrelTwistDirSpinner.setSelection(barrelTwistDirPos);
		
	}

	// Rebuilds the weapon spinner from all DAO rows, sorted case-insensitively by name. If
	// selectNewest is set, it picks the row with the largest id. Otherwise it starts from the
	// saved spinner position and, when setSpinnerPositionFromRuntime is set, moves to the row
	// whose id matches the saved weapon id and saves that position.
	private void loadWeaponSpinner(boolean selectNewest,
			boolean setSpinnerPositionFromRuntime) {
		int spinnerPos = 0;
		List<Weapon> weapons;
		Weapon weapon;

		try {
			weapons = getHelper().getWpnRuntimeDao().queryForAll();
			Collections.sort(weapons, new Comparator<Weapon>() {
				@Override
				public int compare(Weapon arg0, Weapon arg1) {
					// If either side is null, the comparator reports the first one as greater.
					if (arg0 == null || arg1 == null) {
						return 1;
					}

					return arg0.getName().toLowerCase()
							.compareTo(arg1.getName().toLowerCase());
				}
			});
		} catch (Exception e) {
			// On any query or sort failure, a toast is shown and the method returns, so the
			// existing adapter and selection stay in place.
			ALog.error(TAG, "WpnActivity.loadWpnSpinnerData: Could not lookup Weapon Table in the database.", e, true);
			showToast(getString(R.string.wpn_failed_access_weapon));
			return;
		}
		// A new adapter is created on every call, replacing the previous one together with its
		// list.
		weaponAdapter = new ArrayAdapter<Weapon>(this, R.layout.view_spinner, weapons);
		weaponAdapter.setDropDownViewResource(R.layout.view_spinner_drop_down);
		weaponSpinner.setAdapter(weaponAdapter);
		weaponAdapter.notifyDataSetChanged();

		if (selectNewest == false) {
			spinnerPos = BallisticSettings.getWeaponSpinnerPos(context);
			if (setSpinnerPositionFromRuntime) {
				int weaponDbId = BallisticSettings.getWeaponDbId(context);

				// Set spinner position from saved weapon db id
				for (int i = 0; i < weapons.size(); i++) {
					weapon = weapons.get(i);
					if (weapon.getId() == weaponDbId) {
						spinnerPos = i;
						BallisticSettings.setWeaponSpinnerPos(context, spinnerPos);
						break;
					}
				}
			}
			weaponSpinner.setSelection(spinnerPos);
		} else {
			// newestId starts at 0, so if no id is positive, position 0 is chosen. For example,
			// ids sorted as [7, 3, 12] select position 2.
			int dbIdPos = 0;
			int newestId = 0;
			for (int i = 0; i < weapons.size(); i++) {
				weapon = weapons.get(i);
				if (weapon.getId() > newestId) {
					newestId = weapon.getId();
					dbIdPos = i;
				}
			}
			spinnerPos = dbIdPos;
			weaponSpinner.setSelection(spinnerPos);
			BallisticSettings.setWeaponSpinnerPos(context, spinnerPos);
		}
	}

	// Same procedure as loadWeaponSpinner, applied to the ammunition table, its saved id and its
	// saved position.
	private void loadAmmoSpinner(boolean selectNewest,
			boolean setSpinnerPositionFromRuntime) {
		int spinnerPos = 0;
		List<Ammo> ammos;
		Ammo ammo;

		try {
			ammos = getHelper().getAmmoRuntimeDao().queryForAll();
			Collections.sort(ammos, new Comparator<Ammo>() {
				@Override
				public int compare(Ammo arg0, Ammo arg1) {
					int result = 0;

					if (arg0 != null && arg1 != null) {
						String arg0Name = arg0.getName().toLowerCase();
						String arg1Name = arg1.getName().toLowerCase();
						result = arg0Name.compareTo(arg1Name);
						ALog.info(TAG, "WpnActivity.compare: %s == %s = %b", arg0Name, arg1Name, result);
					} else {
						ALog.info(TAG, "WpnActivity.compare: Both instances are NULL.");
						result = 1;
					}

					return result;
				}
			});
		} catch (Exception e) {
			ALog.error(TAG, "WpnActivity.loadAmmoSpinnerData: Could not lookup Ammunition Table in the database.", e, true);
			showToast(getString(R.string.wpn_failed_access_ammo));
			return;
		}
		ammoAdapter = new ArrayAdapter<Ammo>(this, R.layout.view_spinner, ammos);
		ammoAdapter.setDropDownViewResource(R.layout.view_spinner_drop_down);
		ammoSpinner.setAdapter(ammoAdapter);
		ammoAdapter.notifyDataSetChanged();

		if (selectNewest == false) {
			spinnerPos = BallisticSettings.getAmmoSpinnerPos(context);
			if (setSpinnerPositionFromRuntime) {
				int ammoDbId = BallisticSettings.getAmmoDbId(context);

				// Set spinner position from saved ammunition db id
				for (int i = 0; i < ammos.size(); i++) {
					ammo = ammos.get(i);
					if (ammo.getId() == ammoDbId) {
						spinnerPos = i;
						BallisticSettings.setAmmoSpinnerPos(context, spinnerPos);
						break;
					}
				}
			}
			ammoSpinner.setSelection(spinnerPos);
		} else {
			int dbIdPos = 0;
			int newestId = 0;
			for (int i = 0; i < ammos.size(); i++) {
				ammo = ammos.get(i);
				if (ammo.getId() > newestId) {
					newestId = ammo.getId();
					dbIdPos = i;
				}
			}
			spinnerPos = dbIdPos;
			ALog.info(TAG, "WpnActivity.loadAmmoSpinnerData: Spinner position: %d", spinnerPos);
			ammoSpinner.setSelection(spinnerPos);
			BallisticSettings.setAmmoSpinnerPos(context, spinnerPos);
		}
	}

	// Kept in a field so the dismiss listener can read the request flags the user set in the menu.
	MenuDialog dialog;

	/**
	 * onKeyUp function to customize the displayed menu
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the menu key is handled here; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			final Context ctx = this;
			final Resources res = getResources();
			DbHelper db = getHelper();

			// Pending edits are flushed first, because the add, delete and export actions below
			// read the tables from the database.
			db.getWpnRuntimeDao().update(weapon);
			db.getAmmoRuntimeDao().update(ammo);

			dialog = new MenuDialog(this, true, false, false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					// After the menu closes, its flags are checked in this order: add weapon or
					// ammo, delete ammo, delete weapon, then export. Only the first match runs.
					if (dialog.addWeaponRequested || dialog.addAmmoRequested) {
						final NameInputDialog nameDialog = new NameInputDialog(
								WpnActivity.this, dialog.addWeaponRequested,
								false);
						nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dlg) {
								// A cancelled name dialog creates nothing.
								if (nameDialog.cancelled) {
									return;
								}

								// A new weapon is created with the fixed default values below and
								// the typed name.
								if (nameDialog.isWeapon) {
									double zeroingRng = 100.0; // Default
																// zeroing range
									double y = 1.6; // Default sight height
									double o = 0.00; // Default sight offset
									double ec = 0.25; // Default Elevation
														// click value
									double wc = 0.25; // Default Windage click
														// value

									Weapon wpn = new Weapon(
											nameDialog.name, zeroingRng, y, o,
											ec, wc, "MOA", 0.0, false, 0.0, 0.0,
											0.0, 24.0, 1.0, false);
									int addedId = getHelper()
											.getWpnRuntimeDao().create(wpn);
									// Save the id of the newly added weapon
									BallisticSettings.setWeaponDbId(context,
											addedId);
									// Reloads with selectNewest so the row with the largest id is
									// selected and its position saved. The weapon section is then
									// expanded so the new entry is visible.
									loadWeaponSpinner(true, false);

									if (weaponShowHideCheckBox.isChecked() == false) {
										ViewAnimations.expand(weaponLayout);
										weaponShowHideCheckBox.setChecked(true);
									}
								} else {
									// A new ammunition entry is created with fixed default values
									// and the typed name, then selected and revealed the same way
									// as a new weapon.
									Ammo ammo = new Ammo(
											nameDialog.name, 62.0, 3100.0,
											0.304, "G1", 0.0, 0.0, 59.0, true,
											false);
									int addedId = getHelper()
											.getAmmoRuntimeDao().create(ammo);
									// Save the id of the newly added
									// ammunition
									BallisticSettings.setAmmoDbId(context,
											addedId);
									loadAmmoSpinner(true, false);

									// Show newly added ammo data
									if (ammoShowHideCheckBox.isChecked() == false) {
										ViewAnimations.expand(ammoLayout);
										ammoShowHideCheckBox.setChecked(true);
									}
								}
							}
						});

						Window nameDialogWnd = nameDialog.getWindow();
						if (nameDialogWnd == null) {
							ALog.warn(TAG, "WpnActivity.onDismiss: New Weapon ammo dialog cannot be displayed. No window.");
						} else {
							// Opens the soft keyboard so the name can be typed at once. If the
							// dialog has no window, it is not shown at all.
							nameDialogWnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							nameDialog.show();
						}
					} else if (dialog.deleteAmmoRequested) {

						DbHelper dbHelper = getHelper();

						List<Ammo> ammolist;
						try {
							ammolist = dbHelper.getAmmoRuntimeDao()
									.queryForAll();
						} catch (Exception e) {
							return;
						}
						// Deletion is refused while fewer than two records exist, so this menu can
						// never delete the last ammunition entry.
						if (ammolist.size() < 2) {
							prepareInfoDialogFromResources(R.string.info,
									R.string.ammo_delete_wrn, true).show();
							return;
						}

						String s = String.format("%s %s?",
								res.getString(R.string.ammo_delete),
								ammo.getName());

						// The confirmation has yes/no buttons. Only a positive answer deletes the
						// current ammo, reselects the row with the largest id and refills the
						// views from the newly saved position.
						final InfoDialog deleteDialog = prepareInfoDialog(res
								.getString(R.string.delete), s, false);
						deleteDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										if (deleteDialog.positiveClicked) {
											DbHelper helper = getHelper();
											helper.getAmmoRuntimeDao().delete(
													ammo);
											loadAmmoSpinner(true, false);
											setAmmoValues(BallisticSettings
													.getAmmoSpinnerPos(context));
										}
									}
								});
						deleteDialog.show();
					} else if (dialog.deleteWeaponRequested) {
						DbHelper dbHelper = getHelper();

						List<Weapon> wpnlist;
						try {
							wpnlist = dbHelper.getWpnRuntimeDao().queryForAll();
						} catch (Exception e) {
							return;
						}
						// Same rule as for ammunition: the last remaining weapon cannot be deleted
						// here.
						if (wpnlist.size() < 2) {
							prepareInfoDialogFromResources(R.string.info,
									R.string.wpn_delete_wrn, true).show();
							return;
						}

						String s = String.format("%s %s?",
								res.getString(R.string.wpn_delete),
								weapon.getName());

						final InfoDialog deleteDialog = prepareInfoDialog(res
								.getString(R.string.delete), s, false);
						deleteDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										if (deleteDialog.positiveClicked) {
											DbHelper helper = getHelper();
											helper.getWpnRuntimeDao().delete(
													weapon);
											loadWeaponSpinner(true, false);
											setWeaponValues(BallisticSettings
													.getWeaponSpinnerPos(context));
										}
									}
								});

						deleteDialog.show();
					} else if (dialog.actionChosen) {
						// The "all" flags fetch the full tables first. A "current" flag then
						// replaces its list with just the edited record, so "current" wins when
						// both are set. Each record becomes one CSV line, weapons before ammo. If
						// neither list is set, an empty text is still shared.
						List<Weapon> weaponList;
						List<Ammo> ammoList;

						if (dialog.exportAllWeaponsRequested) {
							DbHelper dbHelper = getHelper();
							weaponList = dbHelper.getWpnRuntimeDao().queryForAll();
						} else {
							weaponList = null;
						}

						if (dialog.exportAllAmmoRequested) {
							DbHelper dbHelper = getHelper();
							ammoList = dbHelper.getAmmoRuntimeDao().queryForAll();
						} else {
							ammoList = null;
						}

						if (dialog.exportCurrentWeaponRequested) {
							weaponList = new ArrayList<Weapon>();
							weaponList.add(weapon);
						}

						if (dialog.exportCurrentAmmoRequested) {
							ammoList = new ArrayList<Ammo>();
							ammoList.add(ammo);
						}

						StringBuilder builder = new StringBuilder();

						if (weaponList != null) {
							for (int i = 0; i < weaponList.size(); i++) {
								Weapon wpn = weaponList.get(i);
								builder.append(String.format("%s\n",
										wpn.toCsvString()));
							}
						}

						if (ammoList != null) {
							for (int i = 0; i < ammoList.size(); i++) {
								Ammo ammo = ammoList.get(i);
								builder.append(String.format("%s\n",
										ammo.toCsvString()));
							}
						}

						Intent sintent = ShareIntents.createShareIntent(
								builder.toString(), "Export.sniper",
								"Wpn/Ammo export", "text/html",
								getApplicationContext());
						// Nothing is sent when no share intent was created. If no app can handle
						// the intent, a toast is shown instead.
						if (sintent != null) {
							try {
								ctx.startActivity(sintent);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(ctx,
										R.string.export_error_no_mail_app,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
			dialog.show();

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Resolves both string resources and delegates to prepareInfoDialog.
	private InfoDialog prepareInfoDialogFromResources(int dialogTitle,
			int dialogBody, boolean okOnly) {
		return prepareInfoDialog(getResources().getString(dialogTitle),
				getResources().getString(dialogBody), okOnly);
	}

	// Builds an InfoDialog with an OK button. When okOnly is false, it is given yes/no buttons
	// instead, whose result callers read from positiveClicked on dismiss. The soft keyboard is
	// kept hidden.
	private InfoDialog prepareInfoDialog(String dialogTitle,
			String dialogBodyText, boolean okOnly) {
		final InfoDialog infoDialog = new InfoDialog(context, dialogBodyText,
				dialogTitle, getResources().getString(R.string.ok));
		if (!okOnly) {
			infoDialog.setTwoButtons(getResources().getString(R.string.yes),
					getResources().getString(R.string.no));
		}
		Window searchDialogWnd = infoDialog.getWindow();
		if (searchDialogWnd != null) {
			searchDialogWnd
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			ALog.warn(TAG, "WpnActivity.prepareInfoDialog: Could not get Activity window.");
		}
		return infoDialog;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Every spinner shares this handler, so the parent's id decides which field changes. Type
		// spinners write into the current weapon or ammo only in memory.
		if (parent.getId() == barrelTwistDirSpinner.getId()) {
			if (position == 0) {
				weapon.setTwistLeft(true);
			} else {
				weapon.setTwistLeft(false);
			}
		} else if (parent.getId() == scopeTypeSpinner.getId()) {
			String type = (String) scopeTypeSpinner.getItemAtPosition(position);

			// The scope type is written only when it differs from the stored string.
			if (!weapon.getScopeTypeString().equals(type)) {
				weapon.setScopeType(type);
			}
		} else if (parent.getId() == reticleTypeSpinner.getId()) {
			String type = (String) reticleTypeSpinner
					.getItemAtPosition(position);
			weapon.setReticleType(type);
		} else if (parent.getId() == dragFunctionSpinner.getId()) {
			String dragFunction = (String) dragFunctionSpinner
					.getItemAtPosition(position);
			if (!ammo.getDragFunction().equals(dragFunction))
				ammo.setDragFunction(dragFunction);
		} else if (parent.getId() == weaponSpinner.getId()) {
			// The outgoing weapon is saved before setWeaponValues replaces it with the newly
			// selected record. Without this, its unsaved edits would be lost.
			if (weapon != null) {
				getHelper().getWpnRuntimeDao().update(weapon);
			}

			setWeaponValues(position);
			BallisticSettings.setWeaponSpinnerPos(context, position);
		} else if (parent.getId() == ammoSpinner.getId()) {
			// Same save-before-switch step for the outgoing ammunition.
			if (ammo != null) {
				DbHelper dbHelper = getHelper();
				dbHelper.getAmmoRuntimeDao().update(ammo);
			}

			setAmmoValues(position);
			BallisticSettings.setAmmoSpinnerPos(context, position);
		} 
		else if (parent.getId() == atmStandardSpinner.getId()) {
			String standard = (String) atmStandardSpinner.getItemAtPosition(position);
					
			// Only the entry whose text is exactly "ICAO" clears the metro flag; any other entry
			// sets it.
			if(standard.equals("ICAO")) {
				ammo.setAtmStdMetro(false);
			}
			else {
				ammo.setAtmStdMetro(true);
			} 
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	private void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// Back button is intentionally ignored
	}

	// Most limits are defined in fixed physical units and converted to the unit shown, so the same
	// physical bounds apply in either system. For example, a diameter of 2–50 mm becomes about
	// 0.079–1.969 in. Zero range, click values, ballistic coefficient and zoom use the same
	// numbers in both systems.
	private void setValueLimits() {
		DistanceUnit heightUnit = metricUnits ? DistanceUnit.MILLIMETER : DistanceUnit.INCH;

		scopeClickValueView.setRange(0.05, 10.0);
		windageClickValueView.setRange(0.05, 10.0);
		zeroRangeView.setRange(1, 3000);
		Weight minWeight = new Weight((double) 5, WeightUnit.GRAIN);
		Weight maWeight = new Weight((double) 15000, WeightUnit.GRAIN);
		// Weight limits follow the weight-unit setting rather than the metric flag. The 5–15000
		// grain bounds are converted to that unit.
		WeightUnit weightUnit = UnitsSettings.getWeightUnit(context);
		bulletWeightView.setRange(minWeight.getValue(weightUnit), maWeight.getValue(weightUnit));

		Distance minDiameterDistance = new Distance((double) 2, DistanceUnit.MILLIMETER);
		Distance maxDiameterDistance = new Distance((double) 50, DistanceUnit.MILLIMETER);
		bulletDiameterView.setRange(
				minDiameterDistance.getValue(heightUnit), 
				maxDiameterDistance.getValue(heightUnit));

		Distance minLengthDistance = new Distance((double) 2, DistanceUnit.MILLIMETER);
		Distance maxLengthDistance = new Distance((double) 300, DistanceUnit.MILLIMETER);
		bulletLengthView.setRange(
				minLengthDistance.getValue(heightUnit), 
				maxLengthDistance.getValue(heightUnit));

		// Powder temperature is bounded between -30 and 60 °C, which is -22 to 140 °F in imperial.
		TemperatureUnit tempUnit = metricUnits ? TemperatureUnit.CELSIUS : TemperatureUnit.FAHRENHEIT;
		Temperature minTempCelsius = new Temperature((double) -30, TemperatureUnit.CELSIUS);
		Temperature minTempFarhenaiht = new Temperature((double) 60, TemperatureUnit.CELSIUS);
		powderTemperatureView.setRange(
				minTempCelsius.getValue(tempUnit), 
				minTempFarhenaiht.getValue(tempUnit));

		ballisticCoefficientView.setRange(.010, 2.000);

		sightZoomMaxView.setRange(1.0, 100.0);
		sightZoomMinView.setRange(1.0, 100.0);
		calibratedZoomView.setRange(1.0, 100.0);
		
		// Velocity and sight height/offset bounds are given directly in the displayed unit rather
		// than converted.
		if (metricUnits) {
			bulletVelocityView.setRange(150, 1500); // [m/s]
			sightHeightView.setRange(-250.0, 250.0);
			sightOffsetView.setRange(-250.0, 250.0);
		}
		else {
			bulletVelocityView.setRange(500, 4500); // [ft/s]
			sightHeightView.setRange(-100.0, 100.0);
			sightOffsetView.setRange(-100.0, 100.0);

		}
		
		// Barrel length (2–200 cm) and twist (1–200 cm) are shown in centimetres or inches. For
		// example, 200 cm is about 78.7 in.
		DistanceUnit barreUnit = metricUnits ? DistanceUnit.CENTIMETER : DistanceUnit.INCH;

		Distance minBarrelLengthDistance = new Distance((double) 2, DistanceUnit.CENTIMETER);
		Distance maxBarrelLengthDistance = new Distance((double) 200, DistanceUnit.CENTIMETER);
		barrelLengthView.setRange(
				minBarrelLengthDistance.getValue(barreUnit), 
				maxBarrelLengthDistance.getValue(barreUnit));

		Distance minBarrelTwistDistance = new Distance((double) 1, DistanceUnit.CENTIMETER);
		Distance maxBarrelTwistDDistance = new Distance((double) 200, DistanceUnit.CENTIMETER);
		barrelTwistView.setRange(
				minBarrelTwistDistance.getValue(barreUnit), 
				maxBarrelTwistDDistance.getValue(barreUnit));
	}

	// Opens a rename dialog for whichever spinner was long-pressed. Returning false reports the
	// long click as not consumed.
	@Override
	public boolean onLongClick(View v) {
		final int id = v.getId();

		final boolean isWeapon = (id == weaponSpinner.getId()) ? true : false;

		final NameInputDialog nameDialog = new NameInputDialog(this, isWeapon,
				true);
		nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				// A cancelled dialog or an empty name leaves the record unchanged.
				if (nameDialog.cancelled || nameDialog.name.compareTo("") == 0) {
					return;
				}

				if (id == weaponSpinner.getId()) {
					weapon.setName(nameDialog.name);
					getHelper().getWpnRuntimeDao().update(weapon);
					// The list is reloaded and repositioned by saved database id, because the new
					// name can change the sort order and therefore the record's position.
					loadWeaponSpinner(false, true);
					setWeaponValues(BallisticSettings
							.getWeaponSpinnerPos(context));
				} else if (id == ammoSpinner.getId()) {
					ammo.setName(nameDialog.name);
					getHelper().getAmmoRuntimeDao().update(ammo);
					loadAmmoSpinner(false, true);
					setAmmoValues(BallisticSettings.getAmmoSpinnerPos(context));
				}
			}
		});

		Window nameDialogWnd = nameDialog.getWindow();
		if (nameDialogWnd != null) {
			nameDialogWnd
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			ALog.warn(TAG, "WpnActivity.onLongClick: Could not get Activity Window.");
		}
		nameDialog.show();

		return false;
	}

	// Receives edits from every value view. Input flagged as an error only shows its message as a
	// toast and changes nothing. Valid text is parsed and routed by view id, and unit-dependent
	// setters receive the current metric flag.
	@Override
	public void onValueChanged(String value, boolean isError, String errorMsg,
			View view) {
		if (isError) {
			showToast(errorMsg);
			return;
		}

		int id = view.getId();
		double newValue = Double.parseDouble(value);
		String formatString = "%.1f";
		String calValue;

		if (id == zeroRangeView.getId()) {
			weapon.setZeroRange(newValue, metricUnits);
		} else if (id == sightHeightView.getId()) {
			weapon.setSightHeight(newValue, metricUnits);
		} else if (id == sightOffsetView.getId()) {
			weapon.setSightOffset(newValue, metricUnits);
		} else if (id == scopeClickValueView.getId()) {
			weapon.setElevationClickValue(newValue);
		} else if (id == windageClickValueView.getId()) {
			weapon.setWindageClickValue(newValue);
		} else if (id == barrelTwistView.getId()) {
			weapon.setBarrelTwist(newValue, metricUnits);
		} else if (id == barrelLengthView.getId()) {
			weapon.setBarrelLength(newValue, metricUnits);
		}else if (id == bulletWeightView.getId()) {
			ammo.setWeight(newValue, context);
		} else if (id == bulletVelocityView.getId()) {
			ammo.setVelocity(newValue, metricUnits);
		} else if (id == ballisticCoefficientView.getId()) {
			ammo.setBallisticCoefficient(newValue);
		} else if (id == bulletDiameterView.getId()) {
			ammo.setDiameter(newValue, metricUnits);
		} else if (id == bulletLengthView.getId()) {
			ammo.setLength(newValue, metricUnits);
		} else if (id == powderTemperatureView.getId()) {
			ammo.setPowderTemperature(newValue, metricUnits);
		} else if (id == sightZoomMaxView.getId()) {
			// Maximum zoom is raised to the current minimum if it is set below it. The calibrated
			// zoom's upper limit follows, and a calibrated value above the new maximum is pulled
			// down to it. For example, with min 3, typing 2 gives 3.0, and a calibrated 10 becomes
			// 3.0.
			final double zoomMin = weapon.getMinZoom();
			if (newValue < zoomMin) {
				newValue = zoomMin;
				sightZoomMaxView.setValue(String.format(Locale.US, formatString, zoomMin));
			}
			final double calibratedZoom = weapon.getCalibratedZoom();
			weapon.setMaxZoom(newValue);
			calibratedZoomView.setMax(newValue);
			
			if (calibratedZoom > newValue) {
				calValue = String.format(Locale.US, formatString, newValue);
				calibratedZoomView.setValue(calValue);
				weapon.setCalibratedZoom(newValue);
			}

		} else if (id == sightZoomMinView.getId()) {
			// Minimum zoom is capped at the current maximum. A calibrated value below the new
			// minimum is raised to it, but only if it is positive, so values of 0 or less are left
			// alone. For example, with max 12, typing min 4 moves a calibrated 3 to 4.0.
			final double zoomMax = weapon.getMaxZoom();
			if (newValue > zoomMax) {
				newValue = zoomMax;
				sightZoomMinView.setValue(String.format(Locale.US, formatString, zoomMax));
			}
			final double calibratedZoom = weapon.getCalibratedZoom();
			weapon.setMinZoom(newValue);
			calibratedZoomView.setMin(newValue);
			
			if (calibratedZoom > 0 && calibratedZoom < newValue) {
				calValue = String.format(Locale.US, formatString, newValue);
				calibratedZoomView.setValue(calValue);
				weapon.setCalibratedZoom(newValue);
			}
			
		} else if (id == calibratedZoomView.getId()) {
			weapon.setCalibratedZoom(newValue);
		}
	}
}
