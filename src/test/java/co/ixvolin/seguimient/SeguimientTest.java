/*
 * Tests tracking: drawer entry 2 lists clients, a client lists its vehicles, and a vehicle opens a
 * map screen that polls the server for its latest report. Without a MapType preference the tests
 * get the osmdroid screen (SeguimentMovilDetailOSM); with MapType "2" they get the Google Maps one
 * (SeguimentMovilDetail). Tests repoint the static detail, nearby and list URLs at a refused port,
 * at a history point or at TestApp.answering replies, and call getMovilDetails directly to poll
 * instead of waiting. tapVehicle keeps the opened screen in tracked, and restore() writes back the
 * URLs captured when the class loaded and stops that screen's timer. The helpers read the maps as
 * drawn: trail and nearby markers, the geofence polygon, and the popup texts and buttons.
 */
package co.ixvolin.seguimient;

import static co.ixvolin.TestApp.answering;
import static co.ixvolin.TestApp.app;
import static co.ixvolin.TestApp.noGps;
import static co.ixvolin.TestApp.openEntry;
import static co.ixvolin.TestApp.rows;
import static co.ixvolin.TestApp.search;
import static co.ixvolin.TestApp.shown;
import static co.ixvolin.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.ixvolin.TestApp;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** Drawer entry 2, a client's vehicles, and one vehicle followed on the OSM and Google maps. */
@RunWith(RobolectricTestRunner.class)
public class SeguimientTest {

    // TNA305's report at 16:30 on 17-12-2026 and its latest one, at 16:45 (stubs/server/data.json).
    private static final double LAT_1630 = 4.70796, LNG_1630 = -74.04019, LAT = 4.70578, LNG = -74.04823;
    // TestApp first: it points the app at the server before WebServices is loaded.
    private static final String BASE = TestApp.SERVER.baseUrl();
    /**
     * Captured once, when the class is loaded, so restore() can put back whatever a test changed.
     */
    private static final String LIST_URL = WebServices.Vehicle_List_URL, DETAIL_URL = WebServices.Vehicle_Segu_Movil_Detials,
            NEARBY_URL = WebServices.Vehicle_Segu_Movil_Near_By;

    /**
     * The last vehicle screen opened by tapVehicle; null when a test never opened one, in which
     * case restore() stops no timer.
     */
    private Fragment tracked;

    @After
    public void restore() {
        WebServices.Vehicle_List_URL = LIST_URL;
        WebServices.Vehicle_Segu_Movil_Detials = DETAIL_URL;
        WebServices.Vehicle_Segu_Movil_Near_By = NEARBY_URL;
        // The 30 s timers outlive the test otherwise.
        if (tracked instanceof SeguimentMovilDetail) {
            ((SeguimentMovilDetail) tracked).stopTimmer();
        } else if (tracked instanceof SeguimentMovilDetailOSM) {
            ((SeguimentMovilDetailOSM) tracked).stopTimmer();
        }
    }

    @Test
    public void searchNarrowsClientsByNameAndVehiclesByPlateOrNumber() {
        // The query "carga" is lower case, so the client search must ignore case.
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        ListView clients = openTracking(main);
        assertTrue(TestApp.idleUntil(() -> rows(clients).size() == 2, 5000));
        assertEquals(List.of("Buses del Norte", "Carga Express"), rows(clients));
        search(main, "carga");
        assertEquals(List.of("Carga Express"), rows(clients));

        tap(clients, "Carga Express");
        assertTrue(shown(main) instanceof SeguimentClientDetail);
        ListView vehicles = shown(main).getView().findViewById(R.id.segilist);
        assertTrue(TestApp.idleUntil(() -> rows(vehicles).size() == 2, 10000));
        // Each vehicle row reads as plate, name, date of the last report and address.
        assertEquals(List.of("CEX152 - Camión 3 2026-12-17 16:45:00 Calle 9 Sur # 115-86",
                "CEX51A - Moto 1 2026-12-17 16:45:00 Calle 14 Sur # 115-37"), rows(vehicles));
        // "51A" matches part of a plate and "Camión" matches a vehicle name, so the search looks
        // at both.
        search(main, "51A");
        assertEquals(List.of("CEX51A"), plates(vehicles));
        search(main, "Camión");
        assertEquals(List.of("CEX152"), plates(vehicles));
        View panel = shown(main).getView().findViewById(R.id.ele_nodatas);
        assertEquals(View.GONE, panel.getVisibility());
        // A query that matches no vehicle empties the list and shows the no-data panel, which
        // stays hidden while rows remain.
        search(main, "XYZ999");
        assertEquals(0, rows(vehicles).size());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void vehicleListErrorShowsTechnicalIssueAndRetryReloads() {
        // This user has a single client of their own; the list URL is broken only after the client
        // list has loaded, so only the vehicle list fails.
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        ListView clients = openTracking(main);
        WebServices.Vehicle_List_URL = "http://127.0.0.1:1/vehicles/";
        tap(clients, "Lucía Martínez - Particular");
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.Low_Internet)), 10000));
        assertTrue(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
        WebServices.Vehicle_List_URL = LIST_URL;
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ListView vehicles = shown(main).getView().findViewById(R.id.segilist);
        // The retry, against the restored URL, loads that client's two plates.
        assertTrue(TestApp.idleUntil(() -> plates(vehicles).equals(List.of("LMZ204", "LMZ610")), 10000));
    }

    @Test
    public void osmFollowsTheVehicleWithATrailItsGeofenceAndTheVehiclesNearby() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // The first poll brings the 16:30 report, the next ones the latest. No nearby vehicles at
        // first, so that the marker template keeps the trail's label.
        WebServices.Vehicle_Segu_Movil_Detials = DETAIL_URL.replace("vehicle/detail/", "history/point/100023/");
        WebServices.Vehicle_Segu_Movil_Near_By = "http://127.0.0.1:1/";
        SeguimentMovilDetailOSM screen = (SeguimentMovilDetailOSM) openVehicle(main, "Buses del Norte", "TNA305");
        assertTrue(TestApp.shows(screen.getView(), "TNA305"));
        // The header shows today's date in dd-MM-yyyy, taken from the device clock.
        assertTrue(TestApp.shows(screen.getView(), new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
        assertTrue(TestApp.idleUntil(() -> trail(screen).size() == 1, 10000));
        assertEquals("16:30:00", screen.markerplaca.getText().toString());
        // The trail icon is the marker template turned by the 303-degree heading of the 16:30
        // report.
        assertTurned(((BitmapDrawable) trail(screen).get(0).getIcon()).getBitmap(), screen.drawableview, 303);
        // The map is centred on the first report.
        assertNear(LAT_1630, LNG_1630, screen.map.getMapCenter().getLatitude(), screen.map.getMapCenter().getLongitude());

        assertTrue(screen.nearbymarkers.isEmpty());

        WebServices.Vehicle_Segu_Movil_Detials = DETAIL_URL;
        WebServices.Vehicle_Segu_Movil_Near_By = NEARBY_URL;
        // Calling the poll directly stands in for the 30 s timer; this poll returns the latest
        // report and adds a second trail marker.
        screen.getMovilDetails();
        assertTrue(TestApp.idleUntil(() -> trail(screen).size() == 2, 10000));
        assertEquals("2026-12-17 16:45:00", trail(screen).get(1).getSnippet());
        assertNear(LAT, LNG, trail(screen).get(1).getPosition().getLatitude(), trail(screen).get(1).getPosition().getLongitude());
        assertNear(LAT, LNG, screen.map.getMapCenter().getLatitude(), screen.map.getMapCenter().getLongitude());
        // A further poll returns the same report, and after 1.5 s the trail still has two markers,
        // so an unchanged position adds no point.
        screen.getMovilDetails();
        TestApp.idleFor(1500);
        assertEquals(2, trail(screen).size());

        // The geofence arrives as KML overlays, so geofence() searches inside folders for its
        // polygon.
        assertTrue(TestApp.idleUntil(() -> geofence(screen) != null, 10000));
        assertEquals("Zona Norte", geofence(screen).getTitle());
        // The nearby URL is working again, so three other vehicles appear, each with its plate as
        // the marker title.
        assertTrue(TestApp.idleUntil(() -> screen.nearbymarkers.size() == 3, 10000));
        assertEquals(Set.of("TNB712", "CEX51A", "CEX152"),
                screen.nearbymarkers.stream().map(Marker::getTitle).collect(Collectors.toSet()));
    }

    @Test
    public void osmPopupShowsTheReportAndItsButtonsWork() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        SeguimentMovilDetailOSM screen = (SeguimentMovilDetailOSM) openVehicle(main, "Buses del Norte", "TNA305");
        assertTrue(TestApp.idleUntil(() -> trail(screen).size() == 1, 10000));
        // The popup's five lines are plate and name, driver, date and state, speed, and address.
        View popup = tapMarker(trail(screen).get(0));
        assertEquals(List.of("TNA305 - Bus 12", "Conductor : Carlos Pérez", "2026-12-17 16:45:00 Apagado", "Velocidad: 0",
                "Calle 121 # 32-68"), popupTexts(popup));
        assertEquals(List.of("Solicitar ubicación", "Ir al móvil", "Desactivar"), buttons(popup));

        // The count of locate requests for 3050 is taken before the click, so the check proves
        // that one new request was sent.
        int asked = TestApp.SERVER.recorded("locate", "3050").size();
        screen.btn_ou.performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Solicitud de ubicación enviada al vehículo TNA305 (Bus 12)"), 10000));
        assertEquals(asked + 1, TestApp.SERVER.recorded("locate", "3050").size());

        // Go-to-vehicle draws one line from the device's fix at 4.65, -74.08 to the vehicle's
        // latest position.
        screen.btn_iam.performClick();
        List<Polyline> lines = screen.map.getOverlays().stream().filter(o -> o instanceof Polyline)
                .map(o -> (Polyline) o).collect(Collectors.toList());
        assertEquals(1, lines.size());
        assertNear(4.65, -74.08, lines.get(0).getPoints().get(0).getLatitude(), lines.get(0).getPoints().get(0).getLongitude());
        assertNear(LAT, LNG, lines.get(0).getPoints().get(1).getLatitude(), lines.get(0).getPoints().get(1).getLongitude());

        // A nearby vehicle's popup shows its own report, without the tracked vehicle's requests.
        assertTrue(TestApp.idleUntil(() -> screen.nearbymarkers.size() == 3, 10000));
        Marker near = screen.nearbymarkers.get(0);
        View nearPopup = tapMarker(near);
        // The nearby popup fills in after its own report arrives, and offers only the go-to
        // button.
        assertTrue(TestApp.idleUntil(() -> popupTexts(nearPopup).contains("TNB712 - Buseta 7"), 10000));
        assertEquals("Conductor : Jorge Ramírez", popupTexts(nearPopup).get(1));
        assertEquals(List.of("Ir al móvil"), buttons(nearPopup));

        // A tap on the tracked vehicle, where the go-to line ends, opens its popup with its buttons.
        screen.map.draw(new Canvas(Bitmap.createBitmap(screen.map.getWidth(), screen.map.getHeight(), Bitmap.Config.ARGB_8888)));
        // The map is drawn once first so that the projection matches the drawn map; toPixels then
        // gives the marker's pixel point to touch.
        touch(screen.map, screen.map.getProjection().toPixels(trail(screen).get(0).getPosition(), null));
        assertTrue(trail(screen).get(0).isInfoWindowShown());
        // The same popup view as before is checked again, and the tracked vehicle's three buttons
        // are back.
        assertEquals(List.of("Solicitar ubicación", "Ir al móvil", "Desactivar"), buttons(popup));

        // With no GPS fix, go-to shows the GPS_Title dialog instead of drawing a line.
        noGps();
        screen.btn_iam.performClick();
        assertTrue(TestApp.dialogShows(app().getString(R.string.GPS_Title)));
    }

    @Test
    public void osmShowsTheServersRefusalAndNoPosition() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // A refusing reply shows the server's message and leaves the trail empty.
        WebServices.Vehicle_Segu_Movil_Detials = answering("{\"sucess\":false,\"message\":\"Vehículo fuera de servicio\"}") + "vehicle/detail/";
        SeguimentMovilDetailOSM refused = (SeguimentMovilDetailOSM) openVehicle(main, "Buses del Norte", "TNA305");
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Vehículo fuera de servicio"), 10000));
        assertEquals(0, trail(refused).size());

        // The reply is switched before going back, so the reopened screen's first poll already
        // gets the report with a 0, 0 position.
        WebServices.Vehicle_Segu_Movil_Detials = answering(noPosition()) + "vehicle/detail/";
        main.onBackPressed();
        SeguimentMovilDetailOSM none = (SeguimentMovilDetailOSM) tapVehicle(main, "TNA305");
        // A report without a position shows No_Marker_Data and adds no trail marker.
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.No_Marker_Data)), 10000));
        assertEquals(0, trail(none).size());
    }

    // --- Google map (MapType "2")

    @Test
    public void googleFollowsTheVehicleWithATrailItsGeofenceAndTheVehiclesNearby() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        // MapType "2" makes the vehicle tap open the Google Maps screen.
        Utils.savePreferenceData(app(), "MapType", "2");
        WebServices.Vehicle_Segu_Movil_Detials = DETAIL_URL.replace("vehicle/detail/", "history/point/100023/");
        WebServices.Vehicle_Segu_Movil_Near_By = "http://127.0.0.1:1/";
        SeguimentMovilDetail screen = (SeguimentMovilDetail) openVehicle(main, "Buses del Norte", "TNA305");
        assertTrue(TestApp.shows(screen.getView(), "TNA305"));
        assertTrue(TestApp.shows(screen.getView(), new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
        // The geofence comes last in the first pass (it draws the marker again at its place).
        assertTrue(TestApp.idleUntil(() -> screen.mMap != null && !screen.mMap.getPolygons().isEmpty(), 10000));
        // The positions are made distinct, because the geofence pass draws the marker a second
        // time at the same place.
        assertEquals(List.of(new LatLng(LAT_1630, LNG_1630)), trailPositions(screen.mMap));
        assertEquals("16:30:00", screen.markerplaca.getText().toString());
        // The trail marker's icon is the template turned by the 303-degree heading.
        assertTurned(((BitmapDrawable) trail(screen.mMap).get(0).getView().getDrawable()).getBitmap(), screen.drawableview, 303);
        assertEquals(new LatLng(LAT_1630, LNG_1630), screen.mMap.getCameraPosition().target);
        // The geofence polygon's first vertex is at 4.715, -74.065.
        assertEquals(new LatLng(4.715, -74.065), screen.mMap.getPolygons().get(0).getPoints().get(0));

        assertTrue(nearby(screen.mMap).isEmpty());

        WebServices.Vehicle_Segu_Movil_Detials = DETAIL_URL;
        WebServices.Vehicle_Segu_Movil_Near_By = NEARBY_URL;
        // The marker count is taken rather than fixed, because the first pass already drew the
        // marker more than once.
        int markers = trail(screen.mMap).size();
        screen.getMovilDetails();
        assertTrue(TestApp.idleUntil(() -> trail(screen.mMap).size() == markers + 1, 10000));
        assertEquals(List.of(new LatLng(LAT_1630, LNG_1630), new LatLng(LAT, LNG)), trailPositions(screen.mMap));
        assertEquals(new LatLng(LAT, LNG), screen.mMap.getCameraPosition().target);
        // Polling the unchanged latest report again adds no marker.
        screen.getMovilDetails();
        TestApp.idleFor(1500);
        assertEquals(markers + 1, trail(screen.mMap).size());

        assertTrue(TestApp.idleUntil(() -> nearby(screen.mMap).size() == 3, 10000));
        // On the Google map a nearby marker's snippet is the vehicle number rather than the plate.
        assertEquals(Set.of("7120", "5100", "15200"),
                nearby(screen.mMap).stream().map(m -> m.getSnippet()).collect(Collectors.toSet()));

        // A poll's request queue stops once answered: polling leaves no threads behind.
        long before = TestApp.volleyThreads();
        screen.getMovilDetails();
        assertTrue(TestApp.idleUntil(() -> TestApp.volleyThreads() <= before, 5000));
    }

    @Test
    public void googlePopupShowsTheReportAndItsButtonsWork() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        Utils.savePreferenceData(app(), "MapType", "2");
        SeguimentMovilDetail screen = (SeguimentMovilDetail) openVehicle(main, "Buses del Norte", "TNB712");
        assertTrue(TestApp.idleUntil(() -> screen.mMap != null && !trail(screen.mMap).isEmpty(), 10000));
        // Taps reach the map through MapWrapperLayout, as a finger's do.
        View mapView = screen.mapWrapperLayout;
        // The marker's map position is turned into screen pixels and touched through the wrapper,
        // which is what opens popwindow.
        touch(mapView, screen.mMap.getProjection().toScreenLocation(trail(screen.mMap).get(0).getPosition()));
        assertTrue(screen.popwindow.isShown());
        assertEquals(List.of("TNB712 - Buseta 7", "Conductor : Jorge Ramírez", "2026-12-17 16:45:00 En movimiento",
                "Velocidad: 21", "Calle 121 # 37-36"), popupTexts(screen.popwindow));
        // The Google popup for this vehicle also offers the power-off and power-on commands.
        assertEquals(List.of("Solicitar ubicación", "Apagar", "Encender", "Ir al móvil"), buttons(screen.popwindow));

        // The command count for 7120 is taken before the tap, and the new entry is read at that
        // index.
        int sent = TestApp.SERVER.recorded("command", "7120").size();
        touch(mapView, screen.btn_Enc);
        assertTrue(TestApp.idleUntil(() -> TestApp.SERVER.recorded("command", "7120").size() == sent + 1, 10000));
        assertEquals("101/0", TestApp.SERVER.recorded("command", "7120").get(sent));

        touch(mapView, screen.btn_iam);
        // Go-to adds exactly one polyline to the map.
        assertEquals(1, screen.mMap.getPolylines().size());
        // From the device (TestApp.signIn's fix) to TNB712's latest position.
        assertEquals(List.of(new LatLng(4.65, -74.08), new LatLng(4.70546, -74.05275)), screen.mMap.getPolylines().get(0).getPoints());

        noGps();
        touch(mapView, screen.btn_iam);
        assertTrue(TestApp.dialogShows(app().getString(R.string.GPS_Title)));
        // The GPS dialog is closed before the nearby taps begin.
        ShadowDialog.getLatestDialog().dismiss();

        // A nearby vehicle's popup shows its own report, without the tracked vehicle's requests.
        assertTrue(TestApp.idleUntil(() -> nearby(screen.mMap).size() == 3, 10000));
        com.google.android.gms.maps.model.Marker near = nearby(screen.mMap).get(0);
        // The first nearby marker is 3050, the other vehicle on this client.
        assertEquals("3050", near.getSnippet());
        // The camera is centred on the nearby marker at the same zoom, so its screen point lies
        // inside the map view when it is touched.
        screen.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(near.getPosition(), screen.mMap.getCameraPosition().zoom));
        TestApp.idleFor(200);
        touch(mapView, screen.mMap.getProjection().toScreenLocation(near.getPosition()));
        assertTrue(TestApp.idleUntil(() -> popupTexts(screen.popwindow).contains("TNA305 - Bus 12"), 10000));
        assertTrue(screen.popwindow.isShown());
        assertEquals(List.of("Ir al móvil"), buttons(screen.popwindow));

        // Touching the tracked vehicle again switches the same popwindow back to its own report
        // and its four buttons.
        LatLng at = trail(screen.mMap).get(0).getPosition();
        screen.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(at, screen.mMap.getCameraPosition().zoom));
        TestApp.idleFor(200);
        touch(mapView, screen.mMap.getProjection().toScreenLocation(at));
        assertTrue(TestApp.idleUntil(() -> popupTexts(screen.popwindow).contains("TNB712 - Buseta 7"), 10000));
        assertEquals(List.of("Solicitar ubicación", "Apagar", "Encender", "Ir al móvil"), buttons(screen.popwindow));
    }

    @Test
    public void googleShowsTheServersRefusalAndALostPosition() {
        VMSlideMenuActivity main = TestApp.signIn("transandes", "andes2026");
        Utils.savePreferenceData(app(), "MapType", "2");
        WebServices.Vehicle_Segu_Movil_Detials = answering("{\"sucess\":false,\"message\":\"Vehículo fuera de servicio\"}") + "vehicle/detail/";
        SeguimentMovilDetail refused = (SeguimentMovilDetail) openVehicle(main, "Buses del Norte", "TNA305");
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Vehículo fuera de servicio"), 10000));
        assertTrue(trail(refused.mMap).isEmpty());

        // With the real URL back, the reopened screen reaches the latest position before the
        // no-position reply is swapped in.
        WebServices.Vehicle_Segu_Movil_Detials = DETAIL_URL;
        main.onBackPressed();
        SeguimentMovilDetail screen = (SeguimentMovilDetail) tapVehicle(main, "TNA305");
        assertTrue(TestApp.idleUntil(() -> screen.mMap != null && trailPositions(screen.mMap).contains(new LatLng(LAT, LNG)), 10000));
        int markers = trail(screen.mMap).size();
        WebServices.Vehicle_Segu_Movil_Detials = answering(noPosition()) + "vehicle/detail/";
        screen.getMovilDetails();
        // The failed poll shows No_Marker_Data and leaves the earlier trail markers where they
        // were.
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.No_Marker_Data)), 10000));
        assertEquals(markers, trail(screen.mMap).size());
    }

    // --- helpers: the drawer, the lists and maps as the user sees them

    /** Opens drawer entry 2; returns its client list. */
    private static ListView openTracking(VMSlideMenuActivity main) {
        // Fails if the drawer entry opens anything other than the Seguimient client list.
        assertTrue(openEntry(main, R.string.Slide_Menu_2) instanceof Seguimient);
        return shown(main).getView().findViewById(R.id.segilist);
    }

    /**
     * Not static, because tapVehicle writes the tracked field.
     */
    private Fragment openVehicle(VMSlideMenuActivity main, String client, String plate) {
        tap(openTracking(main), client);
        assertTrue(shown(main) instanceof SeguimentClientDetail);
        return tapVehicle(main, plate);
    }

    private Fragment tapVehicle(VMSlideMenuActivity main, String plate) {
        tap(shown(main).getView().findViewById(R.id.segilist), plate);
        // Waits 300 ms so the vehicle screen is shown before it is captured and kept for restore()
        // to stop.
        TestApp.idleFor(300);
        return tracked = shown(main);
    }

    private static List<String> plates(ListView list) {
        // The plate is the row text up to its first space.
        return rows(list).stream().map(r -> r.split(" ")[0]).collect(Collectors.toList());
    }

    private static void touch(View view, Point at) {
        TestApp.touch(view, at.x, at.y);
    }

    /** A tap on the target where it is drawn inside the view. */
    private static void touch(View view, View target) {
        // Converts the target's centre into coordinates inside view, so the touch goes through
        // view as a finger's would; a hidden target fails the check.
        int[] v = new int[2], t = new int[2];
        view.getLocationInWindow(v);
        target.getLocationInWindow(t);
        assertTrue(target.isShown());
        TestApp.touch(view, t[0] - v[0] + target.getWidth() / 2, t[1] - v[1] + target.getHeight() / 2);
    }

    /** Taps the marker on the OSM map (what osmdroid's tap on it does); returns the popup it opened. */
    private static View tapMarker(Marker marker) {
        // Waits 200 ms after opening the info window, then returns the window's view.
        marker.showInfoWindow();
        TestApp.idleFor(200);
        assertTrue(marker.isInfoWindowShown());
        return marker.getInfoWindow().getView();
    }

    private static List<String> popupTexts(View popup) {
        // Reads the five popup lines in display order; the popup must contain all five ids.
        return List.of(R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txt5).stream()
                .map(id -> ((TextView) popup.findViewById(id)).getText().toString()).collect(Collectors.toList());
    }

    private static List<String> buttons(View popup) {
        // Keeps only the button labels, in the order they appear in the popup, so the tests check
        // both which buttons show and their order.
        return TestApp.texts(popup).stream().filter(t -> List.of("Solicitar ubicación", "Ir al móvil", "Apagar", "Encender",
                "Desactivar").contains(t)).collect(Collectors.toList());
    }

    private static List<Marker> trail(SeguimentMovilDetailOSM screen) {
        // Every Marker overlay that is not a nearby marker counts as part of the trail.
        return screen.map.getOverlays().stream().filter(o -> o instanceof Marker && !screen.nearbymarkers.contains(o))
                .map(o -> (Marker) o).collect(Collectors.toList());
    }

    /** The first polygon of the KML's folders (Document > Folder > Placemark). */
    private static Polygon geofence(SeguimentMovilDetailOSM screen) {
        // The list grows while it is walked: each folder's items are appended and visited later,
        // which is why an index is used instead of an iterator. Returns the first polygon found,
        // or null if there is none.
        List<Overlay> found = new ArrayList<>(screen.map.getOverlays());
        for (int i = 0; i < found.size(); i++) {
            if (found.get(i) instanceof FolderOverlay) {
                found.addAll(((FolderOverlay) found.get(i)).getItems());
            } else if (found.get(i) instanceof Polygon) {
                return (Polygon) found.get(i);
            }
        }
        return null;
    }

    private static List<com.google.android.gms.maps.model.Marker> trail(GoogleMap map) {
        // Google trail markers are told apart from nearby ones by their title, "segi" against
        // "nearby".
        return map.getMarkers().stream().filter(m -> m.getTitle().equals("segi")).collect(Collectors.toList());
    }

    private static List<LatLng> trailPositions(GoogleMap map) {
        // distinct() collapses the markers drawn more than once at the same spot.
        return trail(map).stream().map(m -> m.getPosition()).distinct().collect(Collectors.toList());
    }

    private static List<com.google.android.gms.maps.model.Marker> nearby(GoogleMap map) {
        return map.getMarkers().stream().filter(m -> m.getTitle().equals("nearby")).collect(Collectors.toList());
    }

    /** The icon is the marker template turned by the heading: as wide as the turned template. */
    private static void assertTurned(Bitmap icon, View template, double degrees) {
        double a = Math.toRadians(degrees);
        // A w by h box turned by a is w|cos a| + h|sin a| wide; at 303 degrees cos is 0.545 and
        // sin is -0.839, so a 100 by 50 template gives about 96.4 pixels, with 1.5 pixels allowed
        // for rounding.
        assertEquals(template.getWidth() * Math.abs(Math.cos(a)) + template.getHeight() * Math.abs(Math.sin(a)), icon.getWidth(), 1.5);
    }

    private static void assertNear(double lat, double lng, double actualLat, double actualLng) {
        // 1e-4 degrees is roughly 11 m of latitude, small enough to tell the two reports apart.
        assertEquals(lat, actualLat, 1e-4);
        assertEquals(lng, actualLng, 1e-4);
    }

    /** TNA305's report without a position. */
    private static String noPosition() {
        // The report has Lt and Lg of "0", so it carries no usable position.
        return "{\"sucess\":true,\"message\":\"\",\"response\":{\"veh\":{\"FdE\":\"2026-12-17 16:45:00\",\"FdS\":\"\",\"Lt\":\"0\","
                + "\"Lg\":\"0\",\"Vel\":\"0\",\"Std\":\"0\",\"Info\":\"\",\"Zona\":\"\",\"Pl\":\"TNA305\",\"NI\":\"Bus 12\","
                + "\"TV\":\"bus.png\",\"Cond\":\"Carlos Pérez\",\"NEv\":\"Sin señal\",\"Sim\":\"\",\"Mac\":\"\",\"Bluet\":\"1\",\"ApRem\":false}}}";
    }
}
