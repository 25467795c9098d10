/*
 * Reports the outcome of joining a group found by GroupSearchHandler: a refusal is printed with
 * the searched name, and request errors are logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

class GroupSearchJoinCallback implements SwitchGroupCallback {
	final GroupSearchHandler outer;

	GroupSearchJoinCallback(GroupSearchHandler outer) {
		this.outer = outer;
	}

	@Override
	public void onGroupSwitchResponse(boolean result) {
        if (!result) {
            PTTCli.consoleOf(outer.client).writeLine("Error: cant join group: " + outer.groupName);
        }
	}

	@Override
	public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
	}
	
}
