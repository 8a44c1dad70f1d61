package si.telvanor.ballistic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import si.telvanor.bt.log.ALog;
import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.ballistic.calc.SolutionRow;
import si.telvanor.ballistic.calc.TrajectoryCalculator;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.dialogs.MenuDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.physics.UnitConversions;
import si.telvanor.ballistic.settings.SolutionTableSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.ReticleType;
import si.telvanor.ballistic.sqllite.ScopeType;
import si.telvanor.ballistic.utils.NumberFormats;
import si.telvanor.ballistic.utils.StorageWriter;
import si.telvanor.ballistic.views.ObservableHorizontalScrollView;
import si.telvanor.ballistic.views.ScrollViewListener;

/**
 * SolutionTableActivity is responsible for generating of the shooting solutions
 * and their presentation from minimum to maximum range with selected step. The
 * generated solution is then organized in a tabular form. The range column is
 * kept in a separate frozen table, so it stays visible when the rest of the
 * table is scrolled to left or right. The header and content scroll views are
 * kept in sync.
 */
@SuppressLint("Registered")
public class SolutionTableActivity extends Activity implements ScrollViewListener {
	private static final String TAG = SolutionTableActivity.class.getName();

	private TextView weaponLabel;
	private TextView ammoLabel;
	private TextView warningLabel;
	private TableLayout frozenHeaderTable;
	private TableLayout contentHeaderTable;
	private ObservableHorizontalScrollView headerScroll;
	private ObservableHorizontalScrollView contentScroll;
	private TableLayout frozenTable;
	private TableLayout contentTable;

	private Core engine;
	private ArrayList<SolutionRow> rows;
	private String weaponName;
	private String ammoName;
	private boolean metricUnits = false;

	private ScopeType scope;
	private ReticleType reticle;
	// click values of the scope
	private double clickValue = 1;
	private double clickValueWindage = 1;
	private MenuDialog settingsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solution_table);

		metricUnits = UnitsSettings.isMetric(this);

		// handle permanent menu key and settingsButton
		if (hasPermanentMenu()) {
			// if we have permanent menu it's good to lose title bar
			((RelativeLayout)findViewById(R.id.titleBar)).setVisibility(View.GONE);
		} else {
			// set onclick listener and simulate dispatchKeyEvent
			((Button)findViewById(R.id.settingsButton)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu key is simulated with an ACTION_UP event, so it reaches onKeyUp and
					// opens the same dialog as a hardware menu key.
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
				}
			});
		}

		// now initialize other needed variables
		weaponLabel = (TextView)findViewById(R.id.tv_wpn_sys);
		ammoLabel = (TextView)findViewById(R.id.tv_ammo_name);
		warningLabel = (TextView)findViewById(R.id.tv_wpn_warn);
		frozenTable = (TableLayout)findViewById(R.id.frozenTable);
		contentTable = (TableLayout)findViewById(R.id.contentTable);
		frozenHeaderTable = (TableLayout)findViewById(R.id.frozenTableHeader);
		contentHeaderTable = (TableLayout)findViewById(R.id.contentTableHeader);
		headerScroll = (ObservableHorizontalScrollView)findViewById(R.id.contentTableHeaderHorizontalScrollView);
		headerScroll.setScrollViewListener(SolutionTableActivity.this);
		contentScroll = (ObservableHorizontalScrollView)findViewById(R.id.contentTableHorizontalScrollView);
		contentScroll.setScrollViewListener(SolutionTableActivity.this);
		contentScroll.setHorizontalScrollBarEnabled(false);

		// Core is shared, and init runs only when it is not yet ready.
		engine = Core.getInstance();
		if (engine.isReady() == false) {
			engine.init(this);
		}
		engine.setActivity(SolutionTableActivity.this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		engine.setActivity(this);
		loadData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		engine.setActivity(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		engine = null;
	}

	/**
	 * Loads the intent extras, calculates the rows and fills the table.
	 */
	private void loadData() {
		// loading any required data
		Bundle bundle = getIntent().getExtras();

		// Without extras, the table uses MOA with 0.25 clicks and the USMC reticle, and the weapon
		// and warning labels are hidden.
		if (bundle == null) {
			scope = ScopeType.MOA;
			clickValue = 0.25;
			clickValueWindage = 0.25;
			reticle = ReticleType.MIL_DOT_USMC;
			weaponLabel.setVisibility(View.GONE);
			warningLabel.setVisibility(View.GONE);
		} else {
			scope = ScopeType.detachFrom(getIntent());
			clickValue = bundle.getDouble("CLICK_VALUE");
			clickValueWindage = bundle.getDouble("CLICK_VALUE_WINDAGE");
			boolean usmcReticle = bundle.getBoolean("USMC_RETICLE_TYPE");
			reticle = ReticleType.MIL_DOT_USMC;
			// A missing USMC_RETICLE_TYPE extra reads as false, which selects the US Army reticle.
			if (!usmcReticle)
				reticle = ReticleType.MIL_DOT_USArmy;
			weaponName = bundle.getString("weapon");
			ammoName = bundle.getString("ammo");
			weaponLabel.setText(weaponName);
			ammoLabel.setText(ammoName);
			String warn = bundle.getString("warn");
			// An empty or missing warning hides the label instead of showing a blank line.
			if (TextUtils.isEmpty(warn)) {
				warningLabel.setVisibility(View.GONE);
			} else {
				warningLabel.setText(warn);
			}
		}

		int max = SolutionTableSettings.getMaxRange(this);
		int min = SolutionTableSettings.getMinRange(this);
		int step = SolutionTableSettings.getStepSize(this);

		metricUnits = UnitsSettings.isMetric(this);
		rows = buildRows(max, min, step, metricUnits);

		if (rows != null) {
			fillTable();
		}
	}

	/**
	 * Build solution rows in range interval.
	 * 
	 * @param max
	 *            Maximum range for solutions.
	 * @param min
	 *            Minimum range for solutions.
	 * @param step
	 *            Step between solutions.
	 * @param metric
	 *            If true, the ranges are in meters and converted to yards,
	 *            otherwise they are in yards.
	 * @return List of rows.
	 */
	private ArrayList<SolutionRow> buildRows(int max, int min, int step, boolean metric) {
		// Each range in the loop is solved on its own, and rows the calculator returns as null are
		// left out. The result can therefore be empty or have gaps, but it is never null.
		TrajectoryCalculator calc = engine.getBallisticCalculator().getTrajectoryCalculator();
		ArrayList<SolutionRow> result = new ArrayList<SolutionRow>();
		// The step must be positive, or the loop does not end. Both min and max are included when
		// the step lands on max.
		for (int i = min; i <= max; i += step) {
			SolutionRow r;
			if (metric) {
				// The calculator takes whole yards, so metric ranges are converted and rounded.
				// For example 100 m is 109.36 yd, which is solved as 109 yd.
				Distance range = new Distance(i, DistanceUnit.METER);
				double yard = range.getValue(DistanceUnit.YARD);
				r = calc.solve((int)Math.round(yard));
			} else {
				r = calc.solve(i);
			}
			if (r != null) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Create cell for output with given data.
	 * 
	 * @param firstHeader
	 *            True if text will be printed in yellow color.
	 * @param altColor
	 *            True if background color should be gray.
	 * @param noHeader
	 *            True if background color should be red.
	 * @param data
	 *            Data to be printed.
	 * @return Initialized TextView.
	 */
	private TextView createCell(boolean firstHeader, boolean altColor, boolean noHeader, String data) {
		// This is the pixel size of 1 dp, so each cell is 100 dp wide. At density 2.0 that is 200
		// px.
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
				.getDisplayMetrics());
		TextView t = new TextView(this);
		if (altColor) {
			t.setBackgroundColor(getResources().getColor(R.color.gray_color));
		}
		// This is applied after the gray background, so a red row overrides the alternating gray.
		if (noHeader) {
			t.setBackgroundColor(getResources().getColor(R.color.red_color));
		}
		t.setText(data);
		if (firstHeader) {
			t.setTextColor(getResources().getColor(R.color.yellow_color));
		} else {
			t.setTextColor(getResources().getColor(R.color.white_color));
		}
		t.setGravity(Gravity.CENTER);
		t.setTypeface(null, Typeface.BOLD);
		t.setTextSize(14);
		t.setWidth(100 * width);
		return t;
	}

	/**
	 * Fill the table from the list of solution rows.
	 */
	private void fillTable() {
		// reset table
		frozenHeaderTable.removeAllViews();
		contentHeaderTable.removeAllViews();
		frozenTable.removeAllViews();
		contentTable.removeAllViews();

		// ////////////////////////////////////////
		// initialization:
		// ////////////////////////////////////////
		Resources res = getResources();

		String range = res.getString(R.string.range_text_small);
		String cmtrV = res.getString(R.string.st_header_velocity);
		String timeV = res.getString(R.string.st_header_time);
		String ewhV = res.getString(R.string.st_header_elevation);
		String dves = res.getString(R.string.st_header_windage);
		String xV = res.getString(R.string.st_header_velocity);
		String yV = res.getString(R.string.st_header_velocity);
		String vnmr = res.getString(R.string.st_header_spin_drift);
		String kori = res.getString(R.string.st_header_coriolis);
		String kovt = res.getString(R.string.st_header_eotvos);
		String headers[] = new String[] {
				range, cmtrV, timeV, ewhV, dves, xV, yV, vnmr, kori, kovt
		};

		String left = res.getString(R.string.left_letter);
		String right = res.getString(R.string.right_letter);
		String up = res.getString(R.string.up_letter);
		String down = res.getString(R.string.down_letter);


		/*
		 * 12 columns in total:
		 * 
		 * str0: range (m/yd); str1: speed (m/s or p/s); str2: time (s); str3:
		 * elevation clicks; str4: elevation (cm or in); str5: windage clicks;
		 * str6: windage (cm or in); str7: x velocity (m/s or p/s); str8:
		 * y velocity (m/s or p/s); str9: spin drift (cm or in); str10:
		 * coriolis (cm or in); str11: eotvos (cm or in);
		 */
		TextView[] str = new TextView[19];


		// set once the highlighted row has been marked
		boolean scrollTreatmentColorRow = false;

		boolean dind = UnitsSettings.isDefaultDisplayResult(getApplicationContext());

		// ////////////////////////////////////////
		// build rows:
		// ////////////////////////////////////////
		for (int row = -1; row < rows.size(); row++) {
			TableRow mTableRow = new TableRow(this);
			TableRow frozenMRow = new TableRow(this);

			// headers
			if (row == -1) {
				if (metricUnits) {
					str[0] = createCell(true, false, false, String.format("%s\n(m)", range));
					str[1] = createCell(true, false, false, String.format("%s\n(m/s)", cmtrV));
					str[2] = createCell(true, false, false, String.format("%s\n(s)", timeV));
					// str3 elevation / clicks
					str[4] = createCell(true, false, false, String.format("%s\n(cm)", ewhV));
					// str5 windage / clicks
					str[6] = createCell(true, false, false, String.format("%s\n(cm)", dves));
					str[7] = createCell(true, false, false, String.format("x%s\n(m/s)", xV));
					str[8] = createCell(true, false, false, String.format("y%s\n(m/s)", yV));
					str[9] = createCell(true, false, false, String.format("%s\n (cm)", vnmr));
					str[10] = createCell(true, false, false, String.format("%s\n (cm)", kori));
					str[11] = createCell(true, false, false, String.format("%s\n (cm)", kovt));
				} else {
					str[0] = createCell(true, false, false, String.format("%s\n(yd)", range));
					str[1] = createCell(true, false, false, String.format("%s\n(fts)", cmtrV));
					str[2] = createCell(true, false, false, String.format("%s\n(s)", timeV));
					// str3 elevation / clicks
					str[4] = createCell(true, false, false, String.format("%s\n(in)", ewhV));
					// str5 windage / clicks
					str[6] = createCell(true, false, false, String.format("%s\n(in)", dves));
					str[7] = createCell(true, false, false, String.format("x%s\n(fts)", xV));
					str[8] = createCell(true, false, false, String.format("y%s\n(fts)", yV));
					str[9] = createCell(true, false, false, String.format("%s\n (in)", vnmr));
					str[10] = createCell(true, false, false, String.format("%s\n (in)", kori));
					str[11] = createCell(true, false, false, String.format("%s\n (in)", kovt));
				}
				// elevation / clicks
				if (!dind) {
					String knob = "UNKNOWN";
					if (scope == ScopeType.MOA)
						knob = "MOA";
					else if (scope == ScopeType.SMOA)
						knob = "SMOA";
					else if (scope == ScopeType.CM_AT_100M)
						knob = "cm@100m";
					else if (scope == ScopeType.IN_AT_100YD)
						knob = "in@100yd";
					else if (scope == ScopeType.MRAD)
						knob = "MRAD";

					str[3] = createCell(true, false, false, String.format("%s\n(%s)", ewhV, knob));
					str[5] = createCell(true, false, false, String.format("%s\n(%s)", dves, knob));
				} else {
					str[3] = createCell(true, false, false, String.format("%s\n(Clicks)", ewhV));
					str[5] = createCell(true, false, false, String.format("%s\n(Clicks)", dves));
				}
			} else {
				/* RED ROW: the row before the velocity first drops below 1129 */
				boolean OCNE = false;

				// Only one row is marked red: the first row whose next row's velocity is below
				// 1129. The last row is never marked because it has no next row.
				if (!scrollTreatmentColorRow && ((row + 1) < rows.size()) && rows.get(row + 1).getVelocityFps() < 1129) {
					scrollTreatmentColorRow = true;
					OCNE = true;
				}

				/* ALTERNATING ROW */
				boolean altColor = false;
				// Data rows count from 0, so the first, third, ... rows are gray.
				if (row % 2 == 0) {
					altColor = true;
				}

				SolutionRow currentRow = rows.get(row);
				ALog.verbose(TAG, "SolutionTableActivity.fillTable: %s", currentRow);

				// ////////////////////////////////////////
				// time
				// ////////////////////////////////////////
				str[2] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.2f", currentRow.getTime()));

				// ////////////////////////////////////////
				// elevation, windage clicks
				// ////////////////////////////////////////
				double tmpRange = currentRow.getRange();
				double tmpW = currentRow.getWindage();
				double tmpWcm = currentRow.getWindage(2);
				double tmpE = currentRow.getElevation();
				double tmpEcm = currentRow.getElevation(2);

				double scopeW = UnitConversions.convertToScopeUnits(tmpW, tmpRange, scope, reticle);
				double scopeE = UnitConversions.convertToScopeUnits(tmpE, tmpRange, scope, reticle);

				String afterTaste = null;
				String beforeTaste = null;

				// display in clicks
				if (clickValue != 0 && clickValueWindage != 0 && dind) {
					// Clicks are rounded to whole numbers. For example a scope value of 1.1 with a
					// click value of 0.25 gives 4.4, which rounds to 4 clicks.
					double outWCl = Math.round(scopeW / clickValueWindage);
					double outECl = Math.round(scopeE / clickValue);

					// windage clicks; left, right
					beforeTaste = NumberFormats.formatIntWithSuffixes(outWCl, left, right);

					// elevations clicks; up, down
					afterTaste = NumberFormats.formatIntWithSuffixes(outECl, up, down);
				} else {
					// display in scope units
					beforeTaste = NumberFormats.formatFixedWithSuffixes(scopeW, 2, left, right);

					// elevations; up, down
					afterTaste = NumberFormats.formatFixedWithSuffixes(scopeE, 2, up, down);
				}
				str[5] = createCell(false, altColor, OCNE, beforeTaste);
				str[3] = createCell(false, altColor, OCNE, afterTaste);

				// Metric passes 2 to the row getters and imperial passes 1. The value 2 is also
				// the argument used for the cm readings of elevation and windage.
				int precision = (metricUnits) ? 2 : 1;

				// ////////////////////////////////////////
				// range
				// ////////////////////////////////////////
				if (metricUnits) {
					// The range is rounded to a whole number, and if the result is not a multiple
					// of 5 it is lowered by one. For example 199.6 rounds to 200 and stays, while
					// 200.9 rounds to 201 and becomes 200.
					int tmpRC = (int)(currentRow.getRange(precision) + .5);
					if ((tmpRC % 5) != 0)
						tmpRC--;
					str[0] = createCell(false, altColor, OCNE, String.format(Locale.US, "%d", tmpRC));
					str[4] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", tmpEcm));
					// Windage is shown with the opposite sign of the row value, the same as in the
					// export.
					str[6] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", -tmpWcm));
				} else {
					str[0] = createCell(false, altColor, OCNE, String.format(Locale.US, "%d", Math.round(tmpRange)));
					str[4] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", tmpE));
					str[6] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", -tmpW));
				}

				// ////////////////////////////////////////
				// velocity
				// ////////////////////////////////////////
				str[1] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", currentRow.getVelocity(precision)));

				// ////////////////////////////////////////
				// x / y velocity
				// ////////////////////////////////////////
				str[2 + 5] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", currentRow.getVelocityX(precision)));
				str[2 + 6] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.1f", currentRow.getVelocityY(precision)));

				// ////////////////////////////////////////
				// spin drift / coriolis
				// ////////////////////////////////////////
				str[2 + 7] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.2f", -currentRow.getSpinDrift(precision)));
				str[2 + 8] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.2f", currentRow.getCoriolis(precision)));

				// ////////////////////////////////////////
				// eotvos
				// ////////////////////////////////////////
				str[2 + 9] = createCell(false, altColor, OCNE, String.format(Locale.US, "%.2f", currentRow.getEotvos(precision)));
			}

			// ////////////////////////////////////////
			// rebuild columns:
			// ////////////////////////////////////////
			// variables for building table:
			String[] column = SolutionTableSettings.getColumns(this).split("\\|");

			// ////////////////////////////////////////
			// add columns:
			// ////////////////////////////////////////
			// always frozen
			frozenMRow.addView(str[0]);

			// dynamic
			for (int index = 0; index < column.length; index++) {
				int columnIndex = -1;
				try {
					columnIndex = Integer.parseInt(column[index]);
				} catch (NumberFormatException e) {
					// A non-numeric entry in the column setting is skipped, so that row just has
					// one column fewer.
					ALog.warn(TAG, "SolutionTableActivity.fillTable: Failed to parse setting value for column %s",
							(Object)column[index]);
					continue;
				}
				// Each parsed setting value n selects str[n + 1], because str[0] (range) always
				// goes into the frozen row. For example "0|2" shows velocity and elevation in
				// scope units or clicks.
				if (columnIndex < str.length) {
					mTableRow.addView(str[columnIndex + 1]);
				} else {
					ALog.warn(TAG, "SolutionTableActivity.fillTable: Exceeded array range! Length: %d, accessed: %d",
							str.length, columnIndex);
				}
			}

			TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			if (row == -1) {
				frozenHeaderTable.addView(frozenMRow, params);
				contentHeaderTable.addView(mTableRow, params);
			} else {
				frozenTable.addView(frozenMRow, params);
				contentTable.addView(mTableRow, params);
			}
		}
	}

	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (scrollView == headerScroll) {
			contentScroll.scrollTo(x, y);
		} else if (scrollView == contentScroll) {
			headerScroll.scrollTo(x, y);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean res;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// A new dialog is made for every menu press. After it closes, the table is exported
			// only if the dialog set exportStRequested.
			settingsDialog = new MenuDialog(this);
			settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (settingsDialog.exportStRequested) {
						exportTable();
					}
				}
			});
			settingsDialog.show();
			res = true;
			break;

		default: {
			res = super.onKeyUp(keyCode, event);
		}
		}
		return res;
	}

	/**
	 * Exports the current solution table to an HTML file and shares it by
	 * e-mail.
	 */
	private void exportTable() {
		// ////////////////////////////////////////
		// initialization:
		// ////////////////////////////////////////
		Resources res = getResources();

		String range = res.getString(R.string.range_text_small);
		String cmtrV = res.getString(R.string.st_header_velocity);
		String timeV = res.getString(R.string.st_header_time);
		String ewhV = res.getString(R.string.st_header_elevation);
		String dvesV = res.getString(R.string.st_header_windage);
		String xV = res.getString(R.string.st_header_velocity);
		String yV = res.getString(R.string.st_header_velocity);
		String vnmr = res.getString(R.string.st_header_spin_drift);
		String kori = res.getString(R.string.st_header_coriolis);
		String kovt = res.getString(R.string.st_header_eotvos);

		String left = res.getString(R.string.left_letter);
		String right = res.getString(R.string.right_letter);
		String up = res.getString(R.string.up_letter);
		String down = res.getString(R.string.down_letter);

		String tableTitle = res.getString(R.string.st_web_solution_table);
		String firearm = res.getString(R.string.wpn_firearm);
		String ammunition = res.getString(R.string.wpn_ammunition);

		// built table cell values
		String[] str = new String[12];

		boolean dind = UnitsSettings.isDefaultDisplayResult(getBaseContext());

		// ////////////////////////////////////////
		// build html table:
		// ////////////////////////////////////////
		StringBuilder builder = new StringBuilder();
		builder.append("<html>\n");
		builder.append("<head>\n");
		builder.append("<meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\"/>\n");
		builder.append("</head>\n");
		builder.append("<body>\n");
		builder.append(String.format("<h2>%s</h2>\n", tableTitle));
		builder.append(String.format("%s%s, %s%s<p/>\n", firearm, weaponName == null ? "" : weaponName, ammunition,
				ammoName == null ? "" : ammoName));
		builder.append("<table style=\"border:1px solid black; border-collapse:collapse;\">\n");

		for (int row = -1; row < rows.size(); row++) {
			// header
			if (row == -1) {
				// create header
				String distanceUnit = String.format("(%s)", res.getString(R.string.m_unit));
				String speedUnit = String.format("(%s)", res.getString(R.string.ms_unit));
				String elevWindMetricUnits = "(cm)";
				if (!metricUnits) {
					distanceUnit = String.format("(%s)", res.getString(R.string.yd_unit));
					speedUnit = String.format("(%s)", res.getString(R.string.fps_unit));
					elevWindMetricUnits = "(in)";
				}
				String knob = "(CLICKS)";// used when solution table is
										 // displaying in clicks
				if (!dind) {
					if (scope == ScopeType.MOA)
						knob = "(MOA)";
					else if (scope == ScopeType.SMOA)
						knob = "(SMOA)";
					else if (scope == ScopeType.MRAD)
						knob = "(MRAD)";
					else if (scope == ScopeType.IN_AT_100YD)
						knob = "(in@100yd)";
					else if (scope == ScopeType.CM_AT_100M)
						knob = "(cm@100m)";
				}
				// 12 columns in total
				str[0] = String.format("%s%s%s", range, "<br>", distanceUnit);
				str[1] = String.format("%s%s%s", cmtrV, "<br>", speedUnit);
				str[2] = String.format("%s%ss", timeV, "<br>");
				// elevation
				str[3] = String.format("%s%s%s", ewhV, "<br>", knob);
				str[4] = String.format("%s%s%s", ewhV, "<br>", elevWindMetricUnits);
				// windage
				str[5] = String.format("%s%s%s", dvesV, "<br>", knob);
				str[6] = String.format("%s%s%s", dvesV, "<br>", elevWindMetricUnits);
				// x and y velocity
				str[7] = String.format("x%s%s%s", xV, "<br>", speedUnit);
				str[8] = String.format("y%s%s%s", yV, "<br>", speedUnit);
				// spin drift, coriolis, eotvos
				str[9] = String.format("%s%s%s", vnmr, "<br>", elevWindMetricUnits);
				str[10] = String.format("%s%s%s", kori, "<br>", elevWindMetricUnits);
				str[11] = String.format("%s%s%s", kovt, "<br>", elevWindMetricUnits);
			} else {
				// rows
				SolutionRow trow = rows.get(row);

				// ////////////////////////////////////////
				// time
				// ////////////////////////////////////////
				str[2] = String.format(Locale.US, "%.2f", trow.getTime());

				// ////////////////////////////////////////
				// elevation, windage clicks
				// ////////////////////////////////////////
				double tmpTrange = trow.getRange();
				double tmpTW = trow.getWindage();
				double tmpTWcm = trow.getWindage(2);
				double tmpTE = trow.getElevation();
				double tmpTEcm = trow.getElevation(2);

				double scopeTW = UnitConversions.convertToScopeUnits(tmpTW, tmpTrange, scope, reticle);
				double scopeTE = UnitConversions.convertToScopeUnits(tmpTE, tmpTrange, scope, reticle);

				String beforeTaste = null;
				String afterTaste = null;

				// the user has set the results to be displayed in clicks
				if (clickValue != 0 && clickValueWindage != 0 && dind) {
					double trOutWCl = Math.round(scopeTW / clickValueWindage);
					double trOutECl = Math.round(scopeTE / clickValue);
					beforeTaste = NumberFormats.formatIntWithSuffixes(trOutWCl, left, right);

					afterTaste = NumberFormats.formatIntWithSuffixes(trOutECl, up, down);

					str[5] = beforeTaste;
					str[3] = afterTaste;
				} else {
					// display in scope units
					beforeTaste = NumberFormats.formatFixedWithSuffixes(scopeTW, 2, left, right);

					afterTaste = NumberFormats.formatFixedWithSuffixes(scopeTE, 2, up, down);

					str[5] = beforeTaste;
					str[3] = afterTaste;
				}

				int precision = (metricUnits) ? 2 : 1;

				// ////////////////////////////////////////
				// range
				// ////////////////////////////////////////
				if (metricUnits) {
					int tmpTRC = (int)(trow.getRange(precision) + 0.5);
					if ((tmpTRC % 5) != 0) {
						ALog.verbose(TAG, "SolutionTableActivity.exportSolutionTable: Error in range: %d");
						tmpTRC--;
					}
					str[0] = String.format(Locale.US, "%d", tmpTRC);
					str[4] = String.format(Locale.US, "%.1f", tmpTEcm);
					str[6] = String.format(Locale.US, "%.1f", -tmpTWcm);
				} else {
					str[0] = String.format(Locale.US, "%d", Math.round(tmpTrange));
					str[4] = String.format(Locale.US, "%.1f", tmpTE);
					str[6] = String.format(Locale.US, "%.1f", -tmpTW);
				}

				// ////////////////////////////////////////
				// speed
				// ////////////////////////////////////////
				str[1] = String.format(Locale.US, "%.1f", trow.getVelocity(precision));

				// ////////////////////////////////////////
				// x / y velocity
				// ////////////////////////////////////////
				str[7] = String.format(Locale.US, "%.1f", trow.getVelocityX(precision));
				str[8] = String.format(Locale.US, "%.1f", trow.getVelocityY(precision));

				// ////////////////////////////////////////
				// spin drift / coriolis
				// ////////////////////////////////////////
				str[9] = String.format(Locale.US, "%.2f", -trow.getSpinDrift(precision));
				str[10] = String.format(Locale.US, "%.2f", trow.getCoriolis(precision));

				// ////////////////////////////////////////
				// eotvos
				// ////////////////////////////////////////
				str[11] = String.format(Locale.US, "%.2f", trow.getEotvos(precision));
			}

			// ////////////////////////////////////////
			// export columns:
			// ////////////////////////////////////////
			// variables for building table:
			String[] column = SolutionTableSettings.getColumns(this).split("\\|");

			// ////////////////////////////////////////
			// add columns:
			// ////////////////////////////////////////
			// white / gray rows in html
			if (row % 2 == 1) {
				builder.append("<tr style=\"background-color:#B8B8B8;\">");
			} else {
				builder.append("<tr>");
			}
			// always frozen
			builder.append(formatCell(str[0], (row == -1)));

			// dynamic
			for (int index = 0; index < column.length; index++) {
				ALog.verbose(TAG, "SolutionTableActivity.exportSolutionTable: col[%d]: %s", index, column[index]);
				int columnIndex = -1;
				try {
					columnIndex = Integer.parseInt(column[index]);
				} catch (NumberFormatException e) {
					ALog.warn(TAG, "SolutionTableActivity.exportSolutionTable: Failed to parse setting value for column %s",
							(Object)column[index]);
					// For an unparsable column, "err" is written directly into the row, outside
					// any cell.
					builder.append("err");
					continue;
				}
				if (columnIndex < str.length) {
					builder.append(formatCell(str[columnIndex + 1], (row == -1)));
				} else {
					ALog.warn(TAG, "SolutionTableActivity.exportSolutionTable: Exceeded array range! Length: %d, Accessed: %d",
							str.length, columnIndex);
				}
			}
			builder.append("</tr>\n");
		}
		builder.append("</table>\n");
		builder.append("</body>\n");
		builder.append("</html>");

		shareTable(builder.toString());
	}

	/**
	 * Create a string that represents an html cell with given data.
	 * 
	 * @param data
	 *            Data to be placed in the cell.
	 * @param firstHeader
	 *            Should the cell be formated as a header cell?
	 * @return HTML form of a single cell.
	 */
	private String formatCell(String data, boolean firstHeader) {
		String result = null;
		// A null value produces no cell at all rather than an empty one.
		if (data == null) {
			result = "";
		} else {
			if (firstHeader) {
				result = String.format(
						"<th style=\"border:1px solid black; text-align:center;padding:5px; background-color:gray;\">%s</th>",
						data);
			} else {
				result = String.format("<td style=\"border:1px solid black; text-align:center;padding:5px;\">%s</td>", data);
			}
		}
		return result;
	}

	/**
	 * Write the HTML table to storage and share it by e-mail. If the data
	 * cannot be written, an error is displayed to the user.
	 * 
	 * @param table
	 *            HTML table as string.
	 */
	private void shareTable(String table) {
		// The e-mail is still offered after a failed write. The attachment is added only if a file
		// was written now and exists at the path built below.
		boolean written = StorageWriter.writeToStorage(table, "SolutionTable.html", getApplicationContext());
		if (!written) {
			showToast(getString(R.string.st_export_error));
		}

		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ "SolutionTable.html";

		try {
			Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.st_export_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.st_export_body));
			intent.setType("text/html");
			File file = new File(path);
			if (written && file.exists()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
			startActivity(intent);
		} catch (ActivityNotFoundException anf) {
			showToast(getString(R.string.export_error_no_mail_app));
		} catch (Exception e) {
			ALog.error(TAG, "SolutionTableActivity.shareTable: ", e, true);
		}
	}

	private void showToast(String message) {
		Toast t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		t.show();
	}

	@SuppressLint("NewApi")
	private boolean hasPermanentMenu() {
		// HONEYCOMB_MR2 passed. use new method
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				// honeycomb: assume no hardware menu key
				return false;
			} else {
				// we are pre-honeycomb and we believe that every device has
				// menu key
				return true;
			}
		}
	}
}
