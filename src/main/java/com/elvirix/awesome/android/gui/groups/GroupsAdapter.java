/*
 * Supplies list rows for the groups screen from a vector of group descriptors, each row showing
 * the name with its online member count, the type name and a padlock icon chosen by type. The data
 * starts as the user's own groups and is replaced wholesale, by setData with search results or by
 * setMyGroupData with the user's groups; callers then call notifyDataSetChanged themselves.
 */
package com.elvirix.awesome.android.gui.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvirix.awesome.R;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

/**
 *<p>
 * Adapter connecting a group list to the group view.</p>
 *
 */
public class GroupsAdapter extends BaseAdapter {

	private final String TAG = GroupsAdapter.class.getSimpleName();

	/**
	 * named group flags 
	 */
	private String[] groupTypes = null;
	private Drawable[] groupTypeImages = null;

	GroupListController groupController = null;
	Context context = null;
	Vector<GroupDescriptor> data = new Vector<GroupDescriptor>();

	/**
	 * prepare the adapter with a list of the groups, including the descriptive
	 * icons 
	 */
	public GroupsAdapter(Context context, GroupListController controller) {
		this.context = context;
		this.groupController = controller;
		groupTypes = context.getResources().getStringArray(R.array.mode_array);
		// Indexed by group type like groupTypes: type 0 gets the open padlock, types 1 and 2 the
		// closed one.
		groupTypeImages = new Drawable[] {
				context.getResources().getDrawable(R.drawable.ic_padlock_open),
				context.getResources().getDrawable(R.drawable.ic_padlock_closed),
				context.getResources().getDrawable(R.drawable.ic_padlock_closed) };
		
		Vector myGroups = groupController.getMyGroups();
		for (Object mg : myGroups) {
			data.add(((MyGroup) mg).group);
		}
	}

	/**
	 * Keeps the given vector itself as the row data, not a copy.
	 */
	public void setData(Vector<GroupDescriptor> groupDescriptors) {
		data = groupDescriptors;
	}

	/**
	 * Builds a fresh vector of the descriptors inside the given MyGroup objects; every element
	 * must be a MyGroup or the cast fails.
	 */
	public void setMyGroupData(Vector myGroupDescriptors) {
		data = new Vector<GroupDescriptor>();
		for (Object group : myGroupDescriptors) {
			data.add(((MyGroup) group).group);
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * An out-of-range position is logged and yields null instead of throwing.
	 */
	public Object getItem(int position) {
		 Object o;
	        try{
	            o = data.get(position);
	         }catch (Exception e){
	           Log.i(TAG,"trying to access invalid group data");
	           o = null;
	         }
	        return o;
	}

	/**
	 * The row position serves as the id.
	 */
	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * get the view for the a certain group item
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused and only a missing one is inflated; the group's type
		// indexes both the type names and the icons.
		View v = convertView;
		if (data.get(position) == null) {
			Log.i(TAG,"something smells rotten ");
			v = null;
		}
		else {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.groups_item, null);
			}
			try { 
				((TextView) v.findViewById(R.id.groupItemName)).setText(data.get(position).getGroupName()+" ("+data.get(position).onlineMemberCount+")");
			}
			catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG,"caught "+e);
			}
			((TextView) v.findViewById(R.id.groupStatusfield))
				.setText(groupTypes[data.get(position).type]);
			((ImageView) v.findViewById(R.id.groupStatusIcon))
				.setImageDrawable(groupTypeImages[data.get(position).type]);
		}
		return v;
	}
}
