/*
 * Multi-select list preference that stores the chosen entry values as one string joined by a
 * separator. Opening the dialog splits the stored value to pre-check items, and clicks update
 * checkedItems. A positive close joins the checked values back into the stored string. An entry
 * whose value equals excludedValue toggles every item and is itself never stored.
 */
package si.telvanor.ballistic.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import si.telvanor.ballistic.AppStyleables;

public class ListPreferenceMultiSelect extends ListPreference {

	// Values of excludedValue and separator are read from the xml layout;
	// splitRegex is the separator escaped for String.split
	private String excludedValue = null;

	private String separator;

	private String splitRegex;

	/**
	 * One flag per entry, index-aligned with getEntries and getEntryValues; it is reallocated
	 * whenever the entries change.
	 */
	private boolean[] checkedItems;

	public ListPreferenceMultiSelect(Context context) {
		this(context, null);
	}

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				AppStyleables.ParameterStyleables.ListPreferenceMultiSelect);

		String separator = null;
		try {
			// Index 0 of the styleable array is read as the excluded value and index 1 as the
			// separator.
			excludedValue = typedArray.getString(0);
			separator = typedArray.getString(1);
		} finally {
			typedArray.recycle();
		}

		if (separator != null) {
			this.separator = separator;
			splitRegex = separator;
			if (!TextUtils.isEmpty(splitRegex)) {
				// Only |, * and . are escaped, so, for example, "|" becomes "\\|" and splits on
				// the literal bar.
				splitRegex = splitRegex.replace("|", "\\|");
				splitRegex = splitRegex.replace("*", "\\*");
				splitRegex = splitRegex.replace(".", "\\.");
			}
		} else {
			// Fallback separator used verbatim as the split regex; it contains none of the
			// characters escaped above.
			this.separator = "OV=I=XseparatorX=I=VO";
			splitRegex = this.separator;
		}

		checkedItems = new boolean[getEntries() == null ? 0 : getEntries().length];
	}

	protected static String join(Iterable<? extends Object> pColl,
			String separator) {
		Iterator<? extends Object> oIter;
		// Null or empty input yields an empty string; otherwise ["a", "b"] with ";" gives "a;b",
		// with no trailing separator.
		if (pColl == null || (!(oIter = pColl.iterator()).hasNext()))
			return "";
		StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
		while (oIter.hasNext())
			oBuilder.append(separator).append(oIter.next());
		return oBuilder.toString();
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		// Replacing the entries also clears all checks.
		checkedItems = new boolean[entries.length];
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		// Refreshes checkedItems from the stored value before the dialog displays them.
		restoreCheckedEntries();
		builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean val) {

				if (isExcluded(which)) {

					// Checking or unchecking the excluded entry applies to every row, then its own
					// flag is set below.
					setAllChecked(dialog, val);
				}

				checkedItems[which] = val;
			}
		});
	}

	private boolean isExcluded(int index) {
		CharSequence[] entryValues = getEntryValues();
		if (excludedValue != null) {
			return entryValues[index].equals(excludedValue);
		} else {
			return false;
		}
	}

	private void setAllChecked(DialogInterface dialog, boolean val) {
		ListView list = ((android.app.AlertDialog) dialog).getListView();
		int size = list.getCount();
		for (int i = 0; i < size; i++) {
			list.setItemChecked(i, val);
			checkedItems[i] = val;
		}
	}

	public String[] splitValue(CharSequence value) {
		// Null or empty gives null, which restoreCheckedEntries treats as nothing checked; the
		// cast expects the value to be a String.
		if (value == null || "".equals(value))
			return null;
		else
			return ((String) value).split(splitRegex);
	}

	private void restoreCheckedEntries() {
		CharSequence[] entryValues = getEntryValues();
		Arrays.fill(checkedItems, false);
		String[] vals = splitValue(getValue());
		if (vals != null) {
			List<String> valuesList = Arrays.asList(vals);
			for (int i = 0; i < entryValues.length; i++) {
				CharSequence entry = entryValues[i];
				if (valuesList.contains(entry)) {
					checkedItems[i] = true;
				}
			}
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		List<String> values = new ArrayList<String>();
		CharSequence[] entryValues = getEntryValues();
		// A cancelled dialog leaves the stored value untouched; checkedItems is rebuilt from it on
		// the next open.
		if (positiveResult && entryValues != null) {
			for (int i = 0; i < entryValues.length; i++) {
				if (checkedItems[i]) {
					String val = (String) entryValues[i];
					if (excludedValue == null || !val.equals(excludedValue))
						values.add(val);
				}
			}

			// The listener receives the List of values, not the joined string; returning false
			// vetoes saving.
			if (callChangeListener(values)) {
				String val = join(values, separator);
				setValue(val);
			}
		}
	}

}
