/*
 * Drives the alarms flow end to end under Robolectric. Each test signs in, opens the alarms drawer
 * entry and taps a client to reach its vehicle list, then taps a vehicle to reach its alarm
 * screen, whose rows come from the server at WebServices.Alarmas_URL. openClient and alarms check
 * which fragment is shown at each step and wait up to 10 s for rows, because answers arrive
 * asynchronously. Tests that need another answer overwrite the static Alarmas_URL or
 * Vehicle_List_URL and restore it in a finally block, since that static is read by every later
 * test in the same run.
 */
package co.ixvolin.alarmas;

import static co.ixvolin.TestApp.answering;
import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.openEntry;
import static co.ixvolin.TestApp.rows;
import static co.ixvolin.TestApp.search;
import static co.ixvolin.TestApp.shown;
import static co.ixvolin.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** A vehicle's alarms, reached through drawer entry 8. */
@RunWith(RobolectricTestRunner.class)
public class AlarmasTest {

    @Test
    public void alarmsShowEventStartDateAndInfoAndLuciaHasNoMaintenanceEntry() {
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        ExpandableListView drawer = main.findViewById(R.id.slidemenuitems);
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            // Every drawer group is checked, so no group of this user's menu may start with the
            // Slide_Menu_5 label.
            assertFalse(((String) drawer.getExpandableListAdapter().getGroup(g)).startsWith(app().getString(R.string.Slide_Menu_5)));
        }
        ListView vehicles = openClient(main, "Lucía Martínez - Particular");
        // The list fills asynchronously. Searching before both rows have arrived would filter an
        // incomplete list.
        assertTrue(TestApp.idleUntil(() -> rows(vehicles).size() == 2, 10000));
        // A part of the plate is enough: "204" leaves only the one matching vehicle.
        search(main, "204");
        assertEquals(List.of("LMZ204 Mi carro"), rows(vehicles));
        tap(vehicles, "LMZ204");

        List<String> alarms = rows(alarms(main));
        // Each row joins the "Alarma", "Fecha" and "Info" labels with their values. The expected
        // order puts the 17-12 alarm first and the 16-12 one last.
        assertEquals(5, alarms.size());
        assertEquals("Alarma Salida de geozona Fecha 17-12-2026 14:30:06 Info Salió de Chapinero por Calle 39 # 35-48",
                alarms.get(0));
        assertEquals("Alarma Encendido Fecha 16-12-2026 07:00:06 Info Motor encendido en Calle 58 # 50-71", alarms.get(4));
    }

    @Test
    public void alarmRowsAreNotRepeatedWhenTheScreenIsShownAgain() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        tap(openClient(main, "Buses del Norte"), "TNA305");
        // This keeps the fragment instance, so the identity checks below can prove that back
        // returns to the same object rather than a new one.
        Fragment screen = shown(main);
        assertEquals(6, rows(alarms(main)).size());

        main.getWindow().getDecorView().findViewById(R.id.imgacc).performClick();
        assertFalse(shown(main) == screen);
        // Going back to the same instance recreates its view and fills the list again. The 300 ms
        // idle gives a second fill time to append, so a count still at 6 means rows were not added
        // twice.
        main.onBackPressed();
        assertTrue(shown(main) == screen);
        ListView again = alarms(main);
        TestApp.idleFor(300);
        assertEquals(6, rows(again).size());
    }

    @Test
    public void noAlarmShowsTheNoDataPanel() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // The server answers an empty alarm list with sucess false, and every vehicle has alarms:
        // a one-answer server gives the empty list the app's own check is written for.
        String url = WebServices.Alarmas_URL;
        WebServices.Alarmas_URL = answering("{\"sucess\":true,\"message\":\"0 alarmas\",\"response\":[]}") + "alarms/";
        try {
            tap(openClient(main, "Carga Express"), "CEX51A");
            View panel = shown(main).getView().findViewById(R.id.ele_nodatas);
            // The panel turns visible only after the answer is handled, so the test waits for it
            // before checking its text and the empty list.
            assertTrue(TestApp.idleUntil(() -> panel.getVisibility() == View.VISIBLE, 10000));
            assertTrue(TestApp.shows(panel, "No hay datos para mostrar"));
            assertEquals(0, rows(shown(main).getView().findViewById(R.id.alarmasmovillist)).size());
        } finally {
            // Restoring in finally keeps the real URL for later tests even when an assertion above
            // fails.
            WebServices.Alarmas_URL = url;
        }
    }

    @Test
    public void retryAfterAnErrorShowsTheAlarms() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView vehicles = openClient(main, "Carga Express");
        String url = WebServices.Alarmas_URL;
        // Nothing is expected to listen on port 1, so the request fails and the Low_Internet
        // dialog appears.
        WebServices.Alarmas_URL = "http://127.0.0.1:1/alarms/";
        try {
            tap(vehicles, "CEX152");
            assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
        } finally {
            // The URL is restored before the retry is clicked, so the five rows below can only
            // come from a new request to the real server.
            WebServices.Alarmas_URL = url;
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        List<String> alarms = rows(alarms(main));
        assertEquals(5, alarms.size());
        assertTrue(alarms.get(0).startsWith("Alarma Salida de geozona Fecha 17-12-2026 14:45:06"));
    }

    @Test
    public void aRejectedOrUnreadableAnswerClosesTheWaitDialog() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView vehicles = openClient(main, "Carga Express");
        String url = WebServices.Alarmas_URL;
        try {
            // This is a well-formed answer with sucess false. Its message must reach a dialog, and
            // the fragment's wait dialog must be closed.
            WebServices.Alarmas_URL = answering("{\"sucess\":false,\"message\":\"Móvil sin reporte\"}") + "alarms/";
            tap(vehicles, "CEX152");
            assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Móvil sin reporte"), 10000));
            assertFalse(((AlarmasMovilDetail) shown(main)).dialog.isShowing());

            main.onBackPressed();
            // This body is not JSON, so the parse fails. The wait dialog must still close.
            WebServices.Alarmas_URL = answering("Servicio en mantenimiento") + "alarms/";
            tap(shown(main).getView().findViewById(R.id.alarmaslist), "CEX152");
            // The dialog is captured in a local, so the lambda keeps checking this screen's dialog
            // and not whatever fragment is shown later.
            ProgressDialog wait = ((AlarmasMovilDetail) shown(main)).dialog;
            assertTrue(TestApp.idleUntil(() -> !wait.isShowing(), 10000));
        } finally {
            WebServices.Alarmas_URL = url;
        }
    }

    @Test
    public void anErrorArrivingAfterTheUserLeftIsDropped() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView vehicles = openClient(main, "Carga Express");
        String url = WebServices.Alarmas_URL;
        String list = WebServices.Vehicle_List_URL;
        WebServices.Alarmas_URL = "http://127.0.0.1:1/alarms/";
        // Both the alarm and the vehicle-list requests now fail, so each leave below races a
        // failing answer.
        WebServices.Vehicle_List_URL = "http://127.0.0.1:1/vehicles/";
        try {
            tap(vehicles, "CEX152");
            // The screen is left at once. The later failure must show no dialog and must not move
            // the user off the client screen they went back to.
            TestApp.leaveAtOnce(main, "AlarmasmovilDetail");
            assertFalse(TestApp.anyDialogShows(app().getString(R.string.Low_Internet)));
            assertTrue(shown(main) instanceof AlarmasClientDetail);
            main.onBackPressed();
            // Tapping the client again starts the failing vehicle-list request, and the user
            // leaves before it ends.
            tap(shown(main).getView().findViewById(R.id.alarmaslist), "Carga Express");
            TestApp.leaveAtOnce(main, "AlarmasmovilDetail");
            assertFalse(TestApp.anyDialogShows(app().getString(R.string.Low_Internet)));
            assertTrue(shown(main) instanceof Alarmas);
        } finally {
            WebServices.Alarmas_URL = url;
            WebServices.Vehicle_List_URL = list;
        }
    }

    /** Opens drawer entry 8 and taps the client; returns its vehicle list. */
    private static ListView openClient(VMSlideMenuActivity main, String client) {
        assertTrue(openEntry(main, R.string.Slide_Menu_8) instanceof Alarmas);
        tap(shown(main).getView().findViewById(R.id.alarmaslist), client);
        assertTrue(shown(main) instanceof AlarmasClientDetail);
        // The client screen reuses the alarmaslist id for its vehicle list.
        return shown(main).getView().findViewById(R.id.alarmaslist);
    }

    /** The alarm list of the vehicle screen shown, once the server's answer has filled it. */
    private static ListView alarms(VMSlideMenuActivity main) {
        assertTrue(shown(main) instanceof AlarmasMovilDetail);
        ListView list = shown(main).getView().findViewById(R.id.alarmasmovillist);
        // This waits for at least one row, so a vehicle without alarms would fail here. The
        // no-data test reads the list directly instead.
        assertTrue(TestApp.idleUntil(() -> !rows(list).isEmpty(), 10000));
        return list;
    }
}
