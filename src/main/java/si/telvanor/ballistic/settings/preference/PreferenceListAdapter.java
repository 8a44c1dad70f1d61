/*
 * Supplies the rows of a DynamicListPreference dialog: each row shows a pair's value beside a
 * radio button, and the row whose key equals the current value starts checked. Rows are inflated
 * and filled once per position and kept in a position-keyed cache, so getView hands back the same
 * view for a position for the adapter's lifetime. The adapter listens for row clicks itself; a
 * click moves the check mark to the clicked row, records its key as the current value and passes
 * it to the preference's returnValue.
 */
package si.telvanor.ballistic.settings.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.preference.DynamicListPreference.KeyValuePair;
import si.telvanor.bt.log.ALog;

public class PreferenceListAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = PreferenceListAdapter.class.getName();

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<KeyValuePair<String, String>> items;
	/**
	 * Row views keyed by position and never cleared, so a changed list needs a new adapter.
	 */
	private SparseArray<View> viewCache;
	private DynamicListPreference preference;
	private String currentValue;
	/**
	 * Holder of the checked row, kept so a click can uncheck it; null until some row is checked.
	 */
	private ViewHolder selectedHolder;

	public PreferenceListAdapter(Context context, ArrayList<KeyValuePair<String, String>> items, DynamicListPreference preference) {
		this.context = context;
		this.preference = preference;
		inflater = LayoutInflater.from(this.context);
		viewCache = new SparseArray<View>();
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Affects only rows not yet inflated, because the checked state is applied only when a row is
	 * first populated.
	 */
	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is returned unchanged when its holder is for this position. One for
		// another position is swapped for this position's own row.
		if (convertView != null) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null)
				ALog.verbose(TAG, //
						"ListBaseAdapter.getView: Already have view without Holder. pos: %d, convertView != null, holder: null.", //
						position);
			else {
				if (position == holder.position)
					ALog
							.verbose(TAG, //
									"ListBaseAdapter.getView: Already have view. pos: %d, convertView != null, holder: %s.", //
									position, holder);
				else {
					ALog.verbose(TAG, //
							"ListBaseAdapter.getView: View mismatch. pos: %d, convertView != null, holder: %s.", //
							position, holder);
					convertView = null;
				}
			}
		}
		if (convertView == null) {
			ALog.verbose(TAG, "ListBaseAdapter.getView: Creating new View. pos: %d, convertView == null", position);
			// A position seen before gets its cached row back; a new position is inflated and
			// populated once, then cached.
			View v = viewCache.get(position, null);
			if (v == null) {
				v = inflater.inflate(R.layout.select_dialog_singlechoice, parent, false);
				populateItemView(position, v);
				viewCache.append(position, v);
			}
			convertView = v; // View turned up null, we need to create it

		}
		return convertView;
	}

	/**
	 * Links a row view to its position and pair; it is the tag of both the row and its radio
	 * button.
	 */
	static class ViewHolder {
		public int position;
		public String value, key;
		public TextView textView;
		public RadioButton radioButton;

		@Override
		public String toString() {
			return String.format(Locale.US, "ViewHolder @ pos: %d, Value: %s, Key: %s", position, value, key);
		}
	}

	private void populateItemView(int position, View view) {
		ALog.verbose(TAG, "ListBaseAdapter.genItemView: pos: %d, view: %s", position, view);
		ViewHolder tag = (ViewHolder) view.getTag();
		// Only a view without a holder is filled, so each row is populated once.
		if (tag == null) {
			tag = new ViewHolder();
			tag.textView = (TextView) view.findViewById(R.id.text1);
			tag.radioButton = (RadioButton) view.findViewById(R.id.checkbox);
			tag.position = position;
			view.setTag(tag);
			view.setBackgroundResource(R.drawable.default_list_selector);

			if (items == null) {
				tag.textView.setText("error");
				ALog.warn(TAG, "ListBaseAdapter.genItemView: Sound list is null.");
			} else {
				int count = items.size();
				// Rows for a null list or an out-of-range position show placeholder text and get
				// no click listener, so they cannot be selected.
				if (position < 0 || position >= count) {
					tag.textView.setText("error");
					ALog
							.warn(TAG, "ListBaseAdapter.genItemView: Requested item position %d is outside data bounds. List items: %d",
									position, count);
				} else {
					KeyValuePair<String, String> data = items.get(position);
					if (data != null) {
						String value = data.getValue();
						String key = data.getKey();

						tag.textView.setText(value);
						tag.value = value;
						tag.key = key;

						// Example: with keys a, b, c and current value b, only row 1 starts
						// checked and becomes selectedHolder.
						if (!TextUtils.isEmpty(currentValue) && currentValue.equals(key)) {
							ALog.verbose(TAG, "ListBaseAdapter.genItemView: Setting checked on: %s", tag);
							tag.radioButton.setChecked(true);
							selectedHolder = tag;
						}

						// The radio button ignores touches so clicks land on the row, whose
						// listener is this adapter.
						tag.radioButton.setClickable(false);
						tag.radioButton.setTag(tag);
					} else {
						ALog.warn(TAG, "ListBaseAdapter.genItemView: StorageInfo is null. Cannot populate list view item.");
						tag.textView.setText("unknown");
					}

					// A row with a null pair gets the listener too, but onClick stops at its null
					// data.
					view.setOnClickListener(this);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		ALog.verbose(TAG, "ListBaseAdapter.onClick: View: %s", v);
		// The tag is the holder set in populateItemView; its stored position is re-checked against
		// the current list size before use.
		ViewHolder tag = (ViewHolder) v.getTag();
		if (tag == null) {
			ALog.warn(TAG, "ListBaseAdapter.onClick: Could not retrieve data for the selected object. Aborting.");
			return;
		}
		int position = tag.position;
		int count = items.size();
		if (position < 0 || position >= count) {
			ALog.warn(TAG, "ListBaseAdapter.onClick: Requested item position %d is outside data bounds. List items: %d", position,
					count);
			return;
		}
		KeyValuePair<String, String> data = items.get(position);
		if (data == null) {
			ALog.warn(TAG, "ListBaseAdapter.onClick: No data available for positon %d. Aborting.", position);
			return;
		}
		// Continuing the example: clicking row 2 unchecks row 1, checks row 2, sets currentValue
		// to c and calls returnValue with c.
		if (selectedHolder != null) {
			ALog.verbose(TAG, "ListBaseAdapter.onClick: Old holder: %s", tag);
			selectedHolder.radioButton.setChecked(false);
		}

		ALog.verbose(TAG, "ListBaseAdapter.onClick: New holder: %s", tag);

		tag.radioButton.setChecked(true);
		selectedHolder = tag;
		currentValue = data.getKey();
		preference.returnValue(currentValue);
	}
}
