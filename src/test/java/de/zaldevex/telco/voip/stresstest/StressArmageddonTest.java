package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvirix.obfuscated.AdminClient;
import com.elvirix.obfuscated.ChannelSelectorThread;
import com.elvirix.obfuscated.ClientConnection;
import com.elvirix.obfuscated.ClientManager;
import com.elvirix.obfuscated.Packet;
import com.elvirix.obfuscated.PacketWriteThread;

import de.zaldevex.telco.voip.api.audio.SpeexEncoderImpl;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The armageddon job against the stand-in server: its admin creates a user and two groups, one
 * raw client (ClientConnection, as ClientManager drives it) logs in, switches group and talks
 * with the encoded wave file, and the admin of the shutdown hook deletes the user and the groups.
 */
public class StressArmageddonTest {
	private StressRig rig;
	private ChannelSelectorThread selectorThread;
	private PacketWriteThread writeThread;
	private final LinkedBlockingQueue<ClientConnection> ready = new LinkedBlockingQueue<ClientConnection>();

	/** The next packet the client manager acts on; it drops the other codes. */
	private Packet next(ClientConnection con) throws InterruptedException {
		while (true) {
			assertEquals(con, ready.poll(10, TimeUnit.SECONDS));
			Packet p = con.pollIncoming();
			if (Arrays.asList(0, 2, 13, 28).contains(p.getCode()))
				return p;
		}
	}

	@Test(timeout = 60000)
	public void adminSetUpClientLoginGroupSwitchCallAndCleanUp() throws Exception {
		rig = new StressRig();
		String prefix = "AWESOMETEST_armageddon";
		Properties settings = rig.settings("armageddon");

		AdminClient admin = new AdminClient("admin", settings, prefix);
		admin.connect(10000L);
		admin.cleanup();
		Vector<Integer> groupIds = admin.createGroups(2);
		Vector<UserTO> users = admin.createUsers(groupIds);
		admin.stop();
		assertEquals(2, groupIds.size());
		assertEquals(Arrays.asList(prefix + "_USER_0", prefix + "_GROUP_0", prefix + "_GROUP_1"),
				rig.namesStartingWith(prefix));
		int userId = rig.userId(prefix + "_USER_0");
		StressRig.Listener[] listeners = { rig.new Listener("alice", groupIds.get(0)),
				rig.new Listener("bob", groupIds.get(1)) };

		Vector<Vector<byte[]>> wavePackets = new Vector<Vector<byte[]>>();
		for (File file : StressRig.WAVE_DIR.listFiles()) {
			SpeexEncoderImpl encoder = new SpeexEncoderImpl(new FileInputStream(file));
			Vector<byte[]> packetList = new Vector<byte[]>();
			byte[] packet;
			while ((packet = encoder.getNextPacket()) != null)
				packetList.add(packet);
			wavePackets.add(packetList);
		}
		assertTrue(wavePackets.get(0).size() > 0);

		if (ClientManager.selector == null)
			ClientManager.selector = SelectorProvider.provider().openSelector();
		selectorThread = new ChannelSelectorThread(ClientManager.selector);
		writeThread = new PacketWriteThread();
		UserTO user = users.get(0);
		ClientConnection con = new ClientConnection("localhost", rig.port, "demo", user.getUsername(),
				user.getPassword(), ready::add, writeThread, selectorThread, groupIds, wavePackets);
		con.createTasks(new Timer(true));
		con.setState(con.connect());
		con.setState(con.handleChallenge(next(con)));
		con.setState(con.handleLoginResponse(next(con)));
		assertTrue(con.isInState(con.loggedIn));
		assertEquals(userId, con.userId);

		con.setState(con.sendGroupSwitch());
		Packet switched = next(con);
		assertEquals(28, switched.getCode());
		con.setState(con.handleGroupSwitchResponse(switched));
		con.setState(con.sendPositionUpdate());
		con.setState(con.sendStartCall());
		con.setState(con.handleStartCallResponse(next(con)));
		StressRig.await("a group member hears the call", 10000,
				() -> listeners[0].heardCallOf(userId) || listeners[1].heardCallOf(userId));
		assertEquals(wavePackets.get(0).size(),
				listeners[0].voicePackets + listeners[1].voicePackets);

		AdminClient cleaner = new AdminClient("admin", settings, prefix);
		cleaner.connect(5000L);
		cleaner.cleanup();
		cleaner.stop();
		StressRig.await("the run's groups are gone", 5000, () -> rig.namesStartingWith(prefix).isEmpty());
	}

	@After
	public void stop() {
		if (selectorThread != null)
			selectorThread.interrupt();
		if (writeThread != null)
			writeThread.interrupt();
		if (rig != null)
			rig.close();
	}
}
