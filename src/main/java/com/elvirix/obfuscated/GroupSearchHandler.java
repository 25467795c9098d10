/*
 * Resolves a group by name from search results and acts on it: a public match is joined, a private
 * match gets an access request, and no match leads to creating the group. Replies to the join and
 * the request go to GroupSearchJoinCallback and GroupSearchRequestCallback, which read this
 * handler's client and group name.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;

public class GroupSearchHandler implements SearchGroupCallback {

    final PTTCli client;
    final String groupName;

    public GroupSearchHandler(PTTCli client, String groupName) {
        this.client = client;
        this.groupName = groupName;
    }

    public void onRequestFailed(int type, int errCode, String errString) {
        PTTCli.log.error("request failed (" + errCode + "):" + errString);
    }

    public void onResult(SearchGroupResultDescriptor[] result) {
        boolean exists = false;

        for (SearchGroupResultDescriptor descriptor : result) {
            // Names are compared ignoring case, and only the first match is used because of the
            // break below.
            if (groupName.equalsIgnoreCase(descriptor.group.getGroupName())) {
                exists = true;
                // type 0: public group, type 1: private group
                if (descriptor.group.getType() == 0) {
                    PTTCli.clientOf(client).getGroupListController().switchGroup(descriptor.group.getGroupId(), new GroupSearchJoinCallback(this));
                }
                // A match of any type other than 0 or 1 counts as found but is neither joined nor
                // requested.
                if (descriptor.group.getType() == 1) {
                    PTTCli.consoleOf(client).writeLine("Info: Private group. sending access request to admins.");
                    PTTCli.clientOf(client).getGroupListController().requestGroup(descriptor.group.getGroupId(), new GroupSearchRequestCallback(this));
                }
                break;
            }
        }

        // An empty result array also ends here, so the group is created.
        if (!exists) {
            PTTCli.createGroupFor(client, groupName);
        }
    }
}
