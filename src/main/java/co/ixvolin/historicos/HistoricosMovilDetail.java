/*
 * Shows one vehicle's recorded route for a chosen date and time span on a Google map inside a
 * fragment. getHistoricosMovilDetails starts two GET requests from a worker thread. The route
 * request stores its points in the local database, and the animation request fills
 * historicForAnimation for the HistoricoAnimado fragment. Drawing needs both the stored response
 * and a ready map, so whichever of onMapReady and the route response comes second calls
 * getHistoricoVehiculoList. That method reads the rows back and adds markers, a polyline and the
 * client's KML layer. Tapping a route marker fetches that point's details into a reused popup view
 * through InfoWindowAdapterMarker.
 */
package co.ixvolin.historicos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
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
import co.ixvolin.librarykml.KmlContainer;
import co.ixvolin.librarykml.KmlLayer;
import co.ixvolin.librarykml.KmlPlacemark;
import co.ixvolin.librarykml.KmlPolygon;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class HistoricosMovilDetail extends Fragment implements OnMapReadyCallback {
 
	/**
	 * Static, so the inflated layout outlives any one fragment instance; onCreateView detaches it
	 * from its old parent before returning it again, because a view can belong to only one parent.
	 */
	private static View view;
    GoogleMap mMap;
	
	Activity _activity;
	ViewGroup _container;
	Bundle _savedInstanceState;
	public Menu _topmenu;
	LayoutInflater _inflater;
    
	String clientid;
	String movil_id;
	String movil_name;
    String strdate;
    String st_time;
    String end_time;
	
    Context context;
   
    ProgressDialog dialog;
    
    Dialog timeoutdialog;
    
    /**
     * Stays 0 until updateMarker finds a point with nonzero coordinates or shows the no-data
     * dialog; it is only ever set to 1 here, so that dialog appears at most once per fragment
     * instance.
     */
    int alertdialog=0;
    
    LinearLayout mainll;
    
    ImageView markericon;
    TextView markerplaca;
    LinearLayout drawableview;
    
    private KmlLayer kmlLayer;
    
    /**
     * Route rows as read back from the database by updateMarker; addLinesToMap builds its polyline
     * from this list, so the list only holds the current route after updateMarker has run.
     */
    final ArrayList<HistoricosVehiculoProperties> hisarrlist = new ArrayList<HistoricosVehiculoProperties>();
    /**
     * Filled by getDataforHistoricoAnimado with consecutive duplicate positions removed, and
     * passed to HistoricoAnimado as a Serializable argument when the animation button is pressed.
     */
    final ArrayList<HistoricosVehiculoProperties> historicForAnimation = new ArrayList<HistoricosVehiculoProperties>();
    
    ImageButton btnAnimation;
    
    View popwindow;
    
    String HVTV;
    /**
     * Set by the route response; onMapReady treats a non-null value as proof that the route rows
     * are already stored and can be drawn.
     */
    String HVPl;
    String HVFEC;
  
    /**
     * Fields of the most recent marker detail response, shown in the popup; clearPopupData empties
     * them all before each request, so values still empty afterwards mean the response supplied
     * nothing.
     */
    String FdE="",FdS="",Lt="",Lg="",Vel="",Std="",Info="",Zona="",Pl="",NI="",TV="",Cond="",NEv="";
    
    LinearLayout llmainresult,llwait;
    TextView txtloading,txt1,txt2,txt3,txt4,txt5;
    
    private final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NONE,GoogleMap.MAP_TYPE_NORMAL,GoogleMap.MAP_TYPE_SATELLITE,GoogleMap.MAP_TYPE_HYBRID,GoogleMap.MAP_TYPE_TERRAIN};
    /**
     * Index into MAP_TYPES; a non-empty "Google_MapType" preference replaces it, e.g. "3" selects
     * MAP_TYPE_HYBRID.
     */
    private int curMapTypeIndex = 1;	// 1 - Normal View
    
    /**
     * The route response draws the map only while this is 0, and sets it back to 0 after handling
     * a successful response.
     */
    int timeoutflg=0;
    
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
    	// An empty preference keeps index 1; otherwise the stored string is parsed as the index.
    	if(!Utils.getPreferenceData(_activity, "Google_MapType").equals(""))
         {
         	curMapTypeIndex=Integer.valueOf(Utils.getPreferenceData(_activity, "Google_MapType"));
         }
    	 
    	 _inflater=inflater;
    	 _container=container;
    	 _savedInstanceState=savedInstanceState;
    	 
    	 // The fragment must be created with these arguments; strdate serves as both the start and
    	 // the end date in both request URLs.
    	 clientid=getArguments().getString("clientid");
    	 movil_id=getArguments().getString("movil_id");
    	 movil_name=getArguments().getString("movil_name");
         strdate=getArguments().getString("strdate");
         st_time=getArguments().getString("st_time");
         end_time=getArguments().getString("end_time");
    	 
        // Detaching first lets the static view be returned again when the inflate below fails.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.fragment_historicos_movil, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }
        
        mainll=(LinearLayout)view.findViewById(R.id.mainll);
        
        // The application context is used for Volley queues, the permission check, vehicle bitmaps
        // and the info window adapter.
        context = _activity.getApplicationContext();
     
        // background color for title layout
  		RelativeLayout llmovil=(RelativeLayout)view.findViewById(R.id.llmovil);
  		llmovil.setBackgroundColor(Color.parseColor("#"+ConstantData.BG_Title));
  		
  		TextView imgmoviltxt=(TextView)view.findViewById(R.id.imgmovil);
  		imgmoviltxt=Utils.getIconFont(_activity, imgmoviltxt);
        imgmoviltxt.setText(movil_name);
        imgmoviltxt.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
        // This text replaces the name set two lines above and is drawn in the icon font applied by
        // getIconFont.
        imgmoviltxt.setText("k");
        
		TextView lblmoviltitle=(TextView)view.findViewById(R.id.lblmovilitle);
		lblmoviltitle=Utils.getH1Style(_activity, lblmoviltitle);
		lblmoviltitle.setText(movil_name);
		
		TextView lblmovildate=(TextView)view.findViewById(R.id.lblmovildate);
		lblmovildate=Utils.getH1Style(_activity, lblmovildate);
		lblmovildate.setText(strdate);
		
		// Load Map Data
		if(mMap == null) {
			// getMapAsync answers through onMapReady; mMap stays null until then, which is why
			// drawing is deferred there.
			SupportMapFragment mapfragment = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.maphistoricos));
			mapfragment.getMapAsync(this);
	    }
        
		// Get Data
		getHistoricosMovilDetails();
		
		// Load marker drawable view/layout
		View vdraw=_inflater.inflate(R.layout.marker_drawable, null);
		// The marker layout is inflated without a parent and never shown; updateMarker fills it
		// per point and renders it into a bitmap.
		drawableview=(LinearLayout)vdraw.findViewById(R.id.llmarker);
		
		markericon=(ImageView)vdraw.findViewById(R.id.markericon);
    	markerplaca=(TextView)vdraw.findViewById(R.id.markerplaca);
    	
    	// Preference colours are stored as hex digits without '#', which Color.parseColor needs,
    	// hence the prefix.
    	markerplaca.setBackgroundColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBB")));
		markerplaca.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBI")));
		
		 // Load popup drawable view/layout
		popwindow = _inflater.inflate(R.layout.dialog_history_popup_layout, null);
		// The popup is inflated once and returned for every route marker; llwait and llmainresult
		// switch it between its loading and result states.
		llmainresult=(LinearLayout)popwindow.findViewById(R.id.llmainresult);
		llwait=(LinearLayout)popwindow.findViewById(R.id.llwait);
		txtloading=(TextView)popwindow.findViewById(R.id.txtloading);
		txt1=(TextView)popwindow.findViewById(R.id.txt1);
		txt2=(TextView)popwindow.findViewById(R.id.txt2);
		txt3=(TextView)popwindow.findViewById(R.id.txt3);
		txt4=(TextView)popwindow.findViewById(R.id.txt4);
		txt5=(TextView)popwindow.findViewById(R.id.txt5);
		
		txtloading=Utils.getBodyStyle(_activity, txtloading);
		txt1=Utils.getBodyStyle(_activity, txt1);
		txt2=Utils.getBodyStyle(_activity, txt2);
		txt3=Utils.getBodyStyle(_activity, txt3);
		txt4=Utils.getBodyStyle(_activity, txt4);
		txt5=Utils.getBodyStyle(_activity, txt5);
		
		return view;
    }
  
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
    @Override
	public void onPause() {   
    	// Resets the shared flag and closes any open dialogs so none stays on screen over the
    	// paused activity.
    	ConstantData.Historicos_Movil=0;
        super.onPause();
        hideProgressDialog();
        
        if(timeoutdialog != null)
    		timeoutdialog.dismiss(); 
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _topmenu=menu;
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the search action while this screen is shown.
        MenuItem menuitem=menu.findItem(R.id.abbtnsearch);
        menuitem.setVisible(false);
	}
    
    @Override
    public void onMapReady(GoogleMap map) {
		this.mMap = map;
		
		// setMyLocationEnabled throws SecurityException without location permission, so the
		// location layer is enabled only when it has been granted.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true); //Habilita la localizacion a traves del GPS
		}

	    // Set map initial position and zoom
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.66444,-74.14320), 15));
        // Starts at a fixed default point with a 2000 ms zoom to 15; drawing the route later moves
        // the camera to the route's own points.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null); 
        // A route stored before the map was ready (HVPl is set by its response) is drawn now.
        if (HVPl != null)
        	getHistoricoVehiculoList();
    }
   
    public void getHistoricosMovilDetails() {
    	// The dialog is shown before the connectivity check, so every branch that does not start
    	// the requests hides it again.
    	showProgressDialog(_activity.getString(R.string.Please_Wait));
		try {
			NetworkConnection ncn = new NetworkConnection(_activity);
			if (ncn.isConnectingToInternet())
			{
				// Both requests are only queued from this worker thread; Volley delivers their
				// callbacks on the main thread, so the handlers can touch views, and the two
				// responses can arrive in either order.
				new Thread(new Runnable(){
					public void run() {
						saveHistoricosMovilData();
						getDataforHistoricoAnimado();
					}
				}).start();
			}
			else
			{
				hideProgressDialog();
				Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
			}
		}catch(Exception e){
			hideProgressDialog();
		}
	}
    
    public void saveHistoricosMovilData() {
    	
    	// URL layout is base +
    	// codUser/clientid/movil_id/strdate/st_time/strdate/end_time/CodUserInc; e.g. clientid "7"
    	// and movil_id "12" give base + codUser + "/7/12/" followed by date, start, the same date,
    	// end and CodUserInc.
    	String CodUserInc=Utils.getPreferenceData(_activity, "CodUserInc");
    	String url=WebServices.HistoricoVehiculo+Utils.getPreferenceData(_activity, "codUser");
	    url=url+"/"+clientid;
	    url=url+"/"+movil_id;
	    url=url+"/"+strdate;
	    url=url+"/"+st_time;
	    url=url+"/"+strdate;
	    url=url+"/"+end_time;
	    url=url+"/"+CodUserInc;
	    
		// A new queue is made per call and stopped in whichever callback runs, so it serves
		// exactly this one request.
		RequestQueue queue = Volley.newRequestQueue(context);
		   
	    // Request a string response from the provided URL.
	    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,new com.android.volley.Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			queue.stop();
			// Result handling
			
			// Delete all old vehicle data if present
			final DBHelper db = new DBHelper( _activity);
			// The table is emptied before the success check, so an unsuccessful or unparsable
			// response leaves no rows for updateMarker.
			db.deleteHistoricoVehiculo();
			
			try {
				JSONObject obj=new JSONObject(response);
				boolean sucess=obj.getBoolean("sucess");
				final String rspmsg=obj.getString("message");
			
				if(sucess)
				{
					JSONObject resp=obj.getJSONObject("response");
				
					// Get Vehicle Type Name
					HVTV=resp.getString("TV");
					// Get Plate Name
					HVPl=resp.getString("Pl");
					// Get Date
					HVFEC=resp.getString("fec");
					
					// Vehicle Type Image Splitter
					String[] parts =HVTV.split("\\.");
					if (parts.length == 2) {
						String imgname=parts[0];
						HVTV=imgname;
						
						// check Vehicle type exist or not
						int flag=db.checkTipovehiculo(imgname);
						
						// A flag of 0 means no image is recorded for this type; it is written as
						// imgname + ".png" in private storage and then recorded, and any failure
						// is only printed so the route is still saved.
						if(flag==0)
						{
							try {
								if(!imgname.equals(""))
								{
									String fileName = imgname+".png";
									FileOutputStream fos=_activity.openFileOutput(fileName, Context.MODE_PRIVATE);
									IWMImageDownloader.DownloadFromUrl(WebServices.iUrl+HVTV, fos);
									db.saveTipovehiculo(imgname,"Downloads");
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
					    }
					}
					
					// Available all vehicle data
					JSONArray ldet=resp.getJSONArray("det");
					// Each "det" entry becomes one row carrying the shared type, plate and date of
					// this response.
					for(int ld=0;ld<ldet.length();ld++)
					{
						JSONObject det=ldet.getJSONObject(ld);
						db.saveHistoricoVehiculo(HVTV, HVPl, HVFEC, det.getString("TID"), det.getString("Lat"), det.getString("Lng"), det.getString("Snt"), det.getString("hrs"));
					}
					
					// Hide waiting progress div
					hideProgressDialog();
					
					// Show all available historico vehicle data on Map; before the map is ready,
					// onMapReady draws it.
					if(timeoutflg==0 && mMap != null)
						getHistoricoVehiculoList();
					
					// Reset after a successful response, whether or not the route was drawn here.
					timeoutflg=0;
				}
				else
				{
					hideProgressDialog();
					// The service's own message is shown when it reports failure.
					_activity.runOnUiThread(new Runnable(){
						public void run() {
							Utils.showDialog(_activity, getString(R.string.Notification_Text), rspmsg).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				hideProgressDialog();
			}	
		   }
		}, new com.android.volley.Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	queue.stop();
	        	Log.e("HistoricosmovilDetail", error.toString());
	        	_activity.runOnUiThread(new Runnable(){
					public void run() {
                        // getString needs the fragment to be attached, so the error dialog is
                        // skipped once it has been removed.
                        if(isAdded()) {
		        			Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
		        		}
					}
	        	});
	        	hideProgressDialog();
	        }
	    });
	    // Add the request to the RequestQueue.
	    queue.add(stringRequest);
   }
    
    /**
     * Order matters: updateMarker clears the whole map and refills hisarrlist, so the polyline and
     * the KML layer must be added after it or they would be wiped or built from stale points.
     */
    public void getHistoricoVehiculoList() {
    	int maxzm=18;
    	
    	// Move camera center on given point for point based data
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.66444,-74.14320),maxzm));
        // This zoom is overridden by the camera moves that follow in updateMarker and
        // addLinesToMap.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(18), 2000, null);
        
        updateMarker();
        
        // Display polyline
	    addLinesToMap();
    	
    	// Display KML File
    	downloadKMLFile();
    }
    
	/**
	 * Rebuilds all route markers from the database rows, one rendered and rotated bitmap per
	 * point, and sets the map type, traffic layer, camera and info window adapter.
	 */
	public void updateMarker() {
    	
    	// Move camera center on given point for point based data
        LatLng ltlngfrst = new LatLng(4.66444,-74.14320);
        // Clearing removes earlier markers, lines and overlays, and emptying hisarrlist keeps
        // repeated calls from appending duplicate points.
        mMap.clear();
        hisarrlist.clear();
       
        final DBHelper db = new DBHelper( _activity);
        Cursor cursur = db.getHistoricoVehiculo();
        int i = 0;
        String TVname="",Plname="",hrs="",TID="";
        Double lat=0.0,lng=0.0;
        Float ang=0.0f;
        
    	// Cursor columns used here: 0 vehicle type, 1 plate, 3 TID, 4 lat, 5 lng, 6 heading angle,
    	// 7 hrs. Column 2 is not read.
    	if (cursur.moveToFirst()) {
            do {
                TVname=cursur.getString(0);
                Plname=cursur.getString(1);
                TID=cursur.getString(3);
                lat = cursur.getDouble(4);
                lng = cursur.getDouble(5);
                ang = cursur.getFloat(6);
                
                hrs = cursur.getString(7);
            	
            	hisarrlist.add(new HistoricosVehiculoProperties(TVname,Plname,TID,lat,lng,ang));
            	
            	
            	// A row with latitude or longitude exactly 0 still joins hisarrlist and the
            	// polyline but gets no marker; e.g. (0, -74.1) is skipped here.
            	if( lat != 0 && lng != 0)
            	{
            		Log.e("VM --> ", " Lat Lng --> "+lat+" -- "+lng);
            		alertdialog=1;
            		
                    // The first row with usable coordinates becomes the camera target; i keeps
                    // later rows from replacing it.
                    if (i==0) {
                    	ltlngfrst=new LatLng(lat, lng);
                        i=1;
                    }
                   
            		markericon.setImageBitmap(Utils.getVehicleBitmap(context,db.getTipovehiculoType(TVname),TVname));
            		markerplaca.setText(String.valueOf(hrs));
                	drawableview.setDrawingCacheEnabled(true);
					// UNSPECIFIED lets the template take its natural size, and layout must run
					// before the drawing cache has anything to capture.
					int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					drawableview.measure(measureSpec, measureSpec);
					drawableview.layout(0, 0, drawableview.getMeasuredWidth(), drawableview.getMeasuredHeight());
					drawableview.buildDrawingCache(true);
    	        	drawableview.buildDrawingCache();
    	        	// The bitmap is taken before the cache is disabled, since disabling discards
    	        	// the cache; it is then rotated by the row's heading.
    	        	Bitmap markerbmp = Bitmap.createBitmap(drawableview.getDrawingCache());
    	        	markerbmp = Utils.RotateBitmap(markerbmp,ang);
    	        	drawableview.setDrawingCacheEnabled(false);
    	        	
					LatLng ltplng=new LatLng(lat, lng);
					// Title "Hist" sends the marker to the detail branch of
					// InfoWindowAdapterMarker, and the snippet carries the TID used in the detail
					// URL; flat with a centred anchor keeps the rotated icon on the map, centred
					// on its point.
					mMap.addMarker(new MarkerOptions().position(ltplng).snippet(TID).title("Hist").anchor(0.5f, 0.5f).flat(true).visible(true).icon(BitmapDescriptorFactory.fromBitmap(markerbmp)));
					
            	}
            	
            	// Open the animated history for this vehicle
            	btnAnimation = (ImageButton) view.findViewById(R.id.btnAnimationGoogleMaps);
        		// Set again for every row and replacing the previous listener; the list is read at
        		// click time, so points stored after this runs are still passed on.
        		btnAnimation.setOnClickListener(v -> {
					Fragment histoAnimadoFragment = new HistoricoAnimado();
					Bundle args = new Bundle();
					args.putSerializable("historicForAnimation", historicForAnimation);
					args.putString("movil_id", String.valueOf(movil_id));
					args.putString("movil_name", movil_name);
					args.putString("strdate", strdate);
					args.putString("TV", HVTV);
					FragmentManager fragmentManager = getFragmentManager();
					histoAnimadoFragment.setArguments(args);
					fragmentManager.beginTransaction().replace(R.id.slide_content_frame, histoAnimadoFragment).addToBackStack("tag").commit();
				});
                
            } while (cursur.moveToNext());
             
        }
        
		// Shows the no-data notice when no row had usable coordinates and the notice has not been
		// shown before.
		if(alertdialog == 0)
		{
			Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Marker_Data_Hist)).show();
			alertdialog=1;
		}
	
		// curMapTypeIndex comes from the preference read in onCreateView, 1 being MAP_TYPE_NORMAL.
		mMap.setMapType(MAP_TYPES[curMapTypeIndex]);
		
		// Selected Traffic condition view
		if(Utils.getPreferenceData(_activity, "Traffic_View").equals("1"))
			mMap.setTrafficEnabled(true);	 

        // Jumps to the first drawn point, or the default point when none was drawn, at zoom 18,
        // then animates to 17 over 2000 ms.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ltlngfrst,18));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        
        // Set custom infowindow for marker
        mMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(context));
        
    }
    
    /**
     * Joins every point in hisarrlist, in cursor order, into one geodesic 5 px line in the TBB
     * colour; e.g. three rows give a three-vertex line, and an empty list draws nothing and leaves
     * the camera where it was.
     */
    private void addLinesToMap() {
    	ArrayList<LatLng> ltlngList = new ArrayList<LatLng>();
	    LatLng ltplng = new LatLng(4.66444,-74.14320);
	    
	    if(hisarrlist.size() >0)
	    {
	    	for(int i = 0;i < hisarrlist.size();i++)
	    	{
	    		ltlngList.add(new LatLng(hisarrlist.get(i).getLat(), hisarrlist.get(i).getLng()));
	    		
	    		// Move camera center on given point for point based data
	    		if(i==0)
	    			ltplng=new LatLng(hisarrlist.get(i).getLat(), hisarrlist.get(i).getLng());
	    	}
	    	
	 	    // Add polyline options to the list
	 	    PolylineOptions rectOptions = new PolylineOptions().addAll(ltlngList)
	 	            .width(5)
	 	            .color(Color.parseColor("#"+Utils.getPreferenceData(_activity, "TBB")))
	 	            .geodesic(true);
	 	    
	 	    // Add polyline to the Google Map
	 	    mMap.addPolyline(rectOptions);
	 	    
	 	   // Move camera center on given point for point based data
	        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ltplng,18));
	    }
	    
	 	  
	}
    
    /**
     * The KML URL is looked up per clientid; an empty URL skips the download, and a null one makes
     * equals throw a NullPointerException that is caught here.
     */
    public void downloadKMLFile() {
    	
		// Downloading KML File and plotting of KML File on Map
		try {
			final DBHelper db = new DBHelper( _activity);
			String kmlurl=db.getClientKMLByID(clientid);
			if(!kmlurl.equals(""))
				new DownloadKmlFile(kmlurl).execute();
		} catch(NullPointerException npe) {
			npe.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Collects the outer boundary coordinates of the first polygon in the KML layer.
     * @param kmlLayer Loaded KmlLayer object
     */
    private void moveCameraToKml(KmlLayer kmlLayer) {
        //Retrieve the first container in the KML layer
        try {
            // Each next() throws NoSuchElementException on an empty collection, which the generic
            // handler catches; a geometry other than KmlPolygon raises ClassCastException; every
            // failure shows the KML_Error toast.
            KmlContainer container = kmlLayer.getContainers().iterator().next();
            //Retrieve a nested container within the first container
            container = container.getContainers().iterator().next();
            //Retrieve the first placemark in the nested container
            KmlPlacemark placemark = container.getPlacemarks().iterator().next();
            //Retrieve a polygon object in a placemark
            KmlPolygon polygon = (KmlPolygon) placemark.getGeometry();
            //Create LatLngBounds of the outer coordinates of the polygon
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : polygon.getOuterBoundaryCoordinates()) {
                builder.include(latLng);
            }
        } catch (NullPointerException nex) {
			Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
			Log.e("VM --> ", "moveCameraToKml NullPointerException --> ");
        } catch (ClassCastException cex) {
			Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
			Log.e("VM --> ", "moveCameraToKml ClassCastException --> ");
        } catch (Exception ex) {
			Toast.makeText(_activity, R.string.KML_Error, Toast.LENGTH_LONG).show();
			Log.e("VM --> ", "moveCameraToKml Exception --> ");
        }
    }
	
    /**
     * Supplies info window content: route markers get the shared popup filled by a detail request,
     * and all other markers get a plain title/snippet view.
     */
    public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter {
    	   private Marker markerShowingInfoWindow;
    	   Boolean loadflg=false, elseloadflg=loadflg;
    	   public InfoWindowAdapterMarker(final Context context){
    		}
    	   
    	   @Override
    	   public View getInfoWindow(Marker marker) {
    	    // Returning null keeps the map's default window frame and makes the map ask
    	    // getInfoContents for the content.
    	    return null;
    	   }
    	   
    	   @Override
    	   public View getInfoContents(Marker marker) {
    		   
    		   if(marker.getTitle().equals("Hist")){
    		   
	    		   // Two passes per opening: the first shows the loading state and starts the
	    		   // request; the response then redraws the window, and the second pass, with
	    		   // loadflg true, returns the filled popup and resets the flags.
	    		   if(!loadflg)
	    		   {
	    			   elseloadflg = false;
					   markerShowingInfoWindow = marker;
					   //show progressdialog , clear text info
					   llmainresult.setVisibility(View.GONE);
					   llwait.setVisibility(View.VISIBLE);
					   
					   clearPopupData();
					   
					   // A one-element array so the anonymous error listener can write to it; the
					   // error handler sets it to 1.
					   final int[] popalertflg={0};
					   
					   // create data for requet
					   String url="";
					   final String urldt;
					   try
					   {
						   String CodUserInc=Utils.getPreferenceData(_activity, "CodUserInc");
			    		   // The detail URL is the base + the marker's TID snippet + "/" +
			    		   // strdate, with CodUserInc joined through
			    		   // CommonUtilities.concatIfNotEmpty.
			    		   url=WebServices.DetalleHistoricoVehiculo+marker.getSnippet()+"/"+strdate;
			    		   urldt=CommonUtilities.concatIfNotEmpty(url,"/",CodUserInc);
					   
						   Log.e("VM --> ", "urldt --> "+urldt);
					   
						   // Call webservice if internet available
						   boolean flgci=false;
						   NetworkConnection ncn = new NetworkConnection(_activity);
						   flgci=ncn.isConnectingToInternet();
						   // Without a connection only a notice is shown and the popup stays in
						   // its loading state.
						   if(flgci)
						   {
							   new Thread(new Runnable(){
			      					public void run() {
			      						RequestQueue queue = Volley.newRequestQueue(context);
			      						   // Request a string response from the provided URL.
			      						   StringRequest stringRequest = new StringRequest(Request.Method.GET, urldt,new com.android.volley.Response.Listener<String>() {
			      						   @Override
			      						   public void onResponse(String response) {
			      							queue.stop();
			      							try {
			    								
			    								// An unsuccessful or unparsable response leaves the
			    								// fields empty from clearPopupData, which leads to
			    								// the no-data branch below.
			    								JSONObject obj = new JSONObject(response);
			    								boolean sucess = obj.getBoolean("sucess");
			    								
			    								if(sucess)
			    								{
			    									JSONObject resp = obj.getJSONObject("response");
			    									JSONObject veh = resp.getJSONObject("veh");
			    									
			    									FdE=veh.getString("FdE"); 
			    									FdS=veh.getString("FdS"); 
			    									Lt=veh.getString("Lt"); 
			    									Lg=veh.getString("Lg"); 
			    									Vel=veh.getString("Vel"); 
			    									Std=veh.getString("Std"); 
			    									Info=veh.getString("Info");
			    									Zona=veh.getString("Zona"); 
			    									Pl=veh.getString("Pl"); 
			    									NI=veh.getString("NI"); 
			    									TV=veh.getString("TV"); 
			    									Cond=veh.getString("Cond"); 
			    									NEv=veh.getString("NEv"); 
			    								}					
			    								
			    							} catch (JSONException e) {
				    							e.printStackTrace();
				    						}
			      							
			    							_activity.runOnUiThread(new Runnable(){
			    								public void run() {
			    									
			    									txt1.setText(Pl+" - "+NI);
			    									txt2.setText("Conductor : "+Cond);
			    									txt3.setText(Info);
			    									txt4.setText(NEv+"\n"+_activity.getString(R.string.Vel)+Vel);
			    									txt5.setText(FdE);
			    									// txt2 receives the driver text but stays hidden.
			    									txt2.setVisibility(View.GONE);
			    									
			    									llmainresult.setVisibility(View.VISIBLE);
			    									llwait.setVisibility(View.GONE);

													// When all of these fields are empty, the window is
													// closed and a No_Data notice is shown unless the
													// error handler has already set the flag.
													if(Pl.equals("") && NI.equals("") && Cond.equals("") && FdE.equals("") && NEv.equals("") && Std.equals("") && Info.equals("")) {
														markerShowingInfoWindow.hideInfoWindow();
														if(popalertflg[0] ==0) {
															Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Data)).show();
		    											}
													} else {
		    											// redraw the info window to show the popup info
		    											if (markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown()) {
		    												// The map draws an info window as a fixed snapshot,
		    												// so hiding and showing it again makes
		    												// getInfoContents run once more and draw the filled
		    												// popup.
		    												markerShowingInfoWindow.hideInfoWindow();
		    												markerShowingInfoWindow.showInfoWindow();
		    												// elseloadflg is true only if a second pass already
		    												// ran since this request began; loadflg is then left
		    												// false so the next opening fetches afresh.
		    												if (elseloadflg==false)
		    													loadflg = true;
		    											}
													}
			    								}
			    							});
			      						   }
			      						}, new com.android.volley.Response.ErrorListener() {
			      							@Override
			      							public void onErrorResponse(VolleyError error) {
			      								queue.stop();
			      								Log.e("VMSlideMenuActivity", error.toString());
													popalertflg[0]=1;
			      								_activity.runOnUiThread(new Runnable(){
			      									public void run() {
                                                        if(isAdded()) {
		    												Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
		    											}
													}
			      								});
			      							}
			      						});
			      						// Add the request to the RequestQueue.
			      						queue.add(stringRequest);
			      					}
						  		}).start();
						   	}
						   	else
						   	{
						   		hideProgressDialog();
						   		Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.No_Internet)).show();
						   	}
						}catch(Exception e){
							hideProgressDialog();
						}
					}
	    		   else
	    		   {
		    			// The second pass returns the filled popup, and resetting loadflg makes
		    			// the next tap on a marker start a new request.
		    			loadflg=false;
		    			elseloadflg=true;
	    		   }
	    		   return popwindow;
    		   } else {
    			   // For a marker with a snippet, the title and snippet are shown on two lines
    			   // through an HTML line break; otherwise only the title is shown.
    			   View view = LayoutInflater.from(_activity).inflate(R.layout.amu_info_window, null);
    			   TextView window = (TextView) view.findViewById(R.id.window);
    			
    			   if(marker.getSnippet() != null)
    				   window.setText(Html.fromHtml(marker.getTitle() + "<br/>" + marker.getSnippet()));
    			   else 
    				   window.setText(Html.fromHtml(marker.getTitle()));
    			
    			   return view;
    		   }   
    	   }
   }
    
    /**
     * Empties both the stored fields and the popup text so no earlier marker's details show while
     * a new request is running.
     */
    public void clearPopupData(){
    	FdE="";FdS="";Lt="";Lg="";Vel="";Std="";Info="";Zona="";Pl="";NI="";TV="";Cond="";NEv="";
    	txt1.setText("");txt2.setText("");txt3.setText("");txt4.setText("");txt5.setText("");
    }
  
    /**
     * Shows a fresh untitled progress dialog and keeps it in dialog, which hideProgressDialog
     * dismisses.
     */
    public void showProgressDialog(String message){
			if(dialog!= null) {
				dialog = null;
			}
			
			dialog = ProgressDialog.show(_activity, null, message);
	}
	
	public void hideProgressDialog(){
		if(dialog!=null)
			dialog.dismiss();
	}
	
	/**
	 * Builds a new untitled, non-cancelable-by-outside-touch dialog with a low-connection message,
	 * first closing any previous one; its OK button retries the whole load.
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
    	LayoutInflater inflater = (LayoutInflater) _activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View root = inflater.inflate( R.layout.dialog_timeout, null,false);
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(root);
        
        // Transparent window background
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        TextView dialogtitle = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        dialogtitle= Utils.getH1Style(_activity, dialogtitle);
        // Title and message colours are fixed, while the backgrounds below come from the TBB
        // preference.
        dialogtitle.setTextColor(Color.parseColor("#ffffff"));
        dialogtitle.setText(getString(R.string.Notification_Text));
        
        TextView dialogmessage = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        dialogmessage= Utils.getBodyStyle(_activity, dialogmessage);
        dialogmessage.setTextColor(Color.parseColor("#555555"));
        dialogmessage.setText(getString(R.string.Low_Internet));
        
        Button okbutton = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			 	// Retrying shows a new progress dialog and sends both requests again.
			 	timeoutdialog.dismiss();
			 	// start showProgressDialog and Again call request for data
			 	getHistoricosMovilDetails();
			}
		});
        
        LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
        String TBB = Utils.getPreferenceData(_activity, "TBB");
        
        lldialogmain.setBackgroundColor(Color.parseColor("#"+TBB));
        lldialogtitle.setBackgroundColor(Color.parseColor("#"+TBB));
  		okbutton.setBackgroundColor(Color.parseColor("#"+TBB));
		return timeoutdialog;
	}
	
	/**
	 * Downloads the KML file off the main thread and adds it to the map as a KmlLayer when done.
	 */
	private class DownloadKmlFile extends AsyncTask<String, Void, byte[]> {
        private final String mUrl;
        public DownloadKmlFile(String url) {
            mUrl = url;
        }
        protected byte[] doInBackground(String... params) {
            try {
                InputStream is = new URL(mUrl).openStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                // Reads in 16384-byte chunks until read returns -1, collecting everything in
                // memory.
                byte[] data = new byte[16384];
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                return buffer.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException yields null; onPostExecute then gets a NullPointerException from
            // ByteArrayInputStream, which it catches.
            return null;
        }
        protected void onPostExecute(byte[] byteArr) {
            try {
                // onPostExecute runs on the main thread, so the layer can be added to the map
                // here.
                kmlLayer = new KmlLayer(mMap, new ByteArrayInputStream(byteArr), _activity.getApplicationContext());
                kmlLayer.addLayerToMap();
	            moveCameraToKml(kmlLayer);
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
				e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
        }
    }
	
	/**
	 * Requests the animated-history points for the same vehicle and time span and fills
	 * historicForAnimation, skipping consecutive repeats of one position.
	 */
	public void getDataforHistoricoAnimado() {
    	
    	String CodUserInc=Utils.getPreferenceData(_activity, "CodUserInc");
    	String url=WebServices.HistoricoAnimado+Utils.getPreferenceData(_activity, "codUser");
	    url=url+"/"+clientid;
	    url=url+"/"+movil_id;
	    url=url+"/"+strdate;
	    url=url+"/"+st_time;
	    url=url+"/"+strdate;
	    url=url+"/"+end_time;
	    url=url+"/"+CodUserInc;
	    
		RequestQueue queue = Volley.newRequestQueue(context);
		   
	    // Request a string response from the provided URL.
	    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				queue.stop();
				try {
					JSONObject obj=new JSONObject(response);
					boolean sucess=obj.getBoolean("sucess");
					final String rspmsg=obj.getString("message");
				
					if(sucess)
					{
						JSONArray resp = obj.getJSONArray("response");
						// The list is cleared only on success, so a failed response keeps the
						// previous points.
						if(resp != null)
						{
							historicForAnimation.clear();
							JSONObject JsonObject;
							double lt, lg;
							// Holds the last kept position; it starts at (0, 0), so a first point
							// at exactly (0, 0) is skipped as a repeat.
							double[] ltlg = new double[2];
							for (int i=0;i<resp.length();i++){
							    JsonObject=resp.getJSONObject(i);

							    String TID = JsonObject.getString("ticket");
							    lt = JsonObject.getDouble("lat");
							    lg = JsonObject.getDouble("lng");
							    String strFec = JsonObject.getString("fh");
							    // Keeps the text after the last "T"; e.g. "xT10:15:00" gives
							    // "10:15:00", and a value with no "T" is kept whole since
							    // lastIndexOf returns -1.
							    String strHrs = strFec.substring(strFec.lastIndexOf("T") + 1);
							    strHrs=strHrs.trim();
							    String Speed = JsonObject.getString("speed");
							    String NEvento = JsonObject.getString("ne");
							    // A non-numeric "s" value throws NumberFormatException, which the
							    // catch below ends the list on, as it does a JSONException.
							    float Angle = Float.valueOf(JsonObject.getString("s"));

							    // A point is kept only when latitude or longitude differs from the
							    // last kept one; e.g. (1,2), (1,2), (1,3) give two entries.
							    if(ltlg[0] != lt || ltlg[1] != lg)
							    {
									ltlg[0] =lt;
									ltlg[1] =lg;
									HistoricosVehiculoProperties animadoNew = new HistoricosVehiculoProperties();
									animadoNew.setTID(TID);
									animadoNew.setLat(lt);
									animadoNew.setLng(lg);
									animadoNew.setHrs(strHrs);
									animadoNew.setSpeed(Speed);
									animadoNew.setEvento(NEvento);
									animadoNew.setSnt(Angle);
									historicForAnimation.add(animadoNew);
								}
							}
						}
					}
					else
					{
						// The service's failure message is shown on the main thread.
						_activity.runOnUiThread(new Runnable(){						
							public void run() {
								Utils.showDialog(_activity, getString(R.string.Notification_Text), rspmsg).show();
							}
						});
					}
				}catch (JSONException | NumberFormatException e){
					e.getCause();
				}
		   	}
		}, new com.android.volley.Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	queue.stop();
	        	Log.e("HistoricosMovilDetailOS", error.toString());
	        	_activity.runOnUiThread(new Runnable(){					
					public void run() {
						if(isAdded()) {
		        			Utils.showDialog(_activity, getString(R.string.Notification_Text), getString(R.string.Technical_Issue)).show();
		        		}
					}
	        	});
	        	// The progress dialog is hidden here only on error; on success the route request's
	        	// handler hides it.
	        	hideProgressDialog();
	        }
	    });
	    // Add the request to the RequestQueue.
	    queue.add(stringRequest);
   }
}
