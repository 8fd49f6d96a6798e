/*
 * Shows one vehicle's geozone report, one list row per entry, for a date and time range.
 * onCreateView reads the range and vehicle from the arguments and styles the header. It then calls
 * getGeozonasMovilDetails, which starts a background thread that calls saveGEOzonasMovilData. That
 * request replaces the stored report rows with the server's array, and getsaveGEOzonasMovilList
 * reads them back into geonarrlist for the ListView. On a request error, timeoutflg and a timeout
 * dialog let the user rerun the same load, and onPause dismisses any open dialogs.
 */
package co.ixvolin.reportes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class GeozonasMovilDetial extends Fragment
{
	Activity _activity;
	LayoutInflater _inflater;
	ViewGroup _container;
	Bundle _savedInstanceState;
	Context context;
	ProgressDialog dialog;
	LinearLayout mainll;
	public Menu _topmenu;

	String movil_id, movil_name, strdate, st_time, end_time;
	ListView list;

	GeoMovilReportAdapter adapter;
	/**
	 * Cleared only in onCreateView before the first load; getsaveGEOzonasMovilList appends each
	 * stored row to it and hands the same list to the adapter.
	 */
	final ArrayList<GeoMovilReportProperty> geonarrlist = new ArrayList<GeoMovilReportProperty>();

	RelativeLayout ele_nodatas;

	/**
	 * 0 while a load may fill the list, 1 once the error path has shown the timeout dialog; the
	 * three comments below describe when it is set and cleared.
	 */
	int timeoutflg = 0;
	Dialog timeoutdialog;
	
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
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;

		// Expects the caller to have set an arguments Bundle carrying these five strings; they
		// feed both the header and the request URL.
		movil_id = getArguments().getString("movil_id");
		movil_name = getArguments().getString("movil_name");
		strdate = getArguments().getString("strdate");

		st_time = getArguments().getString("st_time");
		end_time = getArguments().getString("end_time");

        mainll = (LinearLayout) inflater.inflate(R.layout.fragment_geozonas_movil, container, false);
		// The application context is used for the Volley queue and the adapter, while dialogs and
		// DBHelper get the activity.
		context = _activity.getApplicationContext();

    	ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
		TextView txtnodata = (TextView) mainll.findViewById(R.id.txtnodata);
		Utils.getFontStyle(_activity, txtnodata);

		ele_nodatas.setVisibility(View.GONE);

		//movil name
        RelativeLayout mobile_layout = (RelativeLayout) mainll.findViewById(R.id.rlmovil);
		mobile_layout.setBackgroundColor(Color.parseColor("#"+ ConstantData.BG_Title));

        TextView img_mobile = (TextView) mainll.findViewById(R.id.imgmovil);
		img_mobile = Utils.getIconFont(_activity, img_mobile);
		img_mobile.setText(movil_name);
		img_mobile.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));
		img_mobile.setText("k");

        TextView lblmovilitle = (TextView) mainll.findViewById(R.id.lblmovilitle);
		Utils.getH1Style(_activity, lblmovilitle).setText(movil_name);

        list = (ListView) mainll.findViewById(R.id.geolist);

		//get data
		geonarrlist.clear();
        getGeozonasMovilDetails();
        
		return mainll;
	}

    public void getGeozonasMovilDetails()
    {
    	showProgressDialog(_activity.getString(R.string.Please_Wait));
    	// A new load (also the timeout dialog's retry) clears the flag, so its answer is shown.
    	timeoutflg = 0;
        try
    	{
    		// Only a connected device starts the request; otherwise the progress dialog is closed
    		// at once and a no-internet notice is shown instead.
    		if(new NetworkConnection(_activity).isConnectingToInternet())
    		{
    			Runnable GeoMDetailsRun = new Runnable() 
    			{
        			@Override
        			public void run() 
        			{
        				saveGEOzonasMovilData();
                        hideProgressDialog();
        			}
        		};
        		// Volley delivers its listeners on the main thread, so the response handling below
        		// can touch views even though the request is queued from this thread.
        		new Thread(GeoMDetailsRun).start();
    		}
        	else
        	{
        		hideProgressDialog();
        		Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
			}
    	}
        catch(Exception e)
    	{
    		hideProgressDialog();
    	}
    }
    public void saveGEOzonasMovilData()
	{
		// The same date is used for both the start and the end; with movil_id "7", strdate D,
		// st_time S and end_time E the URL is Permanecer_URL + "7/D/S/D/E".
		String url = WebServices.Permanecer_URL + movil_id + "/" + strdate + "/" + st_time + "/" + strdate + "/" + end_time;

		// A new request queue is created for every load.
		RequestQueue requestQueue = Volley.newRequestQueue(context);
		Request request = new StringRequest(Request.Method.GET, url,
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					DBHelper mydb = new DBHelper(_activity);
					// Stored rows are wiped before parsing, so the table only ever holds the rows
					// of the latest response; a failed parse leaves it empty.
					mydb.deleteGeozonasMovilReport();

					try
					{
						JSONObject obj = new JSONObject(response);
						// The key is read exactly as the server sends it; getBoolean or getString
						// throws JSONException when a key is missing, which lands in the catch
						// below.
						boolean success = obj.getBoolean("sucess");
						String message = obj.getString("message");

						if(success)
						{
							JSONArray dataObj = obj.getJSONArray("response");
							for (int i = 0; i < dataObj.length(); i++)
							{
								JSONObject eleObj = dataObj.getJSONObject(i);
								// Each array element becomes one row tagged with this movil_id;
								// all four fields are read as strings, and a missing key stops the
								// loop at that element.
								mydb.saveGeozonasMovilReport(movil_id,
										eleObj.getString("NombreGeozona"),
										eleObj.getString("FHEntrada"),
										eleObj.getString("FHSalida"),
										eleObj.getString("Segundos"));
							}

							hideProgressDialog();

							// the list is only shown when no timeout was reported for this load
							if (timeoutflg == 0)
								getsaveGEOzonasMovilList();

							timeoutflg = 0;
						}
						else
						{
							Utils.showDialog(_activity, getString(R.string.Notification_Text), message).show();
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// The two runnables run in order on the UI thread: first the technical-issue
					// notice, then the timeout dialog shown over it. isAdded keeps getString from
					// running on a detached fragment.
					Log.e("ServerUtilities", error.toString());

					_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (isAdded())
							{
								Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
							}
						}
					});

					_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (isAdded())
							{
								hideProgressDialog();

								// Marks the load as timed out; the retry's load clears it again
								// before its answer is checked.
								timeoutflg = 1;
								timeoutDialog().show();
							}
						}
					});

					hideProgressDialog();
				}
			});

		requestQueue.add(request);
	}

	public void getsaveGEOzonasMovilList()
    {
    	ele_nodatas.setVisibility(View.GONE);

    	ele_nodatas.setVisibility(View.GONE);
		DBHelper mydb = new DBHelper(_activity);
		// Columns 1 to 4 of each row feed GeoMovilReportProperty, and column 0 is not read. An
		// empty cursor shows the no-data view, but the adapter is still attached.
		Cursor c = mydb.getGeozonasMReport();

		if(c.moveToFirst())
		{
			do
			{
				GeoMovilReportProperty GeosProperties = new GeoMovilReportProperty(c.getString(1), c.getString(2),
						                                                           c.getString(3), c.getString(4));
				geonarrlist.add(GeosProperties);

			} while(c.moveToNext());
		}
		else
			ele_nodatas.setVisibility(View.VISIBLE);
    		
    	adapter = new GeoMovilReportAdapter(context, _activity, _inflater, geonarrlist);
        list.setAdapter(adapter);
        list.setDividerHeight(1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{

			}
		});
    }
    /**
     * Keeps the new dialog in the dialog field so hideProgressDialog can dismiss it later.
     */
    public void showProgressDialog(String message)
	{
		if(dialog != null)
			dialog = null;
		
		dialog = ProgressDialog.show(_activity, null,message);
	}
	/**
	 * Does nothing until a progress dialog has been shown once.
	 */
	public void hideProgressDialog()
	{
		if(dialog != null)
			dialog.dismiss();
	}
	/**
	 * Resets the shared Geozonas_Movil value and closes both dialogs so neither stays on screen
	 * once the fragment pauses.
	 */
	@Override
	public void onPause()
	{
		ConstantData.Geozonas_Movil = 0;
		
		super.onPause();
		
		hideProgressDialog();
		if(timeoutdialog != null)
			timeoutdialog.dismiss();		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		// The search action is hidden on this screen; the menu itself is kept in _topmenu.
		MenuItem itemsearch = menu.findItem(R.id.abbtnsearch);
        itemsearch.setVisible(false);
	}
	/**
	 * Rebuilds the dialog on each call after dismissing any earlier one, so at most one timeout
	 * dialog is referenced. Tapping outside does not close it; only its button does.
	 */
	public Dialog timeoutDialog()
	{
		if(timeoutdialog != null)
		{
			timeoutdialog.dismiss();
			timeoutdialog = null;
		}
		
		timeoutdialog = new Dialog(_activity);
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
        LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View veiw = inflater.inflate(R.layout.dialog_timeout, null, false);
        
        timeoutdialog.setCanceledOnTouchOutside (false);
        timeoutdialog.setContentView(veiw);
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
	    btn_yes.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
    			timeoutdialog.dismiss();
    			// Reruns the whole load with the same arguments, and that load clears timeoutflg
    			// before its answer is checked.
    			getGeozonasMovilDetails();
        	}
        });
	    //SetColor
	    LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
		LinearLayout lldialogtitile = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
		// The stored colour is a hex string without '#'; Color.parseColor throws
		// IllegalArgumentException if the value is not valid hex.
		String TBB = Utils.getPreferenceData(_activity, "TBB");
		lldialogmain.setBackgroundColor(Color.parseColor("#" + TBB));
		lldialogtitile.setBackgroundColor(Color.parseColor("#" + TBB));
		btn_yes.setBackgroundColor(Color.parseColor("#" + TBB));	    
	    
		return timeoutdialog;
	}
}
