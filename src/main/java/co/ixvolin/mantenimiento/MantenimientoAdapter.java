/*
 * Turns each client entry into a row of the client list layout, showing its trimmed name in the
 * preference-defined text color next to a fixed icon glyph; rows are recycled through a ViewHolder
 * kept in the view tag.
 */
package co.ixvolin.mantenimiento;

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

public class MantenimientoAdapter extends BaseAdapter{

    Context mContext;
    LayoutInflater inflater;
    /**
     * Holds the caller's list itself, not a copy, so the fragment's refills of that list are what
     * getCount and getView read.
     */
    private List<MantenimientoProperties> mantlist = null;

    public MantenimientoAdapter(Context context, LayoutInflater _inflater, List<MantenimientoProperties> arraylist) {
        mContext = context;
        inflater = _inflater;
        this.mantlist = arraylist;
    }

    @Override
    public int getCount() {
        return mantlist.size();
    }

    @Override
    public MantenimientoProperties getItem(int position) {
        return mantlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID; the fragment's click handler indexes its list by
        // position anyway.
        return position;
    }

    public class ViewHolder {
        TextView txtclient, btnplus;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            // Inflated without a parent; the holder is stored in the tag so that recycled rows
            // skip the findViewById lookups.
            view = inflater.inflate(R.layout.list_client_general, null);
            holder.txtclient = (TextView) view.findViewById(R.id.txtclient);
            holder.btnplus = (TextView) view.findViewById(R.id.btnplus);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Icon styling is applied on every bind, recycled rows included.
        holder.btnplus = Utils.getIconFont(mContext, holder.btnplus);
        holder.btnplus.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
        holder.btnplus.setText("m");

        // The stored preference must be bare hex digits for Color.parseColor, and the client name
        // must be non-null because trim is called on it.
        holder.txtclient.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
        holder.txtclient.setText(mantlist.get(position).getClientName().trim());
        return view;
    }
}
