/*
 * Declares the client's group operations: listing and searching groups, creating, updating and
 * deleting them, handling invitations, join requests, bans and member rights, and switching the
 * active group. Most calls report their outcome to a callback that is passed in. The getters
 * return locally held MyGroup, MyRequest, GroupDescriptor or raw Vector values directly.
 * GroupListListener instances registered with addListener receive change events.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.util.Vector;

public interface GroupListController {
	/**
	 * Returns the groups directly; the declared InterruptedException means the call can wait for
	 * the reply on the calling thread.
	 */
	public GroupDescriptor[] requestGroups() throws IOException, InterruptedException;
	/**
	 * Unlike requestGroups, it returns no array and declares no InterruptedException.
	 */
	public void requestGroupsAsync() throws IOException;

	/**
	 * Returns its result synchronously and takes no callback, unlike searchGroups, whose results
	 * arrive as SearchGroupResultDescriptor arrays in SearchGroupCallback.onResult.
	 */
	public Vector localSearch(String key);

	public void searchGroups(String key, boolean includingInactiveGroups, final SearchGroupCallback callback) ;
	
	/** fetches the Group specified by the parameter from server and notifies callback about that, if the client has access rights to it. 
	 */
	public void requestGroup(int groupId, UpdateMyGroupCallback callback);
	
	public void groupRequest(int groupId, GroupRequestCallback callback);

	public Vector getRequestForCurrentGroup();
	public Vector getRequestsForGroup(int groupId);
	public Vector getRequests();
	public void updateGroup(GroupDescriptor desc, UpdateGroupCallback callback);
	public void deleteGroup(int groupId, UpdateGroupCallback callback);
	public void readGroupRights(int groupId, GroupRightsCallback callback);

	public void switchToNullGroup(SwitchGroupCallback callback);

	public void inviteGroupMember(int groupId, int memberUserId,
			UpdateGroupMemberCallback callback);

	public void rejectGroupInvite(int groupId,
			UpdateMyGroupCallback callback);

	public void acceptGroupInvite(int groupId,
			UpdateMyGroupCallback callback);

	/**
	 * Request operations take the MyRequest itself, which identifies a request by user id and
	 * group id only.
	 */
	public void rejectRequest(MyRequest request,
			UpdateGroupMemberCallback callback);

	public void acceptRequest(MyRequest request,
			UpdateGroupMemberCallback callback);

	public void unbanGroupMember(int groupId, int memberUserId,
			UpdateGroupMemberCallback callback);

	public void banGroupMember(int groupId, int memberUserId,
			UpdateGroupMemberCallback callback);

	public void updateGroupMember(GroupMemberDescriptor member,
			UpdateGroupMemberCallback callback);

	public void ignoreRequest(MyRequest request);

	public void leaveGroup(int groupId, UpdateMyGroupCallback callback);

	public void updateMyGroup(int groupId, int userId, GroupSettingsDescriptor settings, UpdateMyGroupCallback callback);

	public void updateMyGroupSettings(int groupId, GroupSettingsDescriptor settings, UpdateMyGroupCallback callback);

	/**
	 * Registers a new Listener (e.g. to receive events about newly
	 * available/obsolete groups)
	 */
	public void addListener(GroupListListener listener);

	public void createNewGroup(GroupDescriptor desc,
			UpdateGroupCallback callback);

	/**
	 * Counterpart of addListener, taking the same GroupListListener instance.
	 */
	public void removeListner(GroupListListener listener);

	public void switchGroup(int groupId, SwitchGroupCallback callback);

	public Vector getMyGroups();
	
	public MyGroup getCurrentMyGroup();
	
	public MyGroup getMyGroup(String groupName);
	
	public MyGroup getMyGroup(int groupId);
	public MyRequest getRequestForAliasInCurrentGroup(String alias);

	/** returns the group we switched last time
	 */
	public GroupDescriptor getActiveGroup();

}
