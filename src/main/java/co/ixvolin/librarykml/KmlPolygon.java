package co.ixvolin.librarykml;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A KML Polygon; only its outer boundary is kept.
 */
public class KmlPolygon {

	private final ArrayList<LatLng> outerBoundaryCoordinates;

	KmlPolygon(ArrayList<LatLng> outerBoundaryCoordinates) {
		this.outerBoundaryCoordinates = outerBoundaryCoordinates;
	}

	/** The points of the outer boundary, in file order. */
	public ArrayList<LatLng> getOuterBoundaryCoordinates() {
		return outerBoundaryCoordinates;
	}
}
