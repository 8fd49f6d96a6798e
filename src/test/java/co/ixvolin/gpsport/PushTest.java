/*
 * Tests push handling from start to end under Robolectric. Signing in registers the app's sender
 * ID with GCM. A registration broadcast stores the token and reports it to the stub server. A
 * message broadcast is saved to preferences, shows the notification pin and posts one notification
 * whose channel follows the sound and vibration settings. Every intent goes through gcm, which
 * repeats the broadcast-to-service step the manifest defines and then runs GCMIntentService on the
 * started intent by hand. The checks then read preferences, views, the calls the server recorded
 * and the shadowed NotificationManager.
 */
package co.ixvolin.gpsport;

import static co.ixvolin.TestApp.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.ixvolin.TestApp;
import co.ixvolin.includes.Utils;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

/** Push registration and messages, delivered to the app the way GCM delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void signInRegistersAndTheTokenReachesTheServer() {
        GCMRegistrar.register(app());
        TestApp.signIn("transandes", "andes2026");
        // The sender IDs are read only after sign-in has had up to 5000 ms to register. Exactly
        // one ID, CommonUtilities.SENDER_ID, is expected.
        assertTrue(TestApp.idleUntil(() -> GCMRegistrar.getSenderIds().length > 0, 5000));
        assertArrayEquals(new String[] {CommonUtilities.SENDER_ID}, GCMRegistrar.getSenderIds());

        // A REGISTRATION broadcast with a registration_id extra plays the part of GCM's reply. The
        // service must save it under Device_Token and send it to the server for user 101.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-signin"));
        assertEquals("tok-signin", Utils.getPreferenceData(app(), "Device_Token"));
        // The recorded register entry must contain the token followed by the position values 4.65
        // and -74.08, joined by slashes.
        assertTrue(TestApp.SERVER.recorded("register", "101").contains("tok-signin/4.65/-74.08"));

        // With the token kept, the next sign-in tells the server again by itself.
        int before = TestApp.SERVER.recorded("register", "101").size();
        // A new splash screen finds the stored credentials and signs in by itself. nextStarted
        // must see it start the next activity within 10000 ms.
        VMSplashScreen again = Robolectric.buildActivity(VMSplashScreen.class).setup().get();
        assertNotNull(TestApp.nextStarted(again, 10000));
        // Counting from before, a new register call must arrive. The entry at index before is the
        // first new one, and it must carry the kept token.
        assertTrue(TestApp.idleUntil(() -> TestApp.SERVER.recorded("register", "101").size() > before, 10000));
        assertTrue(TestApp.SERVER.recorded("register", "101").get(before).startsWith("tok-signin/"));
    }

    @Test
    public void messageIsStoredShowsThePinAndPostsASilentNotification() {
        // Right after sign-in the pin starts hidden, so the VISIBLE state checked later comes from
        // the message.
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        View pin = main.getWindow().getDecorView().findViewById(R.id.txtnotiimg);
        assertEquals(View.GONE, pin.getVisibility());

        // A RECEIVE broadcast with a message extra. handleIntent has already returned, so the text
        // and the "1" flag must already be in preferences.
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "LMZ204 salió de Chapinero"));
        assertEquals("LMZ204 salió de Chapinero", Utils.getPreferenceData(app(), "notification"));
        assertEquals("1", Utils.getPreferenceData(app(), "notification_flg"));
        // The pin is checked only after 200 ms of idling, which allows for an update posted to the
        // main looper.
        TestApp.idleFor(200);
        assertEquals(View.VISIBLE, pin.getVisibility());

        Notification posted = posted();
        assertEquals("LMZ204 salió de Chapinero", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the notification's content intent shows that a tap reopens the
        // app at VMSplashScreen.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(VMSplashScreen.class.getName(), opens.getComponent().getClassName());
        // Sound and vibration not set: the settings screen shows both off.
        NotificationChannel channel = channel(posted);
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void notificationFollowsTheSoundAndVibrationSettings() {
        // Both settings are turned on through the UI, not written as preferences, so the checkbox
        // handlers that store sonido and vibrar are covered.
        VMSlideMenuActivity main = TestApp.signIn("lucia", "lucia2026");
        ExpandableListView menu = main.findViewById(R.id.slidemenuitems);
        menu.expandGroup(5); // Ajustes (lucia has no maintenance entry)
        TestApp.idleFor(300);
        // rlnoti opens the notification settings inside the expanded group. Each idle lets the
        // expansion and the screen change settle before the next click.
        main.findViewById(R.id.rlnoti).performClick();
        TestApp.idleFor(300);
        main.findViewById(R.id.chksonido).performClick();
        main.findViewById(R.id.chkvibrar).performClick();
        // Each click turns its setting from off to on, stored as "1".
        assertEquals("1", Utils.getPreferenceData(app(), "sonido"));
        assertEquals("1", Utils.getPreferenceData(app(), "vibrar"));

        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bus 12: aceite"));
        // posted() again requires a single notification, so the channel read here belongs to this
        // message.
        NotificationChannel channel = channel(posted());
        assertNotNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
    }

    /**
     * Delivers an intent as GCM does: a broadcast from a sender holding c2dm SEND, in the app's
     * category, to the receiver the manifest declares, which starts the app's GCMIntentService.
     */
    private static void gcm(Intent intent) {
        // The javadoc says the receiver takes the broadcast only from a sender holding SEND, so
        // the permission is granted before sending.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Category and package are both set to the app's package, so only the app's own receiver
        // matches.
        app().sendBroadcast(intent.addCategory(app().getPackageName()).setPackage(app().getPackageName()));
        TestApp.idleFor(100);
        // The service the receiver started is taken from the shadow, not left to run. It must
        // exist and resolve against the manifest before it runs.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", started);
        assertNotNull("service not declared", app().getPackageManager().resolveService(started, 0));
        // handleIntent runs the intent service's work on the test thread, so its effects can be
        // checked as soon as gcm returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted() {
        // Exactly one notification must be showing. Callers rely on this when they read the one at
        // index 0 as the newest.
        assertEquals(1, shadowOf(notifications()).size());
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    private static NotificationChannel channel(Notification posted) {
        // The channel is looked up by ID from the manager, because on channel-based platforms
        // sound and vibration belong to the channel.
        return notifications().getNotificationChannel(posted.getChannelId());
    }
}
