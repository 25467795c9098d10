package de.zaldevex.telco.voip.cli;

import com.elvirix.obfuscated.TextChannel;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test console for PTTCli: lines typed with {@link #type} are read by the command loop; every
 * writeLine is kept, and {@link #expect} waits for a written text not matched yet.
 */
class LineChannel implements TextChannel {
	private static final String EOF = new String("<EOF>");
	private final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
	private final List<String> output = new ArrayList<String>();
	private int mark = 0;

	public synchronized void writeLine(String text) {
		output.add(text);
		notifyAll();
	}

	public String readLine() throws EOFException {
		try {
			String line = input.take();
			return line == EOF ? null : line;
		} catch (InterruptedException e) {
			throw new EOFException("interrupted");
		}
	}

	void type(String line) {
		input.add(line);
	}

	/** End of input, as when stdin closes. */
	void close() {
		input.add(EOF);
	}

	/**
	 * Waits up to 10 s for a writeLine, after the last one matched, that contains the text, and
	 * returns that whole writeLine.
	 */
	synchronized String expect(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (int i = mark;; i++) {
			while (i == output.size()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("no \"" + text + "\" in the output:\n" + String.join("\n", output.subList(mark, i)));
				wait(left);
			}
			if (output.get(i).contains(text)) {
				mark = i + 1;
				return output.get(i);
			}
		}
	}
}
