package de.zaldevex.telco.voip.api;

/**
 * Holds the current account data and its verification status; threads
 * can wait until usable data is present.
 */
class PTTAccountInfo {
	public static final int ACCOUNT_UNVERIFIED = 0; // account
													// credentials
													// not verified
													// yet
	public static final int ACCOUNT_OK = 1;	
	public static final int ACCOUNT_FAILED = 2;
	
	private PTTConnectData connectData = null;
	private PTTLoginData loginData = null;
	private int status = ACCOUNT_UNVERIFIED;
	
	
	synchronized PTTConnectData getConnectData() {
		return connectData;
	}

	synchronized PTTLoginData getLoginData() {
		return loginData;
	}

	/**
	 * Sets new account data and resets the status to unverified.
	 * A <code>null</code> connect data keeps the current one.
	 */
	public synchronized void setAccount(PTTConnectData aConnectData, PTTLoginData aLoginData) {
		if (aConnectData != null) {
			connectData = aConnectData;
		}
		loginData = aLoginData;
		status = ACCOUNT_UNVERIFIED;
		// Wakes threads blocked in waitForData so they see the new account.
		notifyAll();
	}
	
	/**
	 * Resets the status to {@link PTTAccountInfo#ACCOUNT_UNVERIFIED} 
	 * (i.e. manual reconnect)
	 */
	public synchronized void reverify() {
		/* interrupts waitForData(), or keeps it from not waiting */
		status = ACCOUNT_UNVERIFIED;
		notifyAll();
	}
	
	/**
	 * Changes the verification status if the original credentials
	 * are still current (user might have changed credentials in 
	 * the mean time).
	 * @param aConnectData
	 * @param aLoginData
	 * @param aStatus
	 */	
	public synchronized void setStatus(PTTConnectData aConnectData, PTTLoginData aLoginData, int aStatus) {
		// Compares by identity. A status from a check on credentials that were replaced in the
		// meantime is dropped, even if the new objects are equal.
		if (connectData == aConnectData && loginData == aLoginData) {
			status = aStatus;
			notifyAll();
		}
	}

	public synchronized Object[] waitForData() throws InterruptedException {
		// Blocks while data is missing or the last check failed. An unverified status does not
		// block, so a caller can pick up the data and verify it.
		while (connectData == null || loginData == null || status == ACCOUNT_FAILED)
			wait();
		// Order is connect data, login data, boxed status.
		return new Object[] { connectData, loginData, new Integer(status) };
	}
}
