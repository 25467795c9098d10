package de.zaldevex.telco.voip.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.standin.Directory;
import de.zaldevex.telco.voip.standin.PttServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PTTCli's main in its own process, as a user starts it: the options that print and exit, -L, and
 * /exit ending the process after a connection and a call.
 */
public class PTTCliMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** PTTCli's main in a new JVM, working folder and home in the temporary folder. */
	class Cli {
		final Process process;
		final PrintWriter in;
		final List<String> lines = new ArrayList<String>();

		Cli(String... args) throws Exception {
			List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), PTTCli.class.getName()));
			command.addAll(Arrays.asList(args));
			process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
			in = new PrintWriter(process.getOutputStream(), true);
			Thread reader = new Thread() {
				public void run() {
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
						for (String line; (line = r.readLine()) != null;)
							synchronized (lines) {
								lines.add(line);
								lines.notifyAll();
							}
					} catch (Exception e) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}

		void expect(String text) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			synchronized (lines) {
				while (!String.join("\n", lines).contains(text)) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						throw new AssertionError("no \"" + text + "\" in the output:\n" + String.join("\n", lines));
					lines.wait(left);
				}
			}
		}

		String finish() throws Exception {
			assertTrue("PTTCli still running", process.waitFor(20, TimeUnit.SECONDS));
			Thread.sleep(200);
			assertEquals(0, process.exitValue());
			synchronized (lines) {
				return String.join("\n", lines);
			}
		}
	}

	@Test
	public void helpAndVersionPrintAndExit() throws Exception {
		String out = new Cli("--help").finish();
		assertTrue(out, out.contains("Usage:") && out.contains("-v or --version"));
		assertFalse(out, out.contains("Welcome"));
		out = new Cli("-v").finish();
		assertTrue(out, out.contains("Ver.: 2.1.29"));
		assertFalse(out, out.contains("Welcome"));
	}

	@Test
	public void versionWithATrailingLogOptionPrintsAndExits() throws Exception {
		String out = new Cli("-v", "-L").finish();
		assertTrue(out, out.contains("Ver.: 2.1.29"));
	}

	@Test
	public void logConfigurationAndExit() throws Exception {
		File log = new File(tmp.getRoot(), "cli.log");
		File config = tmp.newFile("cli-log4j.properties");
		Files.write(config.toPath(), Arrays.asList("log4j.rootLogger=INFO, F", "log4j.appender.F=org.apache.log4j.FileAppender",
				"log4j.appender.F.File=" + log.getPath(), "log4j.appender.F.layout=org.apache.log4j.SimpleLayout"));
		Cli cli = new Cli("-L", config.getPath());
		cli.expect("Welcome");
		cli.in.println("/exit");
		cli.finish();
		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logged, logged.contains("Sample CommandLineInterface shutting down."));
	}

	@Test
	public void exitEndsTheProcessAfterACall() throws Exception {
		// the shipped example settings: plain TCP for the stand-in
		Files.copy(new File("pttclient.properties").toPath(), new File(tmp.getRoot(), "pttclient.properties").toPath());
		PttServer server = new PttServer(Directory.loadSettings(null));
		int port = server.start(0)[0];
		try {
			Cli cli = new Cli("-h", "127.0.0.1", "-p", "" + port, "-c", "demo", "-u", "alice", "-x", "secret");
			cli.in.println("/connect");
			cli.expect("Changed Group: lobby");
			cli.in.println("/ptt");
			Thread.sleep(500);
			cli.in.println("/pts");
			cli.in.println("/exit");
			cli.finish();
		} finally {
			server.stop();
		}
	}
}
