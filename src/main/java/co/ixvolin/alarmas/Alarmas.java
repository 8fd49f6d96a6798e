/*
 * Lists the clients of the user stored under the "CodUserInc" preference, read through DBHelper,
 * and opens a detail screen for a tapped client. onCreateView styles the header and no-data panel,
 * then loads all clients with an empty query, and the action-bar search box reloads with the
 * submitted text. Each reload refills alarmasarrlist and binds a new AlarmasAdapter over it, and
 * the click listener reads the same list, so view positions and list indexes match. selectItem
 * sets the shared ConstantData.Alarmas_Movil flag to 1 before handing over to AlarmasClientDetail.
 */
package co.ixvolin.alarmas;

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

public class Alarmas extends Fragment {
    /**
     * Shared by the adapter and the click listener; it is final and only cleared and refilled in
     * place, so both always see the current rows.
     */
    final ArrayList<AlarmasProperties> alarmasarrlist = new ArrayList<AlarmasProperties>();
    public Menu _topmenu;
    AlarmasAdapter adapter;
    ListView alarmaslist;
    Bundle _savedInstanceState;
    ViewGroup _container;
    RelativeLayout ele_nodatas;
    LayoutInflater _inflater;
    SearchView search_view;
    Activity _activity;
    LinearLayout mainll;
    Context context;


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
        setHasOptionsMenu(true);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;
        mainll = (LinearLayout) inflater.inflate(R.layout.fragment_alarmas, container, false);
        context = _activity.getApplicationContext();

        //no data element
        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView text_nodata = (TextView)mainll.findViewById(R.id.txtnodata);
         Utils.getFontStyle(_activity,text_nodata);
        // Stays hidden until getClientList finds no rows or no user code.
        ele_nodatas.setVisibility(View.GONE);

//                header font setup
        TextView imgiconfont = (TextView) mainll.findViewById(R.id.lblarrow);
        Utils.getIconFont(_activity,imgiconfont);
        // The colour constant is kept without a leading '#', so it is prefixed here;
        // Color.parseColor throws IllegalArgumentException on an invalid result.
        imgiconfont.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        imgiconfont.setText("o");
        TextView txtheader = (TextView) mainll.findViewById(R.id.lbltitle);
       Utils.getH1Style(_activity,txtheader);

        RelativeLayout lltitle = (RelativeLayout) mainll.findViewById(R.id.lltitle);
        lltitle.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));


                alarmaslist = (ListView) mainll.findViewById(R.id.alarmaslist);
                getClientList("");

        return mainll;

    }


    /**
     * Reloads the client rows for the stored user code and search text and rebinds the list view.
     * An empty "CodUserInc" preference skips the query and shows the no-data panel over an empty
     * list; otherwise the code is parsed with Integer.valueOf, which throws NumberFormatException
     * on non-numeric text.
     */
    public void getClientList(String query) {
        ele_nodatas.setVisibility(View.GONE);
        alarmasarrlist.clear();
        DBHelper helper = new DBHelper(_activity);
        if (!Utils.getPreferenceData(_activity,"CodUserInc").equals(""))
        {
            Cursor cursor = helper.getClientList(Integer.valueOf(Utils.getPreferenceData(_activity, "CodUserInc")),query);
            // moveToFirst is false for an empty cursor, the only case that shows the no-data panel
            // for a known user.
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is read as an int and column 1 as a string, in the order the
                    // AlarmasProperties constructor takes them.
                    AlarmasProperties alarmasobj = new AlarmasProperties(cursor.getInt(0),cursor.getString(1));
                    alarmasarrlist.add(alarmasobj);
                } while (cursor.moveToNext());

            } else {
                ele_nodatas.setVisibility(View.VISIBLE);
            }
            cursor.close();
        }
        else {
            ele_nodatas.setVisibility(View.VISIBLE);
        }
        helper.close();

        adapter = new AlarmasAdapter(context, _inflater, alarmasarrlist);
        alarmaslist.setAdapter(adapter);
        alarmaslist.setDividerHeight(1);
        alarmaslist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes alarmasarrlist directly, which holds because the adapter
                // wraps this very list.
                selectItem(alarmasarrlist.get(position).getClientID(),alarmasarrlist.get(position).getClientName());
            }
        });

    }

    /**
     * Replaces this fragment with AlarmasClientDetail, passing the client id as a string plus the
     * name; addToBackStack lets Back return here. Setting Alarmas_Movil to 1 makes the detail
     * screen download vehicles rather than show only stored rows.
     */
    private void selectItem(int clientid,String clientname) {
        ConstantData.Alarmas_Movil = 1;
        Fragment fragment = new AlarmasClientDetail();
        Bundle args = new Bundle();
        args.putString("clientid", String.valueOf(clientid));
        args.putString("clientname", clientname);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
    }

    public void onDestroyView() {
        super.onDestroyView();

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
        LinearLayout item = (LinearLayout) menu.findItem(R.id.abbtnsearch).getActionView();
        search_view = (SearchView)item.findViewById(R.id.search_view);

        // Only submitted text reloads; onQueryTextChange returns false, so typing alone leaves the
        // list as it is.
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                InputMethodManager imm = (InputMethodManager)_activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);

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
