/*
 * Supplies list rows for clients, each showing a status name, a tinted status icon and the
 * client's alias. The data vector is taken from the service's client list controller at
 * construction and again on every notifyDataSetChanged, so that call both reloads and redraws;
 * setData fills it from search results instead. Without a service the vector starts empty and
 * every row shows green with no status text.
 */
package com.elvirix.awesome.android.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.protocol.PTTStatusColors;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

/**
 * Adapter class for contact list
 */
public
class UserlistAdapter extends BaseAdapter {

	private final String TAG = UserlistAdapter.class.getName();

	/**
	 * Instance of application context
	 */
	private Context mContext;

	/**
	 * Instance of the PTTService
	 */
	private PTTService pttService = null;

	private ClientListController controller = null;

	/**
     * Font size of contact entries
     */
    private final int textSize = 20;

	/**
	 * Client data
	 */
	private Vector<ClientData> data = new Vector();

	/**
	 * Initial constructor
	 *
	 * @param context   Application context
	 * @param service   Instance of PTTService
	 */
	public
	UserlistAdapter(Context context, PTTService service) {
		pttService = service;
		mContext = context;

		if (pttService != null)
		{
			data = pttService.getClientListController().getAllClients();
		}
	}

	/**
	 * Clears and refills the current vector without notifying; a later notifyDataSetChanged with a
	 * service replaces these search results with all clients again.
	 */
	public
	void setData(SearchUserResultDescriptor[] clientDescriptors) {
		data.clear();
		for (SearchUserResultDescriptor descriptor : clientDescriptors) {
			data.add(new ClientData(descriptor.client));
		}
	}

	public
	int getCount() {
		return data.size();
	}

	public
	Object getItem(int position) {
		return data.get(position);
	}

	public
	long getItemId(int position) {
		// Uses the position as the id, so an id refers to whichever client is at that index after
		// a reload.
		return position;
	}

	public
	View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)
				                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A fresh row is inflated on every call, and the convertView passed in is not reused.
		convertView = li.inflate(R.layout.userlist_item, null);

		// Get client from position
		ClientData user = data.get(position);

		// get status view and set status of client
		TextView statusText = (TextView) convertView.findViewById(R.id.statusfield);
		int statusID = user.getStatusId();
		if (pttService != null) {
			// When no descriptor comes back, the else branch below shows empty text and the green
			// color.
			StatusDescriptor status = pttService.getStatusDescriptor(statusID);
			ImageView statusIcon = (ImageView) convertView.findViewById(R.id.statusIcon);
			BitmapDrawable mask = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_mask);
			// mutate gives this drawable its own state, so the color filter set next does not tint
			// other drawables loaded from the same resource.
			BitmapDrawable tintedMask = (BitmapDrawable) mask.mutate();
			if (status != null) {
				statusText.setText(status.name);

				// The same status color is multiplied into both the mask drawable and the image
				// view.
				tintedMask.setColorFilter(PTTStatusColors.getARGBColor(status.iconId), PorterDuff.Mode.MULTIPLY);
				statusIcon.setColorFilter(PTTStatusColors.getARGBColor(status.iconId), PorterDuff.Mode.MULTIPLY);
			} else {
				statusText.setText("");

				tintedMask.setColorFilter(PTTStatusColors.getARGBColor(PTTStatusColors.ICONID_GREEN), PorterDuff.Mode.MULTIPLY);
				statusIcon.setColorFilter(PTTStatusColors.getARGBColor(PTTStatusColors.ICONID_GREEN), PorterDuff.Mode.MULTIPLY);
			}
			statusIcon.setBackgroundColor(Color.TRANSPARENT);
			statusIcon.setImageDrawable(tintedMask);
		} else {
			statusText.setText("");

			ImageView statusIcon = (ImageView) convertView.findViewById(R.id.statusIcon);
			BitmapDrawable mask = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_mask);
			BitmapDrawable tintedMask = (BitmapDrawable) mask.mutate();
			tintedMask.setColorFilter(PTTStatusColors.getARGBColor(PTTStatusColors.ICONID_GREEN), PorterDuff.Mode.MULTIPLY);
			statusIcon.setColorFilter(PTTStatusColors.getARGBColor(PTTStatusColors.ICONID_GREEN), PorterDuff.Mode.MULTIPLY);
			statusIcon.setBackgroundColor(Color.TRANSPARENT);
			statusIcon.setImageDrawable(tintedMask);
		}

		// Set alias of client (client can change his alias)
		TextView username = (TextView) convertView.findViewById(R.id.username);
		username.setText(user.getAlias());
        // Set on each bind because every row is freshly inflated.
        username.setTextSize(textSize);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		if (pttService != null) {

			// Reloading before super makes the list read the controller's current clients when it
			// redraws.
			data = pttService.getClientListController().getAllClients();
		}
		super.notifyDataSetChanged();
	}
}
