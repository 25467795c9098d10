/*
 * Reports the outcome of setting or clearing a group's favourite flag to a PTTCli console. Only
 * result 1 counts as an error. Every other result, 0 included, prints the set or unset message
 * chosen by the flag given to the constructor.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupFavouriteCallback implements UpdateMyGroupCallback {
	final PTTCli cli;
	final MyGroup group;
	final boolean favourite;
	
	public GroupFavouriteCallback(PTTCli cli, MyGroup group, boolean favourite) {
		this.cli = cli;
		this.group = group;
		this.favourite = favourite;
	}
	public void onRequestFailed(int arg0, int arg1, String arg2) {
		PTTCli.log.error("request failed (" + arg1 + "):" + arg2);
	}

	public void onUpdateMyGroupResponse(int result) {
		if (result == 1) {
			// The error line prints the whole group object, while the success lines print only its
			// group name.
			PTTCli.consoleOf(cli).writeLine("Error: cant update group (code: " + result + "): " + group);
		} else {
			if (favourite)
				PTTCli.consoleOf(cli).writeLine("Set favourite on group: " + group.group.getGroupName());
			else
				PTTCli.consoleOf(cli).writeLine("UnSet favourite on group: " + group.group.getGroupName());
		}
	}
}
