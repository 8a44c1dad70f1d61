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
import si.telvanor.ballistic.sqllite.Shot;
import si.telvanor.ballistic.views.BallisticParameterView;

public class CalcTest extends AppBase {

    private CalcActivity calc;

    /** The compass's elevation (up/down) and windage (left/right) values with their letters. */
    private String[] compass() {
        View c = calc.findViewById(R.id.compassView);
        return new String[]{ReflectionHelpers.getField(c, "elevationValue") + "" + ReflectionHelpers.getField(c, "elevationUnit"),
                ReflectionHelpers.getField(c, "windageValue") + "" + ReflectionHelpers.getField(c, "windageUnit")};
    }

    private int elevationClicks() {
        String e = compass()[0];
        assertTrue(e, e.endsWith("U"));
        return Integer.parseInt(e.substring(0, e.length() - 1));
    }

    private void edit(int label, int field, String value) throws Exception {
        calc.findViewById(label).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(field)).setText(value);
        d.findViewById(R.id.add_button).performClick();
        idle();
        settle();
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
        int e300 = elevationClicks();

        // Range from the reticle: 170 cm over 4 mils is 425 m, which needs more elevation.
        edit(R.id.buttonRangeLabel, R.id.mils_value, "4");
        assertEquals(425, value(R.id.rangeparameter));
        int e425 = elevationClicks();
        assertTrue(e425 > e300);

        // Slope from the cosine reading: 866 is cos 30°; shooting uphill needs less elevation.
        edit(R.id.buttonSlopeLabel, R.id.cos_value, "866");
        assertEquals(30, value(R.id.slopeparameter));
        assertTrue(elevationClicks() < e425);

        // A crosswind moves the windage, in clicks with the left/right letters.
        String w0 = compass()[1];
        edit(R.id.buttonWindLabel, R.id.set_value_value, "20");
        assertEquals(20, value(R.id.windparameter));
        assertNotEquals(w0, compass()[1]);
        assertTrue(compass()[1].matches("\\d+[LR]"));

        // The range buttons step it by one while held.
        View up = calc.findViewById(R.id.buttonRangeRight);
        long t = SystemClock.uptimeMillis();
        calc.onTouch(up, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        calc.onTouch(up, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(426, value(R.id.rangeparameter));

        // The zoom picker (its first entry is the scope's 1X minimum) and the heading button.
        calc.findViewById(R.id.buttonZoomLabel).performClick();
        AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
        zoom.getListView().performItemClick(null, 0, 0);
        assertEquals("1.0X", ((Button) calc.findViewById(R.id.buttonZoomLabel)).getText().toString());
        calc.findViewById(R.id.hdgButton).performClick();
        assertEquals("NE", ((Button) calc.findViewById(R.id.hdgButton)).getText().toString());
        assertEquals(45, BallisticSettings.getHeading(calc));

        // Log shot stores the corrections as shown: the up/down clicks as elevation.
        settle();
        String[] shown = compass();
        calc.findViewById(R.id.logButton).performClick();
        Shot shot = db().getShotRuntimeDao().queryForAll().get(0);
        assertEquals(shown[0], shot.getElevationClicks());
        assertEquals(shown[1], shot.getWindageClicks());
        assertEquals(426, shot.getRange(true), 0.5);
        assertTrue(shot.getCorrectionElevation(false) < 0);

        // Shown in the scope's units (MOA, one decimal) instead of clicks.
        PreferenceManager.getDefaultSharedPreferences(calc).edit().putString("display_result_unit", "1").commit();
        main.pause().resume();
        settle();
        assertTrue(compass()[0], compass()[0].matches("\\d+\\.\\dU"));
    }

    @Test
    public void tutorialWalksItsPagesInOrderOnceAndNotAgain() {
        calc = tab(0);
        int[] pages = {R.string.sc_page1_title, R.string.sc_page2_title, R.string.sc_page3_title, R.string.sc_page4_title,
                R.string.sc_page5_title, R.string.sc_page7_title, R.string.sc_page6_title, R.string.sc_page8_title,
                R.string.sc_page9_title, R.string.sc_page10_title};
        View next = calc.getWindow().getDecorView().findViewById(R.id.showcase_button);
        View overlay = (View) next.getParent();
        for (int page : pages) {
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertTrue(AppRunner.texts(overlay), AppRunner.texts(overlay).startsWith("[" + calc.getString(page) + "]"));
            next.performClick();
        }
        assertEquals(View.GONE, overlay.getVisibility());

        main.pause().stop().destroy();
        main = null;
        calc = tab(0);
        assertNull(calc.getWindow().getDecorView().findViewById(R.id.showcase_button));
    }
}
