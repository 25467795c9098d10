// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: group calls and
 * session calls. One talker per group (or session) holds the floor; every other member of the
 * group (every other participant that accepted the session) gets a start-call under its own server
 * call id, the talker's voice data relayed under that id in fresh packets, and a stop-call when the
 * talker stops, leaves or goes away. The server never decodes the voice.
 */
class CallHandlers {
	private static final Log log = LogFactory.getLog(CallHandlers.class);

	static class Call {
		final ServerConnection talker;
		/** the group of a group call, 0 for a session call */
		final int groupId;
		/** the session of a session call, 0 for a group call */
		final int sessionId;
		final int type;
		/** receiver session -> the call id it knows the call by */
		final Map<ServerConnection, Integer> receivers = new LinkedHashMap<ServerConnection, Integer>();

		Call(ServerConnection talker, int groupId, int sessionId, int type) {
			this.talker = talker;
			this.groupId = groupId;
			this.sessionId = sessionId;
			this.type = type;
		}

		/** key in floors: the group id, or minus the session id */
		int floor() {
			return sessionId != 0 ? -sessionId : groupId;
		}

		String where() {
			return sessionId != 0 ? "session " + sessionId : "group " + groupId;
		}
	}

	private final PttServer server;
	/** the call holding each floor, see Call.floor() */
	private final Map<Integer, Call> floors = new HashMap<Integer, Call>();

	CallHandlers(PttServer server) {
		this.server = server;
		server.on(11, this::startCall);
		server.on(13, this::receiverReply);
		server.on(14, this::voice);
		server.on(15, this::stopCall);
	}

	private Call callOf(ServerConnection talker) {
		for (Call call : floors.values())
			if (call.talker == talker)
				return call;
		return null;
	}

	private void refuse(ServerConnection c, PTTStartCallRequest req, int reason) {
		PTTStartCallResponse r = new PTTStartCallResponse(false, req.type);
		r.setReason(reason);
		c.send(PttServer.answer(req, r));
	}

	private void startCall(ServerConnection c, PTTPacket p) {
		PTTStartCallRequest req = (PTTStartCallRequest) p;
		Call own = callOf(c);
		if (own != null)
			end(own, 0);
		if (req.type == PTTStartCallRequest.TYPE_SESSION_BROADCAST) {
			startSessionCall(c, req);
			return;
		}
		if (req.type != PTTStartCallRequest.TYPE_GROUP_BROADCAST) {
			// direct and dispatcher calls: nothing in the project can start them
			refuse(c, req, PTTStartCallResponse.REASON_DENIED);
			return;
		}
		Directory.Group g = server.directory.group(c.user.customer, c.groupId);
		if (g == null) {
			refuse(c, req, PTTStartCallResponse.REASON_NO_GROUP);
			return;
		}
		Directory.Member m = g.member(c.user.id);
		boolean mayTalk = m != null && (m.moderator || m.operator) || g.ownerId == c.user.id;
		if ((m != null && m.muted) || (g.voiceModerated == 1 && !mayTalk)) {
			refuse(c, req, PTTStartCallResponse.REASON_MUTED);
			return;
		}
		Call busy = floors.get(g.id);
		if (busy != null) {
			log.info(c.user.username + " refused in group " + g.name + ": " + busy.talker.user.username + " talks");
			refuse(c, req, PTTStartCallResponse.REASON_GROUP_BUSY);
			return;
		}
		open(new Call(c, g.id, 0, req.type), req, server.membersOf(g.id));
	}

	/** A participant that accepted the session talks to the others that accepted it. */
	private void startSessionCall(ServerConnection c, PTTStartCallRequest req) {
		SessionHandlers.Session s = req.hasFlag(PTTStartCallRequest.FLAG_SESSION_SET) ? server.sessions.get(req.sessionId) : null;
		if (s == null || !s.hasAccepted(c)) {
			refuse(c, req, PTTStartCallResponse.REASON_DENIED);
			return;
		}
		Call busy = floors.get(-s.id);
		if (busy != null) {
			refuse(c, req, PTTStartCallResponse.REASON_GROUP_BUSY);
			return;
		}
		open(new Call(c, 0, s.id, req.type), req, s.accepted());
	}

	/** Takes the floor: the talker's reply, then a start-call to each receiver under a new id. */
	private void open(Call call, PTTStartCallRequest req, List<ServerConnection> receivers) {
		ServerConnection c = call.talker;
		floors.put(call.floor(), call);
		PTTStartCallResponse ok = new PTTStartCallResponse(true, req.type);
		ok.setCallId(server.nextCallId());
		c.send(PttServer.answer(req, ok));
		for (ServerConnection o : receivers) {
			if (o == c || o.raw)
				continue;
			int id = server.nextCallId();
			call.receivers.put(o, id);
			PTTStartCallRequest start = new PTTStartCallRequest(req.type);
			start.setServerCallId(id);
			start.setOriginator(c.user.id);
			if (call.sessionId != 0)
				start.setSessionId(call.sessionId);
			if (req.hasFlag(PTTStartCallRequest.FLAG_CODEC_SET))
				start.setCodec(req.codec, req.codecParams);
			if (req.hasFlag(PTTStartCallRequest.FLAG_SPEAKER_SET))
				start.setSpeaker(req.speaker);
			o.send(start);
		}
		log.info(c.user.username + " talks in " + call.where() + " to " + call.receivers.size());
	}

	/** A receiver that refuses (its status is not PTT-active) is dropped from the call. */
	private void receiverReply(ServerConnection c, PTTPacket p) {
		PTTStartCallResponse r = (PTTStartCallResponse) p;
		if (r.isOK() || !r.hasFlag(PTTStartCallResponse.FLAG_CALLID_SET))
			return;
		for (Call call : floors.values()) {
			Integer id = call.receivers.get(c);
			if (id != null && id.intValue() == r.getCallId())
				call.receivers.remove(c);
		}
	}

	/** The talker's data, whatever call id it carries, goes to each receiver under its own id. */
	private void voice(ServerConnection c, PTTPacket p) {
		Call call = callOf(c);
		byte[] data = ((PTTVoiceData) p).data;
		if (call == null || data == null || data.length == 0)
			return;
		for (Map.Entry<ServerConnection, Integer> r : call.receivers.entrySet())
			r.getKey().send(new PTTVoiceData(r.getValue(), data));
	}

	private void stopCall(ServerConnection c, PTTPacket p) {
		Call call = callOf(c);
		if (call != null)
			end(call, 0);
	}

	/** Ends the call: stop-calls to the receivers, the floor is free; reason > 0 tells the talker. */
	private void end(Call call, int interruptReason) {
		floors.remove(call.floor());
		for (Map.Entry<ServerConnection, Integer> r : call.receivers.entrySet())
			r.getKey().send(new PTTStopCall(call.type, r.getValue()));
		if (interruptReason > 0)
			call.talker.send(new PTTCallInterrupted(interruptReason));
		log.info(call.talker.user.username + " stops talking in " + call.where());
	}

	/** Stops the session's group call, if it talks in its group. */
	void interrupt(ServerConnection c, int reason) {
		Call own = callOf(c);
		if (own != null && own.sessionId == 0)
			end(own, reason);
	}

	/**
	 * The session leaves its group or goes away: its own group call ends, and it stops receiving
	 * group calls (with a stop-call unless it is gone, reason 0). Session calls go on.
	 */
	void leaving(ServerConnection c, int reason) {
		interrupt(c, reason);
		for (Call call : new ArrayList<Call>(floors.values())) {
			Integer id = call.sessionId == 0 ? call.receivers.remove(c) : null;
			if (id != null && reason > 0)
				c.send(new PTTStopCall(call.type, id));
		}
	}

	/**
	 * The connection leaves a 1:1 session: its call there ends, and it stops receiving that
	 * session's call (with a stop-call unless it is gone).
	 */
	void leavingSession(ServerConnection c, int sessionId, boolean gone) {
		Call call = floors.get(-sessionId);
		if (call == null)
			return;
		if (call.talker == c) {
			end(call, 0);
			return;
		}
		Integer id = call.receivers.remove(c);
		if (id != null && !gone)
			c.send(new PTTStopCall(call.type, id));
	}

	/** The session is over: its call, if any, ends. */
	void sessionEnded(int sessionId) {
		Call call = floors.get(-sessionId);
		if (call != null)
			end(call, 0);
	}
}
