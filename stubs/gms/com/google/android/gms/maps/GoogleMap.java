// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: the real map draws and
// locates only through Google Play services on a device, which no machine here has. This one
// keeps what the code adds and sets, and shows it on a plain view (SupportMapFragment's): a light
// background, polygons and polylines drawn through the Projection, markers as ImageViews of their
// icons, the open info window as the real view the InfoWindowAdapter gives (centred on its
// marker, bottom at the top of the marker's icon), and a my-location button in the top right
// corner while my-location is enabled. A tap on a marker calls the OnMarkerClickListener and,
// unless that returns true, opens the marker's info window; a tap elsewhere on the map closes the
// info window and calls the OnMapClickListener with the point under it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Context context;
	private final MapLayout layout;
	private final ImageView myLocationButton;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();

	private LatLng target = new LatLng(0, 0);
	private float zoom = 2f;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;

	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private Marker infoWindowMarker;
	private View infoWindow;

	GoogleMap(Context context) {
		this.context = context;
		layout = new MapLayout(context);
		float density = context.getResources().getDisplayMetrics().density;
		myLocationButton = new ImageView(context);
		myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
		myLocationButton.setBackgroundColor(0xeeffffff);
		myLocationButton.setContentDescription("My Location");
		myLocationButton.setVisibility(View.GONE);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLocationButtonClicked();
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
		params.setMargins(0, (int) (12 * density), (int) (12 * density), 0);
		layout.addView(myLocationButton, params);
	}

	// The view SupportMapFragment shows.
	View getMapView() {
		return layout;
	}

	public Marker addMarker(MarkerOptions options) {
		ImageView icon = new ImageView(context);
		Marker marker = new Marker(this, options, icon);
		markers.add(marker);
		// Markers stay under the my-location button and the info window.
		layout.addView(icon, layout.indexOfChild(myLocationButton),
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		layout.invalidate();
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		layout.invalidate();
		return polygon;
	}

	// Removes markers, polylines, polygons and the info window; settings and listeners stay.
	public void clear() {
		closeInfoWindow();
		for (Marker marker : markers) {
			layout.removeView(marker.getView());
		}
		markers.clear();
		polylines.clear();
		polygons.clear();
		layout.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		layout.requestLayout();
		layout.invalidate();
	}

	// No animation: the camera is where it is asked to go at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public Projection getProjection() {
		return new Projection(target, zoom, layout.getWidth(), layout.getHeight(),
				context.getResources().getDisplayMetrics().density);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// What the map holds, for tests to check.
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	// Called by Marker (another package), not by the app.
	public void removeMarker(Marker marker) {
		if (marker == infoWindowMarker) {
			closeInfoWindow();
		}
		if (markers.remove(marker)) {
			layout.removeView(marker.getView());
		}
	}

	// Called by Marker.showInfoWindow: asks the adapter for the window, else for its contents,
	// else (with a title) shows title and snippet; a removed or hidden marker shows nothing.
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker) || marker.getView().getVisibility() != View.VISIBLE) {
			return;
		}
		closeInfoWindow();
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null && marker.getTitle() != null && !marker.getTitle().equals("")) {
			TextView text = new TextView(context);
			text.setBackgroundColor(0xffffffff);
			text.setTextColor(0xff202020);
			text.setPadding(16, 8, 16, 8);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		if (window == null) {
			return;
		}
		if (window.getParent() != null) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		infoWindowMarker = marker;
		infoWindow = window;
		layout.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// Called by Marker.hideInfoWindow.
	public void hideInfoWindow(Marker marker) {
		if (marker == infoWindowMarker) {
			closeInfoWindow();
		}
	}

	// Called by Marker.isInfoWindowShown.
	public boolean isInfoWindowShown(Marker marker) {
		return marker == infoWindowMarker && infoWindow != null;
	}

	private void closeInfoWindow() {
		if (infoWindow != null) {
			layout.removeView(infoWindow);
		}
		infoWindow = null;
		infoWindowMarker = null;
	}

	private void myLocationButtonClicked() {
		if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			moveCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), Float.NaN));
		}
	}

	// A tap at x, y of the map view that no child took.
	private void tapped(int x, int y) {
		if (infoWindow != null && contains(infoWindow, x, y)) {
			return;
		}
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (marker.getView().getVisibility() == View.VISIBLE && contains(marker.getView(), x, y)) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					showInfoWindow(marker);
				}
				return;
			}
		}
		closeInfoWindow();
		if (mapClickListener != null) {
			mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
		}
	}

	private static boolean contains(View view, int x, int y) {
		return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
	}

	// The map's view: draws the shapes, places markers and the info window by the projection,
	// and turns taps into map and marker clicks.
	private class MapLayout extends FrameLayout {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int touchSlop;
		private float downX;
		private float downY;

		MapLayout(Context context) {
			super(context);
			setBackgroundColor(0xffeae6dc);
			setWillNotDraw(false);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			Projection projection = getProjection();
			for (Marker marker : markers) {
				marker.layoutAt(projection.toScreenLocation(marker.getPosition()));
			}
			if (infoWindow != null) {
				Point point = projection.toScreenLocation(infoWindowMarker.getPosition());
				int w = infoWindow.getMeasuredWidth();
				int h = infoWindow.getMeasuredHeight();
				int bottomEdge = Math.min(point.y, infoWindowMarker.getView().getTop());
				infoWindow.layout(point.x - w / 2, bottomEdge - h, point.x - w / 2 + w, bottomEdge);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Projection projection = getProjection();
			for (Polygon polygon : polygons) {
				Path path = path(projection, polygon.getPoints());
				path.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(polygon.getFillColor());
				canvas.drawPath(path, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(polygon.getStrokeColor());
				paint.setStrokeWidth(polygon.getStrokeWidth());
				canvas.drawPath(path, paint);
			}
			for (Polyline polyline : polylines) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(polyline.getColor());
				paint.setStrokeWidth(polyline.getWidth());
				canvas.drawPath(path(projection, polyline.getPoints()), paint);
			}
		}

		private Path path(Projection projection, List<LatLng> points) {
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				Point p = projection.toScreenLocation(points.get(i));
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			return path;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				tapped((int) event.getX(), (int) event.getY());
			}
			return true;
		}
	}
}
