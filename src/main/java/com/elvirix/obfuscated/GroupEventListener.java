/*
 * Reports a subset of group events to the console: access requests from other users, cancelled
 * requests and switches of the active group. The other callbacks have empty bodies, so group list
 * updates, invites, group changes and online-user changes print nothing.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

public class GroupEventListener extends GroupListListener {

    final PTTCli client;

    public GroupEventListener(PTTCli client) {
        this.client = client;
    }

    public void onMyGroupsChanged(Vector myGroups) {
    }

    public void onGroupInvite(MyGroup myGroup) {
    }

    public void onGroupOnlineUsersChaged(GroupDescriptor group) {
    }

    public void onGroupListUpdate(GroupDescriptor[] allGroups) {
    }

    public void onGroupChanged(GroupDescriptor changedGroup) {
    }

    public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
        StringBuffer msg = new StringBuffer();
        msg.append("request cancelled from: ").append(request.client.alias);
        msg.append(" for group: ").append(group.group.getGroupName());

        PTTCli.consoleOf(client).writeLine(msg.toString());
    }

    public void onRequestNotification(MyRequest request, MyGroup group) {
        StringBuffer msg = new StringBuffer();
        msg.append("Got request from: ").append(request.client.alias);
        msg.append(" for group: ").append(group.group.getGroupName());

        // Tells the user to answer with the requester's alias after /accept or /reject.
        msg.append("\n - To accept request send /accept ").append(request.client.alias);
        msg.append("\n - To reject request send /reject ").append(request.client.alias);

        PTTCli.consoleOf(client).writeLine(msg.toString());
    }

    public void onActiveGroupSwitched(GroupDescriptor newGroup) {
        // Group id 0 is reported as the NULL group rather than by name; GroupLeaveCallback
        // switches to id 0 to enter it.
        if (newGroup.getGroupId() != 0) {
            PTTCli.consoleOf(client).writeLine("Changed Group: " + newGroup.getGroupName());
        }
        else {
            PTTCli.consoleOf(client).writeLine("You are now in the NULL group.");
        }
    }
}
