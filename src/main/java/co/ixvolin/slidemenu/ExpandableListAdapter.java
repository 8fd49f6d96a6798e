/*
 * Feeds a two-level menu list. Group headers come from _listDataHeader, and each header's children
 * come from _listDataChild, looked up by the header string itself. Each header and child string
 * holds a label and an icon glyph separated by "--", split apart when its row is drawn. Rows are
 * inflated fresh on each call and coloured from stored preference values. Expanded groups use a
 * separate set of colours and an indicator drawable whose state follows GROUP_STATE_SETS.
 */
package co.ixvolin.slidemenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixvolin.gpsport.R;
import co.ixvolin.includes.Utils;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<String> _listDataHeader;
	/**
	 * Keyed by the exact header strings in _listDataHeader, including their "--icon" part; a
	 * header with no entry makes get return null, so getChild and getChildrenCount throw.
	 */
	private HashMap<String, List<String>> _listDataChild;

	public ExpandableListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<String>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, in line with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// Each entry is "label--icon"
		final String childText = (String) getChild(groupPosition, childPosition);
		// For "Reports--x", child[0] is "Reports" and child[1] is "x"; a string without "--" gives
		// a one-element array, and child[1] throws ArrayIndexOutOfBoundsException.
		String[] child=childText.split("--");
		String labelname=child[0];
		String icon=child[1];

		LayoutInflater infalInflater = (LayoutInflater) this._context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The passed convertView is ignored and a new row is inflated each time, so no state from
		// a recycled row carries over.
		convertView = infalInflater.inflate(R.layout.slidemenu_list_item,
				null);
				
		TextView txticon=(TextView) convertView.findViewById(R.id.lblchildicon);
		txticon=Utils.getIconFont(_context,txticon);
		// Preference values are hex digits stored without '#'; Color.parseColor throws
		// IllegalArgumentException if the joined string is not a valid colour.
		txticon.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_context,"SBI")));
		txticon.setText(icon);
		
		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblchilditems);
		txtListChild=Utils.getFontStyle(_context,txtListChild);
		txtListChild.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_context,"Fnt")));
		txtListChild.setText(labelname);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		
		// Each header is "label--icon"
		final String headerTitle = (String) getGroup(groupPosition);
		String[] header=headerTitle.split("--");
		final String headname=header[0];
		String headicon=header[1];
		
		LayoutInflater infalInflater = (LayoutInflater) this._context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = infalInflater.inflate(R.layout.slidemenu_list_group,
				null);
		
		/*******************************************Parent Title**************************************************/
		
		TextView parenticon=(TextView) convertView.findViewById(R.id.lblparenticon);
		parenticon=Utils.getIconFont(_context,parenticon);
		parenticon.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_context,"SBI")));
		parenticon.setText(headicon);
		
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblparent);
		lblListHeader=Utils.getFontStyle(_context,lblListHeader);
		lblListHeader.setTextColor(Color.parseColor("#"+Utils.getPreferenceData(_context,"Fnt")));
		lblListHeader.setText(headname);
		
		// Expanded groups override the colours set just above with the alternate preferences;
		// collapsed groups reapply the defaults and also set a background.
		if (isExpanded) 
		{
			convertView.setBackgroundColor(Color.parseColor("#"+Utils.getPreferenceData(_context,"HOV"))); /*Hover Color*/
			lblListHeader.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(_context, "HF")));/*Hover Font*/
			parenticon.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_context, "HI")));/*Hover Icon*/
		} 
		else 
		{
			convertView.setBackgroundColor(Color.parseColor("#"+Utils.getPreferenceData(_context,"SBB")));/*Background*/
			lblListHeader.setTextColor(Color.parseColor("#"+ Utils.getPreferenceData(_context, "Fnt")));/*Font*/
			parenticon.setTextColor(Color.parseColor("#" + Utils.getPreferenceData(_context, "SBI")));/*Icon*/
		}
		/************************************Group Indicator*************************************************/
		
		View v = convertView.findViewById(R.id.explist_indicator);
		
		if (v != null) {
			
			ImageView indicator = ((ImageView) v);
			
			// A group with no children hides the indicator but keeps its space, since an INVISIBLE
			// view still takes part in layout.
			if (getChildrenCount(groupPosition) == 0) 
			{
				indicator.setVisibility(View.INVISIBLE);
			}
			else
			{
				indicator.setVisibility(View.VISIBLE);

				// Maps expanded to 1 and collapsed to 0 in GROUP_STATE_SETS; setting the
				// drawable's state lets a state-list drawable switch its image.
				int stateSetIndex = (isExpanded ? 1 : 0);

				indicator.getDrawable().setState(GROUP_STATE_SETS[stateSetIndex]);
			}
			
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	  /**
	   * The empty set matches a drawable's default state, and the other matches its state_expanded
	   * state.
	   */
	  private static final int[]
		        EMPTY_STATE_SET = {},
		        GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
		  
		      private static final int[][]
		        GROUP_STATE_SETS = {
		          EMPTY_STATE_SET, // 0
		          GROUP_EXPANDED_STATE_SET // 1
		        };
}
