/*
 * Fragment that inflates a scrollable main layout and keeps references to its inner LinearLayout,
 * the activity and the application context, without adding content itself. onAttach must store the
 * activity first, because onCreateView reads the context from it.
 */
package co.ixvolin.reportes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import co.ixvolin.gpsport.R;

public class Reportes extends Fragment
{
	Activity _activity;
	LayoutInflater _inflater;
	ViewGroup _container;
	Bundle _savedInstanceState;
	Context context;
	LinearLayout mainll;

	ScrollView view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;

		view = (ScrollView) inflater.inflate(R.layout.fragment_layout_main, container, false);
		context = _activity.getApplicationContext();

		mainll = (LinearLayout) view.findViewById(R.id.mainll);
		// Puts the scroll position back at the top each time the view is created.
		view.scrollTo(0, 0);

		return view;
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
