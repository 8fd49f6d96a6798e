package co.ixvolin.gpsport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import co.ixvolin.includes.Utils;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's push handler. GCMBroadcastReceiver (declared in the manifest for the c2dm RECEIVE and
 * REGISTRATION actions) hands every registration and message to this service, the name the GCM
 * library looks for in the app's package.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /** Broadcast after each message; VMSlideMenuActivity listens for it to show the pin. */
    public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    /** The message text, both in the pushed intent and in the DISPLAY_MESSAGE broadcast. */
    public static final String EXTRA_MESSAGE = "message";
    private static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Keeps the token (the splash then registers it at every sign-in) and tells the server, with
     * the device's last known position.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Utils.savePreferenceData(context, "Device_Token", registrationId);
        GPSTracker gps = new GPSTracker(context, null);
        ServerUtilities.register(context, registrationId, gps.getLatitude(), gps.getLongitude());
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i("GCMIntentService", "unregistered " + registrationId);
    }

    /**
     * Stores the text (shown once as a dialog by VMSlideMenuActivity) and the flag that shows the
     * pin and opens the inbox, tells a running main screen, and posts a notification.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (message == null) {
            message = "";
        }
        Utils.savePreferenceData(context, "notification", message);
        Utils.savePreferenceData(context, "notification_flg", "1");

        Intent display = new Intent(DISPLAY_MESSAGE_ACTION);
        display.setPackage(context.getPackageName());
        display.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(display);

        generateNotification(context, message);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("GCMIntentService", "error " + errorId);
    }

    /**
     * Posts the message with sound and vibration as the Notification settings hold them: only
     * "1" turns either on, as the settings screen shows an absent value unchecked. A tap opens
     * the app at VMSplashScreen.
     */
    @SuppressWarnings("deprecation")
    private static void generateNotification(Context context, String message) {
        boolean sound = Utils.getPreferenceData(context, "sonido").equals("1");
        boolean vibrate = Utils.getPreferenceData(context, "vibrar").equals("1");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent open = new Intent(context, VMSplashScreen.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getActivity(context, 0, open, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration can't change once it exists, so each combination of
            // the two settings has its own channel.
            String channelId = "push" + (sound ? "_sonido" : "") + (vibrate ? "_vibrar" : "");
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.Notification_Text), NotificationManager.IMPORTANCE_HIGH);
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }
        builder.setSmallIcon(R.drawable.az_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
