/*
 * Runs the app's launch and login screen: it checks that GPS is on and that permissions are
 * granted, seeds first-run preferences and vehicle types, and then either shows the login form or
 * logs in straight away with saved credentials. A login sends the phone number, password and
 * device IP addresses to a web service through Volley. A successful reply stores the user and
 * client records and then triggers a second request that fetches the user's colour theme. The
 * slide-menu screen opens only after the theme reply arrives. Theme colours live both in static
 * ConstantData fields and in preferences, which later screens read to style themselves.
 */
package co.ixvolin.gpsport;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import co.ixvolin.database.DBHelper;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WakeLocker;
import co.ixvolin.includes.WebServices;
import co.ixvolin.slidemenu.VMSlideMenuActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the login callback and the theme callback toggle loginpage and splashpage, so exactly one
 * of the two panels is visible at a time: the splash while a request is in flight, the form
 * otherwise.
 */
public class VMSplashScreen extends Activity {

    /**
     * Static, so the last back-press time is kept across instances of this screen; it starts at 0,
     * which makes the first press never count as a double press.
     */
    private static long back_pressed;
    Button btnlogin;

    TextView txterrormsg, txttitle;
    RelativeLayout loginpage;
    LinearLayout splashpage;
    EditText txtphone, txtpwd;
    MediaPlayer mp;
    LinearLayout lltitle;
    SeekBar sbtruck;
    DBHelper dbHelper;
    /**
     * gpsdialog holds the GPS-settings prompt so onPause and onDestroy can dismiss it before the
     * window goes away; dialog holds the no-internet notice.
     */
    Dialog dialog, gpsdialog;
    GPSTracker gps;
    /**
     * Stay 0 when GPSTracker reports it cannot get a location, and these startup values are what
     * the device registration sends to the server.
     */
    double latitude = 0;
    double longitude = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set to 1 here and reset to 0 in onPause and onDestroy, so other code can tell whether
        // this screen is active.
        ConstantData.APP_LOGIN_FLAG = 1;

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the screen shows a Spanish toast and closes without asking
        // for permissions or building any UI.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Por favor habilite el GPS", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        boolean ALL_PERMISSION_ALLOW = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // All four permissions must already be granted to skip the system prompt; otherwise the
        // request below is answered in onRequestPermissionsResult with the same request code.
        if (ALL_PERMISSION_ALLOW) {
            iniciarProcesos(null);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Request code that ties the permission prompt to its result callback.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // Only the first entry of grantResults is checked, which is ACCESS_FINE_LOCATION
                // given the order of the request array, so that one grant alone is enough to
                // continue; a denial or an empty result closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iniciarProcesos(null);
                } else {
                    finish();
                }
                return;
            }

        }
    }

    /**
     * Both callers pass null, so the whole setup body runs every time this is reached.
     */
    private void iniciarProcesos(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Seed map settings only when they are missing, so values the user changed earlier are
            // kept.
            if (Utils.getPreferenceData(VMSplashScreen.this, "MapType").equals("")) {
                Utils.savePreferenceData(VMSplashScreen.this, "MapType", "1");
            }
            if (Utils.getPreferenceData(VMSplashScreen.this, "Google_MapType").equals("")) {
                Utils.savePreferenceData(VMSplashScreen.this, "Google_MapType", "1");
            }
            if (Utils.getPreferenceData(VMSplashScreen.this, "Traffic_View").equals("")) {
                Utils.savePreferenceData(VMSplashScreen.this, "Traffic_View", "0");
            }

            setContentView(R.layout.splash_screen_activity);

            loginpage = (RelativeLayout) findViewById(R.id.loginpage);
            splashpage = (LinearLayout) findViewById(R.id.splashpage);
            sbtruck = (SeekBar) findViewById(R.id.sbtruck);
            loginpage.setVisibility(View.GONE);
            splashpage.setVisibility(View.VISIBLE);

            getActionBar().hide();
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Forces Spanish resources for the whole application context, whatever the device
            // language is.
            conf.locale = new Locale("es");
            res.updateConfiguration(conf, dm);

            gps = new GPSTracker(VMSplashScreen.this, VMSplashScreen.this.getParent());
            if (gps.canGetLocation()) {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();
            }

            dbHelper = new DBHelper(getApplicationContext());

            // When the stored marker differs from ConstantData.App_Clear_Preferrence, every
            // preference is wiped once and the new marker is saved. Because the wipe also removes
            // App_First_Load, the first-load block below then runs again, restoring the default
            // theme and vehicle types.
            if (!Utils.getPreferenceData(VMSplashScreen.this, "App_Clear_Preferrence").equals(ConstantData.App_Clear_Preferrence)) {
                Utils.clearPreferrence(VMSplashScreen.this);
                Utils.savePreferenceData(VMSplashScreen.this, "App_Clear_Preferrence", ConstantData.App_Clear_Preferrence);
            }
            // On first load the default theme must be written before TBB is read further down;
            // otherwise Color.parseColor would get "#" plus an empty string.
            if(Utils.getPreferenceData(VMSplashScreen.this, "App_First_Load").equals("")){
                setDefaultTheme();
                saveInitialTipovehiculo();
                Utils.savePreferenceData(VMSplashScreen.this, "App_First_Load","1");
            }

            // Connectivity is checked on this thread and captured as final, so the analytics hit
            // runs off the UI thread only when a connection was present at startup.
            try {
                NetworkConnection ntcn = new NetworkConnection(getApplicationContext());
                final Boolean chkstatus = ntcn.isConnectingToInternet();
                new Thread(new Runnable() {
                    public void run() {
                        if (chkstatus) {
                            googleAnalytic();
                        }
                    }
                }).start();
            } catch (Exception e) {
            }

            txterrormsg = (TextView) findViewById(R.id.txterrormsg);
            // Utils.getErrorStyle returns the view it styles, so the field is reassigned with that
            // result.
            txterrormsg = Utils.getErrorStyle(getApplicationContext(), txterrormsg);
            txterrormsg.setVisibility(View.GONE);

            txtphone = (EditText) findViewById(R.id.txtphone);
            txtpwd = (EditText) findViewById(R.id.txtpwd);

            txtphone.setTypeface(Utils.getInputStyle(getApplicationContext()));
            txtpwd.setTypeface(Utils.getInputStyle(getApplicationContext()));

            // Prefills the form with the credentials saved after the last successful login; these
            // fields also decide below whether an automatic login happens.
            txtphone.setText(Utils.getPreferenceData(VMSplashScreen.this, "user_id"));
            txtpwd.setText(Utils.getPreferenceData(VMSplashScreen.this, "user_pwd"));
            btnlogin = (Button) findViewById(R.id.btnlogin);
            btnlogin.setTypeface(Utils.getInputStyle(getApplicationContext()));

            btnlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txterrormsg.setText("");
                    txterrormsg.setVisibility(View.GONE);
                    processLogin();
                }
            });

            lltitle = (LinearLayout) findViewById(R.id.lltitle);
            txttitle = (TextView) findViewById(R.id.txttitle);
            txttitle = Utils.getH1Style(VMSplashScreen.this, txttitle);
            // The title text is always white, whatever the theme's font colour.
            txttitle.setTextColor(Color.parseColor("#" + "ffffff"));

            // TBB holds a six-digit hex colour without '#', taken either from the server theme or
            // from setDefaultTheme (for example "1A1F45" becomes "#1A1F45").
            String TOPBAR_BG = Utils.getPreferenceData(VMSplashScreen.this, "TBB");
            lltitle.setBackgroundColor(Color.parseColor("#" + TOPBAR_BG));
            btnlogin.setBackgroundColor(Color.parseColor("#" + TOPBAR_BG));

            // The form is shown when either saved credential is empty or the user signed out. For
            // example, user_id "5551234", a saved password and Sign_Out "" lead to an automatic
            // login. In both branches Sign_Out is cleared, so a sign-out forces the form for one
            // launch only.
            if (txtphone.getText().toString().equals("") || txtpwd.getText().toString().equals("") || Utils.getPreferenceData(VMSplashScreen.this, "Sign_Out").equals("1")) {
                loginpage.setVisibility(View.VISIBLE);
                splashpage.setVisibility(View.GONE);
                // The GPS-settings prompt is offered only on the manual login path, when
                // GPSTracker reports no location.
                if (!gps.canGetLocation()) {
                    showSettingsAlert(VMSplashScreen.this);
                }
                Utils.savePreferenceData(VMSplashScreen.this, "Sign_Out", "");
            } else {
                loginpage.setVisibility(View.GONE);
                splashpage.setVisibility(View.VISIBLE);
                processLogin();
                Utils.savePreferenceData(VMSplashScreen.this, "Sign_Out", "");
            }
        }
    }

    /**
     * Inserts the 31 vehicle types car1 to car31, each with the same resource label; it is called
     * only from the first-load block.
     */
    public void saveInitialTipovehiculo() {
        dbHelper.saveTipovehiculo("car1", "Resourcce");
        dbHelper.saveTipovehiculo("car2", "Resourcce");
        dbHelper.saveTipovehiculo("car3", "Resourcce");
        dbHelper.saveTipovehiculo("car4", "Resourcce");
        dbHelper.saveTipovehiculo("car5", "Resourcce");
        dbHelper.saveTipovehiculo("car6", "Resourcce");
        dbHelper.saveTipovehiculo("car7", "Resourcce");
        dbHelper.saveTipovehiculo("car8", "Resourcce");
        dbHelper.saveTipovehiculo("car9", "Resourcce");
        dbHelper.saveTipovehiculo("car10", "Resourcce");
        dbHelper.saveTipovehiculo("car11", "Resourcce");
        dbHelper.saveTipovehiculo("car12", "Resourcce");
        dbHelper.saveTipovehiculo("car13", "Resourcce");
        dbHelper.saveTipovehiculo("car14", "Resourcce");
        dbHelper.saveTipovehiculo("car15", "Resourcce");
        dbHelper.saveTipovehiculo("car16", "Resourcce");
        dbHelper.saveTipovehiculo("car17", "Resourcce");
        dbHelper.saveTipovehiculo("car18", "Resourcce");
        dbHelper.saveTipovehiculo("car19", "Resourcce");
        dbHelper.saveTipovehiculo("car20", "Resourcce");
        dbHelper.saveTipovehiculo("car21", "Resourcce");
        dbHelper.saveTipovehiculo("car22", "Resourcce");
        dbHelper.saveTipovehiculo("car23", "Resourcce");
        dbHelper.saveTipovehiculo("car24", "Resourcce");
        dbHelper.saveTipovehiculo("car25", "Resourcce");
        dbHelper.saveTipovehiculo("car26", "Resourcce");
        dbHelper.saveTipovehiculo("car27", "Resourcce");
        dbHelper.saveTipovehiculo("car28", "Resourcce");
        dbHelper.saveTipovehiculo("car29", "Resourcce");
        dbHelper.saveTipovehiculo("car30", "Resourcce");
        dbHelper.saveTipovehiculo("car31", "Resourcce");
    }

    /**
     * The connection is checked here and again in doLogin, because doLogin can also finish early
     * through validation and switch back to the form.
     */
    public void processLogin() {
        NetworkConnection ntcn = new NetworkConnection(getApplicationContext());
        if (ntcn.isConnectingToInternet()) {
            doLogin();
        } else {
            loginpage.setVisibility(View.VISIBLE);
            splashpage.setVisibility(View.GONE);
            dialog = Utils.showDialog(VMSplashScreen.this, getString(R.string.Notification_Text), getString(R.string.No_Internet));
            dialog.show();
        }
    }

    /**
     * Validates both inputs, builds a GET URL and starts sendData. Any empty field marks its own
     * error and returns to the form without sending anything.
     */
    public void doLogin() {
        txterrormsg.setText("");
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the phone field's window token, so the splash panel is not
        // covered by it.
        input.hideSoftInputFromWindow(txtphone.getWindowToken(), 0);

        boolean flg = false;
        // Both fields are checked before deciding, so both errors can show at once.
        if (txtphone.getText().toString().matches("")) {
            flg = true;
            txtphone.setError(getString(R.string.Enter_Phone_Num));
        }
        if (txtpwd.getText().toString().equals("")) {
            flg = true;
            txtpwd.setError(getString(R.string.Enter_Pass));
        }
        if (!flg) {
            loginpage.setVisibility(View.GONE);
            splashpage.setVisibility(View.VISIBLE);
            String strURL = WebServices.Login_URL;
            try {
                strURL = strURL + "?user=";
                // URLEncoder turns spaces into '+' and escapes reserved characters, so a phone of
                // "555 12" is sent as "555+12" and a password with '&' cannot break the query.
                strURL = strURL + URLEncoder.encode(txtphone.getText().toString(), "UTF-8");
                strURL = strURL + "&pass=";
                strURL = strURL + URLEncoder.encode(txtpwd.getText().toString(), "UTF-8");

                // Append every non-loopback address of the device as an "ip" parameter
                try {
                    Enumeration en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface networkInterface = (NetworkInterface) en.nextElement();
                        Enumeration inetAddresses = networkInterface.getInetAddresses();
                        // Each non-loopback address on every interface adds its own ip parameter,
                        // so a device with IPv4 and IPv6 addresses repeats the key. An address
                        // like "fe80::1%wlan0" is encoded as "fe80%3A%3A1%25wlan0". Failures while
                        // listing interfaces are ignored, and the URL keeps whatever was appended
                        // so far.
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                strURL = strURL + "&ip=";
                                strURL = strURL + URLEncoder.encode(inetAddress.getHostAddress(), "UTF-8");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } catch (UnsupportedEncodingException e) {
                loginpage.setVisibility(View.VISIBLE);
                splashpage.setVisibility(View.GONE);
                e.printStackTrace();
            }


            NetworkConnection ntcn = new NetworkConnection(getApplicationContext());
            if (ntcn.isConnectingToInternet()) {
                // The engine sound plays once while the request runs; the theme callbacks and the
                // login error callback stop it.
                mp = MediaPlayer.create(getApplicationContext(), R.raw.engine_sound_final);
                mp.start();
                mp.setLooping(false);
                // A new task is created per login, because an AsyncTask instance can be executed
                // only once.
                new sendData().execute(strURL);
            } else {
                loginpage.setVisibility(View.VISIBLE);
                splashpage.setVisibility(View.GONE);
                dialog = Utils.showDialog(VMSplashScreen.this, getString(R.string.Notification_Text), getString(R.string.No_Internet));
                dialog.show();
            }
        } else {
            loginpage.setVisibility(View.VISIBLE);
            splashpage.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one login attempt. rspstatus and rspmsg are shared between the login reply and the
     * later theme reply of the same instance, so the theme step can override the message and
     * decide the outcome.
     */
    public class sendData extends AsyncTask<String, Integer, Boolean> {

        /**
         * Set only by the theme callbacks and the login error callback; it starts false for each
         * new task.
         */
        boolean rspstatus;
        String rspmsg = "";

        @Override
        protected Boolean doInBackground(String... params) {
            String strURL = params[0];
            RequestQueue queue = Volley.newRequestQueue(getBaseContext());

            StringRequest sr = new StringRequest(Request.Method.GET, strURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // The reply must contain the boolean key "sucess" spelled exactly this
                        // way, plus "message"; if either is missing a JSONException sends control
                        // to the catch block below.
                        boolean loginSuccess = responseJSON.getBoolean("sucess");
                        rspmsg = responseJSON.getString("message");
                        // Both branches write Login_Message, so a stale message from an earlier
                        // login is replaced even when the new one is empty.
                        if (!rspmsg.equals("")) {
                            Utils.savePreferenceData(VMSplashScreen.this, "Login_Message", rspmsg);
                        } else {
                            Utils.savePreferenceData(VMSplashScreen.this, "Login_Message", "");
                        }

                        if (loginSuccess) {
                            JSONObject userData = responseJSON.getJSONObject("response");
                            int codUserInc = userData.getInt("CodUserInc");
                            int TipoUser = userData.getInt("TipoUser");
                            String Nombre = userData.getString("Nombre");
                            String Usuario = userData.getString("Usuario");
                            String Mto = userData.getString("Mto");
                            String codUser = userData.getString("codUser");

                            // The user row is saved, and then the client table is emptied before
                            // the loop, so after a successful login it holds exactly the clients
                            // of this reply.
                            dbHelper.saveCustomerDetail(codUserInc, TipoUser, Nombre, Usuario, codUser);
                            dbHelper.deleteCustClientMaster();
                            JSONArray customers = userData.getJSONArray("Clientes");
                            for (int i = 0; i < customers.length(); i++) {
                                JSONObject c = customers.getJSONObject(i);
                                int CodClienteInc = c.getInt("CodClienteInc");
                                String NombreCliente = c.getString("NombreCliente");
                                String kml = c.getString("kml");
                                // Each client is stored under the user's CodUserInc with its name
                                // and kml text; an empty Clientes array leaves the table empty.
                                dbHelper.saveCustomerClients(codUserInc, CodClienteInc, NombreCliente, kml);
                            }

                            // Numeric ids are stored as strings, because preferences here hold
                            // only strings; CodUserInc is later checked for emptiness in the theme
                            // callback.
                            Utils.savePreferenceData(VMSplashScreen.this, "CodUserInc", String.valueOf(codUserInc));
                            Utils.savePreferenceData(VMSplashScreen.this, "TipoUser", String.valueOf(TipoUser));
                            Utils.savePreferenceData(VMSplashScreen.this, "Nombre", Nombre);
                            Utils.savePreferenceData(VMSplashScreen.this, "Mto", Mto);
                            Utils.savePreferenceData(VMSplashScreen.this, "codUser", codUser);
                            Utils.savePreferenceData(VMSplashScreen.this, "Usuario", Usuario);
                            // Opening the next screen is left to the theme request's callback, so
                            // a user whose theme fails to load stays on the login form.
                            configurarTemausuario(codUserInc);

                            try {
                                // Device registration runs on its own thread, so it starts
                                // alongside the theme request rather than after it.
                                new Thread(new Runnable() {
                                    public void run() {
                                        saveGoogleRegistration();
                                    }
                                }).start();
                            } catch (Exception e) {
                            }

                        } else {
                            // A rejected login shows the server message under the form, or
                            // Technical_Issue when the server sent none.
                            Toast.makeText(getBaseContext(), "No se ha podido ingresar", Toast.LENGTH_SHORT).show();
                            loginpage.setVisibility(View.VISIBLE);
                            splashpage.setVisibility(View.GONE);
                            txterrormsg.setVisibility(View.VISIBLE);
                            if (rspmsg.equals("")) {
                                rspmsg = getString(R.string.Technical_Issue);
                            }
                            txterrormsg.setText(rspmsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), "No se ha podido ingresar", Toast.LENGTH_SHORT).show();
                        // rspstatus is still false here unless an earlier theme callback set it,
                        // so the usual result is the error path that shows the form with a
                        // message.
                        if (rspstatus) {
                            Utils.savePreferenceData(VMSplashScreen.this, "user_id", txtphone.getText().toString());
                            Utils.savePreferenceData(VMSplashScreen.this, "user_pwd", txtpwd.getText().toString());
                            Utils.savePreferenceData(VMSplashScreen.this, "login_flg", "1");
                            Intent slidemenu = new Intent(VMSplashScreen.this, VMSlideMenuActivity.class);
                            startActivity(slidemenu);
                            finish();
                        } else {
                            loginpage.setVisibility(View.VISIBLE);
                            splashpage.setVisibility(View.GONE);
                            txterrormsg.setVisibility(View.VISIBLE);
                            if (rspmsg.equals("")) {
                                rspmsg = getString(R.string.Technical_Issue);
                            }
                            txterrormsg.setText(rspmsg);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("VMSplashScreen", error.toString());
                    // Any network or HTTP failure of the login request stops the sound, shows a
                    // toast and returns to the form. The toast text is the Low_Internet string,
                    // which replaces the Technical_Issue value set just before.
                    rspstatus = false;
                    rspmsg = getString(R.string.Technical_Issue);
                    if (mp != null) {
                        mp.stop();
                    }
                    rspmsg = getString(R.string.Low_Internet);
                    Toast.makeText(getBaseContext(), rspmsg,
                            Toast.LENGTH_LONG).show();
                    loginpage.setVisibility(View.VISIBLE);
                    splashpage.setVisibility(View.GONE);
                }
            });

            queue.add(sr);
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Moves the truck seek bar to the reported percentage.
            int progress = values[0];
            sbtruck.setProgress(progress);
        }

        /**
         * Second step of a successful login: fetches the theme for the user and then decides
         * whether to enter the app. The id is appended directly to Theme_URL, so for id 42 the
         * request goes to Theme_URL followed by "42".
         */
        private void configurarTemausuario(int codUserInc) {
            String strURL = WebServices.Theme_URL;
            strURL = strURL + String.valueOf(codUserInc);

            RequestQueue queue = Volley.newRequestQueue(getBaseContext());
            StringRequest sr = new StringRequest(Request.Method.GET, strURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // The theme reply's status and message overwrite those of the login reply,
                        // so the message shown on failure comes from this request.
                        rspstatus = responseJSON.getBoolean("sucess");
                        rspmsg = responseJSON.getString("message");
                        if (rspstatus) {
                            // A full progress bar marks that the theme arrived before the screen
                            // changes.
                            sbtruck.setProgress(100);
                            JSONObject themeconfig = responseJSON.getJSONObject("response");
                            ConstantData.BG_Title = themeconfig.getString("SBB");
                            ConstantData.PG_Icon_Color = themeconfig.getString("SBI");
                            ConstantData.H1_Font_Color = themeconfig.getString("Fnt");
                            // Headings and body text both take the single Fnt colour from the
                            // server.
                            ConstantData.Body_Font_Color = themeconfig.getString("Fnt");

                            // The same eight keys as setDefaultTheme are written, so later screens
                            // always find a complete set of colours.
                            Utils.savePreferenceData(VMSplashScreen.this, "Fnt", themeconfig.getString("Fnt"));
                            Utils.savePreferenceData(VMSplashScreen.this, "TBI", themeconfig.getString("TBI"));
                            Utils.savePreferenceData(VMSplashScreen.this, "TBB", themeconfig.getString("TBB"));
                            Utils.savePreferenceData(VMSplashScreen.this, "SBB", themeconfig.getString("SBB"));
                            Utils.savePreferenceData(VMSplashScreen.this, "SBI", themeconfig.getString("SBI"));
                            Utils.savePreferenceData(VMSplashScreen.this, "HOV", themeconfig.getString("HOV"));
                            Utils.savePreferenceData(VMSplashScreen.this, "HI", themeconfig.getString("HI"));
                            Utils.savePreferenceData(VMSplashScreen.this, "HF", themeconfig.getString("HF"));
                        } else {
                            // A failed theme reply falls back to the default colours and also
                            // blocks entry to the app.
                            setDefaultTheme();
                            rspstatus = false;
                        }
                    } catch (JSONException e) {
                        // A malformed theme reply leaves rspstatus as it was last set and falls
                        // through to the same decision below.
                        e.printStackTrace();
                    }
                    if (mp != null) {
                        mp.stop();
                    }
                    // Without a stored CodUserInc there is no logged-in user, so entry is refused
                    // even when the theme loaded.
                    if (Utils.getPreferenceData(VMSplashScreen.this, "CodUserInc").equals("")) {
                        rspstatus = false;
                    }
                    if (rspstatus) {
                        // The credentials are saved only here, after both requests succeeded, so a
                        // later launch can log in automatically.
                        Utils.savePreferenceData(VMSplashScreen.this, "user_id", txtphone.getText().toString());
                        Utils.savePreferenceData(VMSplashScreen.this, "user_pwd", txtpwd.getText().toString());
                        Utils.savePreferenceData(VMSplashScreen.this, "login_flg", "1");
                        Intent slidemenu = new Intent(VMSplashScreen.this, VMSlideMenuActivity.class);
                        startActivity(slidemenu);
                        // Finishing removes this screen from the back stack, so Back from the
                        // slide menu does not return to the login.
                        finish();
                    } else {
                        loginpage.setVisibility(View.VISIBLE);
                        splashpage.setVisibility(View.GONE);
                        txterrormsg.setVisibility(View.VISIBLE);
                        if (rspmsg.equals("")) {
                            rspmsg = getString(R.string.Technical_Issue);
                        }
                        txterrormsg.setText(rspmsg);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("VMSplashScreen", error.toString());
                    // On a network or HTTP failure the default colours are stored and the user
                    // stays on the form with a Low_Internet toast.
                    setDefaultTheme();
                    rspstatus = false;
                    if (mp != null) {
                        mp.stop();
                    }
                    Toast.makeText(getBaseContext(), getString(R.string.Low_Internet), Toast.LENGTH_LONG).show();
                    loginpage.setVisibility(View.VISIBLE);
                    splashpage.setVisibility(View.GONE);
                }
            });
            queue.add(sr);
        }

    }

    /**
     * Writes the built-in palette to ConstantData and to preferences under the keys the server
     * theme also uses; the values are hex without '#'.
     */
    public void setDefaultTheme() {
        ConstantData.BG_Title = "E6E8EA";
        ConstantData.PG_Icon_Color = "00FF00";
        ConstantData.H1_Font_Color = "000000";
        ConstantData.Body_Font_Color = "000000";

        Utils.savePreferenceData(VMSplashScreen.this, "Fnt", "000000");
        Utils.savePreferenceData(VMSplashScreen.this, "TBI", "FFFFFF");
        Utils.savePreferenceData(VMSplashScreen.this, "TBB", "1A1F45");
        Utils.savePreferenceData(VMSplashScreen.this, "SBB", "E6E8EA");
        Utils.savePreferenceData(VMSplashScreen.this, "SBI", "00FF00");
        Utils.savePreferenceData(VMSplashScreen.this, "HOV", "1A1F45");
        Utils.savePreferenceData(VMSplashScreen.this, "HI", "FFFFFF");
        Utils.savePreferenceData(VMSplashScreen.this, "HF", "FFFFFF");
    }

    /**
     * Sends one UX event for the splash screen; it does nothing when no analytics id is
     * configured.
     */
    public void googleAnalytic() {
        if (!ConstantData.ANALYTIC_ID.equals("")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
            Tracker tracker = analytics.newTracker(ConstantData.ANALYTIC_ID);
            tracker.setScreenName("Splash Screen");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Splash Screen").build());
        }
    }

    /**
     * Without a stored Device_Token the device asks GCM for a new registration, and its result is
     * handled outside this class. With a token, it is sent to the server along with the startup
     * coordinates, which are 0 and 0 when no location was available.
     */
    public void saveGoogleRegistration() {
        final String regId = Utils.getPreferenceData(VMSplashScreen.this, "Device_Token");
        if (regId.equals("")) {
            GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
        } else {
            final Context context = this;
            mRegisterTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ServerUtilities.register(context, regId, latitude, longitude);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Cleared when done, so a null value shows no registration is in progress.
                    mRegisterTask = null;
                }

            };
            mRegisterTask.execute(null, null, null);
        }
    }

    AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Throws a NullPointerException whose message is the error_config string formatted with the
     * given name.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(getString(R.string.error_config, name));
        }
    }

    /**
     * On each broadcast it holds a wake lock around an empty UI-thread post; it is final and
     * non-null, and it is unregistered in onPause and onDestroy.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WakeLocker.acquire(getApplicationContext());
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                    WakeLocker.release();
                }
            };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the catch lets onPause go on in that case.
        try {
            if (mHandleMessageReceiver != null) {
                unregisterReceiver(mHandleMessageReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
        // Dismissing the dialog here avoids keeping a window attached to a screen that is going
        // away.
        if (gpsdialog != null)
            gpsdialog.dismiss();
        ConstantData.APP_LOGIN_FLAG = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mHandleMessageReceiver != null) {
                unregisterReceiver(mHandleMessageReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
        // Repeats the onPause cleanup for the case where the screen is destroyed directly; a
        // second unregister or dismiss does no harm, because the exception is caught.
        if (gpsdialog != null)
            gpsdialog.dismiss();
        ConstantData.APP_LOGIN_FLAG = 0;
    }

    /**
     * Builds a borderless dialog from dialog_gps that only its buttons can close, colours it with
     * the top-bar theme colour and stores it in gpsdialog for later dismissal.
     */
    public void showSettingsAlert(final Context mContext) {
        gpsdialog = new Dialog(mContext);
        gpsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_gps, null, false);
        gpsdialog.setCanceledOnTouchOutside(false);
        gpsdialog.setContentView(v);
        // A transparent window background lets the layout's own shape and colours show instead of
        // the default dialog frame.
        gpsdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView text = (TextView) gpsdialog.findViewById(R.id.txt_dialog_title);
        text = Utils.getH1Style(mContext, text);
        text.setTextColor(Color.parseColor("#" + "ffffff"));
        text.setText(getString(R.string.GPS_Title));

        TextView dialogBody = (TextView) gpsdialog.findViewById(R.id.txt_dialog_message);
        dialogBody = Utils.getBodyStyle(mContext, dialogBody);
        dialogBody.setText(getString(R.string.GPS_Message));

        Button btn_cancel = (Button) gpsdialog.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gpsdialog.dismiss();
            }
        });
        Button btn_setting = (Button) gpsdialog.findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system location settings and leaves the dialog open, so it is still
                // there when the user returns.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        LinearLayout ll_dialogmain = (LinearLayout) gpsdialog.findViewById(R.id.lldialogmain);
        LinearLayout ll_dialogtitle = (LinearLayout) gpsdialog.findViewById(R.id.lldialogtitle);

        String TOPBAR_BG = Utils.getPreferenceData(VMSplashScreen.this, "TBB");
        ll_dialogmain.setBackgroundColor(Color.parseColor("#" + TOPBAR_BG));
        ll_dialogtitle.setBackgroundColor(Color.parseColor("#" + TOPBAR_BG));
        btn_cancel.setBackgroundColor(Color.parseColor("#" + TOPBAR_BG));
        btn_setting.setBackgroundColor(Color.parseColor("#" + TOPBAR_BG));

        gpsdialog.show();
    }

    /**
     * Deletes the app's cache directory and its contents; errors are ignored, so exiting never
     * fails because of the cache.
     */
    public void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first: each child is removed before its parent, and the first failure returns
     * false and stops the walk. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @Override
    public void onBackPressed() {

        // A second press within 2000 ms of the last one asks for confirmation before exiting. For
        // example, presses at 10000 ms and 11500 ms give 12000 > 11500, so the dialog shows. A
        // single press does nothing but record its time.
        if (back_pressed + 2000 > System.currentTimeMillis()) {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.Exit_Msg))
                    .setPositiveButton(getString(R.string.Yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    try {
                                        // Clearing the cache happens only on a confirmed exit,
                                        // right before the screen finishes.
                                        trimCache(VMSplashScreen.this);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            }).setNegativeButton(getString(R.string.No), null)
                    .show();

        }

        // Updated on every press, including the one that opened the dialog, so each further press
        // within 2000 ms opens another dialog.
        back_pressed = System.currentTimeMillis();
    }
}
