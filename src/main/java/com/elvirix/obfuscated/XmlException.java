/*
 * Checked exception for XML errors, with constructors for a message, a cause, both or neither.
 */
package com.elvirix.obfuscated;

public class XmlException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlException() {
		super();
	}
	
	public XmlException(final String message) {
		super(message);
	}
	
	public XmlException(final String message, final Throwable th) {
		super(message, th);
	}
	
	public XmlException(final Throwable th) {
		super(th);
	}

}
