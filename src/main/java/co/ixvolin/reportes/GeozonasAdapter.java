/*
 * Adapts the client list shown by Geozonas. Each row shows a client name coloured from the "Fnt"
 * preference next to the icon-font glyph "m" in ConstantData.PG_Icon_Color. Rows are recycled
 * through a ViewHolder kept in the view tag.
 */
package co.ixvolin.reportes;

import android.app.Activity;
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

public class GeozonasAdapter extends BaseAdapter
{
	Context mContext;
	Activity _activity;
	/**
	 * Shared by reference with the list Geozonas refills on each search.
	 */
	private List<GeozonasProperties> geozlist = null;
	LayoutInflater inflater;

	public GeozonasAdapter(Context context,Activity parentactivity,LayoutInflater returninflater,List<GeozonasProperties> arraylist) 
	{
		_activity=parentactivity;
		mContext = context;
		inflater=returninflater;
		this.geozlist=arraylist;
	}

	public class ViewHolder 
	{
		TextView txtclient,btnplus;
	}

	@Override
	public int getCount() 
	{
		return geozlist.size();
	}

	@Override
	public GeozonasProperties getItem(int position) 
	{
		return geozlist.get(position);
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
			view = inflater.inflate(R.layout.list_client_report,null);
			
			holder.txtclient = (TextView) view.findViewById(R.id.txtclient);
			holder.btnplus = (TextView) view.findViewById(R.id.btnplus);
			
			view.setTag(holder);
		} 
		else
			holder = (ViewHolder) view.getTag(); 
		
		// Unlike the other adapters, the icon font, colours and text are applied on every call,
		// recycled rows included. A changed "Fnt" preference therefore shows once a row is
		// redrawn.
		holder.btnplus=Utils.getIconFont(mContext,holder.btnplus);
		holder.btnplus.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
		holder.btnplus.setText("m");
		            
		holder.txtclient.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
		// The name is trimmed without a null check, so a null client name throws
		// NullPointerException.
		holder.txtclient.setText(geozlist.get(position).getClientName().trim());
		
		return view;
	}
}
