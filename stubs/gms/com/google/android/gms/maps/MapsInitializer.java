// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (no Google Play
// services here): the map stand-in needs no set-up, so initialize does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {}

	public static void initialize(Context context) {
	}
}
