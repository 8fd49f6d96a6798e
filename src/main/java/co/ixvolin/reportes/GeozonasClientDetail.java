/*
 * Shows the vehicles ("movils") of one client, chosen by the "clientid" and "clientname" fragment
 * arguments, and lets the user pick one with a date and a time range. When the view is built, a
 * progress dialog is shown and a background thread runs. If ConstantData.Geozonas_Movil is 1, that
 * thread queues a Volley request whose success handler rewrites the local table; otherwise it only
 * sets the flag to 1. Either way, the UI thread then loads the stored rows into geoarraylist and
 * binds them to the list. Tapping a row opens a calendar dialog, and its OK button replaces the
 * content frame with GeozonasMovilDetial. The timeoutflg field links the request's error path to
 * the list refresh: once set, the next refresh is skipped, the flag is cleared, and a timeout
 * dialog offers a retry.
 */
package co.ixvolin.reportes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import android.widget.CalendarView;
import android.widget.EditText;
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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  GeozonasClientDetail extends Fragment{

    LinearLayout mainll;
    ViewGroup _container;
    Bundle _savedInstanceState;
    LayoutInflater _inflater;
    Context context;
    Activity _activity;
    GeozonasClientAdapter adapter;
    RelativeLayout ele_nodatas;
    ProgressDialog dialog;
    ListView list;
    /**
     * clientid is later parsed with Integer.valueOf, so it must hold a decimal integer string or
     * loading throws NumberFormatException.
     */
    String clientid,clientname;
    public Menu _topmenu;
    SearchView search_view;
    Dialog timeoutdialog;
    /**
     * 0 means refresh normally; 1 is set by the request error handler, and the next refresh check
     * skips one reload and resets it to 0.
     */
    int timeoutflg=0;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity serves dialogs, preferences, string lookups and database helpers, so
        // the other methods rely on onAttach having run first.
        _activity=activity;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the search view is never
        // wired to filter the list.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        _inflater=inflater;
        _container=container;
        _savedInstanceState=savedInstanceState;
        // getArguments() must be non-null here; a missing "clientid" only fails later, when it is
        // parsed as an integer.
        clientid=getArguments().getString("clientid");
        clientname=getArguments().getString("clientname");

        mainll=(LinearLayout)  inflater.inflate(R.layout.fragment_geozonas_client, container,false);
        // The application context outlives this fragment and is used for the Volley queue and the
        // list adapter.
        context=_activity.getApplicationContext();
        ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
        TextView txtnodata = (TextView) mainll.findViewById(R.id.txtnodata);
        Utils.getFontStyle(_activity, txtnodata);
        // The empty-state view stays hidden until getMovilList finds no matching rows.
        ele_nodatas.setVisibility(View.GONE);
		/* Main background color */
        RelativeLayout rlclient=(RelativeLayout)mainll.findViewById(R.id.rlclient);
        // Configured colors are stored without a leading '#', so it is added before parsing; a
        // malformed value makes Color.parseColor throw.
        rlclient.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

        TextView clientimg = (TextView) mainll.findViewById(R.id.clientimg);
        clientimg = Utils.getIconFont(_activity, clientimg);
        clientimg.setText("l");
        clientimg.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));


        TextView geozonastitle=(TextView)mainll.findViewById(R.id.lblclientitle);
        geozonastitle = Utils.getH1Style(_activity,geozonastitle);
        geozonastitle.setText(clientname);

        list = (ListView) mainll.findViewById(R.id.geozonaslist);

        // Loading starts on every view creation, including when the user comes back from the
        // detail fragment.
        getClientMovil();


        return mainll;

    }

    /**
     * Runs the load flow: the online check, an optional server fetch, then a list refresh on the
     * UI thread; with no connection it only shows a notice.
     */
    public void getClientMovil() {
        // Every branch below hides this dialog, including the catch-all.
        showProgressDialog(_activity.getString(R.string.Please_Wait));

        try {
            NetworkConnection nc = new NetworkConnection(_activity);
            if (nc.isConnectingToInternet()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Geozonas_Movil is static shared state, so its value carries over between
                        // instances of this fragment.
                        if(ConstantData.Geozonas_Movil==1){
                            // saveMovils only queues an asynchronous request, so it returns at
                            // once, and the runnable below fills the list from rows already
                            // stored; a successful response refreshes it again later.
                            saveMovils();
                        }else{
                            ConstantData.Geozonas_Movil = 1;
                        }
                        // View and dialog changes must happen on the UI thread, so the refresh is
                        // posted back from the worker thread.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgressDialog();

                                // Skipping the reload while a timeout is flagged keeps the list
                                // from rebuilding behind the timeout dialog; the flag is then
                                // cleared for the next attempt.
                                if(timeoutflg==0) {
                                    getMovilList("");
                                }
                                timeoutflg=0;
                            }
                        });

                    }
                }).start();
            } else {
                hideProgressDialog();

                Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();

            }
        }catch (Exception e){

            hideProgressDialog();
        }
    }




    /**
     * Fetches the client's vehicles and stores them; with clientid "12" and preference CodUserInc
     * "7" the URL becomes Vehicle_List_URL followed by "12/7".
     */
    public void saveMovils() {

        String baseurl = WebServices.Vehicle_List_URL + clientid;
        String UserInC = Utils.getPreferenceData(_activity,"CodUserInc");
        String url = baseurl+"/"+UserInC;


        // A new queue is created per call and stopped in both listeners, so its worker threads do
        // not stay alive after the single request.
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest myReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();

                        DBHelper mHelper = new DBHelper(_activity);
                        // Stored rows are deleted only once sucess is true. They are kept when
                        // parsing throws or sucess is false.

                        try {

                            JSONObject jObj = new JSONObject(response);

                            boolean sucess = jObj.getBoolean("sucess");
                            String message = jObj.getString("message");



                            if (sucess) {

                                // The array is read before the table is cleared, so a response
                                // without "response" throws first and leaves the stored rows
                                // untouched.
                                JSONArray resmovils = jObj.getJSONArray("response");
                                JSONObject jrcur;
                                mHelper.deleteClientMovil();

                                // If an item fails to parse midway, the table keeps only the rows
                                // saved before it.
                                for (int i = 0; i < resmovils.length(); i++) {
                                    jrcur = resmovils.getJSONObject(i);

                                    // Each item's ID, Pl, NI, FhE, Col and Info values are stored
                                    // together with the numeric client id.
                                    mHelper.saveClientMovil(Integer.valueOf(clientid), jrcur.getInt("ID"), jrcur.getString("Pl"), jrcur.getString("NI"), jrcur.getString("FhE"), jrcur.getString("Col"),jrcur.getString("Info"));
                                }


                                hideProgressDialog();

                                // Volley delivers responses on the main thread, so the list can be
                                // rebuilt here directly.
                                if(timeoutflg==0) {
                                    getMovilList("");
                                }
                                timeoutflg=0;
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }




                    }
                }, new Response.ErrorListener() {
            // Failure path: log the error, then post two UI tasks, a generic issue notice followed
            // by the timeout dialog with a retry button.
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();

                Log.e("ServerUtilities", error.toString());

                _activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // isAdded() guards getString and dialog creation, which need the fragment
                        // to still be attached to its activity.
                        if (isAdded()) {

                            Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();

                        }
                    }
                });


                _activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (isAdded()) {

                            hideProgressDialog();
                            // Setting the flag makes the next refresh check skip one reload, so
                            // the list is not rebuilt while the user decides whether to retry.
                            timeoutflg=1;
                            timeoutDialog().show();

                        }
                    }
                });
                hideProgressDialog();

            }
        }
        );

        queue .add(myReq);

    }

    /**
     * Rebuilds the list from the database; qstr is passed as the filter, and "" is what the load
     * flow uses.
     */
    public void getMovilList(String qstr) {

        ele_nodatas.setVisibility(View.GONE);

        // Clearing first stops repeated calls from appending duplicates, since the same list
        // instance backs every adapter.
        geoarraylist.clear();

        DBHelper dbHelper =  new DBHelper(_activity);
        Cursor cursor = dbHelper.getMovilByClientID(Integer.valueOf(clientid),qstr);

        if (cursor.moveToFirst()) {
            GeozonasMovilProperties mc;


            do {

                // Columns 1 to 3 of each cursor row are passed positionally, so the query's column
                // order must match this constructor.
                mc=new GeozonasMovilProperties(cursor.getInt(1),cursor.getString(2),cursor.getString(3));

                geoarraylist.add(mc);

            } while (cursor.moveToNext());

        }else {
            // With no rows the empty-state view is shown, but an adapter over the empty list is
            // still set below.
            ele_nodatas.setVisibility(View.VISIBLE);

        }
        cursor.close();
        dbHelper.close();

        // A fresh adapter and click listener are attached on each call, replacing the previous
        // ones.
        adapter=new GeozonasClientAdapter(context,_inflater,geoarraylist);

        list .setAdapter(adapter);
        // Click event for single list row

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position indexes geoarraylist, which the OK button in the calendar dialog reads
                // again when pressed.
                showCalendarDialog(_activity,position);



            }
        });

    }

    /**
     * A final field shared by the list refresh, the adapter and the calendar dialog; it is cleared
     * and refilled but never replaced.
     */
    final ArrayList<GeozonasMovilProperties> geoarraylist = new ArrayList<GeozonasMovilProperties>();






    /**
     * Builds the date and time picker for the tapped row; times default to 00:00:00 as the start
     * and 23:59:59 as the end.
     */
    public void showCalendarDialog(final Context context,final int position) {

        final Dialog caldialog = new Dialog(context);
        caldialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View calndialog = inflater.inflate(R.layout.dialog_calendar,
                null, false);
        caldialog.setCanceledOnTouchOutside(false);
        caldialog.setContentView(calndialog);
        caldialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final CalendarView calview=(CalendarView)calndialog.findViewById(R.id.calview);

        // Reaches into the CalendarView's first child's first child, and recolors it only if it
        // turns out to be a TextView.
        final ViewGroup vg = (ViewGroup) calview.getChildAt(0);
        final View v = vg.getChildAt(0);
        if(v instanceof TextView){
            ((TextView)v).setTextColor(Color.parseColor("#4b9cf8"));
        }

        final  Button btnpre=(Button)calndialog.findViewById(R.id.btnpre);
        btnpre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(calview.getDate());
                // GregorianCalendar clamps the day when changing months: from the 31st, stepping
                // to a 30-day month lands on its 30th.
                cal.add(Calendar.MONTH, -1);
                calview.setDate(cal.getTimeInMillis(), true, true);

            }
        });

        final  Button btnnext=(Button)calndialog.findViewById(R.id.btnnext);
        btnnext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(calview.getDate());
                cal.add(Calendar.MONTH, 1);
                calview.setDate(cal.getTimeInMillis(), true, true);
            }
        });

        TextView tvstime = (TextView) calndialog.findViewById(R.id.txt_1);
        tvstime = Utils.getH1Style(context, tvstime);
        tvstime.setTextColor(Color.parseColor("#4b9cf8"));
        TextView tvetime = (TextView)calndialog.findViewById(R.id.txt_2);
        tvetime = Utils.getH1Style(context, tvetime);
        tvetime.setTextColor(Color.parseColor("#4b9cf8"));



        final EditText txthr1=(EditText)calndialog.findViewById(R.id.txthr1);
        final EditText txtmin1=(EditText)calndialog.findViewById(R.id.txtmin1);
        final EditText txtsec1=(EditText)calndialog.findViewById(R.id.txtsec1);
        final EditText txthr2=(EditText)calndialog.findViewById(R.id.txthr2);
        final EditText txtmin2=(EditText)calndialog.findViewById(R.id.txtmin2);
        final EditText txtsec2=(EditText)calndialog.findViewById(R.id.txtsec2);
        txthr1.setTypeface(Utils.getInputStyle(_activity));
        txtmin1.setTypeface(Utils.getInputStyle(_activity));
        txtsec1.setTypeface(Utils.getInputStyle(_activity));
        txthr2.setTypeface(Utils.getInputStyle(_activity));
        txtmin2.setTypeface(Utils.getInputStyle(_activity));
        txtsec2.setTypeface(Utils.getInputStyle(_activity));


        txthr1.setText("00");
        txtmin1.setText("00");
        txtsec1.setText("00");
        txthr2.setText("23");
        txtmin2.setText("59");
        txtsec2.setText("59");


        final Button btnok = (Button) calndialog.findViewById(R.id.btnok);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long date_ = calview.getDate();

                // The date is formatted in the default time zone as day-month-year with dashes,
                // for example "dd-MM-yyyy".
                SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy");
                String strdate = sd.format(date_);

                // Time fields are joined with dashes as typed, with no range check: 8, 30 and 0
                // give "8-30-0", and the defaults give "00-00-00".
                String st_time=txthr1.getText().toString()+"-"+txtmin1.getText().toString()+"-"+txtsec1.getText().toString();
                String end_time=txthr2.getText().toString()+"-"+txtmin2.getText().toString()+"-"+txtsec2.getText().toString();

                int movil_id=geoarraylist.get(position).getMovilID();
                String movil_name=geoarraylist.get(position).getMovilName();
                selectItem(movil_id,movil_name,strdate,st_time,end_time);

                caldialog.hide();
            }
        });

        LinearLayout ll1=(LinearLayout)calndialog.findViewById(R.id.lldialogmain);
        // The "TBB" preference holds a hex color without '#' and drives most of the dialog's
        // styling below.
        String appcolor=Utils.getPreferenceData(_activity, "TBB");
        ll1.setBackgroundColor(Color.parseColor("#"+appcolor));

        //set month name color
        try {
            // Reflection on the platform CalendarView's "mMonthName" field; if it is absent, the
            // exception is only printed and the month label keeps its color.
            final Field monthName = calview.getClass().getDeclaredField("mMonthName");
            monthName.setAccessible(true);
            try {
                ((TextView) monthName.get(calview)).setTextColor(Color.parseColor("#" + appcolor));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        //set select date backgroud color in calendar
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#" + appcolor));
        // setSelectedDateVerticalBar exists only from API 16, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            calview.setSelectedDateVerticalBar(cd);
        }

        tvstime.setTextColor(Color.parseColor("#" + appcolor));
        tvetime.setTextColor(Color.parseColor("#" + appcolor));
        btnok.setTextColor(Color.parseColor("#" + appcolor));
        txthr1.setBackgroundColor(Color.parseColor("#" + appcolor));
        txtmin1.setBackgroundColor(Color.parseColor("#" + appcolor));
        txthr2.setBackgroundColor(Color.parseColor("#" + appcolor));
        txtmin2.setBackgroundColor(Color.parseColor("#" + appcolor));


        // The FA style font maps these single letters to arrow glyphs used as the button labels.
        btnpre.setTypeface(Utils.getFAStyle(_activity));
        btnpre.setTextColor(Color.parseColor("#"+ appcolor));
        btnpre.setText("t");

        btnnext.setTypeface(Utils.getFAStyle(_activity));
        btnnext.setTextColor(Color.parseColor("#"+ appcolor));
        btnnext.setText("s");



        caldialog.show();

    }


    /**
     * Opens the vehicle detail with every value passed as a string argument; the id is converted
     * with String.valueOf.
     */
    private void selectItem(int movil_id, String movilname, String strdate, String st_time, String end_time) {

        Fragment fragment = new GeozonasMovilDetial();

        Bundle args = new Bundle();

        args.putString("movil_id",String.valueOf(movil_id));
        args.putString("movil_name",movilname);
        args.putString("strdate",strdate);
        args.putString("st_time",st_time);
        args.putString("end_time",end_time);

        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        // addToBackStack lets Back return here, and that return recreates this view and reruns the
        // load flow.
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();

    }


    /**
     * Only the newest dialog is referenced, so hideProgressDialog can dismiss only the one shown
     * last.
     */
    public void showProgressDialog(String dialogtext){
        if(dialog != null) {
            dialog = null;
        }
        dialog=ProgressDialog.show(_activity, null, dialogtext);
    }


    /**
     * The null check covers calls made before any dialog was shown; the reference is kept, so
     * later calls dismiss the same dialog again.
     */
    public void hideProgressDialog(){
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dialogs are dismissed on pause so they do not stay attached to a window that is going
        // away.
        hideProgressDialog();
        if(timeoutdialog != null) {
            timeoutdialog.dismiss();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu=menu;
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must contain abbtnsearch with a LinearLayout action view holding
        // R.id.search_view, or this throws.
        LinearLayout mySearch = (LinearLayout) menu.findItem(R.id.abbtnsearch).getActionView();
        search_view = (SearchView) mySearch.findViewById(R.id.search_view);
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {


                InputMethodManager inputManager = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(search_view.getWindowToken(), 0);

                // Filtering runs only on submit; onQueryTextChange returns false, so typing alone
                // does not change the list.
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
     * Each call builds a new dialog after dismissing any earlier one, so at most one timeout
     * dialog is referenced at a time.
     */
    public Dialog timeoutDialog() {

		/* if a timeout dialog already exists, close it. */
        if (timeoutdialog != null) {

            timeoutdialog.dismiss();
            timeoutdialog = null;
        }

		/* create timeout dialog */
        timeoutdialog = new Dialog(_activity);

        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View timeoutDialog = inflater.inflate(R.layout.dialog_timeout,
                null, false);
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(timeoutDialog);
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


		/* title of dialog */
        TextView txtTitle=(TextView)timeoutdialog.findViewById(R.id.txt_dialog_title);
        txtTitle = Utils.getH1Style(_activity,txtTitle);
        txtTitle.setTextColor(Color.parseColor("#ffffff"));
        txtTitle.setText(getString(R.string.Notification_Text));


		/* message in dialog */
        TextView txtMsg=(TextView)timeoutdialog.findViewById(R.id.txt_dialog_message);
        txtMsg = Utils.getBodyStyle(_activity,txtMsg);
        txtMsg.setTextColor(Color.parseColor("#555555"));
        txtMsg.setText(getString(R.string.Low_Internet));

        final Button btnok = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                timeoutdialog.dismiss();
                // Retry reruns the whole load flow, including the connectivity check and a new
                // progress dialog.
                getClientMovil();

            }
        });

        LinearLayout ll1=(LinearLayout)timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout ll2=(LinearLayout)timeoutdialog.findViewById(R.id.lldialogtitle);
        // The same "TBB" color styles the dialog body, the title bar and the retry button.
        String appcolor= Utils.getPreferenceData(_activity, "TBB");
        ll1.setBackgroundColor(Color.parseColor("#"+appcolor));
        ll2.setBackgroundColor(Color.parseColor("#"+appcolor));
        btnok.setBackgroundColor(Color.parseColor("#"+appcolor));


		/* return the timeout dialog */
        return timeoutdialog;

    }

    }
