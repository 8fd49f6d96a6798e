/*
 * Lists the clients of the user whose id is in the "CodUserInc" preference, reading them from the
 * local database through DBHelper. onCreateView styles the layout and then calls getClientList
 * with an empty filter. A submitted search calls getClientList again with the query text. A tapped
 * row passes that client's id and name to GeneralesClientDetail through selectItem. onAttach must
 * run first, because view setup and loading both use _activity.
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

public class Generales extends Fragment{
	
	Activity _activity;
	Context context;
	GeneralesAdapter adapter;
	ViewGroup _container;
	Bundle _savedInstanceState;
	LayoutInflater _inflater;
	public Menu _topmenu;
	LinearLayout mainll;
	ListView list;
	SearchView search_view;
	RelativeLayout ele_nodatas;
	/**
	 * Final and refilled in place: the adapter and the row click listener both index this same
	 * list, so a clicked position maps to the row being shown.
	 */
	final ArrayList<GeneralesProperties> genearrlist = new  ArrayList<GeneralesProperties>();
	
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the search view never gets
        // its listener.
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 _inflater = inflater;
		 _container = container;
		 _savedInstanceState = savedInstanceState;
		 
		 mainll = (LinearLayout)  inflater.inflate(R.layout.fragment_generales, container,false);
		 context = _activity.getApplicationContext();
		 ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
		 TextView no_data_txt = (TextView) mainll.findViewById(R.id.txtnodata);
		        Utils.getFontStyle(_activity, no_data_txt);
		 ele_nodatas.setVisibility(View.GONE);
		 TextView lblartarrow = (TextView) mainll.findViewById(R.id.lblarrow);

	     	lblartarrow = Utils.getIconFont(_activity, lblartarrow);
	     	// Color.parseColor needs "#" followed by hex digits, so PG_Icon_Color must hold bare
	     	// hex such as "3366cc"; any other value throws IllegalArgumentException.
	     	lblartarrow.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
	     	lblartarrow.setText("o");
	        
		 
		 TextView title_txt = (TextView) mainll.findViewById(R.id.lbltitle);
          Utils.getH1Style(_activity, title_txt);
          
      	 RelativeLayout title = (RelativeLayout) mainll.findViewById(R.id.lltitle);
	     	title.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
          
          
		 list = (ListView) mainll.findViewById(R.id.genlist);
		 // The first load uses an empty filter; how the filter narrows the rows is decided inside
		 // DBHelper.getClientList.
		 getClientList("");
		 return mainll;
	}
	
	public void getClientList(String flg) {
		 ele_nodatas.setVisibility(View.GONE);
		 genearrlist.clear();
		 DBHelper dbhelper = new DBHelper(_activity);
		 // The user id preference must be a decimal integer string, or Integer.valueOf throws
		 // NumberFormatException before any query runs.
		 Cursor clientcursor = dbhelper.getClientList(Integer.valueOf(Utils.getPreferenceData(_activity, "CodUserInc")), flg);
		 
		 if(clientcursor.moveToFirst()){
			 do{
				 GeneralesProperties generalesproperties = new GeneralesProperties(clientcursor.getInt(0),clientcursor.getString(1));
				 genearrlist.add(generalesproperties);
			 }while(clientcursor.moveToNext());
		 }else{
			   // moveToFirst fails only on an empty cursor, so the no-data placeholder appears
			   // when the query returns zero rows.
			   ele_nodatas.setVisibility(View.VISIBLE);
		}
		 clientcursor.close();
		 dbhelper.close();
		 adapter = new GeneralesAdapter(context,_activity,_inflater, genearrlist);
		 list.setAdapter(adapter);
		 list.setDividerHeight(1); 
		 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					selectItem(genearrlist.get(position).getClientID(), genearrlist.get(position).getClientName());
				}
	        });
	}
	
	private void selectItem(int clientid, String clientname) {
		Fragment fragment = null;
			fragment = new GeneralesClientDetail();
			// This shared flag is read by GeneralesClientDetail on its loading thread, and it is
			// set before the transaction.
			ConstantData.Generales_Movil = 1;
		Bundle args = new Bundle();
		args.putString("clientid", String.valueOf(clientid));
		args.putString("clientname", clientname);
		FragmentManager fm = getFragmentManager();
		fragment.setArguments(args);
		// replace plus addToBackStack lets Back return here. This fragment's view is then
		// recreated, so onCreateView reloads with an empty filter and any earlier search is
		// dropped.
		fm.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
	}
	
	@Override
	    public void onDestroyView() {
	    	super.onDestroyView();
	    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        
        MenuItem search_Item = menu.findItem(R.id.abbtnsearch);
    	// The search item's action view must be a LinearLayout holding R.id.search_view, or the
    	// cast or the lookup fails.
    	LinearLayout ll_search = (LinearLayout)search_Item.getActionView();
    	
    	search_view = (SearchView)ll_search.findViewById(R.id.search_view);
        
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    		@Override
    		public boolean onQueryTextSubmit(String query) {
    			InputMethodManager  imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
    			imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
    			// Only a submitted query reloads the list; onQueryTextChange returns false, so
    			// typing alone leaves it unchanged.
    			getClientList(query);
    			return true;
    		}
    		@Override
    		public boolean onQueryTextChange(String newText) {
    			return false;
    		}
    	});
        
    }
	

}
