package si.telvanor.ballistic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import si.telvanor.ballistic.lite.MainActivityLite;
import si.telvanor.ballistic.lite.R;

public class StartTest extends AppBase {

    @Test
    public void splashThenFourTabsAndTheExpiryDialogThatNothingPasses() {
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

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(splash.isShowing());
        AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(expiry.isShowing());
        assertEquals("This version has expired.", shadowOf(expiry).getMessage().toString());
        assertFalse(shadowOf(expiry).isCancelable());
        assertEquals(View.GONE, expiry.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
