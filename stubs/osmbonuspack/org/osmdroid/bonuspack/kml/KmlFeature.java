// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlFeature (osmbonuspack can't be had
// here): what a KML Folder/Document and a Placemark share: name, style id, extended data, and
// building its osmdroid overlay, which a Styler may style.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import java.util.HashMap;

public abstract class KmlFeature {
	public String mName;
	// The id of its style in the KmlDocument (styleUrl without the '#'), or null.
	public String mStyle;
	// ExtendedData: Data name -> value (and SimpleData name -> text).
	public HashMap<String, String> mExtendedData = new HashMap<String, String>();

	// Styles each overlay as it is built; given to buildOverlay instead of the default styling.
	public interface Styler {
		void onFeature(Overlay overlay, KmlFeature kmlFeature);

		void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint);

		void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString);

		void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon);

		void onTrack(Polyline polyline, KmlPlacemark kmlPlacemark, KmlTrack kmlTrack);
	}

	public String getExtendedData(String name) {
		return mExtendedData.get(name);
	}

	// The feature's overlay; styler null: default styling from the document's style or defaultStyle.
	public abstract Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument);
}
