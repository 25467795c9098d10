/*
 * Prints a console line when a single client joins or leaves, using that client's alias; changes
 * to clients print nothing.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class ClientListWatcher implements ClientListListener {

    final PTTCli client;

    public ClientListWatcher(PTTCli client) {
        this.client = client;
    }

    public void onClientChanged(Vector clients) {
    }

    public void onClientAdded(Vector clients) {
        // Only one-element lists are reported, so a batch of several joins stays silent, as do
        // batches of leaves below.
        if (clients.size() == 1) {
            PTTCli.consoleOf(client).writeLine("Client joined: " + ((ClientData)clients.get(0)).getAlias());
        }
    }

    public void onClientRemoved(Vector clients) {
        if (clients.size() == 1) {
            PTTCli.consoleOf(client).writeLine("Client left: " + ((ClientData)clients.get(0)).getAlias());
        }
    }
}
