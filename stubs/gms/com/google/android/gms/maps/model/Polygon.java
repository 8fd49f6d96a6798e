// Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon (no Google Play
// services here): a filled outline the map keeps and draws; the getters tell what it holds.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<LatLng> points;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;

	public Polygon(PolygonOptions options) {
		points = new ArrayList<LatLng>(options.points);
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
