/*
 * Compound view showing a titled integer parameter whose value is clamped between optional limits.
 * The constructor reads the styled attributes and inflates the layout, and onFinishInflate then
 * takes the title, initial value and limits from them and recycles them. Later changes go through
 * setValue, which clamps and refreshes the text; increase and decrease are offsets on top of it.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import si.telvanor.ballistic.AppStyleables;
import si.telvanor.ballistic.lite.R;

public class BallisticParameterView extends RelativeLayout {

    private TextView valueView;
    private TypedArray attributes;
    private int value;
    private int minValue;
    private int maxValue;

    public BallisticParameterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.ParameterStyleables.BallisticParameterView,
                0, 0);

        View.inflate(context, R.layout.view_ballisticparameter, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        valueView = (TextView)findViewById(R.id.parameterValue);
        TextView titleView = (TextView)findViewById(R.id.parameterTitle);

        if(!isInEditMode()) {

            // The initial value is required and must parse as an int, or parseInt throws; an empty
            // limit means no bound on that side. The initial value is shown before the limits are
            // read and is not clamped against them.
            try {
                // Styled attribute indices: 0 title, 1 initial value, 2 minimum, 3 maximum
                value = Integer.parseInt(attributes.getString(1));
                updateText();
                titleView.setText(attributes.getString(0));

                String mnv = attributes.getString(2);
                String mxv = attributes.getString(3);
                minValue = (TextUtils.isEmpty(mnv)) ? Integer.MIN_VALUE : Integer.parseInt(mnv);
                maxValue = (TextUtils.isEmpty(mxv)) ? Integer.MAX_VALUE : Integer.parseInt(mxv);

            } finally {
                // Recycled even if parsing throws, so attributes must not be read afterwards.
                attributes.recycle();
            }

        }
    }

    public void decrease(int amount) {
        setValue(value - amount);
    }

    public void increase(int amount) {
        setValue(value + amount);
    }

    /**
     * Minimum applies first, then maximum: with limits 0..100, -5 becomes 0 and 150 becomes 100;
     * if min exceeds max, max wins.
     */
    public void setValue(int newValue) {

        if (newValue < minValue)
            newValue = minValue;

        value = (newValue > maxValue) ? maxValue : newValue;

        updateText();
    }

    private void updateText() {
        String text = String.format(Locale.US,"%d",value);
        valueView.setText(text);
        invalidate();
        requestLayout();
    }

    public int getValue() {
        return value;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Changing a limit does not re-clamp the current value.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public boolean isInRange(int value) {
        return (minValue <= value && value <= maxValue) ? true : false;
    }
}
