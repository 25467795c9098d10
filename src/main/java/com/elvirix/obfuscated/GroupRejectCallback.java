/*
 * Reports the outcome of rejecting one member's group request to a PTTCli console: result 0 prints
 * success, and any other result prints failure. A failed request is logged with its second code
 * and message instead of being printed.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupMemberCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupRejectCallback implements UpdateGroupMemberCallback {
	final PTTCli cli;
	final String memberName;
	
	public GroupRejectCallback(PTTCli cli, String memberName) {
		this.cli = cli;
		this.memberName = memberName;
	}

	public void onRequestFailed(int arg0, int arg1, String arg2) {
		PTTCli.log.error("request failed (" + arg1 + "):" + arg2);
	}

	public void onUpdateGroupMemberResponse(int result) {
		if (result == 0)
			PTTCli.consoleOf(cli).writeLine("Rejected group request from " + memberName);
		else
			PTTCli.consoleOf(cli).writeLine("Rejecting group request for " + memberName + " failed");
	}

}
