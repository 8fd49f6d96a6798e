/*
 * Notification settings with two independent checkboxes stored through Utils: sound under "sonido"
 * and vibration under "vibrar", each as "1" or "0". onCreateView sets each box from its stored
 * value before attaching that box's listener. As a result, building the view never writes a
 * preference; only a user change does.
 */
package co.ixvolin.ajustes;

import android.app.Activity;
import android.content.Context;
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

public class Notification extends Fragment {
	Activity 		_activity;
	LayoutInflater	_inflater;
	ViewGroup 		_container;
	Bundle 			_savedInstanceState;
	public Menu 	_topmenu;
	
	LinearLayout 	mainll;
	Context 		context;
	
	CheckBox    	chksonido;
	CheckBox    	chkvibrar;
	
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
		
		mainll                              = (LinearLayout) inflater.inflate(R.layout.fragment_notification, container, false);
		context                             = _activity.getApplicationContext();
		
		RelativeLayout title1               = (RelativeLayout) mainll.findViewById(R.id.lltitle);
		
		title1.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));
		
		TextView lblarrow                   = (TextView) mainll.findViewById(R.id.lblarrow);
		lblarrow                            = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
        TextView lbltitle                   = (TextView) mainll.findViewById(R.id.lbltitle);
        Utils.getH1Style(_activity, lbltitle);
        
        chksonido = (CheckBox) mainll.findViewById(R.id.chksonido);
        
        // Only "1" counts as on; "0", an empty string or any other value leaves the box unchecked.
        if(Utils.getPreferenceData(context, "sonido").equals("1")){
        	chksonido.setChecked(true);
        }else{
        	chksonido.setChecked(false);
        }
        
        // Attached after the initial setChecked, so it fires only for later changes and writes "1"
        // when checked and "0" otherwise.
        chksonido.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked==true){
					Utils.savePreferenceData(context, "sonido", "1");
				}
				else{
					Utils.savePreferenceData(context, "sonido", "0");
				}
			}
			
		});
               
        chkvibrar = (CheckBox) mainll.findViewById(R.id.chkvibrar);
        
        // Same rule as the sound box: only a stored "1" checks it.
        if(Utils.getPreferenceData(context, "vibrar").equals("1")){
        	chkvibrar.setChecked(true);
        }else{
        	chkvibrar.setChecked(false);
        }
        
        // Also attached after the restore, so the stored "vibrar" value changes only when the user
        // toggles the box.
        chkvibrar.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked==true){
					Utils.savePreferenceData(context, "vibrar", "1");
				}
				else{
					Utils.savePreferenceData(context, "vibrar", "0");
				}
			}
			
		});
        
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
		 // setHasOptionsMenu(true) in onCreate makes the framework call this; the search action is
		 // hidden while these settings are shown.
		 _topmenu = menu;
		 super.onCreateOptionsMenu(menu, inflater); 
		 MenuItem    item            = menu.findItem(R.id.abbtnsearch);
		item.setVisible(false);
		 }

}
