/*
 * Lists clients read from the local database for the user code stored in preferences, lets the
 * action-bar search re-run that query with the submitted text, and opens MantenimientoClientDetail
 * for a tapped client. onCreateView styles the header and calls getClientList with an empty query,
 * and a submitted search calls it again with the query text. getClientList refills the one shared
 * ArrayList, binds a fresh MantenimientoAdapter over it and resets the row-click listener, which
 * reads the same list by position. selectItem sets ConstantData.Mantenimiento_Movil to 1 before
 * swapping in the detail fragment, and that value is what makes the detail fragment download the
 * client's vehicles.
 */
package co.ixvolin.mantenimiento;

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

public class Mantenimiento extends Fragment {

    LayoutInflater _inflater;
    ViewGroup _container;
    Bundle _savedInstanceState;
    /**
     * Set in onAttach; onCreateView and every later method use it for resources, preferences, the
     * database and system services, so they rely on attachment having happened first.
     */
    Activity _activity;
    Context context;
    LinearLayout mainll;
    ListView list;
    RelativeLayout ele_nodatas;
    /**
     * The one list that both the adapter and the click listener index into; getClientList clears
     * and refills this same instance, so a clicked position maps to the row shown.
     */
    final ArrayList<MantenimientoProperties> mantarraylist = new ArrayList<>();
    MantenimientoAdapter adapter;
    public Menu _topmenu;
    SearchView search_view;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._activity = activity;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search view gets no listener.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;

        mainll = (LinearLayout) inflater.inflate(R.layout.fragment_mantenimiento, container, false);

        context = _activity.getApplicationContext();
        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView txtnodata_text = (TextView) mainll.findViewById(R.id.txtnodata);
        Utils.getFontStyle(_activity, txtnodata_text);
        // Stays hidden until getClientList finds that the query returned no rows.
        ele_nodatas.setVisibility(View.GONE);

        // Set Client Title
        TextView lbltitle = (TextView) mainll.findViewById(R.id.lbltitle);
        lbltitle = Utils.getH1Style(_activity, lbltitle);

        TextView lblarrow = (TextView) mainll.findViewById(R.id.lblarrow);
        lblarrow = Utils.getIconFont(_activity, lblarrow);
        // Color.parseColor needs a form like #RRGGBB, so the constant must hold bare hex digits;
        // anything else throws IllegalArgumentException.
        lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        // A single character drawn in the icon font set on the line above.
        lblarrow.setText("o");

        RelativeLayout lltitle = (RelativeLayout) mainll.findViewById(R.id.lltitle);
        lltitle.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

        list = (ListView) mainll.findViewById(R.id.mantlist);
        getClientList("");

        return mainll;
    }

    public void getClientList(String qrySearch){
        ele_nodatas.setVisibility(View.GONE);
        mantarraylist.clear();
        DBHelper db = new DBHelper(_activity);
        // The preference must hold a decimal integer, because Integer.valueOf throws
        // NumberFormatException on null or non-numeric text; qrySearch is passed through
        // unchanged.
        Cursor clientlist = db.getClientList(Integer.valueOf(Utils.getPreferenceData(_activity, "CodUserInc")), qrySearch);

        if (clientlist.moveToFirst()) {
            do{
                // Column 0 is read as the client ID and column 1 as the client name.
                MantenimientoProperties mantenimienObj = new MantenimientoProperties(clientlist.getInt(0),
                        clientlist.getString(1));
                mantarraylist.add(mantenimienObj);
            } while (clientlist.moveToNext());
        } else {
            // With no rows the adapter below is still set over the now empty list, so earlier rows
            // disappear and the no-data panel shows instead.
            ele_nodatas.setVisibility(View.VISIBLE);
        }
        // The rows have already been copied into objects, so the cursor and then the helper can be
        // closed before the adapter is built.
        clientlist.close();
        db.close();

        adapter = new MantenimientoAdapter(context, _inflater, mantarraylist);
        list.setAdapter(adapter);
        list.setDividerHeight(1);

        // Replaces any listener from an earlier call; each search rebuilds it.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(mantarraylist.get(position).getClientID(), mantarraylist.get(position).getClientName());
            }
        });
    }

    private void selectItem(int clientid, String client_name) {
        Fragment fragment = null;
        Bundle args = null;
        fragment = new MantenimientoClientDetail();
        // Read by MantenimientoClientDetail.getClientMovil, where the value 1 makes it download
        // the client's vehicles before listing them.
        ConstantData.Mantenimiento_Movil = 1;
        args = new Bundle();
        // Passed as text; the detail fragment turns it back into an int with Integer.valueOf.
        args.putString("clientid", String.valueOf(clientid));
        args.putString("clientname", client_name);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        // Back pops this transaction, the list view is recreated, and onCreateView reloads with an
        // empty query, so a previous search is not kept.
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onCreateOptionsMenu(final Menu menu, MenuInflater _inflater) {
        this._topmenu = menu;
        super.onCreateOptionsMenu(menu, _inflater);
        MenuItem menuitem = menu.findItem(R.id.abbtnsearch);
        // Requires the menu to contain abbtnsearch with a LinearLayout action view that holds
        // search_view; the casts and lookups assume that layout.
        LinearLayout layoutView = (LinearLayout) menuitem.getActionView();
        search_view = (SearchView) layoutView.findViewById(R.id.search_view);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String qry) {
                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard, then reloads the list with the submitted text.
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
                getClientList(qry);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; only a submitted query reloads the list.
                return false;
            }
        });
    }
}
