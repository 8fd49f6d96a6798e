/*
 * Binds a list of alarm records to ListView rows, one row per record in list order. getView
 * inflates a row only when no recycled view is passed in. It caches the row's views in a
 * ViewHolder stored as the view's tag and styles them once, using the TBB and Fnt preference
 * colors. Every call then fills the three value fields from the record at that position. The
 * adapter keeps the list it was given, not a copy.
 */
package co.ixvolin.alarmas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class AlarmasMovilAdapter extends BaseAdapter{
	Context mContext;
	LayoutInflater inflater;
	private List<AlarmasMovilDtlProperties> amdp = null;    
    public AlarmasMovilAdapter(Context context,LayoutInflater inflaterobj,
    		List<AlarmasMovilDtlProperties> reportList) {
        mContext = context;
        inflater = inflaterobj;
        this.amdp = reportList;
    }

    public int getCount() {
    	return amdp.size();
    }
 
    public AlarmasMovilDtlProperties getItem(int position) {
    	return this.amdp.get(position);
    }
 
    /**
     * The position doubles as the id, so an id names a record only while the list keeps its order.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Per-row cache of looked-up views, so a recycled row skips both findViewById and the
     * restyling.
     */
    public class ViewHolder {
        TextView txtae,txtae_val,txtaf,txtaf_val,txtinfo,txtinfo_val;
        LinearLayout llmovillst;
    }
    
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;        
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_alarmas_movil_report, null);
            // Locate the views in list_alarmas_movil_report.xml
            holder.llmovillst = (LinearLayout) view.findViewById(R.id.llmovillst);
        	holder.txtae = (TextView) view.findViewById(R.id.txtae);
        	holder.txtaf = (TextView) view.findViewById(R.id.txtaf);
            holder.txtinfo = (TextView) view.findViewById(R.id.txtinfo);
            holder.txtae_val = (TextView) view.findViewById(R.id.txtae_val);
            holder.txtaf_val = (TextView) view.findViewById(R.id.txtaf_val);
            holder.txtinfo_val = (TextView) view.findViewById(R.id.txtinfo_val);
			holder.txtae = Utils.getFontStyle(mContext, holder.txtae);
			holder.txtaf = Utils.getFontStyle(mContext, holder.txtaf); 
			holder.txtinfo = Utils.getFontStyle(mContext, holder.txtinfo);
			holder.txtae_val = Utils.getFontStyle(mContext, holder.txtae_val);
			holder.txtaf_val = Utils.getFontStyle(mContext, holder.txtaf_val);
			holder.txtinfo_val = Utils.getFontStyle(mContext, holder.txtinfo_val);
			// Preference colors are stored as hex without a leading '#', which is added before
			// parsing. Labels take TBB and values take Fnt. They are read only when a row is first
			// inflated, so a recycled row keeps the colors it was given then.
			holder.llmovillst.setBackgroundColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "TBB")));
			holder.txtae.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "TBB")));
			holder.txtaf.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "TBB")));
			holder.txtinfo.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "TBB")));
			holder.txtae_val.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtaf_val.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtinfo_val.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(mContext, "Fnt")));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
    	// Every 'T' in the stored FHS becomes a space so the text fits the input pattern. The
    	// value is then rewritten from year-first to day-first order, with the time part
    	// unchanged.
    	String fhs = amdp.get(position).getFHS().trim().replace("T", " ");
    	String DATE_FORMAT_I = "yyyy-MM-dd HH:mm:ss";
    	String DATE_FORMAT_O = "dd-MM-yyyy HH:mm:ss";
    	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_I);
    	SimpleDateFormat timeFormat = new SimpleDateFormat(DATE_FORMAT_O);
    	java.util.Date date = null;
    	String fhsval = "";
    	// If parsing fails, the stack trace is printed and fhsval stays empty, so the row shows a
    	// blank time instead of the raw text.
    	try {
    	    date = sdf.parse(fhs);
    	    fhsval = timeFormat.format(date);
    	    
    	}catch (ParseException e) {
    		e.printStackTrace();
    	}

        // NE and Info are shown trimmed, and FHS is the only field that is reformatted.
        holder.txtae_val.setText(amdp.get(position).getNE().trim());
        holder.txtaf_val.setText(fhsval);
        holder.txtinfo_val.setText(amdp.get(position).getInfo().trim());
        
        return view;
    }
}
