/*
 * Fetches the current user's list of notification records from a web service and shows them in a
 * list view, or shows a no-data panel when the list is empty. onCreateView inflates the layout,
 * styles the header with the stored name and icon, and calls fetchNotification, which shows a
 * progress dialog and starts a thread that queues a Volley GET. The success listener rebuilds the
 * shared topnotip list and getAlarmasDetail binds it through a TopNotiAdapter. The error listener
 * raises a retry dialog. As in the other page, timeoutflg and the two dialog fields are shared
 * between the callbacks, the retry button and onPause.
 */
package co.ixvolin.topbar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class TopNoti extends Fragment {
    Activity _activity;
    LayoutInflater _inflater;
    ViewGroup _container;
    Bundle _savedInstanceState;
    RelativeLayout ele_nodatas;
    ListView notilist;
    /**
     * Holds the application context, which is used for the Volley queue and the list adapter.
     * Dialogs use _activity instead, because they need an activity window.
     */
    Context context;
    public Menu _topmenu;
    TopNotiAdapter adapter;
    /**
     * Refilled from each successful response.
     */
    final ArrayList<TopNotiProperties> topnotip = new ArrayList<TopNotiProperties>();
    LinearLayout mainll;
    Dialog timeoutdialog;
    // set to 1 after a request error; the timeout dialog's retry clears it before fetching again
    int timeoutflg=0;
    ProgressDialog dialog;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        _activity = act;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not called, and the search item would stay
        // visible.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;

        mainll = (LinearLayout) _inflater.inflate(R.layout.fragment_top_noti, _container, false);

        context = _activity.getApplicationContext();

        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView txtnodata = (TextView) mainll.findViewById(R.id.txtnodata);
        txtnodata = Utils.getFontStyle(_activity, txtnodata);
        ele_nodatas.setVisibility(View.GONE);

        RelativeLayout rl = (RelativeLayout) mainll.findViewById(R.id.rlmovil);
        rl.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));

        TextView imgmovil = (TextView) mainll.findViewById(R.id.imgmovil);
        imgmovil = Utils.getIconFont(_activity, imgmovil);
        imgmovil.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
        // The letter is only meaningful as a glyph of the icon font applied above.
        imgmovil.setText("l");

        TextView titletextlbl = (TextView) mainll.findViewById(R.id.lblmovilitle);
        titletextlbl = Utils.getH1Style(_activity, titletextlbl);
        // The header shows the Nombre preference value.
        titletextlbl.setText(Utils.getPreferenceData(_activity,"Nombre"));

        notilist = (ListView) mainll.findViewById(R.id.notilist);

        fetchNotification();

        // The notification_flg preference is reset to "0" each time this view is built, right
        // after the fetch has been queued.
        Utils.savePreferenceData(_activity,"notification_flg","0");

        return mainll;
    }

    /**
     * Shows the progress dialog before anything else. The offline branch and the catch both hide
     * it again.
     */
    public void fetchNotification() {
        showProgressDialog(_activity.getString(R.string.Please_Wait));
        NetworkConnection nw;
        try {
            nw = new NetworkConnection(_activity);
            Boolean networkstatus = nw.isConnectingToInternet();
            if (networkstatus) {


                // The thread only queues the request; the listeners are delivered on the main
                // thread by Volley.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getNotification();

                    }
                });
                mThread.start();



            } else {
                hideProgressDialog();
                Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
            }


        } catch (Exception e) {
            hideProgressDialog();
        }
    }

    public void getNotification() {
        String url = WebServices.Notification_URL+Utils.getPreferenceData(_activity,"codUser");
        // Two preference values form the path. With codUser "12" and CodUserInc "3", the URL is
        // Notification_URL followed by "12/3".
        url += "/" +  Utils.getPreferenceData(_activity,"CodUserInc");


        RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsno = new JSONObject(response);

                            Boolean success = jsno.getBoolean("sucess");
                            // The message key is read before the status is checked. A reply
                            // without it throws even when the request succeeded, and the catch
                            // then only hides the progress dialog.
                            String message = jsno.getString("message");

                            if (success) {



                                JSONArray jsonArray = jsno.getJSONArray("response");
                                // The list is cleared before parsing. If an element lacks a key or
                                // has a non-numeric lat or lon, the exception leaves the list
                                // partly filled, and it is not displayed.
                                topnotip.clear();
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(k);

                                    // Each element must carry all nine keys. lat and lon go
                                    // through getDouble; the other seven are taken as strings.
                                    TopNotiProperties tnp = new TopNotiProperties(jsonObject.getString("Info"), jsonObject.getString("Data"),jsonObject.getDouble("lat"),jsonObject.getDouble("lon"),
                                            jsonObject.getString("NE"),jsonObject.getString("FHS"),jsonObject.getString("FHE"),jsonObject.getString("Clnt"),jsonObject.getString("PL"));
                                    topnotip.add(tnp);
                                }

                                hideProgressDialog();
                                // The list is only rebuilt when no request error is flagged; the
                                // retry clears the flag first.
                                if(timeoutflg==0) {
                                    getAlarmasDetail();
                                }
                                timeoutflg=0;
                            }else
                            {
                                hideProgressDialog();
                                // When the status is false, the server's own message text is
                                // shown.
                                Utils.showDialog(_activity, getString(R.string.Notification_Text), message).show();
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TopNoti", error.toString());
                // The error listener already runs on the main thread, so this runnable executes
                // immediately. isAdded covers a detached fragment.
                _activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        if(isAdded())
                        {

                            hideProgressDialog();
                            timeoutflg=1;
                            timeoutDialog().show();
                        }

                    }
                });
                // This second call runs whether or not the fragment is still added, so the
                // progress dialog is also closed when the isAdded check skips the runnable.
                hideProgressDialog();

            }
        });
        queue.add(stringRequest);


    }

    /**
     * An empty list shows the no-data panel and leaves any adapter set by an earlier reply on the
     * list view. A non-empty list gets a new adapter over topnotip.
     */
    public void getAlarmasDetail() {



        ele_nodatas.setVisibility(View.GONE);
        if (topnotip.size() > 0) {
            adapter = new TopNotiAdapter(context, _inflater, topnotip);
            notilist.setAdapter(adapter);
            // A one-pixel divider is set each time a new adapter is bound.
            notilist.setDividerHeight(1);
        } else {
            ele_nodatas.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Replaces the reference without dismissing the old dialog, so only the newest one can be
     * hidden.
     */
    public void showProgressDialog(String text) {
        if (dialog != null) {
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null, text);
    }

    public void hideProgressDialog() {
        if (dialog != null)
            dialog.dismiss();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();
        // Both dialogs are dismissed when the fragment pauses; a reply arriving later can show
        // them again.
        if(timeoutdialog!=null){ timeoutdialog.dismiss();}
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem search = menu.findItem(R.id.abbtnsearch);
        // The menu must contain abbtnsearch, because findItem returns null otherwise.
        search.setVisible(false);
    }




    /**
     * At most one retry dialog exists at a time; a new one replaces and dismisses the previous
     * one. It cannot be cancelled by touching outside, and only its button closes it from inside.
     */
    public Dialog timeoutDialog() {
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }
        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(_activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_timeout, null, false);
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(view);
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        TextView txt_dialog_title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        txt_dialog_title = Utils.getH1Style(_activity, txt_dialog_title);
        txt_dialog_title.setTextColor(Color.parseColor("#ffffff"));
        txt_dialog_title.setText(getString(R.string.Notification_Text));

        TextView txt_dialog_message = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        txt_dialog_message = Utils.getBodyStyle(_activity, txt_dialog_message);
        txt_dialog_message.setTextColor(Color.parseColor("#555555"));
        txt_dialog_message.setText(getString(R.string.Low_Internet));

        Button btnyes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeoutdialog.dismiss();
                // Clearing the flag before refetching lets the next successful reply rebuild the
                // list.
                timeoutflg=0;
                fetchNotification();
            }
        });

        LinearLayout maindialog = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout tbt = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);

        // The dialog panel, title bar and button all take the TBB preference colour; the value
        // must be a hex colour without the leading "#".
        String TBB = Utils.getPreferenceData(_activity, "TBB");

        maindialog.setBackgroundColor(Color.parseColor("#" + TBB));
        tbt.setBackgroundColor(Color.parseColor("#" + TBB));
        btnyes.setBackgroundColor(Color.parseColor("#" + TBB));



        return timeoutdialog;
    }
}
