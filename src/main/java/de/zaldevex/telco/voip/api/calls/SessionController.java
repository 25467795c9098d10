/*
 * Handles one push-to-talk session on this client. It answers the session request, tracks each
 * remote participant's state from session notifications, and starts or stops this client's
 * broadcast into the session. The constructor sends a ringing response at once, and it also
 * accepts when the request is auto-accept or was started by this user. Notifications update two
 * maps keyed by user id, one for descriptors and one for states, where a state of 10 or more marks
 * a participant as gone. Listeners receive onSessionCompleted when this user is told the session
 * has ended, or when every tracked participant has left.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTConnection;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionController {

    private static final Log log = LogFactory.getLog(SessionController.class);

    private CallController callController;
    private PTTSessionRequest request;
    /**
     * Holds the registered SessionControllerListeners, which addListener keeps free of duplicates.
     * They are notified in the order they were added.
     */
    private Vector listeners = new Vector();
    private int sessionId;
    private int type;
    /**
     * Both maps are keyed by Integer user id. clientDescriptors caches each descriptor, so a later
     * notification without one can still report it.
     */
    private Hashtable clientDescriptors = new Hashtable();
    private Hashtable clientStates = new Hashtable();
    private PlaybackController playbackController;
    /**
     * Set by startCall and cleared by stopCall, so that the outgoing call is only stopped when
     * this controller started it.
     */
    private boolean callStarted = false;
    private ClientData originator;
    private PTTConnection connection;

    public SessionController(CallController callController, PTTSessionRequest request, ClientData originator) throws IOException {
        this.callController = callController;
        this.request = request;
        this.sessionId = request.sessionId;
        this.type = request.type;
        // A negative id is rejected before any packet is sent.
        if (sessionId < 0) {
            throw new IllegalArgumentException();
        }
        // Each session has its own playback history of three entries.
        playbackController = new PlaybackController(callController, 3);
        this.originator = originator;
        connection = callController.getConector().getConnection();
        setRinging();
        // The session is accepted at once when the request is auto-accept or when this user
        // started the session.
        if (request.isAutoAccept() || callController.getOwnId() == originator.getUserId()) {
            acceptSession();
        }

    }

    public int getSessionId() {
        return sessionId;
    }


    public int getOriginatorId() {
        return originator.getDescriptor().userId;
    }

    public ClientData getOriginator() {
        return originator;
    }

    public int getType() {
        return type;
    }


    /**
     * Starts transmission
     *
     * @return true, if successful
     */
    public boolean startCall() {
        callStarted = true;
        // Sends a session broadcast addressed by sessionId. callStarted is already set, whatever
        // this returns.
        return callController.getOutgoingCall().startCall(PTTStartCallRequest.TYPE_SESSION_BROADCAST, -1, sessionId);
    }

    /**
     * Stops transmission
     */
    public void stopCall() {
        // The call is stopped only if startCall ran on this controller since the last stop.
        if (callStarted) {
            callStarted = false;
            callController.getOutgoingCall().stopCall();
        }
    }


    public void leaveSession() {


        // The leave response with code 12 is sent only when the call controller reports that it
        // removed this session. Send errors are ignored.
        if (callController.removeSession(this)) {
            PTTSessionResponse response = new PTTSessionResponse(sessionId, 12);
            try {
                connection.sendPacket(response);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public void setRinging() throws IOException {
        // setRinging sends code 1 and acceptSession sends code 2. hasRingingClient and
        // hasReadyCient look for these same values among the participant states.
        PTTSessionResponse response = new PTTSessionResponse(sessionId, 1);
        connection.sendPacket(response);
    }

    public void acceptSession() throws IOException {
        PTTSessionResponse response = new PTTSessionResponse(sessionId, 2);
        connection.sendPacket(response);
    }

    public boolean isCompleted() {
        // Returns true when no participant state is below 10, which includes the case where no
        // participant is tracked yet.
        Enumeration e = clientStates.elements();
        while (e.hasMoreElements()) {
            int state = ((Integer) e.nextElement()).intValue();
            if (state < 10) {
                return false;
            }
        }
        return true;
    }


    public void addListener(SessionControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }


    public boolean hasRingingClient() {
        Enumeration e = clientStates.elements();
        while (e.hasMoreElements()) {
            int state = ((Integer) e.nextElement()).intValue();
            if (state == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasReadyCient() {
        Enumeration e = clientStates.elements();
        while (e.hasMoreElements()) {
            int state = ((Integer) e.nextElement()).intValue();
            if (state == 2) {
                return true;
            }
        }
        return false;
    }


    public void onSessionNotification(PTTSessionNotification notification) {
        log.debug("Session notification: " + notification.userId + ": " + notification.notification);
        if (notification.userId == callController.getOwnId()) {
            // For this user, any value of 10 or more ends the session. All participant data is
            // dropped, an outgoing call started here is stopped, and listeners are told the
            // session is completed.
            if (notification.notification >= 10) { //Terminating PTT SESSION
                clientStates.clear();
                clientDescriptors.clear();
                stopCall();
                notifySessionCompleted();
           }
        } else { //Change for a Remote Participant

            //Get the Client Descriptor for Current Participant
            ClientDescriptor descriptor;
            // Flag 1 means the notification carries a descriptor, which replaces the cached one.
            // Otherwise the cached descriptor is used, and it is null for a user not seen before.
            if (notification.hasFlag(1)) {
                descriptor = notification.clientDescriptor;
                clientDescriptors.put(new Integer(notification.userId), notification.clientDescriptor);
            } else {
                descriptor = (ClientDescriptor) clientDescriptors.get(new Integer(notification.userId));
            }
            //Is Current Notification State to change Current Notification State
            //If our notification State <10 (not LEFT) then check the CurrentNotification State for Disallow Higher State
            int notificationState = notification.notification;
            Integer currNotificationState = (Integer)clientStates.get(new Integer(notification.userId));
            // States below 10 may only rise, so a notification whose state is not above the stored
            // one is dropped without notifying listeners. For example, with a stored state of 2,
            // an incoming 1 or 2 is ignored, but an incoming 12 is always applied.
            if (currNotificationState != null &&
                notificationState < 10 &&
                currNotificationState.intValue() >= notificationState)
                return;
            
            //Now we can adjust
            clientStates.put(new Integer(notification.userId), new Integer(notificationState));
            notifyClientStateChanged(notification, descriptor);
            // Only a leaving participant can complete the session. Once all states are 10 or more,
            // this client stops its broadcast, leaves the session and notifies listeners.
            if (notificationState >= 10) {
                //if current IncomingNotification state >= 10 (the call left) then check if the state for all customer is Completed
                if (isCompleted()) {
                    //Stop Current Call
                    stopCall();
                    //Leave this Session
                    leaveSession();
                    notifySessionCompleted();
                }
            }
        }
    }


    private void notifyClientStateChanged(PTTSessionNotification notification, ClientDescriptor descriptor) {
        for (int i = 0; i < listeners.size(); i++) {
            ((SessionControllerListener) listeners.elementAt(i)).onClientStateChanged(descriptor,
                    notification.notification);
        }
    }

    private void notifySessionCompleted() {
        for (int i = 0; i < listeners.size(); i++) {
            ((SessionControllerListener) listeners.elementAt(i)).onSessionCompleted();
        }
    }

    /**
     * Lists the aliases of participants whose state is still below 10, separated by commas in
     * Hashtable order, or returns "Unknown" when there are none. For example, alias A with state 2
     * and alias B with state 12 give "A".
     */
    public String getTargets() {
        StringBuffer buffer = new StringBuffer();
        Enumeration e = clientDescriptors.elements();
        boolean first = true;
        while (e.hasMoreElements()) {
            ClientDescriptor d = (ClientDescriptor) e.nextElement();
            int state = ((Integer) clientStates.get(new Integer(d.userId))).intValue();
            if (state < 10) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(d.alias);
            }
        }
        if (buffer.length() == 0) {
            buffer.append("Unknown");
        }
        return buffer.toString();
    }

    /**
     * Gets the PlaybackController
     *
     * @return the PlaybackController
     */
    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public boolean isAutoAccept() {
        return request.isAutoAccept();
    }

    public boolean isEmptySession() {
        return request.isEmptySession();
    }

    public String getTopic() {
        return request.getTopic();
    }
}
