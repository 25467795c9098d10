package de.zaldevex.telco.voip.api.messaging;

/**
 * A listener for generic message types.
 */

public interface GenericMessageListener
{

	/**
	 * A new message has arrived or an update has been applied to a message.
	 */

	public abstract void onMessageCreatedOrChanged(
			GenericMessage genericmessage, boolean received);

	/**
	 * Messages were loaded or reset.
	 */

	public abstract void onControllerLoadOrReset();

	/**
	 * A message has been deleted.
	 */

	public abstract void onMessageDeleted(GenericMessage genericmessage, boolean received);
}
