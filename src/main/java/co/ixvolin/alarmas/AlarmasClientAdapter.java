/*
 * Binds AlarmasMovilProperties entries to list_alarmas_movil rows for the vehicle list in
 * AlarmasClientDetail, with the trimmed name, a second line from getMovilNI and an icon-font
 * label. It holds the caller's list without copying, so that fragment's clear-and-refill of its
 * list is exactly what getCount and getView see.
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

public class AlarmasClientAdapter extends BaseAdapter {
    Context mContext;
    private List<AlarmasMovilProperties> alarmaslist = null;
    LayoutInflater inflater;


    public AlarmasClientAdapter(Context context, LayoutInflater _inflater,
                                List<AlarmasMovilProperties> arraylist) {
        mContext = context;
        inflater = _inflater;
        alarmaslist = arraylist;

    }

    public class ViewHolder {
        TextView txtmovil, txtmovilni,imgmovil;

    }

    @Override
    public int getCount() {
        return alarmaslist.size();
    }

    @Override
    public AlarmasMovilProperties getItem(int position) {
        return alarmaslist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the movil id; AlarmasClientDetail reads the movil id from
        // its own list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Unlike AlarmasAdapter, the icon is styled only when a row is first inflated; recycled
        // rows keep it because every row gets the same text and colour.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_alarmas_movil, null);
            holder.txtmovil = (TextView) convertView.findViewById(R.id.txtmovil);
            holder.txtmovilni = (TextView) convertView.findViewById(R.id.txtmovilni);
            holder.imgmovil = (TextView) convertView.findViewById(R.id.imgmovil);
            holder.imgmovil = Utils.getIconFont(mContext,holder.imgmovil);
            holder.imgmovil.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));
            holder.imgmovil.setText("k");
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both colours are read from the "Fnt" preference on every bind, so a changed preference
        // also shows on recycled rows; the value must be hex without '#'.
        holder.txtmovil.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
        holder.txtmovilni.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
        holder.txtmovil.setText(alarmaslist.get(position).getMovilName().trim());
        holder.txtmovilni.setText(alarmaslist.get(position).getMovilNI().trim());

        return convertView;
    }



}
