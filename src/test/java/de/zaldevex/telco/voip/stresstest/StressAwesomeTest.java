package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvirix.obfuscated.PacketWriter;
import com.elvirix.obfuscated.StressAdminClient;
import com.elvirix.obfuscated.VoipClient;
import com.elvirix.obfuscated.VoipClientPacket;

import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The awesome job against the stand-in server: its admin creates a user and two groups, one raw
 * client (VoipClient, as ConnectionManager drives it) logs in, switches group and talks with the
 * wave file, and the admin of the shutdown hook deletes the user and the groups.
 */
public class StressAwesomeTest {
	private StressRig rig;
	private PacketWriter writer;

	/** The next packet the connection manager acts on; it drops the other codes. */
	private static VoipClientPacket next(VoipClient client) throws Exception {
		while (true) {
			client.readPacket();
			VoipClientPacket p = client.pollReceived();
			if (p != null && Arrays.asList(0, 2, 13, 28).contains(p.getCode()))
				return p;
		}
	}

	@Test(timeout = 60000)
	public void adminSetUpClientLoginGroupSwitchCallAndCleanUp() throws Exception {
		rig = new StressRig();
		String prefix = "AWESOMETEST_awesome";
		Properties settings = rig.settings("awesome");

		StressAdminClient admin = new StressAdminClient("admin", settings, prefix);
		admin.connectAdmin(10000L);
		admin.cleanup();
		Vector<Integer> groupIds = admin.createTempGroups(2);
		Vector<UserTO> users = admin.createTempUsers(groupIds);
		admin.stop();
		assertEquals(2, groupIds.size());
		assertEquals(Arrays.asList(prefix + "_USER_0", prefix + "_GROUP_0", prefix + "_GROUP_1"),
				rig.namesStartingWith(prefix));
		int userId = rig.userId(prefix + "_USER_0");
		StressRig.Listener[] listeners = { rig.new Listener("alice", groupIds.get(0)),
				rig.new Listener("bob", groupIds.get(1)) };

		AwesomeTest.waveFiles = StressRig.WAVE_DIR.listFiles();
		writer = new PacketWriter();
		UserTO user = users.get(0);
		VoipClient client = new VoipClient("localhost", rig.port, "demo", user.getUsername(), user.getPassword(),
				c -> { }, writer, groupIds);
		client.start(new Timer(true));
		client.setState(client.connect());
		client.setState(client.sendLogInRequest(next(client)));
		client.setState(client.handleLogInResponse(next(client)));
		assertTrue(client.isState(client.loggedInState));
		assertEquals(userId, client.userId);

		client.setState(client.sendGroupSwitch());
		VoipClientPacket switched = next(client);
		assertEquals(28, switched.getCode());
		client.setState(client.handleGroupSwitchResponse(switched));
		client.setState(client.sendPositionUpdate());
		client.setState(client.sendStartCallRequest());
		client.setState(client.handleStartCallResponse(next(client)));
		StressRig.await("a group member hears the call", 10000,
				() -> listeners[0].heardCallOf(userId) || listeners[1].heardCallOf(userId));

		StressAdminClient cleaner = new StressAdminClient("admin", settings, prefix);
		cleaner.connectAdmin(5000L);
		cleaner.cleanup();
		cleaner.stop();
		StressRig.await("the run's groups are gone", 5000, () -> rig.namesStartingWith(prefix).isEmpty());
	}

	@After
	public void stop() {
		if (writer != null)
			writer.interrupt();
		if (rig != null)
			rig.close();
	}
}
