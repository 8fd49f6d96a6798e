// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (no Google Play
// services here). A marker is an ImageView of its icon on the map stand-in's view, placed by its
// anchor at its position's screen point; its info window is shown by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final ImageView view;
	private LatLng position;
	private final String title;
	private final String snippet;
	private final float anchorU;
	private final float anchorV;

	// Made by GoogleMap.addMarker, which gives the view to show the icon in.
	public Marker(GoogleMap map, MarkerOptions options, ImageView view) {
		this.map = map;
		this.view = view;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		setIcon(options.icon);
		view.setVisibility(options.visible ? View.VISIBLE : View.GONE);
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		view.requestLayout();
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	// No icon: a small red dot stands for the default pin.
	public void setIcon(BitmapDescriptor icon) {
		if (icon != null && icon.bitmap != null) {
			view.setImageBitmap(icon.bitmap);
		} else if (icon != null && icon.resourceId != 0) {
			view.setImageResource(icon.resourceId);
		} else {
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(0xffdd3333);
			dot.setIntrinsicWidth(24);
			dot.setIntrinsicHeight(24);
			view.setImageDrawable(dot);
		}
	}

	public void setRotation(float rotation) {
		view.setRotation(rotation);
	}

	public void remove() {
		map.removeMarker(this);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}

	// For the map stand-in: the icon's view.
	public ImageView getView() {
		return view;
	}

	// For the map stand-in: lays the icon out with its anchor on the given screen point.
	public void layoutAt(Point point) {
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
		int left = Math.round(point.x - anchorU * w);
		int top = Math.round(point.y - anchorV * h);
		view.layout(left, top, left + w, top + h);
	}
}
