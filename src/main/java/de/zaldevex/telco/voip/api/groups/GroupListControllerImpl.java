/*
 * Keeps the user's own groups and pending join requests in step with the server reached through a
 * PTTConnector and with a local object store, and offers group administration as asynchronous
 * requests. The constructor loads the cached groups and requests from the store, then registers
 * packet handlers. Notifications for the own-group list and for join requests replace or patch the
 * two hashtables, rewrite the store and fan out to registered GroupListListener objects. Request
 * methods send a packet and translate the response's result code for a caller-supplied callback,
 * patching the cache on success. Response callbacks that touch the caches lock the same instance
 * as the synchronized methods.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.util.CompareCallback;
import de.zaldevex.telco.util.Sort;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRightsRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRightsResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements GroupListController on top of one PTTConnector; it also implements PTTErrorCodes, so
 * that interface's constants can be used here unqualified.
 */
public class GroupListControllerImpl implements GroupListController, PTTErrorCodes {
    /**
     * Name of the object store holding this controller's data. The four keys below are text
     * parameters on its stored objects: a marker for the groups object, a marker for the requests
     * object, the protocol version tag, and the number of serialized parts.
     */
    private static final String STORE_NAME = "user.mygroups";

    private static final String STORE_KEY_MYGROUPS = "mygroups";

    private static final String STORE_KEY_MYREQUESTS = "myrequests";

    private static final String STORE_KEY_VERSION = "version";

    private static final String STORE_KEY_COUNT = "count";

    final static Log log = LogFactory.getLog(GroupListControllerImpl.class);

    /**
     * Set once by initStore; saveMyGroups and saveMyRequests create their objects in it.
     */
    private ObjectStore store = null;

    /**
     * Stored object currently holding the serialized groups. It is null after a failed read or
     * write, so the next save creates a new object without deleting an old one.
     */
    private StoredObject myStoredGroups = null;

    private StoredObject myStoredRequests = null;

    PTTConnector connector;

    /**
     * Registered GroupListListener objects in registration order; addListener keeps out null and
     * duplicates.
     */
    Vector listeners = new Vector();

    /**
     * Last descriptor pushed by a current-group update packet, and null until the first one
     * arrives. getCurrentMyGroup does not read it but asks the connector for the group id.
     */
    private GroupDescriptor currentGroup = null;

    /**
     * Own groups keyed by Integer group id with MyGroup values; this is the source for getMyGroup,
     * getMyGroups, localSearch and the groups store object.
     */
    Hashtable myGroups = new Hashtable();

    /**
     * Join requests keyed by Long request id with MyRequest values; persisted through
     * saveMyRequests.
     */
    Hashtable myRequests = new Hashtable();

    /**
     * Outer-instance reference that the anonymous callbacks lock, so they use the same monitor as
     * the synchronized methods.
     */
    GroupListControllerImpl instance = this;

    /**
     * Order matters: initStore must pick or create the stored objects before readFromStore loads
     * them into the hashtables. Both run before this class registers any packet handler, so its
     * handlers never see half-loaded caches.
     */
    public GroupListControllerImpl(final PTTConnector connector) {
        this.connector = connector;
        this.connector.setSubscription(16);

        initStore();
        readFromStore();

        // After an account change the cached groups and requests belong to the previous account,
        // so both tables are emptied and both store objects are rewritten with a count of zero.
        this.connector.addConnectorListener(new PTTConnectorListener() {
            @Override
            public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
                synchronized (instance) {
                    myGroups.clear();
                    myRequests.clear();
                    saveMyGroups();
                    saveMyRequests();
                }
            }
        });

        // group list response
        this.connector.addPacketHandler(PTTProtocol.PTT_GROUP_LIST_RESPONSE, new PTTPacketHandler() {
            @Override
            public void processPacket(final PTTPacket packet) throws IOException {
                // Group list responses are not cached; each listener receives the packet's
                // descriptor array.
                for (int i = 0; i < listeners.size(); i++)
                    ((GroupListListener)listeners.elementAt(i)).onGroupListUpdate(((PTTGroupListResponse)packet).descriptors);
            }
        });

        // group changed
        this.connector.addPacketHandler(PTTProtocol.PTT_GROUP_CHANGED, new PTTPacketHandler() {
            @Override
            public void processPacket(final PTTPacket packet) throws IOException {
                // This handler and the three below each cast the packet to the type that its
                // protocol constant names, then hand it to the matching on... method further down.
                onGroupChanged((PTTGroupChanged)packet);
            }
        });

        // my group notification
        this.connector.addPacketHandler(PTTProtocol.PTT_MY_GROUP_NOTIFICATION, new PTTPacketHandler() {
            @Override
            public void processPacket(final PTTPacket packet) throws IOException {
                onMyGroupNotification((PTTMyGroupNotification)packet);
            }
        });

        // group request notification
        this.connector.addPacketHandler(PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION, new PTTPacketHandler() {
            @Override
            public void processPacket(final PTTPacket packet) throws IOException {
                onGroupRequestNotification((PTTGroupRequestNotification)packet);
            }
        });

        // current group update
        this.connector.addPacketHandler(PTTProtocol.PTT_UPDATE_CURRENT_GROUP, new PTTPacketHandler() {
            @Override
            public void processPacket(final PTTPacket packet) throws IOException {
                onUpdateCurrentGroup((PTTUpdateCurrentGroup)packet);
            }
        });
    }

    /**
     * Null and an already registered listener are ignored, so each listener is notified once per
     * event.
     */
    @Override
    synchronized public void addListener(GroupListListener listener) {
        if (listener != null)
            if (!listeners.contains(listener))
                listeners.addElement(listener);
    }

    /**
     * Null and unknown listeners are ignored.
     */
    @Override
    synchronized public void removeListner(GroupListListener listener) {
        if (listener != null)
            if (listeners.contains(listener))
                listeners.removeElement(listener);
    }

    /**
     * The answer does not come back to the caller; it arrives through the group list response
     * handler registered in the constructor and reaches the listeners.
     */
    @Override
    public void requestGroupsAsync() throws IOException {
        connector.sendPacket(new PTTGroupListRequest(connector.getCustomerId()));
    }

    /**
     * Waits for the matching response and returns its descriptors directly; the cast expects the
     * reply to be a group list response.
     */
    @Override
    public GroupDescriptor[] requestGroups() throws IOException, InterruptedException {
        return ((PTTGroupListResponse)connector.sendRequest(new PTTGroupListRequest(connector.getCustomerId()))).descriptors;
    }

    /**
     * Returns the stored descriptor object itself rather than a copy, and null before any
     * current-group update.
     */
    @Override
    public GroupDescriptor getActiveGroup() {
        return currentGroup;
    }

    /**
     * The callback learns only whether the result was 0; any other code, for example 3, is
     * reported as false.
     */
    @Override
    public void switchGroup(final int groupId, final SwitchGroupCallback callback) {
        connector.sendRequest(new PTTGroupSwitchRequest(groupId), new PTTResponseCallback() {
            @Override
            public void onResponseReceived(PTTPacket packet) {
                SimpleResponse response = (SimpleResponse)packet;
                if (callback != null)
                    callback.onGroupSwitchResponse(response.getResult() == 0);
            }

            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }
        });
    }

    /**
     * Sends group id 0 as the target through switchGroup.
     */
    @Override
    public void switchToNullGroup(SwitchGroupCallback callback) {
        switchGroup(0, callback);
    }

    /**
     * Sends update operation 0, while updateGroup sends 1 and deleteGroup 2. On result 0 with a
     * returned group, the server's descriptor is cached under its own id, with rights and settings
     * as a new MyGroup leaves them. The store is not rewritten here.
     */
    @Override
    public void createNewGroup(final GroupDescriptor descriptor, final UpdateGroupCallback callback) {
        connector.sendRequest(new PTTUpdateGroupRequest(0, descriptor), new PTTResponseCallback() {
            @Override
            public void onResponseReceived(PTTPacket packet) {
                synchronized (instance) {
                    PTTUpdateGroupResponse response = (PTTUpdateGroupResponse)packet;

                    if (response.getResult() == 0 && response.getGroup() != null) {
                        MyGroup mygroup = new MyGroup();
                        mygroup.group = response.getGroup();
                        myGroups.put(new Integer(response.getGroup().getGroupId()), mygroup);
                    }
                    // Results 0 and 1 pass through, and every other code collapses to 2: result 7
                    // reaches the callback as 2. updateGroup and deleteGroup use the same mapping.
                    if (callback != null)
                        switch (response.getResult()) {
                        case 0:
                            callback.onUpdateGroupResponse(0);
                            break;
                        case 1:
                            callback.onUpdateGroupResponse(1);
                            break;
                        default:
                            callback.onUpdateGroupResponse(2);
                            break;
                        }
                }
            }

            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }
        });
    }

    /**
     * Unlike creation, results 0 and 1 both count as accepted here when a group comes back.
     */
    @Override
    public void updateGroup(final GroupDescriptor descriptor, final UpdateGroupCallback callback) {
        connector.sendRequest(new PTTUpdateGroupRequest(1, descriptor), new PTTResponseCallback() {
            @Override
            public void onResponseReceived(PTTPacket packet) {
                synchronized (instance) {
                    PTTUpdateGroupResponse response = (PTTUpdateGroupResponse)packet;
                    if ((response.getResult() == 0 || response.getResult() == 1)
                                && response.getGroup() != null) {
                        // The cached entry is found through the id in the response, and only its
                        // descriptor is replaced; its rights and settings stay.
                        MyGroup group = (MyGroup)myGroups.get(new Integer(response.getGroup().getGroupId()));
                        group.group = response.getGroup();
                    }
                    if (callback != null)
                        switch (response.getResult()) {
                        case 0:
                            callback.onUpdateGroupResponse(0);
                            break;
                        case 1:
                            callback.onUpdateGroupResponse(1);
                            break;
                        default:
                            callback.onUpdateGroupResponse(2);
                            break;
                        }
                }
            }

            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }
        });
    }

    /**
     * The request carries only the id, the connector's customer id and an empty name. The cached
     * entry is dropped only on result 0; result 1 leaves it in place.
     */
    @Override
    public void deleteGroup(final int groupId, final UpdateGroupCallback callback) {
        connector.sendRequest(new PTTUpdateGroupRequest(2, new GroupDescriptor(groupId, connector.getCustomerId(), "")),
                new PTTResponseCallback() {
                    @Override
                    public void onResponseReceived(PTTPacket packet) {
                        synchronized (instance) {
                            PTTUpdateGroupResponse response = (PTTUpdateGroupResponse)packet;

                            if (response.getResult() == 0)
                                myGroups.remove(new Integer(groupId));
                            if (callback != null)
                                switch (response.getResult()) {
                                case 0:
                                    callback.onUpdateGroupResponse(0);
                                    break;
                                case 1:
                                    callback.onUpdateGroupResponse(1);
                                    break;
                                default:
                                    callback.onUpdateGroupResponse(2);
                                    break;
                                }
                        }
                    }

                    @Override
                    public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                        if (callback != null)
                            callback.onRequestFailed(errorCode, allowedSpan, message);
                    }
                });
    }

    /**
     * Search results are not cached; the callback gets the response's array as returned.
     */
    @Override
    public void searchGroups(String query, boolean searchInInterests, final SearchGroupCallback callback) {
        PTTSearchGroupRequest request = new PTTSearchGroupRequest(query, searchInInterests);
        connector.sendRequest(request, new PTTResponseCallback() {
            @Override
            public void onResponseReceived(PTTPacket packet) {
                PTTSearchGroupResponse response = (PTTSearchGroupResponse)packet;
                if (callback != null)
                    callback.onResult(response.getResultsArray());
            }

            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }
        });
    }

    /**
     * Fetches one group's descriptor and passes it to the callback; nothing is cached.
     */
    @Override
    public void groupRequest(int groupId, final GroupRequestCallback callback) {
        connector.sendRequest(new PTTGroupRequest(groupId), new PTTResponseCallback() {
            @Override
            public void onResponseReceived(PTTPacket packet) {
                if (callback != null)
                    callback.onGroupResponse(((PTTGroupResponse)packet).getGroup());
            }

            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }
        });
    }

    /**
     * Common path for joining, leaving, answering invites and changing settings. The cache is
     * touched only on result 0 and under the instance lock, and the callback is told after the
     * lock is released. The store is not rewritten here.
     */
    @Override
    public void updateMyGroup(final int groupId, final int status, final GroupSettingsDescriptor settings, final UpdateMyGroupCallback callback) {
        PTTUpdateMyGroupRequest request = new PTTUpdateMyGroupRequest(groupId, status, settings);
        connector.sendRequest(request, new PTTResponseCallback() {
            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }

            @Override
            public void onResponseReceived(PTTPacket packet) {
                SimpleResponse response = (SimpleResponse)packet;
                    switch (response.getResult()) {
                    case 0:
                        synchronized (instance) {
                            // success cache result
                            if (status != PTTUserGroupStatusConstants.GROUP_STATUS_NONE) {
                                // Only a group already in myGroups is updated for a non-zero status.
                                MyGroup mygroup = (MyGroup)myGroups.get(new Integer(groupId));
                                if (mygroup != null) {
                                    // The new MyGroup carries the new settings and a rights copy
                                    // built from the cached rights with only the status replaced.
                                    // update merges it into the cached entry, and listeners hear
                                    // of it only when update returns true.
                                    MyGroup newGroupData = new MyGroup();
                                    newGroupData.settings = new GroupSettingsDescriptor(settings);
                                    newGroupData.rights = new GroupRightsDescriptor(mygroup.rights);
                                    newGroupData.rights.setStatus(status);
                                    if (mygroup.update(newGroupData)) {
                                        log.debug("Updated MyGroup: " + mygroup);
                                        for (int i = 0; i < listeners.size(); i++)
                                            ((GroupListListener)listeners.elementAt(i)).onMyGroupsChanged(getMyGroups());
                                    }
                                }
                            } else {
                                // For status NONE the entry is removed, which does nothing if it
                                // was not cached, and listeners always get the fresh sorted list.
                                myGroups.remove(new Integer(groupId));
                                for (int i = 0; i < listeners.size(); i++)
                                    ((GroupListListener)listeners.elementAt(i)).onMyGroupsChanged(getMyGroups());
                            }
                        }
                        if (callback != null)
                            callback.onUpdateMyGroupResponse(0);
                        break;
                    // Results 1 and 2 are passed on; any other code matches no case, so the
                    // callback is not called at all.
                    case 1:
                        if (callback != null)
                            callback.onUpdateMyGroupResponse(1);
                        break;
                    case 2:
                        if (callback != null)
                            callback.onUpdateMyGroupResponse(2);
                        break;
                    }
            }
        });
    }

    /**
     * requestGroup, acceptGroupInvite, rejectGroupInvite and leaveGroup differ only in the status
     * they send, each with default settings; rejecting and leaving send the same request.
     */
    @Override
    public void requestGroup(int groupId, UpdateMyGroupCallback callback) {
        updateMyGroup(groupId, PTTUserGroupStatusConstants.GROUP_STATUS_REQUESTED, new GroupSettingsDescriptor(), callback);
    }

    @Override
    public void acceptGroupInvite(int groupId, UpdateMyGroupCallback callback) {
        updateMyGroup(groupId, PTTUserGroupStatusConstants.GROUP_STATUS_PARTICIPANT, new GroupSettingsDescriptor(), callback);
    }

    @Override
    public void rejectGroupInvite(int groupId, UpdateMyGroupCallback callback) {
        updateMyGroup(groupId, PTTUserGroupStatusConstants.GROUP_STATUS_NONE, new GroupSettingsDescriptor(), callback);
    }

    @Override
    public void leaveGroup(int groupId, UpdateMyGroupCallback callback) {
        updateMyGroup(groupId, PTTUserGroupStatusConstants.GROUP_STATUS_NONE, new GroupSettingsDescriptor(), callback);
    }

    /**
     * Sends -1 as the status with the caller's settings. Which cache branch runs on success
     * depends on how -1 compares with GROUP_STATUS_NONE in updateMyGroup.
     */
    @Override
    public void updateMyGroupSettings(int groupId, GroupSettingsDescriptor settings, UpdateMyGroupCallback callback) {
        updateMyGroup(groupId, -1, settings, callback);
    }

    /**
     * Result 0 is reported as 0, and every other code, for example 2, reaches the callback as 1.
     */
    @Override
    public void updateGroupMember(GroupMemberDescriptor member, final UpdateGroupMemberCallback callback) {
        PTTUpdateGroupMemberRequest request = new PTTUpdateGroupMemberRequest(member);
        connector.sendRequest(request, new PTTResponseCallback() {
            @Override
            public void onResponseReceived(PTTPacket packet) {
                SimpleResponse response = (SimpleResponse)packet;
                if (callback != null)
                    switch (response.getResult()) {
                    case 0:
                        callback.onUpdateGroupMemberResponse(0);
                        break;
                    default:
                        callback.onUpdateGroupMemberResponse(1);
                    }
            }

            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }
        });
    }

    /**
     * Invite, ban and unban each send a default rights descriptor with only the target status set.
     */
    @Override
    public void inviteGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback) {
        GroupRightsDescriptor grd = new GroupRightsDescriptor();
        grd.setStatus(PTTUserGroupStatusConstants.GROUP_STATUS_INVITED);
        updateGroupMember(new GroupMemberDescriptor(groupId, userId, grd), callback);
    }

    @Override
    public void banGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback) {
        GroupRightsDescriptor grd = new GroupRightsDescriptor();
        grd.setStatus(PTTUserGroupStatusConstants.GROUP_STATUS_BANNED);
        updateGroupMember(new GroupMemberDescriptor(groupId, userId, grd), callback);
    }

    @Override
    public void unbanGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback) {
        GroupRightsDescriptor grd = new GroupRightsDescriptor();
        grd.setStatus(PTTUserGroupStatusConstants.GROUP_STATUS_NONE);
        updateGroupMember(new GroupMemberDescriptor(groupId, userId, grd), callback);
    }

    /**
     * Passes the response's client and rights arrays straight to the callback.
     */
    @Override
    public void readGroupRights(int groupId, final GroupRightsCallback callback) {
        PTTGroupRightsRequest request = new PTTGroupRightsRequest(groupId);
        connector.sendRequest(request, new PTTResponseCallback() {
            @Override
            public void onRequestFailed(int errorCode, int allowedSpan, String message) {
                if (callback != null)
                    callback.onRequestFailed(errorCode, allowedSpan, message);
            }

            @Override
            public void onResponseReceived(PTTPacket packet) {
                PTTGroupRightsResponse response = (PTTGroupRightsResponse)packet;
                if (callback != null)
                    callback.onResult(response.getClients(), response.getRights());
            }
        });
    }

    /**
     * Returns a new MyGroup built from the cached one, so the caller never holds the hashtable's
     * instance; returns null for an unknown id.
     */
    @Override
    synchronized public MyGroup getMyGroup(int groupId) {
        MyGroup mygroup = (MyGroup)myGroups.get(new Integer(groupId));
        if (mygroup != null)
            mygroup = new MyGroup(mygroup);
        return mygroup;
    }

    /**
     * Matches names ignoring case by lowercasing both sides. Hashtable enumeration order is
     * unspecified, so when two groups share a name either may be returned.
     */
    @Override
    synchronized public MyGroup getMyGroup(String groupName) {
        MyGroup res = null;
        Enumeration elems = myGroups.elements();
        while (elems.hasMoreElements()) {
            MyGroup mg = (MyGroup)elems.nextElement();
            if (groupName.toLowerCase().equals(mg.group.getGroupName().toLowerCase())) {
                res = new MyGroup(mg);
                break;
            }
        }
        return res;
    }

    /**
     * Looks up the connector's current group id in the cache rather than reading the currentGroup
     * field.
     */
    @Override
    synchronized public MyGroup getCurrentMyGroup() {
        return getMyGroup(connector.getGroupId());
    }

    /**
     * Builds a copy of every cached group and sorts the copies; the lists sent to listeners are
     * built this way.
     */
    @Override
    synchronized public Vector getMyGroups() {
        Vector result = new Vector();

        Enumeration enumeration = myGroups.elements();
        while (enumeration.hasMoreElements())
            result.addElement(new MyGroup((MyGroup)enumeration.nextElement()));

        sortGroupsByLocalCriteria(result);
        return result;
    }

    /**
     * Prefix match ignoring case. An empty query matches every group, since every string starts
     * with the empty string.
     */
    @Override
    synchronized public Vector localSearch(String queryName) {
        Vector result = new Vector();
        Enumeration enumeration = myGroups.elements();
        while (enumeration.hasMoreElements()) {
            MyGroup mg = (MyGroup)enumeration.nextElement();
            if (mg.group.getGroupName().toLowerCase().startsWith(queryName.toLowerCase()))
                result.addElement(new MyGroup(mg));
        }
        sortGroupsByLocalCriteria(result);
        return result;
    }

    /**
     * The passed request is used only for its id; the group and user ids come from the cached
     * original. An unknown id answers 1 at once without sending anything. Accepting sets the
     * requester's status to participant.
     */
    @Override
    public void acceptRequest(MyRequest groupRequest, final UpdateGroupMemberCallback callback) {
        MyRequest original = (MyRequest)myRequests.get(new Long(groupRequest.getId()));
        if (original == null)
            callback.onUpdateGroupMemberResponse(1);
        else
            updateGroupMember(new GroupMemberDescriptor(original.getGroupId(), original.getUserId(), new GroupRightsDescriptor(PTTUserGroupStatusConstants.GROUP_STATUS_PARTICIPANT)),
                    callback);
    }

    /**
     * Only the local flag changes and nothing is sent. The flag survives later request
     * notifications because onGroupRequestNotification copies it onto requests that are sent
     * again.
     */
    @Override
    public void ignoreRequest(MyRequest groupRequest) {
        MyRequest original = (MyRequest)myRequests.get(new Long(groupRequest.getId()));
        if (original != null) {
            original.ignoredByUser = true;
            saveMyRequests();
        }
    }

    /**
     * Same lookup as acceptRequest, but the requester's status is set to banned.
     */
    @Override
    public void rejectRequest(MyRequest groupRequest, final UpdateGroupMemberCallback callback) {
        MyRequest original = (MyRequest)myRequests.get(new Long(groupRequest.getId()));
        if (original == null)
            callback.onUpdateGroupMemberResponse(1);
        else
            updateGroupMember(new GroupMemberDescriptor(original.getGroupId(), original.getUserId(), new GroupRightsDescriptor(PTTUserGroupStatusConstants.GROUP_STATUS_BANNED)),
                    callback);
    }

    /**
     * Returns copies of every cached request for one group, in Hashtable order.
     */
    @Override
    synchronized public Vector getRequestsForGroup(final int groupId) {
        Vector result = new Vector();
        Enumeration enumeration = myRequests.elements();
        while (enumeration.hasMoreElements()) {
            MyRequest mr = (MyRequest)enumeration.nextElement();
            if (mr.getGroupId() == groupId)
                result.addElement(new MyRequest(mr));
        }
        return result;
    }

    /**
     * Returns the first request in the current group whose client alias matches ignoring case.
     * Returns null when nothing matches or when the current group is not cached.
     */
    @Override
    public MyRequest getRequestForAliasInCurrentGroup(String alias) {
        Vector requests = getRequestForCurrentGroup();
        MyRequest request = null;
        for (int i = 0; i < requests.size(); i++) {
            request = (MyRequest)requests.elementAt(i);
            if (request.client.alias.equalsIgnoreCase(alias))
                return request;
        }

        return null;
    }

    /**
     * Returns an empty vector when the connector's current group is not among the cached groups.
     */
    @Override
    public Vector getRequestForCurrentGroup() {
        MyGroup current = getCurrentMyGroup();
        return current == null ? new Vector() : getRequestsForGroup(current.group.getGroupId());
    }

    /**
     * Returns copies of all cached requests, in no defined order.
     */
    @Override
    synchronized public Vector getRequests() {
        Vector result = new Vector();
        Enumeration enumeration = myRequests.elements();
        int count = 0;
        while (enumeration.hasMoreElements()) {
            result.addElement(new MyRequest((MyRequest)enumeration.nextElement()));
            count++;
        }
        return result;
    }

    /**
     * Not synchronized; replaces the active descriptor and tells every listener about it.
     */
    final void onUpdateCurrentGroup(PTTUpdateCurrentGroup packet) {
        currentGroup = packet.descriptor;
        for (int i = 0; i < listeners.size(); i++)
            ((GroupListListener)listeners.elementAt(i)).onActiveGroupSwitched(currentGroup);
    }

    /**
     * Flag 1 updates the online count and flag 2 carries a full descriptor, and both can be set.
     * Flags 1 and 2 for a cached group store the packet's descriptor with the new count and fire
     * both onGroupOnlineUsersChaged and onGroupChanged. Flag 1 alone for an uncached group logs a
     * warning and returns before the flag-2 block. The store is not rewritten.
     */
    final synchronized void onGroupChanged(PTTGroupChanged packet) {
        // flag 1: online user count changed
        if (packet.hasFlag(1)) {
            GroupDescriptor descr = null;
            // With flag 2 the packet's descriptor is used even for an uncached group; without it
            // the cached descriptor is modified in place.
            if (packet.hasFlag(2))
                descr = packet.getGroupDescriptor();
            else if (myGroups.containsKey(new Integer(packet.getGroupId())))
                descr = ((MyGroup)myGroups.get(new Integer(packet.getGroupId()))).group;

            if (descr != null) {
                // The count is written into the descriptor before it is cached, so both the cached
                // group and the listeners' copies carry it.
                descr.onlineMemberCount = packet.getNoUsersOnline();
                MyGroup group = ((MyGroup)myGroups.get(new Integer(descr.getGroupId())));
                if (group != null)
                    group.group = descr;

                // Listeners get a copy, so they cannot alter the cached descriptor.
                for (int i = 0; i < listeners.size(); i++)
                    ((GroupListListener)listeners.elementAt(i)).onGroupOnlineUsersChaged(new GroupDescriptor(descr));
            } else {
                log.warn("PTTGroupChanged received for unknown group");
                return;
            }
        }

        // flag 2: group descriptor included
        if (packet.hasFlag(2)) {
            // Only cached groups are updated; the flag-2 block ignores a packet for any other
            // group.
            MyGroup group = ((MyGroup)myGroups.get(new Integer(packet.getGroupId())));
            if (group != null && packet.getGroupDescriptor() != null) {
                group.group = packet.getGroupDescriptor();
                for (int i = 0; i < listeners.size(); i++)
                    ((GroupListListener)listeners.elementAt(i)).onGroupChanged(new GroupDescriptor(group.group));
            }
        }
    }

    /**
     * A full update replaces the whole table, while a partial one only adds or overwrites entries
     * by group id and never removes any. Listeners get one onMyGroupsChanged with the sorted list,
     * then one onGroupInvite for each received group whose status is invited. The table is saved
     * last.
     */
    final synchronized void onMyGroupNotification(PTTMyGroupNotification packet) {
        // if not partial update, clear all entries.
        if (packet.isPartialUpdate() == false)
            myGroups.clear();

        // Invites are collected first so that the invite events fire after the list event.
        Vector invites = new Vector();

        // add entries for all received groups
        for (int i = 0; i < packet.getCount(); i++) {
            MyGroup mygroup = new MyGroup(packet.getGroupDescriptor(i), packet.getRightsDescriptor(i), packet.getSettingsDescriptor(i));
            myGroups.put(new Integer(mygroup.group.getGroupId()), mygroup);
            if (mygroup.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_INVITED)
                invites.addElement(mygroup);
        }

        for (int i = 0; i < listeners.size(); i++)
            ((GroupListListener)listeners.elementAt(i)).onMyGroupsChanged(getMyGroups());

        for (int j = 0; j < invites.size(); j++) {
            MyGroup mg = (MyGroup)invites.elementAt(j);
            for (int i = 0; i < listeners.size(); i++)
                ((GroupListListener)listeners.elementAt(i)).onGroupInvite(new MyGroup(mg));
        }

        saveMyGroups();
    }

    final synchronized void onGroupRequestNotification(PTTGroupRequestNotification packet) {
        // Takes a snapshot of the old entries before a possible clear, so ignore flags can be
        // carried over to requests that the server sends again.
        Hashtable oldentries = new Hashtable();
        Enumeration enumeration = myRequests.elements();
        while (enumeration.hasMoreElements()) {
            MyRequest old = (MyRequest)enumeration.nextElement();
            oldentries.put(new Long(old.getId()), old);
        }

        if (packet.isPartialUpdate() == false)
            myRequests.clear();
        // Each request that is sent again becomes a new MyRequest object and would lose
        // ignoredByUser without the copy below.
        for (int i = 0; i < packet.getCount(); i++) {
            MyRequest mr = new MyRequest(packet.getClientDescriptor(i), packet.getMemberDescriptor(i));
            myRequests.put(new Long(mr.getId()), mr);

        }

        // keep the ignore state of requests that were already known
        Enumeration e = oldentries.elements();
        // Example: request 42 was ignored and is in the packet again, so its new entry gets
        // ignoredByUser true and stays silent below. An old request missing from a full update
        // disappears together with its flag.
        while (e.hasMoreElements()) {
            MyRequest mo = (MyRequest)e.nextElement();
            if (myRequests.containsKey(new Long(mo.getId())))
                ((MyRequest)myRequests.get(new Long(mo.getId()))).ignoredByUser = mo.ignoredByUser;
        }
        oldentries.clear();
        // Only requests that are not ignored and still new or cancelled reach listeners. If the request's group
        // is not in myGroups, the request is logged instead of announced.
        enumeration = myRequests.elements();
        while (enumeration.hasMoreElements()) {
            MyRequest mr = (MyRequest)enumeration.nextElement();
            if (!mr.isIgnoredByUser()) {
                if (mr.isNewRequest() || mr.isCancelled()) {
                    // The group is looked up again for each listener, so a missing group logs one
                    // error per listener.
                    for (int i = 0; i < listeners.size(); i++) {
                        GroupListListener listener = ((GroupListListener)listeners.elementAt(i));
                        MyGroup myGroup = getMyGroup(mr.member.getGroupId());
                        if (myGroup != null) {
                            if (mr.isNewRequest())
                                listener.onRequestNotification(mr, myGroup);
                            else if (mr.isCancelled())
                                listener.onRequestNotificationCancelled(mr, myGroup);
                        } else
                            log.error("Got GroupRequestNotification for unknown group.");
                    }
                }
            }
        }
        // Saved even when nothing was announced, so the carried-over ignore flags persist.
        saveMyRequests();
    }

    /**
     * Sorts in three passes: by name, then favourites first, then by compare value. If
     * Sort.mergesortVector keeps equal elements in their order, the result is ordered by compare
     * value, with ties broken by the favourite flag and then by name.
     */
    private void sortGroupsByLocalCriteria(Vector listToSort) {
        Sort.quicksort(listToSort, new CompareCallback() {
            @Override
            public int compare(Object object1, Object object2) {
                MyGroup one = (MyGroup)object1;
                MyGroup two = (MyGroup)object2;
                // String.compareTo is case-sensitive, so uppercase letters sort before lowercase:
                // "Zulu" comes before "alpha".
                return one.group.getGroupName().compareTo(two.group.getGroupName());
            }
        });

        // Defined here but applied in the last pass; getCompareValue is evaluated with the
        // connector's user id on every comparison.
        CompareCallback compareCompareValue = new CompareCallback() {
            @Override
            public int compare(Object object1, Object object2) {
                MyGroup one = (MyGroup)object1;
                MyGroup two = (MyGroup)object2;
                int userId = connector.getUserId();
                return one.getCompareValue(userId) == two.getCompareValue(userId) ? 0 : (one.getCompareValue(userId) > two.getCompareValue(userId) ? 1
                            : (one.getCompareValue(userId) < two.getCompareValue(userId) ? -1 : 0));
            }
        };

        Sort.mergesortVector(listToSort, new CompareCallback() {
            @Override
            public int compare(Object object1, Object object2) {
                MyGroup one = (MyGroup)object1;
                MyGroup two = (MyGroup)object2;
                // Returns -1 when only the first group is a favourite, 1 when only the second is,
                // and 0 otherwise, which moves favourites to the front.
                return one.settings.isFavourite() && two.settings.isFavourite() ? 0
                           : (one.settings.isFavourite() && !two.settings.isFavourite() ? -1
                               : (!one.settings.isFavourite() && two.settings.isFavourite() ? 1 : (!one.settings.isFavourite() && !two.settings.isFavourite() ? 0 : 0)));
            }
        });

        Sort.mergesortVector(listToSort, compareCompareValue);
    }

    /**
     * Scans every stored object. The one with the groups marker and the current version tag
     * becomes the groups object, and one with the requests marker and that tag becomes the
     * requests object. Anything else is deleted, including data tagged with another version.
     */
    private synchronized void initStore() {
        store = connector.getStore(STORE_NAME);
        Enumeration enumeration = store.listAll().elements();
        while (enumeration.hasMoreElements()) {
            StoredObject as = (StoredObject)enumeration.nextElement();
            if (as.hasParam(STORE_KEY_MYGROUPS) && as.hasParam(STORE_KEY_VERSION)
                    && as.getTextValue(STORE_KEY_VERSION).equals(PTTProtocol.VERSION_IMPL.getVersionString()))
                myStoredGroups = as;
            else if (as.hasParam(STORE_KEY_MYREQUESTS) && as.hasParam(STORE_KEY_VERSION)
                        && as.getTextValue(STORE_KEY_VERSION).equals(PTTProtocol.VERSION_IMPL.getVersionString()))
                myStoredRequests = as;
            else
                try {
                    as.deleteObject();
                } catch (IOException ex) {
                    log.warn("cant delete unessecary object from store.");
                }
        }

        // If either object was not found, an empty one is written now, since the tables are still
        // empty at this point. readFromStore and later saves then find a current object.
        if (myStoredGroups == null)
            saveMyGroups();
        if (myStoredRequests == null)
            saveMyRequests();
    }

    /**
     * Part i holds the i-th serialized entry, and the count parameter says how many parts to read.
     * A missing part means count and parts disagree, so everything read so far is dropped and an
     * empty object is rewritten. An IOException keeps the entries already loaded but drops the
     * object reference.
     */
    private synchronized void readFromStore() {
        if (myStoredGroups != null) {
            try {
                int count = Integer.parseInt(myStoredGroups.getTextValue(STORE_KEY_COUNT));
                for (int i = 0; i < count; i++) {
                    InputStream is = myStoredGroups.getPart(i);
                    if (is != null) {
                        try {
                            MyGroup mygroup = new MyGroup(is);
                            myGroups.put(new Integer(mygroup.group.getGroupId()), mygroup);
                        } finally {
                            is.close();
                        }
                    } else {
                        log.warn("Inconsitent MyGroup data read from store. resetting.");
                        myGroups.clear();
                        myStoredGroups = null;
                        saveMyGroups();
                        break;
                    }
                }
            } catch (IOException e) {
                log.warn("cant read GroupListController storage.");
                myStoredGroups = null;
            }
        }

        // Requests follow the same rules, keyed by their Long id.
        if (myStoredRequests != null) {
            try {
                int count = Integer.parseInt(myStoredRequests.getTextValue(STORE_KEY_COUNT));
                for (int i = 0; i < count; i++) {
                    InputStream is = myStoredRequests.getPart(i);
                    if (is != null) {
                        try {
                            MyRequest request = new MyRequest(is);
                            myRequests.put(new Long(request.getId()), request);
                        } finally {
                            is.close();
                        }
                    } else {
                        log.warn("Inconsitent MyRequest data read from store. resetting.");
                        myRequests.clear();
                        myStoredRequests = null;
                        saveMyRequests();
                        break;
                    }
                }
            } catch (IOException e) {
                log.warn("cant read GroupListController storage.");
                myStoredRequests = null;
            }
        }
    }

    /**
     * Rewrites the groups object from scratch: delete the old object, create one with count,
     * marker and version tags, add one part per group numbered from 0 in enumeration order, then
     * call saveObject. readFromStore relies on the count matching the part numbers. Any failure is
     * logged and clears the reference, so the cache stays unpersisted until the next save.
     */
    synchronized void saveMyGroups() {
        if (myStoredGroups != null) {
            try {
                myStoredGroups.deleteObject();
                myStoredGroups = null;
            } catch (IOException e) {
                log.warn("cant delete MyGroups stored object. IOException");
                // The reference is dropped even when deletion fails, so a new object is always
                // created below.
                myStoredGroups = null;
            }
        }

        myStoredGroups = store.newObject();
        myStoredGroups.setTextValue(STORE_KEY_COUNT, "" + myGroups.size());
        myStoredGroups.setTextValue(STORE_KEY_MYGROUPS, "true");
        // initStore keeps this object on the next start only if this tag still equals the running
        // protocol version.
        myStoredGroups.setTextValue(STORE_KEY_VERSION, PTTProtocol.VERSION_IMPL.getVersionString());

        try {
            int i = 0;
            Enumeration enumeration = myGroups.elements();
            while (enumeration.hasMoreElements()) {
                MyGroup group = (MyGroup)enumeration.nextElement();
                OutputStream newPart = myStoredGroups.addPart(i);
                group.serializeTo(newPart);
                // Each part stream is closed before the next part is added.
                newPart.close();
                i++;
            }
            myStoredGroups.saveObject();
        } catch (Throwable e) {
            log.warn("save groups", e);
            myStoredGroups = null;
        }
    }

    /**
     * Uses the same scheme as saveMyGroups, applied to the request table.
     */
    synchronized void saveMyRequests() {
        if (myStoredRequests != null) {
            try {
                myStoredRequests.deleteObject();
                myStoredRequests = null;
            } catch (IOException e) {
                log.warn("cant delete MyRequests stored object. IOException");
                myStoredRequests = null;
            }
        }

        myStoredRequests = store.newObject();
        myStoredRequests.setTextValue(STORE_KEY_COUNT, "" + myRequests.size());
        myStoredRequests.setTextValue(STORE_KEY_MYREQUESTS, "true");
        myStoredRequests.setTextValue(STORE_KEY_VERSION, PTTProtocol.VERSION_IMPL.getVersionString());
        try {
            int i = 0;
            Enumeration enumeration = myRequests.elements();
            while (enumeration.hasMoreElements()) {
                MyRequest request = (MyRequest)enumeration.nextElement();
                OutputStream newPart = myStoredRequests.addPart(i);
                request.serializeTo(newPart);
                newPart.close();
                i++;
            }
            myStoredRequests.saveObject();
        } catch (Throwable e) {
            log.warn("save requests", e);
            myStoredRequests = null;
        }
    }
}
