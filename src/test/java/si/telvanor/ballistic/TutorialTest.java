/*
 * Checks the first-run tutorial overlay on the Calc tab. It opens on page 1, and each click on its
 * button moves to the next page's title. The last click closes it and returns the orientation to
 * sensor, and a later start shows no overlay. shows searches a view tree depth-first for a
 * TextView with exactly the given text.
 */
package si.telvanor.ballistic;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.a.a.a.i;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import si.telvanor.ballistic.lite.R;

public class TutorialTest extends AppBase {

    /**
     * The search is depth-first and returns true at the first TextView whose text equals the given
     * one.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++)
                if (shows(((ViewGroup) view).getChildAt(k), text))
                    return true;
        return false;
    }

    @Test
    public void firstOpenWalksThePagesInOrderAndTheNextStartShowsNone() {
        CalcActivity calc = tab(0);
        // The button is found through the decor view, and its parent is the overlay searched for
        // page titles.
        Button next = calc.getWindow().getDecorView().findViewById(R.id.showcase_button);
        View overlay = (View) next.getParent();
        // The showcase field is read by reflection, and its a() result is expected to turn from
        // false to true once the close click is done.
        i showcase = ReflectionHelpers.getField(calc, "showcase");
        assertFalse(showcase.a());
        // Orientation stays locked to no-sensor while the tutorial shows.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, calc.getRequestedOrientation());
        assertTrue(shows(overlay, calc.getString(R.string.sc_page1_title)));

        // Pages as showShowcaseStep gives them: 7 comes before 6.
        int[] titles = {R.string.sc_page2_title, R.string.sc_page3_title, R.string.sc_page4_title,
                R.string.sc_page5_title, R.string.sc_page7_title, R.string.sc_page6_title,
                R.string.sc_page8_title, R.string.sc_page9_title, R.string.sc_page10_title};
        for (int title : titles) {
            next.performClick();
            assertTrue(calc.getString(title), shows(overlay, calc.getString(title)));
        }
        // After page 10 the button shows the close text.
        assertEquals(calc.getString(R.string.sc_close), next.getText().toString());
        next.performClick();
        assertTrue(showcase.a());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, calc.getRequestedOrientation());

        // The activity is destroyed and started again. This time there is no overlay button, and
        // the orientation is already sensor.
        main.pause().stop().destroy();
        main = null;
        calc = tab(0);
        assertNull(calc.getWindow().getDecorView().findViewById(R.id.showcase_button));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, calc.getRequestedOrientation());
    }
}
