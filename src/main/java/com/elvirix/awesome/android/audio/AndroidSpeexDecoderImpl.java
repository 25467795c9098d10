/*
 * Decodes Speex blocks with the native library and writes the result to an output stream as 16-bit
 * little-endian PCM. start creates the native decoder, processData feeds it, and stop deletes it
 * and closes the output. If the native library could not be created, start and processData return
 * without effect, and stop only closes the stream.
 */
package com.elvirix.awesome.android.audio;

import de.zaldevex.telco.voip.api.audio.Decoder;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class AndroidSpeexDecoderImpl implements Decoder {

	private final String	TAG				= AndroidSpeexDecoderImpl.class.getName ();
	private final boolean	DEBUG			= false;

	private long			nativeDecoder;
	private OutputStream	out;
	private int				frameCount;
	private long			totalTime;
	private long			totalTime2;

	private NativeSpeexLibrary nsl = null;

	public static final int	SAMPLES_IN_FRAME	= 160;
	public static final int	SPEEX_FRAME_SIZE	= 320;

	public AndroidSpeexDecoderImpl (OutputStream output) {
		try{
			nsl = new NativeSpeexLibrary();
		}
		catch (Exception ex) {
			Log.e(TAG, "Native Speex library could not be loaded", ex);
		}
		out = output;
	}

	@Override
	public void processData (byte[] data,int len) {
		if (nsl == null) return;
		byte[] block          = new byte[len];
		System.arraycopy(data,0,block,0,len);
		short[] short_buf     = new short[SAMPLES_IN_FRAME];
		byte[] buf            = new byte[short_buf.length * 2];
		// Each call hands the decoder a copy of the first len bytes, then reads frames until the
		// decoder reports a negative count.
		nsl.decoderStartBlock(nativeDecoder,block);
		int bytes             = 0;
		while(true) {
			bytes               = nsl.decoderReadFrame(nativeDecoder,short_buf);

			if (bytes < 0) break;

			frameCount++;

			// little endian 16 bit PCM
			for (int i = 0; i < short_buf.length; i++) {
				// The low byte goes first, e.g. sample 0x1234 becomes 0x34 followed by 0x12.
				buf[i * 2]      = (byte) (short_buf[i] >> 0);
				buf[i * 2 + 1]  = (byte) (short_buf[i] >> 8);
			}

			if (out != null) {
				try {
					out.write(buf);
				} catch (IOException e) {
					try {
						out.close();
					} catch (IOException ee) {
					}
					// After a write failure the stream is dropped; later frames are still decoded
					// but discarded.
					out             = null;
				}
			}
		}
	} 

	@Override
	public void start () {
		if (nsl == null) return;
		nativeDecoder = nsl.decoderNew();
		frameCount = 0;
		totalTime = 0;
	}

	@Override
	public void stop () {
		if (nsl != null) {
			nsl.decoderDelete(nativeDecoder);
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// nothing to do
			}
			out = null;
		}
	}
}
