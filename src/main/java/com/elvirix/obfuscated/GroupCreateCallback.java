/*
 * Handles the reply to creating a group: result 0 goes on to join the named group through PTTCli,
 * results 1 and 2 print why no join happened, and request errors are logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupCreateCallback implements UpdateGroupCallback {

    final PTTCli client;
    final String groupName;

    public GroupCreateCallback(PTTCli client, String groupName) {
        this.client = client;
        this.groupName = groupName;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
    }

    public void onUpdateGroupResponse(int result) {
        // Result codes other than 0, 1 and 2 are ignored without output.
        switch (result) {
            case 0:
                PTTCli.joinGroupFor(client, groupName);
                break;
            case 1:
                PTTCli.consoleOf(client).writeLine("Cant join directly. Group Admin/Owner will be notified.");
                break;
            case 2:
                PTTCli.consoleOf(client).writeLine("Creating group failed. Rejected");
                break;
        }
    }
}
