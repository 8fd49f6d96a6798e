/*
 * Reports whether the device has an active network that is connected, by asking the system
 * connectivity service through the context given at construction.
 */
package co.ixvolin.includes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkConnection {

	private Context _context;

	public NetworkConnection(Context context) {
		this._context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			// A network that is still connecting counts as no connection.
			return activeNetwork != null && activeNetwork.isConnected();
		}
		return false;
	}
}
