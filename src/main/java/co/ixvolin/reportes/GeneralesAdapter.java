/*
 * Binds each GeneralesProperties in the list given to the constructor to a list_client_report row
 * showing the trimmed client name and a styled icon view. Rows are reused through a ViewHolder
 * kept in the view's tag.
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

public class GeneralesAdapter  extends BaseAdapter {
	Context mContext;
    LayoutInflater inflater;
    private List<GeneralesProperties> genelist = null;
    
    Activity _activity;
    
    public GeneralesAdapter(Context context,Activity activity,LayoutInflater _inflater,
    		List<GeneralesProperties> generallist) {
    	_activity = activity;
    	mContext = context;
	    inflater = _inflater;
	    // Keeps the caller's list reference; Generales builds a new adapter after each reload
	    // rather than notifying this one.
	    this.genelist = generallist;
	}

	@Override
	public int getCount() {
		return genelist.size();
	}

	@Override
	public GeneralesProperties getItem(int position) {
		return genelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position; Generales reads the client id from its own list when a
		// row is clicked.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   final ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_client_report, null);
			
			holder.txtclient = (TextView) convertView.findViewById(R.id.txtclient);
			holder.btnplus = (TextView) convertView.findViewById(R.id.btnplus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Icon styling is reapplied on every bind, so recycled rows look the same as freshly
		// inflated ones.
		holder.btnplus = Utils.getIconFont(mContext, holder.btnplus);
		holder.btnplus.setTextColor(Color.parseColor("#"+ConstantData.PG_Icon_Color));
		holder.btnplus.setText("m");
		// The "Fnt" preference must hold bare hex digits, because "#" is prepended before
		// Color.parseColor.
		holder.txtclient.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(mContext,"Fnt")));
		holder.txtclient.setText(genelist.get(position).getClientName().trim());
		return convertView;
	}

	public class ViewHolder {
		TextView txtclient;
		TextView btnplus;
		 
	}

}
