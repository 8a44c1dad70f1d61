/*
 * Shows a title-less About dialog: onCreate inflates the about layout, fills the legal text and an
 * HTML info text built from the application name, version and info resources, swaps the logo for
 * the pro build and closes on the continue button. The two static text builders read the context
 * that the constructor stores in a static field, so a dialog must be constructed before either of
 * them is called.
 */
package si.telvanor.ballistic.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import si.telvanor.ballistic.BallisticApplication;
import si.telvanor.ballistic.lite.R;
import si.telvanor.bt.log.ALog;

/**
 * Shows custom "About Sniper Calc" dialog.
 */
public class AboutDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Static so the static builders can reach it; each new dialog overwrites it with its own
     * context, and it stays null until the first dialog is constructed.
     */
    private static Context appContext = null;

     /* Info dialog button. */
    Button continueButton;
    /* Logging tag. */
    private static final String TAG = AboutDialog.class.getName();

    /**
     * Constructor.
     * @param context Context object.
     */
    public AboutDialog(final Context context)
    {
        super(context);

        appContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }


    /**
     * Builds html formatted about text.
     * @return html formatted about text.
     */
    public static String buildAboutHtml()
    {
        final StringBuilder ret = new StringBuilder();

        // The application object is cast to BallisticApplication, so the context must belong to
        // that application; isLiteVersion picks app_name for the lite build and app_name_pro
        // otherwise.
        final BallisticApplication ballisticApplication = (BallisticApplication) appContext.getApplicationContext();
        final String appName = ballisticApplication.isLiteVersion()
                ? appContext.getString(R.string.app_name)
                : appContext.getString(R.string.app_name_pro);
        ret.append(String.format("<h3>%s</h3>", appName));

        // If the package lookup throws or versionName is null, the about_version prefix is shown
        // alone; otherwise the version is appended directly after the prefix with no separator
        // added.
        String versionText = appContext.getString(R.string.about_version);
        try {
            final String version = appContext.getPackageManager()
                                             .getPackageInfo(appContext.getPackageName(), 0).versionName;

            if (version != null) {
                versionText = versionText + version;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            ALog.error(TAG,  "AboutDialog.getCopyrightText: Failed to extract package name.");
        }
        // The resulting HTML is the h3 name, then the version line ending in a br tag, then the
        // raw about_info resource, so that resource may carry its own markup.
        ret.append(String.format("%s<br>\n", versionText));
        ret.append(appContext.getString(R.string.about_info));

        return ret.toString();
    }

    /**
     * Get copyright specific string.
     * @return String containing copyright text.
     */
    public static String getCopyrightText()
    {
        return appContext.getString(R.string.about_copyright);
    }


    /**
     * Android callback on dialog create.
     *
     * */
    @Override
    public void onCreate(Bundle arg0) {
        // Set about screen layout
        setContentView(R.layout.about_dialog);

        continueButton = (Button) findViewById(R.id.about_continue_button);
        continueButton.setOnClickListener(this);

        // Copyright text.
        final TextView tvCopyright = (TextView) findViewById(R.id.legal_text);
        tvCopyright.setText(getCopyrightText());

        // Text view with generic info text.
        final TextView tvGeneric = (TextView) findViewById(R.id.info_text);
        // Rendered through Html.fromHtml so the heading and line break take effect instead of
        // showing as literal tags.
        tvGeneric.setText(Html.fromHtml(buildAboutHtml()));
        tvGeneric.setLinkTextColor(Color.WHITE);

        // Logo bitmap.
        final BallisticApplication ballisticApplication = (BallisticApplication) appContext.getApplicationContext();
        // Only the pro build changes the logo; the lite build keeps the image set in the layout.
        if (!ballisticApplication.isLiteVersion()) {
            // Pro version uses a different logo.
            final ImageView imageView =  (ImageView)findViewById(R.id.about_logo);
            imageView.setImageResource(R.drawable.sniper_calc_pro);
        }

        // Runs after the text is set, turning web addresses and email addresses in the rendered
        // info text into clickable links.
        Linkify.addLinks(tvGeneric, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

    }

    /**
     * Android UI callback.
     * @param v View which was clicked.
     * */
    public void onClick(View v)
    {
        // Only the continue button is registered with this listener, so its click closes the
        // dialog.
        dismiss();
    }

}
