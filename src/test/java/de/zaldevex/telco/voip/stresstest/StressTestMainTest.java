package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stress tests' mains in their own JVMs (they end with System.exit) against the stand-in server.
 */
public class StressTestMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StressRig rig;
	private Process process;
	private File log;

	/** Writes settings to path in the temporary folder and runs main there, as its own JVM. */
	private void launch(Properties settings, String path, Class<?> main, String... args) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		log = tmp.newFile("stresstest.log");
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command)
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
	}

	private String output() throws IOException {
		return new String(Files.readAllBytes(log.toPath()));
	}

	private void await(String what, long millis, BooleanSupplier condition) throws Exception {
		try {
			StressRig.await(what, millis, condition);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "\n" + output(), e);
		}
	}

	/**
	 * The admin creates a user and two groups, the user's action loop talks to its group, and on
	 * Return the shutdown hook deletes the user and the groups again.
	 */
	@Test(timeout = 120000)
	public void mainSetsUpTalksAndCleansUpOnReturn() throws Exception {
		rig = new StressRig();
		Properties settings = rig.settings("main");
		settings.setProperty("timelimit", "0");
		settings.setProperty("waitUpToMSUntilStartActions", "0");
		launch(settings, "stresstest.properties", StressTest.class);

		String prefix = "STRESSTEST_main";
		await("the user and the groups are created", 30000, () -> rig.namesStartingWith(prefix).size() == 3);
		int userId = rig.userId(prefix + "_USER_0");
		StressRig.Listener[] listeners = { rig.new Listener("alice", rig.groupId(prefix + "_GROUP_0")),
				rig.new Listener("bob", rig.groupId(prefix + "_GROUP_1")) };
		await("a group member hears the call", 40000,
				() -> listeners[0].heardCallOf(userId) || listeners[1].heardCallOf(userId));

		process.getOutputStream().write('\n');
		process.getOutputStream().flush();
		assertTrue("main ends", process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(output(), 0, process.exitValue());
		assertTrue(output(), output().contains(" --- finishing test --- "));
		assertEquals(output(), Collections.emptyList(), rig.namesStartingWith(prefix));
	}

	/** Without wave files main ends at once, with status 1, and creates nothing. */
	@Test(timeout = 60000)
	public void mainEndsWithoutWaveFiles() throws Exception {
		rig = new StressRig();
		Properties settings = rig.settings("nowave");
		settings.setProperty("wavedir", tmp.newFolder("nowave").getPath());
		launch(settings, "stresstest.properties", StressTest.class);

		assertTrue("main ends", process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(output(), 1, process.exitValue());
		assertTrue(output(), output().contains("ERROR StressTest -  ### ERROR no wave files loaded. aborting ### "));
		assertEquals(Collections.emptyList(), rig.namesStartingWith("STRESSTEST_nowave"));
	}

	/** With no port in the settings file, main connects to the port given with -p (then ends for want of wave files). */
	@Test(timeout = 60000)
	public void mainConnectsToThePortOption() throws Exception {
		rig = new StressRig();
		Properties settings = rig.settings("portoption");
		String port = (String) settings.remove("port");
		settings.setProperty("wavedir", tmp.newFolder("portoption").getPath());
		launch(settings, "stresstest.properties", StressTest.class, "-p", port);

		assertTrue("main ends", process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(output(), 1, process.exitValue());
		assertTrue(output(), output().contains("ERROR StressTest -  ### ERROR no wave files loaded. aborting ### "));
	}

	/** A wrong admin password ends armageddon with its message and status 1, not in a hung hook. */
	@Test(timeout = 60000)
	public void armageddonEndsOnWrongAdminPassword() throws Exception {
		rig = new StressRig();
		Properties settings = rig.settings("wrong");
		settings.setProperty("password", "wrong");
		launch(settings, "conf/armageddontest.properties", de.zaldevex.telco.voip.stresstest.armageddon.Test.class);

		assertTrue("main ends", process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(output(), 1, process.exitValue());
		assertTrue(output(), output().contains("Cant connect to Server!"));
		assertEquals(Collections.emptyList(), rig.namesStartingWith("AWESOMETEST_wrong"));
	}

	@After
	public void stop() {
		if (process != null)
			process.destroyForcibly();
		if (rig != null)
			rig.close();
	}
}
