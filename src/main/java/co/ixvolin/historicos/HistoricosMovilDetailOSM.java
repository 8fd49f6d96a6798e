/*
 * Shows one vehicle's recorded positions on an osmdroid map for the client, vehicle, date and time
 * range passed in the fragment arguments. onCreateView sets up the header and map, then
 * getHistoricosMovilDetails starts two independent Volley GET requests. saveHistoricosMovilData
 * stores the points in the local database and then getHistoricoVehiculoList reads them back to
 * draw markers, an OSRM route and an optional KML overlay. getDataforHistoricoAnimado fills
 * historicForAnimation, which the animation button hands to HistoricoAnimado. Tapping a history
 * marker opens CustomInfoWindow, which fetches that point's details by the TID kept in the marker
 * snippet.
 */
package co.ixvolin.historicos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ixvolin.database.DBHelper;
import co.ixvolin.gpsport.CommonUtilities;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlLineString;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.KmlPoint;
import org.osmdroid.bonuspack.kml.KmlPolygon;
import org.osmdroid.bonuspack.kml.KmlTrack;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Implements MapEventsReceiver so that map taps reach singleTapConfirmedHelper and longPressHelper
 * through the MapEventsOverlay added in getHistoricoVehiculoList.
 */
public class HistoricosMovilDetailOSM extends Fragment implements MapEventsReceiver {

    /**
     * Overlays are added to this map by getMarker, addLinesToMap and getKML; none of them removes
     * earlier overlays.
     */
    MapView map;
    IMapController mapController;
    /**
     * The one progress dialog tracked by showProgressDialog and hideProgressDialog; callbacks of
     * both requests may dismiss it.
     */
    ProgressDialog dialog;
    /**
     * Replaced on each getKML worker run; MyKmlStyler reads it when styling polygons and points.
     */
    KmlDocument mKmlDocument;
    /**
     * Off-screen layout from marker_drawable that is rendered into a bitmap for each marker icon;
     * the same view is reused for every point, so each icon must be copied out before the next one
     * is drawn.
     */
    LinearLayout drawableview;
    ImageView markericon;
    TextView markerplaca;
    public Menu _topmenu;

    LinearLayout mainll;
    ImageButton btnAnimation;

    /**
     * Static, so it outlives the fragment instance; onCreateView detaches it from its old parent
     * before inflating again, and if inflation throws, the previous view is reused.
     */
    private static View view;
    Context context;
    /**
     * Built by timeoutDialog and dismissed in onPause if present.
     */
    Dialog timeoutdialog;
    Activity _activity;
    ViewGroup _container;
    LayoutInflater _inflater;
    Bundle _savedInstanceState;

    //Popup
    TextView txt1;
    TextView txt2;
    TextView txt3;
    TextView txt4;
    TextView txt5;
    /**
     * The bubble shows llwait while a detail request runs and switches to llmainresult when its
     * answer is written into txt1 to txt5.
     */
    LinearLayout llmainresult;
    LinearLayout llwait;
    TextView txtloading;

    /**
     * HVTV, HVPl and HVFEC come from the HistoricoVehiculo response; HVTV is also passed as "TV"
     * to HistoricoAnimado.
     */
    String HVTV, HVPl, HVFEC, clientid, movil_id, movil_name, strdate, st_time, end_time;
    /**
     * Starts at 0 and becomes 1 once getMarker finds a point with nonzero coordinates or has shown
     * the no-data alert; nothing sets it back, so that alert appears at most once per fragment
     * instance.
     */
    int alertdialog = 0;
    /**
     * Rebuilt from the database on each getMarker call and read by addLinesToMap as route
     * waypoints.
     */
    final ArrayList<HistoricosVehiculoProperties> hisarrlist = new ArrayList<>();
    /**
     * Filled by getDataforHistoricoAnimado; the animation button puts this list into the bundle
     * for HistoricoAnimado.
     */
    final ArrayList<HistoricosVehiculoProperties> historicForAnimation = new ArrayList<>();

    //MARKER
    String FdE = "", FdS = "", Lt = "", Lg = "", Vel = "", Std = "", Info = "", Zona = "", Pl = "",
            NI = "", TV = "", Cond = "", NEv = "";
    /**
     * Read after a successful history response: the stored points are drawn only when it is 0, and
     * it is reset to 0 afterwards.
     */
    int timeoutflg = 0;

    /**
     * Everything in this fragment uses _activity for dialogs, database access, strings and
     * runOnUiThread, so it is captured here before onCreateView runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //OnCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Permitir escuchar clicks en este fragmento y poder construir el Action Bar
        setHasOptionsMenu(true);
    }

    //Desplegar la vista (OnCreate)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for the marker_drawable inflation below.
        _inflater = inflater;
        _container = container;
        _savedInstanceState = savedInstanceState;

        // The caller must set all six arguments; they go into the request URLs as given, and
        // strdate serves as both the start and the end date.
        clientid = getArguments().getString("clientid");
        movil_id = getArguments().getString("movil_id");
        movil_name = getArguments().getString("movil_name");
        strdate = getArguments().getString("strdate");
        st_time = getArguments().getString("st_time");
        end_time = getArguments().getString("end_time");

        // The shared static view may still be attached to the container of an earlier instance,
        // and a view with a parent cannot be added again.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null)
                parent.removeView(view);
        }

        // inflate is called with attachToRoot false, so the fragment manager attaches the returned
        // view itself.
        try{
            view = inflater.inflate(R.layout.fragment_historicos_movil_osm, container, false);
        }catch (InflateException e){
            //map is already there, just return view as it is
        }

        mainll = (LinearLayout)view.findViewById(R.id.mainll);
        // The application context is used for the Volley queues, the OSRM road manager and the
        // vehicle bitmaps, so they do not hold the activity.
        context = _activity.getApplicationContext();

        RelativeLayout rlmovil = (RelativeLayout)view.findViewById(R.id.llmovil);
        // ConstantData.BG_Title holds hex digits without the leading '#'; Color.parseColor throws
        // IllegalArgumentException if the result is not a valid color.
        rlmovil.setBackgroundColor(Color.parseColor("#" + ConstantData.BG_Title));

        TextView imgmovil = (TextView)view.findViewById(R.id.imgmovil);

        //Icono
        imgmovil = Utils.getIconFont(_activity, imgmovil);
        // The name set here is overwritten two lines below; the icon text ends up as the single
        // character "k" in the font applied by Utils.getIconFont.
        imgmovil.setText(movil_name);
        imgmovil.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        imgmovil.setText("k");

        TextView txtmovil = (TextView)view.findViewById(R.id.lblmovilitle);
        txtmovil = Utils.getH1Style(_activity, txtmovil);
        txtmovil.setText(movil_name);

        TextView txtmoviltime = (TextView)view.findViewById(R.id.lblmovildate);
        txtmoviltime = Utils.getH1Style(_activity, txtmoviltime);
        txtmoviltime.setText(strdate);

        // The map lives inside mainll; zoom 17 and a fixed center are used until data arrive, when
        // getMarker and addLinesToMap recenter on the first point.
        map = (MapView) mainll.findViewById(R.id.maphistoricososm);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        mapController = map.getController();
        mapController.setZoom(17);
        GeoPoint startPoint = new GeoPoint(4.66444, -74.1432);
        mapController.setCenter(startPoint);

        //Load map
        getHistoricosMovilDetails();

        //Vista usada para dibujar el icono de cada marker
        View drawablelayout = _inflater.inflate(R.layout.marker_drawable, null);
        // These fields are assigned after the requests start; Volley delivers responses on the
        // main thread, which is still busy in onCreateView, so getMarker finds them set.
        drawableview = (LinearLayout)drawablelayout.findViewById(R.id.llmarker);
        markericon = (ImageView)drawablelayout.findViewById(R.id.markericon);
        markerplaca = (TextView)drawablelayout.findViewById(R.id.markerplaca);

        //Cambiar los valores del diseño por los guardados en las preferencias
        String colorbg = Utils.getPreferenceData(_activity, "TBB");
        String colorltex = Utils.getPreferenceData(_activity, "TBI");
        markerplaca.setBackgroundColor(Color.parseColor("#" + colorbg));
        markerplaca.setTextColor(Color.parseColor("#" + colorltex));

        return view;
    }

    //Obtener historicos del respectivo movil
    public void getHistoricosMovilDetails(){
        // The dialog is dismissed by the history callbacks or on failure here; a successful
        // animation response does not dismiss it.
        showProgressDialog(_activity.getString(R.string.Please_Wait));

        try{
            //Realiza una verificación de la conexión a internet del dispositivo
            NetworkConnection  connection = new NetworkConnection(_activity);
            // Both requests go out at once on separate queues, so either answer can arrive first;
            // without a connection only the no-internet alert is shown.
            if(connection.isConnectingToInternet()) {
                saveHistoricosMovilData();

                getDataforHistoricoAnimado();
            }else{
                hideProgressDialog();
                Dialog alert = Utils.showDialog(_activity,
                        getString(R.string.Notification_Text),
                        getString(R.string.No_Internet));
                alert.show();
            }
        }catch (final Exception e){
            // Any exception while starting the requests only removes the wait dialog, with no
            // message.
            hideProgressDialog();
        }
    }

    //Consumir servicio HistoricoVehiculo a través del responsitorio remoto e insertar en la base de datos
    public void saveHistoricosMovilData(){
        //Datos de URL
        String username = Utils.getPreferenceData(_activity, "CodUserInc");
        // Path order is codUser, clientid, movil_id, strdate, st_time, strdate, end_time, then the
        // CodUserInc preference; the same date brackets both times.
        String urlstring = WebServices.HistoricoVehiculo +
                Utils.getPreferenceData(_activity, "codUser") + "/" +
                clientid + "/" + movil_id + "/" + strdate + "/" + st_time + "/" + strdate + "/" + end_time + "/" + username;

        //Volley Service
        RequestQueue queue = Volley.newRequestQueue(context);
        // A new queue is created per call and stopped in both callbacks, so its worker threads end
        // after this single request.
        StringRequest sr = new StringRequest(Request.Method.GET, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        DBHelper db = new DBHelper(_activity);
                        // The table is cleared before parsing, so an unsuccessful or malformed
                        // response leaves no stored points, and getMarker would show the no-data
                        // alert.
                        db.deleteHistoricoVehiculo();

                        try {
                            JSONObject respuesta = new JSONObject(response);
                            // The key is spelled "sucess" as the server sends it; a missing key
                            // throws JSONException, which is caught below and only hides the
                            // dialog.
                            boolean sucess = respuesta.getBoolean("sucess");
                            final String message = respuesta.getString("message");

                            if(sucess) {
                                JSONObject objvh = respuesta.getJSONObject("response");
                                HVTV = objvh.getString("TV");
                                HVPl = objvh.getString("Pl");
                                HVFEC = objvh.getString("fec");

                                // Only a name with exactly one dot is split; for "a.png" HVTV
                                // becomes "a" and its image is looked up, while a name without a
                                // dot is kept whole and no image is fetched.
                                String[] parts = HVTV.split("\\."); // escape .
                                if(parts.length == 2) {
                                    HVTV = parts[0];

                                    //Obtener el tipo de vehiculo, en caso de que exista no se desea realizar más consultas
                                    int cantidad = db.checkTipovehiculo(HVTV);
                                    if (cantidad == 0) {
                                        try {
                                            if(!HVTV.equals("")) {
                                                //Nombre de la imagen
                                                String fileName = HVTV + ".png";

                                                //Crear el archivo en la app con contexto privado
                                                FileOutputStream fileOutputStream;
                                                // The icon is written to a private app file named
                                                // after the type, for example "a.png".
                                                fileOutputStream = _activity.openFileOutput(fileName, Context.MODE_PRIVATE);

                                                //Consultar la imagen con el nombre
                                                String url = WebServices.iUrl + HVTV;
                                                // saveTipovehiculo runs only after DownloadFromUrl
                                                // returns; if anything throws, the type stays
                                                // unregistered and the next response tries the
                                                // download again.
                                                IWMImageDownloader.DownloadFromUrl(url, fileOutputStream);
                                                //Guardar el vehiculo
                                                db.saveTipovehiculo(HVTV, "Downloads");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Each "det" element becomes one stored row carrying the header
                                // values and its own TID, Lat, Lng, Snt and hrs, all as strings.
                                JSONArray arrdet = objvh.getJSONArray("det");
                                for (int i = 0; i< arrdet.length(); i++) {
                                    JSONObject objdet = arrdet.getJSONObject(i);
                                    String TID = objdet.getString("TID");
                                    String Lat = objdet.getString("Lat");
                                    String Lng = objdet.getString("Lng");
                                    String Snt = objdet.getString("Snt");
                                    String hrs = objdet.getString("hrs");

                                    db.saveHistoricoVehiculo(HVTV, HVPl, HVFEC, TID, Lat, Lng, Snt, hrs);
                                }
                                // The dialog goes away before drawing starts, and the points are
                                // drawn only when timeoutflg is 0.
                                hideProgressDialog();

                                if(timeoutflg == 0) {
                                    getHistoricoVehiculoList();
                                }
                                timeoutflg = 0;
                            }else{
                                hideProgressDialog();
                                // The server's own message is shown when "sucess" is false, and
                                // nothing is drawn.
                                _activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Dialog alert = Utils.showDialog(_activity,
                                                getString(R.string.Notification_Text),
                                                message);
                                        alert.show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A malformed body leaves the table empty and only removes the wait
                            // dialog.
                            e.printStackTrace();
                            hideProgressDialog();
                        }

                    }//En caso de Error. Mensaje
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // A network or HTTP failure logs the error, shows a generic alert and removes the
                // wait dialog.
                Log.e("HistoricosMovilDetailOS", error.toString());

                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        //Controla que el fragmento siga en la activity, de ser así ejecuta el próximo bloque
                        if (isAdded()) {
                            Dialog alert = Utils.showDialog(_activity,
                                    getString(R.string.Notification_Text),
                                    getString(R.string.Technical_Issue));
                            alert.show();
                        }
                    }
                });

                hideProgressDialog();
            }
        });
        queue.add(sr);
    }

    //Obtener elementos de la base de datos;
    public void getHistoricoVehiculoList(){
        //Obtener marker de la zona
        getMarker();

        //Agregar rutas para los diferentes puntos que recorrio el vehiculo
        addLinesToMap();

        // getMarker must run first because addLinesToMap reads the hisarrlist it fills; the KML
        // overlay is only loaded when Utils.getTotalRAM returns true.
        if(Utils.getTotalRAM()) {
            //KML file
            getKML();
        }

        //Add Events to map touch
        MapEventsOverlay overlayEvents = new MapEventsOverlay(_activity, this);
        // Inserted at index 0, the events overlay receives touches only after the overlays above
        // it, so a tap on a marker opens its bubble while a tap on empty map closes every bubble.
        map.getOverlays().add(0, overlayEvents);

        // A second dismiss is harmless, since hideProgressDialog only calls dismiss on the current
        // dialog.
        hideProgressDialog();
    }

    //Obtener marker
    public void getMarker(){
        // Only the first point with nonzero coordinates becomes the map center; the fixed point
        // below is used when there is none.
        int firstflg = 0;
        GeoPoint geoCenter = new GeoPoint(4.66444, -74.1432);
        // Cleared so that repeated calls, such as the one from getKML, do not duplicate waypoints.
        hisarrlist.clear();
        DBHelper db = new DBHelper(_activity);
        Cursor allmarkers = db.getHistoricoVehiculo();
        if (allmarkers.moveToFirst()) {
            do {
                // Columns are read by index: 0 TV, 1 Pl, 3 TID, 4 Lat, 5 Lng, 6 angle, 7 hrs.
                // This depends on the column order returned by getHistoricoVehiculo.
                String TVname = allmarkers.getString(0);
                String Pl = allmarkers.getString(1);
                String TID = allmarkers.getString(3);
                Double Lat = allmarkers.getDouble(4);
                Double Lng = allmarkers.getDouble(5);
                Float Angle = allmarkers.getFloat(6);
                String hrs  = allmarkers.getString(7);
                // Every row goes into hisarrlist, including rows at 0,0, so the route waypoints
                // include them even though those rows get no marker.
                HistoricosVehiculoProperties histprop = new HistoricosVehiculoProperties(TVname, Pl, TID, Lat, Lng, Angle);
                hisarrlist.add(histprop);

                // Both coordinates must be nonzero; a row with Lat 0 and Lng 5 gets no marker and
                // does not count as data.
                if(Lat != 0 && Lng != 0) {
                    alertdialog = 1;
                    try {
                        if (firstflg == 0) {
                            geoCenter = new GeoPoint(Lat, Lng);
                            firstflg = 1;
                        }
                        // The icon shows the vehicle type image, and the label under it shows the
                        // row's hrs value.
                        markericon.setImageBitmap(Utils.getVehicleBitmap(context, db.getTipovehiculoType(TVname), TVname));
                        markerplaca.setText(String.valueOf(hrs));

                        drawableview.setDrawingCacheEnabled(true);
                        // Measuring with UNSPECIFIED lets the detached layout take its natural
                        // size, which layout then applies before the drawing cache is built.
                        drawableview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
                        drawableview.buildDrawingCache(true);
                        drawableview.buildDrawingCache();

                        // The cache bitmap is copied because the cache is released right after and
                        // the same view draws the next marker.
                        Bitmap bm = Bitmap.createBitmap(drawableview.getDrawingCache());
                        // The bitmap is turned by the stored angle so the icon faces the recorded
                        // heading.
                        bm = Utils.RotateBitmap(bm, Angle);
                        drawableview.setDrawingCacheEnabled(false);
                        Drawable rawDrawable = new BitmapDrawable(getResources(), bm);

                        GeoPoint geoFrom = new GeoPoint(Lat, Lng);

                        Marker nodeMarker = new Marker(map);
                        nodeMarker.setPosition(geoFrom);
                        // Anchor 0.5, 1.0 puts the bottom center of the icon on the recorded
                        // point.
                        nodeMarker.setAnchor(0.5f, 1.0f);
                        // The snippet carries TID, which CustomInfoWindow sends as a path segment
                        // of the detail URL.
                        nodeMarker.setTitle("Hist");//use Title to check what type of marker it is
                        nodeMarker.setSnippet(TID);
                        nodeMarker.isFlat();

                        // mutate gives this marker its own drawable state rather than one shared
                        // with other drawables.
                        nodeMarker.setIcon(rawDrawable.mutate());

                        // Each history marker gets its own CustomInfoWindow, whose onOpen fetches
                        // details for the TID in the snippet.
                        nodeMarker.setInfoWindow(new CustomInfoWindow(map));
                        map.getOverlays().add(nodeMarker);
                        map.invalidate();
                    }catch (OutOfMemoryError E){
                        // A marker whose bitmap runs out of memory is skipped and the loop goes on
                        // with the next row.
                        Log.e("VM --> ", "OutOfMemoryError -->");
                    }

                    //Botón de Reproducir historico Animado
                    btnAnimation = (ImageButton)view.findViewById(R.id.btnAnimationOSM);
                    btnAnimation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // historicForAnimation is taken when the button is pressed, so it is
                            // empty if the animation request has not answered yet.
                            Fragment newContent = new HistoricoAnimado();
                            //Envío de datos por Bundle
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("historicForAnimation", historicForAnimation);
                            bundle.putString("movil_id", String.valueOf(movil_id));
                            bundle.putString("movil_name", movil_name);
                            bundle.putString("strdate", strdate);
                            bundle.putString("TV",HVTV);

                            FragmentManager fragmentManager = getFragmentManager();
                            newContent.setArguments(bundle);
                            // The detail screen is replaced in slide_content_frame and put on the
                            // back stack, so Back returns here.
                            fragmentManager.beginTransaction().replace(R.id.slide_content_frame, newContent).addToBackStack("tag").commit();
                        }
                    });
                }
            } while (allmarkers.moveToNext());
            // The cursor is closed only inside the branch for a non-empty result.
            allmarkers.close(); //Cerrar conexión
        }

        //Alerta que informe que no hay datos
        if (alertdialog == 0) {
            // This alert covers both an empty table and a table whose rows all lack coordinates.
            Dialog alert = Utils.showDialog(_activity,
                    getString(R.string.Notification_Text),
                    getString(R.string.No_Marker_Data_Hist));
            alert.show();
            alertdialog = 1;
        }

        // Centers on the first valid point; addLinesToMap may then recenter on the first waypoint.
        mapController.setZoom(17);
        mapController.setCenter(geoCenter);
    }

    //Añadir Archivo KML existente segun el cliente
    public void getKML(){
        // A one-element array gives the worker and UI runnables a mutable flag they can both
        // reach.
        final boolean[] ok = {false};
        // parseKMLUrl downloads and parses the file, so it runs off the main thread and the
        // overlay is built back on the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Obtener url de KML
                String kmlurl = "";
                DBHelper db = new DBHelper(_activity);
                // A client with no KML url gets an empty string, leaves ok false and ends in the
                // KML error toast.
                kmlurl = db.getClientKMLByID(clientid);

                mKmlDocument = new KmlDocument();
                if(!kmlurl.equals("")){
                    ok[0] = mKmlDocument.parseKMLUrl(kmlurl);
                }

                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the screen while the KML downloaded.
                        if (!isAdded())
                            return;
                        FolderOverlay kmlOverlay;
                        if(ok[0] == true) {
                            try {
                                Bitmap icon = ((BitmapDrawable) getResources().getDrawable(R.drawable.defaultmarker)).getBitmap();
                                // The default style uses the bundled default marker icon and fixed
                                // line color, line width and fill color for features that define
                                // no style of their own.
                                Style defaultStyle = new Style(icon, 0x901010AA, 3.0f, 0x20AA1010);
                                KmlFeature.Styler styler = new MyKmlStyler(defaultStyle);
                                // buildOverlay turns the KML tree into a folder of overlays,
                                // calling MyKmlStyler for each feature.
                                kmlOverlay = (FolderOverlay) mKmlDocument.mKmlRoot.buildOverlay(map, defaultStyle, styler, mKmlDocument);
                                map.getOverlays().add(kmlOverlay);
                                map.invalidate();

                                // Calling getMarker again adds a fresh set of history markers
                                // after the KML folder, so they are drawn above the KML shapes.
                                getMarker();
                            }catch (NullPointerException n){
                                // A NullPointerException while building the overlay shows the same
                                // error toast as a failed download.
                                Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
                                Log.e("VM --> ", "Error when loading KML");
                            }
                        }else{
                            Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
                            Log.e("VM --> ", "Error when loading KML");
                        }
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Decides per KML feature how it looks; tracks and generic features keep whatever buildOverlay
     * gave them.
     */
    class MyKmlStyler implements KmlFeature.Styler {
        Style mDefaultStyle;
        MyKmlStyler(Style defaultStyle){
            mDefaultStyle = defaultStyle;
        }

        @Override public void onTrack(Polyline polyline, KmlPlacemark kmlPlacemark, KmlTrack kmlTrack) {}
        @Override public void onFeature(Overlay overlay, KmlFeature kmlFeature) {}
        @Override public void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon) {
            try {
                // Polygons get the document's default styling, and a NullPointerException inside
                // it leaves that polygon as built.
                kmlPolygon.applyDefaultStyling(polygon, mDefaultStyle, kmlPlacemark, mKmlDocument, map);
            }catch (NullPointerException n){    }
        }
        @Override public void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint) {
            // Points carrying "maxspeed" extended data are given the style id "maxspeed" before
            // the default styling looks up the style by id.
            if( kmlPlacemark.getExtendedData("maxspeed") != null){
                kmlPlacemark.mStyle = "maxspeed";
            }
            try {
                kmlPoint.applyDefaultStyling(marker, mDefaultStyle, kmlPlacemark, mKmlDocument, map);
            }catch (NullPointerException n){    }
        }
        @Override public void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString) {
            try {
                // Every line string is drawn green, with a width of point count divided by 200 but
                // never below 3: 1000 points give 5.0, and anything under 600 points gives 3.0.
                polyline.setColor(0xff00ff00);
                polyline.setWidth(Math.max(kmlLineString.mCoordinates.size() / 200.0f, 3.0f));
            }catch (NullPointerException n){    }
        }
    }

    /**
     * Bubble built from dialog_history_osm_popup_layout; its more-info button only shows a toast.
     */
    class CustomInfoWindow extends MarkerInfoWindow {
        public CustomInfoWindow(MapView mapView) {
            super(R.layout.dialog_history_osm_popup_layout, mapView);
            Button btn = (Button)(mView.findViewById(R.id.bubble_moreinfo));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), "Button clicked", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onOpen(Object item) {
            // The base class fills the bubble's standard fields before the history-specific part
            // runs.
            super.onOpen(item);
            Marker marker = (Marker)item;

            // Only markers created by getMarker carry the title "Hist"; other markers get just the
            // base bubble.
            if(marker.getTitle().equals("Hist")) {
                //Hide all of the Current InfoWindows
                InfoWindow.closeAllInfoWindowsOn(map);

                mView.findViewById(R.id.bubble_image).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.bubble_title).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.bubble_description).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.bubble_subdescription).setVisibility(View.VISIBLE);

                mView.findViewById(R.id.bubble_image).setVisibility(View.VISIBLE);


                // The popup fields are fragment-wide, so they point at the views of the bubble
                // opened last, and a late answer writes into that bubble.
                llmainresult = (LinearLayout)mView.findViewById(R.id.llmainresult);
                llwait = (LinearLayout)mView.findViewById(R.id.llwait);
                txtloading = (TextView)mView.findViewById(R.id.txtloading);
                txt1 = (TextView)mView.findViewById(R.id.txt1);
                txt2 = (TextView)mView.findViewById(R.id.txt2);
                txt3 = (TextView)mView.findViewById(R.id.txt3);
                txt4 = (TextView)mView.findViewById(R.id.txt4);
                txt5 = (TextView)mView.findViewById(R.id.txt5);

                txtloading = Utils.getBodyStyle(_activity, txtloading);
                txt1 = Utils.getBodyStyle(_activity, txt1);
                txt2 = Utils.getBodyStyle(_activity, txt2);
                txt3 = Utils.getBodyStyle(_activity, txt3);
                txt4 = Utils.getBodyStyle(_activity, txt4);
                txt5 = Utils.getBodyStyle(_activity, txt5);

                // The wait panel stays visible until the detail response arrives.
                llmainresult.setVisibility(View.GONE);
                llwait.setVisibility(View.VISIBLE);

                // Must run after txt1 to txt5 are bound above, since it writes to them.
                clearPopupData();

                try {
                    //Datos de URL
                    String username = Utils.getPreferenceData(_activity, "CodUserInc");
                    // The detail URL is the marker's TID and strdate, with the CodUserInc
                    // preference joined on through CommonUtilities.concatIfNotEmpty using "/".
                    String urlstring = WebServices.DetalleHistoricoVehiculo + marker.getSnippet() + "/" + strdate;
                    final String urldt = CommonUtilities.concatIfNotEmpty(urlstring, "/", username);

                    Log.e("VM --> ", "urldt --> " + urldt);

                    //Realiza una verificación de la conexión a internet del dispositivo
                    NetworkConnection  nc = new NetworkConnection(_activity);
                    Boolean result = nc.isConnectingToInternet();
                    if (result == true) {
                        // The thread only builds and queues the request; Volley does the network
                        // work on its own threads and delivers the callbacks on the main thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Volley Service
                                RequestQueue queue = Volley.newRequestQueue(context);
                                StringRequest sr = new StringRequest(Request.Method.GET, urldt,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                queue.stop();
                                                DBHelper db = new DBHelper(_activity);
                                                // The popup detail table is cleared before each
                                                // parse.
                                                db.deleteSegiPopupDtl();

                                                try {
                                                    JSONObject respuesta = new JSONObject(response);
                                                    boolean sucess = respuesta.getBoolean("sucess");
                                                    String message = respuesta.getString("message");

                                                    // When "sucess" is false the fields keep the empty
                                                    // values from clearPopupData; every checked field is
                                                    // then empty, so the No_Data alert below is shown.
                                                    if(sucess) {
                                                        JSONObject objresponse = respuesta.getJSONObject("response");
                                                        JSONObject objveh = objresponse.getJSONObject("veh");
                                                        FdE = objveh.getString("FdE");
                                                        FdS = objveh.getString("FdS");
                                                        Lt = objveh.getString("Lt");
                                                        Lg = objveh.getString("Lg");
                                                        Vel = objveh.getString("Vel");
                                                        Std = objveh.getString("Std");
                                                        Info = objveh.getString("Info");
                                                        Zona = objveh.getString("Zona");
                                                        Pl = objveh.getString("Pl");
                                                        NI = objveh.getString("NI");
                                                        TV = objveh.getString("TV");
                                                        Cond = objveh.getString("Cond");
                                                        NEv = objveh.getString("NEv");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                _activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // txt4 is set twice and the second text wins: the
                                                        // event, a new line, then the Vel label and speed.
                                                        txt1.setText(Pl + " - " + NI);
                                                        txt2.setText("Conductor : " + Cond);
                                                        txt3.setText(Info);
                                                        txt4.setText(NEv);
                                                        txt4.setText(NEv + "\n" + _activity.getString(R.string.Vel) + Vel);
                                                        txt5.setText(FdE);

                                                        // txt2 is filled with the driver but then hidden.
                                                        txt2.setVisibility(View.GONE);

                                                        llmainresult.setVisibility(View.VISIBLE);
                                                        llwait.setVisibility(View.GONE);

                                                        // Only when all seven checked fields are empty is
                                                        // the no-data alert shown; speed is not part of the
                                                        // check.
                                                        if(Pl.equals("") && NI.equals("") && Cond.equals("") && FdE.equals("") && NEv.equals("") && Std.equals("") && Info.equals("")){
                                                            Dialog alert = Utils.showDialog(_activity,
                                                                    getString(R.string.Notification_Text),
                                                                    getString(R.string.No_Data));
                                                            alert.show();
                                                        }
                                                    }
                                                });

                                            }//En caso de Error. Mensaje
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // On failure the bubble keeps showing its wait panel; only
                                        // the alert is added.
                                        queue.stop();
                                        Log.e("HistoricosMovilDetailOS", error.toString());

                                        _activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                //Controla que el fragmento siga en la activity, de ser así ejecuta el próximo bloque
                                                if (isAdded()) {
                                                    Dialog alert = Utils.showDialog(_activity,
                                                            getString(R.string.Notification_Text),
                                                            getString(R.string.Technical_Issue));
                                                    alert.show();
                                                }
                                            }
                                        });
                                    }
                                });
                                queue.add(sr);

                            }
                        });
                        thread.start();
                    } else {
                        Dialog alert = Utils.showDialog(_activity,
                                getString(R.string.Notification_Text),
                                getString(R.string.No_Internet));
                        alert.show();
                    }
                }catch (Exception e){}
            }
        }
    }

    //Agregar el historico con las linea de puntos hasta mapear la ruta completa realizada por el vehiculo
    private void addLinesToMap() {
        // getRoad asks the OSRM routing service for one route through all waypoints, in cursor
        // order, and returns when the answer arrives, so it runs on its own thread and the road is
        // drawn on the UI thread.
        final RoadManager roadManager = new OSRMRoadManager(context);
        // Waypoints follow the cursor order, so the route follows the stored sequence of points.
        final ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        // The road goes on this map, even if the view is made again before it arrives.
        final MapView roadmap = map;

        // With no stored points no route is requested and the map is left as getMarker set it.
        if(hisarrlist.size() > 0){
            GeoPoint startPoint = new GeoPoint(4.66444, -74.1432);

            for (int i=0 ; i< hisarrlist.size(); i++){
                waypoints.add(new GeoPoint(hisarrlist.get(i).getLat(), hisarrlist.get(i).getLng()));
                if(i == 0) {
                    // Unlike getMarker, this uses the first row even when its coordinates are 0,0.
                    startPoint = new GeoPoint(hisarrlist.get(i).getLat(), hisarrlist.get(i).getLng());
                }
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The road overlay is built from whatever getRoad returns.
                    final Road road = roadManager.getRoad(waypoints);
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Polyline roadOverlay = RoadManager.buildRoadOverlay(road);
                            roadmap.getOverlays().add(roadOverlay);
                            roadmap.invalidate();
                        }
                    });
                }
            });
            thread.start();

            // This recenter runs right away, before the road arrives.
            mapController.setZoom(17);
            mapController.setCenter(startPoint);
        }
    }

    //OnTouch Methods - Tocar el mapa para cerrar los info windows ["Single Tap"]
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p){
        //Hide all of the Current InfoWindows
        InfoWindow.closeAllInfoWindowsOn(map);
        // Returning true marks the tap as handled after every bubble is closed.
        return true;
    }

    //OnTouch Methods - Mantener presionado el mapa para cerrar los info windows ["Long Press"]
    @Override
    public boolean longPressHelper(GeoPoint p) {
        //Cerrar info windows
        InfoWindow.closeAllInfoWindowsOn(map);
        // A long press is consumed the same way as a single tap.
        return true;
    }

    //Limpiar datos del popup
    public void clearPopupData(){
        // Every popup value is reset so that a failed or partial response cannot show data from
        // the previously opened marker.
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

        // Requires txt1 to txt5 to be bound, which onOpen does before calling this.
        txt1.setText("");
        txt2.setText("");
        txt3.setText("");
        txt4.setText("");
        txt5.setText("");
    }

    //Mostrar pantalla de espera
    public void showProgressDialog(String strTitle) {
        // The new dialog comes from ProgressDialog.show with no title, which also makes it
        // non-cancelable by the user.
        if(dialog != null) {
            dialog = null;
        }
        dialog = ProgressDialog.show(_activity, null, strTitle);
    }

    //Ocultar pantalla de espera
    public void hideProgressDialog() {
        // Only the current dialog is dismissed and the reference is kept, so repeated calls are
        // harmless.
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
        // Clears the shared ConstantData.Historicos_Movil value and removes any wait or timeout
        // dialog when the screen leaves the foreground.
        ConstantData.Historicos_Movil = 0;
        hideProgressDialog();
        if(timeoutdialog != null){
            timeoutdialog.dismiss();
        }
    }

    //-------------------------------------- ACTION BAR METHODS -------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item must exist in the menu inflated by the activity, because its visibility
        // is set without a null check.
        _topmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.abbtnsearch);
        item.setVisible(false);
    }

    //FUNCIÓN QUE CONSTRUYE UN DIALOG DE TIME OUT PARA EL CASO DE QUE LA CONEXIÓN A INTERNET SEA BAJA
    public Dialog timeoutDialog(){
        // Only one timeout dialog exists at a time; an earlier one is dismissed and replaced.
        if(timeoutdialog != null){
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }

        timeoutdialog = new Dialog(_activity);

        //El estilo de la ventana no muestra el titulo
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Cargar el contenido del dialog
        View dialogview = inflater.inflate(R.layout.dialog_timeout, null, false);

        //No se va a permitir la salida con tap por fuera del dialog
        timeoutdialog.setCanceledOnTouchOutside(false);

        //Adiccionar el contenido en mi dialog
        timeoutdialog.setContentView(dialogview);

        // The transparent window background lets the layout's own colored areas form the visible
        // shape.
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txttitle = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        txttitle = Utils.getH1Style(_activity, txttitle);
        txttitle.setTextColor(Color.parseColor("#ffffff"));
        txttitle.setText(getString(R.string.Notification_Text));

        TextView txtbody = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        txtbody = Utils.getBodyStyle(_activity, txtbody);
        txtbody.setTextColor(Color.parseColor("#555555"));
        txtbody.setText(getString(R.string.Low_Internet));


        // Botón de timeoutdialog
        final Button buttonOk = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        // OK closes the dialog and restarts both requests through getHistoricosMovilDetails.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeoutdialog.dismiss();
                getHistoricosMovilDetails();
            }
        });

        LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);

        //Cambiar los valores del diseño por los guardados en las preferencias
        String colorbg = Utils.getPreferenceData(_activity, "TBB");
        lldialogmain.setBackgroundColor(Color.parseColor("#" + colorbg));
        lldialogtitle.setBackgroundColor(Color.parseColor("#" + colorbg));
        buttonOk.setBackgroundColor(Color.parseColor("#" + colorbg));

        return timeoutdialog;
    }

    //Consumir servicio Historico Animado
    public void getDataforHistoricoAnimado(){
        //Datos de URL
        String username = Utils.getPreferenceData(_activity, "CodUserInc");
        // Same path segments as the history request, sent to the HistoricoAnimado service.
        String urlstring = WebServices.HistoricoAnimado +
                Utils.getPreferenceData(_activity, "codUser") + "/" +
                clientid + "/" + movil_id + "/" + strdate + "/" + st_time + "/" + strdate + "/" + end_time + "/" + username;

        //Volley Service
        RequestQueue queue = Volley.newRequestQueue(context);
        // A separate queue, stopped in both callbacks like the history queue.
        StringRequest sr = new StringRequest(Request.Method.GET, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            JSONObject respuesta = new JSONObject(response);
                            boolean sucess = respuesta.getBoolean("sucess");
                            final String message = respuesta.getString("message");

                            if(sucess) {
                                // The success path does not dismiss the wait dialog; only the
                                // error path here does.
                                JSONArray arrayjson = respuesta.getJSONArray("response");

                                if(arrayjson!= null){
                                    // Cleared before refilling so a repeated request does not
                                    // append to an earlier list.
                                    historicForAnimation.clear();
                                    // Holds the last kept position and starts at 0,0, so a first
                                    // point exactly at 0,0 is skipped.
                                    double[] latlng = new double[2];
                                    latlng[0] = 0;
                                    latlng[1] = 0;

                                    for (int i = 0; i < arrayjson.length(); i++) {
                                        JSONObject jsonobject = arrayjson.getJSONObject(i);
                                        String ticket = jsonobject.getString("ticket");
                                        double lat = jsonobject.getDouble("lat");
                                        double lng = jsonobject.getDouble("lng");
                                        String fh = jsonobject.getString("fh");

                                        //Obtener solo la hora
                                        int extrae_hora = fh.lastIndexOf("T");
                                        String hora = fh.substring(extrae_hora + 1);
                                        hora = hora.trim();

                                        String speed = jsonobject.getString("speed");
                                        String ne = jsonobject.getString("ne");
                                        String s = jsonobject.getString("s");
                                        // "s" must parse as a float. Float.valueOf throws
                                        // NumberFormatException, which the catch below ends the
                                        // list on, as it does a JSONException.
                                        float snt = Float.valueOf(s);

                                        // Only a change of position adds an entry: points (1,2),
                                        // (1,2), (3,4), (1,2) give three entries, because the
                                        // repeat is compared only with the previous kept point.
                                        if (latlng[0] != lat || latlng[1] != lng) {
                                            latlng[0] = lat;
                                            latlng[1] = lng;

                                            HistoricosVehiculoProperties obj_hist = new HistoricosVehiculoProperties();
                                            obj_hist.setTID(ticket);
                                            obj_hist.setLat(lat);
                                            obj_hist.setLng(lng);
                                            obj_hist.setHrs(hora);
                                            obj_hist.setSpeed(speed);
                                            obj_hist.setEvento(ne);
                                            obj_hist.setSnt(snt);

                                            historicForAnimation.add(obj_hist);
                                        }
                                    }
                                }
                            }else{
                                // The server's message is shown when "sucess" is false, and the
                                // list stays cleared only if the array was reached.
                                _activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Dialog alert = Utils.showDialog(_activity,
                                                getString(R.string.Notification_Text),
                                                message);
                                        alert.show();
                                    }
                                });
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.getCause();
                        }
                    }//En caso de Error. Mensaje
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves historicForAnimation as it was, logs the error and shows
                // a generic alert if the fragment is still attached.
                queue.stop();
                Log.e("HistoricosMovilDetailOS", error.toString());

                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        //Controla que el fragmento siga en la activity, de ser así ejecuta el próximo bloque
                        if (isAdded()) {
                            Dialog alert = Utils.showDialog(_activity,
                                    getString(R.string.Notification_Text),
                                    getString(R.string.Technical_Issue));
                            alert.show();
                        }
                    }
                });

                hideProgressDialog();
            }
        });
        queue.add(sr);
    }
}
