/*
 * Shows the vehicles of one client, given by the "clientid" and "clientname" arguments, and opens
 * a history view for the one the user picks. On creation getClientMovil checks connectivity and
 * starts saveMovils, which fetches the client's vehicles with Volley, replaces the rows stored
 * through DBHelper and then calls getMovilList to read them back into histarraylist and the list.
 * Tapping a row opens showCalendarDialog for a date and a time range, and its OK button passes
 * them to selectItem, which swaps in a map fragment. A failed request shows the timeout dialog,
 * whose retry runs the whole chain again.
 */
package co.ixvolin.historicos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricosClientDetail extends Fragment {
    private static Date DateHistoric = new Date();
    /**
     * Application context taken in onCreateView; it backs the Volley queue and the row adapter,
     * while dialogs, pickers and DBHelper use _activity.
     */
    Context context;
    /**
     * Set in onAttach, which runs before onCreateView, where it is first needed.
     */
    Activity _activity;
    ViewGroup _container;
    LayoutInflater _inflater;
    Bundle _savedInstanceState;
    public Menu _topmenu;
    ProgressBar progressBar;
    SearchView search_view;
    RelativeLayout ele_nodatas;
    String clientid, clientname;
    Dialog timeoutdialog;
    ListView list;
    HistoricosClientAdpater adapter;
    ProgressDialog dialog;
    int timeoutflg = 0;
    /**
     * Backing list for the adapter, kept for the fragment's life: getMovilList clears and refills
     * it, and the OK button of showCalendarDialog looks up the picked vehicle in it by position.
     */
    final ArrayList<HistoricosMovilProperties> histarraylist = new ArrayList<>();
    ConstraintLayout mainll;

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
        // Without this onCreateOptionsMenu is not called and the search field never gets its
        // listener.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;

        // The caller must set both keys; with no arguments bundle getArguments returns null and
        // this line throws, and clientid must parse as an integer for saveMovils and getMovilList.
        clientid = getArguments().getString("clientid");
        clientname = getArguments().getString("clientname");
        mainll = (ConstraintLayout) inflater.inflate(R.layout.fragment_hist_client, container, false);
        context = _activity.getApplicationContext();
        ele_nodatas = mainll.findViewById(R.id.ele_nodatas);
        TextView txtnodata = mainll.findViewById(R.id.txtnodata);
        progressBar = mainll.findViewById(R.id.progressBar_hist_client);
        Utils.getFontStyle(_activity, txtnodata);
        ele_nodatas.setVisibility(View.GONE);
        RelativeLayout rlayout = mainll.findViewById(R.id.rlclient);
        // The colours in ConstantData are hex strings stored without '#'.
        rlayout.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

        TextView clientimg = mainll.findViewById(R.id.clientimg);
        clientimg = Utils.getIconFont(_activity, clientimg);
        clientimg.setText("l");
        clientimg.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));

        TextView clienttitle = mainll.findViewById(R.id.lblclientitle);
        clienttitle = Utils.getH1Style(_activity, clienttitle);
        clienttitle.setText(clientname);

        list = mainll.findViewById(R.id.histlist);
        // This listener only shows the progress bar; the first getMovilList call replaces it with
        // one that opens showCalendarDialog.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // Loading starts straight away, so the list stays empty until the request answers or
        // fails.
        getClientMovil();
        return mainll;
    }

    public void getClientMovil() {
        // Shown before the connectivity check; each branch below that does not start the request
        // hides it again, and the request's callbacks hide it otherwise.
        showProgressDialog(_activity.getString(R.string.Please_Wait));
        try {
            Boolean ret = new NetworkConnection(_activity).isConnectingToInternet();
            if (ret) {
                // The request is queued from a worker thread; Volley delivers the listeners in
                // saveMovils on the main thread, where they touch views.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Both branches call saveMovils; the else branch first sets
                        // ConstantData.Historicos_Movil to 1, so it is 1 after either.
                        if(ConstantData.Historicos_Movil==1) {
                            saveMovils();
                        } else {
                            ConstantData.Historicos_Movil=1;
                            saveMovils();
                        }
                    }
                });
                t.start();

            } else {
                hideProgressDialog();
                Dialog alert = Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet));
                alert.show();
            }
        }catch(Exception ex){
            hideProgressDialog();
        }
    }

    public void saveMovils() {
        // Example: clientid "12" and a "CodUserInc" preference of "7" give Vehicle_List_URL
        // followed by "12/7".
        String MovilAll = WebServices.Vehicle_List_URL + clientid;
        String uri = MovilAll + "/" + Utils.getPreferenceData(_activity, "CodUserInc");
        // A new queue per call; each listener stops it once its single request has been answered,
        // so no queue outlives its request.
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest sr = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                DBHelper handler = new DBHelper(_activity);
                JSONObject reader;
                try {
                    reader = new JSONObject(response);
                    // getBoolean and getString throw JSONException if the key is absent. The catch
                    // below logs it and hides the progress dialog.
                    boolean Status = reader.getBoolean("sucess");
                    String message = reader.getString("message");

                    if (Status) {
                        JSONArray movil_list_array = reader.getJSONArray("response");
                        // Stored vehicles are replaced only by a successful response; "sucess"
                        // false, or a response that fails to parse, keeps them.
                        handler.deleteClientMovil();
                        for (int i = 0; i < movil_list_array.length(); i++) {
                            JSONObject jsonmovil = movil_list_array.getJSONObject(i);
                            // Each element must carry ID as an int and Pl, NI, FhE, Col and Info
                            // as strings; a missing key throws JSONException after the delete,
                            // which leaves only the rows saved before it and skips the list
                            // refresh.
                            handler.saveClientMovil(Integer.valueOf(clientid)
                                    , jsonmovil.getInt("ID")
                                    , jsonmovil.getString("Pl")
                                    , jsonmovil.getString("NI")
                                    , jsonmovil.getString("FhE")
                                    , jsonmovil.getString("Col")
                                    , jsonmovil.getString("Info"));
                        }
                        hideProgressDialog();
                        // timeoutflg is 1 while the timeout dialog waits; its retry clears it,
                        // so only a late answer to the failed request skips the refresh.
                        if (timeoutflg == 0) {
                            getMovilList("");
                        }
                        timeoutflg = 0;
                    } else {
                        // The stored vehicles are listed again.
                        hideProgressDialog();
                        getMovilList("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.e("VMSlideMenuActivity", error.toString());
                // Two posted runnables: the first shows a general error dialog, the second hides
                // the progress dialog and shows the retry dialog. isAdded skips both when the
                // fragment has been detached meanwhile, since getString and the dialogs need an
                // attached fragment.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            Dialog alert = Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue));
                            alert.show();
                        }
                    }
                });
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            hideProgressDialog();
                            // Set until the timeout dialog's retry (see onResponse).
                            timeoutflg = 1;
                            timeoutDialog().show();
                        }
                    }
                });

                // Also hidden at once, before the posted runnables get to run.
                hideProgressDialog();
            }
        });
        queue.add(sr);
    }

    public void getMovilList(String vname) {
        // Hidden first and shown again only if the query returns no rows.
        ele_nodatas.setVisibility(View.GONE);
        histarraylist.clear();

        DBHelper hadnler = new DBHelper(_activity);
        // vname filters the client's stored vehicles: saveMovils passes "" after a refresh and the
        // search box passes the submitted query, and the matching itself is left to DBHelper.
        Cursor res = hadnler.getMovilByClientID(Integer.valueOf(clientid), vname);
        if (res.moveToFirst()) {
            do {
                // Columns 1, 2 and 3 of the cursor are read as the vehicle id, name and NI, in
                // that order; the adapter shows the last two.
                HistoricosMovilProperties mp = new HistoricosMovilProperties(res.getInt(1),
                        res.getString(2),
                        res.getString(3));
                histarraylist.add(mp);
            } while (res.moveToNext());
        } else {
            ele_nodatas.setVisibility(View.VISIBLE);
        }
        res.close();
        hadnler.close();

        // A new adapter over the same list is set on each call, so the rows always match
        // histarraylist as just rebuilt.
        adapter = new HistoricosClientAdpater(context, _inflater, histarraylist);
        list.setAdapter(adapter);

        // Replaces the listener set in onCreateView; position indexes histarraylist, which holds
        // the rows just shown.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                showCalendarDialog(_activity,position);
            }
        });
    }

    private void showDatePickerDialog(final EditText dt) {
        DialogFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is zero-based, hence the +1; day 5 in month index 0 gives
                // "05-01-" followed by the year.
                String useDay = StringUtils.leftPad(String.valueOf(day), 2, "0");
                String useMonth = StringUtils.leftPad(String.valueOf(month + 1), 2, "0");
                String useYear = String.valueOf(year);
                String selectedDate = useDay + "-" + useMonth + "-" + useYear;
                dt.setText(selectedDate);
            }
        });
        // Shown through the activity's framework FragmentManager, since the picker fragments
        // extend android.app.DialogFragment rather than the support class this fragment uses.
        newFragment.show(_activity.getFragmentManager(), "datePicker");
    }

    private void showTimePickerDialog(final EditText tt, int defaultHours, int defaultMinutes) {
        DialogFragment timeFragment = TimePickerFragment.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Zero-padded 24-hour time: hour 9 and minute 5 give "09:05".
                String useHour = StringUtils.leftPad(String.valueOf(selectedHour), 2, "0");
                String useMinute = StringUtils.leftPad(String.valueOf(selectedMinute), 2, "0");
                String selectedTime = useHour + ":" + useMinute;
                tt.setText(selectedTime);
            }
        }, defaultHours, defaultMinutes);
        timeFragment.show(_activity.getFragmentManager(), "timePicker");
    }

    /**
     * Static nested, so the framework can create it without an outer instance; newInstance sets
     * the listener before the dialog is shown.
     */
    public static class DatePickerFragment extends DialogFragment {
        private DatePickerDialog.OnDateSetListener listener;

        public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setListener(listener);
            return fragment;
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }
    }

    public static class TimePickerFragment extends DialogFragment {

        private TimePickerDialog.OnTimeSetListener listener;

        /**
         * The defaults travel in the arguments bundle, which onCreateDialog reads back.
         */
        public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener listener, int defaultHour, int defaultMinute) {
            Bundle args = new Bundle();
            args.putInt("hour", defaultHour);
            args.putInt("minute", defaultMinute);
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setArguments(args);
            fragment.setListener(listener);
            return fragment;
        }

        public void setListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            Bundle args = getArguments();
            // newInstance always stores both keys, so the current time is used only if the
            // arguments lack them; the final true below selects a 24-hour picker.
            int hour = args.getInt("hour", c.get(Calendar.HOUR_OF_DAY));
            int minute = args.getInt("minute", c.get(Calendar.MINUTE));
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), listener, hour, minute, true);
        }
    }

    /**
     * position is the tapped row in histarraylist; it is read again only when OK is pressed.
     */
    public void showCalendarDialog(Context context, int position) {
        final Dialog caldialog = new Dialog(context);
        caldialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_datetime_picker, null, false);
        // Touching outside closes the dialog with nothing selected, like the cancel button.
        caldialog.setCanceledOnTouchOutside(true);
        caldialog.setContentView(view);
        caldialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        EditText editTextDate = view.findViewById(R.id.editTextDate);
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker writes its formatted result straight into its field; the fields are
                // read only when OK is pressed.
                showDatePickerDialog((EditText) view.findViewById(R.id.editTextDate));
            }
        });

        EditText editTextTimeStart = view.findViewById(R.id.editTextTimeStart);
        editTextTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start picker opens at 00:00 and the end picker below at 23:59, whatever the
                // field already holds.
                showTimePickerDialog((EditText) view.findViewById(R.id.editTextTimeStart), 0, 0);
            }
        });

        EditText editTextTimeEnd = view.findViewById(R.id.editTextTimeEnd);
        editTextTimeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog((EditText) view.findViewById(R.id.editTextTimeEnd), 23, 59);
            }
        });

        Button cancelButton = view.findViewById(R.id.btn_cancel_datetime_picker);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caldialog.cancel();
            }
        });

        Button okButton = view.findViewById(R.id.btn_ok_datetime_picker);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etdate = view.findViewById(R.id.editTextDate);
                EditText etend = view.findViewById(R.id.editTextTimeEnd);
                EditText etstart = view.findViewById(R.id.editTextTimeStart);
                String strdate = etdate.getText().toString();
                // Colons become dashes; seconds are added once the fields are checked: "17:45"
                // becomes "17-45-59" and "08:30" becomes "08-30-00". The end minute is thus
                // included in full.
                String endtime = etend.getText().toString().replace(':','-');
                String sttime = etstart.getText().toString().replace(':','-');

                // All three fields must be non-empty; the check runs on the dashed strings, so an
                // empty time stays empty and fails it, leaving the dialog open with a toast.
                if(!StringUtils.isAllEmpty(strdate) && !StringUtils.isAllEmpty(sttime) && !StringUtils.isAllEmpty(endtime) ) {
                    // The vehicle id and name come from histarraylist at this moment, not from
                    // when the dialog opened.
                    selectItem(histarraylist.get(position).getMovilID(),histarraylist.get(position).getMovilName(),strdate,sttime + "-00",endtime + "-59");
                    caldialog.hide();
                } else {
                    Toast.makeText(_activity, "Por favor, complete los datos", Toast.LENGTH_SHORT).show();
                }

            }
        });
        caldialog.show();
    }

    private void selectItem(int vmid, String vmpname, String strdate, String sttime, String endtime  ) {
        Fragment fragment = null;
        // A "MapType" preference of exactly "2" picks HistoricosMovilDetail; any other value picks
        // HistoricosMovilDetailOSM, and both receive the same arguments.
        if (Utils.getPreferenceData(_activity, "MapType").equals("2")) {
            fragment = new HistoricosMovilDetail();
        } else {
            fragment = new HistoricosMovilDetailOSM();
        }
        // Insert the fragment by replacing any existing fragment
        Bundle args = new Bundle();
        // Every value is passed as a string; st_time and end_time keep the dashed form with
        // seconds built in showCalendarDialog.
        args.putString("clientid", String.valueOf(clientid));
        args.putString("movil_id", String.valueOf(vmid));
        args.putString("movil_name", vmpname);
        args.putString("strdate", strdate);
        args.putString("st_time", sttime);
        args.putString("end_time", endtime);
        FragmentManager fragmentManager = getFragmentManager();
        fragment.setArguments(args);
        // Added to the back stack, so Back returns to this list; the view is then rebuilt through
        // onCreateView, which fetches the vehicles again.
        fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack("tag").commit();
    }

    /**
     * Creates and shows a new ProgressDialog and keeps it in dialog, where hideProgressDialog
     * finds it.
     */
    public void showProgressDialog(String msg) {
        if (dialog != null) {
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null, msg);
    }

    public void hideProgressDialog() {
        // Does nothing before the first showProgressDialog call.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs belong to the activity window, so they are closed when the fragment pauses;
        // a request still in flight can answer later and refresh the list.
        hideProgressDialog();
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        // The search item comes from the activity's menu; its action view must be a LinearLayout
        // holding R.id.search_view, or the cast or the listener call below fails.
        final MenuItem menu_search = menu.findItem(R.id.abbtnsearch);
        LinearLayout layout = (LinearLayout) menu_search.getActionView();
        search_view = (SearchView) layout.findViewById(R.id.search_view);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
                // Only a submit filters, and it reads the stored rows without a new request;
                // returning false from onQueryTextChange leaves typing to the SearchView.
                getMovilList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    public Dialog timeoutDialog() {
        // Any earlier timeout dialog is closed first, so this method leaves at most one on screen.
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }
        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_timeout, null, false);

        // Touches outside do not close it; the yes button does, and so does onPause.
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(view);
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView dialogtitletxt = timeoutdialog.findViewById(R.id.txt_dialog_title);
        dialogtitletxt = Utils.getH1Style(_activity, dialogtitletxt);
        dialogtitletxt.setTextColor(Color.parseColor("#ffffff"));
        dialogtitletxt.setText(getString(R.string.Notification_Text));

        TextView dialogmsgtxt = timeoutdialog.findViewById(R.id.txt_dialog_message);
        dialogmsgtxt = Utils.getBodyStyle(_activity, dialogmsgtxt);
        dialogmsgtxt.setTextColor(Color.parseColor("#555555"));
        dialogmsgtxt.setText(getString(R.string.Low_Internet));

        Button btnyes = timeoutdialog.findViewById(R.id.btn_yes);
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutdialog.dismiss();
                // Clearing timeoutflg before retrying lets the answer to the new request refresh
                // the list.
                timeoutflg = 0;
                getClientMovil();
            }
        });
        LinearLayout ll = timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout llmsg = timeoutdialog.findViewById(R.id.lldialogtitle);
        // The "TBB" preference holds a hex colour without '#', shared by the dialog body, the
        // title bar and the button.
        String TBB = Utils.getPreferenceData(_activity, "TBB");
        ll.setBackgroundColor(Color.parseColor("#" + TBB));
        llmsg.setBackgroundColor(Color.parseColor("#" + TBB));
        btnyes.setBackgroundColor(Color.parseColor("#" + TBB));
        return timeoutdialog;
    }

    private void cancelDialog() {
    }
}
