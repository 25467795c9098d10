package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.voip.api.audio.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AndroidSpeexEncoderImpl implements Encoder {

	private final String        TAG               = AndroidSpeexEncoderImpl.class.getName();

	public static int SPEEX_QUALITY               = 2;
	public static int SPEEX_MODE                  = 4;
	public static int SPEEX_COMPLEXITY            = 0; //0..10

	public static final int SPEEX_FRAME_SIZE      = 320;
	public static final int AUDIO_PACKET_SIZE     = 3200;

	private int frameCount                        = 0;
	private InputStream pcmIn                     = null;
	private NativeSpeexLibrary nativeSpeexLibrary = null;
	private long encoder                          = 0;
	private byte[] buffer                         = new byte[AUDIO_PACKET_SIZE];
	private boolean stopped						  = false;
	private boolean last					      = false;

	public AndroidSpeexEncoderImpl (InputStream in) throws Exception {
		nativeSpeexLibrary      = new NativeSpeexLibrary();
		Log.i(TAG, "Android native Speex encoder started.");
		pcmIn                   = in;
		encoder                 = nativeSpeexLibrary.encoderNew(SPEEX_QUALITY,SPEEX_COMPLEXITY);
	}
	
	public void stopEncoder() {
		this.stopped = true;
		if(encoder != 0) {
			nativeSpeexLibrary.encoderDelete(encoder);
			encoder = 0;
		}
	}

	@Override
	public void setInputStream (InputStream in) {
		pcmIn = in;
	}

	@Override
	public byte[] getNextPacket () {
	    
		// return null if this is the last packet or the encoder has been stopped
		// for whatever reason. Still we need to close() the InputStream even if we stop the encoder.
		if(last || this.stopped) {
			try {
				pcmIn.close();
			} catch (IOException e) {
				Log.e(TAG,"IOException when trying to close audio inputstream");
			}
			return null;
		}
	    
		// 1. getNextPacket will return exactly one packet read from pcmIn
		// 2. each packet consists of up to ten frames with size SPEEX_FRAME_SIZE
		this.buffer = new byte[AUDIO_PACKET_SIZE];
		int framesRead = 0;
		int bytesRead = 0;
		int r;

		try{
			while (bytesRead < AUDIO_PACKET_SIZE) {
				r = pcmIn.read(buffer, bytesRead, AUDIO_PACKET_SIZE - bytesRead);
				if (r < 0) {
					last = true; //EOF encountered
					break;
				}
				bytesRead += r;
			}
			framesRead = bytesRead / SPEEX_FRAME_SIZE; // calculate the number of frames from the input bytes
		}catch(IOException e){
			last = true;
		}

		if (framesRead > 0){//don't add frames if framesRead == 0   
			frameCount += framesRead;
		}
		else {
			try {
				pcmIn.close();
			} catch (IOException e) {
				Log.e(TAG,"IOException when trying to close audio inputstream");
			}
			return null;
		}

		// Speex stuff free of bullshit.
		short[] lin                   = new short[AndroidSpeexDecoderImpl.SAMPLES_IN_FRAME];
		nativeSpeexLibrary.encoderStartBlock(encoder);
		for(int i = 0; i < framesRead; i++){ //always at least 1 frame
			int j                       = 0;
			byte[] tmp_buf              = new byte[AndroidSpeexDecoderImpl.SPEEX_FRAME_SIZE]; //splitt up of buffer into frames
			System.arraycopy(this.buffer,i*AndroidSpeexDecoderImpl.SPEEX_FRAME_SIZE,tmp_buf,0,AndroidSpeexDecoderImpl.SPEEX_FRAME_SIZE);
			ByteBuffer byteBuffer       = ByteBuffer.wrap(tmp_buf);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			try{
				for(j = 0; j < lin.length;j++){
					lin[j]                  = byteBuffer.getShort();
				}
			}catch(BufferUnderflowException e){
				Log.e(TAG, "Error while casting byte-Array to short-Array");
				return null;
			}
			nativeSpeexLibrary.encoderEncodeFrame(encoder,lin);
		}

		int bytesEncoded              = nativeSpeexLibrary.encoderPackBytes(encoder);
		byte[] output                 = new byte[bytesEncoded];
		nativeSpeexLibrary.encoderGetBytes(encoder, output);

		return output;
	}
}
