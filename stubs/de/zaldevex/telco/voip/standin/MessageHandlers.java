// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: chat messages.
 * A submitted message (a new root; replies are not supported) goes to a user name or to the
 * participants of a "#group"; each recipient gets it when online, else when it logs in. The
 * receive and read dates a recipient reports go back to the sender the same way. A delete drops
 * the message for the one who asks; it is forgotten when nobody holds it any more.
 */
class MessageHandlers implements PTTErrorCodes, PTTMessageConstants {
	private static final Log log = LogFactory.getLog(MessageHandlers.class);

	static class Recipient {
		final int userId;
		final String username, alias;
		/** receive date (4) and read date (5) as reported, seconds */
		final ParameterList params = new ParameterList();
		boolean holds = true;

		Recipient(Directory.User u) {
			this.userId = u.id;
			this.username = u.username;
			this.alias = u.alias;
		}
	}

	static class Message {
		final int rootId;
		final MessageType type;
		final MessageSenderDescriptor sender;
		final MessageAttributes attributes = new MessageAttributes();
		final Map<Integer, Recipient> recipients = new LinkedHashMap<Integer, Recipient>();
		/** part code -> data */
		final Map<Integer, byte[]> parts = new LinkedHashMap<Integer, byte[]>();
		boolean senderHolds = true;
		/** users whose copy is missing or behind: they get the message when online */
		final Set<Integer> outdated = new LinkedHashSet<Integer>();

		Message(int rootId, MessageType type, Directory.User sender) {
			this.rootId = rootId;
			this.type = type;
			this.sender = new MessageSenderDescriptor(sender.id, sender.username, sender.alias);
		}

		boolean heldBy(int userId) {
			Recipient r = recipients.get(userId);
			return (userId == sender.getUserId() && senderHolds) || (r != null && r.holds);
		}
	}

	private final PttServer server;
	private final Map<Integer, Message> messages = new LinkedHashMap<Integer, Message>();
	private int nextRootId = 1;

	MessageHandlers(PttServer server) {
		this.server = server;
		server.on(81, this::submit);
		server.on(88, this::recipientInfo);
		server.on(89, this::delete);
	}

	/** The id to answer with: 0 for a request sent without one (the reply then matches nothing). */
	private static int replyId(PTTPacket p) {
		return p.hasPacketId() ? Math.max(p.getId(), 0) : 0;
	}

	private static PTTUpdateMessageResponse failure(PTTPacket req, int error, String reason) {
		return new PTTUpdateMessageResponse(replyId(req), error, reason);
	}

	/* ---- 81 submit ---- */

	private void submit(ServerConnection c, PTTPacket p) {
		PTTSubmitMessageRequest req = (PTTSubmitMessageRequest) p;
		try {
			MessageDescriptor md = req.getMessage();
			if (md.getRootId() != 0 || md.getParentId() != 0) {
				c.send(failure(req, ERROR_NOT_IMPLEMETED, "replies are not supported by the stand-in PTT server"));
				return;
			}
			String to = md.getAttributes() == null ? null : md.getAttributes().getRecipients();
			List<Directory.User> targets = new ArrayList<Directory.User>();
			PTTUpdateMessageResponse refused = resolve(c, req, to, targets);
			if (refused != null) {
				log.info(c.user.username + " can't send to \"" + to + "\": " + refused.getFailureReason());
				c.send(refused);
				return;
			}
			Message m = new Message(nextRootId++, md.getType(), c.user);
			m.attributes.addParams(md.getAttributes().getParams());
			m.attributes.setRecipients(to);
			m.attributes.setDateParam(PARAM_CREATION_DATE, new Date());
			for (Directory.User u : targets)
				m.recipients.put(u.id, new Recipient(u));
			Vector<?> parts = req.getParts().getParts();
			for (int i = 0; parts != null && i < parts.size(); i++) {
				MessagePart part = (MessagePart) parts.elementAt(i);
				m.parts.put(part.getCode(), read(part));
			}
			messages.put(m.rootId, m);
			log.info(c.user.username + " sends message " + m.rootId + " to \"" + to + "\" (" + targets.size() + " recipients)");
			c.send(new PTTUpdateMessageResponse(replyId(req), m.rootId, TOP_MESSAGE_ID));
			m.outdated.addAll(m.recipients.keySet());
			flush(m);
		} finally {
			req.close();
		}
	}

	private static byte[] read(MessagePart part) {
		try {
			InputStream in = part.getData();
			return in == null ? new byte[0] : in.readNBytes(Math.max(part.getLength(), 0));
		} catch (IOException e) {
			// the payload is in memory already
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fills targets from the recipients text: user names and "#group" names, separated by , or ;
	 * (the sender is never its own recipient). Returns the refusal, or null.
	 */
	private PTTUpdateMessageResponse resolve(ServerConnection c, PTTPacket req, String to, List<Directory.User> targets) {
		Directory directory = server.directory;
		boolean named = false;
		for (String name : (to == null ? "" : to).split("[,;]")) {
			name = name.trim();
			if (name.length() == 0)
				continue;
			named = true;
			if (name.startsWith("#")) {
				Directory.Group g = directory.findGroup(c.user.customer, name.substring(1));
				if (g == null)
					return failure(req, ERROR_GROUP_NOT_FOUND, "no group " + name);
				Directory.Member me = g.member(c.user.id);
				if (!directory.isParticipant(g, c.user.id))
					return failure(req, ERROR_PERMISSION_DENIED, "not a member of " + name);
				if (g.textModerated == 1 && !me.moderator && !g.isManager(c.user.id))
					return failure(req, ERROR_PERMISSION_DENIED, "only moderators write to " + name);
				for (Directory.Member m : g.members.values())
					if (m.status == 3)
						add(targets, directory.user(m.userId), c);
			} else {
				Directory.User u = directory.findUser(c.user.customer, name);
				if (u == null)
					return failure(req, ERROR_USER_NOT_FOUND, "no user " + name);
				add(targets, u, c);
			}
		}
		return named ? null : failure(req, ERROR_BAD_REQUEST, "no recipient");
	}

	private static void add(List<Directory.User> targets, Directory.User u, ServerConnection sender) {
		if (u != null && u.id != sender.user.id && !targets.contains(u))
			targets.add(u);
	}

	/* ---- delivery ---- */

	/** The message as its holders see it: sender, attributes, recipients with their dates, parts. */
	private PTTMessageNotification notification(Message m) {
		MessageDescriptor d = new MessageDescriptor(m.rootId, TOP_MESSAGE_ID, m.type, 0, 0);
		d.setSender(m.sender);
		d.setAttributes(m.attributes);
		Vector<MessageRecipientDescriptor> recipients = new Vector<MessageRecipientDescriptor>();
		for (Recipient r : m.recipients.values()) {
			MessageRecipientDescriptor rd = new MessageRecipientDescriptor(r.userId, r.params);
			rd.setUsername(r.username);
			rd.setAlias(r.alias);
			recipients.add(rd);
		}
		d.setRecipients(recipients);
		PTTMessageNotification n = new PTTMessageNotification(PTTMessageNotification.TYPE_NEW_OR_CHANGED, null, d);
		for (Map.Entry<Integer, byte[]> e : m.parts.entrySet()) {
			MessagePart part = new MessagePart(e.getKey());
			part.setData(e.getValue().length, new ByteArrayInputStream(e.getValue()));
			n.getParts().addPart(part);
		}
		return n;
	}

	/** Sends the message to each outdated holder that is online (raw stress clients can't read it). */
	private void flush(Message m) {
		for (Integer userId : new ArrayList<Integer>(m.outdated)) {
			ServerConnection o = server.online(userId);
			if (!m.heldBy(userId)) {
				m.outdated.remove(userId);
			} else if (o != null && !o.raw) {
				o.send(notification(m));
				m.outdated.remove(userId);
			}
		}
	}

	/** After a login: what came or changed while the user was away. */
	void deliverPending(ServerConnection c) {
		for (Message m : messages.values())
			if (m.outdated.contains(c.user.id))
				flush(m);
	}

	/* ---- 88 receive and read dates, 89 delete ---- */

	private void recipientInfo(ServerConnection c, PTTPacket p) {
		PTTUpdateRecipientInfoRequest req = (PTTUpdateRecipientInfoRequest) p;
		Message m = req.getMessageId() == TOP_MESSAGE_ID ? messages.get(req.getRootId()) : null;
		Recipient r = m == null ? null : m.recipients.get(c.user.id);
		if (r == null || !r.holds) {
			c.send(failure(req, ERROR_MESSAGE_NOT_FOUND, "no message " + req.getRootId() + "/" + req.getMessageId() + " for you"));
			return;
		}
		boolean changed = false;
		for (int code : new int[] { PARAM_RECEIVE_DATE, PARAM_READ_DATE }) {
			// the first date reported stands; text that is no date is dropped
			Date date = req.getParams().getDateParam(code);
			if (date != null && r.params.getTextParam(code) == null) {
				r.params.setDateParam(code, date);
				changed = true;
			}
		}
		c.send(new PTTUpdateMessageResponse(replyId(req), m.rootId, TOP_MESSAGE_ID));
		if (changed && m.senderHolds) {
			m.outdated.add(m.sender.getUserId());
			flush(m);
		}
	}

	private void delete(ServerConnection c, PTTPacket p) {
		PTTDeleteMessageRequest req = (PTTDeleteMessageRequest) p;
		Message m = req.getMessageId() == TOP_MESSAGE_ID ? messages.get(req.getRootId()) : null;
		if (m == null || !m.heldBy(c.user.id)) {
			c.send(failure(req, ERROR_MESSAGE_NOT_FOUND, "no message " + req.getRootId() + "/" + req.getMessageId() + " for you"));
			return;
		}
		drop(m, c.user.id);
		c.send(new PTTUpdateMessageResponse(replyId(req), m.rootId, TOP_MESSAGE_ID));
	}

	/** The user no longer holds the message; nobody holding it, it is gone. */
	private void drop(Message m, int userId) {
		if (m.sender.getUserId() == userId)
			m.senderHolds = false;
		Recipient r = m.recipients.get(userId);
		if (r != null)
			r.holds = false;
		m.outdated.remove(userId);
		boolean held = m.senderHolds;
		for (Recipient o : m.recipients.values())
			held |= o.holds;
		if (!held)
			messages.remove(m.rootId);
	}

	/** A deleted account holds nothing. */
	void forget(int userId) {
		for (Message m : new ArrayList<Message>(messages.values()))
			drop(m, userId);
	}
}
