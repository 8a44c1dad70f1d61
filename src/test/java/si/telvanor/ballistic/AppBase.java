package si.telvanor.ballistic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.sqllite.DbHelper;

/** Starts MainActivityLite with its real tabs; the jobs are driven from there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Child.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class})
public abstract class AppBase {
    protected ActivityController<MainActivityLite> main;

    protected MainActivityLite start(Intent intent) {
        main = Robolectric.buildActivity(MainActivityLite.class, intent).setup();
        return main.get();
    }

    /** Shows tab i (0 calc, 1 atm, 2 wpn, 3 log) and returns its activity. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T tab(int i) {
        if (main == null)
            start(null);
        main.get().getTabHost().setCurrentTab(i);
        idle();
        return (T) main.get().getCurrentActivity();
    }

    protected static DbHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DbHelper.class);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the Calc tab's watcher thread see the change (it waits 500 ms), solve and post its result. */
    protected void settle() throws InterruptedException {
        idle();
        CalcActivity calc = (CalcActivity) main.get().getLocalActivityManager().getActivity("calc");
        Thread.sleep(200);
        for (int i = 0; i < 100 && (calc.dirty || calc.lastChangeTime != null); i++)
            Thread.sleep(50);
        Thread.sleep(100);
        idle();
    }

    @After
    public void stop() {
        if (main != null)
            main.pause().stop().destroy();
        // A helper left open would carry this test's database into the next one.
        db().close();
        OpenHelperManager.setHelper(null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
    }
}
