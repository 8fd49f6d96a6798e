/*
 * Runs the app's start as a printed example, not as a check: there are no assertions. It sets up
 * the simulated device, launches the splash screen and signs in only when example.user is set. For
 * 8 seconds of wall time it runs the main looper and follows each activity the current screen
 * starts, building it with its intent. It then prints the visible text of the last screen and
 * writes a PNG of it.
 */
package co.ixvolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import co.ixvolin.gpsport.R;
import co.ixvolin.gpsport.VMSplashScreen;

/**
 * The start: Robolectric is the phone. This does the host's part only (permissions, a GPS fix,
 * launching VMSplashScreen and each activity it starts, running the main looper so the server's
 * answers arrive), then prints the screen's text and writes a PNG of it. The server from
 * stubs/server must be running (README). -Dexample.user / -Dexample.pass sign in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.65);
        fix.setLongitude(-74.08);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // This registers a 500 ms duration and no preparation delay for the app's engine sound, so
        // the shadow media player has media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(
                "android.resource://" + app.getPackageName() + "/" + R.raw.engine_sound_final)),
                new ShadowMediaPlayer.MediaInfo(500, 0));

        Activity screen = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        // With no user property, the splash screen is shown without signing in.
        String user = System.getProperty("example.user", "");
        if (!user.isEmpty()) {
            ((EditText) screen.findViewById(R.id.txtphone)).setText(user);
            ((EditText) screen.findViewById(R.id.txtpwd)).setText(System.getProperty("example.pass", ""));
            screen.findViewById(R.id.btnlogin).performClick();
        }
        // Each activity the app starts is started in turn, while the looper runs for a while.
        long end = System.currentTimeMillis() + 8000;
        // Wall time is used, not looper time, because server answers arrive on other threads.
        // getNextStartedActivity consumes each intent, so each activity is started once, and only
        // the newest screen's intents are followed.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The target class is loaded by name. asSubclass throws if it is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            // The sleep lets network threads deliver answers between looper runs.
            Thread.sleep(50);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(root);
        // createBitmap rejects a zero width or height, so each side is at least 1 when the decor
        // view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and is made absolute so the printed path
        // can be found.
        File png = new File("target/start-example.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
