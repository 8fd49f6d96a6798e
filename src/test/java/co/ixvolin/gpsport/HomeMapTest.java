/*
 * Tests the Home map's behaviour once per map, as the parameter selects the osmdroid or the Google
 * fragment. open() sets the map preference, signs in, keeps the shown fragment and, for Google,
 * waits for the map object. The helpers hide the two map APIs behind one shape: markers read as
 * "ID plate" strings in drawing order, the tapped pin is the marker with an empty title, and taps
 * go through TestApp.touch on the map's container at projected screen points. Tests overwrite
 * static WebServices URLs, and restore() puts them back and stops the fragment's timers after each
 * test. The shared SERVER records locate and command requests, and holding its monitor delays its
 * answers.
 */
package co.ixvolin.gpsport;

import static co.ixvolin.TestApp.answering;
import static co.ixvolin.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.ixvolin.TestApp;
import co.ixvolin.database.DBHelper;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;
import co.ixvolin.server.TrackingServer;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/**
 * The Home map's jobs on both maps: InicioOSM (osmdroid, the default) and Inicio (Google's map
 * stand-in, MapType "2"). Device at 4.65,-74.08; transandes' vehicles nearest first from there:
 * 7120, 3050 (north), 15200, 5100 (south). Native graphics: marker icons are real bitmaps.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMapTest {

    // Read first: starting the server points WebServices' base URL at it.
    private static final TrackingServer SERVER = TestApp.SERVER;
    /**
     * This point is panned to and tapped. After the tap, the list must start with 15200.
     */
    private static final double SOUTH_LAT = 4.5975, SOUTH_LNG = -74.131;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> maps() {
        // Each array becomes one constructor argument, and the name is added to the test's name.
        return Arrays.asList(new Object[] {"OSM"}, new Object[] {"Google"});
    }

    private final boolean google;
    /**
     * The URLs are read when the instance is built, before the test changes them, so restore() can
     * put them back.
     */
    private final String homeUrl = WebServices.Home_URL, detailUrl = WebServices.Vehicle_Segu_Movil_Detials;
    private Fragment home;
    /**
     * The map is set by the getMapAsync callback in open() and stays null for the OSM runs.
     */
    private GoogleMap gmap;

    public HomeMapTest(String map) {
        google = map.equals("Google");
    }

    @After
    public void restore() {
        WebServices.Home_URL = homeUrl;
        WebServices.Vehicle_Segu_Movil_Detials = detailUrl;
        // Both timers are stopped so the fragment's periodic work does not go on into the next
        // test.
        if (home instanceof Inicio) {
            ((Inicio) home).stopTimmer();
            ((Inicio) home).stopSolUBITimmer();
        } else if (home instanceof InicioOSM) {
            ((InicioOSM) home).stopTimmer();
            ((InicioOSM) home).stopSolUBITimmer();
        }
    }

    @Test
    public void vehiclesShowAroundTheDeviceTheTappedPinAndWhereTheDeviceIsNow() {
        open("transandes", "andes2026");
        // Markers are drawn nearest first from the device, so this order follows the distances.
        assertTrue(TestApp.idleUntil(() -> vehicles().size() == 4, 10000));
        assertEquals(List.of("7120 TNB712", "3050 TNA305", "15200 CEX152", "5100 CEX51A"), vehicles());
        DBHelper db = new DBHelper(app());
        // Each icon name is stored with its resource kind, and the downloaded moto icon is written
        // to the files directory.
        assertEquals("Resourcce", db.getTipovehiculoType("car3"));
        assertEquals("Downloads", db.getTipovehiculoType("bus"));
        assertTrue(new File(app().getFilesDir(), "moto.png").length() > 0);
        // The last vehicle drawn (5100, heading 130) leaves its unrotated label in the template.
        View template = google ? ((Inicio) home).drawableview : ((InicioOSM) home).drawableview;
        Bitmap icon = icon("5100");
        // A box w by h turned by θ is w|cos θ| + h|sin θ| wide and w|sin θ| + h|cos θ| high. At
        // 130° (|cos| ≈ 0.643, sin ≈ 0.766), a 100×40 template gives about 94.9 by 102.3. The 1.5
        // tolerance absorbs pixel rounding.
        double c = Math.abs(Math.cos(Math.toRadians(130))), s = Math.sin(Math.toRadians(130));
        assertEquals(template.getWidth() * c + template.getHeight() * s, icon.getWidth(), 1.5);
        assertEquals(template.getWidth() * s + template.getHeight() * c, icon.getHeight(), 1.5);

        // The thread count is taken before the tap. It must drop back to this level afterwards, so
        // the tap's request queue does not keep threads running.
        long queues = TestApp.volleyThreads();
        panTo(SOUTH_LAT, SOUTH_LNG);
        tapMap(SOUTH_LAT, SOUTH_LNG);
        // The tap refreshes around the tapped point, so the south vehicle 15200 comes first and a
        // pin marks the spot.
        assertTrue(TestApp.idleUntil(() -> vehicles().size() == 4 && vehicles().get(0).startsWith("15200"), 10000));
        assertTrue(pinShown());
        assertTrue(TestApp.idleUntil(() -> TestApp.volleyThreads() <= queues, 5000));

        // The device has moved next to 3050 since the screen opened.
        TestApp.device(4.7058, -74.046);
        // On Google the My Location button is found by its content description. OSM has its own
        // gpsicon view.
        if (google) {
            ArrayList<View> found = new ArrayList<>();
            home.getView().findViewsWithText(found, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.get(0).performClick();
        } else {
            home.getView().findViewById(R.id.gpsicon).performClick();
        }
        assertTrue(TestApp.idleUntil(() -> vehicles().size() == 4 && vehicles().get(0).startsWith("3050"), 10000));
        // Centring on the device again orders from its new place, with 3050 first, and removes the
        // tapped pin.
        assertFalse(pinShown());
    }

    @Test
    public void noVehiclesShowsNoMarkerData() {
        // A successful answer with an empty veh array must bring the No_Marker_Data_Home dialog
        // and leave no markers.
        WebServices.Home_URL = answering("{\"sucess\":true,\"message\":\"\",\"response\":{\"iUrl\":\"\",\"veh\":[]}}") + "home/";
        open("transandes", "andes2026");
        assertTrue(TestApp.idleUntil(() -> TestApp.anyDialogShows(app().getString(R.string.No_Marker_Data_Home)), 10000));
        assertTrue(vehicles().isEmpty());
    }

    @Test
    public void firstRefreshOfflineTellsSoAndARefusedOneHidesTheWaitAndKeepsTheVehicles() {
        open("transandes", "andes2026");
        assertTrue(TestApp.idleUntil(() -> vehicles().size() == 4, 10000));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline. Reopening Home runs a first refresh
        // that must report No_Internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        reopen();
        assertTrue(TestApp.idleUntil(() -> TestApp.anyDialogShows(app().getString(R.string.No_Internet)), 5000));

        shadowOf(cm).setActiveNetworkInfo(online);
        WebServices.Home_URL = answering("{\"sucess\":false,\"message\":\"\"}") + "home/";
        reopen();
        assertTrue(TestApp.idleUntil(() -> !TestApp.anyDialogShows(app().getString(R.string.Please_Wait)), 5000));
        // The refused refresh leaves the four vehicles stored earlier in place.
        assertEquals(4, new DBHelper(app()).getVehicleLocList(-1).getCount());
    }

    @Test
    public void refreshesThatAnswerOrFailAfterTheUserLeftAreDropped() {
        open("transandes", "andes2026");
        assertTrue(TestApp.idleUntil(() -> vehicles().size() == 4, 10000));
        ExpandableListView drawer = home.getActivity().findViewById(R.id.slidemenuitems);
        long queues = TestApp.volleyThreads();
        // The server answers nobody while the test holds it: the tap's refresh waits until Home is gone.
        synchronized (SERVER) {
            tapMap(SOUTH_LAT, SOUTH_LNG);
            drawer.expandGroup(1);
            // Expanding group 1 leaves Home while the held server has not answered. The answer is
            // delivered only after the block releases the monitor.
            TestApp.idleFor(300);
        }
        assertTrue(TestApp.idleUntil(() -> TestApp.volleyThreads() <= queues, 5000));

        // Back to Home, whose first refresh fails (an unknown path) once the user has left again.
        WebServices.Home_URL = homeUrl.replace("/home/", "/nohome/");
        synchronized (SERVER) {
            drawer.expandGroup(0);
            TestApp.idleFor(300);
            drawer.expandGroup(1);
            // Home opens (group 0) and is left again (group 1) before its failing first refresh
            // comes back. That failure must raise no Technical_Issue dialog.
            TestApp.idleFor(300);
        }
        assertTrue(TestApp.idleUntil(() -> TestApp.volleyThreads() <= queues, 5000));
        assertFalse(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
    }

    @Test
    public void serverErrorShowsTechnicalIssueAndTheTimeoutDialogsRetryRefreshesAgain() {
        // With nothing listening, the first refresh fails. Both dialogs appear, and nothing is
        // stored even after a 500 ms idle.
        WebServices.Home_URL = "http://127.0.0.1:1/home/";
        open("transandes", "andes2026");
        assertTrue(TestApp.idleUntil(() -> TestApp.anyDialogShows(app().getString(R.string.Low_Internet)), 10000));
        assertTrue(TestApp.anyDialogShows(app().getString(R.string.Technical_Issue)));
        TestApp.idleFor(500);
        assertEquals(0, new DBHelper(app()).getVehicleLocList(-1).getCount());

        WebServices.Home_URL = homeUrl;
        // The URL is restored first, so the retry button's new refresh reaches the server and
        // stores all four vehicles.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(TestApp.idleUntil(() -> new DBHelper(app()).getVehicleLocList(-1).getCount() == 4, 10000));
    }

    @Test
    public void popupShowsDetailsRequestsAPositionOnceIn30sAndSendsCommandsThroughTheServer() {
        open("transandes", "andes2026");
        View popup = openPopup("7120");
        assertEquals(List.of("Buses del Norte", "TNB712 - Buseta 7", "Conductor: Jorge Ramírez",
                "2026-12-17 16:45:00 En movimiento", "Velocidad: 21", "Calle 121 # 37-36"), details(popup));
        // The order matches commandButtons: off, on, then dispatch. 7120 gets on and off but no
        // dispatch.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE), commandButtons(popup));

        // This is the baseline count of locate requests already recorded for 7120.
        int located = SERVER.recorded("locate", "7120").size();
        press(popup, R.id.btn_ou);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Solicitud de ubicación enviada"), 10000));
        // A second press within 30 s only shows the Wait_30_Sec toast, so exactly one new locate
        // request is recorded.
        press(popup, R.id.btn_ou);
        TestApp.idleFor(500);
        assertEquals(app().getString(R.string.Wait_30_Sec), ShadowToast.getTextOfLatestToast());
        assertEquals(located + 1, SERVER.recorded("locate", "7120").size());

        List<String> commands = SERVER.recorded("command", "7120");
        int before = commands.size();
        press(popup, R.id.btn_Enc);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Comando Encender enviado"), 10000));
        press(popup, R.id.btn_ap);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Comando Apagar enviado"), 10000));
        // The on press and then the off press are recorded in that order.
        assertEquals(List.of("101/0", "101/1"), SERVER.recorded("command", "7120").subList(before, before + 2));
        TestApp.idleFor(300);
        // After a further idle there are still only two new commands, so each press sent once.
        assertEquals(before + 2, SERVER.recorded("command", "7120").size());
    }

    @Test
    public void bluetoothUnitTakesItsCommandBySmsOrBluetoothAndOtherRangesGetNone() {
        open("transandes", "andes2026");
        View popup = openPopup("3050");
        // 3050 has only the dispatch button, which offers SMS or Bluetooth.
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), commandButtons(popup));
        press(popup, R.id.btn_desp);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Enviar Comandos"), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sms).performClick();
        SmsManager sms = SmsManager.getDefault();
        assertEquals("3004567812", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        // The SMS goes to the unit's phone number with the command text for 3050.
        assertEquals("CMD,3050,1", shadowOf(sms).getLastSentTextMessageParams().getText());

        press(popup, R.id.btn_desp);
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows("Enviar Comandos"), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bluetooth).performClick();
        assertTrue(TestApp.idleUntil(() -> "Comando enviado!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The Bluetooth path reports success without recording any server command.
        assertTrue(SERVER.recorded("command", "3050").isEmpty());
        // The unit asked to pair with gets its PIN; another device asking to pair gets none.
        BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:99:99");
        for (BluetoothDevice d : List.of(unit, other)) {
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        // The idle lets the pairing broadcasts reach their receiver before the PINs are read.
        TestApp.idleFor(100);
        assertEquals("5555", new String(shadowOf(unit).getPin()));
        assertNull(shadowOf(other).getPin());

        // 5100 gets none of the three buttons.
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), commandButtons(openPopup("5100")));
    }

    @Test
    public void userTypeThreeGetsNoCommandsAndAReplyWithoutDataShowsNoData() {
        open("lucia", "lucia2026");
        View popup = openPopup("61000");
        // The second line joins plate and name, and this user gets no command buttons.
        assertEquals("LMZ610 - Camioneta", details(popup).get(1));
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), commandButtons(popup));

        // A detail answer with sucess false must bring the No_Data dialog.
        WebServices.Vehicle_Segu_Movil_Detials = answering("{\"sucess\":false,\"message\":\"Sin datos\"}") + "detail/";
        tapMarker("2040");
        assertTrue(TestApp.idleUntil(() -> TestApp.dialogShows(app().getString(R.string.No_Data)), 10000));
        if (google) {
            // On Google the result layout must be gone from the wrapper after such an answer.
            assertNull(container().findViewById(R.id.llmainresult));
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void open(String user, String pass) {
        if (google) {
            // A returning user who chose Google's map in the settings.
            Utils.savePreferenceData(app(), "App_Clear_Preferrence", ConstantData.App_Clear_Preferrence);
            // Both preferences are saved before signing in, so they are in place when the Home
            // screen is chosen.
            Utils.savePreferenceData(app(), "MapType", "2");
        }
        home = TestApp.shown(TestApp.signIn(user, pass));
        assertEquals(google ? Inicio.class : InicioOSM.class, home.getClass());
        if (google) {
            ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> gmap = m);
            assertTrue(TestApp.idleUntil(() -> gmap != null, 5000));
        }
    }

    /** Opens another screen from the drawer, then the Home map again. */
    private void reopen() {
        ExpandableListView drawer = home.getActivity().findViewById(R.id.slidemenuitems);
        drawer.expandGroup(1);
        // Group 1 opens another screen and group 0 opens Home again as a new fragment. That is why
        // home is reassigned, so restore() stops the right timers.
        drawer.expandGroup(0);
        home = TestApp.shown((VMSlideMenuActivity) home.getActivity());
    }

    /** The map view for OSM, the MapWrapperLayout around the map for Google. */
    private ViewGroup container() {
        // Taps go to this container so that on Google the wrapper layout can route them to the
        // popup or the map.
        return home.getView().findViewById(google ? R.id.map_relative_layout : R.id.map);
    }

    private MapView osm() {
        return home.getView().findViewById(R.id.map);
    }

    /** Vehicle markers in drawing order, as "ID plate". */
    private List<String> vehicles() {
        List<String> out = new ArrayList<>();
        if (google) {
            for (com.google.android.gms.maps.model.Marker m : gmap.getMarkers()) {
                // Markers with an empty title are the tapped pin and are left out.
                if (!m.getTitle().isEmpty()) {
                    out.add(m.getTitle() + " " + m.getSnippet());
                }
            }
        } else {
            for (Overlay o : osm().getOverlays()) {
                if (o instanceof Marker && !((Marker) o).getTitle().isEmpty()) {
                    out.add(((Marker) o).getTitle() + " " + ((Marker) o).getSnippet());
                }
            }
        }
        return out;
    }

    private boolean pinShown() {
        if (google) {
            return gmap.getMarkers().stream().anyMatch(m -> m.getTitle().isEmpty());
        }
        return osm().getOverlays().stream().anyMatch(o -> o instanceof Marker && ((Marker) o).getTitle().isEmpty());
    }

    private Bitmap icon(String id) {
        if (google) {
            return ((BitmapDrawable) googleMarker(id).getView().getDrawable()).getBitmap();
        }
        return ((BitmapDrawable) osmMarker(id).getIcon()).getBitmap();
    }

    private com.google.android.gms.maps.model.Marker googleMarker(String id) {
        // get() throws when no marker has this id, which fails the test.
        return gmap.getMarkers().stream().filter(m -> m.getTitle().equals(id)).findFirst().get();
    }

    private Marker osmMarker(String id) {
        return (Marker) osm().getOverlays().stream()
                .filter(o -> o instanceof Marker && ((Marker) o).getTitle().equals(id)).findFirst().get();
    }

    /** The user pans the map until the point is at its centre. */
    private void panTo(double lat, double lng) {
        if (google) {
            // Only the centre moves, and the current zoom is kept.
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), gmap.getCameraPosition().zoom));
        } else {
            osm().getController().setCenter(new GeoPoint(lat, lng));
        }
        // The idle lets the camera settle before any projection is read.
        TestApp.idleFor(200);
    }

    /** A tap on the map at the point's place on screen. */
    private void tapMap(double lat, double lng) {
        // The point is projected to pixels inside the map. For OSM the container is the map
        // itself, so the offsets match.
        Point p = google ? gmap.getProjection().toScreenLocation(new LatLng(lat, lng))
                : osm().getProjection().toPixels(new GeoPoint(lat, lng), null);
        TestApp.touch(container(), p.x, p.y);
    }

    /** The user pans to the vehicle and taps its icon. */
    private void tapMarker(String id) {
        if (google) {
            // Panning first brings the marker on screen. The touch then goes to the centre of its
            // view.
            panTo(googleMarker(id).getPosition().latitude, googleMarker(id).getPosition().longitude);
            View v = googleMarker(id).getView();
            TestApp.touch(container(), (v.getLeft() + v.getRight()) / 2, (v.getTop() + v.getBottom()) / 2);
        } else {
            Marker m = osmMarker(id);
            panTo(m.getPosition().getLatitude(), m.getPosition().getLongitude());
            // The frame on screen: osmdroid places a marker's icon when it draws it.
            osm().draw(new Canvas(Bitmap.createBitmap(osm().getWidth(), osm().getHeight(), Bitmap.Config.ARGB_8888)));
            Point p = osm().getProjection().toPixels(m.getPosition(), null);
            // Anchored at the bottom centre: the icon stands above its point.
            TestApp.touch(container(), p.x, p.y - m.getIcon().getIntrinsicHeight() / 2);
        }
    }

    /** Taps the vehicle's marker and waits for its details; returns the popup. */
    private View openPopup(String id) {
        tapMarker(id);
        assertTrue(TestApp.idleUntil(() -> {
            View buttons = container().findViewById(R.id.layout_dialog_buttons);
            View wait = container().findViewById(R.id.llwait);
            // The popup is ready once its buttons are visible and the wait panel is gone. An extra
            // 200 ms idle lets it finish laying out.
            return buttons != null && buttons.getVisibility() == View.VISIBLE && wait.getVisibility() == View.GONE;
        }, 10000));
        TestApp.idleFor(200);
        return (View) container().findViewById(R.id.llmainresult).getParent();
    }

    private static List<String> details(View popup) {
        return TestApp.texts(popup.findViewById(R.id.llmainresult));
    }

    private static List<Integer> commandButtons(View popup) {
        return List.of(popup.findViewById(R.id.btn_ap).getVisibility(), popup.findViewById(R.id.btn_Enc).getVisibility(),
                popup.findViewById(R.id.btn_desp).getVisibility());
    }

    /** A tap on a popup button where it shows (on Google's map MapWrapperLayout routes it). */
    private void press(View popup, int button) {
        View b = popup.findViewById(button);
        int[] at = new int[2], origin = new int[2];
        b.getLocationInWindow(at);
        container().getLocationInWindow(origin);
        // The button's window position minus the container's gives its offset inside the
        // container, and half its size is its centre. For example, an 80×40 button at (300, 900)
        // in a container at (0, 200) is touched at (340, 720).
        TestApp.touch(container(), at[0] - origin[0] + b.getWidth() / 2, at[1] - origin[1] + b.getHeight() / 2);
    }
}
