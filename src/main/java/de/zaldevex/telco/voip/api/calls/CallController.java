/*
 * Routes push-to-talk call and session packets from the connector to the right playback queue and
 * tracks session state. The constructor registers a handler per packet type plus a disconnect
 * listener, then restores persisted direct calls; after that each incoming call is keyed by call
 * id in incomingCalls, fed by voice packets and closed by a stop packet. Direct calls play through
 * one shared PlaybackController, session calls through the active session's own controller, and
 * while a session is active the direct-call controller stays muted. Outgoing calls are delegated
 * to OutgoingCall, and listeners hear of session and playback events.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.storage.InMemoryObject;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Control streaming calls used to download recorded audio 
 * streams in direct or session mode.
 *
 */

public class CallController implements PTTPropertyConstants {
    private final static Log log = LogFactory.getLog(CallController.class);

    /**
     * Calls still receiving voice data, keyed by Integer call id; a request without a server call
     * id is stored under -1, so only one such call can be open at a time.
     */
    private Hashtable incomingCalls = new Hashtable();
    /**
     * Known sessions keyed by Integer session id; entries are added in onSessionRequest and
     * removed on completion, by removeSession or on disconnect.
     */
    private Hashtable sessions      = new Hashtable();
    private Vector    listeners     = new Vector();
	/**
	 * At most one session is active; while this is non-null the direct-call playbackController is
	 * kept muted, and each path that clears it also unmutes.
	 */
	private SessionController activeSession = null;

	private PTTConnector connector;
    private ClientListController clientList;
    private PlaybackController playbackController;
    private OutgoingCall  outgoingCall;
    private ObjectStore   store;

    public CallController(PTTConnector connector, ClientListController clientList, int maxCalls) {
		this.connector = connector;
        this.clientList= clientList;
        this.playbackController = new PlaybackController(this, maxCalls);
        
		outgoingCall = new OutgoingCall(connector);
		/*
		 *  Register packet handlers...
		 */
		connector.addPacketHandler(PTTProtocol.PTT_STARTCALL_REQUEST, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
				onStartCallRequest((PTTStartCallRequest)packet);
			}
		});
		connector.addPacketHandler(PTTProtocol.PTT_CALL_FINISHED, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
				onStopCall((PTTStopCall)packet);
			}
		});
		connector.addPacketHandler(PTTProtocol.PTT_VOICEDATA, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
				onVoiceData((PTTVoiceData)packet);
			}
		});
        connector.addPacketHandler(PTTProtocol.PTT_STARTCALL_RESPONSE, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
                onStartCallResponse((PTTStartCallResponse)packet);
			}
        });
        connector.addPacketHandler(PTTProtocol.PTT_CALL_INTERRUPTED, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
                onCallInterrupted((PTTCallInterrupted)packet);
			}
        });
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_REQUEST, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
                onSessionRequest((PTTSessionRequest)packet);
			}
        });
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_NOTIFICATION, new PTTPacketHandler() {
			@Override
			public void processPacket(PTTPacket packet) throws IOException {
				onSessionNotification((PTTSessionNotification)packet);
			}
		});
		connector.addConnectorListener(new PTTConnectorListener() {
			public void onPTTDisconnected(boolean reconnect, int code, String reason, int otherClientId) {
				onDisconnected();
			}
		});
        
        /* Retrieve stored calls */
        
        store = connector.getStore("user.calls");
        // Restores the calls kept in the "user.calls" store; new direct calls in
        // onStartCallRequest take their objects from this same store.
        loadStoredCalls();
    }
    
    /**
     * Mute is set before the calls are added and cleared only after moveTo(-1), so the whole
     * restore runs with direct playback muted.
     */
    private void loadStoredCalls() {
        Vector         callLst = store.sortedListAll(false);
        playbackController.setMute(true);
        for(int i=0; i < callLst.size(); i++) {
            StoredObject obj = (StoredObject)callLst.elementAt(i);
            IncomingCallData call = new IncomingCallData(playbackController, obj);
            playbackController.addCall(call);
        }
        playbackController.moveTo(-1);
        playbackController.setMute(false);
    }

    public PTTConnector getConector() {
        return connector;
    }

	public ClientData findClient(int userId) {
        return clientList.getClientData(userId);
	}

    public IncomingCallHistory getDirectCallHistory() {
        return playbackController.getCallHistory();
    }

    public PlaybackController getStandaloneCalls() {
        return playbackController;
    }

    /**
     * Both overloads pass -1 as the third startCall argument; only the comment differs.
     */
    public boolean startDirectCall(int targetId, int path) {
		return outgoingCall.startCall(targetId, path, -1, null);
    }

    public boolean startDirectCall(int targetId, int path, String comment) {
		return outgoingCall.startCall(targetId, path, -1, comment);
    }

	/**
	 * A group call is a direct call to target 0 with path -1.
	 */
	public boolean startGroupCall() {
		return startDirectCall(0, -1);
	}

    public void stopCall() {
        outgoingCall.stopCall();
    }
    
    /**
     * Returns true only when a packet was sent. If a known session was started by target, it is
     * accepted: the target's calling mark is cleared, a PTTSessionResponse for that session is
     * sent and the session is activated; a send failure returns false without activating.
     * Otherwise a PTTSessionCreate listing this client and target is sent; no session object is
     * created here, since onSessionRequest creates and activates sessions when a request arrives.
     */
    public boolean createSession(int path, int target, boolean autoAccept, String topic) {
	  	boolean requested = false;
        
	  	/* Search for existing session. */
	  	Enumeration iter = sessions.keys();
	  	SessionController session = null;
	  	// session is reset to null after each non-matching entry, so it is non-null after the loop
	  	// only on a match; entries whose getOriginator() is null are skipped.
	  	while(iter.hasMoreElements()) {
	  		Integer  key  = (Integer)iter.nextElement();
	  		session = (SessionController)sessions.get(key);
	  		if(session.getOriginator() != null && session.getOriginatorId() == target) break;
	  		session = null;
	  	}

	  	if(session != null) {
            /* Accept existing session */
			clientList.setCalling(target, null);
			PTTSessionResponse response = new PTTSessionResponse(session.getSessionId(), 2);
			try{
				connector.sendPacket(response);
                requested = true;
			}catch(IOException ignore) {return requested;}
            activateSession(session);
        } else {
            /* Create new session */
			PTTSessionCreate create = new PTTSessionCreate(0);
			create.setAutoAccept(autoAccept);
			if(topic != null) create.setTopic(topic);
			ClientDescriptor desc = connector.getClientDescriptor();
			// Without a client descriptor the own user id for the receiver list is unknown, so
			// nothing is sent and false is returned.
			if(desc == null) return requested;
			create.setReceivers(new int[]{desc.userId, target});
			try{
				connector.sendPacket(create);
                requested = true;
			}catch(IOException ignore) {/* */}
		}
       return requested;
	}
    
    /**
     * Replaces any previous active session without removing it from sessions, then notifies
     * listeners that this one was accepted.
     */
    private void activateSession(SessionController session) {
		/* Mute direct call playback */
		playbackController.setMute(true);
		activeSession = session;
		/* Open session */
		notifySessionAccepted(session);
    }
    
    /**
     * While push-to-talk is inactive the request is refused with a negative response. Otherwise
     * the originator id (flag 8) is required, and the call id comes from flag 1 or defaults to -1;
     * a duplicate id throws before anything is stored. Direct calls get a persistent object from
     * the store and join the shared playbackController; session calls must name the active session
     * and get an in-memory object and that session's controller. Each accepted call is registered
     * in incomingCalls before the positive response is sent.
     */
    protected void onStartCallRequest(PTTStartCallRequest request) throws IOException {
        if(!connector.isPttActive()) {
            log.debug("Push-to-talk isn't active");
            connector.sendPacket(request.newReponse(false));
        }else{
            if(!request.hasFlag(8)) 
                throw new IllegalArgumentException("Start call request doesn't have originator id");

            int callId = -1;
            if(request.hasFlag(1)) callId = request.serverCallId;
            if(incomingCalls.containsKey(new Integer(callId)))
                throw new IllegalArgumentException("Call id conflict");

            // A sender missing from the client list still gets a descriptor holding just its id,
            // so the call is accepted either way.
            ClientData client = findClient(request.originatorId);

            ClientDescriptor originator = null;
            if(client != null) originator = client.getDescriptor();
            else originator = new ClientDescriptor(request.originatorId); 

            if(PTTStartCallRequest.isStandaloneCall(request.type)) {
                StoredObject store = this.store.newObject();
                IncomingCallData call = new IncomingCallData(playbackController, store, originator, request.type, request.getCodec(), request.getSpeaker());
                incomingCalls.put(new Integer(callId), call);
                playbackController.addCall(call);
                connector.sendPacket(request.newReponse(true));
            }else if(PTTStartCallRequest.isSessionCall(request.type)){
                if(!request.hasFlag(16)) 
                    throw new RuntimeException("Session id is not set");
                
                SessionController session = (SessionController)sessions.get(new Integer(request.sessionId));
                // A known but inactive session is refused like an unknown one, so session calls
                // only ever reach the controller of activeSession.
                if(session == null || session != activeSession) {
                    log.warn("Session " + request.sessionId + " not active");
                    connector.sendPacket(request.newReponse(false));
                }else{
                    InMemoryObject store = new InMemoryObject();
                    IncomingCallData call = new IncomingCallData(session.getPlaybackController(), store, originator, request.type, request.getCodec(), request.getSpeaker());
                    incomingCalls.put(new Integer(callId), call);
                    session.getPlaybackController().addCall(call);
                    connector.sendPacket(request.newReponse(true));
                }
            }else{
                throw new RuntimeException("onStartCallRequest unknown type");
            }
        }
    }

    /**
     * Calls without flag 1 are looked up under -1, matching how onStartCallRequest stored them.
     * The entry is removed before callFinished, so voice packets still arriving for this id are
     * dropped by onVoiceData.
     */
    protected void onStopCall(PTTStopCall call) {
        int callId = -1;
        if(call.hasFlag(1)) callId = call.callId;
        IncomingCallData data = (IncomingCallData)incomingCalls.get(new Integer(callId));
        if(data == null) {
            /* Call has not found */
            throw new IllegalArgumentException("Call not found");
        }
        incomingCalls.remove(new Integer(callId));
        /* Inform call to data finished */
        data.callFinished();
    }

    /**
     * Uses callId without checking flag 1; data for an unknown or already finished call is dropped
     * silently.
     */
    protected void onVoiceData(PTTVoiceData data) {
        Integer key = new Integer(data.callId);
        IncomingCallData call = (IncomingCallData)incomingCalls.get(key);
        if(call != null) {
            call.addData(data.data);
        }
    }

    protected void onStartCallResponse(PTTStartCallResponse response) throws IOException {
        outgoingCall.onStartCallResponse(response);
    }

    /**
     * Ends the outgoing call, then plays the error tone unless the property
     * "ptt.sound.outgoingcall.failed" is set to false; it defaults to true.
     */
    protected void onCallInterrupted(PTTCallInterrupted interrupt) {
        stopCall();
        if(connector.getBoolProperty("ptt.sound.outgoingcall.failed", true))
            connector.getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
    }

	/**
	 * Ignored entirely when the connector has no client descriptor. Each branch stores the session
	 * by id, replacing any entry with the same id, activates it and then notifies listeners of the
	 * request. A request from this client itself gets no originator client; one from a listed
	 * client marks that client as calling; one from an unknown sender gets a ClientData built from
	 * the request's descriptor, which clientList is not told about.
	 */
	protected void onSessionRequest(PTTSessionRequest request) throws IOException {
		log.debug("Session request " + request.sessionId + " from " + request.originator.userId);
		
		ClientDescriptor desc = connector.getClientDescriptor();
		if(desc != null) {
			if(request.originator.userId == desc.userId) {
				SessionController session = new SessionController(this, request, null);
				sessions.put(new Integer(request.sessionId), session);
				activateSession(session);
                notifySessionRequest(session);
			}else{
                ClientData client = findClient(request.originator.userId);
				if(client != null) {
					SessionController session = new SessionController(this, request, client);
					sessions.put(new Integer(request.sessionId), session);
					clientList.setCalling(client, session);
					activateSession(session);
                    notifySessionRequest(session);
				}else{
                    ClientData data = new ClientData(request.originator);
                    SessionController session = new SessionController(this, request, data);
                    sessions.put(new Integer(request.sessionId), session);
                    activateSession(session);
                    notifySessionRequest(session);
				}
			}
		}
	}

	/**
	 * Notification codes of 10 or more end the session once isCompleted reports true: it is
	 * removed, its originator's calling mark is cleared, and direct playback is unmuted if it was
	 * the active one. The session receives the notification first, so isCompleted can reflect the
	 * one just delivered.
	 */
	protected void onSessionNotification(PTTSessionNotification notification) {
		SessionController session = (SessionController)sessions.get(new Integer(notification.sessionId));
		if(session == null) {
			log.warn("Session " + notification.sessionId + " not found. Maybe it has been refused already.");
		}else{
			session.onSessionNotification(notification);
			if(notification.notification >= 10 && session.isCompleted()) {
				sessions.remove(new Integer(notification.sessionId));
				if(session.getOriginator() != null)	clientList.setCalling(session.getOriginator(), null);
				if(session == activeSession) {
					activeSession = null;
					/* Unmute direct call playback */
					playbackController.setMute(false);
				}
			}
		}
	}

    /**
     * Order matters here: sessions are cleared before removeSession runs, so removeSession returns
     * false, yet it still resets activeSession and unmutes direct playback. Each incoming call is
     * finished before the map is cleared, so none is left open.
     */
    final void onDisconnected() {
        /* Free resources of outgoing call */
        outgoingCall.onDisconnected();
        /* Free resources of incomming calls */
        Enumeration iter = incomingCalls.elements();
        while(iter.hasMoreElements()) {
            IncomingCallData data = (IncomingCallData)iter.nextElement();
            data.callFinished();
        }
        incomingCalls.clear();
        /* Reset calling status from clients */
        iter = sessions.elements();
        while(iter.hasMoreElements()) {
            SessionController session = (SessionController)iter.nextElement();
            clientList.setCalling(session.getOriginator(), null);
        }
        sessions.clear();
        if(activeSession != null) removeSession(activeSession);
    }

    /**
     * Returns true only if the session was still in sessions. The active-session reset does not
     * depend on that result, so a session already dropped from the map can still be deactivated.
     */
    public boolean removeSession(SessionController session) {
        boolean ok = false;
        
        synchronized(this) {
          SessionController s = (SessionController)sessions.remove(new Integer(session.getSessionId()));
          if(s != null) ok = true;
        }
        
        if(session == activeSession) {
			activeSession = null;
            playbackController.setMute(false);
        }
        
        return ok;
    }

	/**
	 * Null and duplicate listeners are ignored; the Vector keeps registration order.
	 */
	public void addListener(CallControllerListener listener) {
		if(listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}
    
	public void removeListener(CallControllerListener listener) {
		if(listener != null && listeners.contains(listener))
			listeners.removeElement(listener);
	}
    
    public void gotoPrevious() {
        playbackController.moveBy(-1);
    }

    public void gotoNext() {
        playbackController.moveBy(+1);
    }

    /**
     * Steps forward by the history's maximum size instead of jumping to a fixed index, leaving any
     * overshoot to moveBy.
     */
    public void gotoLast() {
        playbackController.moveBy(playbackController.getCallHistory().getMaxSize());
    }
    
    public PTTAudioFactory getAudioFactory() {
        return connector.getAudioFactory();
    }
    
    OutgoingCall getOutgoingCall() {
        return outgoingCall;
    }
    
    /**
     * Returns -1 when no client descriptor is available.
     */
    public int getOwnId() {
        ClientDescriptor desc = connector.getClientDescriptor();

        return desc == null ? -1 : desc.userId;
    }
    
    /**
     * Listeners are called in registration order on the caller's thread; an exception from one
     * skips the rest.
     */
    void notifySessionRequest(SessionController session) {
		for(int i=0; i < listeners.size(); i++)	
			((CallControllerListener)listeners.elementAt(i)).onSessionRequest(session);
    }

    void notifySessionAccepted(SessionController session) {
		for(int i=0; i < listeners.size(); i++)	
			((CallControllerListener)listeners.elementAt(i)).onSessionAccepted(session);
    }
    
    void notifyPlaybackStarted(IncomingCallData call) {
		for(int i=0; i < listeners.size(); i++)	
			((CallControllerListener)listeners.elementAt(i)).onPlaybackStarted(call);
    }

    void notifyPlaybackCompleted(IncomingCallData call) {
		for(int i=0; i < listeners.size(); i++)	
			((CallControllerListener)listeners.elementAt(i)).onPlaybackCompleted(call);
    }
}
