/*
 * Supplies a ListView with one row per HistoricosProperties entry, showing the client's trimmed
 * name beside an icon-font glyph. Rows are recycled: a new row is inflated only when the list
 * passes no old view, and its two text views are kept in a ViewHolder stored as that view's tag.
 */
package co.ixvolin.historicos;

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

public class HistoricosAdapter extends BaseAdapter{
    Context mContext;
    LayoutInflater inflater;
    /**
     * Held by reference, not copied; getCount, getItem and getView read it on each call, so the
     * caller's changes show once the list is redrawn.
     */
    private List<HistoricosProperties> histlist = null;

    public HistoricosAdapter(Context context, LayoutInflater li,List<HistoricosProperties> histlist) {
        mContext = context;
        inflater = li;
        this.histlist = histlist;
    }

    public class ViewHolder {
        TextView txtclient;
        TextView btnplus;
    }

    @Override
    public int getCount() {
        return histlist.size();
    }

    @Override
    public HistoricosProperties getItem(int position) {
        return histlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final HistoricosAdapter.ViewHolder holder;
        if (view == null) {
            holder = new HistoricosAdapter.ViewHolder();
            view = inflater.inflate(R.layout.list_client_general, null);
            holder.txtclient = (TextView) view.findViewById(R.id.txtclient);
            holder.btnplus = (TextView) view.findViewById(R.id.btnplus);
            view.setTag(holder);
        } else {
            holder = (HistoricosAdapter.ViewHolder) view.getTag();
        }
        // Styling runs on every bind, recycled rows included; the colours are hex strings kept
        // without the leading '#', which Color.parseColor needs, and a malformed one throws
        // IllegalArgumentException.
        holder.btnplus = Utils.getIconFont(mContext,holder.btnplus);
        holder.btnplus.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
        holder.btnplus.setText("m");

        holder.txtclient.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtclient.setText(histlist.get(position).getClientName().trim());

        return view;
    }
}
