package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import si.telvanor.ballistic.dialogs.AboutDialog;
import si.telvanor.ballistic.dialogs.InfoDialog;
import si.telvanor.ballistic.dialogs.MenuDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.SettingsList;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogTest {

    private static List<String> shownButtons(Dialog dialog) {
        List<String> names = new ArrayList<>();
        ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.ic_menu_open_st).getParent();
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i).getVisibility() == View.VISIBLE)
                names.add(((Button) menu.getChildAt(i)).getText().toString());
        return names;
    }

    /** The menu of each tab (Calc, Atm, Wpn, Log, solution table) and, through its settings, About. */
    @Test
    public void eachTabMenuOpensWithAboutBehindSettings() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        MenuDialog[] menus = {
                new MenuDialog(tab, false, true, false), new MenuDialog(tab, false, false, true),
                new MenuDialog(tab, true, false, false), new MenuDialog(tab, false, false, false),
                new MenuDialog(tab) };
        String[] expected = {
                "[Solution table, Truing, Weather meter, Environment, Settings, Help, Exit]",
                "[Weather meter, Environment, Settings, Help, Exit]",
                "[Add, Delete, Export, Settings, Help, Exit]",
                "[Delete logs, Export logs, Settings, Help, Exit]",
                "[Export table, Settings]" };
        for (int i = 0; i < menus.length; i++) {
            menus[i].show();
            assertEquals(expected[i], shownButtons(menus[i]).toString());
            if (i < 2) {
                // The lite build offers the pro version instead of the weather meter screen.
                menus[i].findViewById(R.id.ic_menu_kestrel).performClick();
                assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
                assertNull(shadowOf(tab).getNextStartedActivity());
                menus[i].show();
            }
            if (i < 4) {
                menus[i].findViewById(R.id.ic_menu_open_open_help).performClick();
                assertEquals("application/pdf", shadowOf(tab).getNextStartedActivity().getType());
                menus[i].show();
            }
            menus[i].findViewById(R.id.ic_menu_open_settings).performClick();
            assertTrue(!menus[i].isShowing());
            Intent settings = shadowOf(tab).getNextStartedActivity();
            assertEquals(SettingsList.class.getName(), settings.getComponent().getClassName());

            SettingsList list = Robolectric.buildActivity(SettingsList.class, settings).setup().get();
            list.getListView().performItemClick(null, 7, 7);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about instanceof AboutDialog && about.isShowing());
            String text = ((TextView) about.findViewById(R.id.info_text)).getText().toString();
            assertTrue(text, text.startsWith("Ballistic Lite") && text.contains("1.0"));
            about.findViewById(R.id.about_continue_button).performClick();
            assertTrue(!about.isShowing());
        }
    }
}
