/*
 * Handles the reply to switching into a named group; only a refusal is printed, naming the group,
 * and request errors go to the error log.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupJoinCallback implements SwitchGroupCallback {

    final PTTCli client;
    final String groupName;

    public GroupJoinCallback(PTTCli client, String groupName) {
        this.client = client;
        this.groupName = groupName;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
    }

    public void onGroupSwitchResponse(boolean result) {
        if (!result) {
            PTTCli.consoleOf(client).writeLine("Error: cant join group: " + groupName);
        }
    }
}
