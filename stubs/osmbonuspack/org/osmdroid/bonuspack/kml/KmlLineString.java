// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlLineString (osmbonuspack can't be had
// here): a KML LineString, drawn as an osmdroid Polyline.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class KmlLineString extends KmlGeometry {
	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
			KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
		Polyline polyline = new Polyline();
		polyline.setTitle(kmlPlacemark.mName);
		polyline.setPoints(mCoordinates);
		if (styler == null) {
			applyLineStyle(polyline, styleOf(defaultStyle, kmlPlacemark, kmlDocument));
		} else {
			styler.onLineString(polyline, kmlPlacemark, this);
		}
		return polyline;
	}

	// Line colour and width of the style (used for LineStrings and Tracks).
	static void applyLineStyle(Polyline polyline, Style style) {
		if (style != null) {
			polyline.setColor(style.mLineColor);
			polyline.setWidth(style.mLineWidth);
		}
	}
}
