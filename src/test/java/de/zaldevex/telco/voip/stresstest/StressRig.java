package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.fail;

import de.zaldevex.telco.voip.api.NullAudioFactory;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.standin.Directory;
import de.zaldevex.telco.voip.standin.PttServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The stand-in PTT server on a free port with its seed accounts, settings of a stress job for it,
 * and listeners: seed users of customer demo that join a group and count the calls they are sent.
 */
class StressRig {
	static final File WAVE_DIR = new File("src/test/resources/wave");

	/** A seed user in one group; counts the group calls started by userId. */
	class Listener extends PTTConnectorListener {
		final InMemoryClient sdk = new InMemoryClient();
		volatile int talker = -1;
		volatile int voicePackets = 0;
		volatile boolean stopped = false;

		Listener(String user, int groupId) throws Exception {
			sdk.setAudioFactory(new NullAudioFactory());
			sdk.addConnectorListener(this);
			sdk.startClient();
			listeners.add(this);
			sdk.setAccount(new PTTConnectData("127.0.0.1", port, false), new PTTLoginData("demo", user, "secret"));
			if (!sdk.waitUntilConnected(5000) || !sdk.groupSwitchRequest(groupId))
				fail(user + " can't join group " + groupId);
		}

		@Override
		public void onPTTPacketReceived(PTTPacket packet) {
			if (packet instanceof PTTStartCallRequest)
				talker = ((PTTStartCallRequest) packet).originatorId;
			else if (packet instanceof PTTVoiceData)
				voicePackets++;
			else if (packet instanceof PTTStopCall)
				stopped = talker != -1;
		}

		boolean heardCallOf(int userId) {
			return talker == userId && voicePackets > 0 && stopped;
		}
	}

	final PttServer server;
	final int port;
	final List<Listener> listeners = new ArrayList<Listener>();

	StressRig() throws Exception {
		Properties seed = Directory.loadSettings(null);
		seed.setProperty("register.port", "-1");
		server = new PttServer(seed);
		port = server.start(0)[0];
	}

	/** What a job's settings file holds: this server, admin of demo, one user, two groups. */
	Properties settings(String prefix) {
		Properties p = new Properties();
		p.setProperty("host", "localhost");
		p.setProperty("port", "" + port);
		p.setProperty("customer", "demo");
		p.setProperty("user", "admin");
		p.setProperty("password", "secret");
		p.setProperty("prefix", prefix);
		p.setProperty("users", "1");
		p.setProperty("groups", "2");
		p.setProperty("wavedir", WAVE_DIR.getAbsolutePath());
		return p;
	}

	/** Names of the users and groups of customer demo that start with prefix. */
	List<String> namesStartingWith(String prefix) {
		List<String> names = new ArrayList<String>();
		synchronized (server.getLock()) {
			Directory d = server.getDirectory();
			for (Directory.User u : d.users(d.findCustomer("demo")))
				if (u.username.startsWith(prefix))
					names.add(u.username);
			for (Directory.Group g : d.groups(d.findCustomer("demo")))
				if (g.name.startsWith(prefix))
					names.add(g.name);
		}
		return names;
	}

	int userId(String username) {
		synchronized (server.getLock()) {
			Directory d = server.getDirectory();
			return d.findUser(d.findCustomer("demo"), username).id;
		}
	}

	int groupId(String name) {
		synchronized (server.getLock()) {
			Directory d = server.getDirectory();
			return d.findGroup(d.findCustomer("demo"), name).id;
		}
	}

	void close() {
		for (Listener l : listeners)
			l.sdk.stopClient();
		server.stop();
	}

	static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(50);
		}
	}
}
