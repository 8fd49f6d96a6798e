/*
 * Shows the vehicles of one client, given by the clientid and clientname arguments, as a
 * searchable list. On creation it checks connectivity, then on a worker thread decides whether to
 * fetch the vehicle list from the web service. A fetch replaces the stored rows in the local
 * database through DBHelper, and the list is built only from that database by getMovilList, not
 * straight from the response. A Volley error shows an error notice and a timeout dialog whose
 * button starts the whole load again. Tapping a row opens a vehicle detail fragment chosen by the
 * MapType preference, and submitting a search query reloads the list filtered by that text.
 */
package co.ixvolin.seguimient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import co.ixvolin.database.DBHelper;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeguimentClientDetail  extends Fragment {
    Activity _activity;
    String clientid,clientname;
    public Menu _topmenu;
    ListView list;
    SeguimentClientAdapter adapter;
    /**
     * Final and reused: getMovilList clears and refills it, and the adapter and the click listener
     * both read it by position.
     */
    final ArrayList<SeguimentMovilProperties> segiarraylist = new ArrayList<>();
    ProgressDialog dialog;
    LinearLayout mainll;
    Context context;
    SearchView search_view;
    Dialog timeoutdialog;
    /**
     * Set to 1 by the error listener; while it is 1 the next pending listing in getClientMovil or
     * onResponse is skipped and the flag goes back to 0.
     */
    int timeoutflg=0;
    RelativeLayout ele_nodatas;

    LayoutInflater _inflater;
    ViewGroup _container;
    Bundle _savedInstanceState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search view gets its listener.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;
        // Both arguments must be set by the caller; clientid must parse as an integer for the
        // database and fetch steps.
        clientid = getArguments().getString("clientid");
        clientname = getArguments().getString("clientname");

        mainll = (LinearLayout)inflater.inflate(R.layout.fragment_segu_client, container, false);
        // The application context, not the Activity, is what the Volley queue and each new adapter
        // receive.
        context =  this._activity.getApplicationContext();
        /*EmptyListView*/
        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView txtnodata = (TextView) mainll.findViewById(R.id.txtnodata);
        Utils.getFontStyle(_activity,txtnodata);
        // Hidden until getMovilList finds no rows.
        ele_nodatas.setVisibility(View.GONE);

        RelativeLayout rlclient = (RelativeLayout) mainll.findViewById(R.id.rlclient);
        rlclient.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
        TextView clientimg = (TextView) mainll.findViewById(R.id.clientimg);
        clientimg = Utils.getIconFont(_activity,clientimg);
        clientimg.setText("l");
        clientimg.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));
        TextView lblclientitle = (TextView) mainll.findViewById(R.id.lblclientitle);
        lblclientitle = Utils.getH1Style(_activity,lblclientitle);
        lblclientitle.setText(clientname);

        list = (ListView) mainll.findViewById(R.id.segilist);
        // Starts the load; the list view must be found first because getMovilList sets its
        // adapter.
        getClientMovil();
        return mainll;
    }

    public void getClientMovil(){
        // The dialog is dismissed by whichever path finishes: no connection, an exception, the UI
        // runnable below, or the Volley listeners.
        showProgressDialog(_activity.getString(R.string.Please_Wait));
        try{
            NetworkConnection nw = new NetworkConnection(_activity);
            Boolean con = nw.isConnectingToInternet();
            if(con){
                new Thread(new Runnable() {
                    public void run() {
                        // When the shared Seguimiento_Movil flag is 1 the service is queried;
                        // otherwise this call skips the fetch and sets the flag, so the next call
                        // does fetch.
                        if(ConstantData.Seguimiento_Movil==1) {
                            // saveMovils only queues the request and returns, so the runnable
                            // below lists the rows already stored, and onResponse lists again once
                            // the new rows are saved.
                            saveMovils();
                        }else{
                            ConstantData.Seguimiento_Movil=1;
                        }
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                // Skips the listing when a failed request has set timeoutflg, then
                                // resets the flag for the next load.
                                if(timeoutflg==0) {
                                    getMovilList("");
                                }
                                timeoutflg = 0;
                            }
                        });
                    }
                }).start();
            }else{
                hideProgressDialog();
                Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
            }
        } catch (Exception e) {
            hideProgressDialog();
        }
    }

    /**
     * URL is Vehicle_List_URL + clientid + "/" + the CodUserInc preference, e.g. clientid "15" and
     * CodUserInc "7" end in "15/7". A new RequestQueue is built on each call and stopped once
     * answered.
     */
    public void saveMovils(){
        String vehiclelisturl = WebServices.Vehicle_List_URL + clientid;
        vehiclelisturl = vehiclelisturl + "/" + Utils.getPreferenceData(_activity, "CodUserInc");
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest clientrequest = new StringRequest(Request.Method.GET, vehiclelisturl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                       queue.stop();
                       final DBHelper db = new DBHelper(_activity);
                        // Stored rows are removed before the body is parsed, so if parsing fails
                        // or sucess is false they are not restored.
                        db.deleteClientMovil();
                        try {

                            JSONObject json = new JSONObject(response);

                            // getBoolean throws JSONException when "sucess" is missing, and the
                            // catch below only prints the stack trace.
                            boolean sucessvalue = json.getBoolean("sucess");
                            // The response must carry a message field
                            json.getString("message");

                            if (sucessvalue) {
                                JSONArray json_response  = json.getJSONArray("response");
                                // Each element must carry ID, Pl, NI, FhE, Col and Info; a missing
                                // key throws and ends the loop, leaving the rows already saved in
                                // place.
                                for (int i = 0; i < json_response.length(); i++) {
                                    JSONObject movilobj = json_response.getJSONObject(i);
                                    int id = movilobj.getInt("ID");
                                    String Pl = movilobj.getString("Pl");
                                    String NI = movilobj.getString("NI");
                                    String FhE = movilobj.getString("FhE");
                                    String Col = movilobj.getString("Col");
                                    String Info = movilobj.getString("Info");

                                    // Each row is saved under the numeric client id, the same key
                                    // getMovilList reads back with.
                                    db.saveClientMovil(Integer.valueOf(clientid), id, Pl, NI,FhE,Col,Info);
                                }
                                // Volley delivers responses on the main thread, so the dialog and
                                // the list can be touched here directly.
                                hideProgressDialog();
                                if(timeoutflg==0) {
                                    getMovilList("");
                                }
                                timeoutflg = 0;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.e("SeguimientClientDetail", error.toString());
                // isAdded guards both runnables because getString and building the dialogs need
                // the fragment attached to its Activity.
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isAdded()) {
                            Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
                        }
                    }
                });
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(isAdded()) {
                            hideProgressDialog();
                            // Marks the failure so a pending listing is skipped; the timeout
                            // dialog's button then calls getClientMovil to retry.
                            timeoutflg = 1;
                            timeoutDialog().show();
                        }
                    }
                });
                hideProgressDialog();
            }
        });
        // Add the request to the RequestQueue.
        queue.add(clientrequest);
    }


    public void getMovilList(String filter){
        ele_nodatas.setVisibility(View.GONE);
        segiarraylist.clear();
        DBHelper db = new DBHelper(_activity);
        // The filter is passed through as given: getClientMovil and onResponse pass "" and the
        // search view passes the submitted query.
        Cursor curso = db.getMovilByClientID(Integer.valueOf(clientid),filter);
        // Move to first row
        if (curso.moveToFirst()) {
            do {
                // Cursor columns 1 to 6 map in order to id, name, NI, FhE, Col and Info; column 0
                // is not read.
                SeguimentMovilProperties datamap = new SeguimentMovilProperties(curso.getInt(1), curso.getString(2), curso.getString(3), curso.getString(4),  curso.getString(5), curso.getString(6));
                segiarraylist.add(datamap);
            } while (curso.moveToNext());
        }else{
            // An empty result shows the no-data view but still installs an adapter over the now
            // empty list.
            ele_nodatas.setVisibility(View.VISIBLE);
        }
        curso.close();
        db.close();

        // A new adapter and click listener are set on each call rather than notifying the old
        // adapter.
        adapter = new SeguimentClientAdapter(context, _inflater, segiarraylist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The lookup by position matches the row tapped because the adapter shows this
                // same list.
                selectItem(segiarraylist.get(position).getMovilID(),segiarraylist.get(position).getMovilName());
            }

        });
    }

    public void showProgressDialog(String msg) {
        if (dialog != null) {
            // Only the newest dialog is kept here, and hideProgressDialog dismisses that one.
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null,
                msg);
    }

    public void hideProgressDialog() {
        if (dialog != null) {
            // The reference is kept after dismiss, so a later call dismisses the same dialog
            // again.
            dialog.dismiss();
        }
    }

    private void selectItem(int movil_id,String movil_name) {
        Fragment fragment;
        // MapType "2" opens SeguimentMovilDetail and any other value opens
        // SeguimentMovilDetailOSM; both get the same three string arguments.
        if (Utils.getPreferenceData(_activity, "MapType").equals("2")) {
            fragment = new SeguimentMovilDetail();
        } else {
            fragment = new SeguimentMovilDetailOSM();
        }

        Bundle args = new Bundle();
        args.putString("clientid",String.valueOf(clientid));
        args.putString("movil_id", String.valueOf(movil_id));
        args.putString("movil_name",movil_name);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        // Added to the back stack so Back returns to this list; the new fragment replaces whatever
        // is in slide_content_frame.
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses both dialogs so neither stays on screen while the fragment is paused.
        hideProgressDialog();
        if(timeoutdialog != null){
            timeoutdialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already contain abbtnsearch whose action view is a LinearLayout holding
        // search_view.
        MenuItem serachItem = menu.findItem(R.id.abbtnsearch);
        LinearLayout searchLayout = (LinearLayout) serachItem.getActionView();
        search_view = (SearchView) searchLayout.findViewById(R.id.search_view);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
                // Filtering happens only on submit; onQueryTextChange returns false, so typing
                // alone does not reload the list.
                getMovilList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    public Dialog timeoutDialog(){

        // Any previous timeout dialog is dismissed and replaced, so only the newest one is kept.
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }
        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_timeout, null,false);
        // Taps outside do not close it; only the button does.
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(view);
        timeoutdialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView toptxt = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        toptxt = Utils.getH1Style(_activity,toptxt);
        toptxt.setTextColor(Color.parseColor("#ffffff"));
        toptxt.setText(getString(R.string.Notification_Text));
        TextView bottxt = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        bottxt = Utils.getBodyStyle(_activity,bottxt);
        bottxt.setTextColor(Color.parseColor("#555555"));
        bottxt.setText(getString(R.string.Low_Internet));
        Button ok = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutdialog.dismiss();
                // Retrying restarts the whole load, including the connectivity check and the
                // progress dialog.
                getClientMovil();
            }
        });

        LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
        // "TBB" is a hex color without '#', applied to the body, the title bar and the button
        // alike.
        String bgtopcolor = Utils.getPreferenceData(_activity, "TBB");
        lldialogmain.setBackgroundColor(Color.parseColor("#" + bgtopcolor));
        lldialogtitle.setBackgroundColor(Color.parseColor("#"+bgtopcolor));
        ok.setBackgroundColor(Color.parseColor("#" + bgtopcolor));
        return timeoutdialog;
    }

}
