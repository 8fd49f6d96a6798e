/*
 * Binds a list of detail records for one `_movil_id` into rows showing three values each, and lets
 * the user send a request for any row. getView fills and caches each row and wires its plus button
 * to showPopupDialog. That popup's button builds a GET URL from the row's RID, two input fields
 * and a stored user code, closes the popup and passes the URL to sendMantenimientoData. That
 * method checks connectivity and sends the request with Volley. On success a dialog leads to
 * selectItem, which opens MantenimientoMovilDetail; on error a retry dialog calls
 * sendMantenimientoData again with the same URL.
 */
package co.ixvolin.mantenimiento;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MantenimientoMovilAdapter extends BaseAdapter{

    /**
     * Used for fonts and text styles, for the "Fnt" colour preference and to create the Volley
     * queue in sendMantenimientoData.
     */
    Context mContext;
    LayoutInflater inflater;
    /**
     * The caller's list, kept as passed; getCount, getItem, getView and the popup all index into
     * it by adapter position, so a null list fails in getCount.
     */
    private List<MantenimientoMovilDtlProperties> manlist = null;
    Activity _activity;
    /**
     * The id is a URL path segment of every request; the id and the name are both passed to the
     * detail fragment by selectItem.
     */
    String _movil_id,_movil_name;
    /**
     * dialog holds the current input popup, which hideProgressDialog dismisses; timeoutdialog
     * holds the retry dialog, replaced on each call to timeoutDialog.
     */
    Dialog dialog,timeoutdialog;
    /**
     * Reassigned on every showPopupDialog call, so they always refer to the most recently built
     * popup.
     */
    TextView txt1,txt2,txt3,txt4,txt5;
    /**
     * The submit listener reads these fields when it is clicked, not when the popup is built, so
     * it reads whichever popup assigned them last.
     */
    EditText etview1,etview2,etview3;
    /**
     * Only selectItem uses it, to replace the content frame with the detail fragment.
     */
    FragmentManager _fragmentManager;


    /**
     * Stores every argument without checking for null; the activity supplies preferences, dialogs
     * and UI-thread posting, while the context supplies styles.
     */
    public MantenimientoMovilAdapter(Context context, Activity activity, LayoutInflater inflater,
                                     List<MantenimientoMovilDtlProperties> item_list, String movil_id, String movil_name, FragmentManager fragmentManager) {
        mContext = context;
        this.inflater = inflater;
        this.manlist = item_list;
        this._activity = activity;
        this._movil_id = movil_id;
        this._movil_name = movil_name;
        this._fragmentManager = fragmentManager;
    }

    /**
     * Caches a row's looked-up and styled views and is stored as the row view's tag, so recycled
     * rows skip findViewById and styling.
     */
    public class ViewHolder {
        LinearLayout llmovillst;
        TextView txtrutina,txtproxima,txtfecha,txtrutina_val,txtproxima_val,txtfecha_val;
        Button btniconplus;
    }

    @Override
    public int getCount() {
        return manlist.size();
    }

    @Override
    public MantenimientoMovilDtlProperties getItem(int position) {
        return manlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so it carries no link to the record's RID.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;


        // Styling and colours are applied only when a row is first inflated; recycled rows keep
        // the colours they were given then.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_mant_movil_dtl, null);

            // Locate the views in list_mant_movil_dtl.xml

            holder.llmovillst = (LinearLayout) view.findViewById(R.id.llmovillst);

            holder.txtrutina = (TextView) view.findViewById(R.id.txtrutina);
            holder.txtproxima = (TextView) view.findViewById(R.id.txtproxima);
            holder.txtfecha = (TextView) view.findViewById(R.id.txtfecha);

            holder.txtrutina_val = (TextView) view.findViewById(R.id.txtrutina_val);
            holder.txtproxima_val = (TextView) view.findViewById(R.id.txtproxima_val);
            holder.txtfecha_val = (TextView) view.findViewById(R.id.txtfecha_val);

            // The styled TextView returned by Utils.getFontStyle is stored back into the holder,
            // so the holder keeps whatever object that helper returns.
            holder.txtrutina = Utils.getFontStyle(mContext,holder.txtrutina);
            holder.txtproxima = Utils.getFontStyle(mContext,holder.txtproxima);
            holder.txtfecha = Utils.getFontStyle(mContext,holder.txtfecha);

            holder.txtrutina_val = Utils.getFontStyle(mContext,holder.txtrutina_val);
            holder.txtproxima_val = Utils.getFontStyle(mContext,holder.txtproxima_val);
            holder.txtfecha_val = Utils.getFontStyle(mContext,holder.txtfecha_val);


            // Labels and the row background use the "TBB" preference, while value texts use "Fnt";
            // Color.parseColor throws IllegalArgumentException unless the stored value is 6 or 8
            // hex digits without the '#'.
            holder.llmovillst.setBackgroundColor(Color.parseColor("#" + Utils.getPreferenceData(_activity,"TBB")));

            holder.txtrutina.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity,"TBB")));
            holder.txtproxima.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity,"TBB")));
            holder.txtfecha.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_activity,"TBB")));

            holder.txtrutina_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
            holder.txtproxima_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
            holder.txtfecha_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));

            holder.btniconplus = (Button) view.findViewById(R.id.btniconplus);

            holder.btniconplus.setTypeface(Utils.getFAStyle(mContext));
            holder.btniconplus.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));

            // The single character is drawn in the icon typeface set above, so what it shows
            // depends on that font.
            holder.btniconplus.setText("u");

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set the results into TextViews
        holder.txtrutina_val.setText(manlist.get(position).getDesc().trim());
        holder.txtproxima_val.setText(manlist.get(position).getLey().trim());
        holder.txtfecha_val.setText(manlist.get(position).getFecha().trim());


        // A new listener is set on every bind, because a recycled view can now stand for a
        // different position than the one it captured before.
        holder.btniconplus.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {

                showPopupDialog(position);

            }
        });


        return view;
    }

    /**
     * Builds and shows the input popup for one row; the row's odometer value is shown read-only,
     * and the two editable fields feed the request URL.
     */
    public void showPopupDialog(final int position) {

        if (dialog != null) {
            dialog = null;
        }

        dialog = new Dialog(_activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupview = inflater.inflate(R.layout.dialog_mantenimiento,
                null, false);
        // Defina o conteúdo da visualização
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popupview);
        String TBB = Utils.getPreferenceData(_activity,"TBB");

        LinearLayout llmantenimiento = (LinearLayout) dialog.findViewById(R.id.llmantenimiento);
        llmantenimiento.setBackgroundColor(Color.parseColor("#" + TBB));

        txt1 = (TextView) dialog.findViewById(R.id.txt1);
        txt2 = (TextView) dialog.findViewById(R.id.txt2);
        txt3 = (TextView) dialog.findViewById(R.id.txt3);
        txt4 = (TextView) dialog.findViewById(R.id.txt4);
        txt5 = (TextView) dialog.findViewById(R.id.txt5);

        etview1 = (EditText) dialog.findViewById(R.id.etview1);
        etview2 = (EditText) dialog.findViewById(R.id.etview2);
        etview3 = (EditText) dialog.findViewById(R.id.etview3);

        txt1 = Utils.getH1Style(mContext,txt1);
        txt2 = Utils.getH1Style(mContext,txt2);
        txt3 = Utils.getH1Style(mContext,txt3);
        txt4 = Utils.getH1Style(mContext,txt4);
        txt5 = Utils.getH1Style(mContext,txt5);

        etview1.setTypeface(Utils.getInputStyle(mContext));
        etview2.setTypeface(Utils.getInputStyle(mContext));
        etview3.setTypeface(Utils.getInputStyle(mContext));

        // Only the two editable fields get the "TBB" background; etview1 below shows the row's
        // getOdo value and is disabled.
        etview2.setBackgroundColor(Color.parseColor("#" + TBB));
        etview3.setBackgroundColor(Color.parseColor("#" + TBB));

        etview1.setText(manlist.get(position).getOdo());
        etview1.setEnabled(false);

        Button btnmaintain = (Button) dialog.findViewById(R.id.btn_iam);
        btnmaintain.setBackgroundColor(Color.parseColor("#" + TBB));


        // The URL is built as base + _movil_id + "/" + RID + "/" + etview3 + "/" + etview2 + "/" +
        // CodUserInc; e.g. id "12", RID "7", etview3 empty, etview2 "5" and user "3" give base +
        // "12/7/0/5/3".
        btnmaintain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String odo = etview1.getText().toString();
                String oil = etview2.getText().toString();
                String extraenrg = etview3.getText().toString();

                String urldt = "";
                urldt = WebServices.Mantenimiento_Detail_URL + _movil_id;
                urldt = urldt + "/" + manlist.get(position).getRID();

                // Only an exactly empty field becomes "0", which keeps every path segment present;
                // whitespace is sent as typed.
                if (extraenrg.equals("")) {
                    extraenrg = "0";
                }

                urldt = urldt + "/" + extraenrg;

                if (oil.equals("")) {
                    oil = "0";
                }

                urldt = urldt + "/" + oil;

                urldt = urldt + "/" + Utils.getPreferenceData(_activity,"CodUserInc");

                // The popup is closed before the request starts, and a later retry reuses the
                // finished URL without reopening it.
                hideProgressDialog();

                sendMantenimientoData(urldt,position);


            }
        });


        dialog.show();
    }

    public void hideProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    /**
     * Sends urldt as a GET request and reports the result in dialogs; position is not read here,
     * only passed on to timeoutDialog so a retry keeps it.
     */
    public void sendMantenimientoData(final String urldt,final int position)
    {
        // One-element arrays let the response listener store results that its UI runnable reads
        // later, since captured locals must be final.
        final String[] strresponse = {""};
        final boolean[] rspstatus = new boolean[1];
        final String[] errmsg = {""};

        try {
            NetworkConnection netconn;
            netconn = new NetworkConnection(_activity);
            // When the check reports no connection, a No_Internet dialog is shown and no request
            // is made.
            Boolean availInetConn = netconn.isConnectingToInternet();
            if (availInetConn) {
                    // The thread only creates the queue and enqueues the request; Volley by
                    // default delivers the listener callbacks on the main thread.
                    Thread sendmantdata = new Thread(new Runnable() {

                        public void run() {

                            // A new RequestQueue is created for every send, including each retry,
                            // and stopped once its request has answered.
                            final RequestQueue queue = Volley.newRequestQueue(mContext);

                            StringRequest request = new StringRequest(Request.Method.GET, urldt, new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {
                                    // The queue is stopped first, because it serves this one
                                    // request only.
                                    queue.stop();

                                    JSONObject jObj = null;

                                    try {
                                        jObj = new JSONObject(response);

                                        // The key is read exactly as spelled; if it or
                                        // "response"/"Message" is missing, the JSONException is
                                        // caught, leaving rspstatus false and errmsg empty.
                                        rspstatus[0] = jObj.getBoolean("sucess");

                                        if (rspstatus[0] == true) {
                                            strresponse[0] = jObj.getString("response");
                                        } else {
                                            errmsg[0] = jObj.getString("Message");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    _activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Outcomes: a true status shows the success dialog
                                            // with "response"; false with a message shows that
                                            // message; false with an empty message, as after a
                                            // parse failure, shows nothing.
                                            if (rspstatus[0] == true) {
                                                showSuccessDialog(_activity,_activity.getString(R.string.Notification_Text), strresponse[0]).show();
                                            } else {
                                                if (!errmsg[0].equals("")) {
                                                    Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), errmsg[0]).show();
                                                }

                                            }
                                        }
                                    });


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                    Log.e("MantenimientoMovilAdapt", error.toString());
                                    _activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (_activity != null) {
                                                Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.Technical_Issue)).show();
                                            }
                                        }
                                    });

                                    _activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (_activity != null) {
                                                timeoutDialog(urldt,position).show();
                                            }
                                        }
                                    });

                                    hideProgressDialog();
                                }
                            });

                            // Volley.newRequestQueue returns an already started queue, so adding
                            // the request is enough to dispatch it.
                            queue.add(request);

                        }
                    });

                    // Returns right away; results arrive only through the listeners above.
                    sendmantdata.start();


            } else {
                Utils.showDialog(_activity, _activity.getString(R.string.Notification_Text), _activity.getString(R.string.No_Internet)).show();
            }
        } catch (Exception ex) {
            hideProgressDialog();
        }
    }

    /**
     * Builds the retry dialog; its button resends the same URL, so each new failure produces
     * another retry dialog until one request gets a response.
     */
    public Dialog timeoutDialog(final String urldt, final int position) {

        // A previous retry dialog is dismissed and dropped, so the field tracks at most one.
        if (timeoutdialog != null) {
            timeoutdialog.dismiss();
            timeoutdialog = null;
        }

        String TBB = Utils.getPreferenceData(_activity,"TBB");

        timeoutdialog = new Dialog(_activity);
        timeoutdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupview = inflater.inflate(R.layout.dialog_timeout,
                null, false);
        // Defina o conteúdo da visualização
        timeoutdialog.setCanceledOnTouchOutside(false);
        timeoutdialog.setContentView(popupview);
        // The transparent window background lets only the layout's own coloured containers show.
        timeoutdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txt_make_dialog_title = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_title);
        txt_make_dialog_title = Utils.getH1Style(_activity, txt_make_dialog_title);
        txt_make_dialog_title.setTextColor(Color.parseColor("#ffffff"));
        txt_make_dialog_title.setText(_activity.getString(R.string.Notification_Text));

        TextView txt_make_dialog_message = (TextView) timeoutdialog.findViewById(R.id.txt_dialog_message);
        txt_make_dialog_message = Utils.getBodyStyle(_activity, txt_make_dialog_message);
        txt_make_dialog_message.setTextColor(Color.parseColor("#" + "555555"));
        txt_make_dialog_message.setText(_activity.getString(R.string.Low_Internet));

        // if button is clicked, close the dialog and retry the request
        Button btn_make_dialog_yes = (Button) timeoutdialog.findViewById(R.id.btn_yes);
        btn_make_dialog_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                timeoutdialog.dismiss();

                // Re-entering sendMantenimientoData repeats the connectivity check and creates a
                // fresh queue and thread.
                sendMantenimientoData(urldt, position);

            }
        });

        LinearLayout lldialogmain = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) timeoutdialog.findViewById(R.id.lldialogtitle);
        lldialogmain.setBackgroundColor(Color.parseColor("#" + TBB));
        lldialogtitle.setBackgroundColor(Color.parseColor("#" + TBB));
        btn_make_dialog_yes.setBackgroundColor(Color.parseColor("#" + TBB));
        return timeoutdialog;
    }

    /**
     * Builds a themed message dialog with the given title and message; the caller must call show()
     * on the returned dialog.
     */
    public Dialog showSuccessDialog(Context context,String title,String message) {

        String TBB = Utils.getPreferenceData(context,"TBB");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupview = inflater.inflate(R.layout.dialog_layout,
                null, false);
        // Defina o conteúdo da visualização
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(popupview);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txt_dialog_title = (TextView) dialog.findViewById(R.id.txt_dialog_title);
        txt_dialog_title = Utils.getH1Style(context, txt_dialog_title);
        txt_dialog_title.setTextColor(Color.parseColor("#ffffff"));
        txt_dialog_title.setText(title);

        TextView txt_dialog_message = (TextView) dialog.findViewById(R.id.txt_dialog_message);
        txt_dialog_message = Utils.getBodyStyle(context, txt_dialog_message);
        txt_dialog_message.setTextColor(Color.parseColor("#" + "555555"));
        txt_dialog_message.setText(message);

        ImageButton btn_make_dialog_cancel = (ImageButton) dialog.findViewById(R.id.btn_cancel);
        // The cancel button is hidden, so the yes button, which also navigates, is the on-screen
        // way to close it.
        btn_make_dialog_cancel.setVisibility(View.GONE);
        ImageButton btn_make_dialog_yes = (ImageButton) dialog.findViewById(R.id.btn_yes);

        btn_make_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();


            }
        });

        // The dialog is dismissed before the fragment transaction so it does not stay over the new
        // screen.
        btn_make_dialog_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectItem();
            }
        });

        LinearLayout lldialogmain = (LinearLayout) dialog.findViewById(R.id.lldialogmain);
        LinearLayout lldialogtitle = (LinearLayout) dialog.findViewById(R.id.lldialogtitle);
        lldialogmain.setBackgroundColor(Color.parseColor("#" + TBB));
        lldialogtitle.setBackgroundColor(Color.parseColor("#" + TBB));
        btn_make_dialog_cancel.setBackgroundColor(Color.parseColor("#" + TBB));
        btn_make_dialog_yes.setBackgroundColor(Color.parseColor("#" + TBB));
        return dialog;
    }

    /**
     * Opens MantenimientoMovilDetail for the same id and name in slide_content_frame; adding to
     * the back stack lets back return to this list.
     */
    private void selectItem() {

        Fragment fragment = new MantenimientoMovilDetail();
        Bundle bundle = new Bundle();
        bundle.putString("movil_id", _movil_id);
        bundle.putString("movil_name", _movil_name);

        fragment.setArguments(bundle);

        _fragmentManager.beginTransaction()
                .replace(R.id.slide_content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

}
