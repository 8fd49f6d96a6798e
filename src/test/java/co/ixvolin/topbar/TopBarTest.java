/*
 * Robolectric tests of the help screen and the notifications inbox, which are opened from the
 * top-bar icons of a signed-in main activity. Several tests reassign the static WebServices URLs
 * to reach a failing port, a canned answer or a local server that returns 500, and restoreUrls
 * puts back the values captured when the class loaded. The helpers work together: open taps an
 * icon and asserts the screen type, inbox waits for a row count, and timeoutDialog waits for the
 * Low_Internet dialog. The retry tests restore a URL before tapping the dialog's yes button, so
 * the retry reaches the working server.
 */
package co.ixvolin.topbar;

import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** The top bar's help and notifications inbox. */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest {

    // TestApp first: it points the app at the server before WebServices is loaded.
    private static final String BASE = TestApp.SERVER.baseUrl();
    /**
     * These are read once, after BASE has loaded TestApp. Because the tests overwrite these static
     * fields, restoreUrls copies the values back after every test.
     */
    private static final String HELP_URL = WebServices.Help_URL;
    private static final String NOTIFICATION_URL = WebServices.Notification_URL;

    @After
    public void restoreUrls() {
        WebServices.Help_URL = HELP_URL;
        WebServices.Notification_URL = NOTIFICATION_URL;
    }

    @Test
    public void helpShowsTheContactsWebAndInfo() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        View help = open(main, R.id.imghelp, TopHelp.class);
        // The first contact name can take up to 10 seconds to appear. The remaining values are
        // then checked one by one, with each value used as the failure message.
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(help, "Marta Gómez"), 10000));
        for (String value : Arrays.asList("6017451200", "comercial@transandes.co", "Soporte técnico",
                "6017451299", "soporte@transandes.co", "www.transandes.co", "Atención de lunes a sábado")) {
            assertTrue(value, TestApp.shows(help, value));
        }
    }

    @Test
    public void helpAfterServerErrorShowsTimeoutDialogWhoseRetryShowsTheContacts() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        // Port 1 on the loopback address makes the help request fail, so the timeout dialog
        // appears.
        WebServices.Help_URL = "http://127.0.0.1:1/help/";
        View help = open(main, R.id.imghelp, TopHelp.class);
        Dialog timeout = timeoutDialog();
        // The URL is restored before the retry tap, and no contact is shown before it.
        WebServices.Help_URL = HELP_URL;
        assertFalse(TestApp.shows(help, "Andrés Ruiz"));
        timeout.findViewById(R.id.btn_yes).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(help, "Andrés Ruiz"), 10000));
        assertTrue(TestApp.shows(help, "ayuda@rastreo-lm.co"));
    }

    @Test
    public void inboxListsTheUsersNotificationsAndClearsThePin() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        Utils.savePreferenceData(app(), "notification_flg", "1");
        // The broadcast is limited to the app's package. With notification_flg set to "1", it must
        // make the pin visible.
        app().sendBroadcast(new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE").setPackage(app().getPackageName()));
        TestApp.idleFor(200);
        assertEquals(View.VISIBLE, pin(main).getVisibility());

        ListView list = inbox(open(main, R.id.imgnoti, TopNoti.class), 4);
        View first = list.getAdapter().getView(0, null, list);
        // The five texts are compared in the field order that values uses.
        assertEquals(Arrays.asList("Buses del Norte", "TNA305", "Salida de geozona", "17-12-2026 14:45:06",
                "Salió de Zona Norte por Calle 118 # 56-19"), values(first));
        assertTrue(TestApp.shows(list.getAdapter().getView(3, null, list), "TNB712"));
        // Opening the inbox resets notification_flg to "0".
        assertEquals("0", Utils.getPreferenceData(app(), "notification_flg"));

        // The pin goes with the next return to the app.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(View.GONE, pin(main).getVisibility());
    }

    @Test
    public void inboxShownAgainKeepsOneRowPerNotification() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        // The inbox is opened with 2 rows, then help is opened, and back returns to the inbox. The
        // inbox must still hold 2 rows, not rows added again when its view is rebuilt.
        inbox(open(main, R.id.imgnoti, TopNoti.class), 2);
        open(main, R.id.imghelp, TopHelp.class);
        main.onBackPressed();
        TestApp.idleFor(1000);
        assertTrue(shown(main) instanceof TopNoti);
        assertEquals(2, inbox(shown(main).getView(), 2).getAdapter().getCount());
    }

    @Test
    public void inboxAfterServerErrorShowsTimeoutDialogWhoseRetryListsTheNotifications() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        WebServices.Notification_URL = "http://127.0.0.1:1/notifications/";
        View inbox = open(main, R.id.imgnoti, TopNoti.class);
        Dialog timeout = timeoutDialog();
        WebServices.Notification_URL = NOTIFICATION_URL;
        timeout.findViewById(R.id.btn_yes).performClick();
        ListView list = inbox(inbox, 2);
        assertTrue(TestApp.shows(list.getAdapter().getView(0, null, list), "LMZ204"));
    }

    @Test
    public void refusedOrBrokenAnswersHideTheSpinnerOfHelpAndInbox() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        // The canned answer refuses with a message. For help, the No_InfoCliente dialog must
        // appear and the screen's spinner dialog must close.
        WebServices.Help_URL = TestApp.answering("{\"sucess\":false,\"message\":\"Sin datos\"}") + "help/";
        open(main, R.id.imghelp, TopHelp.class);
        TopHelp help = (TopHelp) shown(main);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.No_InfoCliente)), 10000));
        assertFalse(help.dialog.isShowing());

        WebServices.Notification_URL = TestApp.answering("{\"sucess\":false,\"message\":\"Sin notificaciones\"}")
                + "notifications/";
        open(main, R.id.imgnoti, TopNoti.class);
        TopNoti refused = (TopNoti) shown(main);
        // For the inbox, the server's own message is what the dialog shows.
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Sin notificaciones"), 10000));
        assertFalse(refused.dialog.isShowing());

        // A notification without its keys.
        WebServices.Notification_URL = TestApp.answering("{\"sucess\":true,\"message\":\"\",\"response\":[{\"Info\":\"x\"}]}")
                + "notifications/";
        open(main, R.id.imgnoti, TopNoti.class);
        TopNoti broken = (TopNoti) shown(main);
        // For a notification that lacks its keys, the test asserts only that the spinner closes.
        assertTrue(TestApp.idleUntil(() -> !broken.dialog.isShowing(), 10000));
    }

    @Test
    public void leavingHelpOrInboxBeforeTheServerFailsShowsNoTimeoutDialog() throws Exception {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        // A server that fails every request (500), noting each one's arrival.
        Semaphore asked = new Semaphore(0);
        // Port 0 lets the system choose a free port, which is read back below. A response length
        // of -1 sends the 500 status with no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            asked.release();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        String base = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
        WebServices.Help_URL = base + "help/";
        WebServices.Notification_URL = base + "notifications/";
        for (int icon : new int[] {R.id.imghelp, R.id.imgnoti}) {
            main.getWindow().getDecorView().findViewById(icon).performClick();
            // Running the pending transactions attaches the screen, so it sends its request. The
            // semaphore then waits until that request reaches the server, and the screen is popped
            // before the main looper can handle the failure.
            main.getSupportFragmentManager().executePendingTransactions();
            // The screen is left once its request has reached the server, the main looper still held.
            assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
            main.getSupportFragmentManager().popBackStackImmediate();
        }
        // Each screen logging exactly once under its tag is taken to mean that both failures were
        // handled. Even so, no Low_Internet dialog may appear.
        assertTrue(TestApp.idleUntil(() -> ShadowLog.getLogsForTag("TopHelp").size() == 1
                && ShadowLog.getLogsForTag("TopNoti").size() == 1, 10000));
        assertFalse(TestApp.anyDialogShows(app().getString(R.string.Low_Internet)));
        // stop(0) closes the server without waiting for open exchanges.
        failing.stop(0);
    }

    // The menu is built again as screens change, so the pin is looked up each time.
    private static View pin(VMSlideMenuActivity main) {
        return main.getWindow().getDecorView().findViewById(R.id.txtnotiimg);
    }

    /** Taps a top-bar icon and returns the screen it opened. */
    private static View open(VMSlideMenuActivity main, int icon, Class<? extends Fragment> screen) {
        main.getWindow().getDecorView().findViewById(icon).performClick();
        // The 300 ms idle lets the fragment transaction run before the shown screen is checked.
        TestApp.idleFor(300);
        assertTrue(screen.isInstance(shown(main)));
        return shown(main).getView();
    }

    /** The inbox's list once it holds the given number of rows. */
    private static ListView inbox(View screen, int rows) {
        ListView list = screen.findViewById(R.id.notilist);
        // The wait's result is not asserted. The extra 300 ms lets late rows arrive, so the
        // exact-count check also catches too many rows, and a null adapter counts as 0 rows.
        TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows, 10000);
        TestApp.idleFor(300);
        assertEquals(rows, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
        return list;
    }

    private static Dialog timeoutDialog() {
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
        // The latest dialog is taken to be the timeout dialog that was just waited for.
        return ShadowDialog.getLatestDialog();
    }

    private static java.util.List<String> values(View row) {
        return Arrays.asList(
                text(row, R.id.txtcliente_val), text(row, R.id.txtpl_val), text(row, R.id.txtae_val),
                text(row, R.id.txtaf_val), text(row, R.id.txtinfo_val));
    }

    private static String text(View row, int id) {
        // Each id passed here is assumed to be a TextView.
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
