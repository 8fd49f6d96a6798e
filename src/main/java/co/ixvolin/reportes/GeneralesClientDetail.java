/*
 * Shows the movil rows of one client, passed in by id and name, after refreshing them from a web
 * service into the local database. onCreateView reads the arguments, styles the header and calls
 * getClientMovil, which shows a progress dialog, checks connectivity and runs saveMovils on a new
 * thread. saveMovils sends one Volley GET. A response whose "sucess" is true replaces the stored
 * rows and calls getMovilList, which reads them back through DBHelper and binds
 * GeneralesClientAdapter. Search submits and the retry button of timeoutDialog reuse getMovilList
 * and getClientMovil, and a tapped row opens GeneralesMovilDetail.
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

public class GeneralesClientDetail extends Fragment{
	
	Activity _activity;
	Context context;
	GeneralesClientAdapter adapter;
	ViewGroup _container;
	Bundle _savedInstanceState;
	LayoutInflater _inflater;
	public Menu _topmenu;
	LinearLayout mainll;
	ListView list;
	SearchView search_view;
	RelativeLayout ele_nodatas;
	/**
	 * Set by showProgressDialog and dismissed by hideProgressDialog, which the loader thread, the
	 * response callbacks and onPause all call.
	 */
	ProgressDialog dialog;
	/**
	 * Final list shared with the adapter and the row click listener; getMovilList empties and
	 * refills it on each call.
	 */
	final ArrayList<GeneralesMovilProperty> genarraylist = new  ArrayList<GeneralesMovilProperty>();
	String clientid,clientname;
	Dialog timeoutdialog;
	/**
	 * getMovilList runs after a successful response only while this is 0; the success path resets
	 * it to 0 afterwards.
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
		 _inflater = inflater;
		 _container = container;
		 _savedInstanceState = savedInstanceState;
		 // Both arguments are required: without a Bundle, getArguments returns null and this line
		 // throws, and clientid must later parse as an int.
		 clientid = getArguments().getString("clientid");
		 clientname = getArguments().getString("clientname");
		 
		 mainll = (LinearLayout)  inflater.inflate(R.layout.fragment_generales_client, container,false);
		 
		 context = _activity.getApplicationContext();
		 
		 ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
		 TextView no_data_txt = (TextView) mainll.findViewById(R.id.txtnodata);
		        Utils.getFontStyle(_activity, no_data_txt);
		 ele_nodatas.setVisibility(View.GONE);
		 
		 RelativeLayout title = (RelativeLayout) mainll.findViewById(R.id.rlclient);
	     	title.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
		 
	     TextView client_img = (TextView) mainll.findViewById(R.id.clientimg); 
	        client_img = Utils.getIconFont(_activity, client_img);
	        client_img.setText("l");
	        client_img.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
	        
	     TextView clientname_txt = (TextView) mainll.findViewById(R.id.lblclientitle);
	          Utils.getH1Style(_activity, clientname_txt).setText(clientname);
	    
	      list = (ListView) mainll.findViewById(R.id.generalelist);
	     
		  // Runs on every view creation, so returning here with Back fetches from the server
		  // again.
		  getClientMovil();
	    return mainll;
	}
	
	public void getClientMovil(){
		showProgressDialog(_activity.getString(R.string.Please_Wait));
		try {
			Boolean isInternetPresent = new NetworkConnection(_activity).isConnectingToInternet();
			// With no connection, the progress dialog is dismissed, a notice is shown, and
			// getMovilList is never called, so the list stays unbound.
			if (isInternetPresent) {
				// The thread only builds and queues the request; Volley makes the network call on
				// its own threads, so this thread ends right afterwards.
				new Thread(new Runnable() {
	                 @Override
	                 public void run() {
	                	 if(ConstantData.Generales_Movil==1){
	                		 saveMovils();
	                	 }else{
	                		 ConstantData.Generales_Movil =1;
	             			 saveMovils();
	                	 }
	                	 // Runs as soon as saveMovils returns, that is once the request is queued,
	                	 // not when its answer arrives.
	                	 hideProgressDialog();
	                 }
	             }).start();
					
	   	     }else{
	   	    	hideProgressDialog();
	       		Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.No_Internet)).show();
	       	}	
		} catch (Exception e) {
			hideProgressDialog();
		}
	}
	
	
	public void saveMovils(){
		
		// For a clientid of "12" and a CodUserInc of "5", the request goes to Vehicle_List_URL
		// followed by "12/5".
		String Vehicle_URL = WebServices.Vehicle_List_URL + clientid;
		String loctrackerurl = Vehicle_URL + "/" + Utils.getPreferenceData(_activity, "CodUserInc");
		
		
        
        // A new queue is created per call, and both callbacks stop it because it only ever carries
        // this one request.
        final RequestQueue queue = Volley.newRequestQueue(context);
          	  StringRequest strreq = new StringRequest(Request.Method.GET,loctrackerurl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								queue.stop();
								DBHelper dbhelper = new DBHelper(_activity);
		    	        		// Stored movil rows are deleted only once "sucess" is true. If the
		    	        		// JSON is malformed or "sucess" is false, they are kept and the
		    	        		// list is not redrawn.
		    	        		try {
		    	        			JSONObject resobj = new JSONObject(response);
						            // getBoolean and getString throw JSONException when "sucess"
						            // or "message" is missing, which reaches the catch before
						            // anything is deleted.
						            boolean SUCCESS_val = resobj.getBoolean("sucess");
						            String msg = resobj.getString("message");
						             if(SUCCESS_val){
						            	 JSONArray jsonResults = resobj.getJSONArray("response");
						            	 dbhelper . deleteClientMovil ();
						            	 // Each element needs ID as an int plus Pl, NI, FhE, Col
						            	 // and Info. A missing key throws midway, after the
						            	 // delete. For example, with three elements and "Info"
						            	 // absent from the third, two rows stay saved and the list
						            	 // is not redrawn.
						            	 for (int i = 0; i < jsonResults.length(); i++) {
											JSONObject jsonObject = jsonResults.getJSONObject(i);
											dbhelper.saveClientMovil(Integer.valueOf(clientid), jsonObject.getInt("ID"), jsonObject.getString("Pl"), jsonObject.getString("NI"), jsonObject.getString("FhE"),
													jsonObject.getString("Col"),jsonObject.getString("Info"));
										}
						            	 hideProgressDialog();
						            	 if(timeoutflg==0){
						            		 // Volley delivers responses on the main thread, so
						            		 // getMovilList can update the views here.
						            		 getMovilList("");
						                 }
						            	timeoutflg =0;  
						             }
		    	        		} catch (JSONException e) {
		    	        			e.printStackTrace();
		    	        		}
							}
						}, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								queue.stop();
								Log.e("GeneralesClientDetail", error.toString());
								// handle the error
								
								  _activity.runOnUiThread(new Runnable() {
		                                @Override
		                                public void run() {
		                                    if (isAdded()) {
		                                    	Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
		                                    }
		                                }
		                            });
								  
								  hideProgressDialog();
							}
						});
		  queue.add(strreq);
		
	}
	
	/**
	 * Reads the client's stored rows through DBHelper.getMovilByClientID with flg as the filter.
	 * Cursor columns 1, 2 and 3 become the id, name and NI of each GeneralesMovilProperty, and
	 * zero rows show the no-data placeholder.
	 */
	public void getMovilList(String flg){
		ele_nodatas.setVisibility(View.GONE);
		genarraylist.clear();
		 
		 DBHelper dbhelper = new DBHelper(_activity);
		 Cursor mcursor = dbhelper.getMovilByClientID(Integer.valueOf(clientid),flg);
		 if(mcursor.moveToFirst()){
			 do{
				 GeneralesMovilProperty generalesmovilproperty = new GeneralesMovilProperty(mcursor.getInt(1), mcursor.getString(2), mcursor.getString(3));
				 genarraylist.add(generalesmovilproperty);
			 }while(mcursor.moveToNext());
		 }else{
			 ele_nodatas.setVisibility(View.VISIBLE);
			  
		 }
		 // Rows are copied before the cursor and helper are closed, and a new adapter and click
		 // listener are installed on every call.
		 mcursor.close();
		 dbhelper.close();
		 adapter = new GeneralesClientAdapter(context,_inflater,genarraylist);
		 list.setAdapter(adapter);
		 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					selectItem(genarraylist.get(position).getMovilID(), genarraylist.get(position).getMovilName());
				}
	        });
	}
	
	private void selectItem(int movilid, String mname) {
		Fragment fragment = null;
		fragment = new GeneralesMovilDetail();
		
		Bundle args = new Bundle();
		// GeneralesMovilDetail receives the id as a string under "movil_id" and the name under
		// "movil_name"; addToBackStack lets Back return to this list.
		args.putString("movil_id", String.valueOf(movilid));
		args.putString("movil_name", mname);
		FragmentManager fm = getFragmentManager();
		fragment.setArguments(args);
		fm.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
	}
	
	public void showProgressDialog(String message) {
		if(dialog!=null){
			dialog = null;
	    }
		
	    // ProgressDialog.show builds and shows a new dialog on each call, and the field then
	    // points to it, so hideProgressDialog dismisses that one.
	    dialog = ProgressDialog.show(_activity, null, message);
	}

	public void hideProgressDialog() {

	    // The null check covers calls made before any dialog was shown.
	    if (dialog != null) {
	    	dialog.dismiss();
	    }
	}
	
	 @Override
	    public void onPause(){
	    	super.onPause();
	    	// Pausing dismisses both dialogs, so neither stays on the activity's window once the
	    	// fragment leaves the screen.
	    	hideProgressDialog();
	    	if(timeoutdialog!=null){
	    		timeoutdialog.dismiss();
	    	}
	    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        
        MenuItem search_Item = menu.findItem(R.id.abbtnsearch);
    	LinearLayout ll_search = (LinearLayout)search_Item.getActionView();
    	
    	search_view = (SearchView)ll_search.findViewById(R.id.search_view);
        
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    		@Override
    		public boolean onQueryTextSubmit(String query) {
    			InputMethodManager  imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
    			imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
    			// Search filters the rows already stored locally and does not contact the server.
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
	 * Builds a fresh retry dialog, dismissing any earlier one, but does not show it; the caller
	 * must call show on the result. Its button dismisses the dialog and runs getClientMovil,
	 * restarting the whole fetch.
	 */
	public Dialog timeoutDialog(){
		if(timeoutdialog!=null){
			timeoutdialog.dismiss();
			timeoutdialog = null;
	    }
		timeoutdialog = new Dialog(_activity);
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      LayoutInflater layoutinflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	      View layout = layoutinflater.inflate(R.layout.dialog_timeout, null,false);
	      // Touching outside does not close it; the button or Back must be used.
	      timeoutdialog.setCanceledOnTouchOutside(false);
	      timeoutdialog.setContentView(layout);
	      
	      // A transparent window background lets the layout's own backgrounds, set from "TBB"
	      // below, define the look.
	      timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	      TextView titletxt = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
		      titletxt = Utils.getH1Style(_activity, titletxt);
		      titletxt.setTextColor(Color.parseColor("#ffffff"));
	          titletxt.setText(getString(R.string.Notification_Text));
	          
	      TextView msgtxt = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
		      msgtxt = Utils.getBodyStyle(_activity, msgtxt);
		      msgtxt.setTextColor(Color.parseColor("#555555"));
	          msgtxt.setText(getString(R.string.Low_Internet));
       
          
          Button btnyes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
          btnyes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeoutdialog.dismiss();
                    getClientMovil();
                }
          });
          
          LinearLayout dialog_body = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
	      LinearLayout dialog_title = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
      	  // The "TBB" preference must be bare hex digits, since "#" is prepended before
      	  // Color.parseColor.
      	  String tbc = Utils.getPreferenceData(_activity,"TBB");
          dialog_body.setBackgroundColor(Color.parseColor("#"+tbc));
          dialog_title.setBackgroundColor(Color.parseColor("#"+tbc));
          btnyes.setBackgroundColor(Color.parseColor("#"+tbc));
          
          
          return timeoutdialog;
	}
}
