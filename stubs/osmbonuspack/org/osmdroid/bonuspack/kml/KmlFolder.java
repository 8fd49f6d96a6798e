// Stand-in for osmbonuspack's org.osmdroid.bonuspack.kml.KmlFolder (osmbonuspack can't be had
// here): a KML Document or Folder; its overlay is a FolderOverlay of its items' overlays.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public class KmlFolder extends KmlFeature {
	public ArrayList<KmlFeature> mItems = new ArrayList<KmlFeature>();

	@Override
	public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
		FolderOverlay folderOverlay = new FolderOverlay();
		folderOverlay.setName(mName);
		for (KmlFeature item : mItems) {
			Overlay overlay = item.buildOverlay(map, defaultStyle, styler, kmlDocument);
			if (overlay != null) {
				folderOverlay.add(overlay);
			}
		}
		if (styler != null) {
			styler.onFeature(folderOverlay, this);
		}
		return folderOverlay;
	}
}
