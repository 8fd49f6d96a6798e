/*
 * Robolectric tests of the main slide-menu activity, each signing in first and then driving its
 * drawer, top-bar icons, back key, connectivity broadcasts and logout through the activity's own
 * views and callbacks. They check the screen shown after each action, the preferences left behind
 * and the activity that starts next. openEachEntry walks the drawer in group and child order and
 * collects the class of each screen it reaches. receivers counts only receivers for the pairing
 * and SMS-sent actions, so receivers from other parts of the app do not change the result.
 */
package co.ixvolin.slidemenu;

import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.ixvolin.TestApp;
import co.ixvolin.ajustes.Ajustes;
import co.ixvolin.alarmas.Alarmas;
import co.ixvolin.gpsport.InicioOSM;
import co.ixvolin.gpsport.R;
import co.ixvolin.gpsport.VMSplashScreen;
import co.ixvolin.historicos.Historicos;
import co.ixvolin.includes.Utils;
import co.ixvolin.mantenimiento.Mantenimiento;
import co.ixvolin.reportes.Generales;
import co.ixvolin.reportes.Geozonas;
import co.ixvolin.seguimient.Seguimient;
import co.ixvolin.topbar.Account;
import co.ixvolin.topbar.TopHelp;
import co.ixvolin.topbar.TopNoti;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static List<Class<?>> openEachEntry(VMSlideMenuActivity main) {
        ExpandableListView drawer = main.findViewById(R.id.slidemenuitems);
        List<Class<?>> opened = new ArrayList<>();
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            int children = drawer.getExpandableListAdapter().getChildrenCount(g);
            // A childless group is opened by expanding it, while groups with children are never
            // expanded and are reached through their children instead. The cast assumes every
            // group item is a String. The group whose label starts with the Slide_Menu_7 string is
            // skipped, so walking the drawer never runs that entry's action.
            if (children == 0 && !((String) drawer.getExpandableListAdapter().getGroup(g)).startsWith(app().getString(R.string.Slide_Menu_7))) {
                drawer.expandGroup(g);
                opened.add(shown(main).getClass());
            }
            for (int c = 0; c < children; c++) {
                // The view argument is null and the id is 0, so the activity has only the group
                // and child positions to go by.
                main.onChildClick(drawer, null, g, c, 0);
                opened.add(shown(main).getClass());
            }
        }
        return opened;
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndMaintenanceOnlyWithMto() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        assertEquals(InicioOSM.class, shown(main).getClass());
        List<Class<?>> opened = openEachEntry(main);
        // The order of this list is the drawer's order, and each of the eight entries is checked
        // by position. For this account the list includes Mantenimiento.
        assertEquals(List.of(InicioOSM.class, Seguimient.class, Historicos.class, Generales.class, Geozonas.class,
                Mantenimiento.class, Alarmas.class, Ajustes.class), opened);

    }

    @Test
    public void noMaintenanceEntryWithoutMto() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        // The same walk for a second account must never reach Mantenimiento.
        assertFalse(openEachEntry(main).contains(Mantenimiento.class));
    }

    @Test
    public void topBarIconsOpenTheirScreensAndSearchToggles() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // The action bar's menu: its action views sit in the window's decor. A list screen
        // (Seguimient) keeps the search item.
        ((ExpandableListView) main.findViewById(R.id.slidemenuitems)).expandGroup(1);
        View bar = main.getWindow().getDecorView();
        // The search icon is looked up only after the menu has been built for Seguimient, which
        // can take some idling, so the test waits up to 3000 ms.
        assertTrue(TestApp.idleUntil(() -> bar.findViewById(R.id.imgsrch) != null, 3000));
        View box = bar.findViewById(R.id.search_view);
        // Two taps on the same icon show the search box and then hide it again.
        bar.findViewById(R.id.imgsrch).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        bar.findViewById(R.id.imgsrch).performClick();
        assertEquals(View.GONE, box.getVisibility());

        // Each icon replaces the shown screen with its own fragment, checked right after each tap.
        bar.findViewById(R.id.imgacc).performClick();
        assertTrue(shown(main) instanceof Account);
        bar.findViewById(R.id.imgnoti).performClick();
        assertTrue(shown(main) instanceof TopNoti);
        bar.findViewById(R.id.imghelp).performClick();
        assertTrue(shown(main) instanceof TopHelp);
    }

    @Test
    public void logoMessageAndConnectivityDialog() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ImageView logo = main.findViewById(R.id.splashimg);
        // Passes once the logo holds a bitmap that was not created from az_logo, which means
        // another image has replaced the bundled one.
        assertTrue(TestApp.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.az_logo, 5000));

        // The message check stores the server's message; the Home map shows it as its banner.
        Utils.savePreferenceData(app(), "Login_Message", "");
        // The thread count is taken before the request so that the check below can wait for that
        // request's threads to end before the test moves on.
        long queues = TestApp.volleyThreads();
        main.checkClientMessage();
        assertTrue(TestApp.idleUntil(() -> !Utils.getPreferenceData(app(), "Login_Message").equals(""), 5000));
        assertTrue(TestApp.idleUntil(() -> TestApp.volleyThreads() <= queues, 5000));
        ((ExpandableListView) main.findViewById(R.id.slidemenuitems)).expandGroup(1);
        ((ExpandableListView) main.findViewById(R.id.slidemenuitems)).expandGroup(0);
        // Expanding group 1 and then group 0 leaves the Home map and comes back to it, so the
        // banner is built after the message was stored.
        TextView banner = shown(main).getView().findViewById(R.id.noticemessage);
        assertEquals(Utils.getPreferenceData(app(), "Login_Message"), banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be put back below.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a CONNECTIVITY_ACTION broadcast must bring up the No_Internet
        // dialog, and the 100 ms idle lets the receiver run first.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idleFor(100);
        assertTrue(TestApp.dialogShows(app().getString(R.string.No_Internet)));
        // Putting the network back and broadcasting again must close that dialog.
        shadowOf(cm).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idleFor(100);
        assertFalse(TestApp.dialogShows(app().getString(R.string.No_Internet)));
    }

    @Test
    public void aClosedMainScreenLeavesNoReceiverBehind() {
        TestApp.signIn("transandes", "andes2026");
        long receivers = receivers();
        // A second main activity is built and then destroyed, and the count of matching receivers
        // must end where it started.
        Robolectric.buildActivity(VMSlideMenuActivity.class).setup().destroy();
        assertEquals(receivers, receivers());
    }

    private static long receivers() {
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
                        || r.getIntentFilter().hasAction("co.ixvolin.SMS_SENT_ACTION")).count();
    }

    @Test
    public void secondBackWithinTwoSecondsAsksToLeave() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // The first back press shows no dialog. The second comes straight after it and must show
        // the Exit_Msg alert.
        main.onBackPressed();
        assertFalse(TestApp.dialogShows(app().getString(R.string.Exit_Msg)));
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(app().getString(R.string.Exit_Msg), shadowOf(ask).getMessage().toString());
    }

    @Test
    public void logoutTellsTheServerAndShowsTheEmptyLoginPage() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // Only logout requests recorded with "101" are counted, and the count is taken before
        // logging out, so the check below needs a new one.
        int before = TestApp.SERVER.recorded("logout", "101").size();
        ExpandableListView drawer = main.findViewById(R.id.slidemenuitems);
        // The last drawer group starts the logout.
        drawer.expandGroup(drawer.getExpandableListAdapter().getGroupCount() - 1);
        Intent next = TestApp.nextStarted(main, 5000);
        assertEquals(VMSplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(TestApp.idleUntil(() -> TestApp.SERVER.recorded("logout", "101").size() > before, 5000));
        // After logout, user_id is stored as an empty string.
        assertEquals("", Utils.getPreferenceData(app(), "user_id"));

        // The splash screen is started with the intent that logout produced, and it must show its
        // login page with the phone field empty.
        VMSplashScreen login = Robolectric.buildActivity(VMSplashScreen.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginpage).getVisibility());
        assertEquals("", ((EditText) login.findViewById(R.id.txtphone)).getText().toString());
    }

    @Test
    public void mainScreenWithoutUserGoesBackToLogin() {
        // The splash screen is set up first, and then CodUserInc is emptied, so the main activity
        // finds no user. It must start the splash screen, finish, and leave login_flg at any value
        // other than "1".
        TestApp.device(4.65, -74.08);
        Robolectric.buildActivity(VMSplashScreen.class).setup();
        Utils.savePreferenceData(app(), "CodUserInc", "");
        VMSlideMenuActivity main = Robolectric.buildActivity(VMSlideMenuActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VMSplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotEquals("1", Utils.getPreferenceData(app(), "login_flg"));
    }
}
