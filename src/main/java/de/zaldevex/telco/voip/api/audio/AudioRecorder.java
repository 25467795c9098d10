/*
 * Controls recording through one start call and one stop call.
 */
package de.zaldevex.telco.voip.api.audio;

public interface AudioRecorder {
	void startRecorder();
	void stopRecorder();
}
