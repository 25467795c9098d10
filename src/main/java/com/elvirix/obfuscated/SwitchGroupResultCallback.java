/*
 * Handles the answer to a group switch for a PTTCli: success prints nothing, and failure prints an
 * error line. A failed request is logged with its message only.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class SwitchGroupResultCallback implements SwitchGroupCallback {
	final PTTCli cli;
	
	public SwitchGroupResultCallback(PTTCli cli) {
		this.cli = cli;
	}

	public void onGroupSwitchResponse(boolean success) {
		if (!success)
			PTTCli.consoleOf(cli).writeLine("Error: cant join the NULL group");
	}

	public void onRequestFailed(int arg0, int arg1, String arg2) {
		PTTCli.log.error("request failed: " + arg2);
	}

}
