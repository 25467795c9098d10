/*
 * Prints user search results to the console in one write, with a header and one line per user
 * giving username and alias; a failed search is logged with its code and message instead.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;

public class UserSearchPrinter implements SearchUserCallback {

    final PTTCli client;

    public UserSearchPrinter(PTTCli client) {
        this.client = client;
    }

    public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("Search Users failed (code: " + result + "): " + errorMessage);
    }

    public void onResult(SearchUserResultDescriptor[] result) {
        StringBuffer output = new StringBuffer();
        output.append("Search User Result (Username - Alias): \n");
        // An empty result still prints the header line.
        for (SearchUserResultDescriptor userResultDescriptor : result) {
            output.append("  - " + userResultDescriptor.client.username + " - " + userResultDescriptor.client.alias + " \n");
        }
        PTTCli.consoleOf(client).writeLine(output.toString());
    }

}
