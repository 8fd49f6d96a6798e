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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import co.ixvolin.gpsport.R;
import co.ixvolin.gpsport.VMSplashScreen;
import co.ixvolin.server.TrackingServer;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/**
 * The host's part for the job tests: the tracking server's replacement on a free port, the
 * device's permissions and GPS fix, and a bounded wait on the main looper for the server's answers.
 */
public final class TestApp {

    public static final TrackingServer SERVER;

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
        VMSplashScreen splash = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.txtphone)).setText(user);
        ((EditText) splash.findViewById(R.id.txtpwd)).setText(pass);
        splash.findViewById(R.id.btnlogin).performClick();
        Intent next = nextStarted(splash, 10000);
        if (next == null) {
            throw new AssertionError("sign-in did not open the main screen");
        }
        VMSlideMenuActivity main = Robolectric.buildActivity(VMSlideMenuActivity.class, next).setup().get();
        idleFor(300);
        return main;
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

    public static boolean shows(View view, String text) {
        for (String t : texts(view)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the latest dialog shown, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    public static boolean dialogShows(String text) {
        for (String t : dialogTexts()) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
