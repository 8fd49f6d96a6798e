/*
 * Fetches a record of eight text values for the current user from a web service and shows them on
 * a scrolling screen. onCreateView inflates the layout, colours the label and value views from
 * stored preferences, and calls fetchHelp at once. fetchHelp shows a progress dialog and starts a
 * thread that runs getHelpData, which queues a Volley GET. The success listener copies the reply
 * into string fields and setHelpData writes them into the value views. The error listener shows a
 * retry dialog from timeoutDialog. The callbacks, the retry button and onPause all read and reset
 * the shared timeoutflg and the two dialog fields.
 */
package co.ixvolin.topbar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TopHelp extends Fragment {
    Activity _activity;
    LayoutInflater _inflater;
    ViewGroup _container;
    Bundle _savedInstanceState;
    RelativeLayout ele_nodatas;
    /**
     * Public, and holds the menu last passed to onCreateOptionsMenu.
     */
    public Menu _topmenu;
    /**
     * Views without the _val suffix are labels coloured from the TBB preference; views with the
     * _val suffix get the server values and the Fnt preference colour.
     */
    TextView txtic,txtst,txtll1,txtes1,txtll2,txtes2,txtvnpw,txtic_val,txtst_val,txtll1_val,txtes1_val,txtll2_val,txtes2_val,txtvnpw_val,info_val,txtcopyright;

    /**
     * Only the dialog from the most recent showProgressDialog call is held here, so
     * hideProgressDialog can dismiss only that one.
     */
    ProgressDialog dialog;
    // set to 1 after a request error; the timeout dialog's retry clears it before fetching again
    int timeoutflg=0;
    /**
     * The retry dialog currently shown, if any; timeoutDialog replaces it and onPause dismisses
     * it.
     */
    Dialog timeoutdialog;
    ScrollView mainll;

    /**
     * The success listener fills these eight fields and setHelpData reads them; getHelpData resets
     * all of them to empty strings before each request.
     */
    String CC;
    String TC;
    String EmC;
    String CT;
    String TT;
    String EmT;
    String web;
    String Info;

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
        // Without this call the fragment manager would not call onCreateOptionsMenu, and the
        // search item would stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainll = (ScrollView) _inflater.inflate(R.layout.fragment_top_help, _container, false);

        TextView lblarrow = (TextView) mainll.findViewById(R.id.lblarrow);
        lblarrow = Utils.getIconFont(_activity, lblarrow);
        lblarrow.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        // The letter is only meaningful as a glyph of the icon font applied two lines above.
        lblarrow.setText("o");

        TextView titletextlbl = (TextView) mainll.findViewById(R.id.lbltitle);
        titletextlbl = Utils.getH1Style(_activity, titletextlbl);


        RelativeLayout rl = (RelativeLayout) mainll.findViewById(R.id.lltitle);
        rl.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));



        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);

        TextView txtnodata = (TextView) mainll.findViewById(R.id.txtnodata);
        txtnodata = Utils.getFontStyle(_activity, txtnodata);
        // This file never makes the no-data panel visible; setHelpData also keeps it hidden.
        ele_nodatas.setVisibility(View.GONE);


        txtic = (TextView) mainll.findViewById(R.id.txtic);
        txtic = Utils.getFontStyle(_activity, txtic);
        // Color.parseColor throws IllegalArgumentException unless "#" plus the stored TBB value
        // forms a valid hex colour, so that preference must already be set when the view is built.
        txtic.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));


        txtst = (TextView) mainll.findViewById(R.id.txtst);
        txtst = Utils.getFontStyle(_activity, txtst);
        txtst.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));


        txtll1 = (TextView) mainll.findViewById(R.id.txtll1);
        txtll1 = Utils.getFontStyle(_activity, txtll1);
        txtll1.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));


        txtes1 = (TextView) mainll.findViewById(R.id.txtes1);
        txtes1 = Utils.getFontStyle(_activity, txtes1);
        txtes1.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));

        txtll2 = (TextView) mainll.findViewById(R.id.txtll2);
        txtll2 = Utils.getFontStyle(_activity, txtll2);
        txtll2.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));

        txtes2 = (TextView) mainll.findViewById(R.id.txtes2);
        txtes2 = Utils.getFontStyle(_activity, txtes2);
        txtes2.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));

        txtvnpw = (TextView) mainll.findViewById(R.id.txtvnpw);
        txtvnpw = Utils.getFontStyle(_activity, txtvnpw);
        txtvnpw.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));



        txtic_val = (TextView) mainll.findViewById(R.id.txtic_val);
        txtic_val = Utils.getFontStyle(_activity, txtic_val);
        // Value views use the Fnt preference; the same hex-colour precondition applies.
        txtic_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));


        txtst_val = (TextView) mainll.findViewById(R.id.txtst_val);
        txtst_val = Utils.getFontStyle(_activity, txtst_val);
        txtst_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));


        txtll1_val = (TextView) mainll.findViewById(R.id.txtll1_val);
        txtll1_val = Utils.getFontStyle(_activity, txtll1_val);
        txtll1_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));


        txtes1_val = (TextView) mainll.findViewById(R.id.txtes1_val);
        txtes1_val = Utils.getFontStyle(_activity, txtes1_val);
        txtes1_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));

        txtll2_val= (TextView) mainll.findViewById(R.id.txtll2_val);
        txtll2_val = Utils.getFontStyle(_activity, txtll2_val);
        txtll2_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));

        txtes2_val = (TextView) mainll.findViewById(R.id.txtes2_val);
        txtes2_val = Utils.getFontStyle(_activity, txtes2_val);
        txtes2_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));

        txtvnpw_val = (TextView) mainll.findViewById(R.id.txtvnpw_val);
        txtvnpw_val = Utils.getFontStyle(_activity, txtvnpw_val);
        txtvnpw_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));

        info_val = (TextView) mainll.findViewById(R.id.info_val);
        info_val = Utils.getFontStyle(_activity, info_val);
        info_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Calendar cal = Calendar.getInstance();

        txtcopyright = (TextView) mainll.findViewById(R.id.txtcopyright);
        txtcopyright = Utils.getFontStyle(_activity, txtcopyright);
        txtcopyright.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "Fnt")));
        // Appends the current four-digit year to the text from the layout. Each onCreateView call
        // inflates a fresh layout, so the year is appended only once per view.
        txtcopyright.setText(txtcopyright.getText().toString()+sdf.format(cal.getTime()));



        // The request starts before the view is returned; its results arrive later through the
        // Volley listeners, which write into the views found above.
        fetchHelp();

        return mainll;
    }

    /**
     * Shows the progress dialog first, so each exit path must hide it: the offline branch hides it
     * and shows a No_Internet notice, and the catch hides it if the connection check throws.
     */
    public void fetchHelp() {
        showProgressDialog(_activity.getString(R.string.Please_Wait));
        NetworkConnection nw;
        try {
            nw = new NetworkConnection(_activity);
            Boolean networkstatus = nw.isConnectingToInternet();
            if (networkstatus) {
                // The thread only builds and queues the request. Volley does the network work on
                // its own threads and delivers both listeners on the main thread.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getHelpData();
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

    /**
     * Checks connectivity again, then builds a GET request whose listeners handle parsing, display
     * and errors. Exceptions thrown while setting up the request are caught and ignored.
     */
    public void getHelpData() {
        CC = "";
        TC = "";
        EmC = "";
        CT = "";
        TT = "";
        EmT = "";
        web = "";
        Info = "";
        NetworkConnection nw;

        try {
            nw = new NetworkConnection(_activity);

            Boolean networkstatus = nw.isConnectingToInternet();

            if (networkstatus) {
                // The URL is the base Help_URL with the codUser preference appended directly, with
                // no separator. If codUser is "42", the request goes to Help_URL followed by "42".
                String url = WebServices.Help_URL+Utils.getPreferenceData(_activity,"codUser");

                // A new request queue is created on each call rather than kept in a field.
                RequestQueue queue = Volley.newRequestQueue(getContext());

                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsno = new JSONObject(response);

                                    // A reply without the "sucess" key throws JSONException, which
                                    // lands in the catch below and shows the same No_InfoCliente
                                    // notice as a false status.
                                    Boolean status = jsno.getBoolean("sucess");
                                    if(status) {
                                        // Any of the eight keys missing throws part-way through,
                                        // after some fields have already been set. setHelpData is
                                        // then skipped, so the views keep their earlier text.
                                        JSONObject jsonObject = jsno.getJSONObject("response");
                                        CC = jsonObject.getString("CC");
                                        TC = jsonObject.getString("TC");
                                        EmC = jsonObject.getString("EmC");
                                        CT = jsonObject.getString("CT");
                                        TT = jsonObject.getString("TT");
                                        EmT = jsonObject.getString("EmT");
                                        web = jsonObject.getString("web");
                                        Info = jsonObject.getString("Info");

                                        hideProgressDialog();

                                        // With timeoutflg 0 the values are shown. If an earlier
                                        // error set it to 1, for example a late success arriving
                                        // after a failed request, the values are stored but not
                                        // shown, and the flag is reset to 0.
                                        if(timeoutflg==0) {
                                            setHelpData();
                                        }
                                        timeoutflg=0;


                                    }else{
                                        hideProgressDialog();
                                        Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_InfoCliente)).show();
                                    }
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                    hideProgressDialog();
                                    Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_InfoCliente)).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TopHelp", error.toString());
                        // isAdded guards against the fragment having lost its activity before
                        // the error arrived.
                        _activity.runOnUiThread(new Runnable() {
                            public void run()
                            {
                                if(isAdded())
                                {

                                    hideProgressDialog();
                                    // The flag is set before the dialog appears, so any success
                                    // delivered before the user taps retry is not rendered.
                                    timeoutflg=1;
                                    timeoutDialog().show();
                                }

                            }
                        });

                    }
                });
                // Adding the request to the queue starts it. The fields and views change only when
                // one of the listeners runs.
                queue.add(stringRequest);

            } else {
                hideProgressDialog();
                Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
            }


        } catch (Exception e) {

        }

    }

    /**
     * Pairs the fields with the views by this mapping, not by field order: CC, TC and EmC go to
     * txtic_val, txtll1_val and txtes1_val, and CT, TT and EmT go to txtst_val, txtll2_val and
     * txtes2_val.
     */
    public void setHelpData() {

        ele_nodatas.setVisibility(View.GONE);

        txtic_val.setText(CC);
        txtll1_val.setText(TC);
        txtes1_val.setText(EmC);

        txtst_val.setText(CT);
        txtll2_val.setText(TT);
        txtes2_val.setText(EmT);

        txtvnpw_val.setText(web);

        info_val.setText(Info);

    }

    /**
     * Drops the old reference without dismissing it. If two fetches overlap, the first progress
     * dialog cannot be reached by hideProgressDialog.
     */
    public void showProgressDialog(String text) {
        if (dialog != null) {
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null, text);
    }

    /**
     * The field is not cleared, so later calls dismiss the same dialog again.
     */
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
        // Both dialogs are dismissed when the fragment pauses, so neither stays on screen over
        // another page; a pending reply can still reopen them.
        hideProgressDialog();
        if(timeoutdialog!=null){ timeoutdialog.dismiss();}
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        // The hosting activity's menu must already contain abbtnsearch, because findItem returns
        // null otherwise and setVisible would throw.
        MenuItem search = menu.findItem(R.id.abbtnsearch);
        search.setVisible(false);
    }

    /**
     * Dismisses any previous retry dialog first, so at most one exists, then builds a custom
     * dialog without a title from dialog_timeout. The caller must call show on the result.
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
        // A transparent window background lets the layout's own coloured panels show instead of
        // the default dialog frame.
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
        // The retry clears timeoutflg before calling fetchHelp, so the next successful reply is
        // rendered.
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeoutdialog.dismiss();
                timeoutflg=0;
                fetchHelp();
            }
        });

        LinearLayout maindialog = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout tbt = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);

        // The dialog panel, title bar and button all take the TBB preference colour, with the same
        // hex-format precondition as the labels.
        String TBB = Utils.getPreferenceData(_activity, "TBB");

        maindialog.setBackgroundColor(Color.parseColor("#" + TBB));
        tbt.setBackgroundColor(Color.parseColor("#" + TBB));
        btnyes.setBackgroundColor(Color.parseColor("#" + TBB));



        return timeoutdialog;
    }

}
