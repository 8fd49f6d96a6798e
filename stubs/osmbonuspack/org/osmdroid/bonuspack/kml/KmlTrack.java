// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlTrack (osmbonuspack can't be had
// here): a KML gx:Track (its gx:coord points), drawn as an osmdroid Polyline.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class KmlTrack extends KmlGeometry {
	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
			KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
		Polyline polyline = new Polyline();
		polyline.setTitle(kmlPlacemark.mName);
		polyline.setPoints(mCoordinates);
		if (styler == null) {
			KmlLineString.applyLineStyle(polyline, styleOf(defaultStyle, kmlPlacemark, kmlDocument));
		} else {
			styler.onTrack(polyline, kmlPlacemark, this);
		}
		return polyline;
	}
}
