/*
 * Checks the truing dialog's velocity correction against the ballistic calculator. From an entered
 * impact offset at 500 yards, the dialog searches for a velocity adjustment. The test then runs
 * the calculator with that adjustment and checks that the 500-yard elevation moves by about the
 * entered amount. Before each test, the stored weapon and ammo and the atmosphere from settings
 * are loaded in imperial units, with a plain activity as the context.
 */
package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.ballistic.calc.BallisticCalculator;
import si.telvanor.ballistic.dialogs.TruingDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.Weapon;

@RunWith(RobolectricTestRunner.class)
public class TruingDialogTest {

    /**
     * The calculator is built for the load and initialized, then computes up to the given range.
     * The method returns the elevation of the row looked up by that range.
     */
    private static double elevation(Ammo ammo, Weapon weapon, Atmosphere atm, int yards) {
        BallisticCalculator calc = new BallisticCalculator(ammo, weapon, atm);
        calc.initialize();
        calc.calculate(0, yards, true, true, true, 0, 45);
        return calc.getSolution().getRow(yards).getElevation();
    }

    /** The dialog as the calc screen builds it from the stored load, after Calculate with the entered value. */
    private TruingDialog calculate(String entered) throws InterruptedException {
        // The dialog is given a clone of the ammo, while shift compares against the ammo field.
        TruingDialog dialog = new TruingDialog(calc, ammo.clone(), weapon, atm, 0, new Distance(500, DistanceUnit.YARD), 0);
        dialog.show();
        // The 500-yard distance is shown as "500 yr".
        assertEquals("500 yr", ((TextView) dialog.findViewById(R.id.truing_range_value)).getText().toString());
        ((EditText) dialog.findViewById(R.id.truing_truing_value)).setText(entered);
        dialog.findViewById(R.id.truing_calculate_button).performClick();
        TextView result = (TextView) dialog.findViewById(R.id.truing_adjustment_value);
        // The result starts with "0 " until the search finishes, so the loop sleeps 50 ms and
        // idles, up to 600 times (about 30 s). An "ERROR" result ends the wait at once.
        for (int i = 0; i < 600 && result.getText().toString().startsWith("0 "); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    private Activity calc;
    private Ammo ammo;
    private Weapon weapon;
    private Atmosphere atm;

    /** The stored load from the database, in imperial units. */
    @Before
    public void load() {
        calc = Robolectric.buildActivity(Activity.class).setup().get();
        // The unit is stored before the atmosphere is loaded below, so the settings are read as
        // imperial.
        PreferenceManager.getDefaultSharedPreferences(calc).edit().putString("measurment_unit", "Imperial").commit();
        // The helper is taken and released around the two queries. Record 1 of each table is the
        // stored load.
        DbHelper db = OpenHelperManager.getHelper(calc, DbHelper.class);
        ammo = db.getAmmoRuntimeDao().queryForId(1);
        weapon = db.getWpnRuntimeDao().queryForId(1);
        OpenHelperManager.releaseHelper();
        atm = Atmosphere.loadFromSettings(calc);
    }

    /**
     * Returns the 500-yard elevation of the load with its velocity raised by the adjustment, minus
     * that of the stored load. For an entry of 5, the adjustment found should give about 5.
     */
    private double shift(double adjustment) {
        Ammo trued = ammo.clone();
        trued.setVelocity(ammo.getVelocity(false) + adjustment, false);
        return elevation(trued, weapon, atm, 500) - elevation(ammo, weapon, atm, 500);
    }

    /** Impact 5 in above the computed one at 500 yd: the dialog finds the faster load that puts it there. */
    @Test
    public void observedDropGivesVelocityCorrection() throws Exception {
        TruingDialog dialog = calculate("5");
        double found = dialog.adjustment;
        // The text shows the adjustment rounded to whole ft/s, so 23.6 shows as "24 ft/s".
        assertEquals(String.format("%d ft/s", Math.round(found)),
                ((TextView) dialog.findViewById(R.id.truing_adjustment_value)).getText().toString());
        // A higher impact needs a faster load, so the adjustment is positive.
        assertTrue(found > 0);
        assertEquals(5.0, shift(found), 0.5);
        dialog.findViewById(R.id.truing_adjust_button).performClick();
        // Adjust sets adjusted and closes the dialog.
        assertTrue(dialog.adjusted && !dialog.isShowing());
    }

    /** A lower impact searches downwards; an empty entry gives no correction. */
    @Test
    public void lowerImpactAndEmptyEntry() throws Exception {
        TruingDialog dialog = calculate("-5");
        assertEquals(-5.0, shift(dialog.adjustment), 0.5);
        dialog = calculate("");
        // An empty entry shows "ERROR" and leaves the adjustment at 0.
        assertEquals("ERROR", ((TextView) dialog.findViewById(R.id.truing_adjustment_value)).getText().toString());
        assertEquals(0.0, dialog.adjustment, 0.0);
    }
}
