// Stand-in for osmbonuspack's org.osmdroid.bonuspack.routing.Road (osmbonuspack can't be had
// here): a route's shape, mRouteHigh. The stand-in road follows its waypoints in straight legs.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
	public ArrayList<GeoPoint> mRouteHigh;

	public Road(ArrayList<GeoPoint> waypoints) {
		mRouteHigh = new ArrayList<GeoPoint>(waypoints);
	}
}
