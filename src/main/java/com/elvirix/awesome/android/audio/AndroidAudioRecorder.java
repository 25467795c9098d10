/*
 * Thread that captures 8 kHz mono 16-bit PCM from the microphone and writes it to an output stream
 * in 320-byte frames until recording stops. stopRecorder ends the capture, waits for the thread
 * and closes the stream, so the reader sees end of stream.
 */
package com.elvirix.awesome.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;

import java.io.OutputStream;

public class AndroidAudioRecorder extends Thread implements AudioRecorder {

	private static final int    BYTES_IN_SAMPLE	= 2;
	private static final int    SAMPLES_IN_FRAME	= 160;

	/**
	 * 160 samples of 2 bytes make 320 bytes, which is 20 ms at 8000 Hz.
	 */
	private static final int    BYTES_IN_FRAME	= SAMPLES_IN_FRAME * BYTES_IN_SAMPLE;

	private final String		TAG				= AndroidAudioRecorder.class.getName ();
	private final boolean		DEBUG			= false;

	private static final int	BUFF_SIZE		= AudioRecord.getMinBufferSize (AndroidAudioPlayer.SAMPLERATE,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);

	private OutputStream		output;
	private AudioRecord			recorder		= null;

	public AndroidAudioRecorder (OutputStream out) {
		output = out;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AndroidAudioPlayer.SAMPLERATE,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, BUFF_SIZE * 10);
	}

	@Override
	public void startRecorder () {

		// An uninitialized recorder is never started, so run never executes and the output is not
		// closed there.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.startRecording();
			start();
		}
	}

	@Override
	public void stopRecorder () {
		if (recorder != null) {
			try {
				// This first stop changes the recording state so the loop in run exits and the
				// join below can return; its exception is ignored.
				recorder.stop();
			} catch (IllegalStateException e1) {
				// nothing to do
			}
			try {
				join();
				recorder.stop();
				recorder.release();
				output.flush();
				output.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	@Override
	public void run () {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		try {
			byte[] buffer = new byte[BYTES_IN_FRAME];
			while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				int bytesRead = recorder.read(buffer, 0, buffer.length);
				if (bytesRead < 0) {
					break;
				}
				output.write(buffer, 0, bytesRead);
				output.flush();
			}
			// Closing the output marks end of stream for whoever reads it.
			output.close();
		} catch (Exception e) {
			// nothing to do
		}
	}
}
