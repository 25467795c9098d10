package de.zaldevex.telco.voip.api.messaging;

/**
 * The server refused to change a message; the message is the server's reason.
 */
public class MessageUpdateFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageUpdateFailedException(String reason) {
		super(reason);
	}
}
