/*
 * Hosts the main screen of a tracking app: a navigation drawer whose expandable list maps each
 * entry to a numeric id, and selectItem turns that id into a fragment placed in the content frame,
 * or into a logout. Action-bar icons for account, notifications and help go through the same
 * selectItem ids. On creation the activity applies theme colours from preferences, reads one GPS
 * fix, loads the client logo, shows any stored push message and starts a two-minute timer that
 * polls the login service and stores the message it returns. Broadcast receivers show or hide a
 * no-internet dialog, refresh the notification pin, answer Bluetooth pairing requests and report
 * SMS send results. The receivers are registered in onCreate or onResume and released in onDestroy
 * or onPause, and logout clears the stored credentials, stops the timer and returns to the splash
 * screen.
 */
package co.ixvolin.slidemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import co.ixvolin.ajustes.Ajustes;
import co.ixvolin.alarmas.Alarmas;
import co.ixvolin.gpsport.ConnectivityReceiver;
import co.ixvolin.gpsport.GPSTracker;
import co.ixvolin.gpsport.Inicio;
import co.ixvolin.gpsport.InicioOSM;
import co.ixvolin.gpsport.R;
import co.ixvolin.gpsport.VMSplashScreen;
import co.ixvolin.historicos.Historicos;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.NetworkConnection;
import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WakeLocker;
import co.ixvolin.includes.WebServices;
import co.ixvolin.mantenimiento.Mantenimiento;
import co.ixvolin.reportes.Generales;
import co.ixvolin.reportes.Geozonas;
import co.ixvolin.reportes.Reportes;
import co.ixvolin.seguimient.Seguimient;
import co.ixvolin.topbar.Account;
import co.ixvolin.topbar.TopHelp;
import co.ixvolin.topbar.TopNoti;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnChildClickListener so that taps on child rows of the drawer list arrive in
 * onChildClick, while taps on group rows go through the group listeners set in onCreate.
 */
public class VMSlideMenuActivity extends FragmentActivity implements ExpandableListView.OnChildClickListener {
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Static, so the timestamp of the last back press at the root screen survives across instances
     * of this activity; it is 0 until the first such press.
     */
    private static long back_pressed;
    LinearLayout slidemenull;
    SearchView search_view;
    Integer REQUEST_CODE = 2;
    GPSTracker gps;
    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Index-aligned with listDataHeaderId: the header at position i opens the menu id stored at
     * position i of that list.
     */
    List<String> listDataHeader;
    /**
     * Keyed by the full header text, suffix included, so two headers with the same text would
     * share one entry; its values line up by index with the id lists in listDataChildID.
     */
    HashMap<String, List<String>> listDataChild;
    /**
     * Starts at 0 so that expanding group 0 first does not collapse any other group.
     */
    int lastExpandedGroupPosition = 0;
    /**
     * Menu id most recently chosen from the drawer, either a header id or a child id such as 100
     * or 101.
     */
    int itmposition;
    List<Integer> listDataHeaderId;
    HashMap<String, List<Integer>> listDataChildID;
    /**
     * Stays at 0 when GPSTracker cannot give a location; doLogout puts these values into the
     * logout URL.
     */
    double latitude = 0, longitude = 0;
    /**
     * Written by both the logo response and the logout response; the logo UI code reads it to
     * choose between the downloaded bitmap and the default logo.
     */
    boolean rspstatus;
    ImageView splashimg;
    Bitmap logoBitmap;
    byte[] decodedBytes;
    String movil_id;
    /**
     * Built once in onCreate and never rebuilt; mBroadcastReceiver shows it while offline, and it
     * is dismissed on connectivity return and in onPause.
     */
    Dialog internetdialog;
    /**
     * Built once in startTimmer and read by every checkClientMessage poll, so changes to the
     * stored user or password only reach the poll after startTimmer runs again.
     */
    String loginurl = "";
    Timer timer;
    TimerTask task;
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the action bar menu exists; every
     * user checks for null first.
     */
    ImageView txtnotiimg;
    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    BroadcastReceiver smsSentReceiver;
    private final BroadcastReceiver incomingPairRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only the pairing-request action, the same string used in the filter
            // registered in onCreate.
            if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The unit's pin, given only to the unit that a Bluetooth command asked to pair with
                byte[] pin = "5555".getBytes();
                // setPin exists only from API 19 (KitKat), and the pin goes only to the device
                // whose address equals Utils.pairingMac; requests from any other device are left
                // to the system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && device.getAddress().equals(Utils.pairingMac)) {
                    device.setPin(pin);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as active while this activity lives; doLogout and the exit dialog set it
        // back to 0.
        ConstantData.APP_ACTIVE_FLAG = 1;
        setContentView(R.layout.slidemenu_activity);
        //app thmes
        if (Utils.getPreferenceData(this, "notification_flg").equals("1")) {
            ConstantData.BG_Title = Utils.getPreferenceData(this, "SBB");
            ConstantData.PG_Icon_Color = Utils.getPreferenceData(this, "SBI");
            ConstantData.H1_Font_Color = Utils.getPreferenceData(this, "Fnt");
            ConstantData.Body_Font_Color = Utils.getPreferenceData(this, "Fnt");
        }

        getActionBar().setTitle("");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpi = getResources().getDisplayMetrics().density;
        // Converts the dimension from pixels to dp and back to whole pixels with rounding; for
        // example, at density 2.0 a 560 px dimension gives 280 dp, then 280 × 2 + 0.5 = 560.5,
        // truncated to 560 px.
        final int slideMenuWidth = GetPixelFromDips((int) (getResources().getDimension(R.dimen.slidemenu_width) / dpi));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.slidingmenu);
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.slide_content_frame);
        slidemenull = (LinearLayout) findViewById(R.id.slidemenull);
        expListView = (ExpandableListView) findViewById(R.id.slidemenuitems);
        splashimg = (ImageView) findViewById(R.id.splashimg);

        //preparing menu
        final int menuItemcount = getMenuItems();

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(this);

        // Keeps at most one group open by collapsing the last expanded one, and makes a group with
        // no children act as a direct menu entry.
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != lastExpandedGroupPosition) {
                    expListView.collapseGroup(lastExpandedGroupPosition);
                }
                // A childless header has no rows to show, so expanding it opens its screen
                // straight away using the id at the same index in listDataHeaderId.
                if (listDataChild.get(listDataHeader.get(groupPosition)).size() == 0) {
                    itmposition = listDataHeaderId.get(groupPosition);
                    selectItem(itmposition);
                    expListView.collapseGroup(lastExpandedGroupPosition);
                }
                lastExpandedGroupPosition = groupPosition;
            }
        });

        //toggle the group on click
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // Returning true stops the list's own toggling, so groups change state only
                // through these explicit calls, which still fire onGroupExpand above.
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    parent.expandGroup(groupPosition);
                }
                return true; // click handled here
            }
        });

        // Links the drawer to the action bar home button; the overridden open and close callbacks
        // only call super.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_menu_white_24dp,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        String topbackground = Utils.getPreferenceData(this, "TBB");
        // Color.parseColor throws IllegalArgumentException unless the preference holds six or
        // eight hex digits, so "TBB", "SBB" and the ConstantData colours must be set before this
        // screen opens.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + topbackground)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        contentFrame.setBackgroundColor(Color.parseColor("#" + ConstantData.Bg_Body_Color));
        slidemenull.setBackgroundColor(Color.parseColor("#" + ConstantData.Bg_SlidBar_Linear_Color));
        expListView.setBackgroundColor(Color.parseColor("#" + Utils.getPreferenceData(this, "SBB")));
        // Places the expand indicator between 50 dp and 10 dp from the menu's right edge; at
        // density 1.5 with a 420 px menu that is from 345 px to 405 px.
        expListView.setIndicatorBounds(slideMenuWidth - GetPixelFromDips(50),
                slideMenuWidth - GetPixelFromDips(10));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            expListView.setIndicatorBounds(slideMenuWidth - GetPixelFromDips(50),
                    slideMenuWidth - GetPixelFromDips(10));
        } else {
            // From API 18 the relative variant is used, which measures the bounds from the start
            // edge in the current layout direction.
            expListView.setIndicatorBoundsRelative(slideMenuWidth - GetPixelFromDips(50),
                    slideMenuWidth - GetPixelFromDips(10));
        }

        //show push message if already do
        String notification = Utils.getPreferenceData(VMSlideMenuActivity.this, "notification");
        // A push message stored earlier is shown once here and then cleared, so the next creation
        // of the screen does not show it again.
        if (!notification.equals("")) {
            Dialog dialog = Utils.showDialog(VMSlideMenuActivity.this, getString(R.string.Notification_Text), notification);
            dialog.show();
            Utils.savePreferenceData(VMSlideMenuActivity.this, "notification", "");
        }

        //get latest location
        gps = new GPSTracker(VMSlideMenuActivity.this, VMSlideMenuActivity.this.getParent());
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        //get client logo
        getClientLogo();

        // A pending notification flag opens the notifications screen (id 26) instead of the
        // tracking map.
        if (Utils.getPreferenceData(this, "notification_flg").equals("1")) {
            selectItem(26);
        } else {
            selectItem(menuItemcount);
        }

        // Built here but not shown; mBroadcastReceiver, registered in onResume, decides when to
        // show it.
        internetdialog = Utils.showDialogUnclickable(VMSlideMenuActivity.this, getString(R.string.Notification_Text), getString(R.string.No_Internet));
        // Timer starts with no delay, so the first poll runs right after creation.
        startTimmer();

        // Paired with the unregister call in onDestroy, so the pairing receiver stays active while
        // the activity is paused.
        registerReceiver(incomingPairRequestReceiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"));


        // The SMS result receiver is registered for the whole life of the activity; any exception
        // during registration is ignored.
        try {
            String SENT = "co.ixvolin.SMS_SENT_ACTION";
            registerReceiver(smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String message = null;
                    // The result code is set by whoever sent the broadcast for this action; codes
                    // not listed leave message null.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            message = "Mensaje Enviado!";
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            message = "No Enviado.";
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            message = "Error.";
                            break;
                        default:
                            break;
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

            }, new IntentFilter(SENT));

        } catch (Exception ex) {
        }

    }

    /**
     * Rebuilds all four menu collections from scratch, with headers in a fixed order and
     * Maintenance only when the "Mto" preference is "1".
     */
    private int getMenuItems() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        listDataHeaderId = new ArrayList<Integer>();
        listDataChildID = new HashMap<String, List<Integer>>();

        // The same two lists are cleared and reused for every childless header, so all those
        // headers map to one shared, empty list instance; adding children to hdTitle or hdIds
        // would add them to every such header.
        List<Integer> hdIds = new ArrayList<Integer>();
        List<String> hdTitle = new ArrayList<String>();

        listDataHeaderId.add(1);
        listDataHeader.add(getString(R.string.Slide_Menu_1) + "--d");//Tracking
        hdTitle.clear();
        hdIds.clear();
        // Looks the header up by index just after adding it, so the index must match the header's
        // position in listDataHeader.
        listDataChild.put(listDataHeader.get(0), hdTitle);
        listDataChildID.put(listDataHeader.get(0), hdIds);

        listDataHeaderId.add(2);
        listDataHeader.add(getString(R.string.Slide_Menu_2) + "--j");//Multi tracking
        hdTitle.clear();
        hdIds.clear();
        listDataChild.put(listDataHeader.get(1), hdTitle);
        listDataChildID.put(listDataHeader.get(1), hdIds);

        listDataHeaderId.add(3);
        listDataHeader.add(getString(R.string.Slide_Menu_3) + "--a");//Historical
        hdTitle.clear();
        hdIds.clear();
        listDataChild.put(listDataHeader.get(2), hdTitle);
        listDataChildID.put(listDataHeader.get(2), hdIds);

        //For Reports
        listDataHeaderId.add(4);
        listDataHeader.add(getString(R.string.Slide_Menu_4) + "--g");
        // Reports is the only header with children, and it gets its own lists with ids 100 and 101
        // aligned with the two titles.
        List<String> reportChild = new ArrayList<String>();
        List<Integer> REPORT_CHILD = new ArrayList<Integer>();
        REPORT_CHILD.add(100);
        reportChild.add(getString(R.string.Slide_Menu_Child_1) + "--b");//General Report
        REPORT_CHILD.add(101);
        reportChild.add(getString(R.string.Slide_Menu_Child_2) + "--h");//Geofence Report
        listDataChild.put(listDataHeader.get(3), reportChild); // Header, Child data
        listDataChildID.put(listDataHeader.get(3), REPORT_CHILD); // Header, Child data

        // lastCount is the index the next header will take; the Reports header ends at index 3.
        int lastCount = 4;

        // With "Mto" set to "1", Maintenance takes index 4 and shifts the later headers by one.
        if (Utils.getPreferenceData(this, "Mto").equals("1")) {
            listDataHeaderId.add(5);
            listDataHeader.add(getString(R.string.Slide_Menu_5) + "--f");//Maintenance
            hdTitle.clear();
            hdIds.clear();
            listDataChild.put(listDataHeader.get(4), hdTitle);
            listDataChildID.put(listDataHeader.get(4), hdIds);
            lastCount = 5;
        }

        listDataHeaderId.add(8);
        listDataHeader.add(getString(R.string.Slide_Menu_8) + "--n");//Alarms
        hdTitle.clear();
        hdIds.clear();
        // With Maintenance absent, Alarms, Settings and Logout take indexes 4, 5 and 6; with it
        // present, they take 5, 6 and 7. Their ids 8, 6 and 7 do not follow their order in the
        // list.
        listDataChild.put(listDataHeader.get(lastCount), hdTitle);
        listDataChildID.put(listDataHeader.get(lastCount), hdIds);
        lastCount++;

        listDataHeaderId.add(6);
        listDataHeader.add(getString(R.string.Slide_Menu_6) + "--c");//Settings
        hdTitle.clear();
        hdIds.clear();
        listDataChild.put(listDataHeader.get(lastCount), hdTitle);
        listDataChildID.put(listDataHeader.get(lastCount), hdIds);
        lastCount++;

        listDataHeaderId.add(7);
        listDataHeader.add(getString(R.string.Slide_Menu_7) + "--e");//Logout
        hdTitle.clear();
        hdIds.clear();
        listDataChild.put(listDataHeader.get(lastCount), hdTitle);
        listDataChildID.put(listDataHeader.get(lastCount), hdIds);

        // Always returns 1, whatever headers were added.
        return 1;
    }

    /**
     * Turns a menu id into a screen: 7 logs out, any other id builds a fragment and replaces the
     * content frame with it, then closes the drawer.
     */
    private void selectItem(int position) {
        Fragment fragment = null;
        if (position == 7) { //logout
            doLogout();
        } else {
            // Id 1 picks the map fragment from the "MapType" preference: "2" gives Inicio, and any
            // other value, including empty, gives InicioOSM.
            if (position == 1)      //for google map fragment
            {
                String mapType = Utils.getPreferenceData(this, "MapType");
                if (mapType.equals("2")) {
                    fragment = new Inicio();
                } else {
                    fragment = new InicioOSM();
                }
            } else {
                // Unknown ids fall through to Inicio without checking "MapType"; ids 25 to 27 come
                // from the action bar icons, not from the drawer list.
                fragment = position == 2 ? new Seguimient() :
                        position == 3 ? new Historicos() :
                                position == 4 ? new Reportes() :
                                        position == 5 ? new Mantenimiento() :
                                                position == 6 ? new Ajustes() :
                                                        position == 8 ? new Alarmas() :
                                                                position == 100 ? new Generales() :
                                                                        position == 101 ? new Geozonas() :
                                                                                //top fragment
                                                                                position == 25 ? new Account() :
                                                                                        position == 26 ? new TopNoti() :
                                                                                                position == 27 ? new TopHelp() :
                                                                                                        new Inicio();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Every screen is added to the back stack, including the first one, which is why
            // onBackPressed pops only while more than one entry is present.
            fragmentManager.beginTransaction().replace(R.id.slide_content_frame, fragment).addToBackStack(null).commit();
            mDrawerLayout.closeDrawer(slidemenull);
        }
    }

    /**
     * Despite the parameter name, the input is in dp; for example, 50 dp at density 1.5 gives 75 +
     * 0.5 = 75.5, truncated to 75 px.
     */
    public int GetPixelFromDips(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // Looks up the child id by header text and child index; for example, group 3, child 1
        // gives 101, the Geozonas report.
        itmposition = listDataChildID.get(listDataHeader.get(groupPosition)).get(childPosition);
        selectItem(itmposition);
        return true;
    }

    /**
     * Builds the action bar items from layouts, draws each icon as a text glyph in an icon font
     * tinted with the "TBI" colour, and wires the search box toggling.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.slide_menu, menu);
        final String thmcolor = Utils.getPreferenceData(this, "TBI");

        //help icon
        MenuItem abitemhlp = menu.findItem(R.id.abbtnhelp);
        LinearLayout hlplayout = (LinearLayout) abitemhlp.getActionView();
        TextView imghelp = (TextView) hlplayout.findViewById(R.id.imghelp);
        // The single letters set on these views are drawn by the icon font returned from Utils, so
        // the letter chooses the glyph.
        imghelp = Utils.getHelpIconFont(this, imghelp);
        imghelp.setTextColor(Color.parseColor("#" + thmcolor));
        imghelp.setText("a");
        imghelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(27);
            }
        });

        //account icon
        MenuItem abitem = menu.findItem(R.id.abbtnacc);
        LinearLayout llayout = (LinearLayout) abitem.getActionView();
        TextView account = (TextView) llayout.findViewById(R.id.imgacc);
        account = Utils.getIconFont(this, account);
        account.setTextColor(Color.parseColor("#" + thmcolor));
        account.setText("r");
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(25);
            }
        });

        //notification icon
        MenuItem MenuItemNoti = menu.findItem(R.id.abbtnnoti);
        LinearLayout linearNoti = (LinearLayout) MenuItemNoti.getActionView();
        TextView txtnoti = (TextView) linearNoti.findViewById(R.id.imgnoti);
        txtnoti = Utils.getIconFont(this, txtnoti);
        txtnoti.setTextColor(Color.parseColor("#" + thmcolor));
        txtnoti.setText("n");
        txtnoti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(26);
            }
        });
        //show pin notifications
        txtnotiimg = (ImageView) linearNoti.findViewById(R.id.txtnotiimg);
        if (Utils.getPreferenceData(this, "notification_flg").equals("1")) {
            txtnotiimg.setVisibility(View.VISIBLE);
        } else {
            txtnotiimg.setVisibility(View.GONE);
        }

        //search icon
        MenuItem abmenusrch = menu.findItem(R.id.abbtnsearch);
        LinearLayout llayoutsrch = (LinearLayout) abmenusrch.getActionView();
        search_view = (SearchView) llayoutsrch.findViewById(R.id.search_view);
        search_view.setBackgroundColor(Color.parseColor("#" + thmcolor));

        // Looks up the platform SearchView's internal views by their framework ids; findViewById
        // returns null if an id is not found, which would make the calls that follow throw.
        int id = search_view.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View sview = search_view.findViewById(id);
        sview.setBackgroundColor(Color.parseColor("#ffffff"));

        int searchSrcTextId = search_view.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText) search_view.findViewById(searchSrcTextId);
        searchEditText.setTypeface(Utils.getInputStyle(this));
        searchEditText.setTextColor(Color.parseColor("#" + "000000"));
        searchEditText.setHintTextColor(Color.parseColor("#" + "222222"));
        searchEditText.setBackgroundColor(Color.parseColor("#ffffff"));
        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setGravity(Gravity.BOTTOM);

        id = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView v = (ImageView) search_view.findViewById(id);
        // Zero-size layout params hide the built-in magnifier icon without removing the view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        v.setLayoutParams(params);
        final TextView finalImgsrch = Utils.getIconFont(this, (TextView) llayoutsrch.findViewById(R.id.imgsrch));
        finalImgsrch.setTextColor(Color.parseColor("#" + thmcolor));
        finalImgsrch.setText("p");
        // Toggles the search box: hides it when visible, otherwise shows it, and opens the text
        // field in both cases.
        finalImgsrch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(search_view.getVisibility() == View.VISIBLE) {
                    search_view.setIconified(false);
                    search_view.setVisibility(View.GONE);
                }else{
                    search_view.setVisibility(View.VISIBLE);
                    search_view.setIconified(false);
                }
            }
        });
        search_view.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //swap to header icon
                final MenuItem abitemnoti = menu.findItem(R.id.abbtnnoti);
                MenuItem abitemacc = menu.findItem(R.id.abbtnacc);
                MenuItem abitemhlp = menu.findItem(R.id.abbtnhelp);
                // The search icon's text doubles as state: "p" means the other header icons are
                // showing, so they are hidden and the text becomes "v", and the next click
                // reverses both.
                if (finalImgsrch.getText().equals("p")) {
                    abitemnoti.setVisible(false);
                    abitemacc.setVisible(false);
                    abitemhlp.setVisible(false);
                    finalImgsrch.setText("v");
                } else {
                    abitemnoti.setVisible(true);
                    abitemacc.setVisible(true);
                    abitemhlp.setVisible(true);
                    finalImgsrch.setText("p");
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //user icon
            case R.id.abbtnacc:
                selectItem(25);
                return true;
            //notification icon
            case R.id.abbtnnoti:
                selectItem(26);
                return true;
            //search icon
            case R.id.abbtnsearch:
                return true;
            //Help icon
            case R.id.abbtnhelp:
                selectItem(27);
                return true;

        }
        // Items not matched above, such as the home button, go to the drawer toggle to open or
        // close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Sends a logout request when online, then clears the local session whatever the server
     * answers, because the cleanup is posted right after the request is queued.
     */
    public void doLogout() {
        try {
            // The connectivity check runs on the calling thread, before the worker thread starts.
            final boolean chkstatus = new NetworkConnection(VMSlideMenuActivity.this).isConnectingToInternet();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (chkstatus) {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Builds the URL as the base path plus user code, latitude, longitude and
                        // a trailing 0, for example user 123 at 4.6, -74.08 gives
                        // ".../123/4.6/-74.08/0", or "0.0/0.0" when no fix was read.
                        String logurl = WebServices.Logout + Utils.getPreferenceData(VMSlideMenuActivity.this, "CodUserInc");
                        logurl = logurl + "/" + String.valueOf(latitude);
                        logurl = logurl + "/" + String.valueOf(longitude);
                        logurl = logurl + "/" + String.valueOf(0);

                        RequestQueue queue = Volley.newRequestQueue(VMSlideMenuActivity.this.getBaseContext());
                        StringRequest sr = new StringRequest(Request.Method.GET, logurl, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {

                                    JSONObject jobj = new JSONObject(response);
                                    // The server's status lands in rspstatus but nothing in this
                                    // method waits for it or reads it.
                                    rspstatus = jobj.getBoolean("sucess");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("GeneralesMovilDetail", error.toString());
                            }
                        });
                        queue.add(sr);
                    }

                    // Preference changes, timer stop and the screen change must run on the UI
                    // thread because they finish this activity and start another one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.savePreferenceData(VMSlideMenuActivity.this, "login_flg", "0");
                            Utils.savePreferenceData(VMSlideMenuActivity.this, "Sign_Out", "1");
                            Utils.savePreferenceData(VMSlideMenuActivity.this, "Login_Message", "");
                            Utils.savePreferenceData(VMSlideMenuActivity.this, "user_id", "");
                            Utils.savePreferenceData(VMSlideMenuActivity.this, "user_pwd", "");
                            Utils.doLogout(VMSlideMenuActivity.this);
                            stoptimmer();//stop polling on logout
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancelAll();
                            Intent actlogin = new Intent(VMSlideMenuActivity.this, VMSplashScreen.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing splash instance in the
                            // task and removes activities above it.
                            actlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(actlogin);
                            finish();
                        }
                    });
                }
            });
            thread.start();
        } catch (Exception e) {
        }
        // Runs right after the thread is started, so the flag is 0 before the cleanup runnable
        // executes.
        ConstantData.APP_ACTIVE_FLAG = 0;
    }

    /**
     * Requests the client logo as Base64 text and shows it in splashimg, falling back to the
     * default logo when the reply is unsuccessful or cannot be decoded.
     */
    public void getClientLogo() {
        try {
            boolean chkstatus = new NetworkConnection(VMSlideMenuActivity.this).isConnectingToInternet();
            if (chkstatus) {
                String logurl = WebServices.Logo_URL + Utils.getPreferenceData(this, "codUser");
                RequestQueue queue = Volley.newRequestQueue(this);
                StringRequest sr = new StringRequest(Request.Method.GET, logurl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jobj = new JSONObject(response);
                            rspstatus = jobj.getBoolean("sucess");
                            if (rspstatus) {
                                // The logo arrives as Base64 in "response"; BitmapFactory returns
                                // null for bytes it cannot decode, which selects the default logo
                                // below.
                                decodedBytes = Base64.decode(jobj.getString("response"), Base64.DEFAULT);
                                logoBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rspstatus) {
                                            if (logoBitmap != null) {
                                                splashimg.setImageBitmap(logoBitmap);
                                            } else {
                                                splashimg.setImageResource(R.drawable.az_logo);
                                            }
                                        } else {
                                            splashimg.setImageResource(R.drawable.az_logo);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VMSlideMenuActivity", error.toString());
                    }
                });
                queue.add(sr);
            }
            // Runs as soon as the request is queued, using the rspstatus value at that moment
            // (false on first creation), so the default logo shows until the response arrives and
            // replaces it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rspstatus) {
                        if (logoBitmap != null) {
                            splashimg.setImageBitmap(logoBitmap);
                        } else {
                            splashimg.setImageResource(R.drawable.az_logo);
                        }
                    } else {
                        splashimg.setImageResource(R.drawable.az_logo);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("VMSlideMenuActivity", "Error obteniendo el logo: " + e);
        }


    }

    @Override
    public void onBackPressed() {
        //close SearchView
        if(search_view.getVisibility() == View.VISIBLE) {
            search_view.setIconified(false);
            search_view.setVisibility(View.GONE);
        }

        // More than one entry means a screen beyond the first is showing, so going back returns to
        // the previous screen instead of exiting.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            // A second back press within 2000 ms of the first asks for exit confirmation; for
            // example, presses at 10000 ms and 11500 ms give 12000 > 11500, so the dialog appears,
            // while a first press only records its time.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
				new AlertDialog.Builder(VMSlideMenuActivity.this)
						.setMessage(getString(R.string.Exit_Msg))
						.setPositiveButton(getString(R.string.Yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
										ConstantData.APP_ACTIVE_FLAG = 0;
									}
								}
						).setNegativeButton(getString(R.string.No), null).show();
			}
			back_pressed = System.currentTimeMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty user code means no session, so the login flags are cleared and the splash
        // screen opens.
        if (Utils.getPreferenceData(this, "CodUserInc").equals("")) {

            Utils.savePreferenceData(VMSlideMenuActivity.this, "login_flg", "0");
            Utils.savePreferenceData(this, "notification_flg","");
            Utils.savePreferenceData(VMSlideMenuActivity.this, "Sign_Out", "1");
            Utils.doLogout(VMSlideMenuActivity.this);
            startActivity(new Intent(VMSlideMenuActivity.this, VMSplashScreen.class));
            // finish does not stop the rest of this method, so the receivers below are still
            // registered, and onPause later unregisters them.
            finish();
        }

        //manage pin notifications
        if (txtnotiimg != null) {
            if (Utils.getPreferenceData(this, "notification_flg").equals("1")) {
                txtnotiimg.setVisibility(View.VISIBLE);
            } else {
                txtnotiimg.setVisibility(View.GONE);
            }
        }
        //apply the orientation chosen in the settings ("1" portrait, "2" landscape)
        String orientation = Utils.getPreferenceData(this, "Orientation");
        if (!orientation.equals("")) {
            setRequestedOrientation(orientation.equals("1") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        //register connectivity receiver
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Both receivers are registered on every resume and unregistered in onPause, keeping the
        // registrations balanced.
        registerReceiver(mBroadcastReceiver, filter);
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));

        //open notifications when a new one is flagged
        if (Utils.getPreferenceData(this, "notification_flg").equals("1")) {
            // Opens the notifications screen on every resume while the flag stays "1".
            selectItem(26);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed so the dialog does not stay attached while the activity is in the background.
        if (internetdialog != null) {
            internetdialog.dismiss();
        }
        if (mBroadcastReceiver != null) {
            // Both fields are final and initialised, so these checks always pass, and each call
            // undoes the registration made in onResume.
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mHandleMessageReceiver != null) {
            unregisterReceiver(mHandleMessageReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling before the receivers go; a timer left running would keep calling
        // checkClientMessage on this finished activity.
        stoptimmer();
        unregisterReceiver(incomingPairRequestReceiver);
        if (smsSentReceiver != null) {
            unregisterReceiver(smsSentReceiver);
        }

        // Marks the session as not logged in whenever the activity is destroyed, including after a
        // normal exit.
        Utils.savePreferenceData(VMSlideMenuActivity.this, "login_flg", "0");
    }

    /**
     * Builds the polling URL once from the stored user and password, then schedules
     * checkClientMessage every two minutes on the Timer's own background thread.
     */
    public void startTimmer() {
        this.loginurl = WebServices.Login_URL;
        try {
            // Both values are URL-encoded as UTF-8, so spaces and symbols in the credentials do
            // not break the query string.
            this.loginurl += "?user=";
            this.loginurl += URLEncoder.encode(Utils.getPreferenceData(this, "user_id"), "UTF-8");
            this.loginurl += "&pass=";
            this.loginurl += URLEncoder.encode(Utils.getPreferenceData(this, "user_pwd"), "UTF-8");
            // Add IP address information
            try {
                // Adds one "ip" parameter for every non-loopback address on every interface, IPv6
                // included, so a device with Wi-Fi and mobile data sends several; if the
                // interfaces cannot be read, the URL is used without them.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIPAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            this.loginurl += "&ip=";
                            this.loginurl += URLEncoder.encode(inetAddress.getHostAddress(), "UTF-8");
                        }
                    }
                }
            } catch (Exception ex) {
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                checkClientMessage();
            }
        };
        int period = 120000; //2 minutos
        // Fixed-rate scheduling with a 0 delay runs the first poll immediately, then every 120000
        // ms, measured from the planned start times.
        timer.scheduleAtFixedRate(task, 0, period);
    }

    /**
     * Called from the timer thread; when online, it spawns a thread that sends the login poll and
     * stores the returned "message" under "Login_Message".
     */
    public void checkClientMessage() {
        try {
            Boolean chkstatus = new NetworkConnection(VMSlideMenuActivity.this).isConnectingToInternet();
            if (chkstatus) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A new request queue is made for each poll and stopped in both callbacks,
                        // so its worker threads do not pile up across polls.
                        final RequestQueue queue = Volley.newRequestQueue(VMSlideMenuActivity.this);
                        StringRequest sr = new StringRequest(Request.Method.GET, loginurl, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                queue.stop();
                                try {
                                    JSONObject jobj = new JSONObject(response);
                                    final String message = jobj.getString("message");
                                    // Both branches store the message as received, and an empty
                                    // message clears the stored one; a reply without "message"
                                    // throws JSONException and leaves the preference unchanged.
                                    if (!message.equals("")) {
                                        Utils.savePreferenceData(VMSlideMenuActivity.this, "Login_Message", message);
                                    } else {
                                        Utils.savePreferenceData(VMSlideMenuActivity.this, "Login_Message", "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                queue.stop();
                                Log.e("VMSlideMenuActivity", error.toString());
                            }
                        });
                        queue.add(sr);
                    }
                });
                thread.start();

            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels and drops the timer; calling it again, as onDestroy does after logout, does nothing.
     */
    public void stoptimmer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /*
     * Updates the notification pin when a push message arrives
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The wake lock is released right after the UI update is posted, not after it
                    // runs.
                    WakeLocker.acquire(getApplicationContext());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (txtnotiimg != null) {
                                if (Utils.getPreferenceData(VMSlideMenuActivity.this, "notification_flg").equals("1")) {
                                    txtnotiimg.setVisibility(View.VISIBLE);
                                } else {
                                    txtnotiimg.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    WakeLocker.release();
                }
            };
    /**
     * Reacts to connectivity broadcasts by showing the no-internet dialog when there is no
     * connected active network and dismissing it otherwise.
     */
    final ConnectivityReceiver mBroadcastReceiver = new ConnectivityReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isNetworkAvailable(context);
            int resp = isNetworkAvailable(context);
            if (resp == 1) {
                if (internetdialog != null) {
                    internetdialog.dismiss();
                }
            } else {
                // internetdialog is created in onCreate, before onResume registers this receiver,
                // so it is set by the time this runs.
                internetdialog.show();
            }
        }

        // Returns 1 only when an active network exists and reports itself connected; no network or
        // a disconnected one gives 0.
        private int isNetworkAvailable(Context context) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            boolean result = activeNetwork != null && activeNetwork.isConnected();

            if (result) {
                return 1;
            }

            return 0;
        }
    };
}
