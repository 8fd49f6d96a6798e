package co.ixvolin.seguimient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.MeasureSpec;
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
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Tracks one vehicle on an osmdroid map; the OSM counterpart of SeguimentMovilDetail (the default
 * when the "MapType" preference is not "2"). It polls the vehicle's detail every 30 s and leaves a
 * trail of rotated markers, one per new position. A marker's popup shows the report stored for it
 * with the location-request, go-to-vehicle and command buttons. The client's KML is drawn under
 * the markers, and the user's other vehicles are shown around it with their own popups.
 *
 * Inicio, InicioOSM and SeguimentMovilDetail also create never-attached instances only to call
 * getEnviarComando.
 */
public class SeguimentMovilDetailOSM extends Fragment implements MapEventsReceiver {
	Activity _activity;
	ViewGroup _container;
	LayoutInflater _inflater;
	Bundle _savedInstanceState;
	public Menu _topmenu;
	Context context;
	LinearLayout mainll, drawableview, llmainresult, llwait;
	ImageView markericon;
	TextView txtloading, txt1, txt2, txt3, txt4, txt5, markerplaca;
	Button btn_ou, btn_ap, btn_Enc, btn_desp, btn_iam;
	MapView map;
	IMapController mapController;
	CustomInfoWindow popup;
	KmlDocument mKmlDocument;
	ProgressDialog dialog;
	Dialog timeoutdialog;
	GPSTracker gps;
	TimerTask task, taskSolUbi;
	Timer timer, timerSolUbi;
	String clientid, movil_id, movil_name, sbrespmsg;
	double latitude = 0, longitude = 0, curlat = 0, curlong = 0;
	String TipoVehiculo = "", Sentido = "";
	String FdE = "", FdS = "", Lt = "", Lg = "", Vel = "", Std = "", Info = "", Zona = "", Pl = "", NI = "", TV = "", Cond = "", NEv = "", Sim = "", Mac = "", Bluet = "";
	boolean ApRem;
	int alertdialog = 0, markercnt = 0, flagsolubi = 0;
	String TipoUser = "";
	List<Marker> nearbymarkers = new ArrayList<Marker>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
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

		Bundle mArgs = getArguments();
		clientid = mArgs.getString("clientid");
		movil_id = mArgs.getString("movil_id");
		movil_name = mArgs.getString("movil_name");

		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_segu_movil_osm, container, false);
		context = _activity.getApplicationContext();

		RelativeLayout llheader = (RelativeLayout) mainll.findViewById(R.id.llmovil);
		llheader.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

		TextView imgmovil = (TextView) mainll.findViewById(R.id.imgmovil);
		imgmovil = Utils.getIconFont(_activity, imgmovil);
		imgmovil.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		imgmovil.setText("k");

		TextView movilitle = (TextView) mainll.findViewById(R.id.lblmovilitle);
		movilitle = Utils.getH1Style(_activity, movilitle);
		movilitle.setText(movil_name);

		TextView movildate = (TextView) mainll.findViewById(R.id.lblmovildate);
		movildate = Utils.getH1Style(_activity, movildate);
		movildate.setText((new SimpleDateFormat("dd-MM-yyyy")).format(Calendar.getInstance().getTime()));

		DBHelper db = new DBHelper(_activity);
		// Clears the popup table so that markercnt keys starting from 1 only match rows from this
		// screen. A new view has a new, empty map, so the trail starts again as well.
		db.deleteSegiPopupDtl();
		markercnt = 0;
		latitude = 0;
		longitude = 0;

		//Map Code
		map = (MapView) mainll.findViewById(R.id.mapmovilosm);
		map.setBuiltInZoomControls(true);
		map.setMultiTouchControls(true);
		mapController = map.getController();
		mapController.setZoom(17.0);
		mapController.setCenter(new GeoPoint(4.66444, -74.14320));
		// At index 0 the events overlay only gets the taps that no marker or KML shape took.
		map.getOverlays().add(0, new MapEventsOverlay(_activity, this));

		String markerbgcolor = Utils.getPreferenceData(_activity, "TBB");

		// Off-screen template drawn into each marker's bitmap.
		View markerview = _inflater.inflate(R.layout.marker_drawable, null);
		drawableview = (LinearLayout) markerview.findViewById(R.id.llmarker);
		markericon = (ImageView) markerview.findViewById(R.id.markericon);
		markerplaca = (TextView) markerview.findViewById(R.id.markerplaca);
		markerplaca.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		markerplaca.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBI")));

		// One popup is shared by every marker of the trail.
		popup = new CustomInfoWindow(map);

		// The icon download in the Volley response listener runs on the main thread. Permitting
		// everything keeps StrictMode from throwing on that network access.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Polling starts in onResume, which follows at once; its first run has no delay.
		showProgressDialog(_activity.getString(R.string.Please_Wait));

		downloadKMLFile();

		return mainll;
	}

	/** Runs on the Timer thread. */
	public void getMovilDetails() {
		try {
			NetworkConnection nw = new NetworkConnection(_activity);

			if (nw.isConnectingToInternet())
				saveMovilData(); // Call webservice Get Movil's Data
			else {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						hideProgressDialog();
						if (alertdialog == 0) {
							Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.No_Internet)).show();
							alertdialog = 1;
						}
					}
				});
			}
		} catch (Exception e) {
			hideProgressDialog();
		}
	}

	public void saveMovilData() {
		String codeuser = Utils.getPreferenceData(_activity, "CodUserInc");
		String urldt = WebServices.Vehicle_Segu_Movil_Detials + movil_id;
		urldt = CommonUtilities.concatIfNotEmpty(urldt, "/", codeuser);
		Log.d("Seguimiento", urldt);

		RequestQueue queue = Volley.newRequestQueue(context);

		StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
			public void onResponse(String response) {
				queue.stop();
				hideProgressDialog();
				DBHelper db = new DBHelper(_activity);
				try {
					JSONObject json = new JSONObject(response);
					boolean sucess = json.getBoolean("sucess");
					String rspmsg = json.getString("message");
					if (sucess) {
						JSONObject vehobj = json.getJSONObject("response").getJSONObject("veh");

						FdE = vehobj.getString("FdE");
						FdS = vehobj.getString("FdS");
						Lt = vehobj.getString("Lt");
						Lg = vehobj.getString("Lg");
						Vel = vehobj.getString("Vel");
						Std = vehobj.getString("Std");
						Info = vehobj.getString("Info");
						Zona = vehobj.getString("Zona");
						Pl = vehobj.getString("Pl");
						NI = vehobj.getString("NI");
						TV = vehobj.getString("TV");
						Cond = vehobj.getString("Cond");
						NEv = vehobj.getString("NEv");
						Sim = vehobj.getString("Sim");
						Mac = vehobj.getString("Mac");
						Bluet = vehobj.getString("Bluet");
						ApRem = vehobj.getBoolean("ApRem");

						String TVName = vehicleType(db, TV);

						double newlat = vehobj.getDouble("Lt");
						double newlng = vehobj.getDouble("Lg");
						if (newlat == 0 || newlng == 0) {
							// A latitude or longitude of 0 means the vehicle has reported no
							// position.
							if (alertdialog == 0) {
								Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.No_Marker_Data)).show();
								alertdialog = 1;
							}
						} else if (!(latitude == newlat) && !(longitude == newlng)) {
							// As in SeguimentMovilDetail, a position counts as new only when both
							// latitude and longitude differ from the last one drawn. markercnt is
							// the key of the popup row and the marker's id.
							markercnt += 1;
							latitude = newlat;
							longitude = newlng;
							TipoVehiculo = TVName;
							Sentido = Std;
							db.saveSegiPopupDtl(String.valueOf(markercnt), FdE, FdS, Lt, Lg, Vel, Std, Info, Zona, Pl, NI, TV, Cond, NEv);
							updateMarker();
							getNearByMarker();
						}
					} else {
						// Failure messages appear at most once.
						if (alertdialog == 0) {
							Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), rspmsg).show();
							alertdialog = 1;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// On any request error, polling stops and the timeout dialog opens. Its button restarts
			// the timer.
			public void onErrorResponse(VolleyError error) {
				queue.stop();
				Log.e("SeguimentMovilDetailOSM", error.toString());
				if (_activity != null) {
					if (alertdialog == 0) {
						Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.Technical_Issue)).show();
						alertdialog = 1;
					}
					stopTimmer();
					hideProgressDialog();
					timeoutDialog().show();
				}
			}
		});

		queue.add(getReq);
	}

	/**
	 * Adds a marker for the current position, labelled with the time token of FdE and rotated by
	 * its heading, and centres the map on it. Earlier markers stay, leaving the trail.
	 */
	public void updateMarker() {
		// The label is the second space-separated token of FdE ("dd-MM-yyyy HH:mm:ss" gives the
		// time). A value without spaces is used whole.
		String[] strpl = FdE.split(" ");
		String Plate = FdE;
		if (strpl.length > 1) {
			Plate = strpl[1];
		}

		GeoPoint point = new GeoPoint(latitude, longitude);
		Marker mapmarker = new Marker(map);
		mapmarker.setPosition(point);
		// A centre anchor makes the rotated icon turn about the reported point.
		mapmarker.setAnchor(0.5f, 0.5f);
		mapmarker.setTitle(movil_name);
		mapmarker.setSnippet(FdE);
		// The id is the markercnt key that the popup reads its row with. Std must be numeric
		// because it is parsed as the rotation angle.
		mapmarker.setId(String.valueOf(markercnt));
		mapmarker.setIcon(markerIcon(TipoVehiculo, Plate, Float.valueOf(Sentido)));
		mapmarker.setInfoWindow(popup);
		map.getOverlays().add(mapmarker);

		mapController.setCenter(point);
		map.invalidate();
	}

	/**
	 * "bus.png" gives the type name "bus"; a value without exactly one dot gives "". Each type's
	 * icon is downloaded once into the private file <name>.png, then recorded so later responses
	 * skip it.
	 */
	private String vehicleType(DBHelper db, String tv) {
		String[] parts = tv.split("\\.");
		if (parts.length != 2)
			return "";
		if (db.checkTipovehiculo(parts[0]) == 0 && !parts[0].equals("")) {
			try {
				FileOutputStream fos = _activity.openFileOutput(parts[0] + ".png", Context.MODE_PRIVATE);
				IWMImageDownloader.DownloadFromUrl(WebServices.iUrl + tv, fos);
				db.saveTipovehiculo(parts[0], "Downloads");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parts[0];
	}

	/** The marker template with this type's icon and this label, drawn and rotated by angle. */
	private BitmapDrawable markerIcon(String type, String label, float angle) {
		markericon.setImageBitmap(Utils.getVehicleBitmap(context, new DBHelper(_activity).getTipovehiculoType(type), type));
		markerplaca.setText(label);

		// The layout is never attached to a window, so it is measured with UNSPECIFIED specs and
		// laid out by hand before its drawing cache holds anything.
		drawableview.setDrawingCacheEnabled(true);
		drawableview.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
		drawableview.buildDrawingCache(true);
		drawableview.buildDrawingCache();
		Bitmap markerbmp = Utils.RotateBitmap(Bitmap.createBitmap(drawableview.getDrawingCache()), angle);
		drawableview.setDrawingCacheEnabled(false);
		return new BitmapDrawable(_activity.getResources(), markerbmp);
	}

	/**
	 * Asks the server for the user's vehicles around the tracked position and replaces the
	 * nearby markers with them, each labelled with its plate and rotated by its heading; the
	 * tracked vehicle itself is left out. A failed request leaves the markers as they are.
	 */
	public void getNearByMarker() {
		String urldt = WebServices.Vehicle_Segu_Movil_Near_By + Utils.getPreferenceData(_activity, "CodUserInc")
				+ "/" + String.valueOf(latitude) + "/" + String.valueOf(longitude);
		Log.d("Seguimiento", urldt);
		final RequestQueue queue = Volley.newRequestQueue(context);
		StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
			public void onResponse(String response) {
				queue.stop();
				for (Marker mkr : nearbymarkers)
					map.getOverlays().remove(mkr);
				nearbymarkers.clear();
				DBHelper db = new DBHelper(_activity);
				try {
					JSONObject json = new JSONObject(response);
					if (json.getBoolean("sucess")) {
						JSONArray veh = json.getJSONObject("response").getJSONArray("veh");
						for (int i = 0; i < veh.length(); i++) {
							JSONObject v = veh.getJSONObject(i);
							double lat = v.getDouble("Latitud"), lng = v.getDouble("Longitud");
							if (movil_id.equals(v.getString("ID")) || lat == 0 || lng == 0)
								continue;
							Marker nearbymarker = new Marker(map);
							nearbymarker.setPosition(new GeoPoint(lat, lng));
							nearbymarker.setAnchor(0.5f, 0.5f);
							nearbymarker.setTitle(v.getString("Placa"));
							// The id is the vehicle ID that the popup fetches the details with.
							nearbymarker.setId(v.getString("ID"));
							nearbymarker.setIcon(markerIcon(vehicleType(db, v.getString("TipoVehiculo")), v.getString("Placa"), (float) v.getDouble("Sentido")));
							nearbymarker.setInfoWindow(popup);
							map.getOverlays().add(nearbymarker);
							nearbymarkers.add(nearbymarker);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				map.invalidate();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				queue.stop();
				Log.e("SeguimentMovilDetailOSM", error.toString());
			}
		});
		queue.add(getReq);
	}

	/**
	 * Fills the popup with a nearby vehicle's latest report from the server. The location request
	 * and the command buttons are hidden, as they are for the tracked vehicle only.
	 */
	private void getNearByDetail(final Marker marker) {
		btn_ou.setVisibility(View.GONE);
		btn_ap.setVisibility(View.GONE);
		btn_Enc.setVisibility(View.GONE);
		btn_desp.setVisibility(View.GONE);
		String urldt = CommonUtilities.concatIfNotEmpty(WebServices.Vehicle_Segu_Movil_Detials + marker.getId(), "/", Utils.getPreferenceData(_activity, "CodUserInc"));
		final RequestQueue queue = Volley.newRequestQueue(context);
		StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
			public void onResponse(String response) {
				queue.stop();
				try {
					JSONObject json = new JSONObject(response);
					if (json.getBoolean("sucess")) {
						JSONObject v = json.getJSONObject("response").getJSONObject("veh");
						txt1.setText(v.getString("Pl") + " - " + v.getString("NI"));
						txt2.setText("Conductor : " + v.getString("Cond"));
						txt3.setText(v.getString("FdE") + " " + v.getString("NEv"));
						txt4.setText(_activity.getString(R.string.Vel) + v.getString("Vel"));
						txt5.setText(v.getString("Info"));
						llmainresult.setVisibility(View.VISIBLE);
						llwait.setVisibility(View.GONE);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// No report for the vehicle: the popup closes with No_Data.
				marker.closeInfoWindow();
				Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.No_Data)).show();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				queue.stop();
				Log.e("SeguimentMovilDetailOSM", error.toString());
				Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.Technical_Issue)).show();
			}
		});
		queue.add(getReq);
	}

	/**
	 * Popup of the trail's markers. It shows the report stored for the tapped marker, the
	 * location-request and go-to-vehicle buttons, and the command buttons allowed for this vehicle
	 * and user. On a nearby vehicle's marker it shows that vehicle's report instead.
	 */
	class CustomInfoWindow extends MarkerInfoWindow {
		CustomInfoWindow(MapView mapView) {
			super(R.layout.dialog_seguiment_osm_popup, mapView);

			llmainresult = (LinearLayout) mView.findViewById(R.id.llmainresult);
			llwait = (LinearLayout) mView.findViewById(R.id.llwait);
			txtloading = Utils.getBodyStyle(_activity, (TextView) mView.findViewById(R.id.txtloading));
			txt1 = Utils.getBodyStyle(_activity, (TextView) mView.findViewById(R.id.txt1));
			txt2 = Utils.getBodyStyle(_activity, (TextView) mView.findViewById(R.id.txt2));
			txt3 = Utils.getBodyStyle(_activity, (TextView) mView.findViewById(R.id.txt3));
			txt4 = Utils.getBodyStyle(_activity, (TextView) mView.findViewById(R.id.txt4));
			txt5 = Utils.getBodyStyle(_activity, (TextView) mView.findViewById(R.id.txt5));

			btn_ou = (Button) mView.findViewById(R.id.btn_ou);
			btn_ap = (Button) mView.findViewById(R.id.btn_ap);
			btn_Enc = (Button) mView.findViewById(R.id.btn_Enc);
			btn_desp = (Button) mView.findViewById(R.id.btn_desp);
			btn_iam = (Button) mView.findViewById(R.id.btn_iam);

			String TBB = Utils.getPreferenceData(_activity, "TBB");
			btn_ou.setBackgroundColor(Color.parseColor("#" + TBB));
			btn_ap.setBackgroundColor(Color.parseColor("#" + TBB));
			btn_Enc.setBackgroundColor(Color.parseColor("#" + TBB));
			btn_desp.setBackgroundColor(Color.parseColor("#" + TBB));
			btn_iam.setBackgroundColor(Color.parseColor("#" + TBB));

			btn_iam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the device's current fix. Without a location provider, the user is sent
					// to the settings dialog instead.
					gps = new GPSTracker(context, _activity);
					if (gps.canGetLocation()) {
						curlat = gps.getLatitude();
						curlong = gps.getLongitude();
						getIrAlMovil();
					} else
						showSettingsAlert(_activity);
				}
			});
			btn_ou.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getSolicitarUbicacion();
				}
			});
			// btn_Enc sends command 0; btn_ap and btn_desp both send 1.
			btn_Enc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCommand(0);
				}
			});
			btn_ap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCommand(1);
				}
			});
			btn_desp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCommand(1);
				}
			});
		}

		@Override
		public void onOpen(Object item) {
			super.onOpen(item);
			Marker marker = (Marker) item;
			InfoWindow.closeAllInfoWindowsOn(map);

			llmainresult.setVisibility(View.GONE);
			llwait.setVisibility(View.VISIBLE);
			clearPopupData();
			if (nearbymarkers.contains(marker)) {
				getNearByDetail(marker);
				return;
			}
			btn_ou.setVisibility(View.VISIBLE);
			setCommandButtons();

			// Columns of SegiPopupDtl: 1 FdE, 5 Vel, 7 Info, 9 Pl, 10 NI, 12 Cond, 13 NEv.
			DBHelper db = new DBHelper(_activity);
			Cursor curs = db.getSegiPopupDtl(marker.getId());
			if (curs.moveToFirst()) {
				do {
					txt1.setText(curs.getString(9) + " - " + curs.getString(10));
					txt2.setText("Conductor : " + curs.getString(12));
					txt3.setText(curs.getString(1) + " " + curs.getString(13));
					txt4.setText(_activity.getString(R.string.Vel) + curs.getString(5));
					txt5.setText(curs.getString(7));
				} while (curs.moveToNext());
				llmainresult.setVisibility(View.VISIBLE);
				llwait.setVisibility(View.GONE);
			}
			curs.close();
		}
	}

	/**
	 * Command buttons appear only for IDs in the listed ranges and for TipoUser 1, 2, 5 or 9. With
	 * Bluet equal to 1 and ApRem false, only btn_desp is shown; otherwise btn_ap and btn_Enc.
	 */
	private void setCommandButtons() {
		TipoUser = Utils.getPreferenceData(_activity, "TipoUser");
		int id = Integer.parseInt(movil_id);
		int tu = Integer.parseInt(TipoUser);
		if (((id >= 90000 && id <= 199999) ||
				(id >= 60000 && id <= 69999) ||
				(id >= 70000 && id <= 79999) ||
				(id >= 3000 && id <= 4999) ||
				(id >= 30000 && id <= 39999) ||
				(id >= 40000 && id <= 49999) ||
				(id >= 7000 && id <= 8999) ||
				(id >= 80000 && id <= 89999) ||
				(id >= 20000 && id <= 29999) ||
				(id >= 9000 && id <= 9999) ||
				(id >= 15000 && id <= 15500)) && (tu == 1 || tu == 9 || tu == 2 || tu == 5)) {
			if (Integer.parseInt(Bluet) == 1 && ApRem != true) {
				btn_ap.setVisibility(View.GONE);
				btn_Enc.setVisibility(View.GONE);
				btn_desp.setVisibility(View.VISIBLE);
			} else {
				btn_ap.setVisibility(View.VISIBLE);
				btn_Enc.setVisibility(View.VISIBLE);
				btn_desp.setVisibility(View.GONE);
			}
		} else {
			btn_ap.setVisibility(View.GONE);
			btn_Enc.setVisibility(View.GONE);
			btn_desp.setVisibility(View.GONE);
		}
	}

	/**
	 * Bluet 1 sends through the command dialog with Sim and Mac; anything else through the server.
	 */
	private void sendCommand(int command) {
		try {
			if (Integer.parseInt(Bluet) == 1) {
				Utils.showDialogSendCommands(context, "Enviar Comandos ", Sim, Mac, command, _activity, movil_id, ApRem).show();
			} else {
				getEnviarComando(command, _activity, movil_id, context);
			}
		} catch (Exception e) {
			Log.e("GpsPort", "Dialog Commands ", e);
		}
	}

	/**
	 * Sends command 0 or 1 for movilId to the tracking server and shows the server's message.
	 * Inicio, InicioOSM and SeguimentMovilDetail call it on an instance that is never attached, so
	 * it uses only its parameters.
	 */
	public void getEnviarComando(int command, final Activity activity, String movilId, Context context) {
		if (new NetworkConnection(context).isConnectingToInternet()) {
			String urldt = WebServices.Vehicle_Segu_EnviarComando + Utils.getPreferenceData(context, "CodUserInc") + "/" + movilId + "/" + command;
			Log.d("Seguimiento", urldt);

			RequestQueue queue = Volley.newRequestQueue(context);
			// Volley calls both listeners on the main thread.
			StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
				public void onResponse(String response) {
					queue.stop();
					String message;
					try {
						JSONObject json = new JSONObject(response);
						json.getBoolean("sucess");
						// The server's message is shown whether or not sucess is true.
						message = json.getString("message");
					} catch (JSONException e) {
						message = activity.getString(R.string.Technical_Issue);
					}
					Utils.showDialog(activity, activity.getString(R.string.Notification_Text), message).show();
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					queue.stop();
					Log.e("SeguimentMovilDetailOSM", error.toString());
					Utils.showDialog(activity, activity.getString(R.string.Notification_Text), activity.getString(R.string.Technical_Issue)).show();
				}
			});
			queue.add(getReq);
		} else {
			Utils.showDialog(activity, activity.getString(R.string.Notification_Text), activity.getString(R.string.No_Internet)).show();
		}
	}

	/**
	 * Loads the client's KML, when one is stored, and draws it under the markers.
	 */
	public void downloadKMLFile() {
		new Thread(new Runnable() {
			public void run() {
				final boolean[] ok = {false};
				try {
					String kmlurl = new DBHelper(_activity).getClientKMLByID(clientid);
					// A client without a KML URL gets no overlay and no error, as in
					// SeguimentMovilDetail.
					if (kmlurl.equals(""))
						return;
					mKmlDocument = new KmlDocument();
					ok[0] = mKmlDocument.parseKMLUrl(kmlurl);
				} catch (Exception e) {
					e.printStackTrace();
				}

				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (ok[0]) {
							try {
								Bitmap icon = ((BitmapDrawable) _activity.getResources().getDrawable(R.drawable.defaultmarker)).getBitmap();
								Style defaultStyle = new Style(icon, 0x901010AA, 3.0f, 0x20AA1010);
								// A null Styler leaves every feature with the default styling.
								FolderOverlay kmlOverlay = (FolderOverlay) mKmlDocument.mKmlRoot.buildOverlay(map, defaultStyle, null, mKmlDocument);
								// Index 1: above the events overlay, below the vehicle markers.
								map.getOverlays().add(1, kmlOverlay);
								map.invalidate();
							} catch (NullPointerException n) {
								Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
								Log.e("VM --> ", "Error when loading KML");
							}
						} else {
							Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
							Log.e("VM --> ", "Error when loading KML");
						}
					}
				});
			}
		}).start();
	}

	// Sim, Mac, Bluet and ApRem are not reset, so the command buttons keep the vehicle's values.
	public void clearPopupData() {
		txt1.setText("");
		txt2.setText("");
		txt3.setText("");
		txt4.setText("");
		txt5.setText("");
	}

	/**
	 * Draws a line from the user to the vehicle in the TBB colour and centres on the vehicle.
	 * Without a GPS fix the default point is the start of the line.
	 */
	private void getIrAlMovil() {
		if (curlat == 0 && curlong == 0) {
			curlat = 4.66444;
			curlong = -74.14320;
		}
		GeoPoint cc = new GeoPoint(curlat, curlong);
		GeoPoint curpt = new GeoPoint(latitude, longitude);

		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		points.add(cc);
		points.add(curpt);
		Polyline line = new Polyline();
		line.setPoints(points);
		line.setWidth(5);
		line.setColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));
		line.setGeodesic(true);
		// Under the markers, as the KML overlay is, so that the vehicle's marker still takes its tap.
		map.getOverlays().add(1, line);

		InfoWindow.closeAllInfoWindowsOn(map);
		mapController.setCenter(curpt);
		map.invalidate();
	}

	/**
	 * Asks the server to request a fresh position for the vehicle and shows the server's message.
	 * A second request within about 30 s only shows the Wait_30_Sec toast.
	 */
	public void getSolicitarUbicacion() {
		if (flagsolubi == 0) {
			startSolUBITimmer();
			sbrespmsg = "";
			try {
				String urldt = WebServices.Vehicle_Segu_SolicitarUbicacion + Utils.getPreferenceData(_activity, "CodUserInc") + "/" + movil_id;
				Log.d("Seguimiento", urldt);

				NetworkConnection nw = new NetworkConnection(_activity);
				if (nw.isConnectingToInternet()) {
					RequestQueue queue = Volley.newRequestQueue(context);
					StringRequest getReq = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
						public void onResponse(String response) {
							queue.stop();
							try {
								JSONObject json = new JSONObject(response);
								json.getBoolean("sucess");
								sbrespmsg = json.getString("message");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), sbrespmsg).show();
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							queue.stop();
							Log.e("SeguimentMovilDetailOSM", error.toString());
							if (_activity != null)
								Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.Technical_Issue)).show();
						}
					});
					queue.add(getReq);
				} else {
					Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.No_Internet)).show();
				}
			} catch (Exception e) {
				hideProgressDialog();
			}
		} else {
			Toast.makeText(_activity, R.string.Wait_30_Sec, Toast.LENGTH_SHORT).show();
		}
	}

	/********************************** Map events **********************************/
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		InfoWindow.closeAllInfoWindowsOn(map);
		return true;
	}

	@Override
	public boolean longPressHelper(GeoPoint p) {
		InfoWindow.closeAllInfoWindowsOn(map);
		return true;
	}

	public void showSettingsAlert(final Context cn) {
		final Dialog gpsdialog = new Dialog(cn);
		gpsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) cn.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_gps, null, false);
		gpsdialog.setCanceledOnTouchOutside(false);
		gpsdialog.setContentView(layout);
		gpsdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView title = (TextView) gpsdialog.findViewById(R.id.txt_dialog_title);
		title = Utils.getH1Style(cn, title);
		title.setTextColor(Color.parseColor("#ffffff"));
		title.setText(_activity.getString(R.string.GPS_Title));
		TextView msg = (TextView) gpsdialog.findViewById(R.id.txt_dialog_message);
		msg = Utils.getBodyStyle(cn, msg);
		msg.setText(_activity.getString(R.string.GPS_Message));

		Button btn_cancel = (Button) gpsdialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gpsdialog.dismiss();
			}
		});

		Button btn_setting = (Button) gpsdialog.findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cn.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		LinearLayout main_layout = (LinearLayout) gpsdialog.findViewById(R.id.lldialogmain);
		LinearLayout header_layout = (LinearLayout) gpsdialog.findViewById(R.id.lldialogtitle);
		String markerbgcolor = Utils.getPreferenceData(_activity, "TBB");
		main_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		header_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		btn_cancel.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		btn_setting.setBackgroundColor(Color.parseColor("#" + markerbgcolor));

		gpsdialog.show();
	}

	public void showProgressDialog(String str) {
		if (dialog != null)
			dialog = null;
		dialog = ProgressDialog.show(_activity, null, str);
	}

	public void hideProgressDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	/********************************** OnResume() - OnPause() **********************************/
	@Override
	public void onResume() {
		super.onResume();
		startTimmer();
		IntentFilter cif = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onPause; the two calls must stay paired.
		_activity.registerReceiver(mBroadcastReceiver, cif);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConstantData.Seguimiento_Movil = 0;
		stopTimmer();
		if (timeoutdialog != null)
			timeoutdialog.dismiss();
		_activity.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onDestroyView() {
		hideProgressDialog();
		super.onDestroyView();
	}

	/********************************** Timmer Start - Stop **********************************/
	public void startTimmer() {
		// Only builds a timer when none runs, so repeated calls are no-ops while polling runs.
		if (timer == null) {
			timer = new Timer();
			task = new TimerTask() {
				public void run() {
					getMovilDetails();
				}
			};
			// The first run has no delay, then every 30000 ms (30 s).
			timer.scheduleAtFixedRate(task, 0, 30000);
		}
	}

	// A cancelled java.util.Timer cannot schedule again, so the field is cleared for startTimmer.
	public void stopTimmer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/********************************** Timmer Sol UBI Start - Stop **********************************/
	public void startSolUBITimmer() {
		if (timerSolUbi != null) {
			timerSolUbi = null;
		}
		timerSolUbi = new Timer();
		taskSolUbi = new TimerTask() {
			public void run() {
				// Runs at once, setting the lockout, and again 30 s later, clearing it and
				// stopping.
				if (flagsolubi == 1) {
					flagsolubi = 0;
					stopSolUBITimmer();
				} else {
					flagsolubi = 1;
				}
			}
		};
		timerSolUbi.scheduleAtFixedRate(taskSolUbi, 0, 30000);
	}

	public void stopSolUBITimmer() {
		if (timerSolUbi != null) {
			timerSolUbi.cancel();
			timerSolUbi = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		// The search item is hidden while this screen is shown.
		menu.findItem(R.id.abbtnsearch).setVisible(false);
	}

	/********************************** Broadcastreceiver to detect network connection **********************************/
	final ConnectivityReceiver mBroadcastReceiver = new ConnectivityReceiver() {
		// Polling resumes when any network connects and stops when none is active.
		public void onReceive(Context context, Intent intent) {
			if (isNetworkAvailable(context) == 1) {
				startTimmer();
			} else {
				stopTimmer();
			}
		}

		private int isNetworkAvailable(Context context) {
			NetworkInfo activeNetwork = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				return 1;
			}
			return 0;
		}
	};

	public Dialog timeoutDialog() {
		// Only one timeout dialog is open at a time.
		if (timeoutdialog != null) {
			timeoutdialog.dismiss();
			timeoutdialog = null;
		}
		timeoutdialog = new Dialog(_activity);
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_timeout, null, false);
		timeoutdialog.setCanceledOnTouchOutside(false);
		timeoutdialog.setContentView(layout);
		timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
		title = Utils.getH1Style(_activity, title);
		title.setTextColor(Color.parseColor("#ffffff"));
		title.setText(_activity.getString(R.string.Notification_Text));
		TextView msg = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
		msg = Utils.getBodyStyle(_activity, msg);
		msg.setTextColor(Color.parseColor("#555555"));
		msg.setText(_activity.getString(R.string.Low_Internet));

		Button btn_yes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeoutdialog.dismiss();
				// Restarts polling, which the error listener had stopped.
				startTimmer();
			}
		});

		LinearLayout main_layout = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
		LinearLayout header_layout = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
		String markerbgcolor = Utils.getPreferenceData(_activity, "TBB");
		main_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		header_layout.setBackgroundColor(Color.parseColor("#" + markerbgcolor));
		btn_yes.setBackgroundColor(Color.parseColor("#" + markerbgcolor));

		return timeoutdialog;
	}
}
