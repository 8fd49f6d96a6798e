/*
 * Tracks one vehicle on a Google map: a java.util.Timer calls getMovilDetails every 30 seconds,
 * which fetches the vehicle's details with Volley, stores them in SQLite and, when the position
 * has changed, draws a rotated marker and reloads the surrounding vehicles. The tracked and nearby
 * markers are all rendered from one off-screen layout. A custom info-window adapter fills one
 * shared popup view, either from the SQLite row matched by the marker snippet or by fetching a
 * nearby vehicle's details. While timmerloop is 0, each cycle also sets the map type, traffic,
 * popup button listeners and button visibility, and requests the one-time KML overlay download.
 * Network loss, request errors and a 30-second throttle on location requests stop, restart or
 * block polling and requests.
 */
package co.ixvolin.seguimient;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ixvolin.database.DBHelper;
import co.ixvolin.gpsport.CommonUtilities;
import co.ixvolin.gpsport.ConnectivityReceiver;
import co.ixvolin.gpsport.GPSTracker;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.IWMImageDownloader;
import co.ixvolin.includes.MapWrapperLayout;
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.OnInfoWindowElemTouchListener;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;
import co.ixvolin.librarykml.KmlContainer;
import co.ixvolin.librarykml.KmlLayer;
import co.ixvolin.librarykml.KmlPlacemark;
import co.ixvolin.librarykml.KmlPolygon;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered as the map's ready callback in onCreateView; onTouch returns true, so any view this
 * fragment is given to as a touch listener consumes its events.
 */
@SuppressLint({ "UseSparseArrays", "SimpleDateFormat", "HandlerLeak","InflateParams" }) public class SeguimentMovilDetail extends Fragment implements OnTouchListener, OnMapReadyCallback {
	// Set in onAttach and used as the context for dialogs, preferences, DBHelper instances and
	// runOnUiThread calls.
	Activity _activity;
	ViewGroup _container;
	LayoutInflater _inflater;
	Bundle _savedInstanceState;
	public Menu _topmenu;
	TextView txtloading, txt1, txt2, txt3, txt4, txt5, markerplaca;
	Button btn_ou, btn_ap, btn_Enc, btn_desp, btn_iam;
	View popwindow;
	// Holds the message from the last location-request response; it is reset to empty before each
	// request.
	String clientid, movil_id, movil_name, sbrespmsg;
	// latitude and longitude are the tracked vehicle's last position, 0 until the first response;
	// curlat and curlong are the device position used by getIrAlMovil.
	double latitude = 0, longitude = 0, curlat = 0, curlong = 0;
	// Copied on each position change: TipoVehiculo is the icon name from TV without its extension,
	// Placa the plate and Sentido the Std string later parsed as the marker's rotation angle.
	String TipoVehiculo = "", Placa = "", Sentido = "";
	Context context;
	// Static so the inflated layout, including its embedded map fragment, outlives this fragment
	// instance; onCreateView detaches it from any old parent and keeps it when re-inflation fails.
	private static View view;
	GoogleMap mMap;
	LinearLayout mainll, drawableview, llmainresult, llwait;
	ImageView markericon;
	ProgressDialog dialog;
	// alertdialog becomes 1 after the first notice or error dialog so later polls stay silent, and
	// nothing in this class sets it back to 0. timmerloop stays 0 until the KML step has finished
	// or failed, and gates the setup in onMapReady, getMapElement and updateMarker.
	int alertdialog = 0, timmerloop = 0;
	GPSTracker gps;
	private KmlLayer kmlLayer;
	TimerTask task, taskSolUbi;
	Timer timer, timerSolUbi;
	Dialog timeoutdialog;
	// Fields of the last vehicle details response, shared by saveMovilData, the nearby info-window
	// fetch and clearPopupData; the popup texts are built from them.
	String FdE = "", FdS = "", Lt = "", Lg = "", Vel = "", Std = "", Info = "", Zona = "", Pl = "", NI = "", TV = "", Cond = "", NEv = "", Sim = "" , Mac = "",Bluet = "";
	// ApRem, together with Bluet, Sim and Mac, comes from the tracked vehicle's response and
	// decides which command buttons show and how commands are sent.
	boolean ApRem;
	Marker mapmarker;
	// Counts position changes; each new value is both the SQLite key of the saved popup row and
	// the snippet of the marker drawn for it, which is how the info-window adapter finds the row.
	int markercnt = 0;
	// Indexed by curMapTypeIndex; for example a stored "2" selects MAP_TYPE_SATELLITE, and index 0
	// shows no base map.
	private final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN };
	// Defaults to 1, MAP_TYPE_NORMAL, when the "Google_MapType" preference is empty.
	private int curMapTypeIndex = 1;
	// timeoutflg is set to 1 when a detail request fails and makes the next position change skip
	// the marker redraw once. flagsolubi is 1 while the 30-second block on location requests is
	// active.
	int timeoutflg = 0, flagsolubi = 0;
	private OnInfoWindowElemTouchListener infoButtonListenerIam, infoButtonListenerOu, infoButtonListenerdesp, infoButtonListenerApg ,infoButtonListenerEnc;
	String TipoUser = "";
	MapWrapperLayout mapWrapperLayout;
	// Markers drawn for nearby vehicles, kept so drawNearByMarker can remove the whole set before
	// drawing the new one.
	List<Marker> nearbymarkers = new ArrayList<Marker>();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored before onCreateView runs, which reads preferences and the application context
		// through it.
		_activity = activity;
	} // END - onAttach ( Activity activity )
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	} // END - onActivityCreated ( Bundle savedInstanceState )
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and can hide the search item.
		setHasOptionsMenu(true);
	} // END - onCreate ( Bundle savedInstanceState )
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The preference must hold an integer index into MAP_TYPES, or Integer.valueOf throws; an
		// empty value keeps the default.
		if (!Utils.getPreferenceData(_activity, "Google_MapType").equals(""))
			curMapTypeIndex = Integer.valueOf(Utils.getPreferenceData(_activity, "Google_MapType"));
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;
		
		// The caller must supply clientid, movil_id and movil_name; movil_id must also parse as an
		// integer for the button rules in updateMarker.
		Bundle mArgs = getArguments();
		clientid = mArgs.getString("clientid");
		movil_id = mArgs.getString("movil_id");
		movil_name = mArgs.getString("movil_name");
		
		// A static view still attached to the previous container is removed first, because a view
		// can have only one parent and adding it again would throw.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		} // END - if (view != null)
		
		// Inflating a layout that declares the map fragment a second time can throw
		// InflateException; the catch then keeps the static view from the previous creation.
		try
		{
			view = inflater.inflate(R.layout.fragment_segu_movil, container, false);
		}
		catch(InflateException e)
		{
			// Map is already here, no need to anything here
        } // END - catch(InflateException e)

		mainll = (LinearLayout) view.findViewById(R.id.mainll);
		context = _activity.getApplicationContext();
		
		final RelativeLayout llheader = (RelativeLayout) view.findViewById(R.id.llmovil);
		// Color constants and preferences hold hex digits without the leading '#', for example
		// "336699" becomes "#336699"; a value Color.parseColor cannot read throws
		// IllegalArgumentException.
		llheader.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));
		
		TextView imgmovil = (TextView) view.findViewById(R.id.imgmovil);
		imgmovil = Utils.getIconFont(_activity, imgmovil);
		imgmovil.setText(movil_name);
		imgmovil.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		// The final text is a single glyph drawn by the icon font set through Utils.getIconFont,
		// replacing the name set above.
		imgmovil.setText("k");
		
		TextView movilitle = (TextView) view.findViewById(R.id.lblmovilitle);
		movilitle = Utils.getH1Style(_activity, movilitle);
		movilitle.setText(movil_name);
		
		TextView movildate = (TextView) view.findViewById(R.id.lblmovildate);
		movildate = Utils.getH1Style(_activity, movildate);
		String currentDateTimeString = (new SimpleDateFormat("dd-MM-yyyy")).format(Calendar.getInstance().getTime());
		movildate.setText(currentDateTimeString);
		
		DBHelper db = new DBHelper(_activity);
		// Clears saved popup rows, so the keys this instance numbers from 1 through markercnt
		// never meet rows left by an earlier screen.
		db.deleteSegiPopupDtl(); // SQLite - Clear Table
		
		mapWrapperLayout = (MapWrapperLayout) view.findViewById(R.id.map_relative_layout);
		SupportMapFragment fragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.mapmovil);
		// onMapReady is called later and sets mMap, which getMapElement, updateMarker,
		// drawNearByMarker and getIrAlMovil draw on.
		fragment.getMapAsync(this);

		// The progress dialog is dismissed by the first response with a changed position, or on a
		// request error or missing network.
		showProgressDialog(_activity.getString(R.string.Please_Wait));
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				getMovilDetails();
			} // END - public void run()
		};

		// A delay of 0 makes the timer's first run immediate, so together with the direct call
		// below two detail requests go out at start. startTimmer, called from onResume, then sees
		// a non-null timer and adds no third.
		timer.scheduleAtFixedRate(task, 0, 30000);
		getMovilDetails();
		
		// "TBB" supplies the accent color used for the marker label, popup buttons, route line and
		// dialogs; "TBI" supplies the label text color.
		String markerbgcolor = Utils.getPreferenceData(_activity, "TBB");

		// Off-screen marker template: updateMarker and drawNearByMarker both rewrite markericon
		// and markerplaca and render drawableview to a bitmap for each marker.
		View markerview = _inflater.inflate(R.layout.marker_drawable, null);
		drawableview = (LinearLayout) markerview.findViewById(R.id.llmarker);
		markericon = (ImageView) markerview.findViewById(R.id.markericon);
		markerplaca = (TextView) markerview.findViewById(R.id.markerplaca);
		markerplaca.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		markerplaca.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBI")));
		
		// One popup view serves every info window; the adapter rewrites its texts and visibility
		// before returning it and hands it to mapWrapperLayout.setMarkerWithInfoWindow.
		popwindow = _inflater.inflate(R.layout.dialog_seguiment_popup_layout, null);
		llmainresult = (LinearLayout) popwindow.findViewById(R.id.llmainresult);
		llwait = (LinearLayout) popwindow.findViewById(R.id.llwait);
		txtloading = (TextView) popwindow.findViewById(R.id.txtloading);
		txt1 = (TextView) popwindow.findViewById(R.id.txt1);
		txt2 = (TextView) popwindow.findViewById(R.id.txt2);
		txt3 = (TextView) popwindow.findViewById(R.id.txt3);
		txt4 = (TextView) popwindow.findViewById(R.id.txt4);
		txt5 = (TextView) popwindow.findViewById(R.id.txt5);
		
		txtloading = Utils.getBodyStyle(_activity, txtloading);
		txt1 = Utils.getBodyStyle(_activity, txt1);
		txt2 = Utils.getBodyStyle(_activity, txt2);
		txt3 = Utils.getBodyStyle(_activity, txt3);
		txt4 = Utils.getBodyStyle(_activity, txt4);
		txt5 = Utils.getBodyStyle(_activity, txt5);

		btn_ou = (Button) popwindow.findViewById(R.id.btn_ou);
		btn_ap = (Button) popwindow.findViewById(R.id.btn_ap);
		btn_Enc = (Button) popwindow.findViewById(R.id.btn_Enc);
		btn_desp = (Button) popwindow.findViewById(R.id.btn_desp);
		btn_iam = (Button) popwindow.findViewById(R.id.btn_iam);
		 
		btn_ou.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
        btn_ap.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
        btn_Enc.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
        btn_iam.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
        btn_desp.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		
		return view;
	} // END - onCreateView ( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Only from here on can the map be drawn on; later detail responses use this reference.
		mMap = googleMap;

		// setMyLocationEnabled requires the fine-location permission; without it the my-location
		// layer is left off instead of throwing a SecurityException.
		if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
			mMap.setMyLocationEnabled(true);

		// Starts at a fixed default coordinate at zoom 18; the vehicle's position replaces it once
		// updateMarker has a position.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.66444, -74.14320), 18));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(18), 2000, null);
		// 59 dp is converted to pixels for the wrapper; at density 3.0 this is 177.
		mapWrapperLayout.init(mMap, getPixelsFromDp(_activity, 59 + 0));
		// Clearing only while timmerloop is 0 leaves the KML layer and markers in place on later
		// map-ready calls.
		if (timmerloop == 0)
			mMap.clear();
	} // END - onMapReady ( GoogleMap googleMap )


	// Adds 0.5 before truncating to round to the nearest pixel: 59 dp at density 1.5 gives 88.5 +
	// 0.5 = 89.0, which becomes 89.
	public static int getPixelsFromDp(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	} // END public static int getPixelsFromDp(Context context, float dp)
	
	// Runs on the timer thread as well as from onCreateView. It only checks connectivity and then
	// either enqueues the request or, offline, dismisses the progress dialog and shows a notice;
	// any exception just dismisses the dialog.
	public void getMovilDetails() {
		try {
			NetworkConnection nw = new NetworkConnection(_activity);

			if (nw.isConnectingToInternet()) 
				saveMovilData(); // Call webservice Get Monvil's Data
			 else {
				hideProgressDialog();
				Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
			} // END - if (nw.isConnectingToInternet())
		} catch (Exception e) {
			hideProgressDialog();
		} // END - try
	} // END - public void getMovilDetails()
	
	// Requests the tracked vehicle's details. On success it updates the shared fields and caches
	// the type icon, and on a position change it also saves a popup row and redraws; a failed
	// result or request shows at most one dialog for this instance.
	public void saveMovilData() {
		final int[] tempflg = {0};
		String codeuser = Utils.getPreferenceData(_activity, "CodUserInc");
		String urldt = WebServices.Vehicle_Segu_Movil_Detials + movil_id;
		urldt = CommonUtilities.concatIfNotEmpty(urldt, "/", codeuser);
		Log.d("Seguimiento", urldt);
		
		// A new queue is created for each request and stopped in whichever listener runs; Volley
		// delivers both listeners on the main thread.
		RequestQueue queue = Volley.newRequestQueue(context);
		
		StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
			public void onResponse(String response) {
				queue.stop();
				tempflg[0] = 0;
				DBHelper db = new DBHelper(_activity);
				try {
					JSONObject json = new JSONObject(response);
					// A missing key or a body that is not a JSON object throws JSONException,
					// caught below, so that poll changes nothing.
					boolean sucess = json.getBoolean("sucess");
					final String rspmsg = json.getString("message");
					if (sucess) {
						 JSONObject vehobj = json.getJSONObject("response").getJSONObject("veh");
						 
						 FdE = vehobj.getString("FdE");
						 FdS = vehobj.getString("FdS");
						 Lt  = vehobj.getString("Lt");
						 Lg  = vehobj.getString("Lg");
						 Vel = vehobj.getString("Vel");
						 Std = vehobj.getString("Std");
						 Info = vehobj.getString("Info");
						 Zona = vehobj.getString("Zona");
						 Pl = vehobj.getString("Pl");
						 NI = vehobj.getString("NI");
						 TV = vehobj.getString("TV");
						 Cond = vehobj.getString("Cond");
						 NEv = vehobj.getString("NEv");
						 Sim  = vehobj.getString("Sim");
						 Mac = vehobj.getString("Mac");
						 Bluet = vehobj.getString("Bluet");
						 ApRem = vehobj.getBoolean("ApRem");
						 String TVName = "";
						 
						 // The icon file name must have exactly one dot: "icon.png" gives TVName
						 // "icon", while "a.b.png" or "icon" split into three or one parts and
						 // leave TVName empty, so no icon is downloaded and TipoVehiculo becomes
						 // empty.
						 String tvfile = vehobj.getString("TV");
						 String[] parts = tvfile.split("\\.");
						 
						 if(parts.length == 2)
						 {
							 TVName = parts[0];
							 int tbrcnt = db.checkTipovehiculo(TVName);
							 
							 // An icon is fetched only when its type is not yet recorded.
							 // saveTipovehiculo runs after the download, so a failed download is
							 // only logged, the type stays unrecorded and the next response tries
							 // again.
							 if(tbrcnt == 0)
							 {
								 FileOutputStream fos;
								 try {
									 if(!TVName.equals(""))
									 {
										 fos = _activity.openFileOutput(TVName + ".png", Context.MODE_PRIVATE);
										 IWMImageDownloader.DownloadFromUrl(WebServices.iUrl + vehobj.getString("TV"), fos);
										 db.saveTipovehiculo(TVName,"Downloads");
									 }							 
								 } catch (Exception e) {
									e.printStackTrace();
								 }
							 }							 
						 }

						 // Both coordinates must differ from the stored ones: a move from (1.0,
						 // 2.0) to (1.0, 2.5) skips this branch. The check keeps an unchanged
						 // position from adding a row and a marker every 30 seconds.
						 if (!(latitude == vehobj.getDouble("Lt")) && !(longitude == vehobj.getDouble("Lg"))) {
							 tempflg[0] = 1;  
							 markercnt += 1;
							 latitude = vehobj.getDouble("Lt");
							 longitude = vehobj.getDouble("Lg");
							 TipoVehiculo = TVName;
							 Placa = vehobj.getString("Pl");
							 Sentido = vehobj.getString("Std");
							 // Saves the popup row under the new markercnt; the marker drawn by
							 // updateMarker carries the same number as its snippet.
							 db.saveSegiPopupDtl(String.valueOf(markercnt), FdE, FdS, Lt, Lg, Vel, Std, Info, Zona, Pl, NI, TV, Cond, NEv);
							 hideProgressDialog();
							 // After a timeout, the first changed position only updates the stored
							 // data and nearby vehicles; clearing timeoutflg lets the next change
							 // redraw the marker.
							 if (timeoutflg == 0) // Condition For Timeout
								 getMapElement(); // Update Marker
							 else
								 timeoutflg = 0;
							 getNearByMarker(); // Other vehicles around the new position
						 }
					} else {
						// A result flagged as failed shows the service message once; alertdialog
						// then keeps later polls silent.
						if (alertdialog == 0) {
							_activity.runOnUiThread(new Runnable() {
								public void run() {
									Utils.showDialog(_activity, getString(R.string.Notification_Text), rspmsg).show();
								} // END - public void run()
							});
							alertdialog = 1;
						} // END - if (alertdialog == 0)
					} // END - if (sucess)
				} catch (JSONException e) {
					e.printStackTrace();
				} // END - try
			} // END - public void onResponse(String response)
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				queue.stop();
				Log.e("SeguimientMovilDetail", error.toString());
				
				// Only the first error of this instance gets the Technical_Issue dialog; isAdded
				// guards getString, which throws on a fragment that is not attached.
				if (alertdialog == 0) {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							if (isAdded())
								Utils.showDialog(_activity, getString(R.string.Notification_Text),getString(R.string.Technical_Issue)).show();
						} // END - public void run()
					});
					alertdialog = 1;
				} // END - if (alertdialog == 0)
				
				// Each error stops polling and shows the timeout dialog, whose button restarts the
				// timer; timeoutflg marks the one skipped redraw handled in the success path.
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded()) {
							stopTimmer(); // Stop Timmer
							hideProgressDialog();
							timeoutflg = 1;
							timeoutDialog().show(); // Show Timeout Dialog
						} // END - if (isAdded())
					} // END - public void run()
				});
				hideProgressDialog();
			} // END - public void onErrorResponse(VolleyError error)
		});

		queue.add(getReq);

	} // END - public void saveMovilData()
	
	private void getMapElement() {
		// Centres on the default coordinate at the current zoom first; updateMarker then moves the
		// camera to the vehicle when it has a position.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.66444, -74.14320), mMap.getCameraPosition().zoom));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom), 2000, null);	
		updateMarker();
		// The KML overlay is requested only while timmerloop is 0; the finished download, or any
		// failure, sets it to 1.
		if (timmerloop == 0)
			downloadKMLFile();
	} // END - private void getMapElement()
	
	// Draws a new marker for the current position and, while timmerloop is 0, sets up the map
	// type, traffic, popup button listeners, info-window adapter and which command buttons show.
	public void updateMarker() {
		LatLng camerapoint = new LatLng(4.66444, -74.14320);

		// A 0 in either coordinate counts as no position: the camera stays on the default
		// coordinate and a No_Marker_Data notice appears once.
		if (latitude != 0 && longitude != 0) {
			DBHelper db = new DBHelper(_activity);
			
			markericon.setImageBitmap(Utils.getVehicleBitmap(context, db.getTipovehiculoType(TipoVehiculo), TipoVehiculo));
			// The label is the text after the first space of FdE, for example "part1 part2" gives
			// "part2"; an FdE without a space is shown whole.
			String [] strpl = FdE.split(" ");
			String Plate = FdE;
			if(strpl.length > 1)
			{
				Plate = strpl[1];
			}
			markerplaca.setText(Plate);
			
			drawableview.setDrawingCacheEnabled(true);
			// The template is never attached to a window, so it is measured with UNSPECIFIED specs
			// to take its natural size and laid out at that size before its drawing cache is
			// built.
			drawableview.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
		            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
			drawableview.buildDrawingCache(true);
			drawableview.buildDrawingCache();
			
			// The bitmap is copied out before caching is switched off again. Sentido must parse as
			// a float, the angle passed to Utils.RotateBitmap, or NumberFormatException is thrown.
			Bitmap markerbmp = Utils.RotateBitmap(Bitmap.createBitmap(drawableview.getDrawingCache()), Float.valueOf(Sentido));
			drawableview.setDrawingCacheEnabled(false);
		
			camerapoint = new LatLng(latitude, longitude);
			LatLng markerpoint = new LatLng(latitude, longitude);
			// Anchoring at the centre with flat(true) keeps the rotated icon centred on the
			// position and lying on the map surface; the "segi" title selects the tracked-vehicle
			// branch of the info-window adapter.
			MarkerOptions markeroptions = new MarkerOptions().position(markerpoint).title("segi").snippet(String.valueOf(markercnt)).anchor(0.5f, 0.5f).flat(true).icon(BitmapDescriptorFactory.fromBitmap(markerbmp));
			mapmarker = mMap.addMarker(markeroptions);
		} else {
			camerapoint = new LatLng(4.66444, -74.14320);
			if (alertdialog == 0) {
				Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Marker_Data)).show();
				alertdialog = 1;
			} // END - if (alertdialog == 0)
		} // END - if (latitude != 0 && longitude != 0)
		
		if (timmerloop == 0) {
			mMap.setMapType(MAP_TYPES[curMapTypeIndex]);
			
			// Traffic is switched on only when the "Traffic_View" preference is "1"; any other
			// value leaves the map's current setting.
			if (Utils.getPreferenceData(_activity, "Traffic_View").equals("1"))
				mMap.setTrafficEnabled(true); // setTraffic Feed
        
			infoButtonListenerIam = new OnInfoWindowElemTouchListener(btn_iam) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					// Uses the device position when GPSTracker can provide it and draws a line to
					// the vehicle; otherwise it offers the location settings.
					gps = new GPSTracker(context, _activity);
					if(gps.canGetLocation()){
						
						curlat = gps.getLatitude();
						curlong = gps.getLongitude();
						getIrAlMovil();
					}
					else
						showSettingsAlert(_activity);
				} // END - protected void onClickConfirmed(View v, Marker marker)
			}; // END - anonymous class
			
			 infoButtonListenerOu = new OnInfoWindowElemTouchListener(btn_ou) {
					@Override
					protected void onClickConfirmed(View v, Marker marker) {
						// The request itself is throttled inside getSolicitarUbicacion.
						getSolicitarUbicacion();
					} // END - protected void onClickConfirmed(View v, Marker marker)
				}; // END - anonymous class
				
				infoButtonListenerEnc = new OnInfoWindowElemTouchListener(btn_Enc) {
					@Override
					protected void onClickConfirmed(View v, Marker marker) {
					// Bluet equal to 1 sends through the dialog from Utils.showDialogSendCommands
					// with Sim and Mac; any other number goes through
					// SeguimentMovilDetailOSM.getEnviarComando. A Bluet that is not an integer
					// throws, which the catch only logs. This button passes command code 0.
					_activity.runOnUiThread(new Runnable() {
						public void run() {
								if (_activity != null) { 
									try {
										if (Integer.parseInt(Bluet) == 1) 
								   		{
								   			Utils.showDialogSendCommands(context, "Enviar Comandos ",Sim,Mac,0,_activity, movil_id, ApRem).show();
								   		}	
								   		else
								   		{
								   			 SeguimentMovilDetailOSM mm = new SeguimentMovilDetailOSM();
								   			 mm.getEnviarComando(0, _activity, movil_id, context);
								   		}
									} catch (Exception e) {
										Log.e("GpsPort", "Dialog Commands ", e);
									}
								}
								}});
								} 
							};
							
				// Same routing as btn_Enc, with command code 1.
				infoButtonListenerApg = new OnInfoWindowElemTouchListener(btn_ap) {
						@Override
						protected void onClickConfirmed(View v, Marker marker) {
						_activity.runOnUiThread(new Runnable() {
							public void run() {
									if (_activity != null) { 
										try {
											if (Integer.parseInt(Bluet) == 1) 
									   		{
									   			Utils.showDialogSendCommands(context, "Enviar Comandos ",Sim,Mac,1,_activity, movil_id, ApRem).show();
									   		}	
									   		else
									   		{
									   			 SeguimentMovilDetailOSM mm = new SeguimentMovilDetailOSM();
									   			 mm.getEnviarComando(1, _activity, movil_id, context);
									   		}
										} catch (Exception e) {
											Log.e("GpsPort", "Dialog Commands ", e);
										}
									}
									}});
									} 
								};
					
				// Same routing as btn_ap, also with command code 1.
				infoButtonListenerdesp = new OnInfoWindowElemTouchListener(btn_desp) {
						@Override
						protected void onClickConfirmed(View v, Marker marker) {
						_activity.runOnUiThread(new Runnable() {
							public void run() {
									if (_activity != null) { 
										try {
											if (Integer.parseInt(Bluet) == 1) 
									   		{
									   			Utils.showDialogSendCommands(context, "Enviar Comandos ",Sim,Mac,1,_activity, movil_id, ApRem).show();
									   		}	
									   		else
									   		{
									   			 SeguimentMovilDetailOSM mm = new SeguimentMovilDetailOSM();
									   			 mm.getEnviarComando(1, _activity, movil_id, context);
									   		}
										} catch (Exception e) {
											Log.e("GpsPort", "Dialog Commands ", e);
										}
									}
									}});
									} 
								};
			
			// Each button's action sits in onClickConfirmed of its OnInfoWindowElemTouchListener.
			btn_iam.setOnTouchListener(infoButtonListenerIam);
	        btn_ou.setOnTouchListener(infoButtonListenerOu);
	        btn_Enc.setOnTouchListener(infoButtonListenerEnc);
	        btn_ap.setOnTouchListener(infoButtonListenerApg);
	        btn_desp.setOnTouchListener(infoButtonListenerdesp);
	        
	        // One adapter serves all markers and picks its content by marker title.
	        mMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(context));
	        
	        TipoUser = Utils.getPreferenceData(_activity, "TipoUser");
	        
	        // Command buttons appear only for ids in the listed ranges and user types 1, 2, 5 or
	        // 9; for example movil_id 3500 with TipoUser "2" qualifies, while 5000 falls in no
	        // range and hides all three. movil_id, TipoUser and Bluet must parse as integers here.
	        if(((Integer.parseInt(movil_id)>=90000 && Integer.parseInt(movil_id)<=199999) || 	
					(Integer.parseInt(movil_id)>=60000 && Integer.parseInt(movil_id)<=69999) || 	
					(Integer.parseInt(movil_id)>=70000 && Integer.parseInt(movil_id)<=79999) ||
					(Integer.parseInt(movil_id)>=3000 && Integer.parseInt(movil_id)<=4999) ||
					(Integer.parseInt(movil_id)>=30000 && Integer.parseInt(movil_id)<=39999) ||
					(Integer.parseInt(movil_id)>=40000 && Integer.parseInt(movil_id)<=49999) ||
					(Integer.parseInt(movil_id)>=7000 && Integer.parseInt(movil_id)<=8999) ||
					(Integer.parseInt(movil_id)>=80000 && Integer.parseInt(movil_id)<=89999) ||
					(Integer.parseInt(movil_id)>=20000 && Integer.parseInt(movil_id)<=29999) ||
					(Integer.parseInt(movil_id)>=30000 && Integer.parseInt(movil_id)<=39999) ||
					(Integer.parseInt(movil_id)>=9000 && Integer.parseInt(movil_id)<=9999) ||
					(Integer.parseInt(movil_id)>=15000 && Integer.parseInt(movil_id)<=15500)) && (Integer.parseInt(TipoUser)==1 || Integer.parseInt(TipoUser)==9 || Integer.parseInt(TipoUser)==2 || Integer.parseInt(TipoUser)==5))
			{
	        	// Bluet 1 with ApRem false shows only btn_desp; every other combination shows
	        	// btn_ap and btn_Enc.
	        	if(Integer.parseInt(Bluet) == 1 && ApRem != true)
				{
					btn_ap.setVisibility(View.GONE);
					btn_Enc.setVisibility(View.GONE);
					btn_desp.setVisibility(View.VISIBLE);
				}
				else
				{
					btn_ap.setVisibility(View.VISIBLE);
					btn_Enc.setVisibility(View.VISIBLE);
					btn_desp.setVisibility(View.GONE);
				}
				 
			}
			else
			{
				btn_ap.setVisibility(View.GONE);
				btn_Enc.setVisibility(View.GONE);
				btn_desp.setVisibility(View.GONE);
			}		
			
		}
		// Keeps the current zoom while centring on the vehicle or on the default coordinate.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(camerapoint, mMap.getCameraPosition().zoom));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom), 2000, null);
	} // END - public void updateMarker()
	
	// Fetches the vehicles around the tracked position, replaces the local location table with
	// them and redraws their markers.
	public void getNearByMarker() {

		try {
			NetworkConnection nw = new NetworkConnection(_activity);
			if (nw.isConnectingToInternet()) {
				
				// The thread only builds the URL and enqueues the request; Volley runs the
				// listeners on the main thread.
				Thread nearbyThread = new Thread(new Runnable() {
					public void run() {
						String codeuser = Utils.getPreferenceData(_activity, "CodUserInc");
						
						String urldt = WebServices.Vehicle_Segu_Movil_Near_By+codeuser;
						// Coordinates are appended in Double's string form, for example a base,
						// the user code and "/1.5/-2.25".
						urldt = urldt + "/"+String.valueOf(latitude)+"/"+String.valueOf(longitude);
						Log.d("Seguimiento", urldt);
						
						RequestQueue queue = Volley.newRequestQueue(context);
						
						StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
							public void onResponse(String response) {
								queue.stop();
								DBHelper db = new DBHelper(_activity);
								// The table is emptied before parsing, so a failed or unsuccessful
								// response still ends with drawNearByMarker removing every nearby
								// marker.
								db.deleteVehicleLocList();
								try {
									JSONObject json = new JSONObject(response);
									boolean sucess = json.getBoolean("sucess");
									if (sucess) {
										
										JSONArray veharray = json.getJSONObject("response").getJSONArray("veh");
										JSONObject vehobj;
										
										for(int i=0;i<veharray.length();i++)
										{
											vehobj = veharray.getJSONObject(i);
											String TVName = "";
											String tvfile = vehobj.getString("TipoVehiculo");
											String[] parts = tvfile.split("\\.");
											
											// The same one-dot rule and icon download as for the
											// tracked vehicle, here read from the TipoVehiculo
											// key.
											if(parts.length == 2)
											{
												TVName = parts[0];
												 int tbrcnt = db.checkTipovehiculo(TVName);
												 
												 if(tbrcnt == 0)
												 {
													 FileOutputStream fos;
													 try {
														 if(!TVName.equals(""))
														 {
															 fos = _activity.openFileOutput(TVName + ".png", Context.MODE_PRIVATE);
															 IWMImageDownloader.DownloadFromUrl(WebServices.iUrl + vehobj.getString("TipoVehiculo"), fos);
															 db.saveTipovehiculo(TVName,"Downloads");
														 }							 
													 } catch (Exception e) {
														e.printStackTrace();
													 }
												 }							 
											}
											// IDs are compared as strings to skip the tracked
											// vehicle: of three returned vehicles where one ID
											// equals movil_id, two rows are saved.
											if(!movil_id.equals(vehobj.getString("ID")))
												db.saveVehicleLocation(vehobj.getInt("ID"),vehobj.getString("Placa"), TVName, vehobj.getString("Latitud"), vehobj.getString("Longitud"), vehobj.getString("Sentido"));
										}
									} // END - if (sucess)
								} catch (JSONException e) {
									e.printStackTrace();
								} // END - try
								_activity.runOnUiThread(new Runnable() {
									public void run() {
										drawNearByMarker();
									} // END - public void run()
								});
							} // END - public void onResponse(String response)
						}, new Response.ErrorListener() {
							// Errors are only logged; the table and the markers from the previous
							// refresh stay as they were.
							public void onErrorResponse(VolleyError error) {
								queue.stop();
								Log.e("SeguimientMovilDetail", error.toString());
							} // END - public void onErrorResponse(VolleyError error)
						});

						queue.add(getReq);
					} // END - public void run()
				}); // END - Thread nearbyThread = new Thread(new Runnable()
				nearbyThread.start(); // Start Thread
			}
		} catch (Exception e) {
		} // END - try
 
	} // END - public void getNearByMarker()
	
	
	// Rebuilds nearby markers from the location table with the shared template, using column 1 as
	// the label, 2 as the icon name, 3 and 4 as the position, 5 as the rotation and 0 as the
	// snippet.
	private void drawNearByMarker(){
		
		// Old markers are removed first, so each refresh replaces the set instead of adding to it.
		for(int i = 0; i<nearbymarkers.size();i++)
		{
			Marker mkr = nearbymarkers.get(i);
			if(mkr!=null){
				mkr.remove();
			}
		}
		nearbymarkers.clear();
		DBHelper db = new DBHelper(_activity);
		Cursor curs = db.getVehicleLocList(-1);
		
		if (curs.moveToFirst()) {
			do {
				String TVName = curs.getString(2);
				Double Lati = curs.getDouble(3);
				Double Longi = curs.getDouble(4);
				Float Sentido = curs.getFloat(5);
				// Rows with a 0 coordinate get no marker.
				if(Lati != 0 && Longi != 0)
				{
					markericon.setImageBitmap(Utils.getVehicleBitmap(context, db.getTipovehiculoType(TVName), TVName));
					markerplaca.setText(curs.getString(1));
					
					drawableview.setDrawingCacheEnabled(true);
					drawableview.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
					drawableview.buildDrawingCache(true);
					drawableview.buildDrawingCache();
					
					Bitmap markerbmp = Utils.RotateBitmap(Bitmap.createBitmap(drawableview.getDrawingCache()), Sentido);
					drawableview.setDrawingCacheEnabled(false);
					
					LatLng nearbypoint = new LatLng(Lati, Longi);
					// The "nearby" title and the id in the snippet let the adapter fetch this
					// vehicle's details when its window opens.
					Marker nearbymarker = mMap.addMarker(new MarkerOptions()
					.position(nearbypoint).title("nearby").snippet(curs.getString(0))
					.anchor(0.5f, 0.5f).flat(true).visible(true)
					.icon(BitmapDescriptorFactory.fromBitmap(markerbmp)));
					nearbymarkers.add(nearbymarker);
				}
			}while(curs.moveToNext());
		}
	} // END - private void drawNearByMarker()
	
	/****************************************************************************************************/
	
	private class DownloadKmlFile extends AsyncTask<String, Void, byte[]> {
		/**
		 * The source address; parameters passed to execute are ignored.
		 */
		private final String mUrl;

		public DownloadKmlFile(String url) {
			mUrl = url;
		}

		/**
		 * Reads the whole response into memory in 16 KB chunks; an IOException sets timmerloop and
		 * returns null.
		 */
		protected byte[] doInBackground(String... params) {
			try {
				InputStream is = new URL(mUrl).openStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				int next = -1;
				byte[] buffer = new byte[16 * 1024];

				while ((next = is.read(buffer, 0, buffer.length)) != -1) {
					byteArrayOutputStream.write(buffer, 0, next);
				} // END - while ((next = is.read(buffer, 0, buffer.length))!= -1)

				byteArrayOutputStream.flush();

				return byteArrayOutputStream.toByteArray();

			} catch (IOException e) {
				timmerloop = 1;
				Log.e("VM --> ", "DownloadKmlFile IOException --> ");
				e.printStackTrace();

				return null;
			}
		}

		/**
		 * Runs on the main thread after the download. A null array from a failed download makes
		 * the ByteArrayInputStream constructor throw NullPointerException, which is caught;
		 * timmerloop is set to 1 in every case, so the overlay is not requested again.
		 */
		protected void onPostExecute(byte[] byteArray) {
			try {

				kmlLayer = new KmlLayer(mMap, new ByteArrayInputStream(byteArray), _activity.getApplicationContext());
				kmlLayer.addLayerToMap();
				moveCameraToKml(kmlLayer);
				// Draws the marker again, now above the overlay just added.
				updateMarker();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}// END - catch (ArrayIndexOutOfBoundsException e)
			timmerloop = 1;
		}// END - protected void onPostExecute(byte[] byteArray)
	}// END - private class DownloadKmlFile extends AsyncTask<String, Void,byte[]>

	// The KML URL is stored per client; an empty value or an exception during lookup skips the
	// overlay and marks the step finished.
	public void downloadKMLFile() {

		DBHelper db = new DBHelper(_activity);
		
		String urlString = "";
		try {
			urlString = db.getClientKMLByID(clientid);
			if(!urlString.equals(""))
			{
				DownloadKmlFile kml = new DownloadKmlFile(urlString);
				kml.execute();
			}
			else
				timmerloop = 1;
		} catch (Exception e) {
			timmerloop = 1;
			e.printStackTrace();
		}
	} // END - public void downloadKMLFile()

	// Expects the first container to hold a nested container whose first placemark is a polygon,
	// and gathers its outer boundary points into a LatLngBounds.Builder. A missing level throws
	// NoSuchElementException and a non-polygon geometry ClassCastException; each shows KML_Error
	// and sets timmerloop.
	private void moveCameraToKml(KmlLayer kmlLayer) {
		try {

			KmlContainer container = kmlLayer.getContainers().iterator().next();
			container = container.getContainers().iterator().next();

			KmlPlacemark placemark;
			Iterator<KmlPlacemark> iterator = container.getPlacemarks().iterator();
			placemark = iterator.next();

			KmlPolygon poly = (KmlPolygon) placemark.getGeometry();

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// add the coordinates of the polygon to the builder
			for (LatLng latLng : poly.getOuterBoundaryCoordinates())
				builder.include(latLng);
		} catch (NullPointerException e) {
			timmerloop = 1;
			Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
			Log.e("VM --> ", "moveCameraToKml NullPointerException --> ");
		} catch (ClassCastException e) {
			timmerloop = 1;
			Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
			Log.e("VM --> ", "moveCameraToKml ClassCastException --> ");
		} catch (Exception e) {
			timmerloop = 1;
			Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
			Log.e("VM --> ", "moveCameraToKml Exception --> ");
		}// END - try
	} // END - private void moveCameraToKml ( KmlLayer kmlLayer )

	// Empties the shared detail fields and the popup lines before new data is loaded; Sim, Mac,
	// Bluet and ApRem are not touched, and the command buttons read them.
	public void clearPopupData() {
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

		txt1.setText("");
		txt2.setText("");
		txt3.setText("");
		txt4.setText("");
		txt5.setText("");
	} // END - public void clearPopupData()

	// Draws a geodesic line from the device position to the vehicle and centres on the vehicle. A
	// position of exactly (0, 0) is replaced by the default coordinate, while one with a single 0,
	// such as (0, 5), draws nothing.
	private void getIrAlMovil() {
		if(curlat == 0 && curlong == 0)
		{
			curlat = 4.66444;
			curlong = -74.14320;
		}
		if(curlat != 0 && curlong != 0)
		{
		 	LatLng cc = new LatLng(curlat, curlong);
		    LatLng curpt = new LatLng(latitude,longitude);
			
			mMap.addPolyline((new PolylineOptions()).add(cc, curpt).width(5).color(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB"))).geodesic(true));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curpt, mMap.getCameraPosition().zoom));
		}
	} // END - private void getIrAlMovil()
	
	// Sends a location request for the tracked vehicle at most once per throttle window: a tap at
	// 0 s starts the throttle timer, a tap at 10 s shows Wait_30_Sec, and from about 30 s requests
	// go through again.
	public void getSolicitarUbicacion() {
		if(flagsolubi == 0)
		{
			// The throttle starts before the connectivity check, so an offline attempt also blocks
			// new taps for about 30 seconds.
			startSolUBITimmer();
			sbrespmsg = "";
			try {
				
				final String urldt = WebServices.Vehicle_Segu_SolicitarUbicacion+Utils.getPreferenceData(_activity, "CodUserInc")+"/"+movil_id;
				Log.d("Seguimiento", urldt);
				
				NetworkConnection nw = new NetworkConnection(_activity);
				if (nw.isConnectingToInternet()) {
					
					Thread locationthread = new Thread(new Runnable() {
						public void run() {
							RequestQueue queue = Volley.newRequestQueue(context);
							
							StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
								public void onResponse(String response) {
									queue.stop();
									try {
										JSONObject json = new JSONObject(response);
										json.getBoolean("sucess");
										// The message is shown whatever the success flag says; if
										// parsing fails, the dialog shows the empty message set
										// above.
										sbrespmsg = json.getString("message");
									} catch (JSONException e) {
										e.printStackTrace();
									} // END - try

									_activity.runOnUiThread(new Runnable() {
										public void run() {
											Utils.showDialog(_activity, getString(R.string.Notification_Text), sbrespmsg).show();
										} // END - public void run()
									});
								} // END - public void onResponse(String response)
							}, new Response.ErrorListener() {
								public void onErrorResponse(VolleyError error) {
									queue.stop();
									Log.e("SeguimentMovilDetail", error.toString());
									_activity.runOnUiThread(new Runnable() {
										public void run() {
										} // END - public void run()
									});
								} // END - public void onErrorResponse(VolleyError error)
							});

							queue.add(getReq);
						} // END - public void run()
					}); // END - Thread locationthread = new Thread(new Runnable()
					locationthread.start(); // Start Thread
				} else {
					hideProgressDialog();
					Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
				}
			} catch (Exception e) {
				hideProgressDialog();
			} // END - try
		}
		else
		{
			Toast.makeText(_activity, R.string.Wait_30_Sec, Toast.LENGTH_SHORT).show();
		}
	} // END - public void getSolicitarUbicacion()
	
	// Builds a title-less dialog from dialog_gps; the settings button opens the system location
	// settings through cn, and the buttons and background take the "TBB" color.
	public void showSettingsAlert(final Context cn) {
		final Dialog gpsdialog = new Dialog(cn);
		gpsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final LayoutInflater inflater = (LayoutInflater) cn
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_gps, null, false);
		gpsdialog.setCanceledOnTouchOutside(false);
		gpsdialog.setContentView(layout);
		gpsdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView title = (TextView) gpsdialog.findViewById(R.id.txt_dialog_title);
		title = Utils.getH1Style(cn, title);
		title.setTextColor(Color.parseColor("#ffffff"));
		title.setText(getString(R.string.GPS_Title));
		TextView msg = (TextView) gpsdialog.findViewById(R.id.txt_dialog_message);
		msg = Utils.getBodyStyle(cn, msg);
		msg.setText(getString(R.string.GPS_Message));

		final Button btn_cancel = (Button) gpsdialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gpsdialog.dismiss();
			}
		});

		final Button btn_setting = (Button) gpsdialog.findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				cn.startActivity(i);
			} // END - public void onClick(View v)
		});
		
		final LinearLayout main_layout = (LinearLayout) gpsdialog.findViewById(R.id.lldialogmain);
        final LinearLayout header_layout = (LinearLayout) gpsdialog.findViewById(R.id.lldialogtitle);
        String markerbgcolor = Utils.getPreferenceData(_activity, "TBB");
        
		main_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		header_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		btn_cancel.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		btn_setting.setBackgroundColor(Color.parseColor("#" + markerbgcolor));

		gpsdialog.show();
	} // END - public void showSettingsAlert(Context cn)
	
	// Drops the reference to any earlier dialog before showing a new one, so hideProgressDialog
	// dismisses only the latest.
	public void showProgressDialog(String str) {
		if (dialog != null)
			dialog = null;
		dialog = ProgressDialog.show(_activity, null, str);
	} // END - public void showProgressDialog(String str)

	// Does nothing before the first showProgressDialog.
	public void hideProgressDialog() {
		if (dialog != null)
			dialog.dismiss();
	} // END - public void hideProgressDialog()
	
	/********************************** OnResume() - OnPause() **********************************/
	@Override
	public void onResume() {
		super.onResume();
		// Resumes polling if onPause stopped it, and registers the connectivity receiver that
		// onPause unregisters, so the two calls stay paired.
		startTimmer();
		IntentFilter cif=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		_activity.registerReceiver(mBroadcastReceiver,cif);
	} // END public void onResume()
	
	@Override
	public void onPause() {
		super.onPause();
		// ConstantData.Seguimiento_Movil is reset to 0 whenever this screen leaves the foreground.
		ConstantData.Seguimiento_Movil = 0;
		stopTimmer();
		if(timeoutdialog != null)
			timeoutdialog.dismiss();
		// Needs the matching registration from onResume; Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered.
		_activity.unregisterReceiver(mBroadcastReceiver);
	} // END public void onPause()
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	} // END public void onDestroyView()
	
	/********************************** Timmer Start - Stop **********************************/
	public void startTimmer() {
		// A timer is created only when none exists, so repeated calls from the receiver, onResume
		// or the timeout dialog never start parallel polls. Its first run is immediate.
		if (timer == null)
		{
			timer = new Timer();
			task = new TimerTask() {
				public void run() {
					getMovilDetails();
				} // END - public void run()
			};

			timer.scheduleAtFixedRate(task, 0, 30000);
		}
	} // END public void startTimmer()
	
	// A cancelled Timer cannot schedule again, so the field is nulled to let startTimmer create a
	// new one.
	public void stopTimmer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		} // END if (timer != null)
	} //  END public void stopTimmer()
	
	/********************************** Timmer Sol UBI Start - Stop **********************************/
	public void startSolUBITimmer()
	{
		if(timerSolUbi != null)
		{
			timerSolUbi = null;
		}
		timerSolUbi = new Timer();
		
		// The first run, at once, sets flagsolubi to 1; the run 30 seconds later clears it and
		// cancels the timer, ending the block.
		taskSolUbi = new TimerTask() {
			public void run() {
				if(flagsolubi == 1)
				{
					flagsolubi = 0;
					stopSolUBITimmer();
				}
				else
				{
					flagsolubi = 1;
				}
			}
		};

		timerSolUbi.scheduleAtFixedRate(taskSolUbi, 0, 30000);
	} 
	
	public void stopSolUBITimmer()
	{
		if (timerSolUbi != null) {
			timerSolUbi.cancel();
			timerSolUbi = null;
		} 
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		// The options menu must contain abbtnsearch, or findItem returns null and setVisible
		// throws.
		menu.findItem(R.id.abbtnsearch).setVisible(false);
	} // END public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	
	/********************************** Broadcastreceiver to detect network connection **********************************/
	final ConnectivityReceiver mBroadcastReceiver = new ConnectivityReceiver() {
		public void onReceive(Context context, Intent intent) {
			// On each connectivity broadcast, polling starts when a network is connected and stops
			// otherwise.
			if(isNetworkAvailable(context) == 1)
			{
				startTimmer();
			}
			else
			{
				stopTimmer();
			}
		}
		// Returns 1 only for an active network that reports itself connected.
		private int isNetworkAvailable(Context context){
			NetworkInfo activeNetwork = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				return 1;
			}
			return 0;
		}
	};
	
	// Any previous timeout dialog is dismissed first, so only one is shown; its Yes button closes
	// it and restarts polling, whose first run is immediate.
	public Dialog timeoutDialog() {
		if (timeoutdialog != null) {
			timeoutdialog.dismiss();
			timeoutdialog = null;
		} // END - if(timeoutdialog != null)
		timeoutdialog = new Dialog(_activity);
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_timeout, null, false);
		timeoutdialog.setCanceledOnTouchOutside(false);
		timeoutdialog.setContentView(layout);
		timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
		title = Utils.getH1Style(_activity, title);
		title.setTextColor(Color.parseColor("#ffffff"));
		title.setText(getString(R.string.Notification_Text));
		TextView msg = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
		msg = Utils.getBodyStyle(_activity, msg);
		msg.setTextColor(Color.parseColor("#555555"));
		msg.setText(getString(R.string.Low_Internet));

		Button btn_yes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeoutdialog.dismiss();
				startTimmer();
			} // END - public void onClick(View v)
		});
		
		LinearLayout main_layout = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout header_layout = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
        String markerbgcolor = Utils.getPreferenceData(_activity, "TBB");
        
		main_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		header_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		btn_yes.setBackgroundColor(Color.parseColor("#" + markerbgcolor));

		return timeoutdialog;
	} // END - public Dialog timeoutDialog()
	
	// Chooses the popup by marker title: "segi" for the tracked vehicle's saved rows, "nearby" for
	// a fetched nearby vehicle, and a plain title-and-snippet view for any other marker.
	public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter {
		/**
		 * loadflg true means the popup already holds fetched data for a nearby marker, so the next
		 * call reuses it instead of fetching; elseloadflg records that such a reuse call has
		 * happened.
		 */
		private Boolean loadflg = false;
		/**
		 * The marker whose window is refreshed once its data are in the popup.
		 */
		private Marker markerShowingInfoWindow;
		private Boolean elseloadflg = false;
		public InfoWindowAdapterMarker(Context context) {
		}
		
		/**
		 * Returning null keeps the map's default window frame and makes the map ask
		 * getInfoContents for the content.
		 */
		@Override
		public View getInfoWindow(final Marker marker) {
			return null;
		}
		
		@Override
		public View getInfoContents(final Marker marker) {
				if(marker.getTitle().equals("segi"))
				{
					DBHelper db = new DBHelper(_activity);
					// The snippet is the markercnt under which saveMovilData saved the row.
					Cursor curs = db.getSegiPopupDtl(marker.getSnippet());
					
					if(curs.getCount() == 0)
						loadflg = false;
					
					if (curs.moveToFirst()) {
						markerShowingInfoWindow = marker;
						llmainresult.setVisibility(View.GONE);
						llwait.setVisibility(View.VISIBLE);
						clearPopupData();
							do {
								// Columns 9 and 10 fill the first line, 12 the driver, 1 and 13
								// the third, 5 the speed and 7 the last; the nearby branch fills
								// the same lines from Pl, NI, Cond, FdE, NEv, Vel and Info.
								txt1.setText(curs.getString(9) + " - " +curs.getString(10));
								txt2.setText("Conductor : "+ curs.getString(12));
								txt3.setText(curs.getString(1) + " " + curs.getString(13));
								txt4.setText(_activity.getString(R.string.Vel) + curs.getString(5));
								txt5.setText(curs.getString(7));
								// The tracked vehicle's popup shows the location button and the
								// command row, which the nearby branch hides.
								btn_ou.setVisibility(View.VISIBLE);
								((View) btn_ap.getParent()).setVisibility(View.VISIBLE);
								llmainresult.setVisibility(View.VISIBLE);
								llwait.setVisibility(View.GONE);
				              
								mapWrapperLayout.setMarkerWithInfoWindow(marker, popwindow);

								// The map draws an info window as a snapshot, so a window already
								// open is hidden and shown again to pick up the new content.
								if (markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown()) {
									markerShowingInfoWindow.hideInfoWindow();
									markerShowingInfoWindow.showInfoWindow();
									mapWrapperLayout.setMarkerWithInfoWindow(marker, popwindow);
								} // END - if(markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown())

							} while (curs.moveToNext());
					}
					return popwindow;
				}
				else if(marker.getTitle().equals("nearby"))			
				{
					// A fetch starts only when loadflg is false; meanwhile the popup shows its
					// waiting state.
					if(loadflg == false)
					{
						elseloadflg = false;
						markerShowingInfoWindow = marker;
						
						llmainresult.setVisibility(View.GONE);
						llwait.setVisibility(View.VISIBLE);
						
						clearPopupData();
						
						try {
							String codeuser = Utils.getPreferenceData(_activity, "CodUserInc");
							// The nearby vehicle's id, taken from the marker snippet, takes the
							// place of movil_id in the detail URL.
							final String urldt = CommonUtilities.concatIfNotEmpty(WebServices.Vehicle_Segu_Movil_Detials + marker.getSnippet(), "/", codeuser);
							Log.d("Seguimiento", urldt);
							
							NetworkConnection nw = new NetworkConnection(_activity);
							// Set by the error listener so the No_Data dialog is not shown on top
							// of the Technical_Issue one.
							final int[] popalertflg = {0};
							if (nw.isConnectingToInternet()) 
							{							
								Thread vmdetailthread = new Thread(new Runnable() {
									public void run() {
										RequestQueue queue = Volley.newRequestQueue(context);
										
										StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
											@Override
											public void onResponse(String response) {
												queue.stop();
												try {
													JSONObject json = new JSONObject(response);
													boolean sucess = json.getBoolean("sucess");
													json.getString("message");
													if (sucess) {
														
														 JSONObject vehobj = json.getJSONObject("response").getJSONObject("veh");
														 
														 FdE = vehobj.getString("FdE");
														 FdS = vehobj.getString("FdS");
														 Lt  = vehobj.getString("Lt");
														 Lg  = vehobj.getString("Lg");
														 Vel = vehobj.getString("Vel");
														 Std = vehobj.getString("Std");
														 Info = vehobj.getString("Info");
														 Zona = vehobj.getString("Zona");
														 Pl = vehobj.getString("Pl");
														 NI = vehobj.getString("NI");
														 TV = vehobj.getString("TV");
														 Cond = vehobj.getString("Cond");
														 NEv = vehobj.getString("NEv");
													} // END - if (sucess)
												} catch (JSONException e) {
													e.printStackTrace();
												} // END - try
												_activity.runOnUiThread(new Runnable() {
													public void run() {
														  txt1.setText(Pl + " - " +NI);
														  txt2.setText("Conductor : "+ Cond);
														  txt3.setText(FdE + " " + NEv);
														  txt4.setText(_activity.getString(R.string.Vel) + Vel);
														  txt5.setText(Info);
														  btn_ou.setVisibility(View.GONE);
														  // The row of command buttons: they act on movil_id, not on this vehicle.
														  ((View) btn_ap.getParent()).setVisibility(View.GONE);
														  llmainresult.setVisibility(View.VISIBLE);
														  llwait.setVisibility(View.GONE);
														  
														  // All text fields still empty means nothing was
														  // loaded, since clearPopupData emptied them before
														  // the fetch; the window is closed and No_Data is
														  // shown.
														  if(Pl.equals("") && NI.equals("") && Cond.equals("") && FdE.equals("") && NEv.equals("") && Std.equals("") && Info.equals(""))
														  {
															  markerShowingInfoWindow.hideInfoWindow();
															  if(popalertflg[0] == 0)
																  Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Data)).show();
														  }
														  else
														  {
															  if (markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown()) {
																  markerShowingInfoWindow.hideInfoWindow();
																  markerShowingInfoWindow.showInfoWindow();
																  mapWrapperLayout.setMarkerWithInfoWindow(marker, popwindow);
																  // loadflg is set only if no reuse call has happened
																  // since this fetch started, so the next opening
																  // reads the filled popup without fetching.
																  if(!elseloadflg)
																		loadflg = true;
															  } // END - if(markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown())
														  }
													} // END - public void run()
												});
											} // END - public void onResponse(String response)
										}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												queue.stop();
												Log.e("SeguimientMovilDetail", error.toString());
												popalertflg[0] = 1;
												_activity.runOnUiThread(new Runnable() {
													public void run() {
														if (isAdded())
															Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
													} // END - public void run()
												});
											} // END - public void onErrorResponse(VolleyError error)
										});
										
										queue.add(getReq);
									} // END - public void run()
								});
								vmdetailthread.start(); // END - vmdetailthread.start()
							} else {
								hideProgressDialog();
								Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
							}
						} catch (Exception e) {
							hideProgressDialog();
						} // END - try
					}
					else
					{
						// This call reuses the filled popup and clears loadflg, so the following
						// opening fetches fresh data.
						loadflg = false;
						elseloadflg = true;
					}
					return popwindow;
				}
				else
				{
					// Any other marker gets a plain window: title and snippet joined by a line
					// break, or the title alone when there is no snippet.
					View v = LayoutInflater.from(_activity)
							.inflate(R.layout.amu_info_window, null);
					TextView tv = (TextView) v.findViewById(R.id.window);
					if (marker.getSnippet() != null)
						tv.setText(Html.fromHtml(marker.getTitle() + "<br/>"
								+ marker.getSnippet()));
					else
						tv.setText(Html.fromHtml(marker.getTitle()));
					return v;
				}
		}
	} // END public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch passed here.
		return true;
	} // END - onTouch ( View v , MotionEvent event )

} // END - public class SeguimentMovilDetail extends Fragment implements OnTouchListener, OnMapReadyCallback
