package de.zaldevex.telco.voip.api.calls;

/**
 * Told of session requests and of the playback of incoming calls.
 */
public interface CallControllerListener {
	void onSessionRequest(SessionController session);

	void onSessionAccepted(SessionController session);

	void onPlaybackStarted(IncomingCallData call);

	void onPlaybackCompleted(IncomingCallData call);
}
