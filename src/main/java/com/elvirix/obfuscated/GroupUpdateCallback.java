/*
 * Reports the result of a group update to a PTTCli console. Result 0 means updated, 1 means a
 * confirmation request was sent, and 2 means failure; any other result prints nothing. A failed
 * request is logged instead of being printed.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupUpdateCallback implements UpdateGroupCallback {
	final PTTCli cli;
	final MyGroup group;
	
	public GroupUpdateCallback(PTTCli cli, MyGroup group) {
		this.cli = cli;
		this.group = group;
	}
	
	public void onRequestFailed(int arg0, int arg1, String arg2) {
		PTTCli.log.error("request failed (" + arg1 + "):" + arg2);
	}

	public void onUpdateGroupResponse(int result) {
		if (result == 0) {
			PTTCli.consoleOf(cli).writeLine("Update Group: " + group.group);
		} else if (result == 1) {
			PTTCli.consoleOf(cli).writeLine("Update Group - confirmation request send: " + group.group);
		} else if (result == 2) {
			PTTCli.consoleOf(cli).writeLine("Update Group failed: " + group);
		}
	}
}
