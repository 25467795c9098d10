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
 * Stand-in for the PTT server, which is not part of the project and can't be had: group calls.
 * One talker per group holds the floor; every other member of the group gets a start-call under
 * its own server call id, the talker's voice data relayed under that id in fresh packets, and a
 * stop-call when the talker stops, leaves or goes away. The server never decodes the voice.
 */
class CallHandlers {
	private static final Log log = LogFactory.getLog(CallHandlers.class);

	static class Call {
		final ServerConnection talker;
		final int groupId;
		final int type;
		/** receiver session -> the call id it knows the call by */
		final Map<ServerConnection, Integer> receivers = new LinkedHashMap<ServerConnection, Integer>();

		Call(ServerConnection talker, int groupId, int type) {
			this.talker = talker;
			this.groupId = groupId;
			this.type = type;
		}
	}

	private final PttServer server;
	/** the call holding each group's floor */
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
		if (req.type != PTTStartCallRequest.TYPE_GROUP_BROADCAST) {
			// direct, dispatcher and session calls are not part of the stand-in yet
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
		Call call = new Call(c, g.id, req.type);
		floors.put(g.id, call);
		PTTStartCallResponse ok = new PTTStartCallResponse(true, req.type);
		ok.setCallId(server.nextCallId());
		c.send(PttServer.answer(req, ok));
		for (ServerConnection o : server.membersOf(g.id)) {
			if (o == c || o.raw)
				continue;
			int id = server.nextCallId();
			call.receivers.put(o, id);
			PTTStartCallRequest start = new PTTStartCallRequest(req.type);
			start.setServerCallId(id);
			start.setOriginator(c.user.id);
			if (req.hasFlag(PTTStartCallRequest.FLAG_CODEC_SET))
				start.setCodec(req.codec, req.codecParams);
			if (req.hasFlag(PTTStartCallRequest.FLAG_SPEAKER_SET))
				start.setSpeaker(req.speaker);
			o.send(start);
		}
		log.info(c.user.username + " talks in group " + g.name + " to " + call.receivers.size());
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
		floors.remove(call.groupId);
		for (Map.Entry<ServerConnection, Integer> r : call.receivers.entrySet())
			r.getKey().send(new PTTStopCall(call.type, r.getValue()));
		if (interruptReason > 0)
			call.talker.send(new PTTCallInterrupted(interruptReason));
		log.info(call.talker.user.username + " stops talking in group " + call.groupId);
	}

	/** Stops the session's call, if it talks. */
	void interrupt(ServerConnection c, int reason) {
		Call own = callOf(c);
		if (own != null)
			end(own, reason);
	}

	/**
	 * The session leaves its group or goes away: its own call ends, and it stops receiving
	 * (with a stop-call unless it is gone, reason 0).
	 */
	void leaving(ServerConnection c, int reason) {
		interrupt(c, reason);
		for (Call call : new ArrayList<Call>(floors.values())) {
			Integer id = call.receivers.remove(c);
			if (id != null && reason > 0)
				c.send(new PTTStopCall(call.type, id));
		}
	}

	/** Calls in progress, for tests and later features. */
	List<Call> calls() {
		return new ArrayList<Call>(floors.values());
	}
}
