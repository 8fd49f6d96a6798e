// Stand-in for osmbonuspack's org.osmdroid.bonuspack.routing.RoadManager (osmbonuspack can't be
// had here): gets a Road through waypoints and turns a Road into an osmdroid Polyline.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {
	public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

	// The road's shape as a Polyline, in osmbonuspack's default colour and width.
	public static Polyline buildRoadOverlay(Road road) {
		Polyline roadOverlay = new Polyline();
		roadOverlay.setColor(0x800000FF);
		roadOverlay.setWidth(5.0f);
		if (road != null) {
			roadOverlay.setPoints(road.mRouteHigh);
		}
		return roadOverlay;
	}
}
