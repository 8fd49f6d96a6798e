/*
 * Shows the signed-in user's name and user id, both read from stored preferences, under a styled
 * title bar. onAttach keeps the activity, which onCreateView uses for fonts and preference reads.
 * onCreate enables the options menu so that onCreateOptionsMenu can hide the search item, which
 * this screen does not use.
 */
package co.ixvolin.topbar;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;

public class Account extends Fragment {

	LayoutInflater _inflater;
	ViewGroup _container;
	Activity _activity;
	Bundle _savedInstanceState;
	LinearLayout mainll;
	Context context;
	public Menu _topmenu;
	
	public Account() {

	}
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here because onAttach runs before onCreateView, which reads fonts and preferences
		// through this field.
		_activity = activity;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called at all and can hide the search item.
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		_inflater=inflater;
		_container=container;
		_savedInstanceState=savedInstanceState;
		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_account,container, false);
		
		context = _activity.getApplicationContext();
		
		/**********************************************Main********************************************************/
		TextView lblarrow=(TextView) mainll.findViewById(R.id.lblarrow);
		lblarrow = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
		TextView lbltitle=(TextView) mainll.findViewById(R.id.lbltitle);
		Utils.getH1Style(_activity, lbltitle);
		
		RelativeLayout lltitle=(RelativeLayout)mainll.findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
				
		/**********************************************Main********************************************************/
		
		/***********************************************User ID Info************************************************/
		
		TextView txtuname=(TextView) mainll.findViewById(R.id.txtuname);
		txtuname=Utils.getFontStyle(_activity, txtuname);
		// Captions take the "TBB" preference colour and values take the "Fnt" colour; each must be
		// hex digits without '#', or Color.parseColor throws.
		txtuname.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBB")));
				
		TextView txtuname_val=(TextView) mainll.findViewById(R.id.txtuname_val);
		txtuname_val=Utils.getFontStyle(_activity, txtuname_val);
		txtuname_val.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "Fnt")));
		// Shows the stored "Nombre" value as is, with no fallback text if it was never saved.
		txtuname_val.setText(Utils.getPreferenceData(_activity, "Nombre"));
		
		TextView txtuid=(TextView) mainll.findViewById(R.id.txtuid);
		txtuid=Utils.getFontStyle(_activity, txtuid);
		txtuid.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBB")));
		
		TextView txtuser_val=(TextView) mainll.findViewById(R.id.txtuid_val);
		txtuser_val=Utils.getFontStyle(_activity, txtuser_val);
		txtuser_val.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "Fnt")));
		// The user id shown here comes from the "Usuario" preference, not from the "CodUserInc"
		// code used for queries.
		txtuser_val.setText(Utils.getPreferenceData(_activity, "Usuario"));
		
		/***********************************************User ID Info************************************************/
			
		return mainll;
		
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		
		_topmenu=menu;
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item=menu.findItem(R.id.abbtnsearch);
		// Hides the abbtnsearch action while this screen is shown; if the menu has no such item,
		// findItem returns null and this line throws.
		item.setVisible(false);
	}
}
