/*
 * Shows a single-choice list of key/value pairs in a preference dialog and stores the chosen key
 * as a string preference. The caller passes pairs to setList, onCreateDialogView builds a vertical
 * layout with an optional message and a ListView, and onBindDialogView attaches a
 * PreferenceListAdapter that shows the pair values. A row click reaches returnValue, which records
 * the key and closes the dialog as confirmed, so onDialogClosed persists it and notifies the
 * optional selection listener.
 */
package si.telvanor.ballistic.settings.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import si.telvanor.bt.log.ALog;

public class DynamicListPreference extends DialogPreference {
	private static final String TAG = DynamicListPreference.class.getName();

	public interface PreferenceSelectionListener {
		public void onPreferenceSelected(Preference pref);
	}

	/**
	 * Inner (non-static) class, so an instance needs an enclosing DynamicListPreference; the key
	 * is what gets persisted, the value is the text a row shows.
	 */
	public class KeyValuePair<K, V> {
		private K key;
		private V value;

		public KeyValuePair(K key, V value) {
			super();
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

	}

	private PreferenceListAdapter adapter;
	private ArrayList<KeyValuePair<String, String>> list;
	/**
	 * Key from the latest accepted row click; while it is null a positive close leaves the stored
	 * key unchanged.
	 */
	private String selectedValue;
	private Context context;
	private PreferenceSelectionListener selectionListener;
	private ListView listView;
	private TextView messageView;
	private String defaultValue = "";
	private String value = "";

	public DynamicListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DynamicListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		selectedValue = null;
	}

	@Override
	protected View onCreateDialogView() {
		// Without a context no custom layout can be built, so DialogPreference's own view is used
		// instead.
		if (context == null) {
			ALog.warn(TAG, "DynamicListPreference.onCreateDialogView: Context is null. Calling default implementation only. ");
			return super.onCreateDialogView();
		}
		ALog.verbose(TAG, "DynamicListPreference.onCreateDialogView:");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		CharSequence dialogMessage = getDialogMessage();
		if (dialogMessage != null) {
			messageView = new TextView(context);
			messageView.setText(dialogMessage);
			layout.addView(messageView);
		}
		listView = new ListView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(listView, lp);

		// Re-read on every dialog open so the checked row matches what is currently stored.
		if (shouldPersist()) {
			value = getPersistedString(defaultValue);
			ALog.info(TAG, "DynamicListPreference.onCreateDialogView: Loaded persisted value: %s, default: %s", value, defaultValue);
		}

		return layout;
	}

	/**
	 * A new adapter is built whenever the list changes, because each adapter caches its row views
	 * by position for its whole life. An exception is only logged, leaving any earlier adapter in
	 * place.
	 */
	private void initAdapter() {
		ALog.verbose(TAG, "DynamicListPreference.initListBaseAdapter:");
		try {
			adapter = new PreferenceListAdapter(context, list, this);
		} catch (Exception e) {
			ALog.error(TAG, "DynamicListPreference.initListBaseAdapter:", e);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		ALog.verbose(TAG, "DynamicListPreference.onBindDialogView:");
		super.onBindDialogView(view);

		if (adapter == null)
			initAdapter();

		adapter.setCurrentValue(value);
		listView.setAdapter(adapter);
	}

	/**
	 * The list must be non-null, since its size is logged first; with the dialog open the new
	 * adapter is attached at once, otherwise onBindDialogView attaches it.
	 */
	public void setList(ArrayList<KeyValuePair<String, String>> list) {
		ALog.verbose(TAG, "DynamicListPreference.setList: Setting list with %s items", list.size());
		this.list = list;
		initAdapter();
		adapter.setCurrentValue(value);
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		ALog.verbose(TAG, "DynamicListPreference.onSetInitialValue: defaultValue: %s", defaultValue);
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		// A non-String default makes the cast throw; the exception is logged and value keeps its
		// previous content.
		try {
			if (restorePersistedValue) {
				value = shouldPersist() ? getPersistedString(this.defaultValue) : "";
				ALog.info(TAG, "DynamicListPreference.onSetInitialValue: Restoring persisted value: %s", value);
			} else {
				value = (String) defaultValue;
				ALog.info(TAG, "DynamicListPreference.onSetInitialValue: Defaulting to value: %s", value);
			}

		} catch (Exception e) {
			ALog.error(TAG, "DynamicListPreference.onSetInitialValue:", e);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		ALog.verbose(TAG, "DynamicListPreference.onDialogClosed:");
		super.onDialogClosed(positiveResult);

		// The current key is written back first, then setValue replaces it with the picked key
		// when a row was clicked.
		if (positiveResult) {
			String prefKey = getKey();
			SharedPreferences.Editor editor = getEditor();

			ALog.verbose(TAG, "DynamicListPreference.onDialogClosed: Configuring %s to '%s'", prefKey, selectedValue);
			editor.putString(prefKey, value);
			editor.commit();
			if (selectedValue != null)
				setValue(selectedValue);

		} else {
			ALog.verbose(TAG, "DynamicListPreference.onDialogClosed: Configuration change was canceled.");
		}

		if (selectionListener != null)
			selectionListener.onPreferenceSelected(this);
	}

	public void setSelectionListener(PreferenceSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		persistString(value);
	}

	/**
	 * Called by the adapter on a row click, while the dialog is showing. A key rejected by the
	 * change listener leaves the dialog open; otherwise the simulated positive press before
	 * dismiss makes onDialogClosed receive true.
	 */
	void returnValue(String n) {
		ALog.verbose(TAG, "DynamicListPreference.returnValue: Value: %s", n);
		if (callChangeListener(n)) {
			selectedValue = n;
			Dialog dlg = getDialog();
			onClick(dlg, AlertDialog.BUTTON_POSITIVE);
			dlg.dismiss();

		} else {
			ALog.info(TAG, "DynamicListPreference.returnValue: New Value %s rejected.", n);
		}
	}
}
