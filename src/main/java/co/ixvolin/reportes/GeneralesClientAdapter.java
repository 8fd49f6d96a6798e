/*
 * Binds each GeneralesMovilProperty in the given list to a list_client_movil row showing its
 * trimmed name and NI, reusing rows through a ViewHolder stored in the view's tag.
 */
package co.ixvolin.reportes;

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

public class GeneralesClientAdapter  extends BaseAdapter{
	
	Context mContext;
    LayoutInflater inflater;
    private List<GeneralesMovilProperty> genelist = null;
    
    public GeneralesClientAdapter(Context context,LayoutInflater _inflater,
    		List<GeneralesMovilProperty> generallist) {
    	mContext = context;
	    inflater = _inflater;
	    this.genelist = generallist;
	}

	@Override
	public int getCount() {
		return genelist.size();
	}

	@Override
	public GeneralesMovilProperty getItem(int position) {
		return genelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions; GeneralesClientDetail takes the movil id from its own list
		// instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   final ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_client_movil, null);
			
			holder.txtmovil = (TextView) convertView.findViewById(R.id.txtmovil);
			holder.txtmovilni = (TextView) convertView.findViewById(R.id.txtmovilni);
			holder.imgmovil = (TextView) convertView.findViewById(R.id.imgmovil);
			// Icon and text colors are set only when a row is inflated. Recycled rows keep them,
			// and only the two texts are rebound below.
			holder.imgmovil = Utils.getIconFont(mContext, holder.imgmovil);
			holder.imgmovil.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
			holder.imgmovil.setText("k");
			
			// Both colors come from the "Fnt" preference, which must be bare hex digits since "#"
			// is prepended.
			holder.txtmovil.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext,"Fnt")));
			holder.txtmovilni.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext,"Fnt")));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows follow list order, so position 0 shows the first element GeneralesClientDetail
		// copied from its cursor.
		holder.txtmovil.setText(genelist.get(position).getMovilName().trim());
		holder.txtmovilni.setText(genelist.get(position).getMovilNI().trim());
		
		return convertView;
	}

	public class ViewHolder {
		TextView txtmovil;
		TextView txtmovilni;
		TextView imgmovil;
	}

}
