/*
 * Prompts for a single integer in one of three layouts: range mode, which can also derive a range
 * from a target size and a reticle reading; slope mode, which can derive a value from a cosine
 * figure; and a plain wind-value prompt. The constructor stores the mode, scale and reticle type
 * and reads the unit system once, onCreate builds the chosen layout, and onClick either fills the
 * input from a calculation, cancels, or stores a result and dismisses. Callers read the public
 * confirmed and resultValue fields after the dialog closes. Range mode also writes the target size
 * it used back into BallisticSettings, and the next range dialog starts from it.
 */
package si.telvanor.ballistic.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.physics.UnitConversions;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.ReticleType;
import si.telvanor.bt.log.ALog;

public class CalcSetValueDialog extends Dialog implements android.view.View.OnClickListener {

    private TextView dialogTitle;
    private TextView titleView;
    private EditText valueInput;
    private Button addButton, cancelButton, calcButton;
    private TextView milsTitle;
    private TextView milsValue;
    private TextView targetSizeValue;
    private TextView targetSizeTitle;
    private TextView cosValue;
    /**
     * True only when the add button produced a value, typed or calculated; the cancel path never
     * sets it.
     */
    public boolean confirmed = false;
    /**
     * Meaningful only when confirmed is true; otherwise it keeps its previous value, 0 for a new
     * dialog.
     */
    public int resultValue = 0;
    private String title;
    private boolean isRangeMode = false;
    private boolean isSlopeMode = false;
    private boolean metricUnits = false;
    /**
     * Multiplier applied to every computed range; 1.0 leaves the reticle formula unchanged.
     */
    private double scale = 1.0;
    private ReticleType reticleType = ReticleType.MIL_DOT_USArmy;

    private static final String TAG = CalcSetValueDialog.class.getName();

    public CalcSetValueDialog(Context context, String title, boolean isRangeMode,
                              boolean isSlopeMode, double scale, ReticleType reticleType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.title = title;
        this.isRangeMode = isRangeMode;
        this.isSlopeMode = isSlopeMode;
        // Read once here, so a unit change in settings only affects dialogs created afterwards.
        this.metricUnits = UnitsSettings.isMetric(context);
        this.scale = scale;
        this.reticleType = reticleType;
    }

    /**
     * Range mode takes precedence when both the range and slope flags are set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set calc dialog layout.
        if (isRangeMode) {
            setContentView(R.layout.dialog_calc_set_range);
            targetSizeValue = (TextView) findViewById(R.id.tg_size_value);
            targetSizeTitle = (TextView) findViewById(R.id.tg_size_title);
            milsTitle = (TextView) findViewById(R.id.mils_title);
            // For MOA reticles only the label changes; the same mils_value field holds the MOA
            // reading and computeRange switches to the MOA constants.
            if (reticleType == ReticleType.MOA) {
                milsTitle.setText(R.string.dialog_set_range_num_moa);
            }
            // Must come after tg_size_value and tg_size_title are looked up, since showTargetSize
            // writes to both.
            fillTargetSizeFromSettings();

            milsValue = (TextView) findViewById(R.id.mils_value);
            calcButton = (Button) findViewById(R.id.calcRangeButton);
            calcButton.setOnClickListener(this);
        }
        else if (isSlopeMode) {
            setContentView(R.layout.dialog_calc_set_slope);
            cosValue = (TextView) findViewById(R.id.cos_value);
            calcButton = (Button) findViewById(R.id.calcSlopeButton);
            calcButton.setOnClickListener(this);
        }
        else {
            // Plain mode has no calc button, so calcButton stays null and only add and cancel get
            // this listener.
            setContentView(R.layout.dialog_calc_set_value);
            if (!isSlopeMode) {
                dialogTitle = (TextView) findViewById(R.id.dialog_title);
                dialogTitle.setText(R.string.set_wind_dialog_title);
            }
        }

        // Size the dialog window to its content.
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // These views are looked up after whichever layout was set, so each of the three layouts
        // must contain them.
        titleView = (TextView) findViewById(R.id.set_value_title);
        valueInput = (EditText) findViewById(R.id.set_value_value);
        addButton = (Button) findViewById(R.id.add_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        titleView.setText(title);

        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * The stored value is a unit letter followed by a number, as written by computeRange, e.g.
     * "M170.0" for centimetres or "I67.0" for inches; any first letter other than M is treated as
     * inches.
     */
    private void fillTargetSizeFromSettings() {
        final String targetSizeSettingsString = BallisticSettings.getTargetSize(getContext());
        // With nothing stored the default is 170 in metric mode and 67 otherwise, already in the
        // current unit system, so no conversion happens.
        if (TextUtils.isEmpty(targetSizeSettingsString)) {
            showTargetSize(metricUnits ? 170 : 67, metricUnits);
        }
        else {
            final boolean isMetric = targetSizeSettingsString.startsWith("M");
            // A lone letter such as "M" leaves an empty number string, which fails parsing and
            // falls back to the default below.
            final String valueStr = targetSizeSettingsString.substring(1);
            float val = 0;
            try {
                val = Float.parseFloat(valueStr);
            }
            catch (NumberFormatException e) {
                ALog.warn(TAG,  "CalcSetValueDialog.fillTargetSizeFromSettings: Bad TargetSize setting value: %s",
                        targetSizeSettingsString);
                showTargetSize(metricUnits ? 170 : 67, metricUnits);
                return;
            }

            showTargetSize(val, isMetric);
        }
    }

    /**
     * Shows the size in the current unit system as a whole number and sets the title resource that
     * names that unit.
     */
    private void showTargetSize(float value, boolean isMetric) {
        String targetSize = null;
        double d = value;
        // Converts only when the stored unit differs from the current one; "M170.0" shown in
        // imperial mode becomes about 66.9 inches.
        if (isMetric != metricUnits) {
            DistanceUnit srcUnit = isMetric ? DistanceUnit.CENTIMETER : DistanceUnit.INCH;
            DistanceUnit destUnit = metricUnits ? DistanceUnit.CENTIMETER : DistanceUnit.INCH;
            Distance dst = new Distance(value, srcUnit);
            d = dst.getValue(destUnit);
        }
        // The cast truncates toward zero, so 66.9 is displayed as 66 and 67.9 as 67.
        targetSize = Integer.toString((int)d);

        final int titleId = metricUnits ? R.string.dialog_set_range_tgt_size : R.string.dialog_set_range_tgt_size_in;
        targetSizeTitle.setText(titleId);
        targetSizeValue.setText(targetSize);
    }

    /**
     * The add and cancel buttons close the dialog, while the calc button only fills the input and
     * keeps the dialog open.
     */
    public void onClick(View v) {
        int testVal = 0;
        if (v.getId() == addButton.getId()) {
            confirmed = true;
            try {
                // A typed integer always wins; empty text or anything that is not an integer,
                // including a decimal such as "850.5", falls through to the calculation below.
                testVal = Integer.parseInt(valueInput.getText().toString().trim());
                resultValue = testVal;
            }
            catch (Exception ex)  {
                confirmed = false;
            }
            // Only range and slope mode can recover from a failed parse; in plain mode the dialog
            // still closes with confirmed false.
            if (!confirmed) {
                if (isRangeMode) {
                    final int calcRangeVal = computeRange();
                    if (calcRangeVal != -1) {
                        resultValue = calcRangeVal;
                        confirmed = true;
                    }
                }
                else if (isSlopeMode) {
                    final int calcRangeVal = computeSlopeMils();
                    if (calcRangeVal != -1) {
                        resultValue = calcRangeVal;
                        confirmed = true;
                    }
                }
            }
            // Closes even when no value was obtained; callers tell the outcomes apart by
            // confirmed.
            this.dismiss();
        }
        else if (v.getId() == cancelButton.getId()) {
            // cancel also dismisses the dialog; confirmed keeps its false value on this path.
            this.cancel();
        }
        else if (v.getId() == calcButton.getId()) {
            if (isRangeMode) {
                final int calcRangeVal = computeRange();
                if (calcRangeVal != -1) {
                    valueInput.setText(String.format("%d", calcRangeVal));
                }
            }
            else if (isSlopeMode) {
                final int calcRangeVal = computeSlopeMils();
                if (calcRangeVal != -1) {
                    valueInput.setText(String.format("%d", calcRangeVal));
                }
            }
        }
    }

    /**
     * Turns the number in cos_value into an angle: the figure is scaled by its power of ten into
     * the range up to 1, passed through acos, converted with UnitConversions.toDegrees and
     * truncated to an int, keeping the sign of the input. Returns -1 when the text does not parse
     * or no angle results.
     */
    private int computeSlopeMils() {
        double d = 0;
        boolean isNeg = false;
        int retVal = -1;
        try {
            final String sCos = cosValue.getText().toString();
            final double dCos = Double.parseDouble(sCos);
            // Divides by the next power of ten at or above the magnitude: 87 gives 87 / 10^2 =
            // 0.87, 0.87 gives 0.87 / 10^0 = 0.87, and 100 gives exactly 1.0. An input of 0
            // becomes 0 / 0, which is NaN and is caught by the NaN check below.
            d = dCos / Math.pow(10.0, Math.ceil(Math.log10(Math.abs(dCos))));

            // The sign is set aside so acos sees a value from 0 to 1 and is restored on the
            // result; -87 ends as the negation of the result for 87.
            if (d < 0) {
                isNeg = true;
                d = -d;
            }
        }
        catch (NumberFormatException e) {
            return retVal;
        }
        final double angle = Math.acos(d);
        // acos returns NaN for NaN input, which covers the zero-cosine case above.
        if (Double.isNaN(angle)) {
            return retVal;
        }
        final double angleDeg = UnitConversions.toDegrees(angle);
        // The cast truncates: acos(0.87) is about 0.516 rad, and only the whole part of its
        // converted value is kept.
        retVal = (int) (isNeg ? -angleDeg : angleDeg );

        return retVal;
    }
    /**
     * Derives a range from the target size and the reticle reading with one of four constants,
     * multiplied by scale and rounded to the nearest integer; returns -1 on unparseable text or a
     * zero size or reading. With scale 1.0: metric mils, 170 cm over 2 gives 850; imperial mils,
     * 67 in over 2 gives 930.56, rounded to 931; metric MOA, 170 cm over 4 gives 1461; imperial
     * MOA, 67 in over 4 gives 1599.6, rounded to 1600.
     */
    private int computeRange() {
        int retVal = -1;
        double targetSize = 0;
        double mils = 0;

        try  {
            final String sTargetSize = targetSizeValue.getText().toString();
            targetSize = Double.parseDouble(sTargetSize);

            final String sMils = milsValue.getText().toString();
            mils = Double.parseDouble(sMils);

            // Saved as soon as both fields parse, before the zero check, using Locale.US so the
            // decimal separator is a dot that Float.parseFloat reads back; 170 in metric mode is
            // stored as "M170.0".
            final String targetSizeVal = String.format(Locale.US, "%s%.1f", metricUnits ? "M" : "I", targetSize);
            BallisticSettings.setTargetSize(getContext(), targetSizeVal);
        }
        catch  (NumberFormatException e) {
            return retVal;
        }

        // Rejects a zero reading, which would divide by zero, and a zero size, which would give a
        // range of 0.
        if (mils == 0 || targetSize == 0) {
            return retVal;
        }

        // Every reticle type other than MOA uses the mil constants.
        if (reticleType != ReticleType.MOA) {
            if (metricUnits) {
                // range (m) = size (cm) * 10 / mils
                retVal = (int) (Math.round(10.0 * targetSize / mils * scale));
            }
            else {
                // range (yd) = size (in) * 27.778 / mils
                retVal = (int) (Math.round(27.778 * targetSize / mils * scale));
            }
        }
        else {
            if (metricUnits) {
                // range (m) = size (cm) * 34.38 / MOA
                retVal = (int) (Math.round(34.38 * targetSize / mils * scale));
            }
            else {
                // range (yd) = size (in) * 95.5 / MOA
                retVal = (int) (Math.round(95.5 * targetSize / mils * scale));
            }
        }

        return retVal;
    }
}
