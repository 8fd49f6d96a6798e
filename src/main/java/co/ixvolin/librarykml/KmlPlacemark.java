package co.ixvolin.librarykml;

/**
 * A KML Placemark: its name and its geometry.
 */
public class KmlPlacemark {

	private final String name;
	private final Object geometry;

	KmlPlacemark(String name, Object geometry) {
		this.name = name;
		this.geometry = geometry;
	}

	public String getName() {
		return name;
	}

	/**
	 * The placemark's geometry: a KmlPolygon for a polygon, null when the placemark holds no
	 * polygon (other shapes are not read).
	 */
	public Object getGeometry() {
		return geometry;
	}
}
