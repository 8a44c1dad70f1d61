package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.Weapon;

/** Opening a content: file of W/A CSV lines with the app imports its weapons and ammunition. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** Starts the app on a VIEW intent for the content and returns the toast text it shows. */
    private static String open(Context ctx, String name, String csv) throws Exception {
        Uri uri = Uri.parse("content://mail.example/attachments/" + name);
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(csv.getBytes("UTF-8")));
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivityLite.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void importsRecordsAndSkipsOtherLines() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String toast = open(ctx, "Export.sniper",
                "WPN|Tikka T3|100.0|1.5|0.0|0.25|0.25|MRAD|0|11.0|true|24.0|0.0|0.0|20|4|10\n"
                + "\n"
                + "XYZ|not a record\n"
                + "WPN|too|few\n"
                + "AMMO|6.5 CM|140.0|2700.0|0.61|G7|0.264|1.35|59.0|true\n");
        assertEquals("Weapons and ammunition imported.", toast);

        DbHelper h = OpenHelperManager.getHelper(ctx, DbHelper.class);
        List<Weapon> wpns = h.getWpnRuntimeDao().queryForAll();
        List<Ammo> ammo = h.getAmmoRuntimeDao().queryForAll();
        // the seeded weapon and ammunition, plus one of each from the file
        assertEquals(2, wpns.size());
        assertEquals(2, ammo.size());
        Weapon w = wpns.get(1);
        assertEquals("Tikka T3", w.getName());
        assertEquals(1.5, w.getSightHeight(false), 1e-9);
        assertEquals(true, w.isTwistLeft());
        assertEquals(4, w.getMinZoom(), 1e-9);
        assertEquals(10, w.getCalibratedZoom(), 1e-9);
        Ammo a = ammo.get(1);
        assertEquals("6.5 CM", a.getName());
        assertEquals(2700, a.getVelocity(false), 1e-9);
        assertEquals("G7", a.getDragFunction());
        OpenHelperManager.releaseHelper();

        // A file with no record in it imports nothing and says so
        assertEquals("Nothing was imported.", open(ctx, "notes.txt", "\nhello\nAMMO|x\n"));
        h = OpenHelperManager.getHelper(ctx, DbHelper.class);
        assertEquals(2, h.getWpnRuntimeDao().queryForAll().size());
        assertEquals(2, h.getAmmoRuntimeDao().queryForAll().size());
        OpenHelperManager.releaseHelper();
    }
}
