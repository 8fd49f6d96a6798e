// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.Style (osmbonuspack can't be had here):
// how a KML placemark is drawn: the point icon, the line colour and width, the polygon fill.
// Colours are Android ARGB ints.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;

public class Style {
	public Bitmap mIcon;
	public int mLineColor;
	public float mLineWidth;
	public int mFillColor;

	public Style(Bitmap icon, int lineColor, float lineWidth, int fillColor) {
		mIcon = icon;
		mLineColor = lineColor;
		mLineWidth = lineWidth;
		mFillColor = fillColor;
	}
}
