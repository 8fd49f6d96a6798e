package co.ixvolin.historicos;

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

/**
 * Drawer entry 3, "Históricos". Lists the clients of the user stored under the "CodUserInc"
 * preference, and tapping a row opens HistoricosClientDetail for that client. It shares the list
 * layout of Seguimient (fragment_seguimient), whose title is replaced from code.
 */
public class Historicos extends Fragment {

	Activity _activity;
	Bundle _savedInstanceState;
	LayoutInflater _inflater;
	ViewGroup _container;
	LinearLayout mainll;
	Context context;
	RelativeLayout ele_nodatas;
	public Menu _topmenu;
	ListView list;
	HistoricosAdapter adapter;
	SearchView search_view;
	/**
	 * This one list backs both the adapter and the click listener. It is cleared and refilled in
	 * place on every load, so list positions always match its contents.
	 */
	final ArrayList<HistoricosProperties> histarraylist = new ArrayList<HistoricosProperties>();

	public Historicos() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the search listener is never
		// attached.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;
		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_seguimient, container, false);

		context = _activity.getApplicationContext();

		/************************************No Data*******************************************/

		ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);

		TextView txtnodatas = (TextView) mainll.findViewById(R.id.txtnodata);
		Utils.getFontStyle(_activity, txtnodatas);

		ele_nodatas.setVisibility(View.GONE);

		/************************************Main******************************************************/

		TextView lbltitle = (TextView) mainll.findViewById(R.id.lbltitle);
		Utils.getH1Style(_activity, lbltitle);
		// The shared layout carries the tracking title, so the drawer label is shown instead.
		lbltitle.setText(getString(R.string.Slide_Menu_3));

		TextView lblarrow = (TextView) mainll.findViewById(R.id.lblarrow);
		lblarrow = Utils.getIconFont(_activity, lblarrow);
		lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		lblarrow.setText("o");

		RelativeLayout lltitle = (RelativeLayout) mainll.findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

		/**************************************List******************************************************/

		list = (ListView) mainll.findViewById(R.id.segilist);

		// The first load passes an empty search string. Submitted queries reload through the same
		// method.
		getClientList("");

		return mainll;
	}

	/**
	 * Rebuilds the list from the database for the current user. If "CodUserInc" is empty, it shows
	 * the no-data panel and installs an adapter over the empty list.
	 */
	public void getClientList(String search) {
		histarraylist.clear();

		DBHelper myDB = new DBHelper(_activity);

		if (!Utils.getPreferenceData(_activity, "CodUserInc").equals("")) {
			// Column 0 of the cursor is the integer client id, and column 1 the client name.
			Cursor mDB = myDB.getClientList(Integer.valueOf(Utils.getPreferenceData(_activity, "CodUserInc")), search);

			if (mDB.moveToFirst()) {
				do {
					histarraylist.add(new HistoricosProperties(mDB.getInt(0), mDB.getString(1)));
				} while (mDB.moveToNext());
			}
			mDB.close();
		} else {
			ele_nodatas.setVisibility(View.VISIBLE);
		}

		adapter = new HistoricosAdapter(context, _inflater, histarraylist);
		list.setAdapter(adapter);
		list.setDividerHeight(1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(histarraylist.get(position).getClientID(), histarraylist.get(position).getClientName());
			}
		});
	}

	private void selectItem(int client_id, String client_name) {

		Fragment fragment = new HistoricosClientDetail();
		// At 1 HistoricosClientDetail downloads the client's vehicles instead of listing the stored
		// rows.
		ConstantData.Historicos_Movil = 1;
		Bundle args = new Bundle();
		// The client id is passed as a String; the detail screen reads it with getString.
		args.putString("clientid", String.valueOf(client_id));
		args.putString("clientname", client_name);
		FragmentManager fragmentManager = Historicos.this.getFragmentManager();
		fragment.setArguments(args);
		// Adding to the back stack lets Back return to this list.
		fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		// The action view of abbtnsearch is a LinearLayout holding search_view.
		LinearLayout search_item = (LinearLayout) menu.findItem(R.id.abbtnsearch).getActionView();

		search_view = (SearchView) search_item.findViewById(R.id.search_view);

		search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) _activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before reloading so the results are not covered.
				imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);

				getClientList(query);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing does not filter the list. Only submitting a query reloads it.
				return false;
			}
		});
	}
}
