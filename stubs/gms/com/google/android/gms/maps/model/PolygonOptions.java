// Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions (no Google
// Play services here): what GoogleMap.addPolygon is to create (the client geofences from KML).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int strokeColor = 0xff000000;
	int fillColor = 0x00000000;
	float strokeWidth = 10f;

	public PolygonOptions add(LatLng... points) {
		for (LatLng p : points) this.points.add(p);
		return this;
	}

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points) this.points.add(p);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}
}
