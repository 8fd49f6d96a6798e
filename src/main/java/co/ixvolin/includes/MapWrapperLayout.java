package co.ixvolin.includes;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around a Google map (map_relative_layout) that makes the buttons of the open info
 * window touchable. The window is drawn centred above the marker, bottomOffsetPixels higher than
 * the marker's point; touches that fall on it are handed to the window view.
 */
public class MapWrapperLayout extends RelativeLayout {

	private GoogleMap map;
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must be called before the window is routed. bottomOffsetPixels is the height of the
	 * marker icon in pixels.
	 */
	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
			// A copy of the event, moved into the window's own coordinates.
			MotionEvent copyEv = MotionEvent.obtain(ev);
			if (infoWindow.getParent() != null) {
				// A map that shows the window as a live view (the Google map stand-in) has laid
				// it out itself: its place is taken from the view, not from the offset.
				int[] here = new int[2];
				int[] there = new int[2];
				getLocationInWindow(here);
				infoWindow.getLocationInWindow(there);
				copyEv.offsetLocation(here[0] - there[0], here[1] - there[1]);
			} else {
				Point point = map.getProjection().toScreenLocation(marker.getPosition());
				copyEv.offsetLocation(-point.x + (infoWindow.getWidth() / 2),
						-point.y + infoWindow.getHeight() + bottomOffsetPixels);
			}
			ret = infoWindow.dispatchTouchEvent(copyEv);
			copyEv.recycle();
		}
		return ret || super.dispatchTouchEvent(ev);
	}
}
