/*
 * Binds a list of SeguimientProperties to rows of the list_client_general layout, one row per
 * entry, showing the trimmed client name beside an icon-font glyph. Row views are recycled through
 * a ViewHolder stored as the view tag. The name's text color is read from the "Fnt" preference on
 * every bind.
 */
package co.ixvolin.seguimient;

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

public class SeguimentAdapter extends BaseAdapter {

    // Declare Variables

    Context mContext;
    LayoutInflater inflater;
    /**
     * Held by reference, not copied, and getCount and getView read it directly, so it must be set
     * to a non-null list.
     */
    private List<SeguimientProperties> segilist = null;

    public SeguimentAdapter(Context context, LayoutInflater inflate,
                          List<SeguimientProperties> segilist) {
        mContext = context;
        this.inflater = inflate;
        this.segilist = segilist;
    }

    /**
     * Caches the row's two TextViews so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView txtclient;
        TextView btnplus;
    }

    @Override
    public int getCount() {
        return segilist.size();
    }

    @Override
    public SeguimientProperties getItem(int position) {
        return segilist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_client_general, null);
            // Locate the TextViews in the row layout
            holder.txtclient = (TextView) convertView.findViewById(R.id.txtclient);
            holder.btnplus = (TextView) convertView.findViewById(R.id.btnplus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon font, color and glyph are reapplied on every bind, whether the row is new or
        // recycled.
        holder.btnplus = Utils.getIconFont(mContext,holder.btnplus);
        holder.btnplus.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));
        holder.btnplus.setText("m");

        holder.txtclient.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtclient.setText(segilist.get(position).getClientName().trim());

        return convertView;
    }

}
