// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlGeometry (osmbonuspack can't be had
// here): the coordinates of a placemark's Point, LineString, Polygon (outer boundary) or Track.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public abstract class KmlGeometry {
	public ArrayList<GeoPoint> mCoordinates = new ArrayList<GeoPoint>();

	// The geometry's osmdroid overlay, handed to the styler, or default-styled when it is null.
	public abstract Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
			KmlPlacemark kmlPlacemark, KmlDocument kmlDocument);

	// The placemark's style from the document, else the default style.
	static Style styleOf(Style defaultStyle, KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
		Style style = null;
		if (kmlDocument != null && kmlPlacemark.mStyle != null) {
			style = kmlDocument.getStyle(kmlPlacemark.mStyle);
		}
		return style != null ? style : defaultStyle;
	}
}
