package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class CommonAudioFactory implements PTTAudioFactory {

	private int speexQuality = 2;
	private int speexComplexity = 0;

	/**
	 * create a platform dependent audio player from raw PCM data
	 */
	public abstract AudioPlayer getPlatformAudioPlayer(InputStream in);

	/**
	 * create a platform dependent audio player from raw PCM data
	 * @param in raw PCM inputstream 8Khz 16 bit signed mono.
	 */
	public AudioPlayer getPlatformAudioPlayer(InputStream in,String fileName) {
		return getPlatformAudioPlayer(in);
	}
	/**
	 * create a platform dependent audio recorder
	 * @param out raw PCM 8Khz 16 bit signed mono outputstream
	 */
	public abstract AudioRecorder getPlatformAudioRecorder(OutputStream out);
	
	/**
	 * Gemeinsame Implementierung
	 */
	public void playTone(byte[] pcm, boolean startStop) {
		if (pcm == null) throw new IllegalArgumentException("no PCM data");
		AudioPlayer empty = null;
		empty = getPlatformAudioPlayer(new ByteArrayInputStream(pcm));
		empty.startPlayer();
		if (startStop) {
			try {
				empty.waitPlayerCompleted();
			} catch (InterruptedException ee) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * create a speex player with a platform dependent audio backend
	 */
	public DecodingPlayer createPlayer(PTTCodec codec, String fileName,byte[] header, byte[] extraData) throws IOException {
		if(codec.codecNo != 0)throw new UnsupportedEncodingException();
		return new SpeexPlayer(this,header, extraData);
	}
	
	public EncodingRecorder createRecorder() throws IOException {
		return new SpeexRecorder(this);
	}
	
	@Override
	public int getCapabilities() {
		return 3;
	}

	public void setSpeexQuality(int quality) {
		if (quality < 0 || quality > 10)
			throw new IllegalArgumentException("quality must be between 0 and 10");
		speexQuality = quality;
	}
	public int getSpeexQuality() {
		return speexQuality;
	}

	public void setSpeexComplexity(int complexity) {
		if (complexity < 0 || complexity > 10)
			throw new IllegalArgumentException("complexity must be between 0 and 10");
		speexComplexity = complexity;
	}
	public int getSpeexComplexity() {
		return speexComplexity;
	}

}
