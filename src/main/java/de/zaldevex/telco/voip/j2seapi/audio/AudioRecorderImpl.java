/*
 * Records 8 kHz 16-bit signed little-endian mono PCM from a Java Sound input line into an output
 * stream, on its own thread. The line is opened and started during construction, or it must be
 * passed in already open. If opening fails, the output is closed and the recorder is marked
 * stopped, so run returns at once. run copies 320-byte frames until a short read or an
 * IOException, then calls stopRecorder, which closes the line and the output only once.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioRecorderImpl extends Thread implements NoObfuscate, AudioRecorder {

  private static final Log log = LogFactory.getLog(AudioRecorderImpl.class);
  private static final int BYTES_IN_SAMPLE = 2;
  /**
   * 160 samples of 2 bytes make 320-byte frames, each 20 ms at 8000 samples per second.
   */
  private static final int SAMPLES_IN_FRAME = 2 * 80;
  private static final int BYTES_IN_FRAME = BYTES_IN_SAMPLE * SAMPLES_IN_FRAME;

  private TargetDataLine m_line;
  private OutputStream m_output;
  /**
   * Guards stopRecorder so the line and output are closed only once, whether run's finally block
   * or another thread calls it.
   */
  private boolean stopped = false;

  public AudioRecorderImpl(Mixer mix, OutputStream recordStream) {
    m_output = recordStream;
    final AudioFormat PCM_FORMAT = new AudioFormat(8000, 16, 1, true, false); // 128kbit/s
    DataLine.Info info = new DataLine.Info(TargetDataLine.class, PCM_FORMAT);
    TargetDataLine line = null;
    try {
      if (mix == null) {
        line = (TargetDataLine) AudioSystem.getLine(info);
      } else {
        line = (TargetDataLine) mix.getLine(info);
      }
      // up to three attempts to open the line
      for (int count = 1;; count++) {
        try {
          line.open(PCM_FORMAT);
          break;
        } catch (LineUnavailableException e) {
          if (count == 3) {
            throw e;
          }
        }
        Thread.sleep(50);
      }
    } catch (Exception e) {
      log.error("Getting audio dataline failed", e);
      try {
        line.close();
      } catch (Exception e1) {
      }
      try {
        m_output.close();
      } catch (Exception e1) {
      }
      stopped = true;
      return;
    }
    m_line = line;
    m_line.start();
  }

  public AudioRecorderImpl(TargetDataLine line, OutputStream recordStream) {
    if (line == null || recordStream == null) {
      throw new IllegalArgumentException("null argument");
    }
    if (!line.isOpen()) {
      throw new IllegalArgumentException("line is not open");
    }
    m_line = line;
    m_output = recordStream;
    m_line.start();
  }

  public AudioRecorderImpl(OutputStream recordStream) {
    this((Mixer) null, recordStream);
  }

  @Override
  public synchronized void stopRecorder() {
    if (!stopped) {
      this.stopped = true;

      m_line.stop();
      m_line.flush();
      m_line.close();
      try {
        // Waits up to 100 ms for run to end. When run's own finally block calls this, the thread
        // joins itself, so the full 100 ms passes.
        join(100);
      } catch (InterruptedException e) {
        log.error(e);
      }
      try {
        m_output.flush();
        m_output.close();
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  @Override
  public void run() {
    try {
      byte frame[] = new byte[BYTES_IN_FRAME];
      if (m_line == null) {
        return;
      }
      while (m_line.isOpen()) {
        int nBytesRead = m_line.read(frame, 0, frame.length);
        // Reads fall short once stopRecorder stops and flushes the line, which ends recording.
        if (nBytesRead < BYTES_IN_FRAME) {
          return;
        }
        m_output.write(frame, 0, nBytesRead);
        m_output.flush();
      }
    } catch (IOException e) {
      log.error(e);
    } finally {
      stopRecorder();
    }
  }

  public void setOutputStream(OutputStream recordStream) {
    m_output = recordStream;
  }

  @Override
  public void startRecorder() {
    start();
  }
}
