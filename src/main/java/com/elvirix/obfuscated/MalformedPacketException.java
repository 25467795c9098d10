package com.elvirix.obfuscated;

/**
 * Thrown when a fragment header has an out-of-range code or length.
 */
public class MalformedPacketException extends PacketException {

	private static final long serialVersionUID = 1L;

	public MalformedPacketException(String msg) {
		super(msg);
	}
}
