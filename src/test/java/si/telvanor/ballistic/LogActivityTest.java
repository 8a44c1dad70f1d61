package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.BallisticLog;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.LogAmmo;
import si.telvanor.ballistic.sqllite.LogWeapon;
import si.telvanor.ballistic.sqllite.Shot;

/** Log tab: stored shots listed and grouped by name, range or date; delete one; share them. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private static final long DAY = 24L * 3600 * 1000;

    /** Stores a shot the way CalcActivity.logShot does, with the seeded weapon and ammunition. */
    private static void logShot(DbHelper h, String name, long date, double rangeYd) {
        BallisticLog log = new BallisticLog();
        log.setName(name);
        log.setDate(date);
        LogAmmo ammo = new LogAmmo(h.getAmmoRuntimeDao().queryForAll().get(0));
        h.getLogAmmoRuntimeDao().create(ammo);
        LogWeapon wpn = new LogWeapon(h.getWpnRuntimeDao().queryForAll().get(0));
        h.getLogWpnRuntimeDao().create(wpn);
        Atmosphere atm = new Atmosphere();
        h.getAtmRuntimeDao().create(atm);
        // 2 in right and 10 in up (negative elevation is up), no miss
        Shot shot = new Shot(45, 15, 300, rangeYd, 0, "N", 2.0, -10.0, "1R", "7U", 0, 0, false);
        h.getShotRuntimeDao().create(shot);
        log.setAtm(atm);
        log.setAmmo(ammo);
        log.setWeapon(wpn);
        log.setShot(shot);
        h.getLogRuntimeDao().create(log);
    }

    /** Lets FillLogTask (an AsyncTask) finish and post its adapter. */
    private static ListAdapter awaitGroups(ListView lv, ListAdapter old) throws InterruptedException {
        for (int i = 0; i < 250 && lv.getAdapter() == old; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lv.getAdapter();
    }

    private static String groups(ListAdapter ad) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) b.append(ad.getItem(i)).append(';');
        return b.toString();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    private static Dialog menu(LogActivity act) {
        act.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listGroupDeleteShare() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long day1 = 20000 * DAY + 12 * 3600 * 1000;
        DbHelper h = OpenHelperManager.getHelper(ctx, DbHelper.class);
        logShot(h, "Rem/308", day1, 150);
        logShot(h, "Alpha/223", day1 + DAY, 550);
        logShot(h, "Rem/308", day1 + DAY + 60000, 120);
        OpenHelperManager.releaseHelper();

        // Group by name (setting 1): groups in name order
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("group_logs", "1").commit();
        ActivityController<LogActivity> c = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity act = c.get();
        ListView lv = act.getListView();
        ListAdapter ad = awaitGroups(lv, null);
        assertEquals("Alpha/223;Rem/308;", groups(ad));

        // Opening a group shows its shot in the weapon's clicks: 10 in at 550 yd = 1.74 MOA = 7 clicks up
        layout(lv);
        lv.getChildAt(0).findViewById(R.id.group_title).performClick();
        assertEquals("REMINGTON 700", ((TextView) act.findViewById(R.id.wpn_name)).getText().toString());
        assertEquals("7U", ((TextView) act.findViewById(R.id.tgt_elevation)).getText().toString());
        assertEquals("1R", ((TextView) act.findViewById(R.id.tgt_windage)).getText().toString());

        // Delete the shown log from the menu, confirmed: its row, ammo and weapon go, and so does its group
        Dialog m = menu(act);
        m.findViewById(R.id.ic_menu_delete_logs_parent).performClick();
        m.findViewById(R.id.ic_menu_delete_current_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        h = OpenHelperManager.getHelper(ctx, DbHelper.class);
        assertEquals(2, h.getLogRuntimeDao().queryForAll().size());
        assertEquals(2, h.getLogAmmoRuntimeDao().queryForAll().size());
        assertEquals(2, h.getLogWpnRuntimeDao().queryForAll().size());
        OpenHelperManager.releaseHelper();
        assertEquals("Rem/308;", groups(lv.getAdapter()));

        // Share: the HTML log is written and attached to a send intent
        menu(act).findViewById(R.id.ic_menu_export_logs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        File html = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = new String(Files.readAllBytes(html.toPath()), "UTF-8");
        assertTrue(text.contains("REMINGTON 700"));
        assertEquals(2 * 12, text.split("<td").length - 1); // 2 shots of 12 columns

        // Group by range (setting 2, metric): 137 m and 110 m share one group
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("group_logs", "2").commit();
        c.pause().resume();
        ad = awaitGroups(lv, ad = lv.getAdapter());
        assertEquals("100m - 200m;", groups(ad));

        // Group by date (setting 0): the two remaining shots were on two days
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("group_logs", "0").commit();
        c.pause().resume();
        ad = awaitGroups(lv, ad);
        assertEquals(2, ad.getCount());
        assertEquals(act.dateFormat.format(new java.util.Date(day1)), ad.getItem(0));
    }
}
