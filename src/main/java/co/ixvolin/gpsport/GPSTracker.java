package co.ixvolin.gpsport;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's position as LocationManager last knew it, from the GPS or the network provider.
 * canGetLocation queries the providers again each time. The activity is not needed (callers
 * often pass getParent(), which is null for a top-level activity).
 */
public class GPSTracker {

	private final Context mContext;
	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context, Activity activity) {
		this.mContext = context;
		getLocation();
	}

	private void getLocation() {
		canGetLocation = false;
		try {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isGPSEnabled || isNetworkEnabled) {
				canGetLocation = true;
				Location found = null;
				if (isGPSEnabled) {
					found = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (found == null && isNetworkEnabled) {
					found = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (found != null) {
					latitude = found.getLatitude();
					longitude = found.getLongitude();
				}
			}
		} catch (SecurityException e) {
			// No location permission: the providers count as enabled but give no fix.
			Log.e("GPSTracker", "getLocation", e);
		}
	}

	/**
	 * Whether the GPS or the network provider is enabled (re-read on every call).
	 */
	public boolean canGetLocation() {
		getLocation();
		return canGetLocation;
	}

	/** The last known latitude, 0 when there is none. */
	public double getLatitude() {
		return latitude;
	}

	/** The last known longitude, 0 when there is none. */
	public double getLongitude() {
		return longitude;
	}
}
