/*
 * Starts the lite main activity through the inherited AppBase helpers and checks its start-up
 * path. It covers the splash and the four tabs, and the expiry dialog that follows the splash. It
 * also covers the menu_mode setting, read from a view link and kept across a cleanup and a fresh
 * init, and the import of weapon and ammo records from a content URI. Steps idle the main looper,
 * or poll it, so that posted and background work is done before the assertions.
 */
package si.telvanor.ballistic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Weapon;
import si.telvanor.util.FileSystem;

public class StartTest extends AppBase {

    @Test
    public void splashThenFourTabsAndTheExpiryDialogThatNothingPasses() {
        // A null intent starts the activity with no link or attachment, so neither menu_mode nor
        // an import is handled.
        MainActivityLite a = start(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals("Version: 1.0_TL", ((TextView) splash.findViewById(R.id.splashVersionTV)).getText().toString());
        TabWidget tabs = a.getTabWidget();
        String[] labels = {"Calc", "Atmosphere", "Weapon", "Log"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++)
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabLabel)).getText().toString());
        assertTrue(a.getCurrentActivity() instanceof CalcActivity);

        // Two seconds of looper time are enough for the splash to close and the expiry dialog to
        // appear.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(splash.isShowing());
        AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(expiry.isShowing());
        assertEquals("This version has expired.", shadowOf(expiry).getMessage().toString());
        // The expiry dialog cannot be cancelled, and its negative button is hidden.
        assertFalse(shadowOf(expiry).isCancelable());
        assertEquals(View.GONE, expiry.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void menuModeLinkIsKeptByCleanupAndReadAtTheNextStart() {
        // A phone without Bluetooth: cleanup leaves alone the receiver that init did not register.
        Core.getInstance().init(RuntimeEnvironment.getApplication());
        // The data folder chosen by init is saved so that the second init can be pointed back at
        // the same folder.
        String processDataDir = FileSystem.getCurrDataDir();  // where the application read the config
        // A custom-scheme view link carrying menu_mode=1 sets menu mode 1, and the title bar is
        // then hidden.
        MainActivityLite a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("sc://vendor.example/?menu_mode=1")));
        assertEquals(1, Core.getInstance().getAppConfig().getMenuMode());
        assertEquals(View.GONE, a.findViewById(R.id.titleBar).getVisibility());
        // The activity is destroyed after the cleanup, and the stored mode must survive both.
        Core.getInstance().cleanup(true);   // as Exit does
        main.pause().stop().destroy();

        // A new process: the application reads the config from the same folder again.
        FileSystem.setCurrDataDir(processDataDir);
        // Running init again after the folder is restored stands for a new process. It must read
        // mode 1 back from the stored config.
        Core.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(1, Core.getInstance().getAppConfig().getMenuMode());

        // A menu_mode that is not a number is refused; the title bar keeps its mode.
        a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sc.vendor.example/?menu_mode=two")));
        // "two" is not a number, so the mode stays at 1 and the bar stays hidden, even though this
        // link uses the http scheme.
        assertEquals(1, Core.getInstance().getAppConfig().getMenuMode());
        assertEquals(View.GONE, a.findViewById(R.id.titleBar).getVisibility());
    }

    /**
     * The text is registered as the stream behind a content URI, the toasts are cleared, and the
     * main activity is started with a view intent for that URI. The loop then sleeps 50 ms and
     * idles, up to 100 times (about 5 s), stopping at the first toast. If no toast appears, the
     * loop ends silently.
     */
    private void importLines(String text) throws Exception {
        // The text's hash keeps different imports on different URIs.
        Uri uri = Uri.parse("content://mail.example/attachment/" + text.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes("UTF-8")));
        ShadowToast.reset();
        start(new Intent(Intent.ACTION_VIEW, uri));
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void importAddsWeaponAndAmmoLinesAndSkipsTheRest() throws Exception {
        // The input has four lines: a WPN record, an empty line, a line of unknown type and an
        // AMMO record. Only the two typed records are added.
        importLines("WPN|M24|100|1.5|0|0.25|0.25|MOA|MIL DOT|11.25|false|24|0|0|10.0|3.0|10.0\n"
                + "\n"
                + "X|not a record\n"
                + "AMMO|175 SMK|175|2600|0.505|G1|0.308|1.24|59|true\n");
        assertEquals("Weapons and ammunition imported.", ShadowToast.getTextOfLatestToast());
        List<Weapon> weapons = db().getWpnRuntimeDao().queryForAll();
        List<Ammo> ammo = db().getAmmoRuntimeDao().queryForAll();
        // Each count is two, and the imported items are read at index 1, after the single weapon
        // and ammo already stored.
        assertEquals(2, weapons.size());
        assertEquals(2, ammo.size());
        Weapon w = weapons.get(1);
        assertEquals("M24", w.getName());
        assertEquals(11.25, w.getBarrelTwist(false), 1e-9);
        // The zooms as the export writes them (one decimal).
        assertEquals(10, w.getMaxZoom(), 1e-9);
        assertEquals(3, w.getMinZoom(), 1e-9);
        assertEquals("175 SMK", ammo.get(1).getName());
        assertEquals(2600, ammo.get(1).getVelocity(false), 1e-9);
        // The started import closes the activity when it goes to the background.
        main.pause();
        // Pausing alone is enough to make the activity finish after an import.
        assertTrue(main.get().isFinishing());
        main.stop().destroy();
        // main is cleared after the destroy, so it no longer refers to the destroyed activity.
        main = null;

        importLines("X|nothing here\n");
        // A file with only an unknown record reports that nothing was imported, and the weapon
        // count stays at 2.
        assertEquals("Nothing was imported.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db().getWpnRuntimeDao().queryForAll().size());
    }
}
