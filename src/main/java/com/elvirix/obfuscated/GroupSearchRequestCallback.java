/*
 * Reports the outcome of an access request GroupSearchHandler sent for a private group: result 1
 * prints a failure naming the searched group, other results print nothing, and request errors are
 * logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

class GroupSearchRequestCallback implements UpdateMyGroupCallback {
	final GroupSearchHandler outer;

	GroupSearchRequestCallback(GroupSearchHandler outer) {
		this.outer = outer;
	}

	@Override
	public void onRequestFailed(int requestType, int result, String errorMessage) {
        PTTCli.log.error("request failed (" + result + "):" + errorMessage);
	}

	@Override
	public void onUpdateMyGroupResponse(int result) { 
        if (result == 1) {
            PTTCli.consoleOf(outer.client).writeLine("requesting group access failed. group: " + outer.groupName);
        }
	}
	
}
