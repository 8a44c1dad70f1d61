/*
 * Shows a title, an editable value and a unit from an inflated layout, and reports edits to a
 * ValueChangedListener when editing ends, through the keyboard's done action or loss of focus. The
 * styled attributes are obtained in the constructor but only read and recycled in onFinishInflate,
 * once the child views exist. A commit is reported only when the text differs from the value saved
 * on focus or last accepted; text that doesn't parse or lies outside the min and max is put back
 * to that saved value and reported with an error message. A non-negative precision attribute
 * installs a DecimalInputFilter built from it and the max digits attribute.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import si.telvanor.ballistic.AppStyleables;
import si.telvanor.ballistic.lite.R;

public class ItemValueLabelView extends LinearLayout
{
	private TextView titleView;
	private EditText valueEdit;
	private TextView unitView;
	/**
	 * While null, commits are skipped entirely, including the range check.
	 */
	ValueChangedListener listener = null;
	/**
	 * The defaults accept every finite double.
	 */
	private double minValue = -Double.MAX_VALUE;
	private double maxValue = Double.MAX_VALUE;
	/**
	 * Baseline text that a commit is compared against and that invalid input is reverted to.
	 */
	private String lastValue = "";
	private int precision;
	private int maxDigits;
	/**
	 * Held from the constructor until onFinishInflate reads and recycles it.
	 */
	private TypedArray styledAttributes;

	public interface ValueChangedListener
	{
		void onValueChanged(String text,
							boolean invalidText,
							String errorMessage,
							View view);
	}

	public ItemValueLabelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		styledAttributes = context.getTheme().obtainStyledAttributes(
				attrs,
				AppStyleables.ParameterStyleables.ItemValueLabelView,
				0, 0);
		// Inflates into this view, so onFinishInflate can find the children by id.
		View.inflate(context, R.layout.view_edittextvalue, this);
	}

	public void setOnEditTextValueChangedListener(ValueChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate()
	{
		titleView = (TextView)findViewById(R.id.tw_title);
		valueEdit = (EditText)findViewById(R.id.tw_value);
		unitView = (TextView)findViewById(R.id.tw_unit_1);
		// Indices 3 and 4 hold precision and max digits; -1 means not set.
		precision = styledAttributes.getInt(3, -1);
		maxDigits = styledAttributes.getInt(4, -1);

		// The finally block recycles the attributes even if setting a text throws.
		try
		{
			valueEdit.setText(styledAttributes.getString(1));
			titleView.setText(styledAttributes.getString(0));
			unitView.setText(styledAttributes.getString(2));
		}
		finally
		{
			styledAttributes.recycle();
		}

		valueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					String changedTxt = valueEdit.getText().toString();
					commitValue(changedTxt);
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// for it still runs.
				return(false);
			}
		});

		valueEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Saves the baseline when editing starts, so only an actual change is
					// reported.
					lastValue = valueEdit.getText().toString();
				}
				else
				{
					String changedTxt = valueEdit.getText().toString();
					commitValue(changedTxt);
				}
			}
		});

		// A negative precision leaves typing unfiltered.
		if (precision >= 0)
		{
			InputFilter filter[] = new InputFilter[] { new DecimalInputFilter(maxDigits, precision) };
			valueEdit.setFilters(filter);
		}

		super.onFinishInflate();
	}

	private void commitValue(String changedTxt)
	{
		if (listener != null && !lastValue.equals(changedTxt))
		{
			// Example: range 0 to 100, baseline "50", user enters "150": the text is set back to
			// "50" and the listener gets "50", true and the message.
			if (isWithinRange(changedTxt))
			{
				listener.onValueChanged(valueEdit.getText().toString(), false, null, ItemValueLabelView.this);
				// The baseline moves only on an accepted value.
				lastValue = changedTxt;
			}
			else
			{
				// Invalid value
				Context context = getContext();
				String labelTxt = titleView.getText().toString();
				String errFmt = context.getString(R.string.item_value_invalid);
				// The message resource is filled with the title, min and max using Locale.US.
				String errMsg = String.format(Locale.US, errFmt, labelTxt, minValue, maxValue);
				setValue(lastValue);
				listener.onValueChanged(valueEdit.getText().toString(), true, errMsg, ItemValueLabelView.this);
			}
		}
	}

	public void setValue(String text)
	{
		valueEdit.setText(text);
		invalidate();
		requestLayout();
	}
	public void setUnit(String unit)
	{
		unitView.setText(unit);
		invalidate();
		requestLayout();
	}

	@SuppressWarnings("unused")
	public void setInputMode(boolean editable, boolean sign, boolean decimal)
	{
		if (! editable)
		{
			// TYPE_NULL makes the field read-only from the keyboard.
			valueEdit.setInputType(InputType.TYPE_NULL);
		}
		else
		{
			int flags = InputType.TYPE_CLASS_NUMBER;
			if (decimal)
				flags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			if (sign)
				flags |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			valueEdit.setInputType(flags);
		}
		invalidate();
	}

	public String getValue()
	{
		// Returns the text without leading or trailing whitespace.
		return(valueEdit.getText().toString().trim());
	}

	public String getUnit()
	{
		return(unitView.getText().toString().trim());
	}

	/**
	 * Text that does not parse, including empty text, is out of range; "NaN" parses but fails both
	 * comparisons, so it is out of range too.
	 */
	public boolean isWithinRange(String value)
	{
		boolean result = false;
		double d;
		try
		{
			d = Double.parseDouble(value);
		}
		catch (NumberFormatException ex)
		{
			return(result);
		}

		result = minValue <= d && d <= maxValue;

		return(result);
	}

	public void setRange(double min, double max)
	{
		minValue = min;
		maxValue = max;
	}

	public void setMin(double min)
	{
		minValue = min;
	}

	public void setMax(double max)
	{
		maxValue = max;
	}
}
