/*
 * Handles the reply to a repeated group access request: result 1 is printed as a failure naming
 * the group, any other result prints nothing, and request errors are only logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupAccessCallback implements UpdateMyGroupCallback {

    final PTTCli client;
    final String groupName;

    public GroupAccessCallback(PTTCli client, String groupName) {
        this.client = client;
        this.groupName = groupName;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
    }

    public void onUpdateMyGroupResponse(int result) {
        if (result == 1) {
            PTTCli.consoleOf(client).writeLine("re-requesting group access failed. group: " + groupName);
        }
    }
}
