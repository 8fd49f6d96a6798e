// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: the real one
// draws only through Google Play services on a device, which no machine here has. This support
// Fragment (declared in layouts as a <fragment>) shows the GoogleMap stand-in's view and hands
// that map to getMapAsync's callbacks on the main looper, as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	// Kept while the fragment lives, so a new view shows what the map already holds.
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext());
		}
		View view = map.getMapView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		for (OnMapReadyCallback callback : waiting) {
			deliver(callback);
		}
		waiting.clear();
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			deliver(callback);
		} else {
			waiting.add(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		final GoogleMap readyMap = map;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(readyMap);
			}
		});
	}
}
