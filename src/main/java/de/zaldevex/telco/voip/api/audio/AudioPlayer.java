/*
 * Controls playback: start it, block until it finishes, or cancel it.
 */
package de.zaldevex.telco.voip.api.audio;

public interface AudioPlayer {
	void startPlayer();
	void waitPlayerCompleted() throws InterruptedException;
	void cancelPlayer();
}
