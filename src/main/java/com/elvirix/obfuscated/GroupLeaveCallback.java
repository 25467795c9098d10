/*
 * Handles the reply to leaving a group: result 1 prints an error, any other result prints the left
 * group's name and, when asked for, moves the user into the NULL group.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

public class GroupLeaveCallback implements UpdateMyGroupCallback {

    final PTTCli client;
    final MyGroup group;
    final boolean joinNullGroup;

    public GroupLeaveCallback(PTTCli client, MyGroup group, boolean joinNullGroup) {
        this.client = client;
        this.group = group;
        this.joinNullGroup = joinNullGroup;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
    }

    public void onUpdateMyGroupResponse(int result) {
        if (result == 1) {
            // Prints the MyGroup object itself, so the text depends on its toString.
            PTTCli.consoleOf(client).writeLine("Error: cant leave group (code: " + result + "): " + group);
        } else {
            PTTCli.consoleOf(client).writeLine("Left group: " + group.group.getGroupName());

            // The switch is sent only while connected; a failed send is logged and not retried.
            if (joinNullGroup && PTTCli.clientOf(client).isConnected()) {
                try {
                    // Group id 0 is the NULL group, the same id GroupEventListener treats that
                    // way.
                    PTTCli.clientOf(client).sendPacket(new PTTGroupSwitchRequest(0));
                } catch (PTTRemoteException e) {
                    PTTCli.log.error("cant join the NULL group", e);
                }
            }
        }
    }
}
