/*
 * Stands in for a microphone by streaming a WAV file's PCM to an output stream in 320-byte frames,
 * converted to 8 kHz 16-bit little-endian mono, with a 20 ms sleep after each frame. startRecorder
 * runs a thread that parses the RIFF chunks and resamples each data chunk. The thread then closes
 * the file and writes 320-byte zero frames every 20 ms until it is interrupted or a write fails,
 * and it closes the output when it ends. closeInput nulls the input and notifies, which releases
 * waitForEndOfFile.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WAVReader implements AudioRecorder {
	static Log log = LogFactory.getLog(WAVReader.class);
	
	private short channels;
	private int sampleRate;
	private int byteRate;
	private short blockAlign;
	private int bytesPerSample;
	/**
	 * Holds 160 output samples, which is 20 ms at 8 kHz; bufferPos carries a partial frame across
	 * data chunks.
	 */
	private byte[] frameBuffer = new byte[320];
	private int bufferPos = 0;
	private byte[] tagBytes = new byte[4];
	private InputStream input;
	OutputStream output;
	private Thread thread;

	public WAVReader(File source, OutputStream target) {
		if (source==null|| target==null) throw new IllegalArgumentException();
		// A missing file leaves input null, so the thread skips parsing and goes straight to
		// silence.
		try {
			if (source != null) {
				input = new FileInputStream(source);
			}
		} catch (FileNotFoundException e) {
			
		}
		output = target;
		thread = new Thread() {
			@Override
			public void run() {
				try {
					runThread();
				} catch (InterruptedException e) {
				} catch (RuntimeException e) {
					log.error("read WAV", e);
				} finally {
					closeInput();
					try {
						output.close();
					} catch (IOException e) {
					}
				}
			}
		};
	}
	@Override
	public void startRecorder() {
		thread.start();
	}

	@Override
	public void stopRecorder() {
		// The interrupt ends the thread's current sleep; run swallows the InterruptedException and
		// closes input and output.
		thread.interrupt();
	}
	
	public synchronized void waitForEndOfFile() throws InterruptedException {
		while(input!=null) {
			wait();
		}
	}

	public void runThread() throws InterruptedException {
		try {
			// The chunk loop ends only by exception, so EOFException is the normal end of the file
			// and is not logged.
			readHeader();
		} catch (EOFException e) {
		} catch (IOException e) {
			log.error("can't read", e);
		}
		closeInput();
		byte[] zeros = new byte[320];
		Arrays.fill(zeros, (byte) 0);
		for (;;) {
			Thread.sleep(20);
			try {
				output.write(zeros);
			} catch (IOException e1) {
				throw new RuntimeException("can't write");
			}
		}
	}

	final synchronized void closeInput() {
		if (input!=null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
		notifyAll();
	}

	private void readHeader() throws IOException, InterruptedException {
		if (input == null) {
			return;
		}
		byte[] buf = new byte[4];
		readFully(buf);
		if (!matchesTag(buf, "RIFF")) {
			throw new IOException("WAV format");
		}
		readInt();
		readFully(buf);
		if (!matchesTag(buf, "WAVE")) {
			throw new IOException("WAV format");
		}
		readFully(buf);
		// matchesTag compares only the three characters given, so the fourth byte of this ID is
		// not checked.
		if (!matchesTag(buf, "fmt")) {
			throw new IOException("WAV format");
		}
		// 16 bytes of fields are read below; any extra fmt bytes are skipped afterwards.
		int fmtSize=readInt();
		short format=readShort();
		if (format!=1) {
			throw new IOException("WAV format: format is "+format);
		}
		channels=readShort();
		if (channels<=0) {
			throw new IOException("WAV format: channels is "+channels);
		}
		sampleRate=readInt();
		if (sampleRate<8000) {
			throw new IOException("WAV format: sampleRate is "+sampleRate);
		}
		log.info("WAV: sampleRate is "+sampleRate);
		byteRate=readInt();
		blockAlign=readShort();
		short bitsPerSample=readShort();
		switch (bitsPerSample) {
		case 8:
		case 16:
		case 24:
		case 32:
			bytesPerSample=bitsPerSample>>3;
			break;
		default:
			throw new IOException("WAV format: bitsPerSample is "+bitsPerSample);
		}
		if (fmtSize>16) {
			// Skips the extra fmt bytes plus a pad byte when the size is odd; for example, fmtSize
			// 18 skips 2.
			input.skip((fmtSize-16)+(long)(fmtSize&1));
		}
		// process every data chunk until the end of the file
		for (;;) {
			readFully(buf);
			int chunkSize=readInt();
			if (chunkSize<0) {
				throw new IOException("WAV format: chunk size is "+chunkSize);
			}
			if (matchesTag(buf,  "data")) {
				// A data chunk larger than what the stream reports as available ends parsing as if
				// at end of file.
				if (chunkSize>input.available()) {
					throw new EOFException();
				}
				byte[] data=new byte[chunkSize];
				readFully(data);
				processData(data);
				input.skip(chunkSize&1);
				continue;
			}
			input.skip(chunkSize+(long)(chunkSize&1));
		}
	}

	private short readShort() throws IOException {
		// Java evaluates left to right, so the first byte read is the low one: bytes 0x34 then
		// 0x12 give 0x1234.
		return (short) (readByte()|(readByte()<<8));
	}

	private int readInt() throws IOException {
		return readByte()|(readByte()<<8)|(readByte()<<16)|(readByte()<<24);
	}

	private int readByte() throws IOException {
		int res=input.read();
		if (res<0) throw new EOFException();
		return res;
	}

	private void readFully(byte[] buf) throws IOException {
		readBytes(buf, buf.length);
	}

	private void readBytes(byte[] buf, int len) throws IOException {
		int offset=0;
		while (offset<len) {
			int res=input.read(buf, offset, buf.length-offset);
			if (res<0) throw new EOFException();
			offset+=res;
		}
	}

	private void processData(byte[] data) throws IOException, InterruptedException {
		// Only the first channel of each frame is used. For example, 1000 bytes of 16-bit stereo
		// give 1000/2/2 = 250 samples.
		int sampleCount=data.length/channels/bytesPerSample;
		double sourceRate=sampleRate/8000.0;
		int sample;
		double overlap=0;
		double fragment=0;
		for (int i=0;i<sampleCount;i++) {
			int pos=i*channels*bytesPerSample;
			// Each case yields a signed 16-bit value: 8-bit 255 becomes 127<<8 = 32512. For 24 and
			// 32 bits, the left operand reads before pos changes, which picks the sample's top two
			// bytes.
			switch (bytesPerSample) {
			case 1:
				sample=(((data[pos]&0xff)-128)<<8);
				break;
			case 2:
				sample=((data[pos+1]<<8)|(data[pos]&0xff));
				break;
			case 3:
				sample=((data[pos+2]<<8)|(data[++pos]&0xff));
				break;
			case 4:
				sample=((data[pos+3]<<8)|(data[pos+=2]&0xff));
				break;
			default:throw new RuntimeException();
			}
			// Averages each sourceRate-wide span of input into one output sample and splits the
			// boundary sample by its fraction. At 16000 Hz sourceRate is 2, so each pair a, b
			// gives (a+b)/2; at 8000 Hz, samples pass through unchanged.
			fragment+=1;
			if (fragment<sourceRate) {
				overlap+=sample;
				continue;
			}
			fragment-=sourceRate;
			int s=(int) ((overlap+sample*(1-fragment))/sourceRate);
			writeSample(s);
			overlap=sample*fragment;
		}
	}
	private void writeSample(int s) throws InterruptedException {
		frameBuffer[bufferPos++]=(byte) (s&0xff);
		frameBuffer[bufferPos++]=(byte) ((s>>8)&0xff);
		if (bufferPos==frameBuffer.length) {
			bufferPos=0;
			try {
				output.write(frameBuffer);
			} catch (IOException e) {
				throw new RuntimeException("can't write");

			}
			// Sleeping 20 ms per 320-byte frame paces the output at about real time.
			Thread.sleep(20);
		}
	}

	private boolean matchesTag(byte[] buffer, String tag) {
		if (buffer.length < tag.length()) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < tag.length(); i++) {
			if (buffer[i] != (byte) tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
