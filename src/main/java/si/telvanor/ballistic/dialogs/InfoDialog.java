/*
 * Shows a title-less message dialog from dialog_info, with the message given either as a string
 * resource or as plain strings together with a title and button text. setTwoButtons switches the
 * dialog to a positive/negative button pair. A click sets positiveClicked or negativeClicked and
 * dismisses, and the caller reads those public flags afterwards, as MenuDialog does from a dismiss
 * listener.
 */
package si.telvanor.ballistic.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.telvanor.ballistic.lite.R;

public class InfoDialog extends Dialog implements android.view.View.OnClickListener {

    /* Custom view */
    LinearLayout oneButtonLayout;
    LinearLayout twoButtonLayout;


    Button continueButton;
    Button positiveButton;
    Button negativeButton;
    TextView notSupportedText;
    TextView titleView;
    TextView proReleaseText;

    /**
     * -1 marks the string constructor; any other value is treated as a string resource id.
     */
    int messageResId;
    public boolean positiveClicked;
    public boolean negativeClicked = false;
    boolean showTwoButtons = false;
    String negativeText;
    String positiveText;
    String message;
    String title;

    public InfoDialog(Context context, int messageResId)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Store method parameters
        this.messageResId = messageResId;

    }

    public InfoDialog(Context context, String message, String title, String positiveText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        messageResId = -1;
        this.message = message;
        this.title = title;
        this.positiveText = positiveText;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set info screen layout
        setContentView(R.layout.dialog_info);

        continueButton = (Button) findViewById(R.id.info_continue_button);
        notSupportedText = (TextView) findViewById(R.id.info_functionality_not_supported);
        titleView = (TextView) findViewById(R.id.info_dialog_title);
        proReleaseText = (TextView) findViewById(R.id.info_pro_release_tv);
        oneButtonLayout = (LinearLayout) findViewById(R.id.info_one_button_layout);
        twoButtonLayout = (LinearLayout) findViewById(R.id.info_two_button_layout);
        positiveButton = (Button) findViewById(R.id.info_positive_button);
        negativeButton = (Button) findViewById(R.id.info_negative_button);

        continueButton.setOnClickListener(this);

        // The pro-release line is hidden in both modes.
        proReleaseText.setVisibility(View.GONE);
        // In resource mode only the message is set, so the title and continue button keep the text
        // from the layout.
        if (messageResId != -1) notSupportedText.setText(messageResId);
        else {
            notSupportedText.setText(message);
            titleView.setText(title);
            continueButton.setText(positiveText);
        }
        // showTwoButtons is read only here, so setTwoButtons must be called before the dialog is
        // first shown.
        if (showTwoButtons) {
            oneButtonLayout.setVisibility(View.GONE);
            twoButtonLayout.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
            positiveButton.setText(positiveText);
            negativeButton.setText(negativeText);
        }
    }

    /**
     * Also overwrites positiveText, which in string mode labels the continue button too.
     */
    public void setTwoButtons(String positiveText, String negativeText) {
        showTwoButtons = true;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    /**
     * Override onClick
     * @param v View which was clicked.
     * */
    @Override
    public void onClick(View v) {
        // Any click other than the positive button counts as negative, including the single
        // continue button of the one-button layout.
        if (v.getId() == positiveButton.getId()) {
            positiveClicked = true;
        }
        else {
            negativeClicked = true;
        }
        dismiss();
    }

}
