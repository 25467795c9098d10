/*
 * Holds one node of a message tree and keeps it in step with a StoredObject from the object store.
 * Fields are filled by load() from the stored key/value pairs and parts, or set directly for a new
 * message. updateMessage merges server updates into memory. save() writes everything back under
 * short keys and commits, and saveRecursive does the same for every descendant. In-memory changes
 * reach storage only through save or saveRecursive, while read and receive times are written
 * straight to the stored object.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;
import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A generic, persistent message.
 * 
 * This class supports recursive messages (parent and children) and message
 * storage. Data is saved upon a call to save or saveRecursive.
 */
public class GenericMessage implements PTTMessageConstants
{
	/**
	 * Short keys under which save() writes and load() reads each field; changing a value leaves
	 * earlier stored messages without that field on load.
	 */
	static final String SUBTYPE_NAME = "s";

	static final String TYPE_NAME = "t";

	static final String FLAGS_NAME = "f";

	static final String SENDER_NAME = "fr";

	static final String SENDER_ALIAS_NAME = "sa";

	static final String SENDER_ID = "si";

	static final String RECIPIENTS_NAME = "to";

	/**
	 * Attribute text params are kept one key each, as this prefix plus the param code: code 7
	 * becomes "P-7".
	 */
	static final String PARAM_PREFIX = "P-";

	/**
	 * Recipient username key is this prefix plus the user id, for example "RU12";
	 * RECIPIENT_ALIAS_PREFIX gives "RA12" the same way.
	 */
	static final String RECIPIENT_USERNAME_PREFIX = "RU";

	static final String RECIPIENT_ALIAS_PREFIX = "RA";

	/**
	 * Recipient param keys take the form "R-<userId>-<paramCode>", so param 3 of user 12 is
	 * "R-12-3".
	 */
	static final String RECIPIENT_PARAM_PREFIX = "R-";

	static final String ROOT_ID_NAME = "r";

	static final String MESSAGE_ID_NAME = "m";

	static final String PARENT_ID_NAME = "p";

	/**
	 * Keys for this device's read and receive times; setRead and setReceived write them to the
	 * stored object and keep no copy in a field.
	 */
	static final String USER_READ_TIME = "Uread";

	static final String USER_RECEIVE_TIME = "Urecv";

	private static final Log log = LogFactory.getLog(GenericMessage.class);

	/**
	 * Backing record for this message, shared by every GenericMessagePart of this message, which
	 * the part code tells apart.
	 */
	private StoredObject storedObject;

	private GenericMessage parent;

	/**
	 * Direct children in the order addChild appended them; findChild searches this list
	 * depth-first.
	 */
	private Vector/* <GenericMessage> */children;

	private MessageType type;

	private int rootId;

	private int messageId;

	private int flags;

	private MessageSenderDescriptor sender;

	/**
	 * Keyed by Integer user id, so there is at most one info per recipient, and load and
	 * updateMessage merge into it.
	 */
	private Hashtable/* <Integer,GenericMessageRecipientInfo> */recipients;

	/**
	 * Keyed by Integer part code, so adding a part with an existing code replaces the map entry.
	 */
	private Hashtable/* <Integer,GenericMessagePart> */parts;

	private MessageAttributes attributes;

	/**
	 * Builds a new message with a fresh storage object; nothing is written until save() is called.
	 */
	GenericMessage(ObjectStore store, MessageType type,
			int rootId, int messageId)
	{
		sender = null;
		attributes = new MessageAttributes();
		recipients = new Hashtable();
		parts = new Hashtable();
		parent = null;
		children = new Vector();
		storedObject = store.newObject();
		if (type == null)
			throw new IllegalArgumentException("type is null");
		this.type = type;
		this.rootId = rootId;
		this.messageId = messageId;
	}

	GenericMessage(ObjectStore store, MessageType messageType)
	{
		// Ids start at 0 until setRootId and setMessageId assign real ones.
		this(store, messageType, 0, 0);
	}

	/**
	 * Rebuilds a message from storage; load() throws a RuntimeException when either stored id is
	 * missing or negative.
	 */
	GenericMessage(StoredObject storedObject) throws Exception
	{
		sender = null;
		attributes = new MessageAttributes();
		recipients = new Hashtable();
		parts = new Hashtable();
		parent = null;
		children = new Vector();
		this.storedObject = storedObject;
		load();
	}

	/**
	 * setParent runs first, so a child that already has a parent throws before it is added to this
	 * list.
	 */
	void addChild(GenericMessage child)
	{
		child.setParent(this);
		children.addElement(child);
	}

	private void setParent(GenericMessage parent)
	{
		// A parent can be set only once; a second assignment is rejected.
		if (this.parent != null)
		{
			throw new IllegalStateException("Can't change parent");
		}
		this.parent = parent;
	}

	/**
	 * Gets the parent message.
	 */

	public GenericMessage getParent()
	{
		return parent;
	}

	/**
	 * Gets the message content type.
	 */

	public MessageType getType()
	{
		return type;
	}

	/**
	 * Adds a stored message part with the given code.
	 */

	public GenericMessagePart addPart(int partType)
	{
		// The part writes into this message's storedObject under partType; its data exists only
		// once written through the returned part.
		GenericMessagePart part = new GenericMessagePart(storedObject, partType);
		parts.put(new Integer(part.getCode()), part);
		return part;
	}

	/**
	 * Gets the root ID. This is always valid even if this is not the top-level
	 * message.
	 */

	public int getRootId()
	{
		return rootId;
	}

	void setRootId(int rootId)
	{
		this.rootId = rootId;
	}

	/**
	 * Gets the message ID for this message.
	 */

	public int getMessageId()
	{
		return messageId;
	}

	void setMessageId(int messageId)
	{
		this.messageId = messageId;
	}

	/**
	 * Gets the message attributes.
	 */

	public MessageAttributes getAttributes()
	{
		return attributes;
	}

	public void setAttributes(MessageAttributes attributes)
	{
		this.attributes = attributes;
	}

	/**
	 * Gets the date and time that the message was stored locally.
	 */

	public Date getLocalCreatedDate()
	{
		// Built from the storage object's creation time in milliseconds, not from any message
		// attribute.
		return new Date(storedObject.getCreatedDate());
	}

	/**
	 * Gets the recipients.
	 */

	public Enumeration getRecipients()
	{
		// Hashtable enumeration order, which is not the order recipients were added.
		return recipients.elements();
	}

	/**
	 * Gets the first recipient from the list, or null if there is none.
	 */

	public GenericMessageRecipientInfo getRecipient()
	{
		// "First" is the first in Hashtable enumeration order, so with several recipients which
		// one comes back is not defined.
		Enumeration recipients = this.recipients.elements();
		return !recipients.hasMoreElements() ? null
				: (GenericMessageRecipientInfo) recipients.nextElement();
	}

	public GenericMessageRecipientInfo findRecipient(int recipientId)
	{
		// A linear scan by user id; since keys are user ids, this finds the same entry a key
		// lookup would.
		for (Enumeration i = recipients.elements(); i.hasMoreElements();)
		{
			GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) i
					.nextElement();
			if (recipient.getUserId() == recipientId)
				return recipient;
		}

		return null;
	}

	public GenericMessagePart getPart(int partId)
	{
		for (Enumeration i = parts.elements(); i.hasMoreElements();)
		{
			GenericMessagePart part = (GenericMessagePart) i.nextElement();
			if (part.getCode() == partId)
				return part;
		}

		return null;
	}

	void setSender(MessageSenderDescriptor sender)
	{
		this.sender = sender;
	}

	/**
	 * Creates a message descriptor for submitting the message.
	 */

	MessageDescriptor createDescriptorForSubmit() throws IOException
	{
		// Only ids, type and attributes go into the descriptor; sender, recipients and parts are
		// not part of it.
		MessageDescriptor md = new MessageDescriptor(rootId, messageId, type, 0,
				0);
		md.setAttributes(attributes);
		return md;
	}

	/**
	 * Each part becomes a MessagePart carrying its length and a freshly opened input stream, which
	 * is handed to messageParts and not closed here.
	 */
	void createPartsForSubmit(MessageParts messageParts) throws IOException
	{
		if (parts.size() > 0)
		{
			Enumeration i = parts.elements();
			while (i.hasMoreElements())
			{
				GenericMessagePart part = (GenericMessagePart) i.nextElement();
				MessagePart mp = new MessagePart(part.getCode());
				mp.setData(part.getLength(), part.openInputStream());
				messageParts.addPart(mp);
			}

		}
	}

	/**
	 * Applies a message update received from the server.
	 * 
	 * @param descriptor
	 *            message update to be applied
	 * @param messageParts
	 *            new or changed message parts
	 * @return true if attributes or parts changed and need saving
	 */

	boolean updateMessage(MessageDescriptor descriptor,
			MessageParts messageParts)
	{
		// Type and flags are always overwritten, while sender and attributes change only when the
		// update carries them.
		type = descriptor.getType();
		flags = descriptor.getFlags();
		MessageSenderDescriptor newsender = descriptor.getSender();
		if (newsender != null)
			sender = newsender;
		boolean dirty = false;
		if (descriptor.getAttributes() != null)
		{
			log.debug((new StringBuilder()).append(getRootId()).append("/")
					.append(getMessageId()).append(": attributes changed")
					.toString());
			attributes = descriptor.getAttributes();
			dirty = true;
		}
		// Recipients are merged by id: unknown ids get a new info, and existing ones are refreshed
		// through updateInfo; this never sets dirty, so a recipient-only update returns false.
		if (descriptor.getRecipients() != null)
		{
			for (int i = 0; i < descriptor.getRecipients().size(); i++)
			{
				MessageRecipientDescriptor recipient = (MessageRecipientDescriptor) descriptor
						.getRecipients().elementAt(i);
				log.debug((new StringBuilder()).append("recipient: ").append(
						recipient).toString());
				GenericMessageRecipientInfo irecipient = (GenericMessageRecipientInfo) recipients
						.get(new Integer(recipient.getRecipientId()));
				if (irecipient == null)
				{
					irecipient = new GenericMessageRecipientInfo(recipient
							.getRecipientId());
					recipients.put(new Integer(recipient.getRecipientId()),
							irecipient);
				}
				irecipient.updateInfo(recipient);
			}

		}
		if (messageParts.getParts() != null
				&& messageParts.getParts().size() > 0)
		{
			log.debug((new StringBuilder()).append(getRootId()).append("/")
					.append(getMessageId()).append(": parts changed")
					.toString());
			for (int i = 0; i < messageParts.getParts().size(); i++)
			{
				// A part code not yet present gets a new part in this message's storage, and an
				// existing one is overwritten with the new data.
				MessagePart part = (MessagePart) messageParts.getParts()
						.elementAt(i);
				GenericMessagePart ipart = (GenericMessagePart) parts
						.get(new Integer(part.getCode()));
				if (ipart == null)
				{
					ipart = new GenericMessagePart(storedObject, part.getCode());
					parts.put(new Integer(part.getCode()), ipart);
				}
				// A failed copy is logged and the loop goes on with the next part; the result is
				// still true.
				try
				{
					OutputStream out = ipart.openOutputStream();
					IOUtils.copyNclose(part.getData(), out);
				}
				catch (IOException e)
				{
					log.error("update", e);
				}
			}
			dirty = true;
		}
		return dirty;
	}

	/**
	 * Finds a child with the given message ID.
	 */

	public GenericMessage findChild(int messageId)
	{
		// Depth-first: each child is checked, then its whole subtree, before the next sibling, so
		// the first match in that order wins.
		for (int j = 0; j < children.size(); j++)
		{
			GenericMessage child = (GenericMessage) children.elementAt(j);
			if (child.getMessageId() == messageId)
				return child;
			child = child.findChild(messageId);
			if (child != null)
				return child;
		}

		return null;
	}

	/**
	 * Gets the top parent or this if this is the top message.
	 */

	public GenericMessage getTopMessage()
	{
		// Walks up parent links recursively until it reaches a message with no parent.
		return parent != null ? parent.getTopMessage() : this;
	}

	/**
	 * Checks if this is a top-level message.
	 */

	public boolean isTopMessage()
	{
		return parent == null;
	}

	/**
	 * Deletes this message from the repository.
	 */

	void deleteMessage()
	{
		// Unlinked from the parent first, so even when the storage delete fails and is only
		// logged, the message leaves the tree.
		if (parent != null)
			parent.children.removeElement(this);
		try
		{
			storedObject.deleteObject();
		}
		catch (IOException e)
		{
			log.error("Delete", e);
		}
	}

	private void load()
	{
		// A default of -1 marks a missing id, and any negative id aborts the load.
		rootId = storedObject.getIntValue(ROOT_ID_NAME, -1);
		messageId = storedObject.getIntValue(MESSAGE_ID_NAME, -1);
		if (rootId < 0 || messageId < 0)
		{
			throw new RuntimeException("Invalid id");
		}
		else
		{
			// A missing type or subtype comes back as -1.
			type = new MessageType(storedObject.getIntValue(TYPE_NAME, -1),
					storedObject.getIntValue(SUBTYPE_NAME, -1));
			flags = storedObject.getIntValue(FLAGS_NAME, 0);
			// The sender is rebuilt only when a sender id was stored, and otherwise stays null.
			if (storedObject.hasParam(SENDER_ID))
				sender = new MessageSenderDescriptor(storedObject.getIntValue(
						SENDER_ID, 0), storedObject.getTextValue(SENDER_NAME),
						storedObject.getTextValue(SENDER_ALIAS_NAME));
			attributes = new MessageAttributes();
			attributes.setRecipients(storedObject
					.getTextValue(RECIPIENTS_NAME));
			// Each stored name is matched against the prefixes; a name whose numeric part does not
			// parse is skipped, and names with none of the prefixes are ignored.
			String names[] = storedObject.getParamNames();
			for (int j = 0; j < names.length; j++)
			{
				if (names[j].startsWith(PARAM_PREFIX))
				{
					try
					{
						int code = Integer.parseInt(names[j]
								.substring(PARAM_PREFIX.length()));
						attributes.setTextParam(code, storedObject
								.getTextValue(names[j]));
					}
					catch (NumberFormatException e)
					{
						// ignore
					}
					continue;
				}
				// For "RU12" the username goes to recipient 12, created on first sight, so the
				// username, alias and params of one user merge into one entry in any name order.
				if (names[j].startsWith(RECIPIENT_USERNAME_PREFIX))
				{
					try
					{
						int userId = Integer.parseInt(names[j]
								.substring(RECIPIENT_USERNAME_PREFIX.length()));
						GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) recipients
								.get(new Integer(userId));
						if (recipient == null)
						{
							recipient = new GenericMessageRecipientInfo(userId);
							recipients.put(new Integer(userId), recipient);
						}
						recipient.setUsername(storedObject.getTextValue(names[j]));
					}
					catch (NumberFormatException e)
					{
						// ignore
					}
					continue;
				}
				if (names[j].startsWith(RECIPIENT_ALIAS_PREFIX))
				{
					try
					{
						int userId = Integer.parseInt(names[j]
								.substring(RECIPIENT_ALIAS_PREFIX.length()));
						GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) recipients
								.get(new Integer(userId));
						if (recipient == null)
						{
							recipient = new GenericMessageRecipientInfo(userId);
							recipients.put(new Integer(userId), recipient);
						}
						recipient.setUserAlias(storedObject.getTextValue(names[j]));
					}
					catch (NumberFormatException e)
					{
						// ignore
					}
					continue;
				}
				if (names[j].startsWith(RECIPIENT_PARAM_PREFIX))
				{
					try
					{
						// For "R-12-3": pos1 is 2 and pos2 is 4, so userId parses "12" and paramId
						// parses "3".
						int pos1 = "R-".length();
						int pos2 = names[j].indexOf('-', pos1);
						int userId = Integer.parseInt(names[j].substring(
								pos1, pos2));
						int paramId = Integer.parseInt(names[j]
								.substring(pos2 + 1));
						GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) recipients
								.get(new Integer(userId));
						if (recipient == null)
						{
							recipient = new GenericMessageRecipientInfo(userId);
							recipients.put(new Integer(userId), recipient);
						}
						recipient.setTextParam(paramId, storedObject
								.getTextValue(names[j]));
					}
					catch (NumberFormatException e)
					{
						// ignore
					}
					continue;
				}
			}
			// Parts are recreated as handles by code; their data stays in the stored object.
			int ids[] = storedObject.listParts();
			for (int j = 0; j < ids.length; j++)
				parts
						.put(new Integer(ids[j]), new GenericMessagePart(
								storedObject, ids[j]));
		}
	}

	/**
	 * Stores this message in the repository.
	 */

	void save() throws IOException
	{
		// All fields are written first and committed once by saveObject at the end.
		storedObject.setIntValue(ROOT_ID_NAME, rootId);
		storedObject.setIntValue(MESSAGE_ID_NAME, messageId);
		// The parent link is stored as the parent's message id, and only for child messages.
		if (parent != null)
			storedObject.setIntValue(PARENT_ID_NAME, parent.getMessageId());
		storedObject.setIntValue(TYPE_NAME, type.getType());
		storedObject.setIntValue(SUBTYPE_NAME, type.getSubType());
		storedObject.setIntValue(FLAGS_NAME, flags);
		if (sender != null)
		{
			storedObject.setIntValue(SENDER_ID, sender.getUserId());
			storedObject.setTextValue(SENDER_ALIAS_NAME, sender.getAlias());
			storedObject.setTextValue(SENDER_NAME, sender.getUsername());
		}
		// The recipients text is always written, even when it is null.
		storedObject.setTextValue(RECIPIENTS_NAME, attributes.getRecipients());
		// Attributes are replaced as a whole, so params saved before and no longer present go.
		String names[] = storedObject.getParamNames();
		for (int j = 0; j < names.length; j++)
			if (names[j].startsWith(PARAM_PREFIX))
				storedObject.setTextValue(names[j], null);
		for (int i = 0; i < attributes.getParams().size(); i++)
		{
			ParameterDescriptor param = (ParameterDescriptor) attributes
					.getParams().elementAt(i);
			storedObject.setTextValue((new StringBuilder()).append(
					PARAM_PREFIX).append(param.getCode()).toString(), param
					.getValue());
		}
		// A do-while with an early break, which amounts to a plain loop over all recipients.
		Enumeration i = recipients.elements();
		do
		{
			if (!i.hasMoreElements())
				break;
			GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) i
					.nextElement();
			storedObject.setTextValue((new StringBuilder()).append(
					RECIPIENT_USERNAME_PREFIX).append(recipient.getUserId())
					.toString(), recipient.getUsername());
			storedObject.setTextValue((new StringBuilder()).append(
					RECIPIENT_ALIAS_PREFIX).append(recipient.getUserId())
					.toString(), recipient.getUserAlias());
			// Each recipient param is written under "R-<userId>-<code>".
			for (int j = 0; j < recipient.paramCount(); j++)
			{
				ParameterDescriptor param = recipient.getParamByIndex(j);
				storedObject.setTextValue((new StringBuilder()).append(
						RECIPIENT_PARAM_PREFIX).append(recipient.getUserId())
						.append("-").append(param.getCode()).toString(), param
						.getValue());
			}
		}
		while (true);
		storedObject.saveObject();
	}

	/**
	 * Stores this message and all children in the repository.
	 */

	void saveRecursive() throws IOException
	{
		// Pre-order: this message is saved before its children, and any IOException stops the
		// rest.
		save();
		for (int i = 0; i < children.size(); i++)
			((GenericMessage) children.elementAt(i)).saveRecursive();

	}

	/**
	 * Checks if the given user is on the recipient list.
	 */

	public boolean hasRecipient(int userId)
	{
		return recipients.containsKey(new Integer(userId));
	}

	/**
	 * Gets the date and time that the message was read on this device.
	 */

	public Date getReadDate()
	{
		return storedObject.getDateValue(USER_READ_TIME);
	}

	/**
	 * Checks if the message has been read on this device.
	 */

	public boolean isRead()
	{
		return getReadDate() != null;
	}

	void setRead()
	{
		// Only the first read time is kept; later calls leave it as it is.
		if (storedObject.getDateValue(USER_READ_TIME) == null)
			storedObject.setDateValue(USER_READ_TIME, new Date());
	}

	/**
	 * Gets the date and time that the message was marked as received.
	 */

	public Date getReceiveDate()
	{
		return storedObject.getDateValue(USER_RECEIVE_TIME);
	}

	/**
	 * Checks if the message has been marked as received.
	 */

	public boolean isReceived()
	{
		return getReceiveDate() != null;
	}

	void setReceived()
	{
		// Only the first receive time is kept, as with setRead.
		if (storedObject.getDateValue(USER_RECEIVE_TIME) == null)
			storedObject.setDateValue(USER_RECEIVE_TIME, new Date());
	}

	public MessageSenderDescriptor getSender()
	{
		return sender;
	}

	public int getSenderId()
	{
		// Needs a sender, which stays null until setSender, updateMessage or load supplies one.
		return sender.getUserId();
	}

	public String getSenderAlias()
	{
		return sender.getAlias();
	}

	public String getSenderUsername()
	{
		return sender.getUsername();
	}

	public Date getCreationDate()
	{
		// Read from attribute date parameter 2.
		return attributes.getDateParam(2);
	}

	/**
	 * Gets the text body part.
	 */

	public GenericMessagePart getTextBody()
	{
		// The text body is the part with code 1.
		return getPart(1);
	}

	public int compareId(GenericMessage other)
	{
		// Orders by rootId, then by messageId: root 5/message 3 against root 5/message 7 gives -1,
		// and equal pairs give 0.
		if (rootId < other.rootId)
			return -1;
		return rootId <= other.rootId ? messageId >= other.messageId ? messageId <= other.messageId ? 0
				: 1
				: -1
				: 1;
	}
}
