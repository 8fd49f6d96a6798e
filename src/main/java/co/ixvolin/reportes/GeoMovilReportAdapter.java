/*
 * Binds a list of GeoMovilReportProperty rows to a report list. Each row shows a zone name, entry
 * and exit timestamps, and a duration. The timestamps are read as "yyyy-MM-dd HH:mm:ss" (a "T"
 * separator is accepted) and shown as "dd-MM-yyyy  HH:mm:ss". The duration is built from a seconds
 * string as HH:MM:SS. Row views are inflated once and reused through a ViewHolder kept as the
 * view's tag, so fonts and the "TBB"/"Fnt" preference colours are applied only at inflation, while
 * the texts are set on every call.
 */
package co.ixvolin.reportes;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GeoMovilReportAdapter extends BaseAdapter 
{
	Context mContext;
	Activity _activity;
	/**
	 * Held by reference exactly as passed to the constructor. getCount, getItem and getView all
	 * index into it, so it must be non-null.
	 */
	private List<GeoMovilReportProperty> geozlist = null;
	LayoutInflater inflater;

	public GeoMovilReportAdapter(Context context,Activity parentactivity,LayoutInflater returninflater,List<GeoMovilReportProperty> arraylist) 
	{
		_activity=parentactivity;
		mContext = context;
		inflater=returninflater;
		this.geozlist=arraylist;
	}

	/**
	 * Caches a row's four label views and their matching _val value views, so recycled rows skip
	 * findViewById.
	 */
	public class ViewHolder 
	{
		LinearLayout llmovillst;
		TextView txtng,txtng_val;
		TextView txtentrada,txtentrada_val;
		TextView txtsalida,txtsalida_val;
		TextView txtduracion,txtduracion_val;
	}

	@Override
	public int getCount() 
	{
		return geozlist.size();
	}

	@Override
	public GeoMovilReportProperty getItem(int position) 
	{
		return geozlist.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so it does not follow an item if the list is reordered.
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View view, final ViewGroup parent) 
	{
		final ViewHolder holder;
		
		if (view == null) 
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_geo_movil_report,null);
			
			holder.llmovillst=(LinearLayout)view.findViewById(R.id.llmovillst);
			
			holder.txtng = (TextView) view.findViewById(R.id.txtng);
			holder.txtentrada = (TextView) view.findViewById(R.id.txtentrada);
			holder.txtsalida = (TextView) view.findViewById(R.id.txtsalida);
			holder.txtduracion = (TextView) view.findViewById(R.id.txtduracion);
			
			holder.txtng_val = (TextView) view.findViewById(R.id.txtng_val);
			holder.txtentrada_val = (TextView) view.findViewById(R.id.txtentrada_val);
			holder.txtsalida_val = (TextView) view.findViewById(R.id.txtsalida_val);
			holder.txtduracion_val = (TextView) view.findViewById(R.id.txtduracion_val);
			
			//Fonts
			holder.txtng = Utils.getFontStyle(mContext, holder.txtng);
			holder.txtentrada = Utils.getFontStyle(mContext, holder.txtentrada);
			holder.txtsalida = Utils.getFontStyle(mContext, holder.txtsalida);
			holder.txtduracion = Utils.getFontStyle(mContext, holder.txtduracion);
			
			holder.txtng_val = Utils.getFontStyle(mContext, holder.txtng_val);
			holder.txtentrada_val = Utils.getFontStyle(mContext, holder.txtentrada_val);
			holder.txtsalida_val = Utils.getFontStyle(mContext, holder.txtsalida_val);
			holder.txtduracion_val = Utils.getFontStyle(mContext, holder.txtduracion_val);
			
			//Colors
			holder.llmovillst.setBackgroundColor(Color.parseColor("#"+ Utils.getPreferenceData(_activity, "TBB")));
			holder.txtng.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(_activity, "TBB")));
			holder.txtentrada.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(_activity, "TBB")));
			holder.txtsalida.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(_activity, "TBB")));
			holder.txtduracion.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(_activity, "TBB")));
			
			holder.txtng_val.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtentrada_val.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtsalida_val.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
			holder.txtduracion_val.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(mContext, "Fnt")));
			
			// Storing the holder here is what lets the else branch recover it for a recycled view.
			view.setTag(holder);
		} 
		else
			holder = (ViewHolder) view.getTag(); 
					
		// Replacing "T" turns text like "yyyy-MM-ddTHH:mm:ss" into the shape sdf expects. Both
		// timestamps are trimmed without a null check.
		String inputstrinit=geozlist.get(position).getFHEntrada().trim();
		inputstrinit=inputstrinit.replace("T", " ");
		String inputstrfin=geozlist.get(position).getFHSalida().trim();
		inputstrfin=inputstrfin.replace("T", " ");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
		Date parsed_initdt=null,parsed_findt=null;
		String found_init = "",found_fin="";
		
		// If a timestamp fails to parse, the exception is only printed and that field is shown as
		// an empty string. The other fields are still filled.
		try 
		{
			parsed_initdt = sdf.parse(inputstrinit);
			found_init = format1.format(parsed_initdt);
		} 
		catch (ParseException e) 
		{e.printStackTrace();}
		
		try 
		{
			parsed_findt = sdf.parse(inputstrfin);
			found_fin = format1.format(parsed_findt);
		} 
		catch (ParseException e) 
		{e.printStackTrace();}
		
		holder.txtng_val.setText(geozlist.get(position).getNombreGeozona().trim());
		holder.txtentrada_val.setText(found_init);
		holder.txtsalida_val.setText(found_fin);
		
		 // "###" prints the floored double with no decimals, so 5.0 becomes "5".
		 DecimalFormat customFormat = new DecimalFormat( "###" );
		 
		 String req_segundos = geozlist.get(position).getSegundos();
		 // Null, empty and the literal text "null" all count as zero seconds. Any other
		 // non-numeric text makes Double.valueOf throw NumberFormatException.
		 req_segundos = (req_segundos == null)? "0" : req_segundos;
		 req_segundos = (req_segundos.equals("") || req_segundos.equals("null"))? "0" : req_segundos;
		 
		 Double req_sec = Double.valueOf(req_segundos);
		 
		 // Example: 3725 seconds gives horas 1. The remainder 3725 % 3600 = 125 gives minutos 2
		 // and segundos 5, shown as "01:02:05". Hours do not wrap at 24, so 90000 seconds shows
		 // "25:00:00".
		 double horas = Math.floor(req_sec / 3600);
         double minutos = Math.floor((req_sec % 3600) / 60);
         double segundos = Math.floor((req_sec % 3600) % 60);
         
         //Minutes
         String minutes = "";
         
         // Values below 10 get a leading "0" to keep two digits. Values of 10 or more print as
         // they are, so 100 hours or more prints three hour digits.
         if(minutos < 10)
         {
        	 minutes = "0";
        	 minutes = minutes + customFormat.format(minutos);
         }
         else
        	 minutes = customFormat.format(minutos);
         
       //seconds
         String seconds = "";
         
         if(segundos < 10)
         {
        	 seconds = "0";
        	 seconds = seconds + customFormat.format(segundos);
         }
         else
        	 seconds = customFormat.format(segundos);
         
         
       //Hours
         String hours = "";
         
         if(horas < 10)
         {
        	 hours = "0";
        	 hours = hours + customFormat.format(horas);
         }
         else
        	 hours = customFormat.format(horas);
         
         String str_dur = hours+":"+minutes+":"+seconds;
		
		holder.txtduracion_val.setText(str_dur.trim());
		
		return view;
	}
}
