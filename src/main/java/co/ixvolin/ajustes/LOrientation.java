/*
 * Two checkboxes act together as a single switch between portrait and landscape. Each listener
 * puts both boxes into opposite states, stores the result through Utils and calls
 * setRequestedOrientation on the activity. onCreateView attaches both listeners before it restores
 * the stored choice, so the restore can itself request the orientation again.
 */
package co.ixvolin.ajustes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;

/**
 * Screen choosing portrait or landscape, saved under "Orientation" as "1" or "2" and applied to
 * the activity at once (VMSlideMenuActivity applies it again on every resume).
 */
public class LOrientation extends Fragment {
	Activity 		_activity;
	LayoutInflater	_inflater;
	ViewGroup 		_container;
	Bundle 			_savedInstanceState;
	public Menu 	_topmenu;
	
	LinearLayout 	mainll;
	Context 		context;
	
	CheckBox    	chkport;
	CheckBox    	chkland;
	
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
		
		mainll                              = (LinearLayout) inflater.inflate(R.layout.fragment_orientation, container, false);
		context                             = _activity.getApplicationContext();
		
		RelativeLayout title1               = (RelativeLayout) mainll.findViewById(R.id.lltitle);
		
		title1.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));
		
		TextView lblarrow                   = (TextView) mainll.findViewById(R.id.lblarrow);
		lblarrow                            = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
        TextView lbltitle                   = (TextView) mainll.findViewById(R.id.lbltitle);
        Utils.getH1Style(_activity, lbltitle);
        
        chkport 								= (CheckBox) mainll.findViewById(R.id.chkport);
        chkport.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking portrait unchecks landscape, and unchecking portrait checks landscape,
				// so one box always ends up checked. The inner setChecked calls re-enter the other
				// listener only on a real change. For example, checking chkport while chkland is
				// checked runs chkland's listener with false, which saves "1" and requests
				// portrait; this listener then does the same again.
				if(isChecked==true){
					chkport.setChecked(true);
					chkland.setChecked(false);
					Utils.savePreferenceData(context, "Orientation", "1");
				}
				else{
					chkport.setChecked(false);
					chkland.setChecked(true);
					Utils.savePreferenceData(context, "Orientation", "2");
				}
				// The request follows this box's own isChecked, so it always matches the value
				// just saved: true gives portrait and false gives landscape.
				_activity.setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
		});
               
        // chkland must be assigned before the stored state is restored below, because chkport's
        // listener uses it as soon as a change fires.
        chkland = (CheckBox) mainll.findViewById(R.id.chkland);
        chkland.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked==true){
					chkport.setChecked(false);
					chkland.setChecked(true);
					Utils.savePreferenceData(context, "Orientation", "2");
				}
				else{
					chkport.setChecked(true);
					chkland.setChecked(false);
					Utils.savePreferenceData(context, "Orientation", "1");
				}
				_activity.setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
		});
        
        // Any stored value other than "1" shows landscape. A change made here fires the listeners,
        // which save the value again and apply the orientation.
        if(Utils.getPreferenceData(context, "Orientation").equals("1")){
        	chkport.setChecked(true);
        	chkland.setChecked(false);
        }
        else{
        	chkport.setChecked(false);
        	chkland.setChecked(true);
        }
        
        return mainll;
		 }
	
	//Destroy
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	
	}
		 
	//Options MenuBar
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // The framework calls this because onCreate enabled the options menu. It keeps the menu
		 // and hides abbtnsearch on this screen.
		 _topmenu = menu;
		 super.onCreateOptionsMenu(menu, inflater); 
		 MenuItem    item            = menu.findItem(R.id.abbtnsearch);
		item.setVisible(false);
		 }

}
