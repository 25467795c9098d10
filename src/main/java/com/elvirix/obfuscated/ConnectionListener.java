/*
 * Reports connection events to the console of the given PTTCli: status changes by their descriptor
 * name, a line on connect, and a line on disconnect when the end-user flag is set.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

public class ConnectionListener extends PTTConnectorListener {
    final PTTCli client;

    public ConnectionListener(PTTCli client) {
        this.client = client;
    }

    public void onPTTStatusChanged(int newStatus) {
        // A status number without a descriptor is only logged as an error, never shown on the
        // console.
        StatusDescriptor descriptor = PTTCli.clientOf(client).getStatusDescriptor(newStatus);
        if (descriptor != null) {
            PTTCli.consoleOf(client).writeLine("New status: "+ descriptor.name);
        }
        else {
            PTTCli.log.error("changed to unknown status");
        }
    }

    public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor loginData) {
        PTTCli.consoleOf(client).writeLine("Connected to Elvirix PTT server");
    }

    public void onPTTDisconnected(boolean _endUser, int _status, String _reason, int _deviceState) {
        // Disconnects without the end-user flag print nothing.
        if (_endUser) {
            PTTCli.consoleOf(client).writeLine("Disconnected " + _status + ": " + _reason);
        }
    }
}
