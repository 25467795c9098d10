/*
 * Routes incoming message notification packets to one GenericMessageTypeHandler per MessageType
 * and creates those handlers on demand. A notification goes to the handler for its exact type, or
 * else to the handler for the same type with subtype 0. getHandler creates and loads a handler on
 * first request and rejects a type that overlaps an existing one. When account data changes all
 * handlers are reset, and when the connector stops all are saved.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The central class for message handling.
 * 
 * Types are handled by instances of GenericMessageTypeHandler.
 * 
 */

public class GenericMessageController
{
	static final Log log = LogFactory.getLog(GenericMessageController.class);

	/**
	 * The handler table; the methods here synchronize on the table itself around lookup and
	 * changes.
	 */
	Hashtable/* <MessageType,GenericMessageTypeHandler> */handlers;

	private PTTConnector connector;

	public GenericMessageController(final PTTConnector connector)
	{
		handlers = new Hashtable();
		this.connector = connector;
		// The packet is closed in finally, so it is released even when handling throws.
		connector.addPacketHandler(PTTProtocol.PTT_MESSAGE_NOTIFICATION,
				new PTTPacketHandler()
				{
					public void processPacket(PTTPacket oPacket)
							throws IOException
					{
						PTTMessageNotification packet = (PTTMessageNotification) oPacket;
						try
						{
							onMessageNotification(packet);
						}
						finally
						{
							packet.close();
						}
					}
				});
		connector.addConnectorListener(new PTTConnectorListener()
		{

			public void onAccountDataChanged(PTTConnectData connectdata,
					PTTLoginData logindata)
			{
				log.info("account changed: resetting messages");
				// The loop body is empty: the update clause fetches each key's handler and calls
				// resetAll on it.
				for (Enumeration e = handlers.keys(); e.hasMoreElements(); ((GenericMessageTypeHandler) handlers
						.get(e.nextElement())).resetAll())
					;
			}

			public void onConnectorStopped()
			{
				saveMessages();
			}

		});
	}

	final void onMessageNotification(PTTMessageNotification notification)
	{
		MessageType type = notification.getMessage().getType();
		if (type != null)
		{
			GenericMessageTypeHandler handler;
			synchronized (handlers)
			{
				// Exact type first, then the same type with subtype 0; if neither exists the
				// notification is dropped. The handler runs outside the lock.
				handler = (GenericMessageTypeHandler) handlers.get(type);
				if (handler == null)
					handler = (GenericMessageTypeHandler) handlers
							.get(new MessageType(type.getType(), 0));
			}
			if (handler != null)
				handler.onMessageNotification(notification);
		}
	}

	public GenericMessageTypeHandler getHandler(MessageType type)
	{
		if (type == null)
			throw new IllegalArgumentException("messageType is null");
		synchronized (handlers)
		{
			GenericMessageTypeHandler handler = (GenericMessageTypeHandler) handlers
					.get(type);
			if (handler == null)
			{
				for (Enumeration e = handlers.keys(); e.hasMoreElements();)
				{
					GenericMessageTypeHandler otherHandler = (GenericMessageTypeHandler) handlers
							.get(e.nextElement());
					// Skips a handler of another type, or of the same type when neither side is
					// all-subtypes; a same-type pair where either side is all-subtypes is a
					// conflict.
					if (otherHandler.getMessageType().getType() != type
							.getType()
							|| !otherHandler.getMessageType().isAllSubtypes()
							&& !type.isAllSubtypes())
						continue;
					throw new IllegalArgumentException(
							"Message type conflict");
				}

				handler = new GenericMessageTypeHandler(type, connector);
				try
				{
					// A load failure is only logged, and the handler is still registered and
					// returned.
					handler.load();
				}
				catch (Exception e)
				{
					log.error("load messages", e);
				}
			}
			// Also runs for a handler found at once, putting it back under the same key.
			handlers.put(type, handler);
			return handler;
		}
	}

	public void saveMessages()
	{
		log.info("save messages");
		synchronized (handlers)
		{
			for (Enumeration e = handlers.keys(); e.hasMoreElements();)
			{
				GenericMessageTypeHandler handler = (GenericMessageTypeHandler) handlers
						.get(e.nextElement());
				// An IOException from one handler is logged, and the others are still saved.
				try
				{
					log.info("save messages: " + handler.getMessageType());
					handler.save();
				}
				catch (IOException e1)
				{
					log.warn("messages", e1);
				}
			}

		}
	}
}
