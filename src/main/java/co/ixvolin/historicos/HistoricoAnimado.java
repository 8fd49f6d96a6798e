package co.ixvolin.historicos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ixvolin.database.DBHelper;
import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Replays a day's track handed over by HistoricosMovilDetail(OSM): one vehicle marker moves from
 * point to point, rotated by each point's heading, on Google's map when the "MapType" preference
 * is "2" and on osmdroid otherwise. Playing steps forward once a second on a Timer; back, forward
 * and restart move through the points with an AdvanceIterator.
 */
public class HistoricoAnimado extends Fragment implements OnMapReadyCallback {

	Activity _activity;
	ViewGroup _container;
	LayoutInflater _inflater;
	Bundle _savedInstanceState;
	public Menu _topmenu;
	Context context;
	LinearLayout mainll;
	TextView lblhora, lblvelocidad, lblevento;
	Button btnplay, btnatras, btnadelante, btnreiniciar;
	String movil_id, movil_name, strdate, TV;
	ArrayList<HistoricosVehiculoProperties> historicForAnimation;
	AdvanceIterator<HistoricosVehiculoProperties> iterator;
	// The vehicle icon with its label, not yet rotated.
	Bitmap vehicleicon;
	boolean googlemap = false;

	GoogleMap mMap;
	Marker gmarker;
	private final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN };
	private int curMapTypeIndex = 1;

	MapView map;
	IMapController mapController;
	org.osmdroid.views.overlay.Marker osmmarker;

	// Runs while playing; null when paused.
	Timer playtimer;
	// One playback step, run on the UI thread; the end of the track stops playback.
	final Runnable playstep = new Runnable() {
		public void run() {
			// A step queued just before a pause is dropped.
			if (playtimer == null)
				return;
			HistoricosVehiculoProperties point = iterator.forward();
			if (point == null)
				stopPlaying();
			else
				showPoint(point);
		}
	};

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

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_inflater = inflater;
		_container = container;
		_savedInstanceState = savedInstanceState;

		Bundle args = getArguments();
		historicForAnimation = (ArrayList<HistoricosVehiculoProperties>) args.getSerializable("historicForAnimation");
		movil_id = args.getString("movil_id");
		movil_name = args.getString("movil_name");
		strdate = args.getString("strdate");
		// The vehicle type without its extension, as stored by the history screens.
		TV = args.getString("TV");

		// MapType "2" is Google's map, any other value osmdroid, as the launchers choose.
		googlemap = Utils.getPreferenceData(_activity, "MapType").equals("2");
		if (!Utils.getPreferenceData(_activity, "Google_MapType").equals(""))
			curMapTypeIndex = Integer.valueOf(Utils.getPreferenceData(_activity, "Google_MapType"));

		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_historico_animado, container, false);
		context = _activity.getApplicationContext();

		RelativeLayout llmovil = (RelativeLayout) mainll.findViewById(R.id.llmovil);
		llmovil.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

		TextView imgmovil = (TextView) mainll.findViewById(R.id.imgmovil);
		imgmovil = Utils.getIconFont(_activity, imgmovil);
		imgmovil.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
		imgmovil.setText("k");

		TextView lblmovilitle = (TextView) mainll.findViewById(R.id.lblmovilitle);
		lblmovilitle = Utils.getH1Style(_activity, lblmovilitle);
		lblmovilitle.setText(movil_name);

		TextView lblmovildate = (TextView) mainll.findViewById(R.id.lblmovildate);
		lblmovildate = Utils.getH1Style(_activity, lblmovildate);
		lblmovildate.setText(strdate);

		lblhora = Utils.getBodyStyle(_activity, (TextView) mainll.findViewById(R.id.lblhora));
		lblvelocidad = Utils.getBodyStyle(_activity, (TextView) mainll.findViewById(R.id.lblvelocidad));
		lblevento = Utils.getBodyStyle(_activity, (TextView) mainll.findViewById(R.id.lblevento));

		/************************************ Vehicle icon ************************************/

		// Drawn once from marker_drawable as the history screens draw theirs, then rotated per
		// point.
		View drawablelayout = _inflater.inflate(R.layout.marker_drawable, null);
		LinearLayout drawableview = (LinearLayout) drawablelayout.findViewById(R.id.llmarker);
		ImageView markericon = (ImageView) drawablelayout.findViewById(R.id.markericon);
		TextView markerplaca = (TextView) drawablelayout.findViewById(R.id.markerplaca);
		markerplaca.setBackgroundColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBB")));
		markerplaca.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity, "TBI")));

		DBHelper db = new DBHelper(_activity);
		markericon.setImageBitmap(Utils.getVehicleBitmap(context, db.getTipovehiculoType(TV), TV));
		markerplaca.setText(movil_name);

		// The layout is never attached to a window, so it is measured with UNSPECIFIED specs and
		// laid out by hand before its drawing cache holds anything.
		drawableview.setDrawingCacheEnabled(true);
		drawableview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
		drawableview.buildDrawingCache(true);
		drawableview.buildDrawingCache();
		vehicleicon = Bitmap.createBitmap(drawableview.getDrawingCache());
		drawableview.setDrawingCacheEnabled(false);

		/************************************ Map ************************************/

		// A view made again (back from another screen) gets its marker drawn anew.
		mMap = null;
		gmarker = null;
		osmmarker = null;
		if (googlemap) {
			mainll.findViewById(R.id.mapanimadoosm).setVisibility(View.GONE);
			// The map arrives in onMapReady; the marker is drawn there.
			SupportMapFragment mapfragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapanimado);
			mapfragment.getMapAsync(this);
		} else {
			mainll.findViewById(R.id.llmapgoogle).setVisibility(View.GONE);
			map = (MapView) mainll.findViewById(R.id.mapanimadoosm);
			map.setBuiltInZoomControls(true);
			map.setMultiTouchControls(true);
			mapController = map.getController();
			mapController.setZoom(17.0);
			mapController.setCenter(new GeoPoint(4.66444, -74.14320));
		}

		/************************************ Controls ************************************/

		String TBB = Utils.getPreferenceData(_activity, "TBB");
		btnplay = (Button) mainll.findViewById(R.id.btnplay);
		btnatras = (Button) mainll.findViewById(R.id.btnatras);
		btnadelante = (Button) mainll.findViewById(R.id.btnadelante);
		btnreiniciar = (Button) mainll.findViewById(R.id.btnreiniciar);
		btnplay.setBackgroundColor(Color.parseColor("#" + TBB));
		btnatras.setBackgroundColor(Color.parseColor("#" + TBB));
		btnadelante.setBackgroundColor(Color.parseColor("#" + TBB));
		btnreiniciar.setBackgroundColor(Color.parseColor("#" + TBB));

		btnplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playtimer != null)
					stopPlaying();
				else
					startPlaying();
			}
		});
		// Back stops at the first point and forward at the last.
		btnatras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoricosVehiculoProperties point = iterator.backward();
				if (point != null)
					showPoint(point);
			}
		});
		btnadelante.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoricosVehiculoProperties point = iterator.forward();
				if (point != null)
					showPoint(point);
			}
		});
		// Restart goes back to the first point and plays from there.
		btnreiniciar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaying();
				iterator.resetCurrentIndex();
				HistoricosVehiculoProperties point = iterator.forward();
				if (point != null) {
					showPoint(point);
					startPlaying();
				}
			}
		});

		/************************************ Points ************************************/

		// The iterator reads the list's size once, so it is built here from the list as handed
		// over, which no one changes afterwards.
		iterator = new AdvanceIterator<HistoricosVehiculoProperties>(historicForAnimation);

		// Moves to the first point and shows it; playback continues from there.
		HistoricosVehiculoProperties first = iterator.forward();
		if (first != null)
			showPoint(first);
		else
			Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.No_Marker_Data_Hist)).show();

		return mainll;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// The map fragment may keep its map from an earlier view; its old marker is removed.
		mMap.clear();
		mMap.setMapType(MAP_TYPES[curMapTypeIndex]);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.66444, -74.14320), 17));
		// Points shown before the map was ready are drawn now from the current one.
		HistoricosVehiculoProperties point = iterator.current();
		if (point != null)
			showPoint(point);
	}

	/**
	 * Puts the marker on the point, rotated by its heading, centres the map on it, and shows the
	 * point's time, speed and event.
	 */
	public void showPoint(HistoricosVehiculoProperties point) {
		lblhora.setText(point.getHrs());
		lblvelocidad.setText(_activity.getString(R.string.Vel) + point.getSpeed());
		lblevento.setText(point.getEvento());

		Bitmap markerbmp = Utils.RotateBitmap(vehicleicon, point.getSnt());

		if (googlemap) {
			// Until onMapReady there is no map; it draws the current point when it arrives.
			if (mMap != null) {
				LatLng position = new LatLng(point.getLat(), point.getLng());
				if (gmarker == null) {
					// A centre anchor and flat(true) make the icon rotate about its middle.
					gmarker = mMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f).flat(true).icon(BitmapDescriptorFactory.fromBitmap(markerbmp)));
				} else {
					gmarker.setPosition(position);
					gmarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerbmp));
				}
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, mMap.getCameraPosition().zoom));
			}
		} else {
			GeoPoint position = new GeoPoint(point.getLat(), point.getLng());
			if (osmmarker == null) {
				osmmarker = new org.osmdroid.views.overlay.Marker(map);
				osmmarker.setAnchor(0.5f, 0.5f);
				// The moving marker opens no popup.
				osmmarker.setInfoWindow(null);
				map.getOverlays().add(osmmarker);
			}
			osmmarker.setPosition(position);
			osmmarker.setIcon(new BitmapDrawable(_activity.getResources(), markerbmp));
			mapController.setCenter(position);
			map.invalidate();
		}
	}

	/** Steps forward once a second until paused or the track ends. */
	public void startPlaying() {
		if (playtimer == null) {
			btnplay.setText("Pausa");
			playtimer = new Timer();
			playtimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					_activity.runOnUiThread(playstep);
				}
			}, 1000, 1000);
		}
	}

	// A cancelled java.util.Timer cannot schedule again, so the field is cleared for startPlaying.
	public void stopPlaying() {
		if (playtimer != null) {
			playtimer.cancel();
			playtimer = null;
		}
		btnplay.setText("Reproducir");
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPlaying();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		// The search item is hidden while this screen is shown.
		menu.findItem(R.id.abbtnsearch).setVisible(false);
	}
}
