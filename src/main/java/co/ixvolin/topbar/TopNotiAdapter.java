/*
 * Shows a list of TopNotiProperties items as rows of the list_top_noti layout. getView inflates a
 * row only when no recycled view is passed in. It keeps that row's text views in a ViewHolder
 * stored as the row's tag, and sets their fonts and colors then, from the "TBB" and "Fnt"
 * preferences. On every call it fills the value views from the item at the given position, turning
 * the FHS timestamp into day-first order. The adapter keeps the same list object it was given, so
 * getCount, getItem and getView all read that list.
 */
package co.ixvolin.topbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TopNotiAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater inflater;
    /**
     * Holds the exact list passed to the constructor, so later changes to that list are seen by
     * every method here.
     */
    private List<TopNotiProperties> notip = null;

    public TopNotiAdapter(Context context, LayoutInflater inflater, List<TopNotiProperties> topNotiProperties) {
        mContext = context;
        this.inflater = inflater;
        this.notip = topNotiProperties;
    }//end constructor

    @Override
    public int getCount() {
        return notip.size();
    }

    @Override
    public TopNotiProperties getItem(int i) {
        return notip.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so an id follows the slot and not the item when the
        // list changes.
        return i;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        String parsedDate = null;
        // Fonts and colors are set only when a row is first inflated. A recycled row keeps the
        // colors it got then, so a change to "TBB" or "Fnt" shows only on newly inflated rows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_top_noti, null);
            //labels
            holder.llmovillst = (LinearLayout) convertView.findViewById(R.id.llmovillst);
            holder.txtae = (TextView) convertView.findViewById(R.id.txtae);
            holder.txtaf = (TextView) convertView.findViewById(R.id.txtaf);
            holder.txtcliente = (TextView) convertView.findViewById(R.id.txtcliente);
            holder.txtpl = (TextView) convertView.findViewById(R.id.txtpl);
            holder.txtinfo = (TextView) convertView.findViewById(R.id.txtinfo);
			//values
            holder.txtae_val = (TextView) convertView.findViewById(R.id.txtae_val);
            holder.txtaf_val = (TextView) convertView.findViewById(R.id.txtaf_val);
            holder.txtcliente_val = (TextView) convertView.findViewById(R.id.txtcliente_val);
            holder.txtpl_val = (TextView) convertView.findViewById(R.id.txtpl_val);
            holder.txtinfo_val = (TextView) convertView.findViewById(R.id.txtinfo_val);


            //font styles labels
            holder.txtae = Utils.getFontStyle(mContext, holder.txtae);
            holder.txtaf = Utils.getFontStyle(mContext, holder.txtaf);
            holder.txtcliente = Utils.getFontStyle(mContext, holder.txtcliente);
			holder.txtpl = Utils.getFontStyle(mContext, holder.txtpl);
			holder.txtinfo = Utils.getFontStyle(mContext, holder.txtinfo);
            //font styles values
            holder.txtae_val = Utils.getFontStyle(mContext, holder.txtae_val);
            holder.txtaf_val = Utils.getFontStyle(mContext, holder.txtaf_val);
            holder.txtcliente_val = Utils.getFontStyle(mContext, holder.txtcliente_val);
            holder.txtpl_val = Utils.getFontStyle(mContext, holder.txtpl_val);
            holder.txtinfo_val = Utils.getFontStyle(mContext, holder.txtinfo_val);
            //background label color
            holder.llmovillst.setBackgroundColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "TBB")));
            //label text color
            holder.txtae.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "TBB")));
			holder.txtaf.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "TBB")));
            holder.txtcliente.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "TBB")));
            holder.txtpl.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "TBB")));
			holder.txtinfo.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "TBB")));

			//value text color
            holder.txtae_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtaf_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
            holder.txtcliente_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
            holder.txtpl_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtinfo_val.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
            // Storing the holder lets the else branch reuse these views without calling
            // findViewById again.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // CONVERTIR A FORMATO DE FECHAS
		//2014-11-30 19:00:00
		//poniendo el espacio en lugar de la t
		String inputPattern = "yyyy-MM-dd HH:mm:ss";
		// Each T becomes a space, so a value written as yyyy-MM-ddTHH:mm:ss matches inputPattern.
		// FHS must not be null, because trim is called on it.
		parsedDate = notip.get(position).getFHS().trim().replace("T", " ");
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		String outputPattern = "dd-MM-yyyy HH:mm:ss";
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
		Date date = null;
		String str = "";
		try {
			date = inputFormat.parse(parsedDate);
			// Only the order of the date part changes: yyyy-MM-dd HH:mm:ss comes out as dd-MM-yyyy
			// HH:mm:ss, with the time kept as is.
			str = outputFormat.format(date);
			parsedDate = str;
		} catch (ParseException e1) {
			e1.printStackTrace();
			// If FHS cannot be parsed, the date view is left blank instead of showing the raw
			// text.
			parsedDate = "";
		}
        // Values are set on every call, recycled row or not, so a reused row never keeps the
        // previous item's text. Clnt, PL, NE and Info must be non-null, because each is trimmed.
        holder.txtcliente_val.setText(notip.get(position).getClnt().trim());
        holder.txtpl_val.setText(notip.get(position).getPL().trim());
		holder.txtae_val.setText(notip.get(position).getNE().trim());
		holder.txtaf_val.setText(parsedDate);
		holder.txtinfo_val.setText(notip.get(position).getInfo().trim());

        return convertView;
    }

    /**
     * Caches one row's label and value views; the row carries it as its tag.
     */
    public class ViewHolder {

        LinearLayout llmovillst;

        TextView txtae;
        TextView txtaf;
        TextView txtcliente;
        TextView txtpl;
        TextView txtinfo;
 
        TextView txtae_val;
        TextView txtaf_val;
        TextView txtcliente_val;
        TextView txtpl_val;
        TextView txtinfo_val;

    }

}//end adapter
