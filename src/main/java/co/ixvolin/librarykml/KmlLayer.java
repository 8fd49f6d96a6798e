package co.ixvolin.librarykml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A client's KML (its geofences) read into containers (Document, Folder), placemarks and
 * polygons, and drawn on a Google map by addLayerToMap. Only polygon outer boundaries are drawn;
 * styles and other shapes are ignored.
 */
public class KmlLayer {

	// Geofence outline and a light fill.
	private static final int STROKE_COLOR = 0xFF1565C0;
	private static final int FILL_COLOR = 0x331565C0;

	private final GoogleMap map;
	private final ArrayList<KmlContainer> containers = new ArrayList<KmlContainer>();
	// Placemarks outside any Document or Folder.
	private final ArrayList<KmlPlacemark> placemarks = new ArrayList<KmlPlacemark>();

	/**
	 * Parses the whole stream. Malformed XML throws XmlPullParserException.
	 */
	public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
		this.map = map;
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(stream, null);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("Document") || name.equals("Folder")) {
					containers.add(readContainer(parser));
				} else if (name.equals("Placemark")) {
					placemarks.add(readPlacemark(parser));
				}
			}
			event = parser.next();
		}
	}

	/** The top-level containers (normally the one Document). */
	public Iterable<KmlContainer> getContainers() {
		return containers;
	}

	/**
	 * Adds every polygon of the layer to the map. Call it on the UI thread.
	 */
	public void addLayerToMap() {
		addPlacemarks(placemarks);
		for (KmlContainer container : containers) {
			addContainer(container);
		}
	}

	private void addContainer(KmlContainer container) {
		addPlacemarks(container.getPlacemarks());
		for (KmlContainer child : container.getContainers()) {
			addContainer(child);
		}
	}

	private void addPlacemarks(Iterable<KmlPlacemark> list) {
		for (KmlPlacemark placemark : list) {
			if (placemark.getGeometry() instanceof KmlPolygon) {
				ArrayList<LatLng> points = ((KmlPolygon) placemark.getGeometry()).getOuterBoundaryCoordinates();
				if (!points.isEmpty()) {
					map.addPolygon(new PolygonOptions().addAll(points)
							.strokeColor(STROKE_COLOR).fillColor(FILL_COLOR).strokeWidth(3));
				}
			}
		}
	}

	// The parser stands on the container's start tag; returns at its end tag.
	private static KmlContainer readContainer(XmlPullParser parser) throws XmlPullParserException, IOException {
		KmlContainer container = new KmlContainer();
		int depth = parser.getDepth();
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("Document") || name.equals("Folder")) {
					container.addContainer(readContainer(parser));
				} else if (name.equals("Placemark")) {
					container.addPlacemark(readPlacemark(parser));
				} else {
					skip(parser);
				}
			}
			event = parser.next();
		}
		return container;
	}

	// Reads the placemark's name and its first Polygon (also one inside a MultiGeometry).
	private static KmlPlacemark readPlacemark(XmlPullParser parser) throws XmlPullParserException, IOException {
		String placemarkName = null;
		KmlPolygon polygon = null;
		int depth = parser.getDepth();
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("name") && parser.getDepth() == depth + 1) {
					placemarkName = parser.nextText();
				} else if (name.equals("Polygon")) {
					KmlPolygon read = readPolygon(parser);
					if (polygon == null) {
						polygon = read;
					}
				}
			}
			event = parser.next();
		}
		return new KmlPlacemark(placemarkName, polygon);
	}

	// Reads the coordinates of the outer boundary; inner boundaries are skipped.
	private static KmlPolygon readPolygon(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<LatLng> outer = new ArrayList<LatLng>();
		int depth = parser.getDepth();
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("innerBoundaryIs")) {
					skip(parser);
				} else if (name.equals("coordinates")) {
					outer.addAll(parseCoordinates(parser, parser.nextText()));
				}
			}
			event = parser.next();
		}
		return new KmlPolygon(outer);
	}

	// "lng,lat[,alt]" tuples separated by white space. A number that does not parse makes the
	// file invalid (XmlPullParserException).
	private static ArrayList<LatLng> parseCoordinates(XmlPullParser parser, String text) throws XmlPullParserException {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		for (String tuple : text.trim().split("\\s+")) {
			if (tuple.isEmpty()) {
				continue;
			}
			String[] parts = tuple.split(",");
			try {
				double lng = Double.parseDouble(parts[0]);
				double lat = Double.parseDouble(parts[1]);
				points.add(new LatLng(lat, lng));
			} catch (NumberFormatException e) {
				throw new XmlPullParserException("Invalid coordinates: " + tuple, parser, e);
			}
		}
		return points;
	}

	// Skips the element whose start tag the parser stands on, with everything inside it.
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				default:
					break;
			}
		}
	}
}
