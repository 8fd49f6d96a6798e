package co.ixvolin.gpsport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for "android.net.conn.CONNECTIVITY_CHANGE". The screens subclass it anonymously and
 * act in their own onReceive; this base does nothing.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public ConnectivityReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
