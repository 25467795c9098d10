package com.elvirix.obfuscated;

/**
 * Checked exception carrying only a message; it does not extend PacketException.
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String msg) {
		super(msg);
	}
}
