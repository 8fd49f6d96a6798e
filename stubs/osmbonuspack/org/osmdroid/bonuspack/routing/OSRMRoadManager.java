// Stand-in for osmbonuspack's org.osmdroid.bonuspack.routing.OSRMRoadManager: osmbonuspack can't
// be had here, and neither can an OSRM routing server (no outside network). Its Road follows the
// given waypoints in straight legs, and nothing is sent anywhere.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {
	public OSRMRoadManager(Context context) {
	}

	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		return new Road(waypoints);
	}
}
