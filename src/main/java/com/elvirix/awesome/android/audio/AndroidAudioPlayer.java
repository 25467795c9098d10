/*
 * Thread that plays 8 kHz mono 16-bit PCM from an input stream on the voice-call stream.
 * startPlayer routes audio to a Bluetooth headset or the speakerphone, following a client
 * preference, and starts the thread unless a call is active. run raises the volume, copies the
 * stream into an AudioTrack, pads and releases the track, then restores the volume.
 * waitPlayerCompleted joins the thread, and cancelPlayer tears down the track and the routing. The
 * constructor needs PTTService.getInstance() to return a running service.
 */
package com.elvirix.awesome.android.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class AndroidAudioPlayer extends Thread implements AudioPlayer {

	private final String	TAG					= getClass().getName();
	/**
	 * 3000 zero bytes are 1500 samples of silence, about 187 ms at 8000 Hz.
	 */
	private static final byte[] STOP_DELAY      = new byte[3000];
	private boolean writeStopDelay				= false;

	public static final int SAMPLERATE			= 8000;
	public static final int BITSPERSAMPLE		= 16;
	public static final int CHANNELS			= 1;

	private AudioTrack	player;

	private InputStream	in;

	private int minBufferSize;
	private int bufferSize;
	private PTTClient client					= null;
	private AudioManager audioService			= null;
	private int lastVolume 						= 0;

	public AndroidAudioPlayer (InputStream in) {
		this.in  = in;
		client      = PTTService.getInstance().getClient();
		writeStopDelay  = client.getBoolProperty("ptt.sound.notificationfix", false);
		audioService    = ((AudioManager)PTTService.getInstance().getSystemService(Context.AUDIO_SERVICE));
		minBufferSize   = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The track buffer holds two minimum buffers, while run reads one minimum buffer per read.
		bufferSize      = minBufferSize*2;
		player          = new AudioTrack(AudioManager.STREAM_VOICE_CALL,SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
	}

	@Override
	public void cancelPlayer () {
		player.flush();
		player.stop();
		player.release();

		if (client.getBoolProperty("ptt.bluetooth.use.headset",false)) {
		    audioService.setBluetoothScoOn(false);
	        // Reflection Fallback
	        try {
	            Method stopBT = AudioManager.class.getMethod("stopBluetoothSco");
	            stopBT.invoke(audioService);
	        } catch (Exception  e) {
	            Log.i(TAG, "invocation of startBluetoothSco failed");
	        }
		} 
		else {
		    audioService.setSpeakerphoneOn(false);
		}
	}

	@Override
	public void startPlayer () {
		// During an active call the thread is never started, so run does not execute and
		// waitPlayerCompleted returns at once, since joining an unstarted thread does not wait.
		if (!PTTService.CALL_ACTIVE) {
			if (client.getBoolProperty("ptt.bluetooth.use.headset",false)) {
			    audioService.setSpeakerphoneOn(false);
		        audioService.setBluetoothScoOn(true);
		        // Reflection Fallback
		        try {
		            // startBluetoothSco is looked up by reflection; if the lookup or the call
		            // fails, the failure is only logged and audio stays routed as set above.
		            Method startBT = AudioManager.class.getMethod("startBluetoothSco");
		            startBT.invoke(audioService);
		        } catch (Exception  e) {
		            Log.i(TAG, "invocation of startBluetoothSco failed");
		        }
			}
			else {
			    audioService.setBluetoothScoOn(false);
			    audioService.setSpeakerphoneOn(true);
			}
			start();
		}
	}

	@Override
	public void waitPlayerCompleted () throws InterruptedException {
		join();
	}

	@Override
	public void run () {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		if (in != null) {
			
			
			lastVolume                  = audioService.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			// The preference is a percentage of the stream maximum, truncated, e.g. 50 with a
			// maximum of 5 gives (int) 2.5 = 2.
			int useVolume               = (int) ((client.getIntProperty("pref_ptt_volume", 100) / 100.0) * audioService.getStreamMaxVolume (AudioManager.STREAM_VOICE_CALL));
			audioService.setStreamVolume (AudioManager.STREAM_VOICE_CALL, useVolume, 0);

			int nBytesRead;
			int result, fillbytes;
			int overallBytes = 0;
			
			boolean started = false;
			byte[] buffer           = new byte[minBufferSize];
			do {
				try {
					nBytesRead      = in.read(buffer);
				} catch (IOException e) {
					Log.e(TAG,"IOException during audio playback",e);
					break;
				}

				// A read of 0 bytes writes nothing and ends the loop just as end of stream does.
				if (nBytesRead >= 0) {
					result          = player.write(buffer, 0, nBytesRead);
					if (result < 0 || result == AudioTrack.ERROR_INVALID_OPERATION || result == AudioTrack.ERROR_BAD_VALUE) {
						Log.e(TAG,"AudioPlayer troubles: "+result);
						break;
					}
					
					overallBytes += result;
					
					// wait for at least two buffers to grant smooth playback
					if(!started && overallBytes > minBufferSize) {
						// Playback begins only once more than one minimum buffer has been written,
						// e.g. with a 640-byte minimum: 640 after the first read is not enough,
						// and 1280 after the second read is.
						player.play();
						started = true;
					}
				}
			} while (nBytesRead > 0);


			// pad remaining space in audio recorder to avoid garbled playback
			fillbytes = bufferSize - overallBytes % bufferSize;
			// Pads the total written up to the next multiple of bufferSize, e.g. bufferSize 1280
			// and 3000 bytes written give 1280 - 440 = 840 zero bytes; an exact multiple still
			// adds a whole buffer.
			player.write(new byte[fillbytes], 0, fillbytes);	
			if (!started) {
				// For streams too short to pass the start threshold, playback begins only after
				// the padding.
				player.play();
			}
		}

		if(writeStopDelay){
			player.write(STOP_DELAY, 0, STOP_DELAY.length);
		}
		
		// finish playing of buffer, then clean up
		player.flush();
		player.stop();
		player.release();
		player = null;


		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		// Restores the volume saved before playback and turns the speakerphone off; this happens
		// only at the end of run, not in cancelPlayer.
		audioService.setStreamVolume (AudioManager.STREAM_VOICE_CALL, lastVolume, 0);
		audioService.setSpeakerphoneOn(false);
	}
}
