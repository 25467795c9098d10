package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

/**
 * Told when the playback of an incoming call starts and ends.
 */
public interface IncomingCallDataListener {
	void onPlaybackStarted(IncomingCallData call);

	void onPlaybackCompleted(IncomingCallData call, DecodingPlayer player);
}
