/*
 * Builds 44-byte headers for PCM audio; getPcmRiffHeader writes each multi-byte field
 * little-endian one byte at a time, since ByteArrayOutputStream.write(int) keeps only the low
 * eight bits.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PCMRiffHeader {

	public static final int HEADER_SIZE = 44;

	static byte[] defaultHeader = new byte[]{ //8000hz, 16bit, mono
		0x52, 0x49, 0x46, 0x46, 0x60, 0x61, 0x00, 0x00, 0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, 0x74, 0x20,
		0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x40, 0x1f, 0x00, 0x00, (byte) 0x80, 0x3e, 0x00, 0x00,
		0x02, 0x00, 0x10, 0x00, 0x64, 0x61, 0x74, 0x61, 0x3c, 0x61, 0x00, 0x00
	};
	
	static byte[] headerPrefix = new byte[]{
		0x52, 0x49, 0x46, 0x46, 0x60, 0x61, 0x00, 0x00, 0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, 0x74, 0x20,
		0x10, 0x00, 0x00, 0x00, 0x01, 0x00
	};
	
	static byte[] dataTag = new byte[] { 0x64, 0x61, 0x74, 0x61 };
	
	/**
	 * Copies bytes 0 to 3 of headerPrefix, writes the size over its bytes 4 to 7, then copies
	 * bytes 8 to 21; channel gets its low byte plus a zero. For channel 1, samplerate 8000, depth
	 * 16 and length 1000: byteBlocks is 2, bytesPerSecond 16000, riffSize 1036 goes out as 0x0C,
	 * 0x04, 0, 0, and the result is 44 bytes.
	 */
	public static byte[] getPcmRiffHeader(int channel, int samplerate, int depth, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int byteBlocks = channel * depth / 8;
		int bytesPerSecond = samplerate * byteBlocks;
		try {
			// 36 is the 44-byte header minus the 8 bytes up to and including this field.
			int riffSize = length + 36;
			out.write(headerPrefix, 0, 4);
			out.write(riffSize >> 0);
			out.write(riffSize >> 8);
			out.write(riffSize >> 16);
			out.write(riffSize >> 24);
			out.write(headerPrefix, 8, headerPrefix.length - 8);
			
			// channel
			out.write(channel >> 0);
			out.write(0);
			
			// samplerate
			out.write(samplerate >> 0);
			out.write(samplerate >> 8);
			out.write(samplerate >> 16);
			out.write(samplerate >> 24);
			
			//bytes per second
			out.write(bytesPerSecond >> 0);
			out.write(bytesPerSecond >> 8);
			out.write(bytesPerSecond >> 16);
			out.write(bytesPerSecond >> 24);
			
			//bytes per sample block
			out.write(byteBlocks >> 0);
			out.write(byteBlocks >> 8);
			
			//bitsPerSample
			out.write(depth >> 0);
			out.write(depth >> 8);
			
			out.write(dataTag);
			
			//audio data length
			out.write(length >> 0);
			out.write(length >> 8);
			out.write(length >> 16);
			out.write(length >> 24);
			
		} catch (IOException e) {
			//memorystreams don't thow ioexceptions, so this can be ignored
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
}
