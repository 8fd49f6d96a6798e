/*
 * Shows a report for one item named by the fragment arguments. onCreateView inflates and styles
 * the layout, sets up two SpeedometerGauge dials, then calls getReportMovilDetails. That method
 * shows a progress dialog, checks connectivity and starts a thread that enqueues the Volley GET
 * request built by saveMovilReportData. A successful response copies the last element of the
 * server's array into the String fields, and setReportData formats them into the TextViews and
 * gauges. A failed request shows a notice and then a timeout dialog whose button repeats the load;
 * timeoutflg and the single dialog and timeoutdialog fields link these steps.
 */
package co.ixvolin.reportes;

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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.SpeedometerGauge;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralesMovilDetail extends Fragment{

    /**
     * Set in onAttach, which runs before onCreateView, so every later method can use it for
     * dialogs, strings, preferences and the network check.
     */
    Activity _activity;
    ViewGroup _container;
    LayoutInflater _inflater;
    Bundle _savedInstanceState;

    public Menu _topmenu;
    ProgressDialog dialog;
    ScrollView mainll;
    /**
     * Holds only 0 or 1; onResponse reads it to decide whether fresh data may be drawn.
     */
    int timeoutflg = 0;
    String movil_id;
    String movil_name;
    Context context;

    /**
     * Raw text from the last element of the response array, kept as strings until setReportData
     * parses the time, fuel and battery values.
     */
    String Placa;
    String KilometrosTotal;
    String KilometrosDia;
    String HorasTotal;
    String HorasDias;
    String VelocidadPromedio;
    String VelocidadMaxima;
    String NivelBateria;
    String Cmb;
    String Aceleracion;
    String Frenadas;
    String Giros;
    String ExcesoVelocidad;

    Dialog           timeoutdialog;
    /**
     * Views of the report layout; all are styled in onCreateView, but only some receive data in
     * setReportData, while the rest are only styled.
     */
    TextView txt1;
    TextView txt2;
    TextView txt3;
    TextView txt4;
    TextView txt5;
    TextView txt6;
    TextView txt7;
    TextView txt8;
    TextView txt9;
    TextView txt10;
    TextView txt11;
    TextView txt12;
    TextView txt13;
    TextView txt14;
    TextView txt15;
    TextView txt16;
    TextView txt17;
    TextView txt18;
    TextView txt19;
    TextView txt20;
    TextView txt21;
    TextView txt22;
    TextView txt23;
    TextView txt24;
    TextView txt25;
    TextView txt26;
    TextView txt27;
    TextView txt28;
    TextView txt29;

    /**
     * Both dials are set up in onCreateView: the battery scale runs from 0 to 30, the fuel scale
     * from 0 to 100.
     */
    private SpeedometerGauge batterymeter;
    private SpeedometerGauge fuelmeter;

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
        // Needed so that onCreateOptionsMenu is called and can hide the search item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;

        // Requires an arguments bundle: movil_id is later appended to the request URL, and
        // movil_name becomes the title text.
        movil_id 	  = getArguments().getString("movil_id");
        movil_name 	  = getArguments().getString("movil_name");

        mainll = (ScrollView) inflater.inflate(R.layout.fragment_generales_digital, container, false);
        // Stored for saveMovilReportData, which builds its request queue from this context.
        context=_activity.getApplicationContext();

        TextView imgmovil = (TextView) mainll.findViewById(R.id.imgmovil);
        imgmovil = Utils.getIconFont(_activity,imgmovil);
        imgmovil.setText("k");
        imgmovil.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));

        TextView h2 = (TextView) mainll.findViewById(R.id.lblmovilitle);
        h2 = Utils.getH1Style(_activity,h2);
        h2.setText(movil_name);

        RelativeLayout ll = (RelativeLayout) mainll.findViewById(R.id.lltitle);
        ll.setBackgroundColor(Color.parseColor("#"+ ConstantData.BG_Title));
        // Each view gets one of three text styles from Utils; the helper returns the view, which
        // is assigned back to the field.
        txt1 = (TextView) mainll.findViewById(R.id.txt1);
        txt1 = Utils.getDigitalFont(_activity,txt1);
        txt2 = (TextView) mainll.findViewById(R.id.txt2);
        txt2 = Utils.getDigitalFontBold(_activity,txt2);
        txt3 = (TextView) mainll.findViewById(R.id.txt3);
        txt3 = Utils.getFontStyle(_activity, txt3);
        txt4 = (TextView) mainll.findViewById(R.id.txt4);
        txt4 = Utils.getDigitalFontBold(_activity,txt4);
        txt5 = (TextView) mainll.findViewById(R.id.txt5);
        txt5 = Utils.getDigitalFont(_activity,txt5);
        txt6 = (TextView) mainll.findViewById(R.id.txt6);
        txt6 = Utils.getFontStyle(_activity,txt6);
        txt7 = (TextView) mainll.findViewById(R.id.txt7);
        txt7 = Utils.getFontStyle(_activity,txt7);
        txt8 = (TextView) mainll.findViewById(R.id.txt8);
        txt8 = Utils.getDigitalFont(_activity,txt8);
        txt9 = (TextView) mainll.findViewById(R.id.txt9);
        txt9 = Utils.getDigitalFont(_activity,txt9);
        txt10 = (TextView) mainll.findViewById(R.id.txt10);
        txt10 = Utils.getDigitalFont(_activity,txt10);
        txt11 = (TextView) mainll.findViewById(R.id.txt11);
        txt11 = Utils.getFontStyle(_activity,txt11);
        txt12 = (TextView) mainll.findViewById(R.id.txt12);
        txt12 = Utils.getFontStyle(_activity,txt12);
        txt13 = (TextView) mainll.findViewById(R.id.txt13);
        txt13 = Utils.getDigitalFont(_activity,txt13);
        txt14 = (TextView) mainll.findViewById(R.id.txt14);
        txt14 = Utils.getDigitalFont(_activity,txt14);
        txt15 = (TextView) mainll.findViewById(R.id.txt15);
        txt15 = Utils.getDigitalFont(_activity,txt15);
        txt16 = (TextView) mainll.findViewById(R.id.txt16);
        txt16 = Utils.getFontStyle(_activity,txt16);
        txt17 = (TextView) mainll.findViewById(R.id.txt17);
        txt17 = Utils.getFontStyle(_activity,txt17);
        txt18 = (TextView) mainll.findViewById(R.id.txt18);
        txt18 = Utils.getDigitalFont(_activity,txt18);
        txt19 = (TextView) mainll.findViewById(R.id.txt19);
        txt19 = Utils.getDigitalFont(_activity,txt19);
        txt20 = (TextView) mainll.findViewById(R.id.txt20);
        txt20 = Utils.getFontStyle(_activity,txt20);
        txt21 = (TextView) mainll.findViewById(R.id.txt21);
        txt21 = Utils.getFontStyle(_activity,txt21);
        txt22 = (TextView) mainll.findViewById(R.id.txt22);
        txt22 = Utils.getDigitalFont(_activity,txt22);
        txt23 = (TextView) mainll.findViewById(R.id.txt23);
        txt23 = Utils.getFontStyle(_activity,txt23);
        txt24 = (TextView) mainll.findViewById(R.id.txt24);
        txt24 = Utils.getDigitalFont(_activity,txt24);
        txt25 = (TextView) mainll.findViewById(R.id.txt25);
        txt25 = Utils.getFontStyle(_activity,txt25);
        txt26 = (TextView) mainll.findViewById(R.id.txt26);
        txt26 = Utils.getDigitalFont(_activity,txt26);
        txt27 = (TextView) mainll.findViewById(R.id.txt27);
        txt27 = Utils.getFontStyle(_activity,txt27);
        txt28 = (TextView) mainll.findViewById(R.id.txt28);
        txt28 = Utils.getDigitalFont(_activity,txt28);
        txt29 = (TextView) mainll.findViewById(R.id.txt29);
        txt29 = Utils.getFontStyle(_activity,txt29);

        fuelmeter = (SpeedometerGauge) mainll.findViewById(R.id.fuelmeter);

        // Labels show the tick value rounded to a whole number, so 49.6 becomes "50".
        fuelmeter.setLabelConverter(new SpeedometerGauge.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                return String.valueOf((int) Math.round(progress));
            }
        });
        // Fuel values reach at most 77 after the scaling in setReportData, below this maximum of
        // 100.
        fuelmeter.setMaxSpeed(100);
        fuelmeter.setMajorTickStep(50);

        // Configure value range colors
        fuelmeter.addColoredRange(0, 100, Color.TRANSPARENT);

        batterymeter = (SpeedometerGauge) mainll.findViewById(R.id.batterymeter);
        batterymeter.setLabelConverter(new SpeedometerGauge.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                return String.valueOf((int) Math.round(progress));
            }
        });
        // Battery readings are passed unscaled, so this maximum of 30 applies directly to the
        // NivelBateria value.
        batterymeter.setMaxSpeed(30);
        batterymeter.setMajorTickStep(15);

        // Configure value range colors
        batterymeter.addColoredRange(0, 30, Color.TRANSPARENT);

        // Starts the load before the view is returned; the results arrive later through the Volley
        // listeners.
        getReportMovilDetails();

        return mainll;
    }

    /**
     * Entry point for each load, called from onCreateView and from the timeout dialog's button. It
     * shows dialogs, so it runs on the UI thread; only the request setup moves to a worker thread.
     */
    public void getReportMovilDetails(){

        showProgressDialog(_activity.getString(R.string.Please_Wait));
        // A new load (also the timeout dialog's retry) clears the flag, so its answer is shown.
        timeoutflg = 0;
        try {
            // Without a connection no request is made; the progress dialog is closed and a notice
            // is shown instead.
            Boolean isInternetPresent = new NetworkConnection(_activity).isConnectingToInternet();
            if (isInternetPresent) {
                // Create a new Thread to run expensive code
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveMovilReportData();
                    }
                }).start();

            } else {
                hideProgressDialog();
                Utils.showDialog(_activity,getString(R.string.Notification_Text),getString(R.string.No_Internet)).show();
                return;
            }
        } catch (Exception e) {
            // An exception from the connectivity check or from starting the thread only closes the
            // progress dialog, with no message.
            hideProgressDialog();
        }




    }
    /**
     * Builds a GET request for this item and adds it to a new Volley queue. Volley calls both
     * listeners on the main thread, so they can update views and dialogs directly.
     */
    public void saveMovilReportData(){

        // The id is appended with no separator, so an id of 42 is added straight onto the end of
        // Medidores_URL.
        String url = WebServices.Medidores_URL + movil_id;
        // A fresh queue is created on every load, including each retry from the timeout dialog.
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest movReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Keys are read exactly as the server spells them. A missing key
                            // throws JSONException, which is printed and hides the progress dialog.
                            Boolean status  = json.getBoolean("sucess");
                            String msg 		= json.getString("message");
                            // A false status shows the server's message in a notice instead of the
                            // data.
                            if(status != false){
                                JSONArray ja = json.getJSONArray("response");
                                // Each element overwrites the same fields, so only the last one is
                                // shown. An empty array leaves the views as they were.
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jb = ja.getJSONObject(i);

                                    Placa = jb.getString("Placa") ;
                                    KilometrosTotal = jb.getString("KilometrosTotal") ;
                                    KilometrosDia = jb.getString("KilometrosDia") ;
                                    HorasTotal = jb.getString("HorasTotal") ;
                                    HorasDias = jb.getString("HorasDias") ;
                                    VelocidadPromedio = jb.getString("VelocidadPromedio") ;
                                    VelocidadMaxima = jb.getString("VelocidadMaxima") ;
                                    NivelBateria = jb.getString("NivelBateria") ;
                                    Cmb = jb.getString("Cmb") ;
                                    Aceleracion = jb.getString("Aceleracion") ;
                                    Frenadas = jb.getString("Frenadas") ;
                                    Giros = jb.getString("Giros") ;
                                    ExcesoVelocidad = jb.getString("ExcesoVelocidad") ;

                                }
                                hideProgressDialog();

                                // timeoutflg is 1 only while the timeout dialog waits; the retry
                                // clears it before loading again.
                                if(timeoutflg == 0 && ja.length() > 0) {
                                    setReportData();
                                }
                                // Reset after every successful response, whether or not the data
                                // was drawn.
                                timeoutflg = 0;
                            }else{
                                hideProgressDialog();
                                Utils.showDialog(_activity,getString(R.string.Notification_Text),msg).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including a timeout or an HTTP error status, takes this
                // path.
                Log.e("GeneralesMovilDetail",error.toString());
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isAdded skips the dialog when the fragment has already left its
                        // activity, where getString would throw.
                        if(isAdded()){
                            Utils.showDialog(_activity,getString(R.string.Notification_Text),getString(R.string.Technical_Issue)).show();
                        }

                    }
                });
                // Posted after the notice, so the timeout dialog opens second.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isAdded()) {
                            hideProgressDialog();
                            // Marks that the timeout dialog was shown. The retry's load clears
                            // this flag again.
                            timeoutflg = 1;
                            timeoutDialog().show();
                        }
                    }
                });
                // Also closes the progress dialog directly, even when the fragment is no longer
                // added.
                hideProgressDialog();


            }
        });

        queue.add(movReq);

    }
    /**
     * Copies the fields into views and gauges. It expects onResponse to have filled every field,
     * because the time, fuel and battery values are parsed with Double.valueOf.
     */
    private void setReportData() {

        txt2.setText(KilometrosDia);
        txt5.setText(KilometrosTotal);
        txt8.setText(Giros);
        txt9.setText(VelocidadMaxima);
        txt13.setText(VelocidadPromedio);
        txt15.setText(ExcesoVelocidad);
        txt18.setText(Frenadas);
        txt19.setText(Aceleracion);

        // The pattern prints whole numbers without grouping, so 2.0 prints "2"; the "0" prefixes
        // below pad single digits to two.
        DecimalFormat twoDForm = new DecimalFormat("###");

        // HorasDias is read as minutes: 135 gives floor(135 / 60) = 2 and 135 % 60 = 15, shown as
        // "02:15".
        double valhour1 = Math.floor((Double.valueOf(HorasDias))/60);
        double valminute1 = Math.floor((Double.valueOf(HorasDias))%60);
        String h1 = valhour1 < 10 ? "0" : "";
        String m1 = valminute1 < 10 ? "0" : "";
        txt22.setText(h1+String.valueOf(twoDForm.format(valhour1)) + ":" + m1 +  String.valueOf(twoDForm.format(valminute1)));

        // HorasTotal is also in minutes, split into days, hours and minutes: 3000 gives floor(3000
        // / 1440) = 2 days, (3000 % 1440) / 60 = 2 hours and 0 minutes, shown as "02", "d:", "02",
        // "h:", "00", "m".
        double valday2 = Math.floor((Double.valueOf(HorasTotal))/1440);
        double valhour2 = Math.floor(((Double.valueOf(HorasTotal))%1440)/60);
        double valminute2 = Math.floor((Double.valueOf(HorasTotal))%60);
        String d2 = valday2 < 10 ? "0" : "";
        String h2 = valhour2 < 10 ? "0" : "";
        String m2 = valminute2 < 10 ? "0" : "";
        txt24.setText(d2 +  String.valueOf(twoDForm.format(valday2)));
        txt25.setText("d:");
        txt26.setText(h2 +  String.valueOf(twoDForm.format(valhour2)) );
        txt27.setText("h:");
        txt28.setText( m2 +  String.valueOf(twoDForm.format(valminute2)));
        txt29.setText("m");
        int temp_cmb = 0;
        // A comma decimal separator is accepted, so "46,5" parses as 46.5.
        Cmb = Cmb.replace(",",".");
        // Scaled to 77 percent and truncated. For example, 50 gives 3850 / 100 = 38, so
        // Math.round below has no fraction left to round.
        temp_cmb = (int)((Double.valueOf(Cmb)*77)/100);
        double VCmb = Math.round(temp_cmb);
        // Battery text gets the same comma handling but no scaling, so "12,6" gives 12.6 on the 0
        // to 30 dial.
        NivelBateria = NivelBateria.replace(",",".");
        double VBateria = Double.valueOf(NivelBateria);

        // An input of 100 lands at 77 on this 0 to 100 dial.
        fuelmeter.setSpeed (VCmb, 2000, 1000);
        batterymeter.setSpeed (VBateria, 2000, 1000);


    }

    /**
     * Shows a new untitled progress dialog and keeps it as the one that hideProgressDialog
     * dismisses.
     */
    public void showProgressDialog(String msg) {
        if(dialog!= null){
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null, msg);

    }
    /**
     * Does nothing if no progress dialog has been shown yet. It is called on every exit path of a
     * load.
     */
    public void hideProgressDialog(){
        if(dialog != null)
            dialog.dismiss();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onPause() {
        // Clears the shared ConstantData.Generales_Movil value each time the fragment pauses, then
        // closes both dialogs so neither stays open over the paused screen.
        ConstantData.Generales_Movil=0;
        super.onPause();
        hideProgressDialog();
        if(timeoutdialog != null){
            timeoutdialog.dismiss();
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);

        // The activity's menu must contain abbtnsearch, since findItem's result is used without a
        // check; this screen hides that item.
        MenuItem searchitem = menu.findItem(R.id.abbtnsearch);
        searchitem.setVisible(false);

    }

    /**
     * Builds a fresh timeout dialog on each call and dismisses any earlier one first, so only one
     * exists at a time. A touch outside does not close it, but its button or the back key does.
     */
    public Dialog timeoutDialog() {
        if(timeoutdialog != null){
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }
        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_timeout,null, false);

        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(layout);
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtTitle   = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        txtTitle = Utils.getH1Style(_activity,txtTitle);
        txtTitle.setTextColor(Color.parseColor("#ffffff"));
        txtTitle.setText(getString(R.string.Notification_Text));

        TextView txtMsg = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        txtMsg = Utils.getBodyStyle(_activity, txtMsg);
        txtMsg.setTextColor(Color.parseColor("#555555"));
        txtMsg.setText(getString(R.string.Low_Internet));

        Button btnYes = (Button)timeoutdialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, then a full load starts again with a new progress dialog.
                timeoutdialog.dismiss();
                getReportMovilDetails();

            }
        });

        LinearLayout lldialogmain = (LinearLayout)timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout)timeoutdialog.findViewById(R.id.lldialogtitle);
        // The stored "TBB" preference must be a hex color without the leading "#", because
        // Color.parseColor throws on anything else.
        String TBarBG = Utils.getPreferenceData(_activity, "TBB");
        lldialogmain.setBackgroundColor(Color.parseColor("#"+TBarBG));
        lldialogtitle.setBackgroundColor(Color.parseColor("#"+TBarBG));
        btnYes.setBackgroundColor(Color.parseColor("#" + TBarBG));

        return timeoutdialog;
    }
}
