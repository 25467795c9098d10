/*
 * Prints every group in a search result in one console write, one line each with its name, type
 * modifier and, when present, owner username. Request errors are only logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;

public class GroupSearchPrinter implements SearchGroupCallback {

    final PTTCli client;

    public GroupSearchPrinter(PTTCli client) {
        this.client = client;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
    }

    public void onResult(SearchGroupResultDescriptor[] result) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Search Result: <ChannelName> (<Owner>)\n");

        final SearchGroupResultDescriptor[] sorted = result;
        // Groups are listed in the order the result array gives them.
        for (SearchGroupResultDescriptor aSorted : sorted) {
            buffer.append("  - " + aSorted.group.getGroupName());
            buffer.append(" [");
            buffer.append(aSorted.group.getTypeModifier());
            buffer.append("] ");
            // Groups without an owner get no owner part.
            if (aSorted.getOwner() != null) {
                buffer.append("(Owner: " + aSorted.getOwner().username + ")");
            }
            buffer.append("\n");
        }
        PTTCli.consoleOf(client).writeLine(buffer.toString());
    }
}
