/*
 * Runs the sending side of a push-to-talk call: startCall checks the request, creates a recorder
 * through the connector's audio factory, sends a start request and starts a thread that sends each
 * recorded packet as voice data and then the stop packet. With UDP, a CallPacket is repeated on a
 * timer while no start response has come, and after CLIENT_MAX_WAIT_TIME ms the repeats stop and a
 * final timeout is scheduled. A refusal, a disconnect or a timeout stops the recorder and plays
 * the error tone when enabled. Methods that touch call state lock this object, and the sending
 * thread compares the current recorder with its own to see that its call has ended.
 */
package de.zaldevex.telco.voip.api.calls;

import com.elvirix.obfuscated.CallPacket;

import de.zaldevex.telco.voip.api.PTTConnection;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements mechanism of sending and stopping outgoing voice
 * calls.
 */
public class OutgoingCall implements PTTPropertyConstants
{
    /**
     * Milliseconds of waiting after which the UDP repeats stop and the timeout is armed.
     */
    public static final int CLIENT_MAX_WAIT_TIME = 6000;

    /**
     * Grace in ms after the last repeat before handleTimeout fails the call: repeats at 0, 250, …
     * about 6000 ms, then the timeout fires near 7000 ms.
     */
    public static final int MAX_UDP_LATENCY_TIME = 1000;

    /**
     * Period in ms of the UDP repeats, also the delay before the first timer run.
     */
    public static final int UDP_START_CALL_TIMER_INTERVAL = 250;

    static final Log log = LogFactory.getLog(OutgoingCall.class);

    private PTTConnection connection;

    private long callStartTime;

    /**
     * Recorder of the call in progress, null when none; the sending thread checks this field
     * against its own recorder.
     */
    EncodingRecorder recorder;

    private PTTStartCallRequest startRequest;

    /**
     * Built for each call by beginCall and sent by the sending thread when the call ends.
     */
    PTTStopCall stopPacket;

    /**
     * Interval timer; a daemon, as it is never cancelled and must not keep the JVM up
     */
    private Timer timer = new Timer(true);

    /**
     * Timer task that repeats the UDP start call packet
     */
    private TimerTask udpTimerTask = null;

    /**
     * Timer task to time out response wait
     */
    private TimerTask timeoutTask = null;

    /**
     * call request has been sent
     */
    private boolean requestSent = false;

    /**
     * response received
     */
    private boolean responseReceived = false;

    /**
     * response timed out
     */
    private boolean timedOut = false;

    /**
     * Client side id of the current call, -1 without UDP
     */
    int clientCallId = -1;

    /**
     * Cycles through 0 to 127.
     */
    private int callIdCounter = 0;

    PTTConnector connector;

    public OutgoingCall(PTTConnector connector)
    {
        if (connector == null)
        {
            throw new IllegalArgumentException("connector is null");
        }
        this.connector = connector;
    }

    private boolean isRecording()
    {
        return recorder != null;
    }

    /**
     * Keeps receiverId only for direct unicast and sends a session id only for session broadcast;
     * other known types set receiverId to -1, so no receiver list is set, and an unknown type
     * throws. It then creates the recorder, builds the request with the recorder's codec and the
     * speaker, plays the start tone if enabled and starts recording; any failure returns false
     * with recorder null.
     */
    private boolean beginCall(PTTConnection connection, int type, int receiverId, int sessionId, int clientCallId, String speaker)
    {
        // the session id is only sent for type 3 calls
        int requestSessionId = -1;
        if (type == PTTStartCallRequest.TYPE_GROUP_BROADCAST)
        {
            receiverId = -1;
        }
        else if (type == PTTStartCallRequest.TYPE_DIRECT_UNICAST)
        {
            if (receiverId < 0)
            {
                throw new IllegalArgumentException();
            }
        }
        else if (type == PTTStartCallRequest.TYPE_DIRECT_DISPATCHER_BROADCAST)
        {
            receiverId = -1;
        }
        else if (type == PTTStartCallRequest.TYPE_SESSION_BROADCAST)
        {
            if (sessionId < 0)
            {
                throw new IllegalArgumentException();
            }
            receiverId = -1;
            requestSessionId = sessionId;
        }
        else
        {
            throw new IllegalArgumentException();
        }

        try
        {
            recorder = connector.getAudioFactory().createRecorder();
        }
        catch (IOException e)
        {
            log.error(e);
            return false;
        }

        if (recorder == null)
        {
            log.error("recorder is null");
            return false;
        }

        startRequest = new PTTStartCallRequest(type);
        if (clientCallId >= 0)
        {
            startRequest.setClientCallId(clientCallId);
        }
        if (receiverId >= 0)
        {
            startRequest.setReceivers(new int[]
            {
                receiverId
            });
        }
        if (requestSessionId >= 0)
        {
            startRequest.setSessionId(requestSessionId);
        }
        startRequest.setCodec(recorder.getCodec());
        startRequest.setSpeaker(speaker);

        stopPacket = new PTTStopCall(type);

        if (connector.getBoolProperty("ptt.sound.outgoingcall.start", false))
        {
            connector.getAudioFactory().playTone(ToneGenerator.getStartOutgoingTone(), true);
        }

        try
        {
            recorder.startRecorder();
            return true;
        }
        catch (IOException e)
        {
            log.error(e);
            stopRecording(true);
            return false;
        }
    }

    /**
     * Clearing recorder is what makes the sending thread leave its loop. silent skips the stop
     * tone; the failure paths pass true so only the error tone plays.
     */
    final void stopRecording(boolean silent)
    {
        if (recorder != null)
        {
            recorder.stopRecorder();
            recorder = null;
            if (!silent)
            {
                if (connector.getBoolProperty("ptt.sound.outgoingcall.stop", false))
                {
                    connector.getAudioFactory().playTone(ToneGenerator.getStopOutgoingTone(), false);
                }
            }
        }
    }

    /**
     * Starts new outgoing voice call. Contacts the server and starts sending audio packets getting
     * them from a recorder created by the connector's audio factory
     * @return true if call was initiated
     */
    public final synchronized boolean startCall(int type, int receiverId, int sessionId)
    {
        // Same as the four-argument form with no speaker.
        return startCall(type, receiverId, sessionId, null);
    }

    /**
     * Starts new outgoing voice call. Contacts the server and starts sending audio packets getting
     * them from a recorder created by the connector's audio factory
     * @return true if call was initiated
     */
    public final synchronized boolean startCall(
            int type,
            int receiverId,
            int sessionId,
            String speaker)
    {

        // Returns true once the sending thread is started, before the server answers; a refusal
        // arrives later through onStartCallResponse. A new call is refused while a recorder runs
        // or a response is still pending.
        log.debug("startCall(" + type + ", " + receiverId + "," + sessionId + ")");

        if (type == PTTStartCallRequest.TYPE_DIRECT_UNICAST && receiverId < 0)
        {
            throw new IllegalArgumentException();
        }

        if (type == PTTStartCallRequest.TYPE_SESSION_BROADCAST && sessionId < 0)
        {
            throw new IllegalArgumentException();
        }

        if (isRecording())
        {
            log.warn("Call failed: recorder is still active");
            return false;
        }

        if (isWaitingForResponse())
        {
            log.warn("Call failed: still waiting for response");
            return false;
        }

        connection = connector.getConnection();
        if (!connection.isConnected())
        {
            log.warn("Call failed: no connection");
            return false;
        }

        if (connector.hasUDP())
        {
            clientCallId = callIdCounter;
            callIdCounter++;
            // Example: a counter of 127 gives call id 127, then 128 & 127 wraps the counter to 0.
            callIdCounter = callIdCounter & 127;
        }
        else
        {
            clientCallId = -1;
        }

        // Reset so isWaitingForResponse stays false until the request is actually sent.
        responseReceived = false;
        requestSent = false;

        if (!beginCall(connection, type, receiverId, sessionId, clientCallId, speaker))
        {
            log.warn("Call failed: can't start recorder");
            reportFailure("Cant start Recorder");
            return false;
        }

        try
        {
            // send request
            connector.sendPacket(startRequest);
            // From here isWaitingForResponse is true until a response or disconnect reaches
            // handleStartResponse.
            requestSent = true;
        }
        catch (IOException e)
        {
            log.error(e);
            stopRecording(true);
            requestSent = false;
            reportFailure("IOException on sending start call.");
            return false;
        }

        // Once set, handleStartResponse skips timer cleanup and refusal handling, as the call has
        // already failed.
        timedOut = false;

        if (connector.hasUDP())
        {
            callStartTime = System.currentTimeMillis();
            // First repeat goes out at once, then every 250 ms from the timer thread.
            sendUdpPing();
            udpTimerTask = new TimerTask()
            {
                public void run()
                {
                    sendUdpPing();
                }
            };
            timer.schedule(udpTimerTask, UDP_START_CALL_TIMER_INTERVAL, UDP_START_CALL_TIMER_INTERVAL);
        }
        // Captured so the thread keeps working with this call's objects even if a later startCall
        // replaces the fields.
        final EncodingRecorder callRecorder = recorder;
        final int callId = clientCallId;
        final PTTStopCall callStopPacket = stopPacket;
        new Thread()
        {
            @Override
            public void run()
            {
                byte[] data;
                // Runs until the recorder returns null or recorder no longer refers to this call's
                // recorder, as after stopCall, a refusal or a timeout.
                do
                {
                    log.info("sending data");
                    try
                    {
                        // The recorder of this call is used, so a later call's recorder is never
                        // read here.
                        data = callRecorder.getNextPacket();
                    }
                    catch (NullPointerException ex)
                    {
                        // Only a fault inside the recorder gets here; the call ends as if the
                        // recorder had stopped.
                        log.warn("NullPointerException was catched while getting next packet from recorder, means call was stoped but we read next packet from recorder.");
                        break;
                    }

                    try
                    {
                        connector.sendPacket(new PTTVoiceData(callId, data));
                    }
                    catch (IOException e)
                    {
                        log.error(e);
                        // A failed send ends the thread at once, without stopping the recorder or
                        // sending the stop packet.
                        return;
                    }
                }
                while (data != null && recorder == callRecorder);

                log.info("finished sending data");

                synchronized (OutgoingCall.this)
                {
                    // Only a recorder still belonging to this call is stopped, with the stop tone;
                    // a newer call's recorder is left alone.
                    if (recorder == callRecorder)
                    {
                        stopRecording(false);
                    }
                }

                try
                {
                    // Sent after refusals and timeouts too, since those also end the loop by
                    // clearing recorder.
                    connector.sendPacket(callStopPacket);
                }
                catch (IOException e)
                {
                    log.error(e);
                }
            }
        }.start();

        return true;
    }

    private boolean isWaitingForResponse()
    {
        // True between sending the start request and the response or disconnect that sets
        // responseReceived.
        return requestSent && !responseReceived;
    }

    /**
     * Runs once from startCall and then on the timer thread. While waiting it sends a CallPacket
     * holding the client id, the call id and the elapsed ms in value, logging any send failure.
     * Once value reaches CLIENT_MAX_WAIT_TIME it stops repeating and schedules handleTimeout
     * MAX_UDP_LATENCY_TIME ms later; once no longer waiting it only cancels the repeats.
     */
    final synchronized void sendUdpPing()
    {
        if (!isWaitingForResponse())
        {
            cancelUdpTimer();
        }
        else
        {
            CallPacket p1 = new CallPacket(connection.getClientId());
            p1.clientCallId = clientCallId;
            p1.value = (int) (System.currentTimeMillis() - callStartTime);
            try
            {
                connection.sendPacket(p1);
            }
            catch (Exception e)
            {
                log.warn("UDP", e);
            }
            if (p1.value >= CLIENT_MAX_WAIT_TIME)
            {
                cancelUdpTimer();
                timeoutTask = new TimerTask()
                {
                    public void run()
                    {
                        handleTimeout();
                    }
                };
                timer.schedule(timeoutTask, MAX_UDP_LATENCY_TIME);
            }
        }
    }

    /**
     * If a response came in the meantime only the task is dropped; otherwise the call is marked
     * timed out, the recorder stops silently and the failure is reported.
     */
    final synchronized void handleTimeout()
    {
        if (!isWaitingForResponse())
        {
            cancelTimeoutTimer();
        }
        else
        {
            timedOut = true;
            stopRecording(true);
            reportFailure("Call timed out");
        }
    }

    private void reportFailure(String string)
    {
        log.info("Call failed: " + string);
        // Defaults to true, unlike the start and stop tones, which default to false.
        if (connector.getBoolProperty("ptt.sound.outgoingcall.failed", true))
        {
            connector.getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
        }
    }

    /**
     * Stops current outgoing call.
     */
    public synchronized void stopCall()
    {
        // Stopping the recorder lets the sending thread finish and send the stop packet; the stop
        // tone plays here if enabled.
        log.debug("stopCall()");
        stopRecording(false);
    }

    public synchronized void onDisconnected()
    {
        // A disconnect while waiting counts as a refusal.
        if (isWaitingForResponse())
        {
            handleStartResponse(false);
        }
    }

    public synchronized void onStartCallResponse(PTTStartCallResponse response)
    {
        handleStartResponse(response.isOK());
    }

    /**
     * Runs under the lock held by its callers. After a timeout only responseReceived changes;
     * otherwise both timers stop, and a refusal stops the recorder silently and plays the error
     * tone, while an accepted call keeps running.
     */
    private void handleStartResponse(boolean ok)
    {
        responseReceived = true;
        if (!timedOut)
        {
            cancelUdpTimer();
            cancelTimeoutTimer();
            if (!ok)
            {
                stopRecording(true);
                reportFailure("Call refused");
            }
        }
    }

    /**
     * TimerTask.cancel only prevents later runs; clearing the field makes a second cancel do
     * nothing.
     */
    private synchronized void cancelUdpTimer()
    {
        if (udpTimerTask != null)
        {
            udpTimerTask.cancel();
            udpTimerTask = null;
        }
    }

    private synchronized void cancelTimeoutTimer()
    {
        if (timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
}
