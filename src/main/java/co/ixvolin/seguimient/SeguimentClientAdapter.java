/*
 * Binds SeguimentMovilProperties entries to rows of the list_client_movil_segi layout, showing
 * each vehicle's name, NI, FhE and Info text beside an icon-font glyph tinted with that vehicle's
 * own color. Rows are recycled through a ViewHolder kept in the view tag. Fixed icon setup happens
 * only when a row is first inflated, while everything that varies by position is set on every
 * bind. The list is held by reference and is the one getMovilList in SeguimentClientDetail fills.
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

public class SeguimentClientAdapter extends BaseAdapter {

    // Declare Variables

    Context mContext;
    LayoutInflater inflater;
    private List<SeguimentMovilProperties> segilist = null;

    public SeguimentClientAdapter(Context context, LayoutInflater inflate,
                                  List<SeguimentMovilProperties> segilist) {
        mContext = context;
        this.inflater = inflate;
        this.segilist = segilist;
    }

    public class ViewHolder {
        /**
         * imgmovil is a TextView, not an image: it shows a glyph from the font applied by
         * Utils.getIconFont.
         */
        TextView txtmovil,txtmovilni,txtmovilfde,txtmovilinfo,imgmovil;
    }

    @Override
    public int getCount() {
        return segilist.size();
    }

    @Override
    public SeguimentMovilProperties getItem(int position) {
        return segilist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_client_movil_segi, null);
            // Locate the TextViews in the row layout
            holder.txtmovil = (TextView) convertView.findViewById(R.id.txtmovil);
            holder.txtmovilni = (TextView) convertView.findViewById(R.id.txtmovilni);
            holder.txtmovilfde = (TextView) convertView.findViewById(R.id.txtmovilfde);
            holder.txtmovilinfo = (TextView) convertView.findViewById(R.id.txtmovilinfo);
            holder.imgmovil = (TextView) convertView.findViewById(R.id.imgmovil);
            // The font and glyph "k" are set only here because a recycled row keeps them; the
            // default icon color set here is overwritten below on each bind.
            holder.imgmovil = Utils.getIconFont(mContext,holder.imgmovil);
            holder.imgmovil.setTextColor(Color.parseColor("#"+ ConstantData.PG_Icon_Color));
            holder.imgmovil.setText("k");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Col is a hex color without the leading '#', for example "FF0000" becomes "#FF0000";
        // Color.parseColor throws IllegalArgumentException if the result is not a valid color
        // string.
        holder.imgmovil.setTextColor(Color.parseColor("#"+ segilist.get(position).getMovilCol().trim()));

        // The "Fnt" preference is read once per TextView, so four reads per bind, and the same hex
        // color is applied to all four.
        holder.txtmovil.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtmovilni.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtmovilfde.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext,"Fnt")));
        holder.txtmovilinfo.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext,"Fnt")));

        holder.txtmovil.setText(segilist.get(position).getMovilName().trim());
        // The NI follows the name with a " - " separator, so an NI of "45" is shown as " - 45".
        holder.txtmovilni.setText(" - " + segilist.get(position).getMovilNI().trim());
        holder.txtmovilfde.setText(segilist.get(position).getMovilFhE().trim());
        holder.txtmovilinfo.setText(segilist.get(position).getMovilInfo().trim());

        return convertView;
    }

}
