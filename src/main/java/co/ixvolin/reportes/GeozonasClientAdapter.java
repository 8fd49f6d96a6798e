/*
 * Adapts a list of GeozonasMovilProperties. Each row shows the getMovilName and getMovilNI texts
 * beside the icon-font glyph "k". Icon setup and text colours, from ConstantData.PG_Icon_Color and
 * the "Fnt" preference each prefixed with "#", run only when a row is inflated. The holder is then
 * stored as the view tag, so calls for a recycled row only replace the two texts.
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

public class GeozonasClientAdapter extends BaseAdapter
{
	Context mContext;
	/**
	 * Held by reference as passed in. getCount calls size on it, so it must be non-null.
	 */
	private List<GeozonasMovilProperties> geolist = null;
	LayoutInflater inflater;

	public GeozonasClientAdapter(Context context,LayoutInflater returninflater,List<GeozonasMovilProperties> arraylist) 
	{
		mContext = context;
		inflater=returninflater;
		this.geolist=arraylist;
	}

	public class ViewHolder 
	{
		TextView txtmovil,txtmovilni,imgmovil;
	}

	@Override
	public int getCount() 
	{
		return geolist.size();
	}

	@Override
	public GeozonasMovilProperties getItem(int position) 
	{
		return geolist.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) 
	{
		final ViewHolder holder;
		
		if (view == null) 
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_client_movil,null);
			
			holder.txtmovil = (TextView) view.findViewById(R.id.txtmovil);
			holder.txtmovilni = (TextView) view.findViewById(R.id.txtmovilni);
			holder.imgmovil = (TextView) view.findViewById(R.id.imgmovil);
			// Styling is done only at inflation because it is the same for every row.
			holder.imgmovil=Utils.getIconFont(mContext,holder.imgmovil);
			holder.imgmovil.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
			holder.imgmovil.setText("k");
			holder.txtmovil.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtmovilni.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
			view.setTag(holder);
		} 
		else
			holder = (ViewHolder) view.getTag(); 
		
		// Both values are trimmed without a null check, so a null name or NI throws
		// NullPointerException.
		holder.txtmovil.setText(geolist.get(position).getMovilName().trim());
		holder.txtmovilni.setText(geolist.get(position).getMovilNI().trim());
		
		return view;
	}
}
