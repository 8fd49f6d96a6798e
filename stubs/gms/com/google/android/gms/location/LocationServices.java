// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the fused
// location provider runs only inside Google Play services on a device, which no machine here has.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
	private LocationServices() {}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
