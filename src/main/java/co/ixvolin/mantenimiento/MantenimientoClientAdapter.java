/*
 * Binds vehicle entries to rows of the vehicle list layout, each showing the trimmed name and NI
 * text in the preference-defined text color beside a fixed icon glyph. Icon setup runs only when a
 * row is first inflated, while the texts and their color are set on every bind. A recycled row
 * therefore keeps its icon and receives the new entry's values.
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

public class MantenimientoClientAdapter extends BaseAdapter{

    Context mContext;
    LayoutInflater inflater;
    /**
     * The caller's list itself; MantenimientoClientDetail clears and refills it before binding a
     * new adapter.
     */
    private List<MantenimientoMovilProperties> manlist = null;

    public MantenimientoClientAdapter(Context context, LayoutInflater _inflater, List<MantenimientoMovilProperties> arraylist) {
        mContext = context;
        inflater = _inflater;
        this.manlist = arraylist;
    }

    @Override
    public int getCount() {
        return manlist.size();
    }

    @Override
    public MantenimientoMovilProperties getItem(int position) {
        return manlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the ID; clicks are resolved by position in the fragment.
        return position;
    }

    public class ViewHolder {
        TextView txtmovil, txtmovilni;
        TextView imgmovil;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_client_movil, null);
            holder.txtmovil = (TextView) view.findViewById(R.id.txtmovil);
            holder.txtmovilni = (TextView) view.findViewById(R.id.txtmovilni);
            holder.imgmovil = (TextView) view.findViewById(R.id.imgmovil);
            // Styled once here; the holder keeps this view, so recycled rows need not repeat it.
            holder.imgmovil = Utils.getIconFont(mContext, holder.imgmovil);
            holder.imgmovil.setText("k");
            holder.imgmovil.setTextColor(Color.parseColor("#" + ConstantData.PG_Icon_Color));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The same preference color is parsed twice per bind, and it must be bare hex digits or
        // Color.parseColor throws.
        holder.txtmovil.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
        holder.txtmovilni.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext, "Fnt")));
        holder.txtmovil.setText(manlist.get(position).getMovilName().trim());
        // Both getMovilName and getMovilNI must be non-null, since trim is called on each.
        holder.txtmovilni.setText(manlist.get(position).getMovilNI().trim());

        return view;
    }
}
