import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.audio.AudioPlayerImpl;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.j2seapi.audio.WAVReader;
import de.zaldevex.telco.voip.standin.Directory;
import de.zaldevex.telco.voip.standin.PttServer;

/**
 * The desktop examples run from their main, in a child JVM, against the stand-in server on the
 * ports they hard-code (4374, 9305); their host names resolve to this machine through the hosts
 * file on the test class path (-Djdk.net.hosts.file). The other party of each call is an
 * in-memory client in this JVM, connected to 127.0.0.1.
 */
public class DesktopExamplesTest {
	private static final String WAV = "/wave/tone-8k-16bit-mono.wav";
	/** where TestWAVAudioFactory reads its source */
	private static final File EXAMPLE_WAV = new File("/projects/voip/test/resources/wave/alk.mp3.wav");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PttServer server;
	private final List<InMemoryClient> parties = new ArrayList<InMemoryClient>();
	private Process child;
	private File childOut;
	private final List<File> made = new ArrayList<File>();

	@Before
	public void startServer() throws Exception {
		server = new PttServer(Directory.loadSettings(null));
		server.start(4374, 9305);
	}

	@After
	public void cleanUp() {
		if (child != null)
			child.destroyForcibly();
		for (InMemoryClient c : parties)
			c.stopClient();
		if (server != null)
			server.stop();
		for (int i = made.size() - 1; i >= 0; i--)
			made.get(i).delete();
	}

	@Test
	public void example1PlaysAGroupCallThenEnds() throws Exception {
		launch(PTTJ2SEExample1.class);
		awaitOutput("API Connected to server");
		InMemoryClient caller = party("DEMO", "test");
		WAVAudioFactory audio = (WAVAudioFactory) caller.getAudioFactory();
		audio.setSourceFile(new File(getClass().getResource(WAV).toURI()).getPath());
		assertTrue(caller.getCallController().startGroupCall());
		audio.waitForEndOfFile();
		caller.stopGroupCall();
		assertEquals(output(), 0, awaitExit(30));
		assertTrue(output(), output().contains("Finishing on playback completed"));
	}

	@Test
	public void example1EndsOnAKeyPress() throws Exception {
		launch(PTTJ2SEExample1.class);
		awaitOutput("API Connected to server");
		OutputStream keys = child.getOutputStream();
		keys.write('\n');
		keys.flush();
		assertEquals(output(), 0, awaitExit(15));
		assertFalse(output(), output().contains("Finishing"));
	}

	@Test
	public void example1EndsOnADisconnect() throws Exception {
		launch(PTTJ2SEExample1.class);
		awaitOutput("API Connected to server");
		server.stop();
		assertEquals(output(), 0, awaitExit(15));
		assertTrue(output(), output().contains("onPTTDisconnected"));
	}

	@Test
	public void testWAVAudioFactoryStreamsTheFileToTheGroupThenEnds() throws Exception {
		provideExampleWav();
		InMemoryClient receiver = party("demo", "ptt");
		final CountDownLatch played = new CountDownLatch(1);
		receiver.getCallController().addListener(new CallControllerListener() {
			public void onSessionRequest(SessionController c) {
			}

			public void onSessionAccepted(SessionController c) {
			}

			public void onPlaybackStarted(IncomingCallData call) {
			}

			public void onPlaybackCompleted(IncomingCallData call) {
				played.countDown();
			}
		});
		launch(TestWAVAudioFactory.class);
		assertEquals(output(), 0, awaitExit(30));
		assertTrue(output(), output().contains("Finished."));
		assertTrue("the receiver played no call", played.await(10, TimeUnit.SECONDS));
	}

	/** The player's first try to open its line fails: the retry 200 ms later plays the call. */
	@Test(timeout = 10000)
	public void playerPlaysTheCallWhenTheLineOpensOnTheRetry() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		final int[] opens = { 0 };
		final SourceDataLine line = (SourceDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { SourceDataLine.class }, (proxy, method, args) -> {
					if (method.getName().equals("open") && opens[0]++ == 0)
						throw new LineUnavailableException("busy");
					if (!method.getName().equals("write"))
						return null;
					played.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
					return args[2];
				});
		Mixer mixer = (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class },
				(proxy, method, args) -> line);
		byte[] call = new byte[3200];
		Arrays.fill(call, (byte) 'v');
		AudioPlayerImpl player = new AudioPlayerImpl(mixer, new ByteArrayInputStream(call));
		player.startPlayer();
		player.waitPlayerCompleted();
		assertEquals(2, opens[0]);
		String out = new String(played.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue("the call was not played", out.contains(new String(call, StandardCharsets.ISO_8859_1)));
	}

	/** 8-bit WAV samples are unsigned around 128: the frame holds them as 16-bit samples around 0. */
	@Test(timeout = 10000)
	public void wavReaderReads8BitSamplesAsUnsigned() throws Exception {
		byte[] samples = new byte[160];
		byte[] frame = new byte[320];
		for (int i = 0; i < 160; i++) {
			samples[i] = (byte) (48 + i);
			frame[2 * i + 1] = (byte) (48 + i - 128);
		}
		assertArrayEquals(frame, firstFrame(wav(16, 8, samples)));
	}

	/** An 18-byte fmt chunk, as many tools write it: the data chunk after it is still found. */
	@Test(timeout = 10000)
	public void wavReaderReadsTheDataAfterAnExtendedFmtChunk() throws Exception {
		byte[] frame = new byte[320];
		for (int i = 0; i < 320; i++)
			frame[i] = (byte) (i * 7 + 1);
		assertArrayEquals(frame, firstFrame(wav(18, 16, frame)));
	}

	/** A mono 8000 Hz PCM WAV file with a fmt chunk of fmtSize bytes (zeros past the 16 of PCM). */
	private static byte[] wav(int fmtSize, int bits, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(20 + fmtSize + 8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(fmtSize).putShort((short) 1).putShort((short) 1).putInt(8000)
				.putInt(8000 * bits / 8).putShort((short) (bits / 8)).putShort((short) bits);
		b.position(20 + fmtSize);
		b.put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}

	/** The first 320-byte frame WAVReader makes of the file. */
	private byte[] firstFrame(byte[] wav) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), wav);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WAVReader reader = new WAVReader(file, out);
		reader.startRecorder();
		reader.waitForEndOfFile();
		reader.stopRecorder();
		assertTrue("no frame", out.size() >= 320);
		return Arrays.copyOf(out.toByteArray(), 320);
	}

	/** A client of the seed accounts, logged in and in a group; its audio is a WAVAudioFactory. */
	private InMemoryClient party(String customer, String user) throws Exception {
		InMemoryClient c = new InMemoryClient();
		parties.add(c);
		c.setAudioFactory(new WAVAudioFactory());
		c.startClient();
		c.setAccount(new PTTConnectData("127.0.0.1", 9305, false), new PTTLoginData(customer, user, "<password>"));
		assertTrue("login " + customer + "/" + user, c.waitUntilConnected(10000));
		for (long end = System.currentTimeMillis() + 10000; c.getCurrentGroup() == null
				&& System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertNotNull("no group for " + customer + "/" + user, c.getCurrentGroup());
		return c;
	}

	/** Runs main in a child JVM with the hosts file, a fresh home and working directory. */
	private void launch(Class<?> main) throws Exception {
		File home = tmp.newFolder();
		childOut = new File(home, "out.txt");
		String hosts = new File(getClass().getResource("/hosts").toURI()).getPath();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + hosts, "-Duser.home=" + home,
				"-Duser.language=en", main.getName());
		child = pb.directory(home).redirectErrorStream(true).redirectOutput(childOut).start();
	}

	private String output() throws IOException {
		return new String(Files.readAllBytes(childOut.toPath()), StandardCharsets.UTF_8);
	}

	private void awaitOutput(String text) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !output().contains(text);) {
			assertTrue("no \"" + text + "\" in:\n" + output(), child.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private int awaitExit(int seconds) throws Exception {
		assertTrue("still running after " + seconds + " s:\n" + output(), child.waitFor(seconds, TimeUnit.SECONDS));
		return child.exitValue();
	}

	/** TestWAVAudioFactory's source path: the test WAV is put there for the run unless a file is. */
	private void provideExampleWav() throws Exception {
		if (!EXAMPLE_WAV.exists()) {
			for (File d = EXAMPLE_WAV.getParentFile(); d != null && !d.exists(); d = d.getParentFile())
				made.add(0, d);
			EXAMPLE_WAV.getParentFile().mkdirs();
			made.add(EXAMPLE_WAV);
			Files.copy(getClass().getResourceAsStream(WAV), EXAMPLE_WAV.toPath());
		}
	}
}
