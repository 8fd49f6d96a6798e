/*
 * Settings menu screen. onCreateView inflates the layout, styles the title, labels and row icons
 * through Utils, and gives each of four rows a click listener. A row passes its position to
 * selectItem, which builds the matching settings fragment and swaps it into the slide content
 * frame. The swap goes onto the back stack, so Back returns to this menu. This screen reads and
 * writes no preference itself.
 */
package co.ixvolin.ajustes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;
import co.ixvolin.topbar.Account;

public class Ajustes extends Fragment {
	Activity 		_activity;
	LayoutInflater	_inflater;
	ViewGroup 		_container;
	Bundle 			_savedInstanceState;
	public Menu 	_topmenu;
	
	LinearLayout 	mainll;
	Context 		context;
	
	@Override
	   public void onAttach(Activity activity) {
	      super.onAttach(activity);
	      _activity = activity;
	}
		 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	   super.onActivityCreated(savedInstanceState);
	   
	}

	//initializing
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setHasOptionsMenu(true);
	}
		 
	//Setting Views
	@Override   
	public View onCreateView(LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {
	        
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;
		
		mainll                              = (LinearLayout) inflater.inflate(R.layout.fragment_ajustes, container, false);
		context                             = _activity.getApplicationContext();
		
		RelativeLayout title1               = (RelativeLayout) mainll.findViewById(R.id.lltitle);
		title1.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));
		
		TextView lblarrow                   = (TextView) mainll.findViewById(R.id.lblarrow);
		// The reference returned by Utils.getIconFont replaces lblarrow before its colour and text
		// are set. The one-letter text is drawn as a glyph of that icon font.
		lblarrow                            = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
		// The four trailing row icons share the same font, colour and "q" glyph, so they look the
		// same at the end of each row.
		TextView btnrightnoti                   = (TextView) mainll.findViewById(R.id.btnrightnoti);
		btnrightnoti                            = Utils.getIconFont(_activity, btnrightnoti);
		btnrightnoti.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		btnrightnoti.setText("q");
		
		TextView btnrightperfil                   = (TextView) mainll.findViewById(R.id.btnrightperfil);
		btnrightperfil                            = Utils.getIconFont(_activity, btnrightperfil);
		btnrightperfil.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		btnrightperfil.setText("q");
		
		TextView btnmaptype                   = (TextView) mainll.findViewById(R.id.btnmaptype);
		btnmaptype                            = Utils.getIconFont(_activity, btnmaptype);
		btnmaptype.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		btnmaptype.setText("q");
		
		TextView btnlblorientation                   = (TextView) mainll.findViewById(R.id.btnlblorientation);
		btnlblorientation                            = Utils.getIconFont(_activity, btnlblorientation);
		btnlblorientation.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		btnlblorientation.setText("q");
		
        TextView lbltitle                   = (TextView) mainll.findViewById(R.id.lbltitle);
        Utils.getH1Style(_activity, lbltitle);
        
        TextView lblnoti                   = (TextView) mainll.findViewById(R.id.lblnoti);
        Utils.getBodyStyle(_activity, lblnoti);
        
        TextView lblperfil                   = (TextView) mainll.findViewById(R.id.lblperfil);
        Utils.getBodyStyle(_activity, lblperfil);
        
        TextView lblmaptype                   = (TextView) mainll.findViewById(R.id.lblmaptype);
        Utils.getBodyStyle(_activity, lblmaptype);
        
        TextView lblorientation                   = (TextView) mainll.findViewById(R.id.lblorientation);
        Utils.getBodyStyle(_activity, lblorientation);
         
		
		// Each row's position matches a case in selectItem: 0 opens Notification, 1 Account, 2
		// AZMapType and 3 LOrientation.
		RelativeLayout Liblnoti				= (RelativeLayout) mainll.findViewById(R.id.rlnoti);
		Liblnoti.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectItem(0);
			}
		});
		
		RelativeLayout Llblperfil				= (RelativeLayout) mainll.findViewById(R.id.rlperfil);
		Llblperfil.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectItem(1);
			}
		});
		
		RelativeLayout Llblmaptype	= (RelativeLayout) mainll.findViewById(R.id.rlmaptype);
		Llblmaptype.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectItem(2);
			}
		});
		
		RelativeLayout Lllblorientation				= (RelativeLayout) mainll.findViewById(R.id.rllblorientation);
		Lllblorientation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectItem(3);
			}
		});
		
		return mainll;
		 }

	/**
	 * Builds a new fragment on every tap: 1 gives Account, 2 AZMapType, 3 LOrientation, and 0 or
	 * any other value Notification. Because a fresh instance is made each time, no fragment state
	 * carries over from an earlier visit.
	 */
	private void selectItem(int position) {
		Fragment fragment; 
		switch (position) {
		case 1:
			fragment = new Account();
			break;
		case 2:
			fragment = new AZMapType();
			break;
		case 3:
			fragment = new LOrientation();
			break;
		default:
			fragment = new Notification();
			break;
			}
		
		// The arguments Bundle is empty; the new fragment gets an arguments object but no values
		// in it.
		Bundle args = new Bundle();
		FragmentManager fragmentManager = getFragmentManager();
		fragment.setArguments(args);
		// replace puts the chosen screen into slide_content_frame in place of this fragment.
		// addToBackStack(null) records the transaction so Back reverses it and shows this menu
		// again. commit schedules the transaction rather than running it at once.
		fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
	}
		
	//Destroy
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	
	}
		 
	//Options MenuBar
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // The framework calls this because setHasOptionsMenu(true) is set in onCreate. It stores
		 // the menu and hides the abbtnsearch action on this menu screen.
		 _topmenu = menu;
		 super.onCreateOptionsMenu(menu, inflater); 
		 MenuItem    item            = menu.findItem(R.id.abbtnsearch);
		item.setVisible(false);
		 }

}
