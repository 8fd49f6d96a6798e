/*
 * Lists the current user's clients from the local database, with an action-bar search that reloads
 * the list filtered by the submitted text. onAttach stores the activity, onCreateView builds the
 * header and calls getClientList(""), and onCreateOptionsMenu wires the search view to call
 * getClientList again. getClientList refills the shared geonarrlist, attaches a new
 * GeozonasAdapter and shows a no-data panel when the query returns nothing. Tapping a row opens
 * GeozonasClientDetail for that client in the content frame and adds the change to the back stack.
 */
package co.ixvolin.reportes;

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
import android.view.MenuItem;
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

public class Geozonas  extends Fragment
{
	ViewGroup _container;
	Bundle _savedInstanceState;
	Activity _activity;
	LayoutInflater _inflater;
	public Menu _topmenu;
	LinearLayout mainll;
	Context context;
	RelativeLayout ele_nodatas;
	ListView list;
	GeozonasAdapter adapter;
	SearchView search_view;
	
	/**
	 * Reused across searches: getClientList clears and refills it, and the click listener reads
	 * from it. A clicked position therefore refers to the most recent load.
	 */
	final ArrayList<GeozonasProperties> geonarrlist = new ArrayList<GeozonasProperties>();
	
	public Geozonas() 
	{}
		
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		_activity = activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;

		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_geozonas, container, false);
		
		// _activity was stored in onAttach, which runs before onCreateView, so it is available
		// here.
		context = _activity.getApplicationContext();	
		
		ele_nodatas=(RelativeLayout)mainll.findViewById(R.id.ele_nodatas);
		TextView txtnodata=(TextView)mainll.findViewById(R.id.txtnodata);
		txtnodata=Utils.getFontStyle(_activity, txtnodata);
		// Hidden at first; getClientList decides whether to show it.
		ele_nodatas.setVisibility(View.GONE);

		TextView lblarrow=(TextView)mainll.findViewById(R.id.lblarrow);
		lblarrow = Utils.getIconFont(_activity,lblarrow);
		lblarrow.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
		lblarrow.setText("o");
		
		TextView lbltitle = (TextView) mainll.findViewById(R.id.lbltitle);
		lbltitle = Utils.getH1Style(_activity, lbltitle);
		// for getting layout background color
		RelativeLayout lltitle=(RelativeLayout)mainll.findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
		
		list = (ListView) mainll.findViewById(R.id.geolist);
		
		// Initial load uses an empty filter; what that matches is up to DBHelper.getClientList.
		getClientList("");
		
		return mainll;
	}
	
	/*** Client list ***/
	public void getClientList(String filter)
	{
		// Both the panel and the list are reset first, so an earlier empty result or earlier rows
		// do not carry over into this search.
		ele_nodatas.setVisibility(View.GONE);
		geonarrlist.clear();
		
		DBHelper dbhlp=new DBHelper(_activity);
		// The "CodUserInc" preference is parsed with Integer.valueOf, which throws
		// NumberFormatException if the text is not numeric. Column 0 is read as the client id and
		// column 1 as the name.
		Cursor acc_c=dbhlp.getClientList(Integer.valueOf(Utils.getPreferenceData(_activity, "CodUserInc")),filter);
		if(acc_c.moveToFirst())
		{
			do
			{
				int ClientID = acc_c.getInt(0);
				String ClientName = acc_c.getString(1);
				final GeozonasProperties geozonasproperties = new GeozonasProperties(ClientID,ClientName);
				geonarrlist.add(geozonasproperties);
			}while(acc_c.moveToNext());	
		}
		else
			ele_nodatas.setVisibility(View.VISIBLE);
		// Cursor and helper are closed once the rows are copied, so the adapter depends only on
		// geonarrlist.
		acc_c.close();
		dbhlp.close();
		
		// Each call attaches a new adapter and a new click listener rather than notifying the
		// previous adapter.
		adapter = new GeozonasAdapter(context,_activity,_inflater,geonarrlist);
		list.setAdapter(adapter);
		list.setDividerHeight(1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
		    {
		    	selectItem(geonarrlist.get(position).getClientID(),geonarrlist.get(position).getClientName());
		    }
		});
	}

	private void selectItem(int clientid,String clientname) 
	{
		Fragment fragment = new GeozonasClientDetail();
		// Sets the static ConstantData.Geozonas_Movil to 1 as part of opening the detail screen.
		ConstantData.Geozonas_Movil=1;
		
		Bundle args = new Bundle();
        // The client id travels as a String under "clientid", so the receiving fragment has to
        // read it as a string.
        args.putString("clientid", String.valueOf(clientid));
        args.putString("clientname",clientname);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
		// addToBackStack lets the back button return to this list.
		fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
	}
	
	@Override
	public void onDestroyView() 
    {
		super.onDestroyView();
    }
	
	//Action bar search view query listeners
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		_topmenu=menu;
        super.onCreateOptionsMenu(menu, inflater);
        // setHasOptionsMenu(true) in onCreate is what makes this callback run. The code expects
        // the menu to contain abbtnsearch, whose action view is a LinearLayout holding
        // search_view.
        MenuItem searchview = menu.findItem(R.id.abbtnsearch);
        LinearLayout search_layout = (LinearLayout) searchview.getActionView();
        search_view = (SearchView)search_layout.findViewById(R.id.search_view);
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
        {
        	@Override
        	public boolean onQueryTextChange(String newText)
        	{
        		// Returning false leaves typing to default handling, so the list reloads only on
        		// submit.
        		return false;
        	}
        	@Override
        	public boolean onQueryTextSubmit(String query)
        	{
        		//search text
        		InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	    // The keyboard is hidden before reloading so it does not cover the results.
        	    imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
        		getClientList(query);
        	    return true;
        	}
        });
    }
}
