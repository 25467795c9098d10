/*
 * Reports a failed connect with a numeric reason and, optionally, the id of another client, which
 * stays -1 when not given.
 */
package de.zaldevex.telco.voip.api;

public class PTTConnectFailedException extends Exception {
	private static final long	serialVersionUID	= 1L;
	private int reason = 1;
	
	private int otherClientId = -1;
	
	public PTTConnectFailedException(int num, String mesg) {
		super(mesg);
		reason = num;
	}
	
	public PTTConnectFailedException(int num, String mesg, int _otherClientId) {
		super(mesg);
		reason = num;
		otherClientId = _otherClientId;
	}
	
	public int getReason() {
		return reason;
	}
	
	public int getOtherClientId() {
		return otherClientId;
	}
	
	/**
	 * Only ids above zero count, so -1 and 0 both give false.
	 */
	public boolean hasOtherClientId() {
		return otherClientId > 0;
	}
	
}
