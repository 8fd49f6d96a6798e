package co.ixvolin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import co.ixvolin.gpsport.R;
import co.ixvolin.gpsport.VMSplashScreen;
import co.ixvolin.historicos.HistoricosMovilDetail;
import co.ixvolin.historicos.HistoricosMovilDetailOSM;
import co.ixvolin.seguimient.SeguimentMovilDetail;
import co.ixvolin.server.TrackingServer;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/**
 * The host's part for the job tests: the tracking server's replacement on a free port, the
 * device's permissions and GPS fix, a bounded wait on the main looper for the server's answers,
 * and what the tests share to drive the main screen as a user does (drawer, top-bar search,
 * lists, dialogs, touches) and to give a screen an answer the data cannot. Loading TestApp points
 * WebServices at the server: a test class reads TestApp before WebServices.
 */
public final class TestApp {

    public static final TrackingServer SERVER;
    private static HttpServer oneAnswer;

    static {
        try {
            SERVER = TrackingServer.start(0, "stubs/server/data.json");
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("ixvolin.server", "http://127.0.0.1:" + SERVER.port() + "/");
    }

    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what the app asks for and gives the device a GPS fix (none when lat is null). */
    public static void device(Double lat, Double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = null;
        if (lat != null) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                android.net.Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.engine_sound_final)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Location off on the device: no provider to ask. */
    public static void noGps() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds or the
     * time is up; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Launches the splash screen, signs in with these credentials and opens the main screen. */
    public static VMSlideMenuActivity signIn(String user, String pass) {
        device(4.65, -74.08);
        // Each test is a new app process, but Robolectric keeps static fields: the map screens'
        // static views would outlive this test's application and be detached in the next one.
        for (Class<?> screen : new Class<?>[] {HistoricosMovilDetail.class, HistoricosMovilDetailOSM.class,
                SeguimentMovilDetail.class}) {
            try {
                Field view = screen.getDeclaredField("view");
                view.setAccessible(true);
                view.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.txtphone)).setText(user);
        ((EditText) splash.findViewById(R.id.txtpwd)).setText(pass);
        splash.findViewById(R.id.btnlogin).performClick();
        Intent next = nextStarted(splash, 30000);
        if (next == null) {
            throw new AssertionError("sign-in did not open the main screen");
        }
        VMSlideMenuActivity main = Robolectric.buildActivity(VMSlideMenuActivity.class, next).setup().get();
        idleFor(300);
        return main;
    }

    /** The screen shown in the main screen's content frame, after a short idle. */
    public static Fragment shown(VMSlideMenuActivity main) {
        idleFor(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.slide_content_frame);
    }

    /** Opens the drawer entry (a group without children) by its label's string id; returns its screen. */
    public static Fragment openEntry(VMSlideMenuActivity main, int label) {
        ExpandableListView drawer = main.findViewById(R.id.slidemenuitems);
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            if (((String) drawer.getExpandableListAdapter().getGroup(g)).startsWith(app().getString(label) + "--")) {
                drawer.expandGroup(g);
            }
        }
        return shown(main);
    }

    /** Types the text into the top bar's search box and submits it. */
    public static void search(VMSlideMenuActivity main, String text) {
        ((SearchView) main.getWindow().getDecorView().findViewById(R.id.search_view)).setQuery(text, true);
        idleFor(100);
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's texts as the list's adapter draws them, the icon-font glyphs left out. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> kept = new ArrayList<>();
            for (String t : texts(row(list, i))) {
                if (t.trim().length() > 1) {
                    kept.add(t.trim());
                }
            }
            out.add(String.join(" ", kept));
        }
        return out;
    }

    /** Taps the first row that shows the text, once one does. */
    public static void tap(ListView list, String text) {
        if (!idleUntil(() -> rows(list).stream().anyMatch(r -> r.contains(text)), 10000)) {
            throw new AssertionError("no row shows " + text);
        }
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(row(list, i), i, i);
                return;
            }
        }
    }

    /** A finger's press and release at x, y of the view; then past the double-tap timeout (osmdroid's tap). */
    public static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (MotionEvent e : new MotionEvent[] {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0)}) {
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idleFor(400);
    }

    /**
     * Serves this JSON to every request on a free 127.0.0.1 port; returns the base URL. One at a
     * time: the one started before is stopped.
     */
    public static String answering(String json) {
        if (oneAnswer != null) {
            oneAnswer.stop(0);
        }
        try {
            oneAnswer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        oneAnswer.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        oneAnswer.start();
        return "http://127.0.0.1:" + oneAnswer.getAddress().getPort() + "/";
    }

    public static Intent nextStarted(Activity from, long timeoutMs) {
        Intent[] found = new Intent[1];
        idleUntil(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return found[0];
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Shows the screen just opened and goes back from it before the main looper runs again, so
     * its request's failure arrives after the user has left; then waits until the failure is
     * logged under the tag.
     */
    public static void leaveAtOnce(VMSlideMenuActivity main, String tag) {
        int seen = ShadowLog.getLogsForTag(tag).size();
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().popBackStackImmediate();
        if (!idleUntil(() -> ShadowLog.getLogsForTag(tag).size() > seen, 10000)) {
            throw new AssertionError("no failure logged under " + tag);
        }
    }

    /** The request queues' dispatcher threads alive now; a queue that is never stopped keeps its own. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }

    public static boolean shows(View view, String text) {
        for (String t : texts(view)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the latest dialog is showing and shows the text. */
    public static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    /** Whether any dialog showing, not only the latest, shows the text. */
    public static boolean anyDialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }
}
