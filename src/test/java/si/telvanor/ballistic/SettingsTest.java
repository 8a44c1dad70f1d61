/*
 * Drives the settings screens through Robolectric as a user would and reads the results back
 * through the settings classes' static readers. Each screen is built as an activity, its
 * preferences are tapped by their position in the screen's adapter, and list entries are picked in
 * the dialogs that open. The choose and tap helpers idle the main looper around each click, so
 * dialogs and preference listeners have run before the next step. The tests cover the seven-item
 * list and the units choice, a rangefinder reading while paused, the LRF port dialog and its
 * recycled rows, and a language change that restarts through ProcessPhoenix.
 */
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
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Locale;

import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.DisplaySettings;
import si.telvanor.ballistic.settings.LrfSettings;
import si.telvanor.ballistic.settings.SettingsList;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.settings.preference.DynamicListPreference;
import si.telvanor.ballistic.settings.preference.DynamicListPreference.KeyValuePair;
import si.telvanor.ballistic.utils.ProcessPhoenix;
import si.telvanor.lrf.model.Measurement;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the list preference under the key on its screen, then the entry with the given value. */
    private static void choose(PreferenceActivity screen, String key, String value) {
        // The cast needs the key to name a ListPreference that is on this screen, because tap
        // below searches the screen for it.
        ListPreference pref = (ListPreference) screen.findPreference(key);
        tap(screen, pref);
        // findIndexOfValue matches against entry values, not the shown labels, and gives -1 for a
        // value that is not among them. The value must therefore be one of the entry values, such
        // as "Imperial" for measurment_unit.
        int index = pref.findIndexOfValue(value);
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, index, index);
        // Idling here lets the click's listeners and the dialog's dismissal run before the caller
        // reads the stored value or the summary.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference on its screen. */
    private static void tap(PreferenceActivity screen, Preference pref) {
        // Pending main-looper work, such as a preference just added to the screen, runs before the
        // adapter is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The position is found by identity in the root adapter, which counts categories as well
        // as preferences, so the preference must be on this screen.
        int pos = 0;
        while (screen.getPreferenceScreen().getRootAdapter().getItem(pos) != pref)
            pos++;
        // A click on the screen's list at that position goes through the preference's own click
        // handling, which opens the dialog for dialog preferences.
        screen.getListView().performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each of the seven list items opens its screen; a unit choice there reaches UnitsSettings. */
    @Test
    public void listOpensEachScreenAndUnitsReachReader() throws Exception {
        // setup() carries the activity through create, start and resume, so its list view is
        // filled before the clicks.
        SettingsList list = Robolectric.buildActivity(SettingsList.class).setup().get();
        ListView lv = list.getListView();
        PreferenceActivity units = null;
        for (int i = 0; i < 7; i++) {
            // Each item is expected to start one activity. getNextStartedActivity takes that
            // intent off the queue, so each loop pass reads the intent of its own item.
            lv.performItemClick(null, i, i);
            Intent next = shadowOf(list).getNextStartedActivity();
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric does not launch the started activity itself, so it is built here from
            // the intent. The cast requires every screen to be a PreferenceActivity with at least
            // one preference.
            PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(cls, next).setup().get();
            assertTrue(cls.getSimpleName(), screen.getPreferenceScreen().getPreferenceCount() > 0);
            // Item 0 is the units screen, which is kept so its unit can be changed after the loop.
            if (i == 0)
                units = screen;
        }
        // Metric holds before any choice. The reader is given the list activity as its context and
        // still sees the units screen's write, so both read the same default preferences.
        assertTrue(UnitsSettings.isMetric(list));
        choose(units, "measurment_unit", "Imperial");
        assertFalse(UnitsSettings.isMetric(list));
        // The summary follows the chosen entry, which shows that the preference's change handling
        // ran.
        assertEquals("Imperial", units.findPreference("measurment_unit").getSummary());
    }

    /** A rangefinder reading that comes while the LRF screen is paused is left unshown, without a crash. */
    @Test
    public void lrfReadingWhilePausedIsIgnored() {
        // pause() leaves the screen paused before the reading arrives. The test passes if
        // onMeasurement returns without throwing, even with a null first argument.
        LrfSettings lrf = Robolectric.buildActivity(LrfSettings.class).setup().pause().get();
        lrf.onMeasurement(null, new Measurement());
    }

    /** A port dialog opens before its list is set; a row the list hands back for another position shows that position's port. */
    @Test
    public void lrfPortDialogOpensWithoutAListAndRecycledRowsShowTheirOwnPort() {
        // commit writes synchronously, so the rangefinder type is stored before the LRF screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lrf_type", "newcon_1_0").commit();
        LrfSettings lrf = Robolectric.buildActivity(LrfSettings.class).setup().get();
        // The preference is built with a null attribute set and is never given a list, to check
        // that its dialog still opens.
        DynamicListPreference unset = new DynamicListPreference(lrf, null);
        lrf.getPreferenceScreen().addPreference(unset);
        tap(lrf, unset);
        assertTrue(unset.getDialog().isShowing());
        unset.getDialog().dismiss();

        DynamicListPreference port = (DynamicListPreference) lrf.findPreference("lrf_port");
        ArrayList<KeyValuePair<String, String>> ports = new ArrayList<>();
        // There are two entries, each using its device path as both key and value.
        for (String path : new String[] {"/dev/ttyS0", "/dev/ttyS1"})
            ports.add(port.new KeyValuePair<>(path, path));
        port.setList(ports);
        tap(lrf, port);
        // The dialog's list view is read from the private field listView.
        ListView list = ReflectionHelpers.getField(port, "listView");
        // Row 0 is built first and then passed back as the convertView for position 1, as a
        // ListView does when it recycles rows. The returned row must show ttyS1 and not the ttyS0
        // left over from row 0.
        View row1 = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("/dev/ttyS1", ((TextView) row1.findViewById(R.id.text1)).getText().toString());
        // Clicking the row itself picks that port, and idling lets the choice be stored before
        // getPort reads it.
        row1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/dev/ttyS1", LrfSettings.getPort(lrf));
    }

    /** Another language asks for a restart, which relays the launcher through ProcessPhoenix. */
    @Test
    public void languageChangeRestartsInNewLocale() throws Exception {
        // The application is kept so that its onCreate can be run again afterwards.
        Application app = RuntimeEnvironment.getApplication();
        DisplaySettings display = Robolectric.buildActivity(DisplaySettings.class).setup().get();
        choose(display, "language", "it");
        // Choosing a different language shows a restart confirmation, which becomes the latest
        // dialog.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());

        // The restart ends the process; that exit is stopped here so that the test goes on.
        SecurityManager old = System.getSecurityManager();
        // The replacement manager allows every permission but turns an exit into a
        // SecurityException that carries the status. A System.exit call in the restart therefore
        // ends the click's work instead of the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        // An exit reached during the click or the idle lands in the catch and must have status 0.
        // The finally block puts the old manager back whether or not it was reached.
        try {
            restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // By this point the activity is finishing and has started the relay, which holds its
        // target under the phoenix_restart_intent extra.
        assertTrue(display.isFinishing());
        Intent relay = shadowOf(display).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), relay.getComponent().getClassName());
        Intent launch = relay.getParcelableExtra("phoenix_restart_intent");
        assertEquals(MainActivityLite.class.getName(), launch.getComponent().getClassName());

        // The new process starts in the chosen language.
        ((BallisticApplication) app).onCreate();
        // Running the application's onCreate again, as a new process would, must set both the JVM
        // default locale and the resources' configuration to the stored language.
        assertEquals("it", Locale.getDefault().getLanguage());
        assertEquals("it", app.getResources().getConfiguration().locale.getLanguage());
    }
}
