/*
 * Stand-in for the JSpeex class of this name that the served jar
 * (com.tianscar.javasound:javasound-speex:0.9.8) lacks: the jar's codec throws
 * java.io.StreamCorruptedException, the code expects this checked type from
 * SpeexDecoder.processData(boolean).
 */
package org.xiph.speex;

import java.io.IOException;

public class StreamCorruptedException extends IOException {

	private static final long serialVersionUID = 1L;

	public StreamCorruptedException(String message) {
		super(message);
	}

	public StreamCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
