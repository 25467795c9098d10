/*
 * Text channel for a PTTCli that reads from standard input and writes to standard output.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCli;

import java.io.InputStream;
import java.io.OutputStream;

public class StdioChannel extends AbstractTextChannel {
	final PTTCli cli;
	
	public StdioChannel(PTTCli cli) {
		this.cli = cli;
	}

	@Override
	OutputStream getOutput() {
		return System.out;
	}

	@Override
	InputStream getInput() {
		return System.in;
	}

}
