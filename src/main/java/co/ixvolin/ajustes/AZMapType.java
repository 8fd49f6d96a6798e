/*
 * Settings screen for choosing between two map sources and, for the second source, one of four map
 * styles and a traffic toggle. Each choice is kept in preferences through Utils. onCreateView
 * inflates the layout and attaches every listener before it restores the saved state, so the
 * restore itself passes through the listeners and writes the same values back. "MapType" holds "1"
 * (chkosm checked, style panel llmaptype hidden) or "2" (chkgm checked, panel shown).
 * "Google_MapType" holds "1" to "4" and "Traffic_View" holds "1" or "0". The style radio buttons
 * are always set through setCheckOnButton.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;

public class AZMapType extends Fragment {
	Activity 		_activity;
	LayoutInflater	_inflater;
	ViewGroup 		_container;
	Bundle 			_savedInstanceState;
	public Menu 	_topmenu;
	
	LinearLayout 	mainll;
	LinearLayout 	llmaptype;
	Context 		context;
	
	/**
	 * With chkosm this pair acts as a two-way switch: each listener sets both boxes, so after any
	 * change exactly one of them stays checked.
	 */
	CheckBox    	chkgm;
	CheckBox    	chkosm;
	
    CheckBox    	chktrafic;
	
    RadioGroup		rbgmaptype;
    RadioButton		rbmtn;
    RadioButton		rbmts;
    RadioButton		rbmth;
    RadioButton		rbmtt;
	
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
		
		mainll                              = (LinearLayout) inflater.inflate(R.layout.fragment_maptype, container, false);
		context                             = _activity.getApplicationContext();
		
		RelativeLayout title1               = (RelativeLayout) mainll.findViewById(R.id.lltitle);
		llmaptype                           = (LinearLayout) mainll.findViewById(R.id.llmaptype);
		
		// Color.parseColor needs ConstantData.BG_Title to be hex digits without the leading '#';
		// any other text makes it throw IllegalArgumentException.
		title1.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));
		
		TextView lblarrow                   = (TextView) mainll.findViewById(R.id.lblarrow);
		lblarrow                            = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
        TextView lbltitle                   = (TextView) mainll.findViewById(R.id.lbltitle);
        Utils.getH1Style(_activity, lbltitle);
        
        chkosm 								= (CheckBox) mainll.findViewById(R.id.chkosm);
        chkosm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking chkosm checks chkgm instead, so the user cannot leave both boxes
				// empty. setChecked re-enters the other box's listener only when that box really
				// changes. For example, checking chkosm while chkgm is checked runs chkgm's
				// listener with false, which hides the panel and saves "1"; this branch then saves
				// "1" again.
				if(isChecked==true){
					chkosm.setChecked(true);
					chkgm.setChecked(false);
					llmaptype.setVisibility(LinearLayout.GONE);
					Utils.savePreferenceData(context, "MapType", "1");
				}
				else{
					chkosm.setChecked(false);
					chkgm.setChecked(true);
					llmaptype.setVisibility(LinearLayout.VISIBLE);
					Utils.savePreferenceData(context, "MapType", "2");
				}
			}
			
		});
               
        // chkgm must be found before the saved state is restored below, because chkosm's listener
        // uses it as soon as a change fires.
        chkgm = (CheckBox) mainll.findViewById(R.id.chkgm);
        chkgm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked==true){
					chkosm.setChecked(false);
					chkgm.setChecked(true);
					llmaptype.setVisibility(LinearLayout.VISIBLE);
					Utils.savePreferenceData(context, "MapType", "2");
				}
				else{
					chkosm.setChecked(true);
					chkgm.setChecked(false);
					llmaptype.setVisibility(LinearLayout.GONE);
					Utils.savePreferenceData(context, "MapType", "1");
				}
			}
			
		});
        
        // Both listeners are attached by now, so a change made here fires them and re-saves the
        // same value. Any stored value other than "1" selects chkgm and shows the style panel.
        if(Utils.getPreferenceData(context, "MapType").equals("1")){
        	chkosm.setChecked(true);
        	chkgm.setChecked(false);
        	llmaptype.setVisibility(LinearLayout.GONE);
        }
        else{
        	chkosm.setChecked(false);
        	chkgm.setChecked(true);
        	llmaptype.setVisibility(LinearLayout.VISIBLE);
        }

        //radio button and map settings
        rbgmaptype  		= (RadioGroup) mainll.findViewById(R.id.rbgmaptype);
        
        rbmtn		= (RadioButton) mainll.findViewById(R.id.rbmtn);
        rbmts		= (RadioButton) mainll.findViewById(R.id.rbmts);
        rbmth		= (RadioButton) mainll.findViewById(R.id.rbmth);
        rbmtt		= (RadioButton) mainll.findViewById(R.id.rbmtt);
        
        rbmtn.setTypeface(Utils.getInputStyle(_activity));
        rbmts.setTypeface(Utils.getInputStyle(_activity));
        rbmth.setTypeface(Utils.getInputStyle(_activity));
        rbmtt.setTypeface(Utils.getInputStyle(_activity));
        
        rbgmaptype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
        		// Each known id checks its button through setCheckOnButton and stores its position
        		// 1 to 4; an id outside these four falls through and nothing is saved.
        		switch( checkedId){
        		case R.id.rbmtn:
        			setCheckOnButton(1);
        			Utils.savePreferenceData(_activity, "Google_MapType", "1");
        			break;
        		case R.id.rbmts:
        			setCheckOnButton(2);
        			Utils.savePreferenceData(_activity, "Google_MapType", "2");
        			break;
        		case R.id.rbmth:
        			setCheckOnButton(3);
        			Utils.savePreferenceData(_activity, "Google_MapType", "3");
        			break;
        		case R.id.rbmtt:
        			setCheckOnButton(4);
        			Utils.savePreferenceData(_activity, "Google_MapType", "4");
        			break;
        		}
        	}
        });
        
        // An empty stored value means no style was chosen yet, so style 1 is checked and saved as
        // the default. A stored value that is not a decimal integer makes Integer.valueOf throw
        // NumberFormatException.
        if(!Utils.getPreferenceData(_activity, "Google_MapType").equals("")){
        	setCheckOnButton(Integer.valueOf(Utils.getPreferenceData(_activity, "Google_MapType")));
        }else{
			setCheckOnButton(1);
			Utils.savePreferenceData(_activity, "Google_MapType", "1");
        }
        
        //traffic view
        chktrafic		= (CheckBox) mainll.findViewById(R.id.chktrafic);
        
        // Unlike the map-source pair, this box stands alone and only records "1" when checked or
        // "0" when not.
        chktrafic.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked==true){
        			Utils.savePreferenceData(context, "Traffic_View", "1");
        		}else{
        			Utils.savePreferenceData(context, "Traffic_View", "0");
        		}
        	}
        });
        	
        // The listener is already attached, so restoring fires it only if the box's state actually
        // changes, and it then rewrites the stored value.
        if(Utils.getPreferenceData(context, "Traffic_View").equals("1")){
        	chktrafic.setChecked(true);
        }else{
        	chktrafic.setChecked(false);
        }
        
        
        return mainll;
		 }

	/**
	 * Checks the button for position p and unchecks the other three. Any p other than 1, 2 or 3,
	 * such as 0 or 7, selects rbmtt.
	 */
	public void setCheckOnButton(int p){
		if(p==1){
			rbmtn.setChecked(true);
			rbmts.setChecked(false);
			rbmth.setChecked(false);
			rbmtt.setChecked(false);
		}else if(p==2){
			rbmtn.setChecked(false);
			rbmts.setChecked(true);
			rbmth.setChecked(false);
			rbmtt.setChecked(false);
		}else if(p==3){
			rbmtn.setChecked(false);
			rbmts.setChecked(false);
			rbmth.setChecked(true);
			rbmtt.setChecked(false);
		}else{
			rbmtn.setChecked(false);
			rbmts.setChecked(false);
			rbmth.setChecked(false);
			rbmtt.setChecked(true);
		}
	}

	//Destroy
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	
	}
		 
	//Options MenuBar
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // The framework calls this because onCreate called setHasOptionsMenu(true). It keeps the
		 // menu in _topmenu and hides the abbtnsearch action while this screen is shown.
		 _topmenu = menu;
		 super.onCreateOptionsMenu(menu, inflater); 
		 MenuItem    item            = menu.findItem(R.id.abbtnsearch);
		item.setVisible(false);
		 }
}
