package co.ixvolin.includes;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a Google Maps info window. The map draws the window as a
 * picture, so MapWrapperLayout forwards the touches to the window view; a press followed by a
 * release on the button becomes one confirmed click. No code tells the listener its marker, so
 * onClickConfirmed receives null for it.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	private final View view;
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View vv, MotionEvent event) {
		// The event arrives in the button's own coordinates.
		boolean inside = 0 <= event.getX() && event.getX() <= view.getWidth()
				&& 0 <= event.getY() && event.getY() <= view.getHeight();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pressed = inside;
				view.setPressed(pressed);
				break;
			case MotionEvent.ACTION_UP:
				boolean confirmed = pressed && inside;
				pressed = false;
				view.setPressed(false);
				if (confirmed) {
					onClickConfirmed(view, null);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!inside) {
					pressed = false;
					view.setPressed(false);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				view.setPressed(false);
				break;
			default:
				break;
		}
		// The button's own touch handling still runs, so the window reports the event as handled.
		return false;
	}

	/**
	 * Called once for a press and release on the button.
	 */
	protected abstract void onClickConfirmed(View v, Marker marker);
}
