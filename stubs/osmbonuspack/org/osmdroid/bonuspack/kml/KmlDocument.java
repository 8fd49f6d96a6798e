// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlDocument (osmbonuspack can't be had
// here): downloads a KML (the client's KML that the tracking server serves) and parses it into
// KmlFeature objects under mKmlRoot: Document and Folder nesting; Placemarks with name, styleUrl,
// ExtendedData (Data name/value, SimpleData) and a Point, LineString, Polygon (outer boundary) or
// gx:Track geometry; shared and inline Styles (IconStyle href, LineStyle color/width, PolyStyle
// color). Coordinates are "lng,lat[,alt]" tuples separated by white space.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Xml;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class KmlDocument {
	// The KML's Document (or a folder holding what the file has at its top).
	public KmlFolder mKmlRoot = new KmlFolder();
	private HashMap<String, Style> mStyles = new HashMap<String, Style>();

	// Downloads and parses the KML at url into mKmlRoot; false when that fails.
	public boolean parseKMLUrl(String url) {
		mKmlRoot = new KmlFolder();
		mStyles = new HashMap<String, Style>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = connection.getInputStream();
				parse(in, new URL(url));
				return true;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// The style with this id (from <Style id="...">), or null.
	Style getStyle(String id) {
		return mStyles.get(id);
	}

	private void parse(InputStream in, URL base) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		ArrayList<String> path = new ArrayList<String>();   // open element names, prefixes dropped
		ArrayList<KmlFolder> folders = new ArrayList<KmlFolder>();
		folders.add(mKmlRoot);
		boolean rootTaken = false;
		KmlPlacemark placemark = null;
		KmlGeometry geometry = null;
		Style style = null;
		String dataName = null;
		int inlineStyles = 0;
		StringBuilder text = new StringBuilder();

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = localName(parser.getName());
				String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
				path.add(name);
				text.setLength(0);
				if (name.equals("Document") && !rootTaken) {
					rootTaken = true;
					folders.add(mKmlRoot);
				} else if (name.equals("Document") || name.equals("Folder")) {
					KmlFolder folder = new KmlFolder();
					folders.get(folders.size() - 1).mItems.add(folder);
					folders.add(folder);
				} else if (name.equals("Placemark")) {
					placemark = new KmlPlacemark();
					folders.get(folders.size() - 1).mItems.add(placemark);
				} else if (name.equals("Point") || name.equals("LineString") || name.equals("Polygon") || name.equals("Track")) {
					geometry = name.equals("Point") ? new KmlPoint()
							: name.equals("LineString") ? new KmlLineString()
							: name.equals("Polygon") ? new KmlPolygon() : new KmlTrack();
					if (placemark != null) {
						placemark.mGeometry = geometry;
					}
				} else if (name.equals("Style")) {
					// KML's own defaults: white lines 1 wide, white fill, no icon.
					style = new Style(null, 0xffffffff, 1.0f, 0xffffffff);
					String id = parser.getAttributeValue(null, "id");
					if (parent.equals("Placemark") && placemark != null) {
						id = "inline" + (++inlineStyles);
						placemark.mStyle = id;
					}
					if (id != null) {
						mStyles.put(id, style);
					}
				} else if (name.equals("Data") || name.equals("SimpleData")) {
					dataName = parser.getAttributeValue(null, "name");
				}
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				String name = path.remove(path.size() - 1);
				String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
				String value = text.toString().trim();
				KmlFeature feature = placemark != null ? placemark : folders.get(folders.size() - 1);
				if (name.equals("Document") || name.equals("Folder")) {
					folders.remove(folders.size() - 1);
				} else if (name.equals("Placemark")) {
					placemark = null;
					geometry = null;
				} else if (name.equals("Style")) {
					style = null;
				} else if (name.equals("name") && (parent.equals("Placemark") || parent.equals("Folder") || parent.equals("Document"))) {
					feature.mName = value;
				} else if (name.equals("styleUrl") && parent.equals("Placemark") && placemark != null) {
					placemark.mStyle = value.substring(value.indexOf('#') + 1);
				} else if (name.equals("value") && parent.equals("Data") && dataName != null) {
					feature.mExtendedData.put(dataName, value);
				} else if (name.equals("SimpleData") && dataName != null) {
					feature.mExtendedData.put(dataName, value);
				} else if (name.equals("coordinates") && geometry != null
						&& (!(geometry instanceof KmlPolygon) || path.contains("outerBoundaryIs"))) {
					for (String tuple : value.split("\\s+")) {
						String[] parts = tuple.split(",");
						if (parts.length >= 2) {
							geometry.mCoordinates.add(point(parts[1], parts[0], parts.length > 2 ? parts[2] : null));
						}
					}
				} else if (name.equals("coord") && geometry instanceof KmlTrack) {
					String[] parts = value.split("\\s+");
					if (parts.length >= 2) {
						geometry.mCoordinates.add(point(parts[1], parts[0], parts.length > 2 ? parts[2] : null));
					}
				} else if (style != null && name.equals("color") && parent.equals("LineStyle")) {
					style.mLineColor = kmlColor(value);
				} else if (style != null && name.equals("width") && parent.equals("LineStyle")) {
					style.mLineWidth = Float.parseFloat(value);
				} else if (style != null && name.equals("color") && parent.equals("PolyStyle")) {
					style.mFillColor = kmlColor(value);
				} else if (style != null && name.equals("href") && path.contains("IconStyle")) {
					style.mIcon = loadIcon(base, value);
				}
				text.setLength(0);
			}
		}
	}

	private static String localName(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	private static GeoPoint point(String lat, String lng, String alt) {
		if (alt != null) {
			return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng), Double.parseDouble(alt));
		}
		return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
	}

	// KML colours are aabbggrr in hex.
	private static int kmlColor(String value) {
		long abgr = Long.parseLong(value.replace("#", ""), 16);
		return Color.argb((int) (abgr >>> 24) & 0xff, (int) abgr & 0xff, (int) (abgr >>> 8) & 0xff, (int) (abgr >>> 16) & 0xff);
	}

	// The icon at href (relative to the KML's URL); null when it can't be read.
	private static Bitmap loadIcon(URL base, String href) {
		try {
			InputStream in = new URL(base, href).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
