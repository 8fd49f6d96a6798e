// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlPlacemark (osmbonuspack can't be had
// here): a KML Placemark; its overlay is its geometry's (null without a geometry).
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class KmlPlacemark extends KmlFeature {
	public KmlGeometry mGeometry;

	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
		if (mGeometry == null) {
			return null;
		}
		return mGeometry.buildOverlay(map, defaultStyle, styler, this, kmlDocument);
	}
}
