// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlPoint (osmbonuspack can't be had
// here): a KML Point, drawn as an osmdroid Marker.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class KmlPoint extends KmlGeometry {
	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
			KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
		Marker marker = new Marker(map);
		marker.setTitle(kmlPlacemark.mName);
		if (!mCoordinates.isEmpty()) {
			marker.setPosition(mCoordinates.get(0));
		}
		marker.setRelatedObject(this);
		if (styler == null) {
			applyDefaultStyling(marker, defaultStyle, kmlPlacemark, kmlDocument, map);
		} else {
			styler.onPoint(marker, kmlPlacemark, this);
		}
		return marker;
	}

	// The icon of the placemark's style (else of defaultStyle), its bottom centre on the point.
	public void applyDefaultStyling(Marker marker, Style defaultStyle, KmlPlacemark kmlPlacemark,
			KmlDocument kmlDocument, MapView map) {
		Style style = styleOf(defaultStyle, kmlPlacemark, kmlDocument);
		Bitmap icon = style != null ? style.mIcon : null;
		if (icon == null && defaultStyle != null) {
			icon = defaultStyle.mIcon;
		}
		if (icon != null) {
			marker.setIcon(new BitmapDrawable(map.getContext().getResources(), icon));
		}
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
	}
}
