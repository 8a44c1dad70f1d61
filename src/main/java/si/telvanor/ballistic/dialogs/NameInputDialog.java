/*
 * Collects a name for a new or renamed weapon or ammunition entry in a dialog with no title bar.
 * The two constructor flags pick the title and button text in onCreate. onClick leaves the outcome
 * in the public name and cancelled fields for the caller to read once the dialog closes.
 */
package si.telvanor.ballistic.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import si.telvanor.ballistic.lite.R;

public class NameInputDialog extends Dialog implements android.view.View.OnClickListener {
	EditText nameValue;
	Button addButton;
	Button cancelButton;
	TextView titleView;
	
	public String name = "";
	/**
	 * Starts true, so closing the dialog any way other than the add button reads as a cancel.
	 */
	public boolean cancelled = true;
	public boolean isWeapon;
	private boolean renaming = false;
	private Context context;
	
	public NameInputDialog(Context context, boolean weapon, boolean renamingEntry) { 
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        isWeapon = weapon;
        this.renaming = renamingEntry;
    }
	
	public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_new_wpn);
        nameValue = (EditText) findViewById(R.id.new_wpn_name_value);
        titleView = (TextView) findViewById(R.id.new_wpn_title);
        addButton = (Button) findViewById(R.id.add_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        
        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        // Renaming swaps only the add button's label; onClick still treats it as the add button.
        if (renaming) {
        	addButton.setText(R.string.set_string);
        }
        
        if (!isWeapon) {
        	if (renaming)
        		titleView.setText(R.string.rename_ammo_title);
        	else
        		titleView.setText(R.string.new_ammo_title);
        }
        else {
        	if (renaming) {
        		titleView.setText(R.string.rename_wpn_title);
        	}
        	else {
        		titleView.setText(R.string.new_wpn_title);
        	}
        }
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == addButton.getId()) {
			cancelled = false;
			name = nameValue.getText().toString();
			
			// An empty entry falls back to the "new weapon" or "new ammo" title string, so
			// confirming with no text still yields a name.
			if (TextUtils.isEmpty(name)) {
				if (isWeapon) {
					name = context.getString(R.string.new_wpn_title);
				}
				else {
					name = context.getString(R.string.new_ammo_title);
				}
			}
			// dismiss, unlike the cancel button's cancel(), does not fire a cancel listener.
			dismiss();
		}
		else if (v.getId() == cancelButton.getId()) {
			cancelled = true;
			cancel();
		}
	}

}
