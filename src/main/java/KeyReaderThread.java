import java.io.IOException;

/**
 * Waits for a key press on standard input, then wakes the example waiting on
 * PTTJ2SEExample1.MUTEX.
 */
public class KeyReaderThread extends Thread {

	public KeyReaderThread() {
		setDaemon(true);
	}

	public void run() {
		try {
			if (System.in.read() < 0) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		synchronized (PTTJ2SEExample1.MUTEX) {
			PTTJ2SEExample1.MUTEX.notify();
		}
	}
}
