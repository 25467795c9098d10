package de.zaldevex.telco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;

/**
 * The self-test programs run from their main and print correct results.
 */
public class SelfTestMainsTest {

	private static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void sortPrintsEverySortedSequenceInOrder() {
		String[] lines = run(() -> Sort.main(new String[0])).split("\n");
		int sorted = 0;
		for (int i = 0; i + 1 < lines.length; i++) {
			if (lines[i].contains("sorted")) {
				String[] values = lines[i + 1].trim().split(" ");
				assertEquals(100, values.length);
				for (int k = 1; k < values.length; k++) {
					assertTrue(lines[i] + " " + lines[i + 1], Integer.parseInt(values[k - 1]) <= Integer.parseInt(values[k]));
				}
				sorted++;
			}
		}
		assertTrue(sorted >= 3);
		assertTrue(lines[lines.length - 1].startsWith("Done"));
	}

	@Test
	public void toneGeneratorPrintsTheWholeTone() {
		String out = run(() -> ToneGenerator.main(new String[0]));
		Matcher m = Pattern.compile("length:(\\d+)").matcher(out);
		assertTrue(out, m.find());
		String body = out.substring(out.indexOf('{') + 1, out.lastIndexOf('}'));
		String[] values = body.trim().split("\\s*,\\s*");
		assertEquals(Integer.parseInt(m.group(1)), values.length);
		int peak = 0;
		for (int i = 0; i < values.length; i++) {
			peak = Math.max(peak, Math.abs(Integer.parseInt(values[i])));
		}
		assertTrue(peak > 50);
	}
}
