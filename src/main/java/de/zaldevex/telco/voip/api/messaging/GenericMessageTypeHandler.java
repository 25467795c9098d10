/*
 * Keeps, for one message type, an in-memory forest of GenericMessage trees backed by an
 * ObjectStore, and keeps it in step with the server. load must run first: it opens the store under
 * a per-type prefix, rebuilds the trees from the stored records and tells listeners to reload.
 * Local actions (submit, delete, mark read) send requests through the PTTConnector and change the
 * trees only on success, while server notifications create, update or delete nodes directly. Each
 * change to the trees is reported to the registered GenericMessageListeners, with a flag telling
 * whether it began locally.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for encapsulating the bare messaging protocol,
 * i.e. putting up the storage, sending requests and receiving notifications.
 * It provides access to its GenericMessages in their tree structure.
 */
public class GenericMessageTypeHandler implements PTTMessageConstants {
	static final Log log = LogFactory.getLog(GenericMessageTypeHandler.class);
	/**
	 * Null until load runs, so newMessage and notifications handled before load work with a null
	 * store.
	 */
	private ObjectStore store;
	private boolean started = false;
	/**
	 * Maps an Integer root id to its root GenericMessage; replies are reached only through the
	 * root's children, never through this map.
	 */
	private Hashtable messageTrees = new Hashtable();
	/**
	 * Listeners in registration order; addListener keeps out duplicates.
	 */
	private Vector listeners = new Vector();
	private MessageType messageType;
	private PTTConnector client;

	public GenericMessageTypeHandler(MessageType messageType, PTTConnector client) {
		// Both arguments are required, because every later call dereferences them.
		if (messageType == null || client == null) throw new IllegalArgumentException("null argument");
		this.messageType = messageType;
		this.client = client;
	}

	/** Get the unique storage prefix for a given messageType */
	private String getPrefix(MessageType messageType) {
		// Each message type gets its own store namespace, so handlers for different types never
		// see each other's records.
		return "user.messages." + messageType.toString();
	}

	public MessageType getMessageType() {
		return messageType;
	}

	/**
	 * Does nothing before load. Otherwise it clears the trees in memory, wipes every stored record
	 * and asks listeners to reload, which leaves them with an empty view.
	 */
	public void resetAll() {
		if (started) {
			log.info(getMessageType() + ": reset messages");
			messageTrees.clear();
			store.deleteAll();
			fireOnControllerLoadOrReset();
		}
	}

	private void fireOnControllerLoadOrReset() {
		GenericMessageListener l;
		for (int i = 0; i < listeners.size(); i++) {
			l = (GenericMessageListener) listeners.elementAt(i);
			l.onControllerLoadOrReset();
		}
	}

	public void addListener(GenericMessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
			// A listener added after load is told at once, so it can read the current trees
			// without waiting for the next reset.
			if (started) listener.onControllerLoadOrReset();
		}
	}

	public void removeListener(GenericMessageListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Roots (messageId 1) are keyed by rootId and every placed message by "rootId/messageId", so a
	 * child is attached only once its parent is placed. The outer loop repeats passes until every
	 * stored object has been placed or a pass places none; the objects left then have no placed
	 * parent and are not loaded. messageTrees is replaced only after the whole store loads.
	 */
	public void load() throws Exception {
		this.started = true;
		log.info(getMessageType() + ": load");
		// The store is fetched on every load, so a second load rebuilds from whatever is stored at
		// that point.
		store = client.getStore(getPrefix(this.messageType));
		try {
			Vector v = store.listAll();
			log.debug("store has " + v.size() + " objects");
			Hashtable rootTrees = new Hashtable();
			Hashtable rootIndex = new Hashtable();
			while (v.size() > 0) {
				int before = v.size();
				for (int i = 0; i < v.size();) {
					StoredObject stored = (StoredObject) v.elementAt(i);
					try {
						int rootId = stored.getIntValue("r", -1);
						int messageId = stored.getIntValue("m", -1);
						// Missing "r" or "m" keys default to -1, so such a record ends up in the
						// catch below and aborts the whole load.
						if (rootId <= 0 || messageId <= 0) {
							throw new RuntimeException("invalid id");
						} else if (messageId == 1) {
							GenericMessage msg = new GenericMessage(stored);
							if (rootTrees.containsKey(new Integer(rootId))) {
								// Two root records for the same rootId abort the load instead of
								// letting one overwrite the other.
								throw new RuntimeException("Duplicate message tree " + rootId);
							} else {
								rootTrees.put(new Integer(rootId), msg);
								rootIndex.put(rootId + "/" + messageId, msg);
								v.removeElement(stored);
							}
						} else {
							int parentId = stored.getIntValue("p", -1);
							// A reply without a positive parent id is never placed and ends up in
							// the leftover count below.
							if (parentId > 0) {
								GenericMessage parent = (GenericMessage) rootIndex.get(rootId + "/" + parentId);
								if (parent != null) {
									GenericMessage msg = new GenericMessage(stored);
									parent.addChild(msg);
									rootIndex.put(rootId + "/" + messageId, msg);
									v.removeElement(stored);
								}
							}
						}
						i++;
					} catch (Exception x) {
						// Every parameter of the failing record is dumped into the exception text
						// for diagnosis.
						StringBuffer sb = new StringBuffer();
						String[] params = stored.getParamNames();
						for (int j = 0; j < params.length; j++) {
							sb.append(params[j]).append("=").append(stored.getTextValue(params[j])).append("\n");
						}
						throw new RuntimeException("Failed to load messages.\n " + x.getClass().getName() + ": "
								+ x.getMessage() + ".\nMessage details:\n" + sb);
					}
				}
				// Example: stored [A root, B reply to A, C reply to a missing parent]. Pass 1
				// places A, leaving [B, C]. Pass 2 places B, leaving [C]. Pass 3 places nothing,
				// so the size is unchanged and one record is reported as not loaded.
				if (v.size() == before) {
					// Replies whose parent is gone (deleteMessage keeps a message's children) can't be placed.
					log.warn(getMessageType() + ": " + v.size() + " messages without parent not loaded");
					break;
				}
			}
			messageTrees = rootTrees;
			log.info(getMessageType() + ": loaded " + rootTrees.size() + " messages");
		} catch (Exception x) {
			log.error("load", x);
			store.deleteAll();
			throw x;
		}
		fireOnControllerLoadOrReset();
	}

	public void save() throws IOException {
		// Only roots are enumerated; saveRecursive writes each root's descendants, so count is the
		// number of trees, not of messages.
		Enumeration en = messageTrees.elements();
		int count = 0;
		while (en.hasMoreElements()) {
			GenericMessage msg = (GenericMessage) en.nextElement();
			msg.saveRecursive();
			count++;
		}
		log.info(getMessageType() + ": saved " + count + " messages");
	}

	public GenericMessage newMessage(int subType) {
		// A handler whose subType is 0 accepts any subType. Otherwise the subType must match: with
		// handler subType 3, newMessage(3) succeeds and newMessage(4) throws.
		if (messageType.getSubType() == 0 || messageType.getSubType() == subType) {
			return new GenericMessage(this.store,
										new MessageType(messageType.getType(), subType));
		}
		throw new IllegalArgumentException("");
	}

	/**
	 * List the root messages of a given type.
	 * @param type a subType of 0 means all subtypes.
	 */
	public Vector listRoots(MessageType type) {
		if (!started) throw new IllegalStateException("Controller hasn't been started yet");
		Vector v = new Vector();
		Enumeration en = messageTrees.elements();
		while (en.hasMoreElements()) {
			GenericMessage msg = (GenericMessage) en.nextElement();
			// A requested subType of 0 matches on the main type alone; any other value needs an
			// equal MessageType.
			if (type.getSubType() == 0) {
				if (msg.getType().getType() == type.getType()) {
					v.addElement(msg);
				}
			} else {
				if (msg.getType().equals(type)) {
					v.addElement(msg);
				}
			}
		}
		return v;
	}

	/**
	 * Submit a message that has been newly initialized.
	 * @param message
	 * @return a failure reason, or null if successful
	 */
	public String submitMessage(GenericMessage message) throws IOException, InterruptedException {
		// Only messages that are not yet on the server, with rootId 0, can be submitted.
		if (message.getRootId() != 0) throw new RuntimeException("Not yet implemented");
		PTTSubmitMessageRequest req = new PTTSubmitMessageRequest(message.createDescriptorForSubmit());
		message.createPartsForSubmit(req.getParts());
		// Blocks until the server answers.
		PTTPacket p = client.sendRequest(req);
		if (p instanceof PTTUpdateMessageResponse) {
			PTTUpdateMessageResponse resp = (PTTUpdateMessageResponse) p;
			if (resp.isSuccessful()) {
				log.debug("submit: succeeded");
				// The server assigns the ids. The sender is set to this client, and date parameter
				// 2 is taken from server time rather than the local clock.
				message.setRootId(resp.getRootId());
				message.setMessageId(resp.getMessageId());
				message.setSender(new MessageSenderDescriptor(client.getClientDescriptor()));
				message.getAttributes().setDateParam(2, client.serverTime());
				// index
				GenericMessage parent = null;
				if (parent == null) {
					// The submitted message becomes a new root, keyed by the rootId the server
					// returned.
					messageTrees.put(new Integer(message.getRootId()), message);
				} else {
					parent.addChild(message);
				}
				fireOnCreatedOrChanged(message, true);
				return null;
			} else {
				log.debug("submit: failed");
				// A refusal by the server is returned as a reason string, while a response of any
				// other packet type raises IOException.
				return resp.getFailureReason();
			}
		}
		log.debug("submit: unexpected packet");
		throw new IOException("Unexpected response from server");
	}

	private void fireOnCreatedOrChanged(GenericMessage message, boolean locallyChanged) {
		GenericMessageListener l;
		for (int i = 0; i < listeners.size(); i++) {
			l = (GenericMessageListener) listeners.elementAt(i);
			l.onMessageCreatedOrChanged(message, locallyChanged);
		}
	}

	private void fireOnDeleted(GenericMessage message, boolean locallyChanged) {
		GenericMessageListener l;
		for (int i = 0; i < listeners.size(); i++) {
			l = (GenericMessageListener) listeners.elementAt(i);
			l.onMessageDeleted(message, locallyChanged);
		}
	}

	public void onMessageNotification(PTTMessageNotification ntf) {
		log.debug("Notification: " + ntf);
		MessageDescriptor md = ntf.getMessage();
		GenericMessage rootMessage = (GenericMessage) messageTrees.get(new Integer(md.getRootId()));
		GenericMessage targetMessage;
		// Message id 1 addresses the root itself; any other id is looked up among that root's
		// descendants.
		if (md.getMessageId() == 1) {
			targetMessage = rootMessage;
		} else {
			targetMessage = (rootMessage == null) ? null : rootMessage.findChild(md.getMessageId());
		}
		// Notification type 1 updates a known message or creates an unknown one; any other type
		// deletes the target.
		if (ntf.getNotificationType() == 1) {
			if (targetMessage != null) {
				updateMessage(targetMessage, md, ntf.getParts());
				fireOnCreatedOrChanged(targetMessage, false);
			} else if (rootMessage == null) {
				// messageId should be 1
				if (md.getMessageId() == 1) {
					targetMessage = new GenericMessage(store, md.getType(), md.getRootId(), md.getMessageId());
					updateMessage(targetMessage, md, ntf.getParts());
					messageTrees.put(new Integer(md.getRootId()), targetMessage);
					fireOnCreatedOrChanged(targetMessage, false);
				}
			} else {
				// Parent id 1 attaches the reply directly under the root; otherwise the parent is
				// searched in the tree, and the reply is dropped if it is not found.
				if (md.getParentId() != 1) {
					rootMessage = rootMessage.findChild(md.getParentId());
				}
				if (rootMessage != null) {
					targetMessage = new GenericMessage(store, md.getType(), md.getRootId(), md.getMessageId());
					updateMessage(targetMessage, md, ntf.getParts());
					rootMessage.addChild(targetMessage);
					fireOnCreatedOrChanged(targetMessage, false);
				}
			}
		} else {
			if (targetMessage != null) {
				// Deleting a root also removes its tree from the map, so later notifications for
				// that rootId create a new tree.
				if (targetMessage == rootMessage) {
					messageTrees.remove(new Integer(md.getRootId()));
				}
				targetMessage.deleteMessage();
				fireOnDeleted(targetMessage, false);
			}
		}
	}

	/**
	 * After the descriptor and parts are applied, and if the local user is a recipient, the
	 * server's receive and read dates are copied into the local flags, the message is marked
	 * received, and any dates the server lacks are pushed back.
	 */
	private void updateMessage(GenericMessage msg, MessageDescriptor md, MessageParts parts) {
		msg.updateMessage(md, parts);
		ClientDescriptor clientInfo = client.getClientDescriptor();
		if (clientInfo != null) {
			GenericMessageRecipientInfo ri = msg.findRecipient(clientInfo.userId);
			if (ri != null) {
				if (ri.getReceiveDate() != null) msg.setReceived();
				if (ri.getReadDate() != null) msg.setRead();
				msg.setReceived();
				tryUpdateRecipientInfo(msg, ri);
			}
		}
	}

	/**
	 * Tries to update recipient info: sends a PTTUpdateRecipientInfoRequest
	 * if the server isn't up-to-date with receive/read info, and saves the message.
	 */
	private void tryUpdateRecipientInfo(final GenericMessage msg, final GenericMessageRecipientInfo ri) {
		ParameterList pl = new ParameterList();
		final Date receiveDate = msg.getReceiveDate();
		final Date readDate = msg.getReadDate();
		// Only dates the server's recipient entry lacks but the message holds locally are sent.
		// Example: server receive date set, server read date null, local read date set, so only
		// parameter 5 is sent.
		if (ri.getReadDate() == null) {
			if (readDate != null) {
				pl.setDateParam(5, readDate);
			}
		}
		if (ri.getReceiveDate() == null) {
			if (receiveDate != null) {
				pl.setDateParam(4, receiveDate);
			}
		}
		if (pl.hasParams()) {
			PTTUpdateRecipientInfoRequest pkt = new PTTUpdateRecipientInfoRequest(msg.getRootId(), msg.getMessageId(), pl);
			// Asynchronous: on a successful response both dates are written into the recipient
			// entry and the message is saved again. A failure is only logged.
			client.sendRequest(pkt, new PTTResponseCallback() {
				public void onRequestFailed(int errorCode, int errorSubCode, String errorMessage) {
					log.warn("PTTUpdateRecipientInfoRequest request failed: " + errorMessage);
				}
	
				public void onResponseReceived(PTTPacket response) {
					PTTUpdateMessageResponse resp = (PTTUpdateMessageResponse) response;
					if (resp.isSuccessful()) {
						ri.setDateParam(5, readDate);
						ri.setDateParam(4, receiveDate);
						trySave(msg);
					}
				}
			});
		}
		// The message is saved right away, whether or not a request was sent.
		trySave(msg);
	}

	final void trySave(GenericMessage msg) {
		// An IOException is logged rather than propagated, so notification handling and response
		// callbacks go on after a failed save.
		try {
			msg.save();
		} catch (IOException x) {
			log.error("save", x);
		}
	}

	public void setMessageRead(GenericMessage msg) {
		// Acts only on the first call for a message. If the user has no recipient entry the flag
		// is set in memory only, without a save.
		if (!msg.isRead()) {
			msg.setRead();
			ClientDescriptor clientInfo = client.getClientDescriptor();
			if (clientInfo != null) {
				GenericMessageRecipientInfo ri = msg.findRecipient(clientInfo.userId);
				if (ri != null) {
					tryUpdateRecipientInfo(msg, ri);
				}
			}
		}
	}

	public void deleteMessage(GenericMessage message) throws IOException, InterruptedException, MessageUpdateFailedException {
		// The server deletion comes first; local state changes only after a successful response.
		PTTUpdateMessageResponse resp = (PTTUpdateMessageResponse) client.sendRequest(new PTTDeleteMessageRequest(message
				.getRootId(), message.getMessageId()));
		if (!resp.isSuccessful()) {
			throw new MessageUpdateFailedException(resp.getFailureReason());
		}
		deleteLocally(message);
	}

	private void deleteLocally(GenericMessage message) {
		// Only a root is removed from the map; deleteMessage is then applied to the node itself,
		// and listeners get locallyChanged true.
		if (message.getMessageId() == 1) {
			messageTrees.remove(new Integer(message.getRootId()));
		}
		message.deleteMessage();
		fireOnDeleted(message, true);
	}

	public PTTConnector getConnector() {
		return client;
	}
}
