/*
 * Shows one popup menu layout whose button groups are made visible according to the constructor
 * flags, and records the user's choice for the caller. Most buttons set one of the public
 * ...Requested flags and dismiss, leaving the caller to act on the flags after dismissal;
 * settings, help, exit and the kestrel and environment buttons act directly. The parent buttons
 * for logs and weapon/ammo hide their group, reveal their child buttons and return without
 * dismissing, which gives a second menu level. The static openUsersGuide and copyStream helpers
 * copy the bundled PDF guide out of assets and open it in a viewer.
 */
package si.telvanor.ballistic.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import si.telvanor.ballistic.BallisticApplication;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.kestrel.KestrelActivity;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.SettingsList;
import si.telvanor.bt.log.ALog;

/**
 * The class shows main ballistic screen top level menu.
 */
public class MenuDialog extends Dialog implements android.view.View.OnClickListener{

    /** OpenSt button. */
    private Button openStButton;
    /** Add weapon button */
    private Button addWeaponButton;
    /** Add ammo button */
    private Button addAmmoButton;
    /** Delete weapon button */
    private Button deleteWeaponButton;
    /** Delete ammo button. */
    private Button deleteAmmoButton;
    /** Settings button. */
    private Button settingsButton;
    /** Help button. */
    private Button helpButton;
    /** Exit application button. */
    private Button exitButton;
    /** Truing button. */
    private Button truingButton;
    /** Kestrel button. */
    private Button kestrelButton;
    /** Environment button. */
    private Button envButton;
    /** Delete logs button. */
    private Button deleteLogsButton;
    /** Export logs button. */
    private Button exportLogsButton;
    /** Export st files button. */
    private Button exportStButton;
    /** Delete current log button. */
    private Button deleteCurrentLogButton;
    /** Parent delete log. */
    private Button deleteLogsParentButton;
    /** Add Weapon-Ammo button. */
    private Button addWeaponAmmoButton;
    /** Delete Weapon-Ammo button. */
    private Button deleteWeaponAmmoButton;
    /** Export Weapon-Ammo button. */
    private Button exportWeaponAmmoButton;
    /** Nested Export button All Weapons. */
    private Button exportAllWeaponsButton;
    /** Nested Export button Current Weapon. */
    private Button exportCurrentWeaponButton;
    /** Nested Export button All ammo. */
    private Button exportAllAmmoButton;
    /** Nested Export button Current Ammo. */
    private Button exportCurrentAmmoButton;
    /** Nested Export button All. */
    private Button exportAllButton;
    /** Open st was clicked. */
    public boolean openStRequested;
    /** Truing was clicked. */
    public boolean trueRequested = false;
    /** Add weapon was clicked. */
    public boolean addWeaponRequested;
    /** Delete weapon was clicked. */
    public boolean deleteWeaponRequested;
    /** Add ammo was clicked. */
    public boolean addAmmoRequested;
    /** Delete ammo was clicked. */
    public boolean deleteAmmoRequested;
    /** Delete logs was clicked. */
    public boolean deleteLogsRequested;
    /** Export logs was clicked. */
    public boolean exportLogsRequested = false;
    /** Export st files was clicked. */
    public boolean exportStRequested = false;
    /** Delete current log was clicked. */
    public boolean deleteCurrentLogRequested;
    /** Current log locked from deletion. */
    private boolean currentLogLocked = false;
    /** Export all chosen. */
    public boolean exportAllRequested;
    /** All ammo export chosen. */
    public boolean exportAllAmmoRequested;
    /** All weapons export chosen. */
    public boolean exportAllWeaponsRequested;
    /** Current weapon export chosen. */
    public boolean exportCurrentWeaponRequested;
    /** Current ammo export chosen. */
    public boolean exportCurrentAmmoRequested;
    /* An export action was chosen. */
    public boolean actionChosen = false;

    /* Determines main menu view. */
    private boolean fullMenu = false;
    private boolean weaponAmmoMenu = false;
    private boolean ballisticMenu = false;
    /**
     * Set only by the one-argument constructor; the four-argument constructor with all flags false
     * yields the log manager menu.
     */
    private boolean mainMenu = false;
    /* Context the dialog was created with. */
    private Context context;

    private static final String TAG = MenuDialog.class.getName();

    /**
     * Constructor.
     * @param context Context.
     */
    public MenuDialog(final Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
        mainMenu = true;
    }

    /**
     * Constructor.
     * @param context Context.
     * @param weaponAmmoMenu Show the weapon/ammo menu.
     * @param fullMenu Show the full menu.
     * @param ballisticMenu Show the ballistic menu.
     */
    public MenuDialog(final Context context, final boolean weaponAmmoMenu,
                      final boolean fullMenu, final boolean ballisticMenu)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
        this.weaponAmmoMenu = weaponAmmoMenu;
        this.fullMenu = fullMenu;
        this.ballisticMenu = ballisticMenu;
    }

    /**
     * Copies the bundled PDF guide out of assets and opens it in an external viewer. The Italian
     * guide is used when the default locale's language is "it", otherwise the general one. Any
     * failure is printed and reported with a short toast; no exception reaches the caller.
     */
    public static void openUsersGuide(final Context context) {
        // Only the language code of the default locale is compared, so an Italian locale for any
        // country selects the Italian guide.
        final String language = Locale.getDefault().getLanguage();
        boolean isItalian = language.equals("it");
        String guide = null;
        String fileName = null;

        try {

            // Read pdf file from the assets
            if (isItalian) {
                fileName = "users_guide_it.pdf";
            } else {
                fileName = "users_guide.pdf";
            }
            // A missing asset throws here and ends in the outer catch with the error toast.
            InputStream in = context.getResources().getAssets().open(fileName);
            // The destination defaults to the app's internal files directory and is replaced by a
            // path under the external storage root when that storage is mounted.
            guide = context.getFilesDir().toString() + File.separator + fileName;

            if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0 ) {
                guide = File.separator + Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + fileName;
            }
            File file = new File(guide);

            // The guide is copied on every call, overwriting any earlier copy at the same path.
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                copyStream(in, out);
                out.flush();
            } finally {
                // The nested finally still closes the output stream when closing the input throws.
                try {
                    in.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            // The viewer is started only if the file exists after the copy.
            if (file.exists()) {
                Uri pdfFileUri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(pdfFileUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    // Launch activity to view the pdf document.
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // When no app handles application/pdf, this toast is the only visible result.
                    Toast.makeText(context, R.string.view_pdf_error, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            // Every other failure, such as a missing asset or an I/O error during the copy, lands
            // here.
            e.printStackTrace();
            Toast.makeText(context, R.string.view_pdf_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies input to output in 8192-byte chunks until read returns -1; it neither flushes nor
     * closes either stream, which stay with the caller. An empty input writes nothing, and a read
     * or write error propagates as IOException.
     */
    public static void copyStream(final InputStream input, final OutputStream output) throws IOException
    {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set custom menu layout
        setContentView(R.layout.custom_menu);

        // Size the dialog window to its content.
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        openStButton = (Button) findViewById(R.id.ic_menu_open_st);
        addWeaponButton = (Button) findViewById(R.id.ic_menu_add_wpn);
        addAmmoButton = (Button) findViewById(R.id.ic_menu_add_ammo);
        settingsButton = (Button) findViewById(R.id.ic_menu_open_settings);
        helpButton = (Button) findViewById(R.id.ic_menu_open_open_help);
        exitButton = (Button) findViewById(R.id.ic_menu_exit_app);
        truingButton = (Button) findViewById(R.id.ic_menu_truing);
        kestrelButton = (Button) findViewById(R.id.ic_menu_kestrel);
        envButton = (Button) findViewById(R.id.ic_menu_env);
        deleteAmmoButton = (Button) findViewById(R.id.ic_menu_delete_ammo);
        deleteWeaponButton = (Button) findViewById(R.id.ic_menu_delete_wpn);
        deleteLogsButton = (Button) findViewById(R.id.ic_menu_delete_logs);
        deleteCurrentLogButton = (Button) findViewById(R.id.ic_menu_delete_current_log);
        deleteLogsParentButton = (Button) findViewById(R.id.ic_menu_delete_logs_parent);
        exportLogsButton = (Button) findViewById(R.id.ic_menu_export_logs);
        exportStButton = (Button) findViewById(R.id.ic_menu_export_st);
        addWeaponAmmoButton = (Button) findViewById(R.id.ic_menu_add_wpn_ammo);
        deleteWeaponAmmoButton = (Button) findViewById(R.id.ic_menu_delete_wpn_ammo);
        exportWeaponAmmoButton = (Button) findViewById(R.id.ic_menu_export_wpn_ammo);
        exportAllWeaponsButton = (Button) findViewById(R.id.ic_menu_export_all_wpn);
        exportCurrentWeaponButton = (Button) findViewById(R.id.ic_menu_export_current_wpn);
        exportAllAmmoButton = (Button) findViewById(R.id.ic_menu_export_all_ammo);
        exportCurrentAmmoButton = (Button) findViewById(R.id.ic_menu_export_current_ammo);
        exportAllButton = (Button) findViewById(R.id.ic_menu_export_all);

        // Exactly one group is shown, tested in the order fullMenu, weaponAmmoMenu, ballisticMenu,
        // mainMenu; when none is set the log manager group is shown.
        if (fullMenu) {
            openStButton.setVisibility(View.VISIBLE);
            truingButton.setVisibility(View.VISIBLE);
            kestrelButton.setVisibility(View.VISIBLE);
            envButton.setVisibility(View.VISIBLE);
        }
        else if (weaponAmmoMenu) {
            setWeaponAmmoVisibility(View.VISIBLE);
        }
        else if (ballisticMenu) {
            kestrelButton.setVisibility(View.VISIBLE);
            envButton.setVisibility(View.VISIBLE);
        }
        else if (mainMenu){
            // The main menu shows export and settings and removes exit and help from the layout.
            exportStButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
        }
        else {
            // Log manager menu
            setLogButtonsVisibility(View.VISIBLE);
        }


        // Listeners go on every button whatever its visibility, because the parent buttons later
        // reveal child buttons that must already respond.
        openStButton.setOnClickListener(this);
        addWeaponButton.setOnClickListener(this);
        addAmmoButton.setOnClickListener(this);
        deleteWeaponButton.setOnClickListener(this);
        deleteAmmoButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        truingButton.setOnClickListener(this);
        kestrelButton.setOnClickListener(this);
        envButton.setOnClickListener(this);
        deleteLogsButton.setOnClickListener(this);
        exportLogsButton.setOnClickListener(this);
        exportStButton.setOnClickListener(this);
        deleteCurrentLogButton.setOnClickListener(this);
        // currentLogLocked is read only here, so lockCurrentLog must be called before the dialog
        // is first shown for the button to be disabled.
        if (currentLogLocked) {
            deleteCurrentLogButton.setEnabled(false);
        }
        deleteLogsParentButton.setOnClickListener(this);
        addWeaponAmmoButton.setOnClickListener(this);
        deleteWeaponAmmoButton.setOnClickListener(this);
        exportWeaponAmmoButton.setOnClickListener(this);
        exportAllWeaponsButton.setOnClickListener(this);
        exportCurrentWeaponButton.setOnClickListener(this);
        exportAllAmmoButton.setOnClickListener(this);
        exportCurrentAmmoButton.setOnClickListener(this);
        exportAllButton.setOnClickListener(this);
    }

    /**
     * Only sets the flag; the button is disabled when onCreate runs.
     */
    public void lockCurrentLog() {
        currentLogLocked = true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key closes the dialog and is consumed on release; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.dismiss();
            return true;
        }
        else {
            return super.onKeyUp(keyCode, event);
        }

    }

    /**
     * Android callback for UI right menu click.
     * @param v View which was clicked.
     */
    @Override
        public void onClick(View v) {
        // Buttons are told apart by view id, so each must have a distinct id in the layout; the
        // first matching branch wins.
        if (v.getId() == openStButton.getId()) {
            openStRequested = true;
        }
        else if (v.getId() == addWeaponButton.getId()) {
            addWeaponRequested = true;
        }
        else if (v.getId() == addAmmoButton.getId()) {
            addAmmoRequested = true;
        }
        else if (v.getId() == deleteWeaponButton.getId()) {
            deleteWeaponRequested = true;
        }
        else if (v.getId() == deleteAmmoButton.getId()) {
            deleteAmmoRequested = true;
        }
        else if (v.getId() == settingsButton.getId()) {
            // Settings and help act at once and then fall through to dismiss without setting any
            // flag.
            Intent intent = new Intent(context, SettingsList.class);
            context.startActivity(intent);
        }
        else if (v.getId() == helpButton.getId()) {
            openUsersGuide(context);
        }
        else if (v.getId() == exitButton.getId()) {
            // Kill the app.
            Core.getInstance().cleanup(true);
            // The process ends here, so the dismiss at the end of this method is not reached.
            System.exit(0);
        }
        else if (v.getId() == truingButton.getId()) {
            // Truing requested.
            trueRequested = true;
        }
        else if (v.getId() == kestrelButton.getId() || v.getId() == envButton.getId()) {
            final BallisticApplication ballisticApplication = (BallisticApplication) context.getApplicationContext();
            // The lite build gets an InfoDialog whose message names the pressed feature; other
            // builds open KestrelActivity for both buttons.
            if (ballisticApplication.isLiteVersion()) {
                // Display a message, that this functionality is not supported in LITE version.
                final int messageResId = v.getId() == kestrelButton.getId() ?
                        R.string.info_kestrel : R.string.info_env;

                final InfoDialog dialog = new InfoDialog(context, messageResId);
                final Resources res = context.getResources();

                // Two-button mode must be set before show because InfoDialog reads it in onCreate.
                dialog.setTwoButtons(res.getString(R.string.info_go_pro_text), res.getString(R.string.cancel_string));

                final Window win = dialog.getWindow();
                if (win != null) {
                    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }

                // Runs once the info dialog closes; only a positive click opens the market details
                // page, and a missing market handler is logged rather than raised.
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (dialog.positiveClicked) {
                            try {
                                final Intent goMarket = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=si.telvanor.ballistic.pro"));
                                getContext().startActivity(goMarket);
                            }
                            catch (ActivityNotFoundException e) {
                                ALog.warn(TAG,  "MenuDialog.onDismiss: No activity to handle Market intent.");
                            }
                        }
                    }
                });

                // The info dialog is shown on its own; this menu still dismisses itself below.
                dialog.show();
            }
            else {
                // Show Kestrel activity
                Intent intent = new Intent(context, KestrelActivity.class);
                context.startActivity(intent);
            }
        }
        else if (v.getId() == deleteLogsButton.getId()) {
            // deleteLogs requested.
            deleteLogsRequested = true;
        }
        else if (v.getId() == exportLogsButton.getId()) {
            // exportLogs requested.
            exportLogsRequested = true;
        }
        else if (v.getId() == exportStButton.getId()) {
            // exportSt requested.
            exportStRequested = true;
        }
        else if (v.getId() == deleteCurrentLogButton.getId()) {
            // deleteCurrentLog requested.
            deleteCurrentLogRequested = true;
        }
        else if (v.getId() == deleteLogsParentButton.getId()) {
            // show delete log child buttons
            hideMainButtons();
            // Replaces the log group with its two delete children and returns early so the menu
            // stays open for the second choice.
            setLogButtonsVisibility(View.GONE);
            deleteLogsButton.setVisibility(View.VISIBLE);
            deleteCurrentLogButton.setVisibility(View.VISIBLE);
            return;
        }
        else if (v.getId() == deleteWeaponAmmoButton.getId()) {
            // show delete weapon-ammo nested buttons
            hideMainButtons();
            // Each weapon/ammo parent hides the whole weapon/ammo group before showing its own
            // children.
            setWeaponAmmoVisibility(View.GONE);
            deleteWeaponButton.setVisibility(View.VISIBLE);
            deleteAmmoButton.setVisibility(View.VISIBLE);
            return;
        }
        else if (v.getId() == addWeaponAmmoButton.getId()) {
            // show add weapon-ammo nested buttons
            hideMainButtons();
            setWeaponAmmoVisibility(View.GONE);
            addWeaponButton.setVisibility(View.VISIBLE);
            addAmmoButton.setVisibility(View.VISIBLE);
            return;
        }
        else if (v.getId() == exportWeaponAmmoButton.getId()) {
            // show export weapon-ammo nested buttons
            hideMainButtons();
            setWeaponAmmoVisibility(View.GONE);
            exportAllWeaponsButton.setVisibility(View.VISIBLE);
            exportCurrentWeaponButton.setVisibility(View.VISIBLE);
            exportAllAmmoButton.setVisibility(View.VISIBLE);
            exportCurrentAmmoButton.setVisibility(View.VISIBLE);
            exportAllButton.setVisibility(View.VISIBLE);
            return;
        }
        else if (v.getId() == exportAllWeaponsButton.getId()) {
            // Each export choice also sets actionChosen, so a caller can test one flag for whether
            // any export was picked.
            actionChosen = true;
            exportAllWeaponsRequested = true;
        }
        else if (v.getId() == exportCurrentWeaponButton.getId()) {
            actionChosen = true;
            exportCurrentWeaponRequested = true;
        }
        else if (v.getId() == exportAllAmmoButton.getId()) {
            actionChosen = true;
            exportAllAmmoRequested = true;
        }
        else if (v.getId() == exportCurrentAmmoButton.getId()) {
            actionChosen = true;
            exportCurrentAmmoRequested = true;
        }
        else if (v.getId() == exportAllButton.getId()) {
            // Export all also sets the all-weapons and all-ammo flags, so a caller handling only
            // those two still exports both.
            actionChosen = true;
            exportAllRequested = true;
            exportAllWeaponsRequested = true;
            exportAllAmmoRequested = true;
        }

        // Reached by every branch except the parent buttons, which return early, and exit, which
        // ends the process; a flag button therefore both records the choice and closes the menu.
        this.dismiss();
    }

    /**
     * Removes settings, help and exit before a parent button reveals its children.
     */
    private void hideMainButtons() {
        // Hide main buttons.
        settingsButton.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        exitButton.setVisibility(View.GONE);
    }

    /**
     * Shows or removes the three weapon/ammo parent buttons together.
     */
    private void setWeaponAmmoVisibility(int visibility) {
        addWeaponAmmoButton.setVisibility(visibility);
        deleteWeaponAmmoButton.setVisibility(visibility);
        exportWeaponAmmoButton.setVisibility(visibility);
    }

    /**
     * Shows or removes the export-logs button and the delete-logs parent button together.
     */
    private void setLogButtonsVisibility(int visibility) {
        exportLogsButton.setVisibility(visibility);
        deleteLogsParentButton.setVisibility(visibility);
    }
}
