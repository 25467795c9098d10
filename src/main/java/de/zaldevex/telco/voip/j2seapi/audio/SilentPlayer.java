/*
 * A do-nothing AudioPlayer: start, wait and cancel all return at once, and one shared INSTANCE
 * serves every caller.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.voip.api.audio.AudioPlayer;

public class SilentPlayer implements AudioPlayer {
	public static final SilentPlayer INSTANCE = new SilentPlayer();

	@Override
	public void cancelPlayer() {
	}

	@Override
	public void startPlayer() {
	}

	@Override
	public void waitPlayerCompleted() throws InterruptedException {
	}

}
