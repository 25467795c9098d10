/*
 * List adapter for user rows, holding either server search results or the locally stored
 * favourites, each wrapped as ClientData. Each setData replaces the whole contents; the caller
 * then calls notifyDataSetChanged. getView inflates a new row for every call and swaps the stored
 * entry for the live one from the client list controller when that exists. It then fills in the
 * status text, a status icon tinted by colour, and the alias.
 */
package com.elvirix.awesome.android.gui.contacts;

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
import de.zaldevex.telco.voip.protocol.PTTStatusColors;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.ArrayList;
import java.util.Vector;

public class ContactAdapter extends BaseAdapter {
	private Vector<ClientData> data = new Vector<ClientData>();
	private PTTService pttService = null;
	private Context mContext = null;

	public ContactAdapter(Context context, PTTService pttService) {
		this.mContext = context;
		this.pttService = pttService;
	}

	/**
	 * Entries that appear in search results are wrapped from their client descriptor; any previous
	 * contents are discarded first.
	 */
	public void setData(SearchUserResultDescriptor[] clients) {
		data.clear();
		for (SearchUserResultDescriptor client : clients) {
			data.add(new ClientData(client.client));
		}
	}

	public void setData(ArrayList<ClientDescriptor> dbList) {
		data.clear();
		for (ClientDescriptor dbContent : dbList) {
			data.add(new ClientData(dbContent));
		}
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The row id is simply the position, so ids are not stable across setData calls.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored, so every call inflates a fresh row.
		View result = ((LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.userlist_item, null);

		ClientData user = data.get(position);
		// Prefer the current entry from the client list; users not contained
		// there yield null and keep the stored entry
		int userId = user.getUserId();
		ClientData cdata = pttService.getClientListController().getClientData(
				userId);
		if (cdata != null)
			user = cdata;

		// Set status description
		TextView statusfield = (TextView) result.findViewById(R.id.statusfield);
		int statusID = user.getStatusId();
		StatusDescriptor sd = pttService.getStatusDescriptor(statusID);
		// The status name is shown only for users found in the live client list; stored-only
		// entries get an empty status text even if their status id resolves.
		if (sd != null && cdata != null) {
			statusfield.setText(sd.name);
		} else {
			statusfield.setText("");
		}

		// Set status icon
		ImageView statusButton = (ImageView) result
				.findViewById(R.id.statusIcon);

		BitmapDrawable sIcon = (BitmapDrawable) mContext.getResources()
				.getDrawable(R.drawable.icon_mask);
		// mutate gives this row its own drawable state, so the tint applied below does not leak
		// into other uses of icon_mask.
		BitmapDrawable cIcon = (BitmapDrawable) sIcon.mutate();
		// Without a status descriptor the icon stays untinted.
		if (sd != null) {
			cIcon.setColorFilter(PTTStatusColors.getARGBColor(sd.iconId),
					PorterDuff.Mode.MULTIPLY);
			statusButton.setColorFilter(PTTStatusColors.getARGBColor(sd.iconId),
					PorterDuff.Mode.MULTIPLY);
		}
		statusButton.setBackgroundColor(Color.TRANSPARENT);
		statusButton.setImageDrawable(cIcon);

		// Set Username
		TextView user_name_field = (TextView) result
				.findViewById(R.id.username);
		user_name_field.setTextSize(20); // TODO add to ressources
		user_name_field.setText(user.getAlias());
		return result;
	}
}
