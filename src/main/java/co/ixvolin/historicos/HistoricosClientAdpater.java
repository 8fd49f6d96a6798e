/*
 * Supplies a ListView with one row per HistoricosMovilProperties entry, showing the vehicle name
 * and its NI value, each trimmed, beside a fixed icon-font glyph. A row is inflated only when no
 * recycled view is passed; its three text views go into a ViewHolder kept as the view's tag, and
 * the icon is styled once at that point because it is the same for every row.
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

public class HistoricosClientAdpater extends BaseAdapter{
    Context mContext;
    LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy; HistoricosClientDetail clears and refills this same
     * list before handing it to a new adapter.
     */
    private List<HistoricosMovilProperties> hislist = null;

    public HistoricosClientAdpater(Context context, LayoutInflater li,List<HistoricosMovilProperties> histlist) {
        mContext = context;
        inflater = li;
        this.hislist = histlist;
    }

    public class ViewHolder {
        TextView txtmovil;
        TextView txtmovilni;
        TextView imgmovil;
    }

    @Override
    public int getCount() {
        return hislist.size();
    }

    @Override
    public HistoricosMovilProperties getItem(int position) {
        return hislist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id; the vehicle's own id is read through getItem.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final HistoricosClientAdpater.ViewHolder holder;
        if (view == null) {
            holder = new HistoricosClientAdpater.ViewHolder();
            view = inflater.inflate(R.layout.list_client_movil, null);
            holder.txtmovil = view.findViewById(R.id.txtmovil);
            holder.txtmovilni = view.findViewById(R.id.txtmovilni);
            holder.imgmovil = view.findViewById(R.id.imgmovil);
            holder.imgmovil = Utils.getIconFont(mContext,holder.imgmovil);
            holder.imgmovil.setText("k");
            holder.imgmovil.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
            view.setTag(holder);
        } else {
            holder = (HistoricosClientAdpater.ViewHolder) view.getTag();
        }

        // The text colour is reread from the "Fnt" preference on every bind, so a changed
        // preference shows on redraw; the stored value lacks the '#' prefix that Color.parseColor
        // needs.
        holder.txtmovil.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtmovilni.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtmovil.setText(hislist.get(position).getMovilName().trim());
        holder.txtmovilni.setText(hislist.get(position).getMovilNI().trim());
        return view;
    }
}
