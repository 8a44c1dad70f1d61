package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.Locale;

import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.settings.DisplaySettings;
import si.telvanor.ballistic.settings.LrfSettings;
import si.telvanor.ballistic.settings.SettingsList;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.utils.ProcessPhoenix;
import si.telvanor.lrf.model.Measurement;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the list preference under the key on its screen, then the entry with the given value. */
    private static void choose(PreferenceActivity screen, String key, String value) {
        ListPreference pref = (ListPreference) screen.findPreference(key);
        int pos = 0;
        while (screen.getPreferenceScreen().getRootAdapter().getItem(pos) != pref)
            pos++;
        screen.getListView().performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        int index = pref.findIndexOfValue(value);
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each of the seven list items opens its screen; a unit choice there reaches UnitsSettings. */
    @Test
    public void listOpensEachScreenAndUnitsReachReader() throws Exception {
        SettingsList list = Robolectric.buildActivity(SettingsList.class).setup().get();
        ListView lv = list.getListView();
        PreferenceActivity units = null;
        for (int i = 0; i < 7; i++) {
            lv.performItemClick(null, i, i);
            Intent next = shadowOf(list).getNextStartedActivity();
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(cls, next).setup().get();
            assertTrue(cls.getSimpleName(), screen.getPreferenceScreen().getPreferenceCount() > 0);
            if (i == 0)
                units = screen;
        }
        assertTrue(UnitsSettings.isMetric(list));
        choose(units, "measurment_unit", "Imperial");
        assertFalse(UnitsSettings.isMetric(list));
        assertEquals("Imperial", units.findPreference("measurment_unit").getSummary());
    }

    /** A rangefinder reading that comes while the LRF screen is paused is left unshown, without a crash. */
    @Test
    public void lrfReadingWhilePausedIsIgnored() {
        LrfSettings lrf = Robolectric.buildActivity(LrfSettings.class).setup().pause().get();
        lrf.onMeasurement(null, new Measurement());
    }

    /** Another language asks for a restart, which relays the launcher through ProcessPhoenix. */
    @Test
    public void languageChangeRestartsInNewLocale() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DisplaySettings display = Robolectric.buildActivity(DisplaySettings.class).setup().get();
        choose(display, "language", "it");
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());

        // The restart ends the process; that exit is stopped here so that the test goes on.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(display.isFinishing());
        Intent relay = shadowOf(display).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), relay.getComponent().getClassName());
        Intent launch = relay.getParcelableExtra("phoenix_restart_intent");
        assertEquals(MainActivityLite.class.getName(), launch.getComponent().getClassName());

        // The new process starts in the chosen language.
        ((BallisticApplication) app).onCreate();
        assertEquals("it", Locale.getDefault().getLanguage());
        assertEquals("it", app.getResources().getConfiguration().locale.getLanguage());
    }
}
