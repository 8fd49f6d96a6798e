/*
 * Shows the stored alarms of one movil in a list and refreshes them from a web service each time
 * the view is created. onCreateView reads the arguments and styles the header. getMovilDetails
 * then checks connectivity and starts a thread that sends a Volley GET built in saveMovilData. On
 * success the callback replaces the rows kept by DBHelper and calls getAlarmasDetail, which reads
 * them back into amdp and binds a new AlarmasMovilAdapter. A progress dialog covers the request, a
 * failure opens a retry dialog that repeats the whole load, and timeoutflg, dialog and
 * timeoutdialog are shared between these callbacks and the lifecycle methods.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class  AlarmasMovilDetail extends Fragment {
	LinearLayout mainll;
	String clientid,movil_id,movil_name;
	Bundle _savedInstanceState;
	LayoutInflater _inflater;
	ViewGroup _container;
	/**
	 * Set in onAttach. The dialogs, preference reads and DBHelper instances in this fragment are
	 * built with it, so they work only after attachment.
	 */
	Activity _activity;
	public Menu _topmenu;
	ProgressDialog dialog;
	/**
	 * Application context taken in onCreateView. The Volley queue and the row adapter receive this
	 * rather than the activity.
	 */
	Context context;
	RelativeLayout ele_nodatas;
	AlarmasMovilAdapter adapter;
	Dialog timeoutdialog;
	ListView alarmasmovillist;
	/**
	 * The adapter holds this same list; getAlarmasDetail clears and refills it.
	 */
	final ArrayList<AlarmasMovilDtlProperties> amdp = new ArrayList<AlarmasMovilDtlProperties>();
	/**
	 * Set to 1 by the error callback and cleared by the timeout dialog's retry, so only a late
	 * answer to the failed request skips building the list.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflater is kept because getAlarmasDetail, which runs later from the network
		// callback, passes it to the adapter. The arguments read next must hold clientid, movil_id
		// and movil_name, and a fragment created without arguments fails here.
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;
		
		/** Get Data from Previous Screen **/
		Bundle data = getArguments();
		//** Get the Client ID **/
		clientid = data.getString("clientid");
		//** Get the movil id **/
		movil_id = data.getString("movil_id");
		//** Get the movil name **/
		movil_name = data.getString("movil_name");
		
		
		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_alarmas_movil, container, false);
		context = _activity.getApplicationContext();
		
		ele_nodatas = (RelativeLayout)mainll.findViewById(R.id.ele_nodatas);
		TextView txtnodata = (TextView)mainll.findViewById(R.id.txtnodata);
		txtnodata = Utils.getFontStyle(_activity, txtnodata);
		// The empty-state panel starts hidden. Only getAlarmasDetail shows it, when the database
		// returns no rows.
		ele_nodatas.setVisibility(View.GONE);
		// Header
		RelativeLayout rlmovil = (RelativeLayout) mainll.findViewById(R.id.rlmovil); 
		rlmovil.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
		TextView txtmovil = (TextView) mainll.findViewById(R.id.imgmovil);
		txtmovil = Utils.getIconFont(_activity, txtmovil);
		txtmovil.setText(movil_name);
		txtmovil.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
		txtmovil.setText("k");
		TextView lblmovilname = (TextView) mainll.findViewById(R.id.lblmovilitle);
		lblmovilname = Utils.getH1Style(_activity, lblmovilname);
		lblmovilname.setText(movil_name);
		
		alarmasmovillist = (ListView) mainll.findViewById(R.id.alarmasmovillist);
		// The load starts on every view creation, so coming back to this screen fetches from the
		// server again.
		getMovilDetails();
		
		return mainll;
	} 
	
	/** Check the connection and load the alarms of the selected movil **/
	public void getMovilDetails() {
		// The progress dialog opens before the connectivity check, so each branch must close it.
		// The offline branch and the catch hide it directly, while the online branch leaves that
		// to the Volley callbacks.
		showProgressDialog(getString(R.string.Please_Wait));
		try {
			NetworkConnection connection = new NetworkConnection(_activity);
			Boolean cdStatus = connection.isConnectingToInternet();
			if (cdStatus) {
				// The thread only builds and enqueues the request. Volley delivers its callbacks
				// on the main thread, which is why they can touch views directly.
				Thread t1 = new Thread(new Runnable() {
					@Override
					public void run() {
						saveMovilData();
					}
				});
				t1.start();
			} else {
				hideProgressDialog();
				Utils.showDialog(_activity,getString(R.string.Notification_Text),getString(R.string.No_Internet)).show();
			}
		} catch (Exception e) {
			hideProgressDialog();
		}
	}
	
	/** Get the movil alarms from the server and save them in the local database **/
	public void saveMovilData() {
		// The URL is the base plus codUser, clientid and movil_id joined by '/'. For example,
		// codUser u1, clientid 7 and movil_id 12 give Alarmas_URL + "u1/7/12".
		String url = WebServices.Alarmas_URL + Utils.getPreferenceData(_activity, "codUser");
    	url = url + "/" + clientid;
    	url = url + "/" + movil_id;
		// A new queue is made for each load and stopped in whichever callback runs, so no queue
		// outlives its single request.
		final RequestQueue queue = Volley.newRequestQueue(context);
    	StringRequest movilrequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
    	    @Override
    	    public void onResponse(String response) {
    	        queue.stop();
    	        try {
    	        	//** Create DB object and delete the stored alarms **/
					final DBHelper dbobj = new DBHelper(_activity);  
					// Stored rows are removed before the answer is parsed. A reply with sucess
					// false, or one that throws JSONException, therefore leaves the table empty
					// while the list on screen is not rebuilt.
					dbobj.deleteAlarmasVehiculo();
						
					JSONObject jobj = new JSONObject(response);
					Boolean sucess = jobj.getBoolean("sucess");
					String msg = jobj.getString("message");
					if(sucess){
						 JSONArray jsonArray = jobj.getJSONArray("response");        
				         // Each array element becomes one stored row tied to movil_id. getString
				         // throws for a missing key, which leaves the loop through the
				         // JSONException branch with only the earlier elements saved.
				         for(int i = 0; i < jsonArray.length(); i++){   
				             JSONObject jsonObject = jsonArray.getJSONObject(i);
				             dbobj.saveAlarmasVehiculo(movil_id,jsonObject.getString("Info"),
				            		 jsonObject.getString("Data"),jsonObject.getString("lat"),
									 jsonObject.getString("lon"),jsonObject.getString("NE"),
									 jsonObject.getString("FHE"),jsonObject.getString("FHS"));
				         }
				         
				         hideProgressDialog();
				         if(timeoutflg == 0){
				        	 /** Get the alarm details from Database and Place in an Adapter **/
				        	 getAlarmasDetail();
						 }
						 // The flag is also cleared after each successful reply, so the next load
						 // builds the list again.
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
				queue.stop();
				Log.e("AlarmasmovilDetail",error.toString());	
				// The dialog is shown only while the fragment is still added, because
				// timeoutDialog and getString need an attached activity.
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded()) {
							hideProgressDialog();
							timeoutflg = 1;
							timeoutDialog().show();
						}
					}
				});
				hideProgressDialog();
    	    }
    	});
    	queue.add(movilrequest);
	}
	
	/**
	 * Rebuilds amdp from the database and binds a new adapter on every call. An empty cursor shows
	 * the no-data panel but still binds an adapter over the empty list.
	 */
	public void getAlarmasDetail(){
		ele_nodatas.setVisibility(View.GONE);
		amdp.clear();
		DBHelper dbobj = new DBHelper(_activity); 		
		Cursor cursor = dbobj.getAlarmasMReport();
		// Cursor columns 1 to 7 map in order to info, data, lat, lon, ne, fhs and fhe. Column 0 is
		// not read.
		if (cursor.moveToFirst()) {
            do{
            	/** Add all the alarms to a Array List **/
	    		final AlarmasMovilDtlProperties properties = new AlarmasMovilDtlProperties(cursor.getString(1),cursor.getString(2),cursor.getDouble(3),
	    				                                                                   cursor.getDouble(4),cursor.getString(5),cursor.getString(6),
	    				                                                                   cursor.getString(7));
	    		amdp.add(properties);
	    	} while (cursor.moveToNext());
        }else {
        	ele_nodatas.setVisibility(View.VISIBLE);
        }
		// The cursor and helper are closed once the rows are copied, since amdp holds plain
		// objects from here on.
		cursor.close();
		dbobj.close();
		
		adapter = new AlarmasMovilAdapter(context,_inflater,amdp);
		alarmasmovillist.setAdapter(adapter);
		alarmasmovillist.setDividerHeight(1);
		alarmasmovillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position,long id) {
			}
        });
	}
	
	/** Method to Call Progress Dialog **/
	public void showProgressDialog(String msg) {
		// Each call opens a new ProgressDialog and keeps only that one in dialog, and that is the
		// one hideProgressDialog dismisses.
		if (dialog != null) {
			dialog = null;
		}
		dialog = ProgressDialog.show(_activity, null, msg);
	}
	
	/** Method to Hide Progress Dialog **/
	public void hideProgressDialog() {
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
		// On pause, the shared ConstantData flag is reset and both the progress and timeout
		// dialogs are dismissed, so neither stays over whatever is shown next.
		ConstantData.Alarmas_Movil = 0;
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
		// The host menu's search action is hidden while this screen is shown.
		menu.findItem(R.id.abbtnsearch).setVisible(false);
	}
	
	/** Popup Dialog for timeout **/
	public Dialog timeoutDialog(){
		// Any earlier timeout dialog is dismissed and replaced, so repeated failures show one
		// dialog at a time.
		if(timeoutdialog != null){
			timeoutdialog.dismiss();
			timeoutdialog = null;
		}
		timeoutdialog = new Dialog(_activity);
		// remove the dialog's title. 
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// inflate view
		LayoutInflater inflater =  (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup viewGroup = null;
		View layout = inflater.inflate(R.layout.dialog_timeout, viewGroup,false);
		// Touching outside the dialog does not close it; the yes button dismisses it.
		timeoutdialog.setCanceledOnTouchOutside(false);
		// set the custom dialog layout
		timeoutdialog.setContentView(layout);
		//make the background transparent
		timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView txt_title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
		txt_title = Utils.getH1Style(_activity, txt_title);
		txt_title.setTextColor(Color.parseColor("#ffffff"));
		txt_title.setText(getString(R.string.Notification_Text));
		TextView txt_message = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
		txt_message = Utils.getBodyStyle(_activity, txt_message);
		txt_message.setTextColor(Color.parseColor("#555555"));
		txt_message.setText(getString(R.string.Low_Internet));
		final Button yes_button = (Button) timeoutdialog.findViewById(R.id.btn_yes);
		// Retry clears timeoutflg before restarting the full load, which repeats the connectivity
		// check and opens a new progress dialog.
		yes_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeoutdialog.dismiss();	
				timeoutflg = 0;
				getMovilDetails();
			}
		});
		LinearLayout lldialogmain = (LinearLayout)timeoutdialog.findViewById(R.id.lldialogmain);
		LinearLayout lldialogtitle = (LinearLayout)timeoutdialog.findViewById(R.id.lldialogtitle);
		// The dialog panels and the button share the TBB preference color, prefixed with '#' like
		// the row colors.
		String clrcntrl = Utils.getPreferenceData(_activity, "TBB");
		lldialogmain.setBackgroundColor(Color.parseColor("#"+clrcntrl));
		lldialogtitle.setBackgroundColor(Color.parseColor("#"+clrcntrl));
		yes_button.setBackgroundColor(Color.parseColor("#"+clrcntrl));
		return timeoutdialog;
	}
}
