/*
 * Checks the menu of each tab and of the solution table. Each menu is opened as its MENU key does;
 * the test compares the visible buttons in order and checks what selected buttons start. The lite
 * build answers the weather meter and truing buttons with an info dialog instead of a screen, Help
 * sends a PDF intent, and Settings closes the menu and starts SettingsList, whose eighth entry
 * must open an About dialog naming the lite app and version. Started intents are taken from
 * ShadowApplication's queue, so each check also consumes the intent it looked at.
 */
package si.telvanor.ballistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import si.telvanor.ballistic.dialogs.AboutDialog;
import si.telvanor.ballistic.dialogs.InfoDialog;
import si.telvanor.ballistic.dialogs.MenuDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.SettingsList;

public class MenuDialogTest extends AppBase {

    /** Opens the tab's menu as its MENU key does, then clicks the given button. */
    private static Dialog menu(Activity tab, int... button) {
        // The key event goes straight to onKeyUp, so no key dispatch through the window is needed.
        tab.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Dialog menu = ShadowDialog.getLatestDialog();
        // Buttons are clicked in the given order; with none given the menu is only opened.
        for (int b : button)
            menu.findViewById(b).performClick();
        idle();
        return menu;
    }

    private static List<String> shownButtons(Dialog dialog) {
        List<String> names = new ArrayList<>();
        // The Solution table button's parent holds every menu button; buttons a tab does not offer
        // stay in it but are hidden, hence the visibility filter.
        ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.ic_menu_open_st).getParent();
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i).getVisibility() == View.VISIBLE)
                names.add(((Button) menu.getChildAt(i)).getText().toString());
        return names;
    }

    /** The menu of each tab (Calc, Atm, Wpn, Log, solution table) and, through its settings, About. */
    @Test
    public void eachTabMenuOpensWithAboutBehindSettings() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Entries 0 to 3 belong to tabs 0 to 3; entry 4 belongs to the solution table.
        String[] expected = {
                "[Solution table, Truing, Weather meter, Environment, Settings, Help, Exit]",
                "[Weather meter, Environment, Settings, Help, Exit]",
                "[Add, Delete, Export, Settings, Help, Exit]",
                "[Delete logs, Export logs, Settings, Help, Exit]",
                "[Export table, Settings]" };
        for (int i = 0; i < expected.length; i++) {
            Activity tab;
            if (i < 4) {
                tab = tab(i);
            } else {
                menu(tab(0), R.id.ic_menu_open_st);
                // The intent recorded by the menu click is consumed here to build the table
                // activity, which also clears the queue for the later checks.
                tab = Robolectric.buildActivity(SolutionTableActivity.class, app.getNextStartedActivity()).setup().get();
            }
            Dialog menu = menu(tab);
            assertTrue(menu instanceof MenuDialog && menu.isShowing());
            assertEquals(expected[i], shownButtons(menu).toString());
            menu.dismiss();
            if (i < 2) {
                // The lite build offers the pro version instead of the weather meter screen and truing.
                menu(tab, R.id.ic_menu_kestrel);
                // Both buttons only show an info dialog.
                assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
                if (i == 0) {
                    menu(tab, R.id.ic_menu_truing);
                    assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
                }
                // Neither click may have started any activity.
                assertNull(app.getNextStartedActivity());
            }
            if (i < 4) {
                // The solution table's menu has no Help, so only the four tabs are checked for it.
                menu(tab, R.id.ic_menu_open_open_help);
                assertEquals("application/pdf", app.getNextStartedActivity().getType());
            }
            menu = menu(tab, R.id.ic_menu_open_settings);
            // Choosing Settings closes the menu it came from.
            assertFalse(menu.isShowing());
            Intent settings = app.getNextStartedActivity();
            assertEquals(SettingsList.class.getName(), settings.getComponent().getClassName());

            SettingsList list = Robolectric.buildActivity(SettingsList.class, settings).setup().get();
            // Position 7 is expected to be About; the test relies on this list order.
            list.getListView().performItemClick(null, 7, 7);
            idle();
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about instanceof AboutDialog && about.isShowing());
            String text = ((TextView) about.findViewById(R.id.info_text)).getText().toString();
            // The About text names the lite app and its version, 1.0.
            assertTrue(text, text.startsWith("Ballistic Lite") && text.contains("1.0"));
            about.findViewById(R.id.about_continue_button).performClick();
            // The continue button closes the About dialog.
            assertFalse(about.isShowing());
        }
    }
}
