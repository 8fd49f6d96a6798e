/*
 * Tests the geofence stays report: drawer group 3 child 1 opens the client list (Geozonas), a
 * client opens its vehicle list, and tapping a vehicle opens a calendar dialog where the day and a
 * from/to time window are set before OK opens the stays list. openStays reaches the vehicle list
 * from the drawer, or reuses it when it is already shown, then hands off to pickWindow; values
 * reads one stay row's zone, entry, exit and length. restoreUrl rebuilds Permanecer_URL and
 * Vehicle_List_URL from WebServices.BASE after each test. Failed requests are counted through
 * ShadowLog entries under the ServerUtilities tag.
 */
package co.ixvolin.reportes;

import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.shown;
import static co.ixvolin.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** Reports, child 101: geofence stays of vehicle 3050 TNA305 (client 201) on 17-12-2026. */
@RunWith(RobolectricTestRunner.class)
public class GeozonasReportTest {

    @After
    public void restoreUrl() {
        WebServices.Permanecer_URL = WebServices.BASE + "geofences/stays/";
        WebServices.Vehicle_List_URL = WebServices.BASE + "vehicles/";
    }

    @Test
    public void staysOfTheChosenDayAndWindowAndNoStayShowsNoData() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // data.json: 3050 stays in Zona Norte 14:00-14:45 and 16:30-16:45 that day; 14:00-15:00 holds the first.
        ListView stays = openStays(main, "14", "00", "00", "15", "00", "00");
        // The window 14:00-15:00 contains only the first stay, so the list must hold exactly one
        // row.
        assertTrue(TestApp.idleUntil(() -> stays.getAdapter() != null && stays.getAdapter().getCount() == 1, 10000));
        assertEquals(List.of("Zona Norte", "17-12-2026  14:00:00", "17-12-2026  14:45:00", "00:45:00"), values(stays, 0));
        // The panel is looked up across the whole activity, and it stays hidden when there are
        // rows.
        assertEquals(View.GONE, main.findViewById(R.id.ele_nodatas).getVisibility());

        // Back to the vehicle list; 10:00-12:00 holds no stay.
        main.onBackPressed();
        // The vehicle list is still shown after back, so openStays skips the drawer and only picks
        // a new window.
        ListView none = openStays(main, "10", "00", "00", "12", "00", "00");
        View noData = shown(main).getView().findViewById(R.id.ele_nodatas);
        assertTrue(TestApp.idleUntil(() -> noData.getVisibility() == View.VISIBLE, 10000));
        // The empty panel shows, and the adapter exists but holds no rows.
        assertEquals(0, none.getAdapter().getCount());
    }

    @Test
    public void serverErrorShowsTechnicalIssueAndRetryShowsTheStays() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        WebServices.Permanecer_URL = "http://127.0.0.1:1/geofences/stays/";
        // The window covers the whole day, from 00:00:00 to 23:59:59.
        ListView stays = openStays(main, "00", "00", "00", "23", "59", "59");
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
        assertTrue(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));

        restoreUrl();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The retry returns both stays; the second row is checked, and its length of 00:15:00 is
        // 16:45 minus 16:30.
        assertTrue(TestApp.idleUntil(() -> stays.getAdapter() != null && stays.getAdapter().getCount() == 2, 10000));
        assertEquals(List.of("Zona Norte", "17-12-2026  16:30:00", "17-12-2026  16:45:00", "00:15:00"), values(stays, 1));
    }

    @Test
    public void clientSearchNoDataPanelHidesAgainWhenASearchFindsClients() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        Geozonas clients = openGeozonas(main);
        View noData = clients.getView().findViewById(R.id.ele_nodatas);
        ListView list = clients.getView().findViewById(R.id.geolist);
        assertEquals(2, list.getAdapter().getCount());

        // A query that matches no client empties the list and turns on the no-data panel.
        clients.search_view.setQuery("Tranvias", true);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(0, list.getAdapter().getCount());

        // A query that matches one client must hide the panel again, not only refill the list.
        clients.search_view.setQuery("Carga", true);
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built straight from the adapter, so this check does not depend on the
        // list's layout pass.
        assertTrue(TestApp.shows(list.getAdapter().getView(0, null, list), "Carga Express"));
    }

    @Test
    public void leavingTheVehicleListOrTheStaysBeforeTheServerFailsShowsNoError() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        WebServices.Vehicle_List_URL = "http://127.0.0.1:1/vehicles/";
        tap(openGeozonas(main).getView().findViewById(R.id.geolist), "Buses del Norte");
        // Leaving the vehicle list before its refused request fails: the error is logged once, and
        // no dialog follows.
        TestApp.leaveAtOnce(main, "ServerUtilities");
        assertEquals(1, requestErrors());

        restoreUrl();
        WebServices.Permanecer_URL = "http://127.0.0.1:1/geofences/stays/";
        tap(shown(main).getView().findViewById(R.id.geolist), "Buses del Norte");
        pickWindow(main, "00", "00", "00", "23", "59", "59");
        TestApp.leaveAtOnce(main, "ServerUtilities");
        // The stays request fails after that screen has also been left; the log count rises to two
        // and the Technical_Issue dialog still does not show.
        assertEquals(2, requestErrors());
        assertFalse(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
    }

    /** The request errors the two screens have logged (under the tag they share). */
    private static long requestErrors() {
        // Counts only the log entries under that tag whose message contains "volley".
        return ShadowLog.getLogsForTag("ServerUtilities").stream().filter(l -> l.msg.contains("volley")).count();
    }

    private static Geozonas openGeozonas(VMSlideMenuActivity main) {
        ExpandableListView drawer = main.findViewById(R.id.slidemenuitems);
        drawer.expandGroup(3);
        // The group is expanded first, then child 1 is clicked, as the user would do it.
        main.onChildClick(drawer, null, 3, 1, 0);
        return (Geozonas) shown(main);
    }

    /**
     * From the Geozonas client list (opened from the drawer unless a vehicle list is shown): client
     * 201, vehicle TNA305, 17-12-2026 in the calendar and the window typed in; returns the stays list.
     * The vehicle list's request queue is stopped once it has answered.
     */
    private static ListView openStays(VMSlideMenuActivity main, String... window) {
        // The thread count is taken before any tap, so the wait below also covers threads started
        // by the vehicle list's own request.
        long before = TestApp.volleyThreads();
        if (!(shown(main) instanceof GeozonasClientDetail)) {
            tap(openGeozonas(main).getView().findViewById(R.id.geolist), "Buses del Norte");
        }
        ListView vehicles = shown(main).getView().findViewById(R.id.geozonaslist);
        // Two rows alone are not enough: the vehicle list's request threads must also have
        // finished before the calendar is used.
        assertTrue(TestApp.idleUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2
                && TestApp.volleyThreads() <= before, 10000));
        pickWindow(main, window);

        Fragment stays = shown(main);
        assertTrue(stays instanceof GeozonasMovilDetial);
        return stays.getView().findViewById(R.id.geolist);
    }

    /** On the vehicle list: taps TNA305, picks 17-12-2026 in the calendar, types the window and taps OK. */
    private static void pickWindow(VMSlideMenuActivity main, String... window) {
        ListView vehicles = shown(main).getView().findViewById(R.id.geozonaslist);
        assertTrue(TestApp.idleUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2, 10000));
        tap(vehicles, "TNA305");

        Dialog calendar = ShadowDialog.getLatestDialog();
        // clear() removes the current time and milliseconds, so the date set depends only on the
        // values given.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, Calendar.DECEMBER, 17, 12, 0);
        ((CalendarView) calendar.findViewById(R.id.calview)).setDate(day.getTimeInMillis());
        // The six fields take the window in order: from hour, minute and second, then to hour,
        // minute and second, so window must hold six strings.
        int[] fields = {R.id.txthr1, R.id.txtmin1, R.id.txtsec1, R.id.txthr2, R.id.txtmin2, R.id.txtsec2};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) calendar.findViewById(fields[i])).setText(window[i]);
        }
        calendar.findViewById(R.id.btnok).performClick();
    }

    /** The stay row's zone, entry, exit and length. */
    private static List<String> values(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        List<String> out = new ArrayList<>();
        // The ids are read in the order zone, entry, exit, length, matching the expected lists in
        // the tests.
        for (int id : new int[] {R.id.txtng_val, R.id.txtentrada_val, R.id.txtsalida_val, R.id.txtduracion_val}) {
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }
}
