/*
 * Tests the history flow reached from the drawer under Robolectric. The user picks a client, then
 * a vehicle, then fills the date and time dialog. The route fragment's markers, road, KML zone and
 * point popup are checked on both map types, along with the HistoricoAnimado player opened from
 * the route. Helpers chain the steps: openVehicles signs in and waits for the vehicle list,
 * openRoute adds the vehicle tap and pick, and animation waits for the animation points before
 * pressing the button. Several tests swap the static WebServices URLs for stub answers or a second
 * TrackingServer, and restore undoes both after each test.
 */
package co.ixvolin.historicos;

import static co.ixvolin.TestApp.answering;
import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.openEntry;
import static co.ixvolin.TestApp.row;
import static co.ixvolin.TestApp.search;
import static co.ixvolin.TestApp.shown;
import static co.ixvolin.TestApp.tap;
import static co.ixvolin.TestApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;
import co.ixvolin.server.TrackingServer;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/**
 * Drawer entry 3 (Históricos) for user transandes: client 201 Buses del Norte, vehicle 3050 TNA305
 * (Bus 12), whose 15-minute positions of data.json are drawn for a day and window, on OSM
 * (MapType "1") and on Google's map (MapType "2"), and replayed by HistoricoAnimado.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoricosTest {

    // TestApp first: it points the app at the server before WebServices is loaded.
    private static final TrackingServer SERVER = TestApp.SERVER;
    /**
     * The real URLs are read once, after TestApp has set them, so restore can put back whatever a
     * test replaced.
     */
    private static final String LIST = WebServices.Vehicle_List_URL;
    private static final String ROUTE = WebServices.HistoricoVehiculo;
    private static final String ANIMATION = WebServices.HistoricoAnimado;
    // 3050 on 16-12-2026 08:00, 08:15 and 08:30 (TID 100005-100007).
    private static final LatLng P1 = new LatLng(4.71713, -74.06632), P2 = new LatLng(4.70672, -74.07517),
            P3 = new LatLng(4.69328, -74.07517);
    /**
     * Only the latitude-zero test starts this second server; it stays null in other tests, hence
     * the null check in restore.
     */
    private TrackingServer zeroes;

    /**
     * Runs even after a failed assertion, so a broken URL or a running server never reaches the
     * next test.
     */
    @After
    public void restore() {
        WebServices.Vehicle_List_URL = LIST;
        WebServices.HistoricoVehiculo = ROUTE;
        WebServices.HistoricoAnimado = ANIMATION;
        if (zeroes != null) {
            zeroes.stop();
        }
    }

    @Test
    public void osmRouteOfTheChosenWindowWithRoadKmlAndPointPopup() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // Entry 3 lists the account's two clients first, and the search text filters them by name
        // down to one.
        ListView clients = openEntry(main, R.string.Slide_Menu_3).getView().findViewById(R.id.segilist);
        assertEquals(2, clients.getAdapter().getCount());
        search(main, "Norte");
        assertEquals(1, clients.getAdapter().getCount());
        tap(clients, "Buses del Norte");
        ListView vehicles = vehicles(main);
        search(main, "TNA");
        assertEquals(1, vehicles.getAdapter().getCount());
        tap(vehicles, "TNA305");
        pick("16-12-2026", "08:00", "08:30");

        HistoricosMovilDetailOSM route = (HistoricosMovilDetailOSM) shown(main);
        // The arguments hold the times with dashes instead of colons. The end is widened to the
        // last second of its minute: 08:30 becomes 08-30-59.
        assertEquals("08-00-00", route.getArguments().getString("st_time"));
        assertEquals("08-30-59", route.getArguments().getString("end_time"));
        MapView map = route.map;
        // The road is drawn when its routing thread is done.
        assertTrue(TestApp.idleUntil(() -> of(map, FolderOverlay.class).size() == 1 && of(map, Polyline.class).size() == 1, 10000));
        // The window's three points, in order, as rotated markers (each heading its own shape)
        // labelled with their time; the road through them; the client's KML (Zona Norte).
        List<Marker> markers = of(map, Marker.class).subList(0, 3);
        // Each marker's snippet carries its point's TID. The icon's bitmap size stands for its
        // rotation, because turning a bitmap changes its bounding box unless the angle is a
        // multiple of 90 degrees.
        List<String> tids = new ArrayList<>();
        Set<String> shapes = new HashSet<>();
        for (Marker m : markers) {
            assertEquals("Hist", m.getTitle());
            tids.add(m.getSnippet());
            shapes.add(size(m.getIcon()));
        }
        assertEquals(List.of("100005", "100006", "100007"), tids);
        // Three different sizes mean three different headings.
        assertEquals(3, shapes.size());
        // markerplaca shows the time of the last point in the window, not the first.
        assertEquals("08:30:00", route.markerplaca.getText().toString());
        assertEquals(1, of(map, Polyline.class).size());
        assertEquals(List.of(P1, P2, P3), road(map));

        // The map is centred on the first point; a tap on its marker opens the point's details.
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // The map is drawn once before toPixels, so the projection used for the touch matches a
        // rendered frame.
        map.draw(new Canvas(screen));
        Point at = map.getProjection().toPixels(markers.get(0).getPosition(), null);
        // The touch lands half the icon's height above the anchor, which falls inside the icon
        // whether it is anchored at its bottom or its centre.
        touch(map, at.x, at.y - markers.get(0).getIcon().getIntrinsicHeight() / 2f);
        // The popup is awaited first, then checked for plate and name, address, event with speed,
        // and timestamp.
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(map, "TNA305 - Bus 12"), 10000));
        assertTrue(TestApp.shows(map, "Calle 134 # 50-33"));
        assertTrue(TestApp.shows(map, "En movimiento\nVelocidad: 32"));
        assertTrue(TestApp.shows(map, "2026-12-16 08:00:00"));
    }

    @Test
    public void googleRouteWithPolylineKmlAndPointPopup() {
        // MapType "2" opens HistoricosMovilDetail. This window holds three other points, with
        // their own TIDs.
        HistoricosMovilDetail route = (HistoricosMovilDetail) openRoute("2", "17-12-2026", "14:00", "14:30");
        GoogleMap map = googleMap(route);
        List<String> tids = new ArrayList<>();
        List<String> shapes = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
            assertEquals("Hist", m.getTitle());
            tids.add(m.getSnippet());
            // Google markers here expose a view whose drawable size, like the OSM icons, reflects
            // the rotation.
            shapes.add(size(m.getView().getDrawable()));
        }
        assertEquals(List.of("100013", "100014", "100015"), tids);
        // Headings 315, 315 and 266: the icon turns with the heading.
        assertEquals(shapes.get(0), shapes.get(1));
        assertNotEquals(shapes.get(1), shapes.get(2));
        assertEquals(List.of(new LatLng(4.70578, -74.04823), new LatLng(4.71142, -74.05389),
                new LatLng(4.71076, -74.06407)), map.getPolylines().get(0).getPoints());
        // The road colour is the theme's TBB value, 1E88E5, with full alpha added: 0xFF1E88E5.
        assertEquals(0xFF1E88E5, map.getPolylines().get(0).getColor());
        // The client's KML zone is drawn as a single polygon.
        assertEquals(1, map.getPolygons().size());

        // The touch goes to the map fragment's view at the first marker's screen location, which
        // opens that point's popup.
        View mapView = route.getChildFragmentManager().findFragmentById(R.id.maphistoricos).getView();
        Point at = map.getProjection().toScreenLocation(map.getMarkers().get(0).getPosition());
        touch(mapView, at.x, at.y);
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(mapView, "TNA305 - Bus 12"), 10000));
        assertTrue(TestApp.shows(mapView, "Calle 121 # 32-68"));
        assertTrue(TestApp.shows(mapView, "Encendido\nVelocidad: 0"));
        assertTrue(TestApp.shows(mapView, "2026-12-17 14:00:00"));
    }

    @Test
    public void emptyDateStartOrEndShowsCompleteTheDataAndOpensNothing() {
        VMSlideMenuActivity main = openVehicles("1");
        // Each case leaves exactly one of date, start or end empty.
        String[][] cases = {{"", "08:00", "08:30"}, {"16-12-2026", "", "08:30"}, {"16-12-2026", "08:00", ""}};
        for (String[] c : cases) {
            int toasts = ShadowToast.shownToastCount();
            tap(vehicles(main), "TNA305");
            pick(c[0], c[1], c[2]);
            // Exactly one new toast per case shows that the check fired once, and the client
            // detail stays shown.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Por favor, complete los datos", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(main) instanceof HistoricosClientDetail);
            // The dialog is dismissed so the next tap opens a new one, which pick then finds as
            // the latest dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void refusedOrUnreadableVehicleListHidesTheWaitAndKeepsTheStoredVehicles() {
        VMSlideMenuActivity main = openVehicles("1");
        // Backing out and tapping the client again repeats the vehicle request, this time against
        // a stub that answers with a failure and a message.
        main.onBackPressed();
        WebServices.Vehicle_List_URL = answering("{\"sucess\":false,\"message\":\"Sin vehículos\"}") + "vehicles/";
        tap(shown(main).getView().findViewById(R.id.segilist), "Buses del Norte");
        // The vehicles stored by the first load are listed again.
        assertTrue(TestApp.shows(row(vehicles(main), 0), "TNA305"));
        // The progress dialog must still close after the refusal.
        assertTrue(TestApp.idleUntil(() -> !waiting(), 10000));

        main.onBackPressed();
        // An empty object has no list in it; the client detail must stay shown and the wait must
        // close.
        WebServices.Vehicle_List_URL = answering("{}") + "vehicles/";
        tap(shown(main).getView().findViewById(R.id.segilist), "Buses del Norte");
        assertTrue(TestApp.idleUntil(() -> shown(main) instanceof HistoricosClientDetail && !waiting(), 10000));
    }

    @Test
    public void unreadableRouteAndAnUnreadableHeadingHideTheWaitOnBothMaps() {
        // The route's "response" is not an object; the animation's second point has no heading.
        String body = "{\"sucess\":true,\"message\":\"\",\"response\":[{\"ticket\":\"100005\",\"lat\":4.71713,\"lng\":-74.06632,"
                + "\"fh\":\"2026-12-16T08:00:00\",\"speed\":\"32\",\"ne\":\"En movimiento\",\"s\":\"10\"},{\"ticket\":\"100006\","
                + "\"lat\":4.70672,\"lng\":-74.07517,\"fh\":\"2026-12-16T08:15:00\",\"speed\":\"39\",\"ne\":\"En movimiento\",\"s\":\"\"}]}";
        // Each map type gets its own stub with the same body, used for both the route and the
        // animation URLs.
        for (String mapType : new String[] {"1", "2"}) {
            String url = answering(body);
            WebServices.HistoricoVehiculo = url + "history/route/";
            WebServices.HistoricoAnimado = url + "history/animation/";
            Fragment route = openRoute(mapType, "16-12-2026", "08:00", "08:30");
            List<?> points = route instanceof HistoricosMovilDetail ? ((HistoricosMovilDetail) route).historicForAnimation
                    : ((HistoricosMovilDetailOSM) route).historicForAnimation;
            // Of the two points, only the one with a heading is kept for the animation, so exactly
            // one is expected once the wait closes.
            assertTrue(mapType, TestApp.idleUntil(() -> !waiting() && points.size() == 1, 10000));
        }
    }

    @Test
    public void vehicleListErrorShowsTechnicalIssueAndRetryShowsTheList() {
        // The list URL is broken before sign-in, so the very first vehicle load fails.
        WebServices.Vehicle_List_URL = "http://127.0.0.1:1/vehicles/";
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        tap(openEntry(main, R.string.Slide_Menu_3).getView().findViewById(R.id.segilist), "Buses del Norte");
        // The failure must show Low_Internet in a dialog, and a Technical_Issue dialog must be
        // among those shown.
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
        assertTrue(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));

        // With the real URL back, the dialog's yes button retries the load and the list fills in.
        WebServices.Vehicle_List_URL = LIST;
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ListView vehicles = vehicles(main);
        assertTrue(TestApp.shows(vehicles.getAdapter().getView(0, null, vehicles), "TNA305"));
    }

    @Test
    public void routeWithoutPointsShowsTheServersMessageOrNoMarkerDataOnBothMaps() throws Exception {
        // The same data with 3050's positions at latitude 0: points come back but none is usable.
        Path data = Files.createTempFile("zeroes", ".json");
        // A temporary copy of the stub data, removed when the JVM exits.
        data.toFile().deleteOnExit();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.json"), StandardCharsets.UTF_8)) {
            // Only lines with a TID belonging to vehicle 3050 get their lat rewritten to 0; every
            // other line is copied unchanged.
            lines.add(line.contains("\"TID\"") && line.contains("\"ID\": 3050,") ? line.replaceAll("\"lat\": [-0-9.]+", "\"lat\": 0") : line);
        }
        Files.write(data, lines, StandardCharsets.UTF_8);
        // Kept in a field so restore stops this server even when an assertion fails.
        zeroes = TrackingServer.start(0, data.toString());

        for (String mapType : new String[] {"1", "2"}) {
            VMSlideMenuActivity main = openVehicles(mapType);
            tap(vehicles(main), "TNA305");
            // A window with no positions, on the real server: the server's message names the plate
            // and the vehicle's name.
            pick("16-12-2026", "12:00", "13:00");
            String message = "No hay recorrido de TNA305 (Bus 12) en la fecha y horas seleccionadas";
            assertTrue(mapType, TestApp.idleUntil(() -> TestApp.dialogShows(message), 10000));
            assertTrue(mapType, TestApp.idleUntil(() -> !waiting(), 10000));

            // Next, the altered server answers the usual window. Points come back, but at latitude
            // 0 none is usable, which must give No_Marker_Data_Hist.
            WebServices.HistoricoVehiculo = zeroes.baseUrl() + "history/route/";
            WebServices.HistoricoAnimado = zeroes.baseUrl() + "history/animation/";
            main.onBackPressed();
            tap(vehicles(main), "TNA305");
            pick("16-12-2026", "08:00", "08:30");
            assertTrue(mapType, TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.No_Marker_Data_Hist)), 10000));
            // The URLs are reset inside the loop so the second map type starts again from the real
            // server.
            WebServices.HistoricoVehiculo = ROUTE;
            WebServices.HistoricoAnimado = ANIMATION;
        }
    }

    @Test
    public void googleAnimationStepsBackAndForthAndComingBackDrawsTheTripOnce() {
        HistoricosMovilDetail route = (HistoricosMovilDetail) openRoute("2", "16-12-2026", "08:00", "08:30");
        googleMap(route);
        View anim = animation(route, R.id.btnAnimationGoogleMaps);
        HistoricoAnimado player = (HistoricoAnimado) content(route);
        // The player's map arrives asynchronously. A single marker means the first point is
        // placed.
        assertTrue(TestApp.idleUntil(() -> player.mMap != null && player.mMap.getMarkers().size() == 1, 10000));
        GoogleMap map = player.mMap;
        assertPoint(anim, "08:00:00", "Velocidad: 32", "En movimiento");
        assertEquals(P1, map.getMarkers().get(0).getPosition());
        // Forward moves to the second point. Of the two backs that follow, the second finds no
        // earlier point and leaves the player on the first.
        anim.findViewById(R.id.btnadelante).performClick();
        assertPoint(anim, "08:15:00", "Velocidad: 39", "En movimiento");
        assertEquals(P2, map.getMarkers().get(0).getPosition());
        anim.findViewById(R.id.btnatras).performClick();
        anim.findViewById(R.id.btnatras).performClick();
        assertPoint(anim, "08:00:00", "Velocidad: 32", "En movimiento");
        assertEquals(P1, map.getMarkers().get(0).getPosition());

        // Back on the route, the trip is drawn once, and the animation holds it once.
        Object drawn = route.mMap.getMarkers().get(0);
        route.getActivity().onBackPressed();
        // On return the route must show exactly three markers, not six, and the first must be a
        // new object.
        assertTrue(TestApp.idleUntil(() -> route.mMap.getMarkers().size() == 3 && route.mMap.getMarkers().get(0) != drawn, 10000));
        // The extra idle lets any late redraw happen before the check for a single three-point
        // road.
        TestApp.idleFor(500);
        assertEquals(List.of(P1, P2, P3), route.mMap.getPolylines().get(0).getPoints());
        anim = animation(route, R.id.btnAnimationGoogleMaps);
        // Three forwards from the start must reach the last point, so the animation holds the
        // trip's three points once.
        for (int i = 0; i < 3; i++) {
            anim.findViewById(R.id.btnadelante).performClick();
        }
        assertPoint(anim, "08:30:00", "Velocidad: 26", "En movimiento");
    }

    @Test
    public void osmAnimationPlaysToTheEndRestartsAndComingBackDrawsTheTripOnce() {
        HistoricosMovilDetailOSM route = (HistoricosMovilDetailOSM) openRoute("1", "16-12-2026", "08:00", "08:30");
        // The KML folder overlay shows the route has loaded before the animation opens.
        assertTrue(TestApp.idleUntil(() -> of(route.map, FolderOverlay.class).size() == 1, 10000));
        View anim = animation(route, R.id.btnAnimationOSM);
        MapView map = anim.findViewById(R.id.mapanimadoosm);
        assertPoint(anim, "08:00:00", "Velocidad: 32", "En movimiento");
        TextView play = anim.findViewById(R.id.btnplay);
        // Play switches the label to Pausa. Playback then advances by itself, each step within
        // 3000 ms, and the label returns to Reproducir at the end.
        play.performClick();
        assertEquals("Pausa", play.getText().toString());
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(anim, "08:15:00"), 3000));
        assertEquals(P2, position(of(map, Marker.class).get(0)));
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(anim, "08:30:00"), 3000));
        assertTrue(TestApp.idleUntil(() -> "Reproducir".equals(play.getText().toString()), 3000));
        assertPoint(anim, "08:30:00", "Velocidad: 26", "En movimiento");
        assertEquals(P3, position(of(map, Marker.class).get(0)));
        // Restart goes back to the first point and leaves playback running, as Pausa shows; the
        // next click pauses it before leaving.
        anim.findViewById(R.id.btnreiniciar).performClick();
        assertPoint(anim, "08:00:00", "Velocidad: 32", "En movimiento");
        assertEquals("Pausa", play.getText().toString());
        play.performClick();

        route.getActivity().onBackPressed();
        // On return the road must be drawn again as a single polyline through the three points.
        assertTrue(TestApp.idleUntil(() -> of(route.map, Polyline.class).size() == 1, 10000));
        TestApp.idleFor(500);
        assertEquals(List.of(P1, P2, P3), road(route.map));
        View again = animation(route, R.id.btnAnimationOSM);
        for (int i = 0; i < 3; i++) {
            again.findViewById(R.id.btnadelante).performClick();
        }
        assertPoint(again, "08:30:00", "Velocidad: 26", "En movimiento");
    }

    /** Signs in with the map type and opens Históricos > Buses del Norte, its vehicle list loaded. */
    private static VMSlideMenuActivity openVehicles(String mapType) {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // MapType is saved after sign-in and before Históricos opens, so the type that applies is
        // the one chosen by the caller.
        Utils.savePreferenceData(app(), "MapType", mapType);
        tap(openEntry(main, R.string.Slide_Menu_3).getView().findViewById(R.id.segilist), "Buses del Norte");
        // The call only waits until the two vehicles are listed; its result is not needed here.
        vehicles(main);
        return main;
    }

    private static Fragment openRoute(String mapType, String date, String start, String end) {
        VMSlideMenuActivity main = openVehicles(mapType);
        tap(vehicles(main), "TNA305");
        pick(date, start, end);
        return shown(main);
    }

    /** Whether a progress dialog is still showing. */
    private static boolean waiting() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static ListView vehicles(VMSlideMenuActivity main) {
        // A one-element array lets the lambda pass back the list it found. The wait needs the
        // client detail shown, its adapter set and both vehicles listed.
        ListView[] list = new ListView[1];
        assertTrue(TestApp.idleUntil(() -> shown(main) instanceof HistoricosClientDetail
                && (list[0] = shown(main).getView().findViewById(R.id.histlist)).getAdapter() != null
                && list[0].getAdapter().getCount() == 2, 10000));
        return list[0];
    }

    private static GoogleMap googleMap(HistoricosMovilDetail route) {
        // The route is ready when the map exists, the KML polygon is drawn and all three animation
        // points have arrived.
        assertTrue(TestApp.idleUntil(() -> route.mMap != null && route.mMap.getPolygons().size() == 1
                && route.historicForAnimation.size() == 3, 10000));
        return route.mMap;
    }

    /** Taps the route's animation button (once the animation's points are in) and returns its view. */
    private static View animation(Fragment route, int button) {
        List<?> points = route instanceof HistoricosMovilDetail ? ((HistoricosMovilDetail) route).historicForAnimation
                : ((HistoricosMovilDetailOSM) route).historicForAnimation;
        // getView is checked as well, because the button is looked up on it.
        assertTrue(TestApp.idleUntil(() -> points.size() == 3 && route.getView() != null, 10000));
        route.getView().findViewById(button).performClick();
        Fragment anim = content(route);
        assertTrue(anim instanceof HistoricoAnimado);
        return anim.getView();
    }

    private static void assertPoint(View anim, String hora, String velocidad, String evento) {
        assertEquals(hora, ((TextView) anim.findViewById(R.id.lblhora)).getText().toString());
        assertEquals(velocidad, ((TextView) anim.findViewById(R.id.lblvelocidad)).getText().toString());
        assertEquals(evento, ((TextView) anim.findViewById(R.id.lblevento)).getText().toString());
    }

    private static Fragment content(Fragment any) {
        // Gives the fragment now shown in the activity that holds any. This is how the tests reach
        // the player that replaced the route.
        return shown((VMSlideMenuActivity) any.getActivity());
    }

    /** Fills the date and time dialog as its pickers would and presses OK. */
    private static void pick(String date, String start, String end) {
        // Relies on the date dialog being the latest dialog shown, which is why the empty-field
        // test dismisses it each round.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDate)).setText(date);
        ((EditText) dialog.findViewById(R.id.editTextTimeStart)).setText(start);
        ((EditText) dialog.findViewById(R.id.editTextTimeEnd)).setText(end);
        dialog.findViewById(R.id.btn_ok_datetime_picker).performClick();
        // The idle lets the response to OK, such as a toast or a fragment change, take effect
        // before the caller checks it.
        TestApp.idleFor(300);
    }

    /**
     * Keeps the map's overlays of the given type in their drawing order, so index 0 is the first
     * one added.
     */
    private static <T extends Overlay> List<T> of(MapView map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) {
                found.add(type.cast(o));
            }
        }
        return found;
    }

    /** The points of the route's road (the one Polyline overlay). */
    private static List<LatLng> road(MapView map) {
        List<LatLng> points = new ArrayList<>();
        // getActualPoints gives the polyline's vertices, which are converted to LatLng so they
        // compare equal to P1 to P3.
        for (org.osmdroid.util.GeoPoint p : of(map, Polyline.class).get(0).getActualPoints()) {
            points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        return points;
    }

    private static LatLng position(Marker marker) {
        return new LatLng(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
    }

    private static String size(Drawable icon) {
        // The icon must be a BitmapDrawable. Its size as a "WIDTHxHEIGHT" string is how the tests
        // tell rotations apart.
        Bitmap b = ((BitmapDrawable) icon).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }
}
