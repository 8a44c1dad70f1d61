package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.lite.R;
import si.telvanor.util.FileSystem;

/** The sc://vendor.example/?menu_mode=N link sets the menu mode, which is kept across an exit. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** A process start of the app: the data folder is the storage root again, then the Application starts. */
    private static void startApp(Application app) {
        FileSystem.setCurrDataDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        app.onCreate();
    }

    private static int titleBar(String link) {
        Intent i = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivityLite.class, i).setup().get().findViewById(R.id.titleBar).getVisibility();
    }

    @Test
    public void menuModeLinkIsKeptAndBadValueRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with Bluetooth, so that Core.cleanup has a receiver to unregister
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        startApp(app);
        assertEquals(0, Core.getInstance().getAppConfig().getMenuMode());

        // mode 1 hides the title bar at once
        assertEquals(View.GONE, titleBar("sc://vendor.example/?menu_mode=1"));
        assertEquals(1, Core.getInstance().getAppConfig().getMenuMode());

        // Exit: cleanup persists the app state
        Core.getInstance().cleanup(true);
        File cfg = new File(Environment.getExternalStorageDirectory(), "MILSys/config/config_sc.xml");
        assertTrue(new String(Files.readAllBytes(cfg.toPath()), "UTF-8").contains("<menu mode=\"1\" />"));

        // next start reads it back
        startApp(app);
        assertEquals(1, Core.getInstance().getAppConfig().getMenuMode());
        assertEquals(View.GONE, titleBar(null));

        // a menu_mode that is not a number is refused and the mode stays
        titleBar("sc://vendor.example/?menu_mode=two");
        assertEquals(1, Core.getInstance().getAppConfig().getMenuMode());
        // mode 2 shows the title bar with its menu button
        assertEquals(View.VISIBLE, titleBar("http://sc.vendor.example/?menu_mode=2"));
    }
}
