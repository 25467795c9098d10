/*
 * IOException that can carry a nested Throwable in the public detail field, which both getMessage
 * and getCause report.
 */
package de.zaldevex.telco.voip.protocol.rmi;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;

public class PTTRemoteException extends IOException implements NoObfuscate {

	private static final long serialVersionUID = 1L;
	public Throwable detail;

	public PTTRemoteException() {
	}

	public PTTRemoteException(String s) {
		super(s);
	}

	public PTTRemoteException(String s, Throwable t) {
		super(s);
		detail = t;
	}

	/**
	 * With detail set, the text is the own message, then "; nested exception is:", a newline, a
	 * tab and detail.toString().
	 */
	public String getMessage() {
		if (detail == null)
			return super.getMessage();
		else
			return super.getMessage() + "; nested exception is: \n\t" + detail.toString();
	}
	
	public Throwable getCause() {
		return detail;
	}
}
