package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import si.telvanor.ballistic.dialogs.InfoDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.BallisticLog;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.LogAmmo;
import si.telvanor.ballistic.sqllite.LogWeapon;
import si.telvanor.ballistic.sqllite.Shot;
import si.telvanor.ballistic.views.BallisticParameterView;

/** Log tab: shots logged on the Calc tab listed and grouped by name, range or date; delete one; share. */
public class LogActivityTest extends AppBase {

    /** An older shot stored as CalcActivity.logShot stores one: 2 in right, 10 in up, at the given day. */
    private static void olderShot(DbHelper h, String name, long date, double rangeYd) {
        BallisticLog log = new BallisticLog();
        log.setName(name);
        log.setDate(date);
        LogAmmo ammo = new LogAmmo(h.getAmmoRuntimeDao().queryForAll().get(0));
        h.getLogAmmoRuntimeDao().create(ammo);
        LogWeapon wpn = new LogWeapon(h.getWpnRuntimeDao().queryForAll().get(0));
        h.getLogWpnRuntimeDao().create(wpn);
        Atmosphere atm = new Atmosphere();
        h.getAtmRuntimeDao().create(atm);
        Shot shot = new Shot(45, 15, 300, rangeYd, 0, "N", 2.0, -10.0, "1R", "7U", 0, 0, false);
        h.getShotRuntimeDao().create(shot);
        log.setAtm(atm);
        log.setAmmo(ammo);
        log.setWeapon(wpn);
        log.setShot(shot);
        h.getLogRuntimeDao().create(log);
    }

    /** Lets FillLogTask (an AsyncTask) finish and set its new adapter. */
    private static String groups(ListView lv, ListAdapter old) throws InterruptedException {
        for (int i = 0; i < 250 && lv.getAdapter() == old; i++) {
            Thread.sleep(20);
            idle();
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(lv.getAdapter().getItem(i)).append(';');
        return b.toString();
    }

    private static String text(LogActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog menu(LogActivity a) {
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return ShadowDialog.getLatestDialog();
    }

    private static void group(ListView lv, int position) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        lv.getChildAt(position).findViewById(R.id.group_title).performClick();
    }

    @Test
    public void shotsAreListedGroupedDeletedAndShared() throws Exception {
        long day1 = new Date().getTime() - 3 * 24 * 3600 * 1000L;
        olderShot(db(), "Alpha/223", day1, 550);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("group_logs", "1").commit();

        // Today's shot from the Calc tab: 300 yd, calm, 14 clicks up
        CalcActivity calc = tab(0);
        settle();
        calc.findViewById(R.id.logButton).performClick();

        // By name (setting 1): groups in name order; opening one shows its shot as the Calc tab did
        LogActivity log = tab(3);
        ListView lv = log.getListView();
        assertEquals("Alpha/223;REMINGTON 700/.308 WINCHESTER;", groups(lv, null));
        group(lv, 1);
        assertEquals("REMINGTON 700", text(log, R.id.wpn_name));
        Shot logged = db().getShotRuntimeDao().queryForAll().get(1); // clicks as the Calc tab showed them
        assertEquals("14U", logged.getElevationClicks());
        assertEquals(logged.getElevationClicks(), text(log, R.id.tgt_elevation));
        assertEquals(logged.getWindageClicks(), text(log, R.id.tgt_windage));
        assertEquals(274, ((BallisticParameterView) log.findViewById(R.id.tgt_range)).getValue());

        // Share: the HTML table of both shots is written and attached to a send intent
        menu(log).findViewById(R.id.ic_menu_export_logs).performClick();
        idle();
        Intent sent = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        File html = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String page = new String(Files.readAllBytes(html.toPath()), "UTF-8");
        assertEquals(2 * 12, page.split("<td").length - 1);
        assertTrue(page.contains("14U"));

        // By range (setting 2, metric) and by date (setting 0), when the tab comes back
        PreferenceManager.getDefaultSharedPreferences(log).edit().putString("group_logs", "2").commit();
        tab(0);
        log = tab(3);
        assertEquals("200m - 300m;500m - 600m;", groups(lv, lv.getAdapter()));
        // The shot opened under the old grouping is no longer selected, so the menu cannot delete "it".
        Dialog stale = menu(log);
        assertFalse(stale.findViewById(R.id.ic_menu_delete_current_log).isEnabled());
        stale.dismiss();
        PreferenceManager.getDefaultSharedPreferences(log).edit().putString("group_logs", "0").commit();
        tab(0);
        log = tab(3);
        String byDate = groups(lv, lv.getAdapter());   // the tab's own fill task formats with the same formatter
        assertEquals(log.dateFormat.format(new Date(day1)) + ";" + log.dateFormat.format(new Date()) + ";", byDate);

        // Delete the open shot from the menu, confirmed: its log, ammunition and weapon rows go, and its group
        group(lv, 0);
        Dialog m = menu(log);
        m.findViewById(R.id.ic_menu_delete_logs_parent).performClick();
        m.findViewById(R.id.ic_menu_delete_current_log).performClick();
        idle();
        // (the Calc tab's watcher lets the splash time pass, so the expiry dialog shows too; it is left alone)
        Dialog confirm = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof InfoDialog) confirm = d;
        confirm.findViewById(R.id.info_positive_button).performClick();
        idle();
        assertEquals(1, db().getLogRuntimeDao().queryForAll().size());
        assertEquals(1, db().getLogAmmoRuntimeDao().queryForAll().size());
        assertEquals(1, db().getLogWpnRuntimeDao().queryForAll().size());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(log.dateFormat.format(new Date()), lv.getAdapter().getItem(0));
    }
}
