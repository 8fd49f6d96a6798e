// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (no Google
// Play services here): told by SupportMapFragment.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
