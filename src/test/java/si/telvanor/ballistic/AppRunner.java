package si.telvanor.ballistic;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import si.telvanor.ballistic.lite.MainActivityLite;

/**
 * Starts the app as its launcher does; not a test, the plain test run leaves it out:
 * mvn -B test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 * It lets the splash time pass, writes the window to target/screen.png and prints the texts of
 * the current tab and of the dialog that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabs.Child.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class})
public class AppRunner {

    @Test
    public void start() throws Exception {
        MainActivityLite main = Robolectric.buildActivity(MainActivityLite.class).create().start().resume().visible().get();
        Thread.sleep(1000);  // the calculator's watcher thread solves in real time
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("== tab " + main.getTabHost().getCurrentTabTag() + ": "
                + texts(main.getCurrentActivity().getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View over = null;
        if (dialog != null && dialog.isShowing()) {
            over = dialog.getWindow().getDecorView();
            System.out.println("== dialog: " + texts(over));
        }
        draw(main.getWindow().getDecorView(), over);
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append('[').append(((TextView) v).getText()).append("] ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The main window, with the dialog's window drawn over it at its centre. */
    static void draw(View root, View over) throws Exception {
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        root.draw(canvas);
        if (over != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
