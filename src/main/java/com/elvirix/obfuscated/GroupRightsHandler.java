package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupRightsCallback;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateGroupMemberCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;

/**
 * Handles /rights username [key value ...]: finds the member in the rights list of the group and
 * prints its rights, or sends the changed flags (operator, moderator, muted); owner hands the group
 * over through a group update with the new owner id.
 */
public class GroupRightsHandler implements GroupRightsCallback, UpdateGroupMemberCallback {

    final PTTCli client;
    final MyGroup group;
    final String[] parts;

    public GroupRightsHandler(PTTCli client, MyGroup group, String[] parts) {
        this.client = client;
        this.group = group;
        this.parts = parts;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
    }

    public void onResult(ClientDescriptor[] clients, GroupRightsDescriptor[] rights) {
        for (int i = 0; (clients != null) && (i < clients.length); i++) {
            if (!parts[1].equalsIgnoreCase(clients[i].username)) {
                continue;
            }
            if (parts.length < 4) {
                PTTCli.consoleOf(client).writeLine("Rights of " + clients[i].username + " in \"" + group.group.getGroupName() + "\": status " + rights[i].getStatus()
                        + ", operator " + rights[i].isOperator() + ", moderator " + rights[i].isModerator() + ", muted " + rights[i].isMuted()
                        + ", owner " + (group.group.getOwnerId() == clients[i].userId));
                return;
            }
            GroupRightsDescriptor changed = new GroupRightsDescriptor();
            for (int k = 2; k + 1 < parts.length; k += 2) {
                boolean value = StringUtils.isTrue(parts[k + 1]);
                if (parts[k].startsWith("op")) {
                    changed.setOperator(value);
                } else if (parts[k].startsWith("mod")) {
                    changed.setModerator(value);
                } else if (parts[k].startsWith("mute")) {
                    changed.setMuted(value);
                } else if ((parts[k].endsWith("wner")) && value) {
                    group.group.setNewOwnerId(clients[i].userId);
                    PTTCli.clientOf(client).getGroupListController().updateGroup(group.group, new GroupUpdateCallback(client, group));
                }
            }
            if (changed.operatorSet() || changed.moderatorSet() || changed.mutedSet()) {
                PTTCli.clientOf(client).getGroupListController().updateGroupMember(new GroupMemberDescriptor(group.group.getGroupId(), clients[i].userId, changed), this);
            }
            return;
        }
        PTTCli.consoleOf(client).writeLine("Error: " + parts[1] + " is no member of group: " + group.group.getGroupName());
    }

    public void onUpdateGroupMemberResponse(int result) {
        if (result == 0) {
            PTTCli.consoleOf(client).writeLine("Changed rights of " + parts[1] + " in group: " + group.group.getGroupName());
        } else {
            PTTCli.consoleOf(client).writeLine("Changing rights of " + parts[1] + " failed");
        }
    }
}
