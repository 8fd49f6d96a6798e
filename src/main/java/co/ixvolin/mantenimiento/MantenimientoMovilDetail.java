/*
 * Fetches and lists the records for the movil_id passed in the fragment arguments, going through a
 * local database table. onCreateView reads the arguments, builds the header and calls
 * getMovilDetails. getMovilDetails checks connectivity and starts a thread that runs
 * saveMovilDetails, which queues a Volley GET. On success the response replaces the stored rows,
 * and getMovilDetailList reads them back into mmdp and binds the list adapter. On error a notice
 * and a retry dialog appear, and the dialog's button starts the same path again through
 * getMovilDetails.
 */
package co.ixvolin.mantenimiento;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class MantenimientoMovilDetail extends Fragment {

	LinearLayout mainll;
	RelativeLayout ele_nodatas;

	ListView mantmovillist;
	/**
	 * Reused for every load: getMovilDetailList clears it and refills it from the cursor before
	 * handing it to a new adapter.
	 */
	final ArrayList<MantenimientoMovilDtlProperties> mmdp = new ArrayList<MantenimientoMovilDtlProperties>();
	MantenimientoMovilAdapter adapter;
	Activity _activity;
	Context context;
	String movil_id, movil_name;
	ProgressDialog dialog;
	Dialog timeoutdialog;
	/**
	 * Gates the list refresh after a successful response, which only happens while it is 0; the
	 * success and error paths both reset it to 0.
	 */
	int timeoutflg = 0;
	public Menu _topmenu;

	LayoutInflater _inflater;
	ViewGroup _container;
	Bundle _savedInstanceState;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The stored activity is used for the context, dialogs, preferences and database helpers,
		// so every later step depends on onAttach having run.
		this._activity = activity;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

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

		// The fragment must be created with arguments carrying both keys; with no arguments
		// getArguments returns null and this line throws.
		movil_id = getArguments().getString("movil_id");
		movil_name = getArguments().getString("movil_name");

		mainll = (LinearLayout) inflater.inflate(R.layout.fragment_mant_movil,
				container, false);

		context = this._activity.getApplicationContext();

		ele_nodatas = (RelativeLayout) mainll.findViewById(R.id.ele_nodatas);
		TextView txtnodatas = (TextView) mainll.findViewById(R.id.txtnodata);
		Utils.getFontStyle(_activity, txtnodatas);
		ele_nodatas.setVisibility(View.GONE);

		RelativeLayout rlmovil = (RelativeLayout) mainll
				.findViewById(R.id.rlmovil);
		rlmovil.setBackgroundColor(Color.parseColor("#"
				+ ConstantData.BG_Title));

		TextView imgmovil = (TextView) mainll.findViewById(R.id.imgmovil);
		imgmovil = Utils.getIconFont(_activity, imgmovil);
		imgmovil.setText(movil_name);
		imgmovil.setTextColor(Color.parseColor("#"
				+ ConstantData.PG_Icon_Color));

		imgmovil.setText("k");

		TextView lblmovilitle = (TextView) mainll.findViewById(R.id.lblmovilitle);
		lblmovilitle = Utils.getH1Style(_activity, lblmovilitle);
		lblmovilitle.setText(movil_name);

		mantmovillist = (ListView) mainll.findViewById(R.id.mantmovillist);

		// The load starts here, so a fetch runs each time the view is created.
		getMovilDetails();

		return mainll;
	}

	public void getMovilDetails() {
		// The progress dialog is shown before the connectivity check, so every branch below has to
		// hide it again.
		showProgressDialog(_activity.getString(R.string.Please_Wait));
		try {

			Boolean isInternetPresent = new NetworkConnection(_activity).isConnectingToInternet();

			if (isInternetPresent) {
				// The worker thread only builds and queues the request and then hides the progress
				// dialog; the response arrives later through the Volley callbacks.
				new Thread(new Runnable() {
					public void run() {
						saveMovilDetails();
						hideProgressDialog();
					}
				}).start();
			} else {

				hideProgressDialog();
				Utils.showDialog(_activity,
						getString(R.string.Notification_Text),
						getString(R.string.No_Internet)).show();
				return;
			}
		} catch (Exception e) {
			hideProgressDialog();
		}
	}

	/**
	 * The URL appends the stored CodUserInc preference and the movil_id, joined by a slash; for
	 * example, a preference of 7 and a movil_id of 12 make the URL end in 7/12.
	 */
	public void saveMovilDetails() {

		final String url = WebServices.Mantenimiento_URL
				+ Utils.getPreferenceData(_activity, "CodUserInc") + "/"
				+ movil_id;

		// A new queue is created for each call and stopped in both callbacks, so it serves exactly
		// one request.
		final RequestQueue requestQueue = Volley.newRequestQueue(context);

		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						requestQueue.stop();

						DBHelper db = new DBHelper(_activity);

						// Stored rows are deleted before the body is parsed, so a parse failure or
						// a false status leaves the table empty and does not refresh the list.
						db.deleteMantVehiculo();

						try {

							JSONObject respObj = new JSONObject(response);

							// getBoolean throws JSONException when the key is absent; the catch
							// below then skips the list refresh.
							Boolean status = respObj.getBoolean("sucess");
							respObj.getString("message");

							if (status) {

								JSONArray respArray = respObj.getJSONArray("response");

								for (int i = 0; i < respArray.length(); i++) {

									JSONObject jsonObject = respArray.getJSONObject(i);

									// Each item must carry all five keys; a missing key throws,
									// which ends the loop and leaves only the earlier items saved.
									db.saveMantVehiculo(movil_id,
											jsonObject.getString("RID"),
											jsonObject.getString("desc"),
											jsonObject.getString("ley"),
											jsonObject.getString("odo"),
											jsonObject.getString("fec"));
								}

								hideProgressDialog();

								if (timeoutflg == 0) {
									getMovilDetailList();
								}

								timeoutflg = 0;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				requestQueue.stop();

				Log.e("MantenimientoMovilDeta", error.toString());

				// Both runnables check isAdded because the response can arrive after the fragment
				// is detached, and getString needs an attached fragment.
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded()) {
							Utils.showDialog(
									_activity,
									getString(R.string.Notification_Text),
									getString(R.string.Technical_Issue)).show();
						}
					}
				});

				_activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded()) {
							hideProgressDialog();
							timeoutflg = 0;
							timeoutDialog().show();
						}
					}
				});

				hideProgressDialog();

			}
		});

		requestQueue.add(request);
	}

	/**
	 * Rebuilds the list from the stored rows and shows the no-data panel when the cursor is empty.
	 */
	public void getMovilDetailList() {

		ele_nodatas.setVisibility(View.GONE);
		mmdp.clear();

		DBHelper db = new DBHelper(_activity);
		Cursor cr = db.getMantMReport();
		if (cr.moveToFirst()) {

			do {
				// Cursor columns 1 to 5 are passed in the constructor's order: RID, desc, ley,
				// odo, fec.
				MantenimientoMovilDtlProperties mrd = new MantenimientoMovilDtlProperties(
						cr.getString(1), cr.getString(2), cr.getString(3),
						cr.getString(4), cr.getString(5));

				mmdp.add(mrd);

			} while (cr.moveToNext());
		} else {
			ele_nodatas.setVisibility(View.VISIBLE);
		}
		cr.close();
		db.close();
		// A new adapter is built on each load, so the list always reflects the mmdp contents at
		// this moment.
		adapter = new MantenimientoMovilAdapter(context, _activity, _inflater,
				mmdp, movil_id, movil_name, getFragmentManager());

		mantmovillist.setAdapter(adapter);
		mantmovillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

	}

	public void showProgressDialog(String msg) {

		// Only the reference is replaced; hideProgressDialog dismisses whichever dialog this field
		// holds last.
		if (dialog != null) {
			dialog = null;
		}

		dialog = ProgressDialog.show(_activity, null, msg);
	}

	public void hideProgressDialog() {
		if (dialog != null){
			dialog.dismiss();
		}
	}

	public void onPause() {
		// The shared ConstantData flag is reset and any open dialogs are dismissed when the
		// fragment leaves the foreground.
		ConstantData.Mantenimiento_Movil = 0;
		super.onPause();
		hideProgressDialog();

		if (timeoutdialog != null) {
			timeoutdialog.dismiss();
		}

	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_topmenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem mi = menu.findItem(R.id.abbtnsearch);
		// The search action is hidden while this fragment is shown; the menu must contain
		// abbtnsearch, or mi is null and this line throws.
		mi.setVisible(false);
	}

	public Dialog timeoutDialog() {

		// Any earlier retry dialog is dismissed first, so at most one is held in timeoutdialog.
		if (timeoutdialog != null) {
			timeoutdialog.dismiss();
			timeoutdialog = null;
		}

		timeoutdialog = new Dialog(_activity);
		// requestWindowFeature must come before setContentView, because Android rejects feature
		// requests once content has been added.
		timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) this._activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.dialog_timeout, null,
				false);

		timeoutdialog.setCanceledOnTouchOutside(false);
		timeoutdialog.setContentView(view);
		timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView txttitle = (TextView) timeoutdialog
				.findViewById(R.id.txt_dialog_title);
		txttitle = Utils.getH1Style(_activity, txttitle);
		txttitle.setTextColor(Color.parseColor("#ffffff"));

		txttitle.setText(getString(R.string.Notification_Text));

		TextView txtmessage = (TextView) timeoutdialog
				.findViewById(R.id.txt_dialog_message);
		txtmessage = Utils.getBodyStyle(_activity, txtmessage);
		txtmessage.setTextColor(Color.parseColor("#555555"));

		txtmessage.setText(getString(R.string.Low_Internet));

		Button yesBtn = (Button) timeoutdialog.findViewById(R.id.btn_yes);

		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeoutdialog.dismiss();
				// Retrying runs the whole load again, including the connectivity check and the
				// progress dialog.
				getMovilDetails();
			}
		});

		LinearLayout lldialogmain = (LinearLayout) timeoutdialog
				.findViewById(R.id.lldialogmain);
		LinearLayout lldialogtitle = (LinearLayout) timeoutdialog
				.findViewById(R.id.lldialogtitle);

		// The TBB preference is used as a hex colour without a leading #; Color.parseColor throws
		// IllegalArgumentException if the stored text is not a valid colour.
		String tab_color = Utils.getPreferenceData(_activity, "TBB");

		lldialogmain.setBackgroundColor(Color.parseColor("#" + tab_color));
		lldialogtitle.setBackgroundColor(Color.parseColor("#" + tab_color));
		yesBtn.setBackgroundColor(Color.parseColor("#" + tab_color));

		return timeoutdialog;
	}

}
