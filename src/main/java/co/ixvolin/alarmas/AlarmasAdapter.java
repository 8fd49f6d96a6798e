/*
 * Binds each AlarmasProperties entry to a list_client_alarmas row showing the trimmed client name
 * beside an icon-font label, for the list built in Alarmas.getClientList. It wraps the caller's
 * list without copying, so clearing or refilling that list changes what getCount and getView
 * return.
 */
package co.ixvolin.alarmas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.ConstantData;
import co.ixvolin.includes.Utils;

import java.util.List;

public class AlarmasAdapter extends BaseAdapter {
    Context mContext;
    private List<AlarmasProperties> alarmaslist = null;
    LayoutInflater inflater;


    public AlarmasAdapter(Context context, LayoutInflater _inflater,
                          List<AlarmasProperties> arraylist) {
        mContext = context;
        inflater = _inflater;
        alarmaslist = arraylist;

    }

    public class ViewHolder {
        TextView txtclient, btnplus;
    }

    @Override
    public int getCount() {
        return alarmaslist.size();
    }

    @Override
    public AlarmasProperties getItem(int position) {
        return alarmaslist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; no client id is exposed through it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A row is inflated once and its views cached in a ViewHolder tag; recycled rows reuse
        // that tag and skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_client_alarmas, null);

            holder.txtclient = (TextView) convertView.findViewById(R.id.txtclient);
            holder.btnplus = (TextView) convertView.findViewById(R.id.btnplus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icon style, colour and text are reapplied on every bind, recycled or not.
        holder.btnplus = Utils.getIconFont(mContext, holder.btnplus);
        holder.btnplus.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        holder.btnplus.setText("m");

        // The colour comes from the "Fnt" preference, stored without '#'; an invalid value makes
        // Color.parseColor throw.
        holder.txtclient.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
        holder.txtclient.setText(alarmaslist.get(position).getClientName().trim());


        return convertView;
    }


}
