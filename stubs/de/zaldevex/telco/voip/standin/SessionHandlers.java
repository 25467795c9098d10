// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: sessions as the
 * Android app starts them ("call" on a user). The creator names itself and the others; each
 * online one gets the session request (the creator's copy always auto-accepted, the others' as
 * the creator asked), answers ringing, accepted or hang-up, and the others hear each answer. A
 * session with no one else online is sent back empty; a session with fewer than two
 * participants left is over. Calls in a session: see CallHandlers.
 */
class SessionHandlers {
	private static final Log log = LogFactory.getLog(SessionHandlers.class);

	static class Session {
		final int id;
		final int type;
		/** participant -> its last answer: 0 invited, 1 ringing, 2 accepted */
		final Map<ServerConnection, Integer> states = new LinkedHashMap<ServerConnection, Integer>();

		Session(int id, int type) {
			this.id = id;
			this.type = type;
		}

		boolean hasAccepted(ServerConnection c) {
			Integer state = states.get(c);
			return state != null && state == PTTSessionResponse.RESPONSE_OKAY;
		}

		List<ServerConnection> accepted() {
			List<ServerConnection> r = new ArrayList<ServerConnection>();
			for (ServerConnection c : states.keySet())
				if (hasAccepted(c))
					r.add(c);
			return r;
		}
	}

	private final PttServer server;
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();

	SessionHandlers(PttServer server) {
		this.server = server;
		server.on(42, this::create);
		server.on(44, this::answer);
	}

	Session get(int sessionId) {
		return sessions.get(sessionId);
	}

	private void create(ServerConnection c, PTTPacket p) {
		PTTSessionCreate req = (PTTSessionCreate) p;
		int type = req.type == PTTSessionCreate.TYPE_DISPATCHER_SESSION ? req.type : PTTSessionCreate.TYPE_CONFERENCE_SESSION;
		Session s = new Session(server.nextSessionId(), type);
		s.states.put(c, 0);
		for (int i = 0; req.hasFlag(PTTSessionCreate.FLAG_RECEIVERS_SET) && i < req.numReceiverIds; i++) {
			ServerConnection o = server.online(req.receiverIds[i]);
			// raw stress clients can't read session packets
			if (o != null && !o.raw && o.user.customer == c.user.customer && !s.states.containsKey(o))
				s.states.put(o, 0);
		}
		if (s.states.size() < 2) {
			log.info(c.user.username + " asks for a session with nobody online");
			PTTSessionRequest empty = new PTTSessionRequest(type, s.id, c.descriptor());
			empty.setEmptySession();
			empty.setAutoAccept(true);
			c.send(empty);
			return;
		}
		sessions.put(s.id, s);
		for (ServerConnection o : s.states.keySet()) {
			PTTSessionRequest r = new PTTSessionRequest(type, s.id, c.descriptor());
			if (req.hasFlag(PTTSessionCreate.FLAG_TOPIC_SET) && req.topic != null)
				r.setTopic(req.topic);
			// the creator's client builds its copy without an originator: it must not ask itself
			r.setAutoAccept(o == c || req.isAutoAccept());
			o.send(r);
		}
		log.info(c.user.username + " opens session " + s.id + " with " + (s.states.size() - 1) + " others");
	}

	/** 1 ringing and 2 accepted move a participant on; 10 and up take it out. */
	private void answer(ServerConnection c, PTTPacket p) {
		PTTSessionResponse r = (PTTSessionResponse) p;
		Session s = sessions.get(r.sessionId);
		Integer state = s == null ? null : s.states.get(c);
		// a late answer to a session that is over, or one that goes back
		if (state == null || (r.response < PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE && r.response <= state))
			return;
		tellOthers(s, c, r.response);
		if (r.response >= PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE)
			leave(s, c, false);
		else
			s.states.put(c, r.response);
	}

	private void tellOthers(Session s, ServerConnection c, int code) {
		for (ServerConnection o : s.states.keySet()) {
			if (o == c)
				continue;
			PTTSessionNotification n = new PTTSessionNotification(s.id, c.user.id, code);
			n.setClientDescriptor(c.descriptor());
			o.send(n);
		}
	}

	private void leave(Session s, ServerConnection c, boolean gone) {
		s.states.remove(c);
		server.calls.leavingSession(c, s.id, gone);
		log.info(c.user.username + " leaves session " + s.id);
		if (s.states.size() < 2) {
			// the last one heard the others leave: its client closes the session itself
			server.calls.sessionEnded(s.id);
			sessions.remove(s.id);
			log.info("session " + s.id + " is over");
		}
	}

	/** The connection goes away: it hangs up in each of its sessions. */
	void leaving(ServerConnection c) {
		for (Session s : new ArrayList<Session>(sessions.values()))
			if (s.states.containsKey(c)) {
				tellOthers(s, c, PTTSessionNotification.RESPONSE_HANGUP);
				leave(s, c, true);
			}
	}
}
