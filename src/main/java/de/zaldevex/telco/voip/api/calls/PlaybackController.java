/*
 * Plays incoming calls one at a time through a single DecodingPlayer. addCall registers this
 * object as the call's listener and stores the call in the history, while replayCall sets a
 * pending call that takes priority over the history. Each entry point ends in playNext, which
 * starts a player under the lock only when playback is not muted and no player is active. When a
 * call reports completion, onPlaybackCompleted clears the player and calls playNext again, so
 * playback moves on through the queued calls.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlaybackController implements PTTPropertyConstants, IncomingCallDataListener {
    private static final Log log = LogFactory.getLog(PlaybackController.class);

    /**
     * Non-null while a call is playing, and isPlaybackActive uses it as the busy flag. It is reset
     * only on the IOException path in playNext and in onPlaybackCompleted.
     */
    private DecodingPlayer player;
    private IncomingCallData currentCall;
    private boolean muted = false;
    private IncomingCallHistory callHistory;
    /**
     * Guards player, currentCall and pendingCall across playNext, replayCall, moveTo, moveBy and
     * onPlaybackCompleted.
     */
    private Object lock = new Object();
    private IncomingCallData pendingCall = null;
    private CallController callController;

    public PlaybackController(CallController callController, int historySize) {
        this.callController = callController;
        callHistory = new IncomingCallHistory(historySize);
    }

    public IncomingCallHistory getCallHistory() {
        return callHistory;
    }

    /**
     * Muting only keeps new playback from starting and does not stop a player that is already
     * running. Unmuting calls playNext so that queued calls resume.
     */
    public void setMute(boolean mute) {
        this.muted = mute;
        if (!muted) {
            playNext();
        }
    }

    private boolean isPlaybackActive() {
        return player != null;
    }


    private void playNext() {
        synchronized (lock) {
            if (muted) {
                return;
            }
            if (isPlaybackActive()) {
                log.debug("Playback not started: device busy");
                return;
            }
            // A call set by replayCall is taken first and then cleared, so it plays once.
            // Otherwise the history supplies the next entry, which may be null when nothing is
            // left to play.
            if (pendingCall != null) {
                currentCall = pendingCall;
                pendingCall = null;
            } else {
                currentCall = callHistory.getNextForPlayback();
            }

            if (currentCall != null) {
                log.debug("Starting playback for " + currentCall);
                byte[] startTone = null;
                byte[] stopTone = null;
                // If the connector has neither property, the start tone is off and the stop tone
                // is on.
                if (callController.getConector().getBoolProperty("ptt.sound.incommingcall.start", false)) {
                    startTone = ToneGenerator.getStartIncommingTone();

                }
                if (callController.getConector().getBoolProperty("ptt.sound.incommingcall.stop", true)) {
                    stopTone = ToneGenerator.getStopIncommingTone();
                }
                try {
                    player = callController.getAudioFactory().createPlayer(currentCall.getCodec(),
                            currentCall.getSpeaker(), startTone, stopTone);
                    player.startPlayer();
                    currentCall.startPlayback(player);
                } catch (IOException ex) {
                    // Resetting the player keeps the controller from staying busy after a failed
                    // start, so a later playNext can try again.
                    player = null;
                    log.error("triggerPlayer", ex);
                } catch (NullPointerException e) {
                    log.warn("NullPointerException was catched on triggerPlayer");
                }
            }
        }

    }

    public void addCall(IncomingCallData call) {
        call.addListener(this);
        callHistory.addCall(call);
        playNext();
    }

    public void replayCall(IncomingCallData call) {
        if (muted) {
            return;
        }
        synchronized (lock) {
            // If a player is busy, the call waits here, and a later replayCall replaces it before
            // it plays.
            pendingCall = call;
        }
        playNext();
    }

    /**
     * With a call playing, the history is moved and that call's playback is stopped, and the next
     * start is left to the completion callback. With nothing playing, playNext is called directly.
     * The method always returns true.
     */
    public boolean moveTo(int no) {
        IncomingCallData cd;
        synchronized (lock) {
            cd = currentCall;
            callHistory.moveTo(no);
        }
        if (cd != null) {
            try {
                cd.stopPlayback();
            } catch (InterruptedException e) {
                // ignore
            }
        } else {
            playNext();
        }
        return true;
    }

    public boolean moveBy(int amount) {
        IncomingCallData cd;
        synchronized (lock) {
            cd = currentCall;
            if (cd != null) {
                // The offset depends on whether a call is playing. For example, moveBy(1) during
                // playback calls callHistory.moveBy(0), but with nothing playing it calls
                // callHistory.moveBy(1).
                callHistory.moveBy(amount - 1);
            } else {
                callHistory.moveBy(amount);
            }
        }
        if (cd != null) {
            try {
                cd.stopPlayback();
            } catch (InterruptedException e) {
                // ignore
            }
        } else {
            playNext();
        }
        return true;
    }

    @Override
    public void onPlaybackCompleted(IncomingCallData data, DecodingPlayer finishedPlayer) {
        synchronized (lock) {
            // The identity check keeps a late completion from an older player from clearing a
            // newer player that is still playing.
            if (player == finishedPlayer) {
                player = null;
            }
        }
        playNext();
        callController.notifyPlaybackCompleted(data);
    }

    @Override
    public void onPlaybackStarted(IncomingCallData data) {
        callController.notifyPlaybackStarted(data);
    }
}
