// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlPolygon (osmbonuspack can't be had
// here): a KML Polygon's outer boundary, drawn as an osmdroid Polygon.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

public class KmlPolygon extends KmlGeometry {
	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
			KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
		Polygon polygon = new Polygon();
		polygon.setTitle(kmlPlacemark.mName);
		polygon.setPoints(mCoordinates);
		if (styler == null) {
			applyDefaultStyling(polygon, defaultStyle, kmlPlacemark, kmlDocument, map);
		} else {
			styler.onPolygon(polygon, kmlPlacemark, this);
		}
		return polygon;
	}

	// Fill, outline colour and outline width of the placemark's style (else of defaultStyle).
	public void applyDefaultStyling(Polygon polygon, Style defaultStyle, KmlPlacemark kmlPlacemark,
			KmlDocument kmlDocument, MapView map) {
		Style style = styleOf(defaultStyle, kmlPlacemark, kmlDocument);
		if (style != null) {
			polygon.setFillColor(style.mFillColor);
			polygon.setStrokeColor(style.mLineColor);
			polygon.setStrokeWidth(style.mLineWidth);
		}
	}
}
