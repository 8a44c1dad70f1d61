/*
 * Finds the muzzle velocity change that shifts the computed elevation at the current range by a
 * correction the shooter enters. populateValues snapshots the settings, the range and the ammo's
 * base velocity when the dialog is created. The calculate button runs CalculateTask, which keeps
 * resetting the ammo's velocity and rerunning the ballistic solution through simulateDrop. It
 * first steps the velocity to bracket the target, then bisects the bracket. The result lands in
 * the public adjustment field and on screen, and adjusted is set only by the adjust button; the
 * caller reads both after the dialog closes.
 */
package si.telvanor.ballistic.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.ballistic.calc.BallisticCalculator;
import si.telvanor.ballistic.calc.SolutionRow;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.CalculationSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.Weapon;
import si.telvanor.bt.log.ALog;

public class TruingDialog extends Dialog implements android.view.View.OnClickListener {
	private Button calculateButton;
	private Button adjustButton;
	private Button cancelButton;
	
	private TextView adjustmentView;
	private TextView velocityView;
	private TextView rangeView;
	private TextView slopeView;
	private TextView windView;
	private TextView windDirView;
	private TextView truingTitleView;
	private EditText truingValue;
	
	/**
	 * True only after the adjust button; every other way of closing leaves it false.
	 */
	public boolean adjusted;
	
	/**
	 * Velocity change in the user's unit system. The calculate and cancel buttons reset it to 0,
	 * so a button-started run that ends in ERROR leaves 0.
	 */
	public double adjustment = 0;
	
	/**
	 * Ammo velocity in the user's unit system when the dialog opened; each calculation restores
	 * the ammo to it before searching.
	 */
	private double baseVelocity = 0;
	/**
	 * The solution is always computed and looked up in whole yards; rangeMeters is used only for
	 * display.
	 */
	private int rangeYards;
	private int rangeMeters;
	
	private boolean metricUnits;
	private boolean useAerodynamicJump;
	private boolean useCoriolis;
	private boolean useSpinDrift;
	private int angle;
	private int windAngle;
	private int roundedSetting;
	private Context context;
	private ProgressDialog progressDialog;
	private Atmosphere atmosphere;
	private Weapon weapon;
	private Ammo ammo;
	private Distance unitConverter; 
	private static final String TAG = TruingDialog.class.getName();
	
	public TruingDialog(Context context, Ammo ammo, Weapon weapon, Atmosphere atmosphere, int angle, Distance currentRange, int windAngle) { 
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.ammo = ammo;
        this.weapon = weapon;
        this.atmosphere = atmosphere;
        this.unitConverter = currentRange;
        this.angle = angle;
        this.windAngle = windAngle;
    }
	
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_truing);
        
        adjustButton = (Button) findViewById(R.id.truing_adjust_button);
        cancelButton = (Button) findViewById(R.id.truing_cancel_button);
        calculateButton = (Button) findViewById(R.id.truing_calculate_button);
        
        rangeView = (TextView) findViewById(R.id.truing_range_value);
        slopeView = (TextView) findViewById(R.id.truing_slope_value);
        windView = (TextView) findViewById(R.id.truing_wind_value);
        windDirView = (TextView) findViewById(R.id.truing_wind_dir_value);
        truingTitleView = (TextView) findViewById(R.id.truing_truing_title);
        truingValue = (EditText) findViewById(R.id.truing_truing_value);
        adjustmentView = (TextView) findViewById(R.id.truing_adjustment_value);
        velocityView = (TextView) findViewById(R.id.truing_velocity_value);
        
        adjustButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        calculateButton.setOnClickListener(this);
        
        populateValues();
    }
    
    public void startCalculation(String value) {
    	new CalculateTask().execute(value);
    }
    
	@Override
	public void onClick(View v) {
		if (v.getId() == calculateButton.getId()) {
			adjustment = 0;
			startCalculation(truingValue.getText().toString());
		}
		else if (v.getId() == adjustButton.getId()) {			
			adjusted = true;
			dismiss();
		}
		else if (v.getId() == cancelButton.getId()) {
			adjustment = 0;
			cancel();
		}
	}
	
	private void populateValues() {
		useAerodynamicJump = CalculationSettings.isAtmCorrectionEnabled(context);
		useSpinDrift = CalculationSettings.isSpinDriftCorrectionEnabled(context);
		useCoriolis = CalculationSettings.isCoriolisCorrectionEnabled(context);
		// Latitude rounded to whole degrees, passed as the last argument of every solver run.
		roundedSetting = (int) Math.round(BallisticSettings.getLatitude(context));
		
		metricUnits = UnitsSettings.isMetric(context);
		
		rangeYards = (int) Math.round(unitConverter.getValue(DistanceUnit.YARD));
		rangeMeters = (int) Math.round(unitConverter.getValue(DistanceUnit.METER));
		
		// Metric mode also swaps the entry title to the centimetre variant; in imperial mode the
		// title stays as the layout sets it.
		if (metricUnits) {
    		rangeView.setText( String.format("%d m", rangeMeters));
    		truingTitleView.setText(R.string.truing_truing_cm);
    	}
		else {
			rangeView.setText( String.format("%d yr", rangeYards));
		}
		
		// Captured before any search changes the ammo's velocity.
		baseVelocity = this.ammo.getVelocity(metricUnits);
		
		velocityView.setText(String.format("%d %s", (int)Math.round(this.ammo.getVelocity(metricUnits)), this.ammo.getVelocityUnit(metricUnits)));
		adjustmentView.setText(String.format("%d %s", 0, this.ammo.getVelocityUnit(metricUnits)));
		slopeView.setText(String.format("%d " + context.getResources().getString(R.string.degree_unit), angle));
		windDirView.setText(String.format("%d " + context.getResources().getString(R.string.degree_unit), (int)Math.round(atmosphere.getWindDir())));
		windView.setText(String.format("%d %s", (int)Math.round(this.atmosphere.getWindSpeed(context)), this.atmosphere.getWindSpeedUnitText(context)));
	}
	
	private class CalculateTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... args) {
			return calculate(args);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... percent) {
			updateProgress(percent);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.truing_calculating)); 
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		protected String calculate(String... values) {
			// Each run starts from the base velocity, because an earlier run leaves the ammo at
			// the last velocity it tried.
			ammo.setVelocity(baseVelocity, metricUnits);
			
			int correction;
			
			try {
				// A non-integer entry such as "2.5", or an empty field, fails here and returns
				// ERROR.
				correction = Integer.parseInt(values[0]);
			}
			catch (NumberFormatException exception){
				adjustment = 0;
				return "ERROR";
			}
						
			// Elevation at the base velocity. Both searches assume that elevation rises as
			// velocity rises.
			double cEle = simulateDrop(ammo);
			if (cEle == Double.MAX_VALUE) {
				return "ERROR";
			}
			
			// The target is an offset from the elevation at base velocity. The input must be a
			// whole number, and zero skips both searches, which gives an adjustment of 0. The
			// elevation is in inches; a metric entry is in centimetres.
			double tEle = cEle + (metricUnits ? correction / 2.54 : correction);
			
			int ssCount = 0;
			int adCount = 0;
			double startV = 0;
			double endV = 0;
			// A metric entry of 5 gives tEle = cEle + 1.97 in. Velocity then rises by 200 in
			// imperial units per step: startV keeps the last velocity below the target and endV
			// the first one past it. The count check runs after each step, so an eleventh step
			// fails even if it reached the target, which caps the climb at 2000.
			if (correction > 0) {
				// raise velocity in steps until the target elevation is passed
				while (tEle > cEle) {
					ssCount++;
					startV = ammo.getVelocity(false);
					ammo.setVelocity(ammo.getVelocity(false) + 200, false);
					cEle = simulateDrop(ammo);
					if (cEle == Double.MAX_VALUE) {
						return "ERROR";
					}
					if (ssCount>10) {
						adjustment = 0;
						return "ERROR";
					}
				}
				endV = ammo.getVelocity(false);
			}
			else if (correction < 0) {				
				// lower velocity in steps until the target elevation is passed
				while (cEle > tEle) {
					adCount++;
					double previousV = ammo.getVelocity(false);
					ammo.setVelocity(ammo.getVelocity(false) - 200, false);
					cEle = simulateDrop(ammo);
					if (cEle == Double.MAX_VALUE) {
						return "ERROR";
					}
					if (adCount>10) {
						adjustment = 0;
						return "ERROR";
					}
					endV = previousV;
				}
				startV = ammo.getVelocity(false);
			}
			
			int bisectCount = 0;
			// Bisects the 200-wide bracket until the elevation is within 0.5 in of the target. The
			// count check after each pass fails on the eleventh, so at most ten passes succeed,
			// narrowing the bracket to about 0.2.
			while (cEle + 0.5 < tEle || cEle - 0.5 > tEle) {
				ALog.verbose(TAG, "CalculateTruing.doInBackground: cEle: %f tEle: %f startV: %f endV: %f", cEle, tEle, startV, endV);
				
				double midV = (startV+endV)/2;
				ammo.setVelocity(midV, false); //calculate middle between min and max
				cEle = simulateDrop(ammo);
				if (cEle == Double.MAX_VALUE) {
					return "ERROR";
				}
				if (tEle > cEle) {
					startV = midV;
				}
				else {
					endV = midV;
				}
				bisectCount++;
				if (bisectCount>10) {
					adjustment = 0;
					return "ERROR";
				}
			}
			
			// Converts the found velocity back to the user's units. For example, a base of 2700
			// and a final velocity of 2742.6 give an adjustment of 42.6, shown rounded as 43 with
			// the ammo's unit text.
			adjustment = -(baseVelocity - ammo.getVelocity(metricUnits));
			
			return String.format("%d %s", Math.round(adjustment), ammo.getVelocityUnit(metricUnits));
		}

		protected void updateProgress(Integer... percent) {
		}

		protected void showResult(final String msg) {
			// onPostExecute already runs on the main thread, so that is the branch taken from the
			// task; the posting branch serves calls made from any other thread.
			if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
				progressDialog.dismiss();
				adjustmentView.setText(msg);
			}
			else {
				Runnable updater = new Runnable() {
					public void run() {
						progressDialog.dismiss();
						adjustmentView.setText(msg);
					}
				};
				
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(updater);
			}
		}
		
		/**
		 * Builds a fresh calculator for each trial, calling initialize, prepare and calculate in
		 * that order, and reads the elevation at rangeYards. A missing row yields
		 * Double.MAX_VALUE, which every caller checks and turns into ERROR.
		 */
		private double simulateDrop(Ammo ammo) {
			BallisticCalculator calculator = new BallisticCalculator(ammo, weapon, atmosphere);
	
			calculator.initialize();
			calculator.prepare();
	
			calculator.calculate(angle, rangeYards, useAerodynamicJump, 
					useSpinDrift, useCoriolis, windAngle, roundedSetting);
	
			SolutionRow row = calculator.getSolution().getRow(rangeYards);
			if (row == null) {
				return Double.MAX_VALUE;
			}
			double length = row.getElevation();
			
			return length;
		}
	}

}
