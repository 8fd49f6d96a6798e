/*
 * Shows the user's vehicles as rotated, plate-labelled markers on a Google map and refreshes them
 * every 30 seconds around either the device position or a point the user tapped. A Timer calls
 * getNearByVehicle, which runs saveVehicleList on a new thread. Its Volley response replaces the
 * stored vehicle rows through DBHelper, downloads any missing vehicle-type icons, and then has
 * getMapElement redraw every marker from the database. Tapping a marker makes
 * InfoWindowAdapterMarker fetch that vehicle's detail into shared string fields, which fill a
 * reusable popup with buttons that request a location or send commands. The coordinate fields,
 * mcflag, timmerloop and timeoutflg are shared across these callbacks. onResume and onPause start
 * and stop the timer and the connectivity receiver in pairs.
 */
package co.ixvolin.gpsport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ixvolin.database.DBHelper;
import co.ixvolin.includes.IWMImageDownloader;
import co.ixvolin.includes.MapWrapperLayout;
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.OnInfoWindowElemTouchListener;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;
import co.ixvolin.seguimient.SeguimentMovilDetailOSM;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inicio  extends Fragment implements GoogleMap.OnMapClickListener, View.OnTouchListener, OnMapReadyCallback {
	/**
	 * Stays null until onMapReady runs; getMapElement returns early while it is null, so the first
	 * refreshes only store data.
	 */
	GoogleMap                   googleMap;
	Activity                    _activity;
	ViewGroup                   _container;
	LayoutInflater              _inflater;
	Bundle                      _savedInstanceState;
	Context                     context;
	GPSTracker                  gps;
	ProgressDialog              dialog;
	/**
	 * Centre used for the request URL and the camera while mcflag is 0; replaced by the last known
	 * fix, or later by GPSTracker when the my-location button is pressed.
	 */
	double                      latitude      = 4.687883;
	double                      longitude     = -74.060004;
	/**
	 * Point of the user's last map tap; saveVehicleList and getMapElement use it instead of
	 * latitude/longitude while mcflag is 1.
	 */
	double                      mclatitude    = 4.687883;
	double                      mclongitude   = -74.060004;
	LinearLayout 				mainll, drawableview, llmainresult,
								layout_dialog_buttons, llwait;
	/**
	 * Both belong to the off-screen marker_drawable template that getMapElement fills and renders
	 * into one bitmap per vehicle.
	 */
	ImageView                   markericon;
	TextView					markerplaca, noticemessage, txtloading,
								txt0, txt1, txt2, txt3, txt4, txt5;
	Button 						btn_ou,btn_ap, btn_Enc, btn_desp;
	/**
	 * Static, so the inflated layout outlives a fragment instance; onCreateView detaches it from
	 * its old parent before reusing or replacing it.
	 */
	private static View         view;
	/**
	 * Options of the tapped-point marker, kept so getMapElement can re-add the marker after
	 * googleMap.clear() removes it.
	 */
	MarkerOptions               markeropthome;
	Marker                      mapmarkerhome;
	/**
	 * 1 after a map tap selects the tapped point as centre; the my-location button sets it back to
	 * 0, and so does the catch in getNearByVehicle.
	 */
	int                         mcflag        = 0;
	/**
	 * Set to 1 when no location was available at creation; getMapElement then centres on the first
	 * vehicle it draws instead of the device.
	 */
	int                         gpsflag       = 0;
    /**
     * Becomes 1 once any vehicle is drawn or the no-marker dialog has been shown, and is never
     * reset, so that dialog appears at most once per fragment instance.
     */
    int                         alertdialog   = 0;
    /**
     * 0 until getMapElement first finishes the map setup. While it is 0, getNearByVehicle may show
     * the offline dialog; afterwards, setup and camera moves repeat only after a tap.
     */
    int                         timmerloop    = 0;
    
    /**
     * Detail fields of the last tapped vehicle, written by the detail response and read by the
     * popup text, the button visibility rules and the command buttons.
     */
    String                      FdE           = "";
    String                      FdS           = "";
    String                      Lt            = "";
    String                      Lg            = "";
    String                      Vel           = "";
	String                      Std           = "";
	String                      Info          = "";
	String                      Zona          = "";
	String                      Pl            = "";
	String                      NI            = "";
	String                      TV            = "";
    String                      Cond          = "";
	String                      NEv           = "";
	String                      Clnt          = "";
	/**
	 * Unlike the fields above, clearPopupData leaves these unchanged, so they keep the values of
	 * the last vehicle that loaded.
	 */
	String                      Sim           = "";
	String                      Mac           = "";
	/**
	 * Parsed as an int by the command buttons and compared with "1" for button visibility; "1"
	 * selects the Bluetooth command dialog.
	 */
	String                      Bluet         = "";
	boolean ApRem;
	/**
	 * Each wraps one popup button; the popup is drawn inside a map info window, so these listeners
	 * handle the taps on it.
	 */
	private OnInfoWindowElemTouchListener infoButtonListenerOu;
	private OnInfoWindowElemTouchListener infoButtonListenerApg;
	private OnInfoWindowElemTouchListener infoButtonListenerEnc;
	private OnInfoWindowElemTouchListener infoButtonListenerdesp;
	/**
	 * Receives the map and a pixel offset in onMapReady, and the marker and popup view whenever a
	 * popup is filled.
	 */
	MapWrapperLayout            mapWrapperLayout;
	View                        popwindow;
	/**
	 * Refresh timer; non-null means a refresh cycle is running, which startTimmer uses to avoid
	 * starting a second one.
	 */
	Timer                       timer;
	TimerTask                   task;
	Dialog                      timeoutdialog;
	/**
	 * Title of the last tapped marker, which getMapElement sets to the vehicle ID; used in the
	 * detail, command and location URLs and parsed as an int for the button rules.
	 */
	String                      movil_id;
	/**
	 * Message from the location-request response, shown in a dialog; stays empty when the response
	 * cannot be parsed.
	 */
	String                      sbrespmsg;
	public Menu _topmenu;
	/**
	 * Indexed by curMapTypeIndex, so the stored Google_MapType preference must be a number from 0
	 * to 4.
	 */
	private final int[] MAP_TYPES = { GoogleMap.MAP_TYPE_NONE, // 0
			GoogleMap.MAP_TYPE_NORMAL, // 1
			GoogleMap.MAP_TYPE_SATELLITE, // 2
			GoogleMap.MAP_TYPE_HYBRID, // 4
			GoogleMap.MAP_TYPE_TERRAIN // 3
	};

	/**
	 * Default index 1 selects MAP_TYPE_NORMAL when no preference is stored.
	 */
	private int curMapTypeIndex = 1;
	
	/**
	 * Keeps the host activity because almost every callback below, including those on background
	 * threads, uses _activity for preferences, dialogs and runOnUiThread.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		_activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * setHasOptionsMenu makes onCreateOptionsMenu run, and the maps initialisation lets
	 * BitmapDescriptorFactory be used before the map is ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		MapsInitializer.initialize(getContext());
	}

	/**
	 * Set to 1 by a failed refresh; the next successful response then stores the list without
	 * drawing it and sets the flag back to 0.
	 */
	int timeoutflg = 0;
	float zoomlevel=18;
	String TipoUser="";
	/**
	 * Builds the map screen, the marker template and the popup, requests location, and starts the
	 * refresh timer before the map itself may exist; the returned root is mainll from the inflated
	 * layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// An empty preference keeps the default index 1; any other value must parse as an integer.
		if (!Utils.getPreferenceData(_activity, "Google_MapType").equals("")) {
			curMapTypeIndex = Integer.valueOf(Utils.getPreferenceData(_activity, "Google_MapType"));
        }
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;
		// Inflate the layout for this fragment
		if (view != null) {
	        // A view still attached to the parent of an earlier instance could not be added again,
	        // so it is detached first.
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
	    try {
	    	view = inflater.inflate(R.layout.fragment_inicio, container, false);
	    } catch (InflateException e) {
	        /* map is already there, keep the existing view */
	    }
		mainll = (LinearLayout) view.findViewById(R.id.mainll);
		context = _activity.getApplicationContext();
		mapWrapperLayout = (MapWrapperLayout) view.findViewById(R.id.map_relative_layout);

		
		// On a new instance the map comes later through onMapReady; until then refreshes only
		// update the database.
		if (googleMap == null) {
			SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
	    	mapFragment.getMapAsync(this);        
		}
		noticemessage   = (TextView) view.findViewById(R.id.noticemessage);
		noticemessage   = Utils.getBodyStyle(_activity, noticemessage);
		// Shows the stored login message in white over the map, or hides the bar when there is
		// none; the refresh handler repeats this check after each redraw.
		if (!Utils.getPreferenceData(_activity, "Login_Message").equals("")){
			noticemessage.setText(Utils.getPreferenceData(_activity, "Login_Message"));
			noticemessage.setTextColor(Color.parseColor("#ffffff"));
			noticemessage.setVisibility(View.VISIBLE);
		}else{
			noticemessage.setVisibility(View.GONE);
		}
		// Stays up until a refresh response, a refresh error or the offline path calls
		// hideProgressDialog.
		showProgressDialog(_activity.getString(R.string.Please_Wait));
		// Asks only with the fine-location permission. The fix arrives asynchronously, so the
		// first request and onMapReady may still use the field defaults; a null fix switches to
		// fixed fallback coordinates.
		FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
		if (ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
			Task<Location> lastLocation = mFusedLocationProviderClient.getLastLocation();
			lastLocation.addOnSuccessListener(Inicio.this.getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess (Location location) {
					if (location != null){
						latitude = location.getLatitude();
						longitude = location.getLongitude();
					} else {
						latitude = 4.680000;
						longitude = -72.060000;
					}
				}
			});
		} else {
			// Asks for the permission with request code 1; this pass keeps the default
			// coordinates.
			ActivityCompat.requestPermissions( Inicio.this.getActivity(), new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  },1);
		}
		gps = new GPSTracker(context, _activity);
		gps.canGetLocation();
        // The first refresh starts at once on the timer thread, in parallel with the rest of this
        // setup.
        startTimmer();
		// check if GPS enabled		
        if(gps.canGetLocation()){}	
        else
        {
           // Without a location source the user is offered the location settings, and gpsflag
           // makes getMapElement centre on a vehicle instead.
           showSettingsAlert(_activity);
           gpsflag = 1;
        }
 		// This local shadows the static field; it is the template whose LinearLayout getMapElement
 		// measures and renders into marker bitmaps.
 		View view = _inflater.inflate(R.layout.marker_drawable, null);
		drawableview =  (LinearLayout) view.findViewById(R.id.llmarker);
 		
		markericon = (ImageView)view.findViewById(R.id.markericon);
		
		markerplaca =  (TextView) view.findViewById(R.id.markerplaca);
		// TBB and TBI hold colour hex without the leading '#'; Color.parseColor throws
		// IllegalArgumentException if a preference is empty or not a valid colour.
		markerplaca.setBackgroundColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBB")));
        markerplaca.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBI")));
		
		// One popup view is shared by every marker's info window and is refilled on each tap.
		popwindow			= 	_inflater.inflate(R.layout.dialog_inicio_popup, null);
		llmainresult 			= (LinearLayout) popwindow.findViewById(R.id.llmainresult);
		layout_dialog_buttons 	= (LinearLayout) popwindow.findViewById(R.id.layout_dialog_buttons);
		llwait 					= (LinearLayout) popwindow.findViewById(R.id.llwait);
		txtloading				= (TextView) 	popwindow.findViewById(R.id.txtloading);
		txt0					= (TextView) 	popwindow.findViewById(R.id.txt0);
		txt1					= (TextView) 	popwindow.findViewById(R.id.txt1);
		txt2					= (TextView) 	popwindow.findViewById(R.id.txt2);
		txt3  					= (TextView) 	popwindow.findViewById(R.id.txt3);
		txt4					= (TextView) 	popwindow.findViewById(R.id.txt4);
		txt5					= (TextView) 	popwindow.findViewById(R.id.txt5);
		btn_ou 					= (Button) 		popwindow.findViewById(R.id.btn_ou);
		btn_ap					= (Button) 		popwindow.findViewById(R.id.btn_ap);
		btn_Enc					= (Button) 		popwindow.findViewById(R.id.btn_Enc);
		btn_desp				= (Button) 		popwindow.findViewById(R.id.btn_desp);
		txtloading				= Utils.getBodyStyle(_activity, txtloading);
		txt0					= Utils.getBodyStyle(_activity, txt0);
		txt1					= Utils.getBodyStyle(_activity, txt1);
		txt2					= Utils.getBodyStyle(_activity, txt2);
		txt3					= Utils.getBodyStyle(_activity, txt3);
		txt4					= Utils.getBodyStyle(_activity, txt4);
		txt5					= Utils.getBodyStyle(_activity, txt5);

		
		// Lifts the default strict-mode thread policy for this thread on any SDK level above
		// Gingerbread, so network and disk work on it are not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Requests the selected vehicle's location through getSolicitarUbicacion, which limits
		// itself to one request per 30-second window.
		infoButtonListenerOu = new OnInfoWindowElemTouchListener(btn_ou) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				getSolicitarUbicacion();
			}
		};

		// With Bluet equal to 1 it opens the Bluetooth command dialog using Sim and Mac and
		// command 0; otherwise the server command 0 is sent. An empty or non-numeric Bluet makes
		// parseInt throw, which is only logged.
		infoButtonListenerEnc = new OnInfoWindowElemTouchListener(btn_Enc) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_activity != null) {
							try {
								if (Integer.parseInt(Bluet) == 1) {
									Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, 0, _activity, movil_id,ApRem).show();
								} else {
									SeguimentMovilDetailOSM     seg = new SeguimentMovilDetailOSM();
									seg.getEnviarComando(0, _activity, movil_id, context);
								}
							}  catch (Exception e) {
								Log.e("GpsPort", "Dialog Commands ", e);
							}
						}
					}
				});

			}
		};
		// Same two paths as the handler above but with command 1.
		infoButtonListenerApg = new OnInfoWindowElemTouchListener(btn_ap) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_activity != null) {
							try {
								if (Integer.parseInt(Bluet) == 1) {
									Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, 1, _activity, movil_id, ApRem).show();
								} else {
									SeguimentMovilDetailOSM     seg = new SeguimentMovilDetailOSM();
									seg.getEnviarComando(1, _activity, movil_id, context);
								}
							}  catch (Exception e) {
								Log.e("GpsPort", "Dialog Commands ", e);
							}
						}
					}
				});
			}
		};
		// Sends command 1 through the same two paths as the btn_ap handler.
		infoButtonListenerdesp = new OnInfoWindowElemTouchListener(btn_desp) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_activity != null) {
							try {
								if (Integer.parseInt(Bluet) == 1) {
									Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, 1, _activity, movil_id, ApRem).show();
								} else {
									SeguimentMovilDetailOSM     seg = new SeguimentMovilDetailOSM();
									seg.getEnviarComando(1, _activity, movil_id, context);
								}
							}  catch (Exception e) {
								Log.e("GpsPort", "Dialog Commands ", e);
							}
						}
					}
				});
			}
		};
		btn_ou.setOnTouchListener(infoButtonListenerOu);
		btn_Enc.setOnTouchListener(infoButtonListenerEnc);
		btn_ap.setOnTouchListener(infoButtonListenerApg);
		btn_desp.setOnTouchListener(infoButtonListenerdesp);

        // Every popup button uses the TBB preference colour as its background.
        String tbb = Utils.getPreferenceData(_activity,"TBB");

		btn_ou.setBackgroundColor(Color.parseColor("#" + tbb));
		btn_ap.setBackgroundColor(Color.parseColor("#" + tbb));
		btn_Enc.setBackgroundColor(Color.parseColor("#" + tbb));
		btn_desp.setBackgroundColor(Color.parseColor("#" + tbb));

		return mainll;
	}

	/**
	 * Turns on the my-location layer only when permission is held, jumps to latitude/longitude at
	 * zoom 15 and animates the zoom over 2 s; the wrapper gets a 59 dp offset in pixels.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		if (ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION  ) == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);
		}
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null);
		mapWrapperLayout.init(googleMap, getPixelsFromDp(_activity, 59 + 0));		
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation. For example, 59 dp at density
	 * 1.5 is 88.5, plus 0.5 is 89.0, giving 89; at density 2.0 it is 118.5, which truncates to
	 * 118.
	 */
	public static int getPixelsFromDp(Context context, float dp) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
    
	/**
	 * Runs on the refresh Timer thread. When online, the request is made on yet another thread;
	 * when offline, the no-internet dialog is shown only before the first map setup, so later
	 * 30-second ticks stay silent.
	 */
	public void getNearByVehicle() {		 
		try {
			if(new NetworkConnection(_activity).isConnectingToInternet()){
				new Thread(new Runnable() {
				    public void run() {
				    	saveVehicleList();
				    	
				    }
				}).start();  
			}else{
				if (timmerloop == 0) {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							hideProgressDialog();
							Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.No_Internet)).show();
						}
					});
				}
			}
		}	  		     
	    catch (Exception e) {
	    	// A failure here also drops a tapped centre point, so the next refresh uses
	    	// latitude/longitude again.
	    	if (mcflag == 1) {
		    	mcflag = 0;
		    }
	    	hideProgressDialog();
	    }		
	}  
	
	/**
	 * Builds the URL as Home_URL, user code, latitude and longitude joined by "/". For example, a
	 * user code "U1" at 4.687883, -74.060004 gives Home_URL + "U1/4.687883/-74.060004".
	 */
	public void saveVehicleList(){
		String tmp_url;
		tmp_url = WebServices.Home_URL + Utils.getPreferenceData(_activity,"CodUserInc");
		String urlRequest;
		if (mcflag == 1) {
			tmp_url = tmp_url + "/" + String.valueOf(mclatitude);
			urlRequest = tmp_url + "/" + String.valueOf(mclongitude);
			
		} else {
			tmp_url = tmp_url + "/" + String.valueOf(latitude);
			urlRequest = tmp_url + "/" + String.valueOf(longitude);
		}
		// A new queue is made for every refresh and stopped in either callback. Volley delivers
		// both callbacks on the main thread, so the drawing below runs there even though the
		// request was started from a background thread.
		final RequestQueue queue  = Volley.newRequestQueue(context);
		StringRequest myReq = new StringRequest(Request.Method.GET, 
			    urlRequest,
			    new Response.Listener<String>() {
			        public void onResponse(String response) {		                
		        		queue.stop();
		        		// The stored vehicle list is wiped only once "sucess" is true. If the body
		        		// is not valid JSON or "sucess" is false, the last list stays stored.
		        		DBHelper db = new DBHelper(_activity);
		        		String usertipovehicle = "";
		        		
		                try {
		                	JSONObject jObj = new JSONObject(response);
							// The key is spelled "sucess" as sent by the server; if it is missing,
							// getBoolean throws and the catch below only hides the progress
							// dialog.
							boolean sucess = jObj.getBoolean("sucess");
							if (sucess){
								db.deleteVehicleLocList();
								JSONObject jObjectReg 	= jObj.getJSONObject("response");
								// The image base URL is stored globally and used for icon
								// downloads in this loop.
								WebServices.iUrl = jObjectReg.getString("iUrl");
								JSONArray jArray = jObjectReg.getJSONArray("veh");
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject jsonObject = jArray.getJSONObject(i);
									// Only a value with exactly one dot gives a type key. For
									// example, "bus.png" splits into "bus" and "png", so the key
									// is "bus"; "bus" or "a.b.png" gives an empty key and no
									// download.
									String[] validation_array = jsonObject.getString("TipoVehiculo").split("\\.");						 
									if(validation_array.length == 2){
										usertipovehicle = validation_array[0];
										// A count of 0 means the icon is not yet cached. The file
										// "<key>.png" is written to private storage from iUrl plus
										// the full TipoVehiculo, and the type is recorded only
										// after the download returns, so a failed download is
										// tried again on the next refresh.
										if (db.checkTipovehiculo(usertipovehicle) == 0){		                		    			
											try {
												if (!usertipovehicle.equals("")){
													FileOutputStream fos = _activity.openFileOutput(usertipovehicle + ".png", Context.MODE_PRIVATE);                           
													IWMImageDownloader.DownloadFromUrl(WebServices.iUrl + jsonObject.getString("TipoVehiculo"), fos);
													db.saveTipovehiculo(usertipovehicle, "Downloads");	
										        }
											} catch (Exception e) {
													e.printStackTrace();
											}		                			
										}
									}else{
										usertipovehicle = ""; 
									}
									// getMapElement reads these rows by column position 0 to 5 as
									// ID, plate, type, latitude, longitude and heading.
									db.saveVehicleLocation(jsonObject.getInt("ID"),
														   jsonObject.getString("Placa"),
														   usertipovehicle,
														   jsonObject.getString("Latitud"),
														   jsonObject.getString("Longitud"),
														   jsonObject.getString("Sentido"));
								}
								hideProgressDialog();
								// Drawing is skipped once after a failure; timeoutflg is cleared
								// below either way.
								if (timeoutflg == 0 ){
									getMapElement();
									if (!Utils.getPreferenceData(_activity, "Login_Message").equals("")){
										noticemessage.setText(Utils.getPreferenceData(_activity, "Login_Message"));
										noticemessage.setTextColor(Color.parseColor("#ffffff"));
										noticemessage.setVisibility(View.VISIBLE);		
									}else{
										noticemessage.setVisibility(View.GONE);
									}									
								}
								timeoutflg = 0;
							} else {
								hideProgressDialog();
							}
		                	
		                } catch (JSONException e) {
		                	e.printStackTrace();
		                	hideProgressDialog();
		                }
			        }
			    },    
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			            // Shows the technical-issue dialog, then stops refreshing and shows the
			            // timeout dialog, whose button restarts the timer. The isAdded checks stop
			            // both dialogs once the fragment is detached.
			            queue.stop();
			            Log.e("ServerUtilities", error.toString());
			            _activity.runOnUiThread(new Runnable() {
							public void run() {
								if (isAdded()){
									Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.Technical_Issue)).show();
								}
							}
						});
			            _activity.runOnUiThread(new Runnable() {
							public void run() {
								if (isAdded()){
									stopTimmer();
									hideProgressDialog();
									timeoutflg = 1;
									timeoutDialog().show();
								}
							}
						});
			            hideProgressDialog();
			        }
			    }
		);
		queue.add(myReq);
	}
	
	/**
	 * Redraws every stored vehicle as a rotated plate marker and, on the first run or after a tap,
	 * sets up the map and moves the camera. It runs on the main thread from the refresh response.
	 */
	private void getMapElement() {
		// Until the map has arrived nothing is drawn; the stored list is drawn by the next refresh.
		if (googleMap == null) {return;}
		googleMap.clear();
        double vlat,vlng;
        Float sentido;
        Bitmap bitmap;
    	LatLng latLng = new LatLng(latitude, longitude);
        if (mcflag == 1) {latLng = new LatLng(mclatitude, mclongitude);}
        // clear() removed the tapped-point marker as well, so it is added again from its stored
        // options.
        if (mapmarkerhome != null) {mapmarkerhome = googleMap.addMarker(markeropthome);}
        int bound = 0;
        DBHelper db = new DBHelper(_activity);
		// Passing -1 reads every stored row.
		Cursor mcursor  = db.getVehicleLocList(-1);
        if (mcursor.moveToFirst()) {
            do {
            	String tipo_vehiculo = mcursor.getString(2);
            	vlat = mcursor.getDouble(3);
                vlng = mcursor.getDouble(4);
                sentido = mcursor.getFloat(5);
                // Rows where either coordinate is exactly 0 are skipped and do not count as drawn.
                if (vlat != 0.0d && vlng != 0.0d) {	
                    markericon.setImageBitmap(Utils.getVehicleBitmap(context, db.getTipovehiculoType(tipo_vehiculo), tipo_vehiculo));
                    markerplaca.setText(mcursor.getString(1));
                    drawableview.setDrawingCacheEnabled(true);                    
                    // The template is never attached to a window, so it is measured with
                    // UNSPECIFIED and laid out at its own size before its drawing cache can be
                    // captured.
                    drawableview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        				 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
                    drawableview.buildDrawingCache(true);
                    drawableview.buildDrawingCache();
                    // Copies the cache because it is released when the cache is disabled two lines
                    // below; the copy is then rotated by the stored heading.
                    bitmap = Bitmap.createBitmap(drawableview.getDrawingCache());   
                    bitmap = Utils.RotateBitmap(bitmap, sentido);
                    drawableview.setDrawingCacheEnabled(false);
                    // Flat and centre-anchored so the rotated icon stays on the vehicle point. The
                    // title carries the vehicle ID that the info-window adapter uses to fetch
                    // details.
                    googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(vlat, vlng))
                        .title(mcursor.getString(0))
                        .snippet(mcursor.getString(1))
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                        .visible(true)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    	    		);
                    // Only the first vehicle drawn becomes the centre, and only when there is no
                    // location and no tapped point.
                    if (gpsflag == 1 && bound == 0 && mcflag == 0) {
                        latLng = new LatLng(vlat, vlng);
                        bound = 1;
                    }
                    alertdialog = 1;
                }
            } while (mcursor.moveToNext());
        }
        mcursor.close();
        db.close();
        if (alertdialog == 0) {
            Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.No_Marker_Data_Home)).show();
            alertdialog = 1;
        }
        if (bound == 0 && latitude == 0.0d && longitude == 0.0d) {
            latLng = new LatLng(latitude, longitude);
        }
		// On later refreshes only a tap (mcflag 1) re-runs this block, so periodic redraws do not
		// move the camera or recreate the listeners.
		if (timmerloop == 0 || mcflag == 1) {
			googleMap.setOnMapClickListener(this);
			// Traffic is switched on when the Traffic_View preference is "1"; this block never
			// switches it off.
			googleMap.setMapType(MAP_TYPES[curMapTypeIndex]);
			if (Utils.getPreferenceData(_activity, "Traffic_View").equals("1")){
				googleMap.setTrafficEnabled(true);	
			}
			// Replaces the default button action: it re-reads the location, recentres at the
			// current zoom, removes the tapped marker and restarts the timer with mcflag 0 so a
			// refresh runs at once. Returning true stops the default behaviour.
			googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            	@Override
            	public boolean onMyLocationButtonClick() {
            		gps = new GPSTracker(context, _activity);
            		if (gps.canGetLocation()) {
            			latitude = gps.getLatitude();
            			longitude = gps.getLongitude();
            			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), googleMap.getCameraPosition().zoom));
            			googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom), 2000, null);
                        if (mapmarkerhome != null) {
                            mapmarkerhome.remove();
                            mapmarkerhome = null;
                        }
                        stopTimmer();
                        mcflag = 0;
                        startTimmer();
            		}
            		return true;
            	}
            });
			// Moves to the chosen centre but keeps the current zoom.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom), 2000, null);
			// A new adapter, with fresh loading flags, is installed each time this setup runs.
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(context));
			timmerloop = 1;
		}
    }

    /**
     * Stores the tapped point, replaces the tapped marker with one anchored at its bottom centre,
     * and restarts the timer with mcflag 1. The immediate refresh then fetches vehicles around
     * that point, and getMapElement runs setup again to centre on it.
     */
    @Override
	public void onMapClick(LatLng point) {
        mclatitude = point.latitude;
        mclongitude = point.longitude;
        if (mapmarkerhome != null) {mapmarkerhome.remove();}
        LatLng latLng = new LatLng(mclatitude, mclongitude);
		markeropthome = new MarkerOptions()	.position(latLng)
											.title("")
											.anchor(0.5f, 1.0f)
											.flat(true)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_home));
		mapmarkerhome = googleMap.addMarker(markeropthome);
		stopTimmer();
        mcflag = 1;
        startTimmer();
	}
	
	/**
	 * Supplies the shared popup for vehicle markers. The first call for a marker shows the waiting
	 * state and starts the detail request; the response fills the popup and shows the window again
	 * so the map draws the filled contents.
	 */
	public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter {
		/**
		 * When loadflg is true, the next call returns the popup without fetching and clears the
		 * flag. elseloadflg records that skip, and it stops the response handler from setting
		 * loadflg again.
		 */
		private Boolean loadflg = false;
		private Boolean elseloadflg = loadflg;
		private Marker markerShowingInfoWindow;
		public InfoWindowAdapterMarker(Context mContext) {
		}
		public View getInfoContents(Marker m) {
			// The tapped-point marker has an empty title, so it gets no custom contents.
			if (!m.getTitle().equals("")){
				if (loadflg == false) {
					elseloadflg     = false;
					markerShowingInfoWindow = m;
					llmainresult.setVisibility(View.GONE);
		 			layout_dialog_buttons.setVisibility(View.GONE);
		 			llwait.setVisibility(View.VISIBLE);
		 			// Clears the previous vehicle's fields and texts so the waiting popup never
		 			// shows stale values.
		 			clearPopupData();
		 			try {
						String user_id = Utils.getPreferenceData(_activity, "CodUserInc");
						String urlRequest = CommonUtilities.concatIfNotEmpty(WebServices.Vehicle_Segu_Movil_Detials + m.getTitle(),"/", user_id);
						movil_id = m.getTitle();
						// A one-element array so the error callback can mark a failure that the
						// success path checks before showing the No_Data dialog.
						final int[] popalertflg = new int[1];
						final Boolean connected = new NetworkConnection(_activity).isConnectingToInternet();
						if(connected == true){
							// The queue is created off the UI thread, but Volley still delivers
							// both callbacks on the main thread.
							new Thread(new Runnable() {
							    public void run() {
									RequestQueue queue  = Volley.newRequestQueue(context);
									StringRequest myReq = new StringRequest(Request.Method.GET, 
										    urlRequest,
										    new Response.Listener<String>() {
										        public void onResponse(String response) {		                
								        			try {
								        				boolean sucess = false;
				        								String message;
				        								JSONObject jObj = new JSONObject(response);
							                			// When "sucess" is false, or parsing throws part way
							                			// through, the fields keep the values cleared above
							                			// or whatever was read before the exception, and the
							                			// popup is filled from them.
							                			sucess = jObj.getBoolean("sucess");
							                			message = jObj.getString("message");
							        					if (sucess) {
							            						JSONObject jObjectReg 	= jObj.getJSONObject("response");
							            						JSONObject jObjectVer 	= jObjectReg.getJSONObject("veh");
							            						
							            						FdE = jObjectVer.getString("FdE");
							            						FdS = jObjectVer.getString("FdS"); 
							            						Lt = jObjectVer.getString("Lt");
							            						Lg = jObjectVer.getString("Lg");
							            						Vel = jObjectVer.getString("Vel");
							            						Std = jObjectVer.getString("Std");
							            						Info = jObjectVer.getString("Info");
							            						Zona = jObjectVer.getString("Zona");
							            						Pl = jObjectVer.getString("Pl");
							            						NI = jObjectVer.getString("NI");
							            						TV = jObjectVer.getString("TV");
							            						Cond = jObjectVer.getString("Cond");
							            						NEv = jObjectVer.getString("NEv");
							            						Clnt = jObjectVer.getString("Clnt");
							            						Sim = jObjectVer.getString("Sim");
							            						Mac = jObjectVer.getString("Mac");
							            					    Bluet = jObjectVer.getString("Bluet");
							            					    ApRem =  jObjectVer.getBoolean("ApRem");
							                            }
							        					
								        			} catch (JSONException e) {
							                			e.printStackTrace();
							                		}
								        			
								        			_activity.runOnUiThread(new Runnable() {
														public void run() {
															txt0.setText(Clnt);
										 					txt1.setText(Pl + " - " + NI);
										 					txt2.setText(_activity.getString(R.string.Conductor) + Cond);
										 					txt3.setText(FdE + " " + NEv);
										 					txt4.setText(_activity.getString(R.string.Vel)+ Vel);
										 					txt5.setText(Info);			 		
										 					llmainresult.setVisibility(View.VISIBLE);
															// Command buttons are shown only when the vehicle ID
															// is in one of the listed ranges and TipoUser is 1,
															// 9, 2 or 5. For example, ID 65000 with TipoUser 2
															// matches the 60000 to 69999 range, while ID 50000
															// matches none and hides all three.
															TipoUser=Utils.getPreferenceData(_activity, "TipoUser");
															if (((Integer.parseInt(movil_id) >= 90000 && Integer.parseInt(movil_id) <= 199999) ||
																(Integer.parseInt(movil_id) >= 60000 && Integer.parseInt(movil_id) <= 69999)  ||
																(Integer.parseInt(movil_id) >= 70000 && Integer.parseInt(movil_id) <= 79999)  ||
																(Integer.parseInt(movil_id) >= 3000 && Integer.parseInt(movil_id) <= 4999)     ||
																(Integer.parseInt(movil_id) >= 30000 && Integer.parseInt(movil_id) <= 39999)   ||
																(Integer.parseInt(movil_id) >= 7000 && Integer.parseInt(movil_id) <= 8999)     ||
																(Integer.parseInt(movil_id) >= 80000 && Integer.parseInt(movil_id) <= 89999)   ||
																(Integer.parseInt(movil_id) >= 40000 && Integer.parseInt(movil_id) <= 49999)   ||
																(Integer.parseInt(movil_id) >= 30000 && Integer.parseInt(movil_id) <= 39999)   ||
																(Integer.parseInt(movil_id) >= 20000 && Integer.parseInt(movil_id) <= 29999)   ||
																(Integer.parseInt(movil_id) >= 9000 && Integer.parseInt(movil_id) <= 9999)	   ||
																(Integer.parseInt(movil_id) >= 15000 && Integer.parseInt(movil_id) <= 15500)
															)

																&&
																(Integer.parseInt(TipoUser) == 1 || // Cliente
																	Integer.parseInt(TipoUser) == 9 || // Superadmin
																	Integer.parseInt(TipoUser) == 2 || // Admin
																	Integer.parseInt(TipoUser) == 5)) // Master User
															{
																// A Bluetooth vehicle whose ApRem is false gets only
																// btn_desp; every other vehicle gets btn_ap and
																// btn_Enc.
																if (Bluet.equals("1") && ApRem == false){
																	btn_desp.setVisibility(View.VISIBLE);
																	btn_ap.setVisibility(View.GONE);
																	btn_Enc.setVisibility(View.GONE);
																}else{
																	btn_ap.setVisibility(View.VISIBLE);
																	btn_Enc.setVisibility(View.VISIBLE);
																	btn_desp.setVisibility(View.GONE);
																}
															} else {
																btn_ap.setVisibility(View.GONE);
																btn_Enc.setVisibility(View.GONE);
																btn_desp.setVisibility(View.GONE);
															}
															llwait.setVisibility(View.GONE);
										 					layout_dialog_buttons.setVisibility(View.VISIBLE);			 					
										 					mapWrapperLayout.setMarkerWithInfoWindow(m, popwindow);
										 					
										 					// When all seven text fields are empty, the window
										 					// is closed and No_Data is shown unless the error
										 					// handler already reported a failure.
										 					if ( Pl.equals("") && NI.equals("") && Cond.equals("") && FdE.equals("") && NEv.equals("") && Std.equals("") && Info.equals("") ) {
										 						markerShowingInfoWindow.hideInfoWindow();
										 						if (popalertflg[0] == 0){
											 						Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.No_Data)).show();
										 						}
									 				} else {
										 						//---- Clear InfoWindow - only if open
									 					if (markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown() ) {
									 						// Info windows are drawn as a static image, so
									 						// hiding and showing the window is what makes the
									 						// map render the filled popup, and only while it is
									 						// still open.
									 						markerShowingInfoWindow.hideInfoWindow();
								 					 		//---- Open InfoWindow
		 					 								markerShowingInfoWindow.showInfoWindow();
								 					 		mapWrapperLayout.setMarkerWithInfoWindow(m, popwindow);
								 					 		if (!elseloadflg) {
		 					 									loadflg = true;
								 					 		}
									 						}
									 				}
														}
													});
										        }
										    },    
										    new Response.ErrorListener() {
										        @Override
										        public void onErrorResponse(VolleyError error) {
										            Log.e("Inicio", error.toString());
										            // Marks the failure, then shows two dialogs in turn,
										            // one for a technical issue and one for a slow
										            // connection.
										            popalertflg[0] = 1;
										            _activity.runOnUiThread(new Runnable() {
														public void run() {
															if (_activity != null){
																Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.Technical_Issue)).show();
															}
														}
													});
										            
										            _activity.runOnUiThread(new Runnable() {
														public void run() {
															if (_activity != null){
																Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.Low_Internet)).show();
															}
														}
													});
										        }
										    }
									);
									queue.add(myReq);
							    }
							}).start(); 
				     	} else {
							// When offline, the dialog is shown and the waiting popup is still
							// returned.
							Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.No_Internet)).show();
						}
		 			} catch (Exception e) {
			    		hideProgressDialog();
					}    
		 		} else {
					// This call ran because the window was shown again after loading, so no new
					// request is made.
					loadflg         = false;
					elseloadflg     = true;
		 		}
				return popwindow;
			}	
			return null;
		}
		
		/**
		 * Returning null keeps the default window frame around the contents from getInfoContents.
		 */
		public View getInfoWindow(Marker m) {
			return null;
		}
	}
	
	/**
	 * Runs before each detail fetch. Sim, Mac, Bluet and ApRem are not reset here.
	 */
	public void clearPopupData(){
		FdE = "";
		FdS = "";
		Lt = "";	
		Lg = "";
		Vel = "";
		Std = "";
		Info = "";
		Zona = "";
		Pl = "";
		NI = "";
		TV = "";
        Cond = "";
		NEv = "";
		Clnt = "";
		txt0.setText("");
		txt1.setText("");
		txt2.setText("");
 		txt3.setText("");
 		txt4.setText("");
 		txt5.setText("");		
	}
	
	/**
	 * ProgressDialog.show creates and shows the dialog; the field keeps only the newest one, which
	 * is the one hideProgressDialog dismisses.
	 */
	public void showProgressDialog(String msg){
		if (dialog != null){dialog = null;}
		dialog = ProgressDialog.show(_activity, null, msg);        
	}
	
	public void hideProgressDialog(){
		if (dialog != null){dialog.dismiss();}
	}
	
	/**
	 * gps was created in onCreateView, which runs before onResume. startTimmer does nothing if the
	 * timer is already running, and the receiver registered here is unregistered in onPause.
	 */
	@Override
	public void onResume(){
		super.onResume();
		gps.canGetLocation();
		startTimmer();
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    	_activity.registerReceiver(mBroadcastReceiver, filter);	
	}

	/**
	 * Stops refreshing, unregisters the connectivity receiver and closes the dialogs, so no
	 * callback shows a dialog while the fragment is paused.
	 */
	@Override
	public void onPause(){
		hideProgressDialog();
		super.onPause();
		stopTimmer();
		if (mBroadcastReceiver != null){
			_activity.unregisterReceiver(mBroadcastReceiver);	
		}
		if (timeoutdialog != null){timeoutdialog.dismiss();}
	}
	
	// to start timmer
	public void startTimmer() {
		// A null timer is the only case that starts one, so repeated calls never stack timers. The
		// first refresh runs immediately, then every 30 000 ms on the Timer's own thread.
		if(timer == null) {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					getNearByVehicle();
				}
			};
			timer.scheduleAtFixedRate(task, 0, 30*1000);
		}
	}
	
	/**
	 * Nulling the field lets startTimmer create a new Timer, since a cancelled java.util.Timer
	 * cannot be scheduled again.
	 */
	public void stopTimmer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Shows a custom dialog with a Cancel button and a Settings button that opens the system
	 * location settings; its colours come from the TBB preference.
	 */
	public void showSettingsAlert(Context mContext) {
		final Dialog gpsdialog = new Dialog(mContext);
		gpsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_gps, null, false);
		gpsdialog.setCanceledOnTouchOutside(false);
		gpsdialog.setContentView(view);
		gpsdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView txt_dialog_title 		= (TextView) gpsdialog.findViewById(R.id.txt_dialog_title);
		txt_dialog_title 				= Utils.getH1Style(mContext, txt_dialog_title);
		txt_dialog_title.setTextColor(Color.parseColor("#ffffff"));
		txt_dialog_title.setText(getString(R.string.GPS_Title));
		TextView txt_dialog_message 	= (TextView) gpsdialog.findViewById(R.id.txt_dialog_message);
		txt_dialog_message 				= Utils.getBodyStyle(mContext, txt_dialog_message);
		txt_dialog_message.setText(getString(R.string.GPS_Message));
		Button btn_cancel 				= (Button)gpsdialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	gpsdialog.dismiss();
	        }
	    });
		Button btn_setting 				= (Button)gpsdialog.findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(new View.OnClickListener() {    		
		@Override
	        public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
	        }
	    });
		LinearLayout lldialogmain	= (LinearLayout)gpsdialog.findViewById(R.id.lldialogmain);
		LinearLayout lldialogtitle	= (LinearLayout)gpsdialog.findViewById(R.id.lldialogtitle);
		String tbb = Utils.getPreferenceData(_activity,"TBB");
		lldialogmain.setBackgroundColor(Color.parseColor("#"+tbb));
		lldialogtitle.setBackgroundColor(Color.parseColor("#"+tbb));
		btn_cancel.setBackgroundColor(Color.parseColor("#"+tbb));
		btn_setting.setBackgroundColor(Color.parseColor("#"+tbb));
		gpsdialog.show();
	}

	/**
	 * Limits location requests. startSolUBITimmer's first run sets it from 0 to 1 at once, and its
	 * run 30 s later sets it back to 0 and stops, so taps in between only show the Wait_30_Sec
	 * toast.
	 */
	int flagsolubi = 0;
	public void getSolicitarUbicacion(){
		if (flagsolubi == 0){
			startSolUBITimmer();
			sbrespmsg = "";
			try {
				// The URL is the location-request base, the user code, "/" and the ID of the
				// vehicle last tapped.
				final String urldt = WebServices.Vehicle_Segu_SolicitarUbicacion +  Utils.getPreferenceData(_activity, "CodUserInc") + "/" + movil_id;
				Boolean connected = new NetworkConnection(_activity).isConnectingToInternet();
				if(connected == true){
					new Thread(new Runnable() {
					    public void run() {
					    	RequestQueue queue  = Volley.newRequestQueue(context);
					    	StringRequest myReq = new StringRequest(Request.Method.GET, 
								    urldt,
								    new Response.Listener<String>() {
								        public void onResponse(String response) {
								        	try {
												boolean sucess = false;
				        						JSONObject jObj = new JSONObject(response);
				        						sucess = jObj.getBoolean("sucess");
							        			// The server message is shown whether or not
							        			// "sucess" is true; a parse failure leaves the
							        			// message empty.
							        			sbrespmsg =  jObj.getString("message");
								        	} catch (JSONException e) {
							                	e.printStackTrace();
							                }
								        	_activity.runOnUiThread(new Runnable() {
												public void run() {
													Utils.showDialog(_activity, getString(R.string.Notification_Text), sbrespmsg).show();
												}
											});
								        	
								        }
								    },    
								    new Response.ErrorListener() {
								        @Override
								        public void onErrorResponse(VolleyError error) {
								            // Errors are only logged for this request.
								            Log.e("Inicio", error.toString());
								            _activity.runOnUiThread(new Runnable() {
												public void run() {
													if (_activity != null){
							                		}
												}
											});
								        }
								    }
								);
					    	queue.add(myReq);
					    }
                    }).start();
				}else{
					hideProgressDialog();
	 				Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.No_Internet)).show();
	 			}    		             
			} catch (Exception e) {
				hideProgressDialog();
			}
		} else {
			Toast.makeText(_activity, R.string.Wait_30_Sec, Toast.LENGTH_SHORT).show();
		}
	}

	Timer timerSolUbi;
	TimerTask taskSolUbi;
	/**
	 * Runs at once and then every 30 s; the two runs described at flagsolubi form one window,
	 * after which the timer stops itself.
	 */
	public void startSolUBITimmer() {
		if (timerSolUbi != null){timerSolUbi = null;}
		timerSolUbi = new Timer();
		taskSolUbi = new TimerTask() {
			@Override
			public void run() {
				if (flagsolubi == 1){
					flagsolubi=0;
					stopSolUBITimmer();
				}else{
					flagsolubi=1;
				}	
			}
		};
		timerSolUbi.scheduleAtFixedRate(taskSolUbi, 0, 30*1000);
	}
	
	public void stopSolUBITimmer() {
		if (timerSolUbi != null){
			timerSolUbi.cancel();
			timerSolUbi = null;
		}
	}
	
	/**
	 * Starts refreshing when a connectivity change leaves an active connected network and stops it
	 * otherwise, so no requests are made while offline.
	 */
	final ConnectivityReceiver mBroadcastReceiver = new ConnectivityReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(isNetworkAvailable(context)==1) {
				startTimmer();
            } else {
            	stopTimmer();
            }
		}
		// Returns 1 when an active network exists and is connected, else 0, including when there
		// is no active network at all.
		private int isNetworkAvailable(Context context) {
	    	ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
	        Boolean isConnected = networkInfo != null && networkInfo.isConnected();
	        if (isConnected) {
	        	return 1;
	        }
	        return 0;
	    }
	};
	
	/**
	 * Keeps the menu and hides the search item on this screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.abbtnsearch).setVisible(false);
	}
	
	/**
	 * Keeps at most one timeout dialog by dismissing the previous one; its button restarts the
	 * refresh timer that the error handler stopped.
	 */
	public Dialog timeoutDialog(){
		if (timeoutdialog != null){
			timeoutdialog.dismiss();
			timeoutdialog = null;
		}
		timeoutdialog = new Dialog(_activity);
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_timeout, null, false);
		timeoutdialog.setCanceledOnTouchOutside(false);
		timeoutdialog.setContentView(view);
		timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView txt_dialog_title 		= (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
		txt_dialog_title 				= Utils.getH1Style(_activity, txt_dialog_title);
		txt_dialog_title.setTextColor(Color.parseColor("#ffffff"));
		txt_dialog_title.setText(getString(R.string.Notification_Text));
		TextView txt_dialog_message 	= (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
		txt_dialog_message 				= Utils.getBodyStyle(_activity, txt_dialog_message);
		txt_dialog_message.setTextColor(Color.parseColor("#555555"));
		txt_dialog_message.setText(getString(R.string.Low_Internet));
		Button btn_yes 				= (Button)timeoutdialog.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	timeoutdialog.dismiss();
	        	startTimmer();
	        }
	    });
		LinearLayout lldialogmain	= (LinearLayout)timeoutdialog.findViewById(R.id.lldialogmain);
		LinearLayout lldialogtitle	= (LinearLayout)timeoutdialog.findViewById(R.id.lldialogtitle);
		String tbb = Utils.getPreferenceData(_activity,"TBB");
		lldialogmain.setBackgroundColor(Color.parseColor("#"+tbb));
		lldialogtitle.setBackgroundColor(Color.parseColor("#"+tbb));
		btn_yes.setBackgroundColor(Color.parseColor("#"+tbb));
		return timeoutdialog;
	}

	/**
	 * Returns true, consuming every touch event delivered to this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
