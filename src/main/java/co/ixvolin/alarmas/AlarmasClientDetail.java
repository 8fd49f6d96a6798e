/*
 * Shows the vehicles of one client, whose id and name arrive as arguments from Alarmas, and opens
 * AlarmasMovilDetail for a tapped vehicle. getClientMovil shows a progress dialog and, on a worker
 * thread, may start a Volley download in saveMovils that replaces the stored vehicle rows and
 * redraws the list. getMovilList always reads through DBHelper, so the screen shows whatever rows
 * were last stored. The shared ConstantData.Alarmas_Movil flag decides whether a download happens,
 * and timeoutflg makes the next reload check skip one refresh after a failed request. A network
 * error ends in a timeout dialog whose button calls getClientMovil again.
 */
package co.ixvolin.alarmas;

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

public class AlarmasClientDetail extends Fragment {
    LayoutInflater _inflater;
    Activity _activity;
    ViewGroup _container;
    public Menu _topmenu;
    Bundle _savedInstanceState;
    AlarmasClientAdapter adapter;
    ListView list;
    /**
     * Shared with the adapter and the click listener; it is cleared and refilled in place, never
     * reassigned.
     */
    final ArrayList<AlarmasMovilProperties> alarmasarrlist = new ArrayList<AlarmasMovilProperties>();
    String clientid,clientname;
    RelativeLayout ele_nodatas;
    LinearLayout mainll;
    Context context;
    ProgressDialog dialog;
    SearchView search_view;
    Dialog timeoutdialog;
    /**
     * Set to 1 by a request error; the next reload check that sees it skips getMovilList and
     * resets it to 0.
     */
    int timeoutflg = 0;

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

        // Requires the argument Bundle set by Alarmas.selectItem; getArguments() returns null
        // otherwise and this line throws.
        clientid = getArguments().getString("clientid");
        clientname = getArguments().getString("clientname");



        mainll = (LinearLayout) inflater.inflate(
                R.layout.fragment_alarmas_client, container, false);
        context = _activity.getApplicationContext();
//                 no data element
        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView text_nodata = (TextView)mainll.findViewById(R.id.txtnodata);
        Utils.getFontStyle(_activity,text_nodata);
        ele_nodatas.setVisibility(View.GONE);

        RelativeLayout rlclient = (RelativeLayout) mainll.findViewById(R.id.rlclient);
        rlclient.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));
        list = (ListView) mainll.findViewById(R.id.alarmaslist);
        TextView img_clientname = (TextView) mainll.findViewById(R.id.clientimg);
        TextView lbltitle = (TextView) mainll.findViewById(R.id.lblclientitle);
        Utils.getIconFont(_activity,img_clientname);
        img_clientname.setText("l");
        img_clientname.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        Utils.getH1Style(_activity,lbltitle);
        lbltitle.setText(clientname);


        // Starts loading; the view is returned before any data arrives.
        getClientMovil();

        return mainll;

    }

    /**
     * Shows the progress dialog, then checks connectivity through NetworkConnection; with no
     * connection it hides the dialog and shows a no-internet notice, and any exception in the try
     * block only hides the dialog. Otherwise a worker thread runs saveMovils when Alarmas_Movil is
     * 1, or else sets the flag to 1 so the next call downloads. It then posts to the UI thread,
     * which hides the dialog and reloads from storage unless timeoutflg is set.
     */
    public void getClientMovil(){
        showProgressDialog(_activity.getString(R.string.Please_Wait));
        try {
            Boolean isInternetPresent = new NetworkConnection(_activity).isConnectingToInternet();
            if (isInternetPresent)
            {
                new Thread(new Runnable() {
                    public void run() {
                        if (ConstantData.Alarmas_Movil==1){
                            // saveMovils only queues the Volley request and returns, so the UI
                            // step below shows the stored rows first and onResponse redraws once
                            // new rows are saved.
                            saveMovils();
                        }
                        else {
                            ConstantData.Alarmas_Movil=1;
                        }
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                if (timeoutflg == 0) {
                                    getMovilList("");
                                }
                                // Cleared whether or not it blocked the reload, so one error skips
                                // at most one reload here.
                                timeoutflg = 0;

                            }
                        });
                    }
                }).start();
            }
            else {
                hideProgressDialog();
                Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
            }
        }catch (Exception e){
            hideProgressDialog();
        }

    }
    /**
     * Downloads the vehicle list for this client and the stored user code and writes it through
     * DBHelper. The URL is Vehicle_List_URL, the client id, a slash and "CodUserInc"; for client
     * "12" and user "7" it is Vehicle_List_URL + "12/7".
     */
    public void saveMovils() {
        String URL = WebServices.Vehicle_List_URL+clientid;
        URL = URL+"/"+Utils.getPreferenceData(_activity,"CodUserInc");
        // A new request queue is created on every call and stopped once its request has answered.
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest sr = new StringRequest(Request.Method.GET,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                final DBHelper helper;
                helper = new DBHelper(_activity);
                try {
                    // The body must be a JSON object with a boolean "sucess" and a "message"; a
                    // missing key throws JSONException, and a false "sucess" deletes, saves and
                    // redraws nothing.
                    JSONObject mainobj = new JSONObject(response);
                    boolean sucess = mainobj.getBoolean("sucess");
                    String message = mainobj.getString("message");
                    if (sucess){
                        JSONArray jsonarray = mainobj.getJSONArray("response");
                        // Only a successful answer replaces the stored rows; any other keeps them.
                        helper.deleteClientMovil();
                        // Each element needs the keys ID, Pl, NI, FhE, Col and Info; a missing key
                        // throws JSONException after the delete, leaving only the rows saved
                        // before it.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);

                            int ID = jsonobject.getInt("ID");
                            String Pl = jsonobject.getString("Pl");
                            String NI = jsonobject.getString("NI");
                            String FhE = jsonobject.getString("FhE");
                            String Col = jsonobject.getString("Col");
                            String Info = jsonobject.getString("Info");
                            // Every row is stored under this client's id, parsed from the argument
                            // string.
                            helper.saveClientMovil(Integer.valueOf(clientid),ID,Pl,NI,FhE,Col,Info);
                        }

                        hideProgressDialog();
                        // Same check as in getClientMovil: a pending error flag skips this redraw
                        // and is cleared.
                        if (timeoutflg == 0) {
                            getMovilList("");
                        }
                        timeoutflg = 0;

                    }

                } catch (JSONException e) {
                    // A parse failure is only printed, and the list is not redrawn.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // After logging, two UI-thread steps follow, a notice dialog and then the retry
                // dialog; each checks isAdded because getString and the dialogs need the fragment
                // attached to its activity.
                Log.e("AlarmasmovilDetail", error.toString());
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isAdded()){
                            Utils.showDialog(_activity,getString(R.string.Notification_Text),getString(R.string.Technical_Issue)).show();
                        }
                    }
                });
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isAdded()){
                            hideProgressDialog();
                            // Makes the next reload check skip its list refresh after this
                            // failure.
                            timeoutflg = 1;
                            timeoutDialog().show();
                        }
                    }
                });
                // Also hides the dialog outside the isAdded guard, so it is dismissed even if the
                // fragment was detached.
                hideProgressDialog();
            }
        });
        queue.add(sr);
    }


    /**
     * Rebuilds the list from DBHelper.getMovilByClientID for this client and the search text,
     * showing the no-data panel when the cursor is empty. It runs on the first load, after a
     * download and on each submitted search, and binds a new adapter each time.
     */
    public void getMovilList(String query) {
        ele_nodatas.setVisibility(View.GONE);
        alarmasarrlist.clear();
        DBHelper helper = new DBHelper(_activity);
        Cursor cursor = helper.getMovilByClientID(Integer.valueOf(clientid),query);
                    if (cursor.moveToFirst()) {
                        do {
                            // Columns 1, 2 and 3 feed the AlarmasMovilProperties constructor;
                            // column 0 is not read.
                            AlarmasMovilProperties alarmasobj = new AlarmasMovilProperties(cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                            alarmasarrlist.add(alarmasobj);
                        } while (cursor.moveToNext());
                    } else {
                        ele_nodatas.setVisibility(View.VISIBLE);
                    }
        cursor.close();
        helper.close();
        adapter = new AlarmasClientAdapter(context, _inflater, alarmasarrlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(alarmasarrlist.get(position).getMovilID(),alarmasarrlist.get(position).getMovilName());
            }
        });


    }
    /**
     * Only the newest dialog is held in the field, and hideProgressDialog dismisses that one.
     */
    public void showProgressDialog(String msg) {
        if (dialog != null) {
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null,
                msg);
    }
    public void hideProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    /**
     * Replaces this fragment with AlarmasMovilDetail, passing clientid, movil_id and movil_name as
     * strings; addToBackStack lets Back return here.
     */
    private void selectItem(int movilid,String movilname) {
        Fragment fragment = new AlarmasMovilDetail();
        Bundle args = new Bundle();
        args.putString("clientid", String.valueOf(clientid));
        args.putString("movil_id", String.valueOf(movilid));
        args.putString("movil_name", movilname);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
    }

    public void onDestroyView() {
        super.onDestroyView();

    }
    /**
     * Dismisses the progress and timeout dialogs so neither stays on screen while the fragment is
     * paused.
     */
    public void onPause() {
        super.onPause();
        hideProgressDialog();
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
        LinearLayout item = (LinearLayout) menu.findItem(R.id.abbtnsearch).getActionView();
        search_view = (SearchView)item.findViewById(R.id.search_view);

        // As in Alarmas, only submitted text filters: the keyboard is hidden and getMovilList
        // reruns on stored rows with the query, with no new download.
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                InputMethodManager imm = (InputMethodManager)_activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);

                getMovilList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


    }

    /**
     * Builds a new untitled timeout dialog on each call, dismissing any previous one first so
     * timeoutdialog holds at most one. Touching outside does not close it; its button dismisses it
     * and calls getClientMovil to retry. Backgrounds use the "TBB" preference colour, stored
     * without '#'.
     */
    public Dialog timeoutDialog() {

        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }
        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_timeout, null, false);
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(view);
        timeoutdialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        TextView txtdialogtitle = (TextView) timeoutdialog
                .findViewById(R.id.txt_dialog_title);
        Utils.getH1Style(_activity, txtdialogtitle);
        txtdialogtitle.setTextColor(Color.parseColor("#ffffff"));
        txtdialogtitle.setText(getString(R.string.Notification_Text));

        TextView txtdialogmessage = (TextView) timeoutdialog
                .findViewById(R.id.txt_dialog_message);
        Utils.getBodyStyle(_activity, txtdialogmessage);
        txtdialogmessage.setTextColor(Color.parseColor("#555555"));
        txtdialogmessage.setText(getString(R.string.Low_Internet));

        Button btn_yes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutdialog.dismiss();
                getClientMovil();
            }
        });

        LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
        String btnheadercolr = Utils.getPreferenceData(_activity,"TBB");
        lldialogmain.setBackgroundColor(Color.parseColor("#" + btnheadercolr));
        lldialogtitle.setBackgroundColor(Color.parseColor("#" + btnheadercolr));
        btn_yes.setBackgroundColor(Color.parseColor("#" + btnheadercolr));

        return timeoutdialog;

    }
}
