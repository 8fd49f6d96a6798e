/*
 * Shows vehicles near a chosen point on an osmdroid map and refreshes them every 30 seconds. A
 * Timer, started from the lifecycle methods, the connectivity receiver and the tap handlers, calls
 * getNearByVehicle, which runs saveVehicleList on a worker thread. That method's Volley reply
 * replaces the vehicle list stored through DBHelper and downloads missing type icons, and
 * getMapElement then redraws every stored vehicle as a rotated marker. The query point is the
 * device position, or the tapped point once a map tap sets mcflag; the GPS button switches back.
 * Opening a vehicle marker's bubble fetches that vehicle's details and shows command buttons
 * chosen from its id, the user type and its Bluetooth fields.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import co.ixvolin.includes.NetworkConnection;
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
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Implements MapEventsReceiver so that the events overlay added in getMapElement can hand map taps
 * and long presses back to this fragment.
 */
public class InicioOSM extends Fragment implements MapEventsReceiver {

	public Menu _topmenu;
	Activity _activity;
	Bundle _savedInstanceState;
	LayoutInflater _inflater;
	ViewGroup _container;

	TextView noticemessage;

	Context context;
	ProgressDialog dialog;
	LinearLayout mainll;

	LinearLayout drawableview;
	ImageView markericon;
	TextView markerplaca;

	MapView map = null;
	IMapController mapController;
	/**
	 * Starting map center and query point, used until a location fix or GPS tracker value replaces
	 * them; a null last location sets both to 0.
	 */
	double latitude = 4.687883, longitude = -74.060004;
	/**
	 * Point last tapped on the map, sent as the query point while mcflag is 1.
	 */
	double mclatitude = 4.687883, mclongitude = -74.060004;
	/**
	 * 1 after a map tap and 0 after the GPS button; saveVehicleList and getMapElement use it to
	 * choose between the tapped point and the device position.
	 */
	int mcflag = 0;
	/**
	 * Set to 1 when GPS is off at start-up, which lets getMapElement center on the first drawn
	 * vehicle instead of the device position.
	 */
	int gpsflag = 0;
	/**
	 * Becomes 1 after the first marker is drawn or after the no-marker dialog is shown, so that
	 * dialog appears at most once per fragment instance.
	 */
	int alertdialog = 0;
	GPSTracker gps;
	Timer timer;
	TimerTask task;
	private FusedLocationProviderClient mFusedLocationClient;

	MyLocationNewOverlay mMyLocationOverlay;
	Marker markeropthome;

	/**
	 * Detail fields of the vehicle whose bubble is open, filled from the "veh" object of the
	 * detail response and read by the bubble's UI code and command buttons.
	 */
	String FdE = "", FdS = "", Lt = "", Lg = "", Vel = "", Std = "", Info = "", Zona = "", Pl = "", NI = "", TV = "", Cond = "", NEv = "", Clnt = "", Sim = "", Mac = "", Bluet = "";
	Boolean ApRem;

	TextView txt0, txt1, txt2, txt3, txt4, txt5;
	Button btn_ou, btn_ap, btn_Enc, btn_desp;

	LinearLayout layout_dialog_buttons;

	LinearLayout llmainresult, llwait;

	TextView txtloading;
	Dialog timeoutdialog;
	/**
	 * Set to 1 when a vehicle request fails; the next successful reply then stores the list but
	 * skips getMapElement, and the flag is cleared again.
	 */
	int timeoutflg = 0;

	/**
	 * Starts the refresh timer when a connectivity broadcast finds a connected network and stops
	 * it otherwise; it is registered in onResume and unregistered in onPause.
	 */
	final ConnectivityReceiver mBroadcastReceiver = new ConnectivityReceiver() {
		public void onReceive(Context applicationContext, Intent intent) {
			boolean isInternetPresent = false;
			isInternetPresent = (isNetworkAvailable(applicationContext) == 1);
			if(isInternetPresent){
				startTimmer();
			}else{
				stopTimmer();
			}
		}

		// Returns 1 only when the active network exists and reports connected, and 0 when there is
		// no ConnectivityManager or no active network.
		private int isNetworkAvailable(Context applicationContext) {
			ConnectivityManager connectivity = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null)
			{
				NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
				{
					return 1;
				}
			}
			return 0;
		}
	};



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept here because onCreateView and every callback use it for
		// preferences, dialogs and runOnUiThread.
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

		//Map Code
		org.osmdroid.config.Configuration.getInstance().setUserAgentValue("co.ixvolin.gpsport");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;

		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_inicio_osm, container, false);
		// The application context is used for Volley queues, location services and GPSTracker, so
		// none of these hold on to the activity.
		context = _activity.getApplicationContext();

		// The found view is passed to Utils.getBodyStyle, and the TextView it returns is the one
		// kept.
		noticemessage = Utils.getBodyStyle(_activity,noticemessage = (TextView) mainll.findViewById(R.id.noticemessage));

		// A non-empty Login_Message preference is shown in white above the map; an empty one hides
		// the banner. saveVehicleList repeats this check after each drawing.
		if(!(Utils.getPreferenceData(_activity, "Login_Message").equals(""))){
			noticemessage.setText(Utils.getPreferenceData(_activity, "Login_Message"));
			noticemessage.setTextColor(Color.parseColor("#ffffff"));
			noticemessage.setVisibility(View.VISIBLE);
		}else{
			noticemessage.setVisibility(View.GONE);
		}


		//Map Code
		map = (MapView) mainll.findViewById(R.id.map);

		map.setBuiltInZoomControls(true);

		map.setMultiTouchControls(true);
		// Multi-touch is enabled twice; the second call repeats the first.
		map.setMultiTouchControls(true);

		mapController = map.getController();
		mapController.setZoom(17.0); //set initial zoom-level, depends on your need
		mapController.setCenter(new GeoPoint(latitude, longitude));


		// This dialog stays up until saveVehicleList gets a reply or fails, or getNearByVehicle
		// finds no internet on the first loop.
		showProgressDialog(_activity.getString(R.string.Please_Wait));


		FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		//Last Location
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// The lookup is asynchronous: the timer's first run, at delay 0, can query with the
			// default coordinates before this listener updates latitude and longitude.
			mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					// Got last know location. In some rare situations this can be null.
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
					} else {
						// Storing 0,0 for a missing location is what getMapElement checks later
						// when no vehicle has set the center.
						latitude = 0;
						longitude = 0;
					}
				}
			});

		} else {
			// Without the permission, the last-location lookup is skipped and the default
			// coordinates stay in use until the GPS button supplies a position.
			ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
		}


		gps = new GPSTracker(context,getActivity());
		//Time Start
		startTimmer();

		// When GPSTracker reports no location source, the settings dialog is offered and gpsflag
		// lets the map center on a vehicle instead.
		if(!gps.canGetLocation()){
			showSettingsAlert(_activity);
			gpsflag = 1;
		}

		//Marker View Code
		View drawablerow = _inflater.inflate(R.layout.marker_drawable, null);
		drawableview = (LinearLayout) drawablerow.findViewById(R.id.llmarker);
		markericon = (ImageView) drawablerow.findViewById(R.id.markericon);
		markerplaca = (TextView) drawablerow.findViewById(R.id.markerplaca);
		// TBB and TBI preferences hold hex colours without the leading '#'; Color.parseColor
		// throws IllegalArgumentException if either one is empty or malformed.
		markerplaca.setBackgroundColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));
		markerplaca.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBI")));


		// Lifting the thread policy lets network and disk work run on the main thread, where
		// Volley delivers onResponse and where saveVehicleList downloads the icon files.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		((Button) mainll.findViewById(R.id.gpsicon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh GPSTracker is created on each press so the position read is current
				// rather than the one from start-up.
				gps = new GPSTracker(context,getActivity());
				if(gps.canGetLocation()){
					latitude = gps.getLatitude();
					longitude = gps.getLongitude();
					// Removing the tapped-point marker and resetting mcflag below makes the next
					// fetch and redraw use the device position.
					if(markeropthome != null){
						markeropthome.remove(map);
					}
					locateGPSTracker();
					GeoPoint mLocal = new GeoPoint(latitude, longitude);
					map.invalidate();
					mapController.animateTo(mLocal);

					// startTimmer does nothing while a timer exists, so stopping it first forces a
					// new timer whose first run, at delay 0, fetches right away.
					stopTimmer();
					mcflag = 0;
					timmerresetflag = 1;
					startTimmer();
				}
			}
		});

		return mainll;
	}


	//Map Code
	int timmerloop = 0;

	/**
	 * Adds a MyLocationNewOverlay that follows the device, with updates limited to 1000 m or 60000
	 * ms; getMapElement re-adds the latest one after clearing overlays.
	 */
	public void locateGPSTracker()
	{
		GpsMyLocationProvider mGpsMyLocationProvider = new GpsMyLocationProvider(_activity);
        mGpsMyLocationProvider.setLocationUpdateMinDistance(1000);
		mGpsMyLocationProvider.setLocationUpdateMinTime(60000);
        mMyLocationOverlay = new MyLocationNewOverlay(mGpsMyLocationProvider,map);
        mMyLocationOverlay.setDrawAccuracyEnabled(true);
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.enableFollowLocation();
		map.getOverlays().add(mMyLocationOverlay);
	}


	/**
	 * Runs on the timer's thread. With internet it starts a new thread for saveVehicleList;
	 * without it, it shows a dialog only before the first drawing (timmerloop 0), so later ticks
	 * stay silent.
	 */
	public void getNearByVehicle()
	{
		try {
			boolean isInternetAvailable = false;
			isInternetAvailable = (new NetworkConnection(_activity).isConnectingToInternet());
			if (isInternetAvailable) {
				new Thread(new Runnable() {
					public void run() {
						saveVehicleList();
					}
				}).start();
			} else {
				if (timmerloop == 0) {
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							Utils.showDialog(_activity,
									getString(R.string.Notification_Text),
									getString(R.string.No_Internet)).show();
						}
					});
				}
			}
		}catch (Exception e){
			// Any exception clears a pending map-tap query point, so the next fetch falls back to
			// the device position.
			if(mcflag == 1){
				mcflag = 0;
			}
			hideProgressDialog();
		}
	}

	/**
	 * Builds the URL as Home_URL + user code + "/lat/lng", for example
	 * ".../<code>/4.687883/-74.060004" with the defaults, using the tapped point instead when
	 * mcflag is 1.
	 */
	public void saveVehicleList(){
		String URL_Vehicle = "";
		URL_Vehicle = WebServices.Home_URL + Utils.getPreferenceData(_activity, "CodUserInc");
		if(mcflag==1){
			URL_Vehicle = URL_Vehicle+"/"+String.valueOf(mclatitude)+"/"+String.valueOf(mclongitude);
		}else{
			URL_Vehicle = URL_Vehicle+"/"+String.valueOf(latitude)+"/"+String.valueOf(longitude);
		}
		final String finalUrl = URL_Vehicle;
		// A new queue is made per request and stopped in both listeners once the reply arrives.
		final RequestQueue rq = Volley.newRequestQueue(context);
		StringRequest getRequest = new StringRequest(Request.Method.GET,finalUrl,
				new Response.Listener<String>()
				{
					@Override

					/*
					 * Called when we receive JSON from our request
					 */
					public void onResponse(final String response)
					{
						rq.stop();
						// If the fragment has been detached, getString and getResources would
						// fail, so the reply is dropped.
						if (!isAdded()) {
							return;
						}
						DBHelper _dbHelper = new DBHelper(_activity);
						// The stored list is emptied only once the response says "sucess"; a
						// response that fails to parse, or has "sucess" false, keeps the last list.
						try
						{
							JSONObject jsonroot = new JSONObject(response);

							if(jsonroot.getBoolean("sucess")){
								_dbHelper.deleteVehicleLocList();
								JSONObject result = jsonroot.getJSONObject("response");
								// The image base URL comes from each reply and is used below for
								// icon downloads.
								WebServices.iUrl = result.getString("iUrl");

								JSONArray arrayReportResult = result.getJSONArray("veh");

								for (int i = 0; i < arrayReportResult.length(); i++) {

									JSONObject jsonObjectrslt = arrayReportResult.getJSONObject(i);

									String TipoVehiculo = "";
									// Only a value with exactly one dot gives a type: "bus.png"
									// splits into "bus" and "png" and yields "bus". Any other
									// value leaves the type empty, and the vehicle is still saved.
									String [] TVArray = jsonObjectrslt.getString("TipoVehiculo").split("\\.");
									if(TVArray.length == 2){
										TipoVehiculo = TVArray[0];

										// An icon is downloaded only for types not yet recorded,
										// into a private file "<type>.png"; the type is recorded
										// only after the download returns, so a failed download is
										// retried on the next tick.
										if(_dbHelper.checkTipovehiculo(TipoVehiculo) == 0){
											try {
												if(!TipoVehiculo.equals("")) {
													FileOutputStream mFileOutputStream = _activity.openFileOutput(TipoVehiculo + ".png", Context.MODE_PRIVATE);
													IWMImageDownloader.DownloadFromUrl(WebServices.iUrl+jsonObjectrslt.getString("TipoVehiculo"),mFileOutputStream);
													_dbHelper.saveTipovehiculo(TipoVehiculo,"Downloads");
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}

									// A missing key throws JSONException, which ends the loop with
									// only the vehicles saved so far and skips drawing for this
									// tick.
									_dbHelper.saveVehicleLocation(jsonObjectrslt.getInt("ID"), jsonObjectrslt.getString("Placa"), TipoVehiculo, jsonObjectrslt.getString("Latitud"), jsonObjectrslt.getString("Longitud"), jsonObjectrslt.getString("Sentido"));

								}

								hideProgressDialog();
								if(timeoutflg == 0){
									getMapElement();

									if(!(Utils.getPreferenceData(_activity, "Login_Message").equals(""))){
										noticemessage.setText(Utils.getPreferenceData(_activity, "Login_Message"));
										noticemessage.setTextColor(Color.parseColor("#ffffff"));
										noticemessage.setVisibility(View.VISIBLE);
									}else{
										noticemessage.setVisibility(View.GONE);
									}
								}
								timeoutflg = 0;
							}else{
								hideProgressDialog();
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
							hideProgressDialog();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the refresh loop stops, and it restarts only when the user
						// confirms the timeout dialog or a lifecycle or connectivity event calls
						// startTimmer.
						rq.stop();
						Log.e("InicioOSM", error.toString());

						//Show Dialog Time Out
                        _activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) {
									Utils.showDialog(_activity,
											getString(R.string.Notification_Text),
											getString(R.string.Technical_Issue)).show();
								}
								// timeoutflg makes the first successful reply after this error
								// skip drawing.
								if (isAdded()) {
                                     stopTimmer();
									hideProgressDialog();
									timeoutflg = 1;
									timeoutDialog().show();
								}
							}
						});
					}
				});
		// add it to the RequestQueue
		rq.add(getRequest);

	}

    /**
     * Starts at 1 and is set to 1 by both tap handlers, which makes getMapElement clear old
     * overlays and permits centering.
     */
    int timmerresetflag = 1;
	/**
	 * Redraws the map from the stored vehicle list. It clears overlays, restores the location and
	 * tapped-point overlays, adds one marker per vehicle with a non-zero position, picks a center,
	 * and finally inserts the tap-event overlay.
	 */
	public void getMapElement(){
		InfoWindow.closeAllInfoWindowsOn(map);

        // Clearing first stops markers from earlier ticks from piling up, because every vehicle
        // marker is rebuilt below.
        if(timmerresetflag == 1) {
            map.getOverlays().clear();
            map.invalidate();
        }
        if(mMyLocationOverlay != null ) {
            map.getOverlays().add(mMyLocationOverlay);
            map.invalidate();
        }
        GeoPoint mLocal;

		if(mcflag == 1) {
			mLocal = new GeoPoint(mclatitude, mclongitude);
			if(markeropthome != null) {
                map.getOverlays().add(markeropthome);
                map.invalidate();
            }
		}else {
			mLocal = new GeoPoint(latitude, longitude);
		}

		DBHelper _dbHelper = new DBHelper(_activity);
		boolean chckflg = false;
		Drawable mDrawable;
		Bitmap bm;
		// Columns read below: 0 id (marker title), 1 plate (snippet and label), 2 type, 3
		// latitude, 4 longitude, 5 sentido used as the rotation.
		Cursor cur = _dbHelper.getVehicleLocList(-1);
		if (cur.moveToFirst()) {
			double lat, lng;
			do {
				String TipoVehiculo = "";
				TipoVehiculo = cur.getString(2);
				lat = cur.getDouble(3);
				lng = cur.getDouble(4);
				Float sentido = cur.getFloat(5);
				// A vehicle with latitude or longitude exactly 0 is skipped.
				if(lat != 0 && lng != 0) {
					//Icon Load
					markericon.setImageBitmap(Utils.getVehicleBitmap(context,_dbHelper.getTipovehiculoType(TipoVehiculo), TipoVehiculo));
					markerplaca.setText(cur.getString(1));

					// The template is measured unconstrained, laid out at its natural size and
					// cached, so it can be turned into a bitmap without being attached to a
					// window.
					drawableview.setDrawingCacheEnabled(true);

					drawableview.measure(
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
					drawableview.buildDrawingCache(true);
					drawableview.buildDrawingCache();

					// The bitmap is taken from the cache before the cache is disabled on the next
					// line, then rotated by the sentido value.
					bm = Utils.RotateBitmap(Bitmap.createBitmap(drawableview.getDrawingCache()),sentido);


					drawableview.setDrawingCacheEnabled(false);
					mDrawable = new BitmapDrawable(getResources(), bm);
					// Only the first drawn vehicle can become the center, and only when there is
					// no tapped point and GPS was off at start-up.
					if(!chckflg && mcflag == 0 && gpsflag == 1) {
						mLocal = new GeoPoint(lat, lng);
						chckflg = true;
					}
					//Markers
					GeoPoint gpmarker = new GeoPoint(lat, lng);
					Marker vehicleMarker = new Marker(map);
					vehicleMarker.setPosition(gpmarker);
					// Anchor 0.5,1 puts the bottom center of the icon on the vehicle's position.
					vehicleMarker.setAnchor(0.5f, 1);
					// The id stored as title is what CustomInfoWindow uses to request details; the
					// home marker's empty title keeps it out of that path.
					vehicleMarker.setTitle(cur.getString(0));
					vehicleMarker.setSnippet(cur.getString(1));
					vehicleMarker.isFlat();
					vehicleMarker.setIcon(mDrawable.mutate());

					vehicleMarker.setInfoWindow(new CustomInfoWindow(map));
					map.getOverlays().add(vehicleMarker);

					map.invalidate();
					alertdialog = 1;
				}
			} while (cur.moveToNext());
		}
		cur.close();
		_dbHelper.close();

		if(alertdialog == 0){
			Utils.showDialog(_activity,getString(R.string.Notification_Text), getString(R.string.No_Marker_Data_Home)).show();
			alertdialog = 1;
		}

		// If no vehicle set the center and the stored device position is exactly 0,0, the center
		// is 0,0, which also replaces a tapped point.
		if(chckflg == false){
			if(latitude == 0 && longitude == 0){
				mLocal = new GeoPoint(latitude, longitude);
			}
		}

		// Centering happens only on the first drawing, so later 30-second refreshes do not move a
		// map the user has panned.
		if(timmerloop == 0 && timmerresetflag == 1) {
			mapController.setCenter(mLocal);
			timmerloop = timmerloop + 1;
		}

        MapEventsOverlay OverlayEvents = new MapEventsOverlay(_activity, this);
        // Index 0 places the events overlay under the markers, so taps reach markers first and
        // only unhandled taps reach singleTapConfirmedHelper.
        map.getOverlays().add(0, OverlayEvents);



	}
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        onMapClickRoutine(p);
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        InfoWindow.closeAllInfoWindowsOn(map);
        return true;
    }
    /**
     * Moves the home marker to the tapped point and restarts the timer with mcflag 1, so the next
     * fetch, run at once, queries around that point.
     */
    public void onMapClickRoutine(GeoPoint p) {
        mclatitude = p.getLatitude();
        mclongitude = p.getLongitude();
        if(markeropthome != null){
            markeropthome.remove(map);
            map.invalidate();
        }

        GeoPoint gp1 = new GeoPoint(mclatitude, mclongitude);
        markeropthome  = new Marker(map);
        markeropthome.setPosition(gp1);
        markeropthome.setAnchor(0.5f, 1);
        markeropthome.setTitle("");
        markeropthome.isFlat();
        markeropthome.setIcon(getResources().getDrawable(R.drawable.marker_home).mutate());

        map.getOverlays().add(markeropthome);

        map.invalidate();

        stopTimmer();
        timmerresetflag = 1;
        mcflag = 1;

        startTimmer();
    }

	/**
	 * Bubble for vehicle markers. Opening it loads that vehicle's details into the fragment's
	 * popup fields and sets up the command buttons.
	 */
	class CustomInfoWindow extends MarkerInfoWindow {
		private CustomInfoWindow(MapView mapView) {
			super(R.layout.dialog_inicio_osm_popup, mapView);
			Button btnMoreInfo = (Button) (mView.findViewById(R.id.bubble_moreinfo));
			btnMoreInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		@Override
		public void onOpen(Object item) {
			super.onOpen(item);
			Marker marker = (Marker) item;
			// The home marker has an empty title, so only vehicle markers close other bubbles and
			// fetch details.
			if (!marker.getTitle().equals("")) {
				InfoWindow.closeAllInfoWindowsOn(map);
				mView.findViewById(R.id.bubble_image).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.bubble_title).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.bubble_description).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.bubble_subdescription).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.bubble_image).setVisibility(View.VISIBLE);


				// The fragment fields are pointed at this bubble's views, so clearPopupData and
				// the reply below update the bubble that is open now.
				llmainresult = (LinearLayout) mView.findViewById(R.id.llmainresult);
				btn_ou = (Button) mView.findViewById(R.id.btn_ou);
				btn_ap = (Button) mView.findViewById(R.id.btn_ap);
				btn_Enc = (Button) mView.findViewById(R.id.btn_Enc);
				btn_desp = (Button) mView.findViewById(R.id.btn_desp);
				layout_dialog_buttons = (LinearLayout) mView.findViewById(R.id.layout_dialog_buttons);
				llwait = (LinearLayout) mView.findViewById(R.id.llwait);
				txtloading = (TextView) mView.findViewById(R.id.txtloading);
				txt0 = (TextView) mView.findViewById(R.id.txt0);
				txt1 = (TextView) mView.findViewById(R.id.txt1);
				txt2 = (TextView) mView.findViewById(R.id.txt2);
				txt3 = (TextView) mView.findViewById(R.id.txt3);
				txt4 = (TextView) mView.findViewById(R.id.txt4);
				txt5 = (TextView) mView.findViewById(R.id.txt5);

				txtloading = Utils.getBodyStyle(_activity, txtloading);
				txt0 = Utils.getBodyStyle(_activity, txt0);
				txt1 = Utils.getBodyStyle(_activity, txt1);
				txt2 = Utils.getBodyStyle(_activity, txt2);
				txt3 = Utils.getBodyStyle(_activity, txt3);
				txt4 = Utils.getBodyStyle(_activity, txt4);
				txt5 = Utils.getBodyStyle(_activity, txt5);

				// Results and buttons stay hidden and the waiting view shows until the reply's UI
				// block runs.
				llmainresult.setVisibility(View.GONE);
				layout_dialog_buttons.setVisibility(View.GONE);
				llwait.setVisibility(View.VISIBLE);


				clearPopupData();
				String sbUser = "", SURL = "";
				try {
					sbUser = Utils.getPreferenceData(_activity, "CodUserInc");
					SURL = WebServices.Vehicle_Segu_Movil_Detials + marker.getTitle();

					SURL = CommonUtilities.concatIfNotEmpty(SURL,"/",sbUser);

					// Kept in a field because the command buttons and getSolicitarUbicacion send
					// this id.
					movil_id =  marker.getTitle();

					boolean isIn=false;
					isIn = (new NetworkConnection(_activity).isConnectingToInternet());
					if(isIn){
						RequestQueue rq = Volley.newRequestQueue(context);
						StringRequest getRequest = new StringRequest(Request.Method.GET,SURL,
								new Response.Listener<String>()
								{
									@Override
									public void onResponse(final String response)
									{
										// If parsing fails or "sucess" is false, the fields keep
										// the empty values set by clearPopupData, and the UI block
										// below then shows the No_Data dialog.
										try {
											JSONObject jsonroot = new JSONObject(response);
											if(jsonroot.getBoolean("sucess")){
												JSONObject jsonrslt = jsonroot.getJSONObject("response");
												JSONObject jsonvehi = jsonrslt.getJSONObject("veh");

												FdE = jsonvehi.getString("FdE");
												FdS = jsonvehi.getString("FdS");
												Lt = jsonvehi.getString("Lt");
												Lg = jsonvehi.getString("Lg");
												Vel = jsonvehi.getString("Vel");
												Std = jsonvehi.getString("Std");
												Info = jsonvehi.getString("Info");
												Zona = jsonvehi.getString("Zona");
												Pl = jsonvehi.getString("Pl");
												NI = jsonvehi.getString("NI");
												TV = jsonvehi.getString("TV");
												Cond = jsonvehi.getString("Cond");
												NEv = jsonvehi.getString("NEv");
												Clnt = jsonvehi.getString("Clnt");
												Sim = jsonvehi.getString("Sim");
												Mac = jsonvehi.getString("Mac");
												Bluet = jsonvehi.getString("Bluet");

												ApRem = jsonvehi.getBoolean("ApRem");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

										_activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												//System Data
												txt0.setText(Clnt);
												txt1.setText(Pl+ " - " + NI);
												txt2.setText("Conductor: " + Cond);
												txt3.setText(FdE + " " + NEv);
												txt4.setText(_activity.getString(R.string.Vel)+ Vel);
												txt5.setText(Info);

												llmainresult.setVisibility(View.VISIBLE);
												layout_dialog_buttons.setVisibility(View.VISIBLE);

												String TBB = Utils.getPreferenceData(_activity, "TBB");

												btn_ou = (Button) mView.findViewById(R.id.btn_ou);
												btn_ap = (Button) mView.findViewById(R.id.btn_ap);
												btn_Enc = (Button) mView.findViewById(R.id.btn_Enc);
												btn_desp = (Button) mView.findViewById(R.id.btn_desp);

												btn_ou.setBackgroundColor(Color.parseColor("#" + TBB));
												btn_ap.setBackgroundColor(Color.parseColor("#" + TBB));
												btn_Enc.setBackgroundColor(Color.parseColor("#" + TBB));
												btn_desp.setBackgroundColor(Color.parseColor("#" + TBB));

												btn_ou.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// The location request is throttled by flagsolubi
														// inside getSolicitarUbicacion.
														getSolicitarUbicacion();
													}
												});
												btn_ap.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														_activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if(_activity != null)
																{
																	try
																	{
																		// With Bluet 1 the command dialog gets the SIM and
																		// MAC values; otherwise the command goes through
																		// SeguimentMovilDetailOSM. Mode 1 is sent here and
																		// by btn_desp, and mode 0 by btn_Enc.
																		if(Integer.parseInt(Bluet) == 1){
																			Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, 1, _activity,movil_id, ApRem).show();
																		}else{
																			SeguimentMovilDetailOSM mSeguimentMovilDetailOSM = new SeguimentMovilDetailOSM();
																			mSeguimentMovilDetailOSM.getEnviarComando(1, _activity,movil_id,context);
																		}
																	}
																	catch (Exception e) {
																		Log.e("GpsPort", "Dialog Commands ", e);
																	}
																}
															}
														});
													}
												});
												btn_desp.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														_activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if(_activity != null)
																{
																	try
																	{
																		if(Integer.parseInt(Bluet) == 1){
																			Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, 1, _activity,movil_id, ApRem).show();
																		}else{
																			SeguimentMovilDetailOSM mSeguimentMovilDetailOSM = new SeguimentMovilDetailOSM();
																			mSeguimentMovilDetailOSM.getEnviarComando(1, _activity,movil_id, context);
																		}
																	}
																	catch (Exception e) {
																		Log.e("GpsPort", "Dialog Commands ", e);
																	}
																}
															}
														});
													}
												});
												btn_Enc.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														_activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if(_activity != null)
																{
																	try
																	{
																		if(Integer.parseInt(Bluet) == 1){
																			Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, 0, _activity,movil_id,ApRem).show();
																		}else{
																			SeguimentMovilDetailOSM mSeguimentMovilDetailOSM = new SeguimentMovilDetailOSM();
																			mSeguimentMovilDetailOSM.getEnviarComando(0, _activity,movil_id, context);
																		}
																	}
																	catch (Exception e) {
																		Log.e("GpsPort", "Dialog Commands ", e);
																	}
																}
															}
														});
													}
												});


												TipoUser = Utils.getPreferenceData(_activity, "TipoUser");
												Log.i("GioTest",TipoUser);
												// The command buttons appear only when the id is in
												// one of the listed ranges and the user type is 1,
												// 2, 5 or 9. For example, id 3500 with type 2
												// qualifies; then Bluet "1" with ApRem false shows
												// only btn_desp, and anything else shows btn_ap and
												// btn_Enc. btn_ou is not changed here.
												if((Integer.parseInt(movil_id) >= 90000 && Integer.parseInt(movil_id) <= 199999 || Integer.parseInt(movil_id) >= 60000 && Integer.parseInt(movil_id) <= 69999
														|| Integer.parseInt(movil_id) >= 70000 && Integer.parseInt(movil_id) <= 79999 || Integer.parseInt(movil_id) >= 3000 && Integer.parseInt(movil_id) <= 4999
														|| Integer.parseInt(movil_id) >= 30000 && Integer.parseInt(movil_id) <= 39999 || Integer.parseInt(movil_id) >= 7000 && Integer.parseInt(movil_id) <= 8999
														|| Integer.parseInt(movil_id) >= 80000 && Integer.parseInt(movil_id) <= 89999 || Integer.parseInt(movil_id) >= 40000 && Integer.parseInt(movil_id) <= 49999
														|| Integer.parseInt(movil_id) >= 30000 && Integer.parseInt(movil_id) <= 39999 || Integer.parseInt(movil_id) >= 20000 && Integer.parseInt(movil_id) <= 29999
														|| Integer.parseInt(movil_id) >= 9000 && Integer.parseInt(movil_id) <= 9999 || Integer.parseInt(movil_id) >= 15000 && Integer.parseInt(movil_id) <= 15500
												)
														&&
														 (  Integer.parseInt(TipoUser) == 1 || Integer.parseInt(TipoUser) == 9 || Integer.parseInt(TipoUser) == 2 || Integer.parseInt(TipoUser) == 5)){

                                                            if(Bluet.equals("1") && !ApRem ) {
                                                                btn_desp.setVisibility(View.VISIBLE);
                                                                btn_ap.setVisibility(View.GONE);
                                                                btn_Enc.setVisibility(View.GONE);
                                                            }else {
                                                                btn_ap.setVisibility(View.VISIBLE);
                                                                btn_Enc.setVisibility(View.VISIBLE);
                                                                btn_desp.setVisibility(View.GONE);
                                                            }
                                                }else{
													btn_ap.setVisibility(View.GONE);
													btn_Enc.setVisibility(View.GONE);
													btn_desp.setVisibility(View.GONE);
												}

												llwait.setVisibility(View.GONE);
												//empty
												if(Pl.equals("") && NI.equals("") && Cond.equals("") && FdE.equals("") && NEv.equals("") && Std.equals("") && Info.equals("")){
													Utils.showDialog(_activity,getString(R.string.Notification_Text), getString(R.string.No_Data)).show();
												}

											}
										});
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// On error the bubble stays in its waiting state and a
										// Technical_Issue dialog is shown.
										Log.e("VMSlideMenuActivity", error.toString());
										//Show Dialog Time Out
										_activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(_activity != null)
												{	// Show pop up
													Utils.showDialog(_activity,getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
												}
											}
										});
									}
								});
						// add it to the RequestQueue
						rq.add(getRequest);
					}else{
						Utils.showDialog(_activity,getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
					}
				}catch(Exception e){
					Log.e("IxvoLin", e.toString());
				}
			}
		}
	}


	/**
	 * Resets the detail strings and the six text views before a new detail request, so values from
	 * a previously opened vehicle are not shown.
	 */
	public void clearPopupData(){
		FdE = "";	FdS = "";	Lt = "";	Lg = "";	Vel = "";		Std = "";	Info = "";	Zona = "";	Pl = "";	NI = "";	TV = "";
		Cond = "";	NEv = "";	Clnt = "";
		txt0.setText("");
		txt1.setText("");
		txt2.setText("");
		txt3.setText("");
		txt4.setText("");
		txt5.setText("");
	}


	/**
	 * The new dialog replaces the stored reference, so hideProgressDialog dismisses the most
	 * recently shown one.
	 */
	public void showProgressDialog(String msg) {
		if (dialog != null) {
			dialog = null;
		}
		dialog = ProgressDialog.show(_activity, null, msg);
	}

	public void hideProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}


	/*Menu Listener*/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem menuItem;
		menuItem = _topmenu.findItem(R.id.abbtnsearch);
		// The search action is hidden while this map screen is shown.
		menuItem.setVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		startTimmer();
		IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered here and unregistered in onPause, so the two calls stay
		// paired across the fragment's visible period.
		_activity.registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping the timer here keeps background fetches from touching views while the fragment
		// is not visible.
		stopTimmer();
		if(timeoutdialog != null){
			timeoutdialog.dismiss();
		}
		_activity.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Creates a timer only if none exists, so repeated calls never start parallel loops. The first
	 * run comes at once and later runs every 30000 ms on the timer's own thread.
	 */
	public void startTimmer() {
		if(timer == null){
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					getNearByVehicle();
				}
			};
			timer.scheduleAtFixedRate(task, 0, 30000);
		}
	}
	public void stopTimmer() {
		if (timer != null) {
			timer.cancel();
			// Nulling the reference lets startTimmer build a new Timer, because a cancelled Timer
			// cannot schedule tasks again.
			timer = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The progress dialog is dismissed before the view goes away so it is not left attached to
		// the activity.
		hideProgressDialog();
		super.onDestroyView();
	}

	/**
	 * Dialog telling the user that GPS is off. Cancel just closes it, the settings button opens
	 * the system location settings, and the colours come from the TBB preference.
	 */
	public void showSettingsAlert(Context mContext) {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View view = inflater.inflate(R.layout.dialog_gps, null, false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(view);
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
		TextView txt_dialog_title_gps = (TextView) dialog.findViewById(R.id.txt_dialog_title);
		txt_dialog_title_gps = Utils.getH1Style(mContext,txt_dialog_title_gps);
		txt_dialog_title_gps.setTextColor(Color.parseColor("#ffffff"));
		txt_dialog_title_gps.setText(getString(R.string.GPS_Title));

		TextView txt_dialog_gps_message = (TextView) dialog.findViewById(R.id.txt_dialog_message);
		txt_dialog_gps_message = Utils.getBodyStyle(mContext,txt_dialog_gps_message);
		txt_dialog_gps_message.setText(getString(R.string.GPS_Message));

		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				dialog.dismiss();
			}
		});
		Button btn_setting = (Button) dialog.findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});
		LinearLayout back_dialog_gps = (LinearLayout) dialog.findViewById(R.id.lldialogmain);
		LinearLayout title_dialog_gps = (LinearLayout) dialog.findViewById(R.id.lldialogtitle);

		String TBB = Utils.getPreferenceData(_activity, "TBB");
		back_dialog_gps.setBackgroundColor(Color.parseColor("#" + TBB));
		title_dialog_gps.setBackgroundColor(Color.parseColor("#" + TBB));
		btn_cancel.setBackgroundColor(Color.parseColor("#" + TBB));
		btn_setting.setBackgroundColor(Color.parseColor("#" + TBB));
		dialog.show();
	}

	/**
	 * Builds a new "low internet" dialog after dismissing any earlier one. Its only button
	 * dismisses it and calls startTimmer, which restarts the refresh loop stopped in
	 * saveVehicleList's error path.
	 */
	public Dialog timeoutDialog(){

		if (timeoutdialog != null) {
			timeoutdialog.dismiss();
			timeoutdialog = null;
		}

		timeoutdialog = new Dialog(_activity);
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View view = inflater.inflate(R.layout.dialog_timeout, null, false);
			timeoutdialog.setCanceledOnTouchOutside(false);
			timeoutdialog.setContentView(view);
			if (timeoutdialog.getWindow() != null) {
				timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
		TextView txt_dialog_title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
		txt_dialog_title = Utils.getH1Style(_activity,txt_dialog_title);
		txt_dialog_title.setTextColor(Color.parseColor("#ffffff"));
		txt_dialog_title.setText(getString(R.string.Notification_Text));

		TextView txt_dialog_message = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
		txt_dialog_message = Utils.getBodyStyle(_activity,txt_dialog_message);
		txt_dialog_message.setTextColor(Color.parseColor("#555555"));
		txt_dialog_message.setText(getString(R.string.Low_Internet));


		Button btn_yes = (Button) timeoutdialog.findViewById(R.id.btn_yes);

		btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				timeoutdialog.dismiss();
				startTimmer();
			}
		});

		LinearLayout back_dialog = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
		LinearLayout title_dialog = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);

		String TBB = Utils.getPreferenceData(_activity, "TBB");
		back_dialog.setBackgroundColor(Color.parseColor("#" + TBB));
		title_dialog.setBackgroundColor(Color.parseColor("#" + TBB));
		btn_yes.setBackgroundColor(Color.parseColor("#" + TBB));

		return timeoutdialog;
	}


	String sbrespmsg;
	String movil_id;
	/**
	 * Sends a location request for movil_id, limited to about one every 30 seconds. While
	 * flagsolubi is 1, a press only shows the Wait_30_Sec toast; the reply's "message" text is
	 * shown in a dialog.
	 */
	public void getSolicitarUbicacion(){
		if(flagsolubi == 0) {
			// The throttle starts before the request is sent, so a failed or offline request also
			// blocks new ones for the window.
			startSolUBITimmer();
			sbrespmsg = "";
			try {
				String urldt = WebServices.Vehicle_Segu_SolicitarUbicacion + Utils.getPreferenceData(_activity, "CodUserInc") + "/" + movil_id;
				Log.e("GpsPort", "urldt " + urldt);
				Boolean  isInternetPresent = new NetworkConnection(_activity).isConnectingToInternet();
				if (isInternetPresent) {
					new Thread(new Runnable()
					{
						public void run()
						{
							RequestQueue rq = Volley.newRequestQueue(context);
							StringRequest getRequest = new StringRequest(Request.Method.GET,urldt, new Response.Listener<String>()
							{
								@Override
								public void onResponse(final String response)
								{
									try
									{
										final JSONObject jsonroot = new JSONObject(response);
										// If parsing fails, sbrespmsg stays empty and an empty
										// message dialog is shown.
										sbrespmsg = jsonroot.getString("message");
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									_activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Utils.showDialog(_activity,getString(R.string.Notification_Text),sbrespmsg).show();
										}
									});
								}
							},
							new Response.ErrorListener()
							{
							@Override
							public void onErrorResponse(VolleyError error)
							{
							Log.e("InicioOSM", error.toString());
							_activity.runOnUiThread(new Runnable()
							{
							@Override
							public void run()
							{
								if(_activity != null)
								{	// Show pop up
									Utils.showDialog(_activity,getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
								}
							}
							});
							}
							});
							rq.add(getRequest);
						}
						}).start();
				} else {
					hideProgressDialog();
					Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
				}
			}catch (Exception e){
				hideProgressDialog();
			}
		}else{
			Toast.makeText(_activity,R.string.Wait_30_Sec,Toast.LENGTH_SHORT).show();
		}
	}
	String TipoUser = "";
	int flagsolubi = 0;
	Timer timerSolUbi;
	TimerTask taskSolUbi;
	/**
	 * The task runs first at delay 0 and sets flagsolubi to 1. Its second run, 30000 ms later,
	 * resets it to 0 and cancels the timer, so the throttle lasts one period.
	 */
	public void startSolUBITimmer() {
		if (timerSolUbi != null) {
			timerSolUbi = null;
		}
		timerSolUbi = new Timer();
		taskSolUbi = new TimerTask() {
			@Override
			public void run() {
				if(flagsolubi == 1){
					flagsolubi = 0;
					stopSolUBITimmer();
				}else{
					flagsolubi = 1;
				}
			}
		};
		timerSolUbi.scheduleAtFixedRate(taskSolUbi, 0, 30000);
	}
	/**
	 * Cancels and drops the throttle timer; it is called from the timer's own task once the period
	 * ends.
	 */
	public void stopSolUBITimmer() {
		if (timerSolUbi != null) {
			timerSolUbi.cancel();
			timerSolUbi = null;
		}
	}
}
