/*
 * Drives the maintenance screens through the slide menu under Robolectric: sign in, open drawer
 * entry 5, pick a client, pick a vehicle, then read or add to its routine list. The helpers
 * openClient and routines check which fragment is shown at each step and wait on the looper until
 * the list has rows, so each test must call them in screen order. The registration test fills the
 * plus button's form and checks the answer dialog, the request the test server recorded and the
 * routine lists shown afterwards. The error tests point the static WebServices.Mantenimiento_URL
 * at a refused local port and put it back in a finally block, because later tests read the same
 * field.
 */
package co.ixvolin.mantenimiento;

import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.openEntry;
import static co.ixvolin.TestApp.row;
import static co.ixvolin.TestApp.rows;
import static co.ixvolin.TestApp.search;
import static co.ixvolin.TestApp.shown;
import static co.ixvolin.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** A vehicle's maintenance routines, registering a service, and the screen's error paths. */
@RunWith(RobolectricTestRunner.class)
public class MantenimientoTest {

    @Test
    public void searchedVehicleShowsItsRoutinesWithNextDueAndDate() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView vehicles = openClient(main, "Buses del Norte");
        // The vehicle list fills asynchronously, so wait up to 10 s for both rows before any
        // search is run against it.
        assertTrue(TestApp.idleUntil(() -> rows(vehicles).size() == 2, 10000));
        search(main, "305");
        assertEquals(1, rows(vehicles).size());
        assertTrue(rows(vehicles).get(0).contains("TNA305"));
        // A query that matches nothing leaves zero rows and must turn on the empty panel
        // ele_nodatas.
        search(main, "zzz");
        assertEquals(0, rows(vehicles).size());
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.ele_nodatas).getVisibility());
        // After the empty search no row is visible, so a matching query brings TNA305 back before
        // it can be tapped.
        search(main, "TNA");
        tap(vehicles, "TNA305");

        ListView routines = routines(main);
        // The rows are compared as a whole list, so the order of the routines matters as well as
        // their next-due values and dates.
        assertEquals(List.of("Rutina Cambio de aceite Próximo 44851 Fecha 2026-10-02",
                "Rutina Revisión de frenos Próximo 45051 Fecha 2026-07-15",
                "Rutina Cambio de llantas Próximo 62651 Fecha 2026-03-28"), rows(routines));
    }

    @Test
    public void registeredServiceShowsTheAnswerAndTheNextListsShowTheRoutineOnce() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        tap(openClient(main, "Buses del Norte"), "TNB712");
        ListView routines = routines(main);
        Fragment first = shown(main);

        // The plus button of the first routine opens the registration form; its odometer field
        // comes filled in and cannot be edited.
        row(routines, 0).findViewById(R.id.btniconplus).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText odometer = form.findViewById(R.id.etview1);
        assertEquals("52502", odometer.getText().toString());
        assertFalse(odometer.isEnabled());
        ((EditText) form.findViewById(R.id.etview2)).setText("5");
        ((EditText) form.findViewById(R.id.etview3)).setText("2");
        // Submitting with oil 5 and additional 2 sends the request; the answer dialog then reports
        // the next service at 61302, which is 5000 km past the 56302 reading.
        form.findViewById(R.id.btn_iam).performClick();

        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("registrado"), 10000));
        assertTrue(TestApp.dialogShows("\"Cambio de aceite\" registrado para TNB712"));
        assertTrue(TestApp.dialogShows("a los 56302 km (aceite: 5, adicional: 2). Próximo a los 61302 km."));
        // Exactly one maintenance request is recorded under vehicle 7120, and its body is compared
        // as the server stored it.
        assertEquals(List.of("4/2/5/101"), TestApp.SERVER.recorded("maintenance", "7120"));

        // Confirming the answer dialog opens a new routine screen instead of reusing the first
        // one, and its top row carries the new next-due value and today's date.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        String today = LocalDate.now().toString();
        ListView next = routines(main);
        assertFalse(shown(main) == first);
        assertEquals("Rutina Cambio de aceite Próximo 61302 Fecha " + today, rows(next).get(0));

        // Back returns to the very same first fragment; after 300 ms it still has three rows, so
        // the registered routine was updated in place rather than added a second time.
        main.onBackPressed();
        ListView again = routines(main);
        assertTrue(shown(main) == first);
        TestApp.idleFor(300);
        assertEquals(3, rows(again).size());
        assertEquals("Rutina Cambio de aceite Próximo 61302 Fecha " + today, rows(again).get(0));
    }

    @Test
    public void listErrorOffersRetryAndRejectedRegistrationShowsTheServersMessage() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView vehicles = openClient(main, "Carga Express");
        String url = WebServices.Mantenimiento_URL;
        // Port 1 on the loopback refuses the connection, so the routine request fails at once.
        WebServices.Mantenimiento_URL = "http://127.0.0.1:1/maintenance/";
        try {
            tap(vehicles, "CEX152");
            assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
            assertTrue(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
        } finally {
            WebServices.Mantenimiento_URL = url;
        }
        // The retry runs after the real URL is back, so it loads the routines normally.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ListView routines = routines(main);
        assertTrue(rows(routines).get(0).contains("Cambio de aceite Próximo 70153"));

        row(routines, 0).findViewById(R.id.btniconplus).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.etview2)).setText("abc");
        form.findViewById(R.id.btn_iam).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Valor no válido: aceite \"abc\", adicional \"0\""), 10000));
        assertTrue(TestApp.SERVER.recorded("maintenance", "15200").isEmpty());
    }

    @Test
    public void anErrorArrivingAfterTheUserLeftIsDropped() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView vehicles = openClient(main, "Carga Express");
        String url = WebServices.Mantenimiento_URL;
        String list = WebServices.Vehicle_List_URL;
        // Both the routine URL and the vehicle list URL are refused, so each screen's request
        // fails after the user has already left it.
        WebServices.Mantenimiento_URL = "http://127.0.0.1:1/maintenance/";
        WebServices.Vehicle_List_URL = "http://127.0.0.1:1/vehicles/";
        try {
            tap(vehicles, "CEX152");
            // Leaving the vehicle screen before the failure arrives must show no Low_Internet
            // dialog, and the vehicle list must stay on screen.
            TestApp.leaveAtOnce(main, "MantenimientoMovilDeta");
            assertFalse(TestApp.anyDialogShows(app().getString(R.string.Low_Internet)));
            assertTrue(shown(main) instanceof MantenimientoClientDetail);
            // Going back and opening the client again starts a vehicle list request that fails,
            // and leaving that screen in turn must also stay silent.
            main.onBackPressed();
            tap(shown(main).getView().findViewById(R.id.mantlist), "Carga Express");
            TestApp.leaveAtOnce(main, "MantenimientoClientDeta");
            assertFalse(TestApp.anyDialogShows(app().getString(R.string.Low_Internet)));
            assertTrue(shown(main) instanceof Mantenimiento);
        } finally {
            WebServices.Mantenimiento_URL = url;
            WebServices.Vehicle_List_URL = list;
        }
    }

    /** Opens drawer entry 5 and taps the client; returns its vehicle list. */
    private static ListView openClient(VMSlideMenuActivity main, String client) {
        // The client list and the vehicle list both use the id mantlist, so the fragment check is
        // what tells the two screens apart.
        assertTrue(openEntry(main, R.string.Slide_Menu_5) instanceof Mantenimiento);
        tap(shown(main).getView().findViewById(R.id.mantlist), client);
        assertTrue(shown(main) instanceof MantenimientoClientDetail);
        return shown(main).getView().findViewById(R.id.mantlist);
    }

    /** The routine list of the vehicle screen shown, once the server's answer has filled it. */
    private static ListView routines(VMSlideMenuActivity main) {
        // Fails at once if the vehicle screen is not the one shown, instead of waiting 10 s on the
        // wrong list.
        assertTrue(shown(main) instanceof MantenimientoMovilDetail);
        ListView list = shown(main).getView().findViewById(R.id.mantmovillist);
        assertTrue(TestApp.idleUntil(() -> !rows(list).isEmpty(), 10000));
        return list;
    }
}
