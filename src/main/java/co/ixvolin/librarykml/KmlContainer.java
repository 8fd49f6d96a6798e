package co.ixvolin.librarykml;

import java.util.ArrayList;

/**
 * A KML Document or Folder: the containers and placemarks directly inside it, in file order.
 */
public class KmlContainer {

	private final ArrayList<KmlContainer> containers = new ArrayList<KmlContainer>();
	private final ArrayList<KmlPlacemark> placemarks = new ArrayList<KmlPlacemark>();

	public Iterable<KmlContainer> getContainers() {
		return containers;
	}

	public Iterable<KmlPlacemark> getPlacemarks() {
		return placemarks;
	}

	void addContainer(KmlContainer container) {
		containers.add(container);
	}

	void addPlacemark(KmlPlacemark placemark) {
		placemarks.add(placemark);
	}
}
