/*
 * Shows the vehicles of one client, whose ID and name arrive as fragment arguments from
 * Mantenimiento.selectItem. getClientMovil shows a progress dialog and checks connectivity. On a
 * worker thread it either starts a download through saveMovils or resets
 * ConstantData.Mantenimiento_Movil, then loads the list from the database through getMovilList
 * back on the UI thread. saveMovils fetches the vehicles with a Volley GET, replaces the stored
 * rows on success and reloads the list; on failure it shows an error dialog and a retry dialog
 * built by timeoutDialog, whose button calls getClientMovil again. Tapping a vehicle opens
 * MantenimientoMovilDetail, and a submitted search re-queries only the database.
 */
package co.ixvolin.mantenimiento;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MantenimientoClientDetail  extends Fragment{

    LayoutInflater _inflater;
    ViewGroup _container;
    Bundle _savedInstanceState;
    Activity _activity;
    Context context;
    LinearLayout mainll;
    String clientid, clientname;
    ListView list;
    RelativeLayout ele_nodatas;
    /**
     * Shared by the adapter and the click listener; getMovilList clears and refills this same
     * instance.
     */
    final ArrayList<MantenimientoMovilProperties> mantarraylist = new ArrayList<>();
    MantenimientoClientAdapter adapter;
    public Menu _topmenu;
    SearchView search_view;
    /**
     * Holds the progress dialog from the latest showProgressDialog call; several paths dismiss it.
     */
    ProgressDialog dialog;
    /**
     * Holds the retry dialog from timeoutDialog, so that a newly built one or onPause can dismiss
     * it.
     */
    Dialog timeoutdialog;
    /**
     * Both reload paths call getMovilList only while this is 0, and both reset it to 0 afterwards.
     */
    int timeoutflg = 0;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._activity = activity;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu, and with it the search listener, to run.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;
        // The caller must set both arguments, as Mantenimiento.selectItem does; clientid is a
        // decimal string that is later parsed with Integer.valueOf.
        clientid = getArguments().getString("clientid");
        clientname = getArguments().getString("clientname");
        mainll = (LinearLayout) inflater.inflate(R.layout.fragment_mant_client, container, false);

        context = _activity.getApplicationContext();
        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView txtnodata_text = (TextView) mainll.findViewById(R.id.txtnodata);
        Utils.getFontStyle(_activity, txtnodata_text);
        ele_nodatas.setVisibility(View.GONE);

        RelativeLayout rlclient = (RelativeLayout) mainll.findViewById(R.id.rlclient);
        rlclient.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

        TextView clientimg = (TextView) mainll.findViewById(R.id.clientimg);
        clientimg = Utils.getIconFont(_activity, clientimg);
        clientimg.setText("l");
        clientimg.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));

        TextView lblclient_title = (TextView) mainll.findViewById(R.id.lblclientitle);
        lblclient_title = Utils.getH1Style(_activity, lblclient_title);
        lblclient_title.setText(clientname);

        list = (ListView) mainll.findViewById(R.id.mantlist);

        // Starts the fetch; the list is filled later from the UI thread, not before this method
        // returns.
        getClientMovil();

        return mainll;
    }

    public void getClientMovil(){
        // Shown before the connectivity check; every branch below dismisses it.
        showProgressDialog(_activity.getString(R.string.Please_Wait));

        try {
            Boolean isInternetPresent = new NetworkConnection(_activity).isConnectingToInternet();

            if (isInternetPresent) {
                // saveMovils only queues the request and returns, so the UI runnable below runs
                // without waiting for the response: the list first shows the rows already stored,
                // and onResponse reloads it on success once the new rows are saved. For example,
                // with the flag at 1 and a successful reply, getMovilList runs twice, once from
                // here and once from onResponse.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Download the vehicles only when flagged; otherwise re-arm the flag for next time
                        if (ConstantData.Mantenimiento_Movil == 1) {
                            saveMovils();
                        }else{
                            ConstantData.Mantenimiento_Movil = 1;
                        }
                        // Views are touched only from the UI thread, so the reload is posted
                        // there.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                if(timeoutflg == 0){
                                    getMovilList("");
                                }
                                timeoutflg = 0;
                            }
                        });
                    }
                });

                mThread.start();
            } else {
                hideProgressDialog();
                // With no connection nothing is fetched and getMovilList is not called, so the
                // list stays empty until a later call.
                Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
            }
        } catch (Exception e) {
            hideProgressDialog();
        }
    }

    public void saveMovils(){
        // For example, clientid "12" with preference CodUserInc "5" gives Vehicle_List_URL
        // followed by "12/5".
        String url = WebServices.Vehicle_List_URL + clientid;
        String url_movil_list = url + "/" + Utils.getPreferenceData(_activity, "CodUserInc");
        // A new request queue is built from the application context on every call, and stopped
        // once its request has answered.
        final com.android.volley.RequestQueue requestQueue = Volley.newRequestQueue(context);

        StringRequest postRequest = new StringRequest(Request.Method.GET, url_movil_list,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        // Volley delivers this on the main thread. Stored rows are replaced only
                        // on success; a body that fails to parse or reports no success keeps
                        // them, and the list is not refreshed.
                        DBHelper db = new DBHelper(_activity);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Reads the key "sucess" exactly as written; getBoolean throws
                            // JSONException if it is absent or cannot be read as a boolean.
                            boolean isSuccess = jsonObject.getBoolean("sucess");
                            // The value is unused, but the key must exist: getString throws
                            // JSONException when it is absent, and the catch then skips the
                            // update.
                            jsonObject.getString("message");

                            if (isSuccess) {
                                JSONArray mMovilList = jsonObject.getJSONArray("response");
                                // Runs before any insert. If an element below lacks a key, its
                                // getter throws, the loop stops, only the elements before it are
                                // saved, and no reload happens.
                                db.deleteClientMovil();
                                for (int i = 0; i < mMovilList.length(); i++) {
                                    JSONObject json_data = mMovilList.getJSONObject(i);
                                    // Each element needs ID as an int and Pl, NI, FhE, Col and
                                    // Info as values readable by getString; every row is tagged
                                    // with this fragment's client ID.
                                    db.saveClientMovil(Integer.valueOf(clientid), json_data.getInt("ID"), json_data.getString("Pl"),
                                            json_data.getString("NI"),json_data.getString("FhE"), json_data.getString("Col"),
                                            json_data.getString("Info"));
                                }
                                // getClientMovil's UI runnable has already dismissed the progress
                                // dialog; this second reload shows the rows just saved.
                                hideProgressDialog();
                                if(timeoutflg == 0){
                                    getMovilList("");
                                }
                                timeoutflg = 0;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // Volley also reports timeouts and HTTP error status codes through this
                        // callback as a VolleyError.
                        Log.e("MantenimientoClientDeta", error.toString());
                        // Because Volley delivers on the main thread, runOnUiThread runs these two
                        // runnables at once and in order: the technical-issue dialog appears first
                        // and the retry dialog over it. isAdded guards both, so no dialog is built
                        // after the fragment is detached.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
                                }
                            }
                        });
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    hideProgressDialog();
                                    timeoutflg = 0;
                                    // The retry dialog's button dismisses it and calls
                                    // getClientMovil, which shows a new progress dialog and
                                    // fetches again.
                                    timeoutDialog().show();
                                }
                            }
                        });
                        hideProgressDialog();
                    }
                });
        requestQueue.add(postRequest);
    }

    /**
     * Fills the list from stored rows only, with no network access; qrySearch goes to the database
     * query unchanged, and an empty string is used for the plain reload.
     */
    public void getMovilList(String qrySearch){
        ele_nodatas.setVisibility(View.GONE);
        mantarraylist.clear();
        DBHelper db = new DBHelper(_activity);
        // clientid must be decimal text, or Integer.valueOf throws NumberFormatException.
        Cursor movillist = db.getMovilByClientID(Integer.valueOf(clientid), qrySearch);

        if (movillist.moveToFirst()) {
            do{
                // Reads columns 1, 2 and 3 in the order the constructor takes them; column 0 is
                // not read.
                MantenimientoMovilProperties mantenimienObj = new MantenimientoMovilProperties(movillist.getInt(1),
                        movillist.getString(2), movillist.getString(3));
                mantarraylist.add(mantenimienObj);
            } while (movillist.moveToNext());
        } else {
            // With no rows, the empty adapter below still replaces any earlier one, so stale rows
            // disappear and the no-data panel shows.
            ele_nodatas.setVisibility(View.VISIBLE);
        }
        movillist.close();
        db.close();

        // Each call creates a new adapter and click listener, replacing those of the previous
        // call.
        adapter = new MantenimientoClientAdapter(context, _inflater, mantarraylist);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(mantarraylist.get(position).getMovilID(), mantarraylist.get(position).getMovilName());
            }
        });
    }

    public void showProgressDialog(String msg) {
        if(dialog != null){
            dialog = null;
        }
        // ProgressDialog.show creates and shows the dialog in one step, with no title.
        dialog = ProgressDialog.show(_activity, null, msg);
    }

    public void hideProgressDialog(){
        // The reference is kept after dismissing, so repeated calls, which several paths make,
        // dismiss the same dialog again.
        if(dialog != null){
            dialog.dismiss();
        }
    }

    private void selectItem(int movilid, String movil_name) {
        Fragment fragment = null;
        Bundle args = null;
        fragment = new MantenimientoMovilDetail();
        args = new Bundle();
        // Unlike Mantenimiento.selectItem, this changes no flag; the keys are movil_id and
        // movil_name, and the ID is passed as text.
        args.putString("movil_id", String.valueOf(movilid));
        args.putString("movil_name", movil_name);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        // Back pops this transaction and recreates this view, so onCreateView runs getClientMovil
        // again, which downloads when the flag is 1.
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
    }

    public void onPause() {
        super.onPause();
        // Dismisses both dialogs when the fragment pauses; the worker thread or a pending response
        // may still reload the list afterwards.
        hideProgressDialog();
        if(timeoutdialog != null){
            timeoutdialog.dismiss();
        }
    }

    public void onCreateOptionsMenu(final Menu menu, MenuInflater _inflater) {
        this._topmenu = menu;
        super.onCreateOptionsMenu(menu, _inflater);
        MenuItem menuitem = menu.findItem(R.id.abbtnsearch);
        LinearLayout layoutView = (LinearLayout) menuitem.getActionView();
        search_view = (SearchView) layoutView.findViewById(R.id.search_view);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String qry) {
                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
                // Filters the stored rows only; no download is made.
                getMovilList(qry);

                return true;
            }

            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; only a submitted query reloads the list.
                return false;
            }
        });
    }

    /**
     * Builds a fresh retry dialog on each call, first dismissing any earlier one, and returns it
     * without showing it; the caller shows it.
     */
    public Dialog timeoutDialog() {
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }

        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertcontainer = inflater.inflate(R.layout.dialog_timeout, null, false);
        // Touches outside do not close it, so the button and Back remain the ways to dismiss it.
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(alertcontainer);

        // The transparent window lets the layout's own background colors, set below, form the
        // visible box.
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txt_dialog_title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        txt_dialog_title = Utils.getH1Style(_activity, txt_dialog_title);
        txt_dialog_title.setTextColor(Color.parseColor("#ffffff"));
        txt_dialog_title.setText(getString(R.string.Notification_Text));

        TextView txt_dialog_message = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        txt_dialog_message = Utils.getBodyStyle(_activity, txt_dialog_message);
        txt_dialog_message.setTextColor(Color.parseColor("#555555"));
        txt_dialog_message.setText(getString(R.string.Low_Internet));

        Button btn_yes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog before retrying; getClientMovil then starts a new progress
                // dialog and fetch.
                timeoutdialog.dismiss();
                getClientMovil();
            }
        });

        LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
        // The preference must hold bare hex digits, since it is prefixed with # for
        // Color.parseColor; it colors the body, the title bar and the button alike.
        String TBB = Utils.getPreferenceData(_activity, "TBB");
        lldialogmain.setBackgroundColor(Color.parseColor("#" + TBB));
        lldialogtitle.setBackgroundColor(Color.parseColor("#" + TBB));
        btn_yes.setBackgroundColor(Color.parseColor("#" + TBB));

        return timeoutdialog;
    }
}
