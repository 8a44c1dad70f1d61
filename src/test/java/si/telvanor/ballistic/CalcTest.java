/*
 * Drives the Calc tab of the lite app the way a user would: values are set through the label
 * dialogs and the "+" buttons, and each change is checked on the compass, whose private fields are
 * read by reflection. Every edit ends with settle(), because the solution comes from the tab's
 * watcher thread and not from the click itself. Further tests check the compass's symmetric
 * pinning of large misses, the solution table that the tab's menu opens together with its HTML
 * export, and the truing dialog's metric input, which is checked against BallisticCalculator
 * solutions computed here.
 */
package si.telvanor.ballistic;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.ballistic.calc.BallisticCalculator;
import si.telvanor.ballistic.dialogs.TruingDialog;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.Shot;
import si.telvanor.ballistic.sqllite.Weapon;
import si.telvanor.ballistic.views.BallisticParameterView;
import si.telvanor.ballistic.views.CompassView;

public class CalcTest extends AppBase {

    /**
     * Assigned by each test from tab(0); every helper reads it.
     */
    private CalcActivity calc;

    /** The compass's elevation (up/down) and windage (left/right) values with their letters. */
    private String[] compass() {
        View c = calc.findViewById(R.id.compassView);
        // Value and letter are joined as they are shown, e.g. elevation "14" with "U" gives "14U".
        return new String[]{ReflectionHelpers.getField(c, "elevationValue") + "" + ReflectionHelpers.getField(c, "elevationUnit"),
                ReflectionHelpers.getField(c, "windageValue") + "" + ReflectionHelpers.getField(c, "windageUnit")};
    }

    private int elevationClicks() {
        String e = compass()[0];
        // Only an upward value with a whole number of clicks parses: "14U" gives 14; a downward or
        // decimal value fails the assertion instead.
        assertTrue(e, e.endsWith("U"));
        return Integer.parseInt(e.substring(0, e.length() - 1));
    }

    private void edit(int label, int field, String value) throws Exception {
        // The label opens its input dialog; being the latest dialog is how it is found.
        calc.findViewById(label).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(field)).setText(value);
        // The add button applies the typed value; idle() runs the UI work it posts, and settle()
        // waits until the watcher thread has solved again.
        d.findViewById(R.id.add_button).performClick();
        idle();
        settle();
    }

    private void press(int button) {
        View b = calc.findViewById(button);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP with the same timestamp and an idle() between them; the test expects this
        // pair to step the value by exactly one.
        calc.onTouch(b, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        calc.onTouch(b, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private int value(int id) {
        return ((BallisticParameterView) calc.findViewById(id)).getValue();
    }

    @Test
    public void inputsChangeTheSolutionShownInClicksOrScopeUnitsAndLogShotStoresIt() throws Exception {
        // Wind from the right (90°), still calm.
        BallisticSettings.setWindAngle(org.robolectric.RuntimeEnvironment.getApplication(), 90);
        calc = tab(0);
        settle();
        // Defaults: .308 from a MOA scope with 1/4 clicks, 274 m (300 yd), no wind: about 3.6 MOA up.
        assertEquals("14U", compass()[0]);
        // Kept as the baseline for comparing elevation at longer ranges.
        int e300 = elevationClicks();

        // Range from the reticle: 170 cm over 4 mils is 425 m, which needs more elevation.
        edit(R.id.buttonRangeLabel, R.id.mils_value, "4");
        // 1.70 m × 1000 / 4 mils = 425; the view holds whole units.
        assertEquals(425, value(R.id.rangeparameter));
        int e425 = elevationClicks();
        assertTrue(e425 > e300);

        // Slope from the cosine reading: 866 is cos 30°; shooting uphill needs less elevation.
        edit(R.id.buttonSlopeLabel, R.id.cos_value, "866");
        // acos(0.866) ≈ 30°, stored as whole degrees.
        assertEquals(30, value(R.id.slopeparameter));
        assertTrue(elevationClicks() < e425);

        // A crosswind moves the windage, in clicks with the left/right letters.
        String w0 = compass()[1];
        edit(R.id.buttonWindLabel, R.id.set_value_value, "20");
        assertEquals(20, value(R.id.windparameter));
        assertNotEquals(w0, compass()[1]);
        // Windage is a whole number of clicks with L or R, never a bare number.
        assertTrue(compass()[1].matches("\\d+[LR]"));

        // The "+" buttons step range and wind up by one while held.
        press(R.id.buttonRangeRight);
        // One press moves 425 to 426.
        assertEquals(426, value(R.id.rangeparameter));
        press(R.id.buttonWindRight);
        assertEquals(21, value(R.id.windparameter));

        // The zoom picker (its first entry is the scope's 1X minimum) and the heading button.
        calc.findViewById(R.id.buttonZoomLabel).performClick();
        AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the lowest zoom; the button shows it with one decimal, "1.0X".
        zoom.getListView().performItemClick(null, 0, 0);
        assertEquals("1.0X", ((Button) calc.findViewById(R.id.buttonZoomLabel)).getText().toString());
        calc.findViewById(R.id.hdgButton).performClick();
        assertEquals("NE", ((Button) calc.findViewById(R.id.hdgButton)).getText().toString());
        // The heading is stored in settings as well as shown on the button: one click gives NE and
        // 45.
        assertEquals(45, BallisticSettings.getHeading(calc));

        // Log shot stores the corrections as shown: the up/down clicks as elevation.
        settle();
        String[] shown = compass();
        calc.findViewById(R.id.logButton).performClick();
        // The first stored shot, since this test logs only one.
        Shot shot = db().getShotRuntimeDao().queryForAll().get(0);
        assertEquals(shown[0], shot.getElevationClicks());
        assertEquals(shown[1], shot.getWindageClicks());
        // Within 0.5 of 426, the range stepped up above.
        assertEquals(426, shot.getRange(true), 0.5);
        // Although the compass shows the correction as up ("U"), the test expects its elevation
        // correction read with false to be negative.
        assertTrue(shot.getCorrectionElevation(false) < 0);

        // Shown in the scope's units (MOA, one decimal) instead of clicks.
        PreferenceManager.getDefaultSharedPreferences(calc).edit().putString("display_result_unit", "1").commit();
        main.pause().resume();
        settle();
        // In scope units the elevation has exactly one decimal before the letter, e.g. "3.6U".
        assertTrue(compass()[0], compass()[0].matches("\\d+\\.\\dU"));
    }

    /** The compass pins a miss that lies past its reticle at the same distance on either side. */
    @Test
    public void compassPinsLargeOffsetsAlikeOnBothSides() throws Exception {
        calc = tab(0);
        settle();
        CompassView c = calc.findViewById(R.id.compassView);
        // Filled in the order windage +500, elevation +500, windage −500, elevation −500, so index
        // 0 pairs with 2 and index 1 with 3.
        double[] miss = new double[4];
        int i = 0;
        for (double far : new double[] {500, -500}) {
            // Only one offset argument is non-zero per call, so each miss is measured along a
            // single axis.
            c.setMissCircle(300, far, 0, 1, false);
            miss[i++] = c.getWindageMiss(false);
            c.setMissCircle(300, 0, far, 1, false);
            miss[i++] = c.getElevationMiss(false);
        }
        // The pinned offsets must be equal in size and opposite in sign, within 0.01.
        assertEquals(miss[0], -miss[2], 0.01);
        assertEquals(miss[1], -miss[3], 0.01);
    }

    private static String row(android.widget.TableLayout table, int i) {
        // Joins the bracketed texts of row i, e.g. "[100] ".
        return AppRunner.texts(table.getChildAt(i));
    }

    @Test
    public void solutionTableHasTheRowsAndColumnsOfItsSettingsAndIsSharedAsHtml() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // 100 to 300 m in 50 m steps gives 100, 150, 200, 250, 300: five rows; "2|0" picks the
        // columns, which the header check below expects as elevation clicks, then velocity.
        prefs.edit().putString("st_min_range", "100").putString("st_max_range", "300").putString("st_step_size", "50")
                .putString("solution_table_columns", "2|0").commit();
        calc = tab(0);
        settle();
        TabsTest.menu(calc, R.id.ic_menu_open_st);
        // Robolectric only records the started intent, so the table activity is built from it by
        // hand.
        android.content.Intent open = org.robolectric.Shadows.shadowOf(calc).getNextStartedActivity();
        SolutionTableActivity st = org.robolectric.Robolectric.buildActivity(SolutionTableActivity.class, open).setup().get();
        assertEquals("REMINGTON 700", ((TextView) st.findViewById(R.id.tv_wpn_sys)).getText().toString());

        android.widget.TableLayout ranges = st.findViewById(R.id.frozenTable);
        android.widget.TableLayout content = st.findViewById(R.id.contentTable);
        assertEquals(5, ranges.getChildCount());
        assertEquals("[100] ", row(ranges, 0));
        assertEquals("[300] ", row(ranges, 4));
        // Columns as chosen: elevation clicks, then velocity; at 274 m the Calc tab shows 14U, so 300 m needs more.
        assertEquals("[elevation\n(Clicks)] [velocity\n(m/s)] ", row((android.widget.TableLayout) st.findViewById(R.id.contentTableHeader), 0));
        // Splits e.g. "[16U] [712.3] " into "[16U" and "712.3"; the trailing empty piece is
        // dropped by split.
        String[] at300 = row(content, 4).split("\\] ?\\[?");
        // Strips the leading bracket and the letter: "[16U" gives 16.
        int clicks = Integer.parseInt(at300[0].substring(1, at300[0].length() - 1));
        // 300 m is beyond 274 m, which shows 14 clicks, so between 15 and 19 clicks are expected.
        assertTrue(row(content, 4), at300[0].endsWith("U") && clicks > 14 && clicks < 20);
        // Velocity at the last row (300 m) must be below that at the first (100 m).
        assertTrue(Double.parseDouble(at300[1]) < Double.parseDouble(row(content, 0).split("\\] ?\\[?")[1]));

        TabsTest.menu(st, R.id.ic_menu_export_st);
        android.content.Intent share = org.robolectric.Shadows.shadowOf(st).getNextStartedActivity();
        assertEquals("text/html", share.getType());
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(
                ((android.net.Uri) share.getParcelableExtra(android.content.Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
        // The exported page must contain a table and the 300 m elevation text, such as "16U".
        assertTrue(html, html.contains("<table") && html.contains(at300[0].substring(1)));
    }

    private static double elevationIn(Ammo ammo, Weapon weapon, Atmosphere atm, int yards) {
        // A fresh calculator per call, so the two solutions compared below share no state.
        BallisticCalculator c = new BallisticCalculator(ammo, weapon, atm);
        c.initialize();
        c.calculate(0, yards, true, true, true, 0, 45);
        // The elevation is taken from the solution's row at the requested yardage.
        return c.getSolution().getRow(yards).getElevation();
    }

    /** In metric units the observed offset is entered in centimetres; the correction found puts the impact that far up. */
    @Test
    public void truingInMetricTakesCentimetres() throws Exception {
        // A plain activity that gives the dialog a window and context.
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Ammo ammo = db().getAmmoRuntimeDao().queryForId(1);
        Weapon weapon = db().getWpnRuntimeDao().queryForId(1);
        Atmosphere atm = Atmosphere.loadFromSettings(a);
        // The dialog gets its own clone of the ammunition, while the original is kept for the
        // baseline solution.
        TruingDialog dialog = new TruingDialog(a, ammo.clone(), weapon, atm, 0, new Distance(500, DistanceUnit.METER), 0);
        dialog.show();
        // The title confirms the offset is asked for in centimetres.
        assertEquals(a.getString(R.string.truing_truing_cm), ((TextView) dialog.findViewById(R.id.truing_truing_title)).getText().toString());
        ((TextView) dialog.findViewById(R.id.truing_truing_value)).setText("5");
        dialog.findViewById(R.id.truing_calculate_button).performClick();
        // Polls for at most 600 × 50 ms = 30 s until the dialog reports a non-zero velocity
        // adjustment; idle() delivers its posted result.
        for (int i = 0; i < 600 && dialog.adjustment == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        Ammo trued = ammo.clone();
        trued.setVelocity(ammo.getVelocity(true) + dialog.adjustment, true);
        // 500 m ≈ 547 yd; a 5 cm offset is 5 / 2.54 ≈ 1.97, which the difference in elevation must
        // match within 0.5.
        assertEquals(5 / 2.54, elevationIn(trued, weapon, atm, 547) - elevationIn(ammo, weapon, atm, 547), 0.5);
    }
}
