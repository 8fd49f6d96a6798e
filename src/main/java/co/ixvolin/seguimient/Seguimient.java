/*
 * Shows the signed-in user's clients in a list and opens a detail screen for the client that is
 * tapped. onCreateView inflates the layout, styles the title bar and calls getClientList with an
 * empty search. The search box in the options menu calls getClientList again with the submitted
 * query. Each load clears the shared segiarraylist, refills it from the database cursor and sets a
 * new adapter. The item click listener reads that same list by position to build the arguments for
 * selectItem.
 */
package co.ixvolin.seguimient;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import co.ixvolin.database.DBHelper;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;

import java.util.ArrayList;

public class Seguimient extends Fragment {

	/**
	 * Set in onAttach, which runs before onCreate and onCreateView, so those methods can use it as
	 * a Context.
	 */
	Activity _activity;
	Bundle _savedInstanceState;
	LayoutInflater _inflater;
	ViewGroup _container;
	LinearLayout mainll;
	Context context;
	RelativeLayout ele_nodatas;
	public Menu _topmenu;
	ListView list;
	SeguimentAdapter adapter;
	SearchView search_view;
	/**
	 * Final so the anonymous click listener can read it; getClientList clears and refills it in
	 * place, so a tapped position always indexes the latest load.
	 */
	final ArrayList<SeguimientProperties> segiarraylist = new ArrayList<SeguimientProperties>();
	
	public Seguimient() {

	}
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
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
		// Without this call onCreateOptionsMenu is never called for this fragment, and the search
		// box would get no listener.
		setHasOptionsMenu(true);
	}	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		_inflater=inflater;
		_container=container;
		_savedInstanceState=savedInstanceState;
		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_seguimient,container, false);
		
		context = _activity.getApplicationContext();
		
		/************************************No Data*******************************************/
		
		ele_nodatas=(RelativeLayout)mainll.findViewById(R.id.ele_nodatas);
		
		TextView txtnodatas=(TextView)mainll.findViewById(R.id.txtnodata);
		Utils.getFontStyle(_activity, txtnodatas);
		
		// Hidden by default; getClientList makes it visible only when no user code is stored.
		ele_nodatas.setVisibility(View.GONE);
		
		/************************************No Data*******************************************/
		
		/************************************Main******************************************************/
		
		TextView lbltitle=(TextView) mainll.findViewById(R.id.lbltitle);
		Utils.getH1Style(_activity, lbltitle);
		
		TextView lblarrow=(TextView) mainll.findViewById(R.id.lblarrow);
		lblarrow = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
		RelativeLayout lltitle=(RelativeLayout)mainll.findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
		
		/************************************Main******************************************************/
		
		/**************************************List******************************************************/
		
		list = (ListView) mainll.findViewById(R.id.segilist);
		
		// Starts with an empty search string, which getClientList passes unchanged to the database
		// query.
		getClientList("");
		
		/***************************************List********************************************************/

		return mainll;
		
	}

	public void getClientList(String search)
	{
		segiarraylist.clear();
		
		DBHelper myDB = new DBHelper(_activity);
		
		// The stored user code must be non-empty and must parse as an integer, since
		// Integer.valueOf throws NumberFormatException otherwise. An empty code skips the query
		// and shows the no-data panel, so the adapter below is built on an empty list.
		if(!Utils.getPreferenceData(_activity, "CodUserInc").equals(""))
		{
			Cursor mDB = myDB.getClientList(Integer.valueOf(Utils.getPreferenceData(_activity, "CodUserInc")), search);
			
			// moveToFirst returns false on an empty result, so the do-while only runs when at
			// least one row exists. Column 0 is read as the client id and column 1 as the name.
			if(mDB.moveToFirst())
			{
				do 
				{			
					
					SeguimientProperties sp = new SeguimientProperties(mDB.getInt(0), mDB.getString(1));
					
					segiarraylist.add(sp);		 
					
				} while (mDB.moveToNext());
			}
			mDB.close();
			myDB.close();
		}
		else
		{
			ele_nodatas.setVisibility(View.VISIBLE);
		}
		
		// A new adapter is set on every load, even an empty one, so the rows of an earlier search
		// are replaced rather than merged.
		adapter=new SeguimentAdapter(context, _inflater, segiarraylist);
		list.setAdapter(adapter);
		list.setDividerHeight(1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				 // position indexes segiarraylist directly, which matches the adapter's rows
				 // because both come from the same list.
				 selectItem(segiarraylist.get(position).getClientID(),segiarraylist.get(position).getClientName());
			}
		});
	}
	
	private void selectItem(int client_id, String client_name) {
		 
		Fragment fragment = new SeguimentClientDetail();
		// Sets a shared static flag in ConstantData before the detail fragment is shown.
		ConstantData.Seguimiento_Movil = 1;
		Bundle args = new Bundle();
		// The id travels as a String under "clientid", so whatever reads it must parse it back to
		// a number.
		args.putString("clientid", String.valueOf(client_id));
		args.putString("clientname", client_name);
		FragmentManager fragmentManager = Seguimient.this.getFragmentManager();
		fragment.setArguments(args);
		// replace swaps out whatever fills slide_content_frame, and addToBackStack lets Back
		// return to this list.
		fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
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
		// Needs the menu to hold abbtnsearch with a LinearLayout action view; if findItem returns
		// null, getActionView throws here.
		LinearLayout search_item = (LinearLayout)menu.findItem(R.id.abbtnsearch).getActionView();
		
	    search_view = (SearchView)search_item.findViewById(R.id.search_view);
	    
	    search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
	    {
	        @Override
	        public boolean onQueryTextSubmit(String query) 
	        {
	            InputMethodManager imm = (InputMethodManager)_activity.getSystemService(
	            	      Context.INPUT_METHOD_SERVICE);
	            	// Hides the keyboard before reloading so the results are not covered.
	            	imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
	        	
	            getClientList(query);
	        	
	            return true;
	        }

	        @Override
	        public boolean onQueryTextChange(String newText) 
	        {
	            // Returning false leaves typing to the SearchView's default handling; the list
	            // reloads only when a query is submitted.
	            return false;
	        }
	    });
	}
}
