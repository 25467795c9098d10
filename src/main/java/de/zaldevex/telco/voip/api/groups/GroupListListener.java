/*
 * Abstract base for receiving group-list events: every handler has an empty body, so subclasses
 * override only the events they need and register the instance through
 * GroupListController.addListener.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

public abstract class GroupListListener {
	public void onGroupListUpdate(GroupDescriptor[] groups) {
		
	}
	public void onActiveGroupSwitched(GroupDescriptor group) {
	}
	public void onGroupChanged(GroupDescriptor group) {
	}
	public void onGroupOnlineUsersChaged(GroupDescriptor group) {
	}
	public void onMyGroupsChanged(Vector myGroups) {
	}
	public void onGroupInvite(MyGroup myGroup) {
	}
	public void onRequestNotification(MyRequest request,
			MyGroup myGroup) {
	}
	public void onRequestNotificationCancelled(MyRequest request,
			MyGroup myGroup) {
	}

}
