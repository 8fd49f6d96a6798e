/*
 * Tests the general report reached from the drawer (group 3, child 0): a client list, then a
 * vehicle list with a search box, then one vehicle's meters and gauges. openReport walks that
 * path, waiting until the vehicle list is filled and the Volley thread count has dropped back to
 * its value before the tap, so that threads from one screen do not linger into the next. Tests
 * point the static Medidores_URL or Vehicle_List_URL at a refused port or at a TestApp.answering
 * reply, and restoreUrl runs after each test and rebuilds both from WebServices.BASE. The text
 * helper reads any TextView under a root as a String.
 */
package co.ixvolin.reportes;

import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.shown;
import static co.ixvolin.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.SpeedometerGauge;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** Reports, child 100: the general report (meters and gauges) of vehicle 7120 TNB712 (client 201). */
@RunWith(RobolectricTestRunner.class)
public class GeneralesReportTest {

    @After
    public void restoreUrl() {
        // Both URLs are rebuilt from BASE rather than saved and restored, so every test starts on
        // the default server whatever the previous test changed.
        WebServices.Medidores_URL = WebServices.BASE + "meters/";
        WebServices.Vehicle_List_URL = WebServices.BASE + "vehicles/";
    }

    @Test
    public void reportShowsTheVehiclesMetersAndGauges() {
        View report = openReport();
        TextView kmTotal = report.findViewById(R.id.txt5);
        // All fields fill from one reply, so waiting for the total kilometres means the other
        // meters are already set.
        assertTrue(TestApp.idleUntil(() -> "56302".equals(kmTotal.getText().toString()), 10000));

        // data.json meters of 7120: KilometrosDia 47, Giros 13, VelocidadMaxima 43, VelocidadPromedio 34,
        // ExcesoVelocidad 0, Frenadas 5, Aceleracion 2, HorasDias 170 min, HorasTotal 217477 min.
        assertEquals("47", text(report, R.id.txt2));
        assertEquals("13", text(report, R.id.txt8));
        assertEquals("43", text(report, R.id.txt9));
        assertEquals("34", text(report, R.id.txt13));
        assertEquals("0", text(report, R.id.txt15));
        assertEquals("5", text(report, R.id.txt18));
        assertEquals("2", text(report, R.id.txt19));
        // HorasDias of 170 minutes is shown as hours and minutes: 2 h 50 min gives "02:50".
        assertEquals("02:50", text(report, R.id.txt22));
        // 217477 min = 151 days (217440) + 37 min: 151 d, 00 h, 37 m.
        assertEquals("151 d: 00 h: 37 m", text(report, R.id.txt24) + " " + text(report, R.id.txt25) + " "
                + text(report, R.id.txt26) + " " + text(report, R.id.txt27) + " " + text(report, R.id.txt28)
                + " " + text(report, R.id.txt29));

        // Gauges: fuel gets Cmb 46 * 77 / 100 = 35 (integer), battery gets NivelBateria 12.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The fuel gauge is checked against the integer result, so a fractional fuel value would
        // not match here.
        assertEquals(35.0, ((SpeedometerGauge) report.findViewById(R.id.fuelmeter)).getSpeed(), 0.01);
        assertEquals(12.5, ((SpeedometerGauge) report.findViewById(R.id.batterymeter)).getSpeed(), 0.01);
    }

    @Test
    public void serverErrorShowsTechnicalIssueAndRetryShowsTheReport() {
        TestApp.app();   // TestApp sets the server URL, which WebServices reads when it loads
        // Port 1 on the loopback refuses the meters request, so the error dialogs appear.
        WebServices.Medidores_URL = "http://127.0.0.1:1/meters/";
        View report = openReport();
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
        assertTrue(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
        // After the failure the total-kilometres field is still empty.
        assertEquals("", text(report, R.id.txt5));

        // The URL is restored before the retry is tapped, so the second request reaches the
        // working server.
        restoreUrl();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        TextView kmTotal = report.findViewById(R.id.txt5);
        assertTrue(TestApp.idleUntil(() -> "56302".equals(kmTotal.getText().toString()), 10000));
        assertEquals("02:50", text(report, R.id.txt22));
    }

    @Test
    public void refusedEmptyOrBrokenMetersHideTheSpinnerAndACommaFuelLevelShows() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // A reply with sucess false carries its own message; the dialog must show that text and
        // the loading spinner (the fragment's dialog) must be closed.
        WebServices.Medidores_URL = TestApp.answering("{\"sucess\":false,\"message\":\"Sin medidores\"}") + "meters/";
        GeneralesMovilDetail refused = openReport(main);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Sin medidores"), 10000));
        assertFalse(refused.dialog.isShowing());

        // No reading, then a reading without its keys: the spinner goes and the fields stay empty.
        for (String readings : new String[] {"", "{\"Placa\":\"TNB712\"}"}) {
            WebServices.Medidores_URL = TestApp.answering("{\"sucess\":true,\"message\":\"\",\"response\":["
                    + readings + "]}") + "meters/";
            GeneralesMovilDetail none = openReport(main);
            assertTrue(readings, TestApp.idleUntil(() -> !none.dialog.isShowing(), 10000));
            assertEquals("", text(none.getView(), R.id.txt5));
        }

        // Fuel 50,5 and battery 12,6 with decimal commas: fuel gets 50.5 * 77 / 100 = 38 (truncated).
        WebServices.Medidores_URL = TestApp.answering("{\"sucess\":true,\"message\":\"\",\"response\":[{"
                + "\"Placa\":\"TNB712\",\"KilometrosTotal\":\"56302\",\"KilometrosDia\":\"47\",\"HorasTotal\":\"217477\","
                + "\"HorasDias\":\"170\",\"VelocidadPromedio\":\"34\",\"VelocidadMaxima\":\"43\",\"NivelBateria\":\"12,6\","
                + "\"Cmb\":\"50,5\",\"Aceleracion\":\"2\",\"Frenadas\":\"5\",\"Giros\":\"13\",\"ExcesoVelocidad\":\"0\"}]}")
                + "meters/";
        View report = openReport(main).getView();
        assertTrue(TestApp.idleUntil(() -> "56302".equals(text(report, R.id.txt5)), 10000));
        // Advances the main looper by 4 s so the gauge values set from the reply have been applied
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(38.0, ((SpeedometerGauge) report.findViewById(R.id.fuelmeter)).getSpeed(), 0.01);
        assertEquals(12.6, ((SpeedometerGauge) report.findViewById(R.id.batterymeter)).getSpeed(), 0.01);
    }

    @Test
    public void leavingTheVehicleListOrTheReportBeforeTheServerFailsShowsNoError() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // With the vehicle list refused, tapping the client starts a request that fails after the
        // screen has been left.
        WebServices.Vehicle_List_URL = "http://127.0.0.1:1/vehicles/";
        tap(openGenerales(main), "Buses del Norte");
        TestApp.leaveAtOnce(main, "GeneralesClientDetail");

        // Then the vehicle list works again and only the meters request is refused, so this time
        // the report screen is left before its failure arrives.
        restoreUrl();
        WebServices.Medidores_URL = "http://127.0.0.1:1/meters/";
        tap(shown(main).getView().findViewById(R.id.genlist), "Buses del Norte");
        tap(shown(main).getView().findViewById(R.id.generalelist), "TNB712");
        TestApp.leaveAtOnce(main, "GeneralesMovilDetail");
        // Neither late failure may raise the Technical_Issue dialog.
        assertFalse(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
    }

    private static ListView openGenerales(VMSlideMenuActivity main) {
        ExpandableListView drawer = main.findViewById(R.id.slidemenuitems);
        // The group must be expanded before its child is clicked, as it is when the user opens it
        // by hand.
        drawer.expandGroup(3);
        main.onChildClick(drawer, null, 3, 0, 0);
        return shown(main).getView().findViewById(R.id.genlist);
    }

    private static View openReport() {
        return openReport(TestApp.signIn("transandes", "andes2026")).getView();
    }

    /**
     * Opens Reports > General, client 201, searches its vehicles for TNB and opens 7120; the vehicle
     * list's request queue is stopped once it has answered.
     */
    private static GeneralesMovilDetail openReport(VMSlideMenuActivity main) {
        ListView clients = openGenerales(main);
        // The thread count is taken before the vehicle list is opened, so the later wait proves
        // that the list's request queue has finished.
        long before = TestApp.volleyThreads();
        tap(clients, "Buses del Norte");

        ListView vehicles = shown(main).getView().findViewById(R.id.generalelist);
        assertTrue(TestApp.idleUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2, 10000));
        assertTrue(TestApp.idleUntil(() -> TestApp.volleyThreads() <= before, 5000));
        // The top bar's search box, as the vehicle list took it when the menu was built.
        SearchView search = ((GeneralesClientDetail) shown(main)).search_view;
        // Submitting "TNB" must narrow the two vehicles down to one before the plate is tapped.
        search.setQuery("TNB", true);
        assertEquals(1, vehicles.getAdapter().getCount());
        tap(vehicles, "TNB712");

        Fragment report = shown(main);
        assertTrue(report instanceof GeneralesMovilDetail);
        // The report's title shows the plate, which confirms that the tapped vehicle was the one
        // opened.
        assertEquals("TNB712", text(report.getView(), R.id.lblmovilitle));
        return (GeneralesMovilDetail) report;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
