package de.zaldevex.telco.voip.api;

/**
 * The ERROR_CODE constants are the reasons reported as errorCode when a request gets no response.
 */
public interface PTTApiCallback {
	static final int ERROR_CODE_CANT_SEND_REQUEST = 1;
	static final int ERROR_CODE_ABORT_FROM_SERVER = 2;
	static final int ERROR_CODE_CANT_RECEIVE_RESPONSE = 3;
	static final int ERROR_CODE_DISCONNECTED = 4;
	static final int ERROR_CODE_TIMEOUT = 5;

	/**
	 * Call when no response was received.
	 * 
	 * @param code code of request packet
	 * @param errorCode error code of request packet
	 * @param errorMessage error message of request packet
	 */
	void onRequestFailed(int code, int errorCode, String errorMessage);
}
