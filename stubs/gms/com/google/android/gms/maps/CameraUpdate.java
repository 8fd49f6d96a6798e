// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (no Google Play
// services here): a new camera target and/or zoom, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target; // null: keep the target
	final float zoom;    // NaN: keep the zoom

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
