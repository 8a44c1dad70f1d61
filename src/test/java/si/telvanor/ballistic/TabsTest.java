/*
 * Drives the tabs as a user would and checks what reaches the database, the shared settings and
 * the views. Input arrives through the tab's menu dialog, typed values committed with the
 * keyboard's Done action, spinners, checkboxes and a simulated GPS fix. The static helpers open a
 * menu and click its buttons, type into a value view, and answer the latest dialog. menu and
 * answer idle the main looper so that the clicks' posted work has run. The tests rely on AppBase's
 * tab, db, main and idle.
 */
package si.telvanor.ballistic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.Weapon;
import si.telvanor.ballistic.views.BallisticParameterView;

/** The Atm, Wpn and Log tabs. */
public class TabsTest extends AppBase {

    /** Opens the tab's menu (as the title bar's button does) and clicks the given buttons in turn. */
    static Dialog menu(Activity tab, int... buttons) {
        // The menu key's key-up opens the tab's menu dialog, which then becomes the latest dialog.
        // The button ids are clicked in the order given, for example a group entry and then the
        // item inside it.
        tab.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Dialog d = ShadowDialog.getLatestDialog();
        for (int b : buttons)
            d.findViewById(b).performClick();
        idle();
        return d;
    }

    /** Types a value into an ItemValueLabelView and commits it as the keyboard's Done does. */
    static void type(Activity a, int view, String value) {
        // The inner EditText is found by the shared id tw_value under the given view.
        EditText e = a.findViewById(view).findViewById(R.id.tw_value);
        e.requestFocus();
        e.setText(value);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The text is put into the latest dialog's name field only when it is not null. Confirmation
     * dialogs pass null and just get the button click.
     */
    static void answer(int button, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) d.findViewById(R.id.new_wpn_name_value)).setText(text);
        d.findViewById(button).performClick();
        idle();
    }

    @Test
    public void weaponsAndAmmoAreAddedEditedSelectedDeletedAndExported() throws Exception {
        // Tab index 2 is the weapon tab.
        WpnActivity wpn = tab(2);
        menu(wpn, R.id.ic_menu_add_wpn_ammo, R.id.ic_menu_add_wpn);
        answer(R.id.add_button, "AXMC");
        menu(wpn, R.id.ic_menu_add_wpn_ammo, R.id.ic_menu_add_ammo);
        answer(R.id.add_button, "300 WM");
        // Each count is two: the item already stored and the new one.
        assertEquals(2, db().getWpnRuntimeDao().queryForAll().size());
        assertEquals(2, db().getAmmoRuntimeDao().queryForAll().size());
        // The new ones are selected, for the Calc tab too.
        Weapon axmc = db().getWpnRuntimeDao().queryForAll().get(1);
        // New items become selected. The spinner shows AXMC, and BallisticSettings hold its id,
        // which is what the Calc tab reads.
        assertEquals("AXMC", ((Spinner) wpn.findViewById(R.id.spinnerWeapon)).getSelectedItem().toString());
        assertEquals(axmc.getId(), BallisticSettings.getWeaponDbId(wpn));
        assertEquals("300 WM", db().getAmmoRuntimeDao().queryForId(BallisticSettings.getAmmoDbId(wpn)).getName());

        // Edits reach the database when the tab is left.
        type(wpn, R.id.wpn_barrelTwist, "25.4");
        type(wpn, R.id.bullet_velocity, "900");
        // An FFP scope stays FFP when its minimum zoom is edited.
        ((CheckBox) wpn.findViewById(R.id.wpn_calibrated_zoom_ffp_cb)).performClick();
        // The FFP box is ticked before the minimum zoom is typed. After the tab change, the
        // calibrated zoom is still expected to be 0, which is the value this test checks for FFP.
        type(wpn, R.id.wpn_sight_zoom_min, "3");
        // Leaving the weapon tab for tab 3 is what writes the typed edits to the database.
        main.get().getTabHost().setCurrentTab(3);
        idle();
        assertEquals(25.4, db().getWpnRuntimeDao().queryForId(axmc.getId()).getBarrelTwist(true), 1e-6);
        assertEquals(0, db().getWpnRuntimeDao().queryForId(axmc.getId()).getCalibratedZoom(), 0);
        assertEquals(900, db().getAmmoRuntimeDao().queryForId(BallisticSettings.getAmmoDbId(wpn)).getVelocity(true), 1e-3);
        // The test returns to the weapon tab so that the selection and menu steps act on it.
        main.get().getTabHost().setCurrentTab(2);
        idle();

        // Selecting the other weapon.
        ((Spinner) wpn.findViewById(R.id.spinnerWeapon)).setSelection(1);
        // Idling lets the spinner's selection be stored, which changes the stored weapon id.
        idle();
        assertNotEquals(axmc.getId(), BallisticSettings.getWeaponDbId(wpn));

        // Delete asks first; "no" keeps it, "yes" deletes. The last one cannot be deleted.
        menu(wpn, R.id.ic_menu_delete_wpn_ammo, R.id.ic_menu_delete_wpn);
        // The negative answer keeps both weapons. The positive answer that follows deletes one.
        answer(R.id.info_negative_button, null);
        assertEquals(2, db().getWpnRuntimeDao().queryForAll().size());
        menu(wpn, R.id.ic_menu_delete_wpn_ammo, R.id.ic_menu_delete_wpn);
        answer(R.id.info_positive_button, null);
        assertEquals(1, db().getWpnRuntimeDao().queryForAll().size());
        menu(wpn, R.id.ic_menu_delete_wpn_ammo, R.id.ic_menu_delete_wpn);
        // With only one weapon left, the delete dialog shows its single-button layout, and
        // continue closes it without deleting anything.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.info_one_button_layout).getVisibility());
        answer(R.id.info_continue_button, null);
        assertEquals(1, db().getWpnRuntimeDao().queryForAll().size());

        // Export all: one CSV line each, shared as a file.
        menu(wpn, R.id.ic_menu_export_wpn_ammo, R.id.ic_menu_export_all);
        // The export starts a send intent whose stream extra is a file URI, so the file is read
        // straight from that path.
        Intent share = shadowOf(wpn).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File file = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String csv = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // One weapon and two ammo records give three lines, with the weapon line first.
        assertEquals(3, csv.split("\n").length);
        assertTrue(csv, csv.startsWith("WPN|AXMC|"));
        // Read back as the import reads it, the FFP scope is still FFP.
        Weapon imported = new Weapon();
        // generateFromCsv returns true when it accepts the line, and the FFP setting must come
        // back as calibrated zoom 0.
        assertTrue(imported.generateFromCsv(csv.split("\n")[0]));
        assertEquals(0, imported.getCalibratedZoom(), 0);
    }

    /**
     * This reads the shown value text of the ItemValueLabelView with the given id.
     */
    private static String shown(Activity a, int view) {
        return ((si.telvanor.ballistic.views.ItemValueLabelView) a.findViewById(view)).getValue();
    }

    @Test
    public void atmosphereIsKeptAndUsedAndGpsWritesThePosition() throws Exception {
        // Tab index 1 is the atmosphere tab.
        AtmActivity atm = tab(1);
        type(atm, R.id.iv_temperature, "30");
        type(atm, R.id.iv_pressure, "720");
        type(atm, R.id.iv_humidity, "40");
        type(atm, R.id.iv_altitude, "500");
        type(atm, R.id.iv_wind_speed, "18");
        type(atm, R.id.iv_wind_angle, "270");
        // After the switch to the Calc tab, the typed values are read back from settings. Pressure
        // is compared in the unit the settings name, and altitude is allowed to be off by 0.5.
        CalcActivity calc = tab(0);
        Atmosphere kept = Atmosphere.loadFromSettings(calc);
        assertEquals(30, kept.getTemperature(true), 0.01);
        assertEquals(720, kept.getPressure(UnitsSettings.getPressureUnit(calc)), 0.01);
        assertEquals(40, kept.getHumidity(), 0.01);
        assertEquals(500, kept.getAltitude(true), 0.5);
        assertEquals(270, kept.getWindDir(), 0.01);
        // The typed wind speed appears on the Calc tab's wind parameter view.
        assertEquals(18, ((BallisticParameterView) calc.findViewById(R.id.windparameter)).getValue());
        // On returning to the atmosphere tab, it shows the stored temperature again.
        tab(1);
        assertEquals("30", shown(atm, R.id.iv_temperature));

        // The standard atmosphere at 500 m sets the pressure to 716.0 mmHg (the default unit).
        ((CheckBox) atm.findViewById(R.id.cb_stdWeatherAtAlt)).setChecked(true);
        // The shown text is parsed and compared within 0.1.
        assertEquals(716.0, Double.parseDouble(shown(atm, R.id.iv_pressure)), 0.1);

        // Live location: a GPS fix writes latitude, longitude and altitude (in feet) and shows them.
        shadowOf(atm.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((CheckBox) atm.findViewById(R.id.cb_ls)).setChecked(true);
        // The permission is granted and live location is switched on before the fix arrives. The
        // fix's time is set to now.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.05);
        fix.setLongitude(14.51);
        fix.setAltitude(300);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered through the shadow of the main activity's LocationManager.
        shadowOf((LocationManager) main.get().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(46.05, BallisticSettings.getLatitude(atm), 1e-4);
        assertEquals(14.51, BallisticSettings.getLongitude(atm), 1e-4);
        // 300 m is 300 / 0.3048 = 984.25 ft, which is stored as the integer 984. The view still
        // shows 300.
        assertEquals(984, BallisticSettings.getAltitude(atm));
        assertEquals("300", shown(atm, R.id.iv_altitude));
        assertEquals("46.05", shown(atm, R.id.iv_latitude));
        // After a fix, the update label no longer shows the no-update text.
        assertNotEquals(atm.getString(R.string.no_update), ((android.widget.TextView) atm.findViewById(R.id.tv_updated_at)).getText().toString());
    }
}
