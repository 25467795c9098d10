package com.elvirix.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.zaldevex.telco.voip.protocol.PTTLocationMethods;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

/**
 * Packets sent through the project's framing over a loopback socket come back as the same packet
 * classes with the same content.
 */
public class PacketConnectionTest {

	static class Connection extends PacketConnection {
		Connection(Socket s) throws Exception {
			super(new PTTNetSocketImpl(s));
		}

		protected void onPacketQueued(PTTPacket packet) {
		}

		protected void onPacketRead(PTTPacket packet) {
		}

		protected void onFragmentRead(PacketFragment fragment) {
		}

		protected void onFragmentSent(PacketFragment fragment) {
		}
	}

	private Connection client;
	private Connection server;

	@Before
	public void connect() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			Socket c = new Socket("127.0.0.1", listener.getLocalPort());
			client = new Connection(c);
			server = new Connection(listener.accept());
		}
	}

	@After
	public void close() {
		client.close();
		server.close();
	}

	@Test(timeout = 10000)
	public void loginExchange() throws Exception {
		server.sendPacket(new PTTServerGreeting(1, 3, 0, 42, 1000L));
		PTTServerGreeting greeting = (PTTServerGreeting) client.readPacket();
		assertEquals(42, greeting.clientId);
		assertEquals(1000L, greeting.serverTimeMs);

		final PTTPacket[] reply = new PTTPacket[1];
		client.sendRequest(new PTTLoginRequest("demo", "ptt", "0123", null, 20, 1), new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket packet) {
				reply[0] = packet;
			}

			public void onRequestFailed(int requestId, int reason, String message) {
			}
		});
		PTTLoginRequest request = (PTTLoginRequest) server.readPacket();
		assertTrue(request.hasPacketId());
		assertEquals("demo", request.customer);
		assertEquals("ptt", request.username);
		assertEquals("0123", request.password);

		PTTLoginResponse response = new PTTLoginResponse(new ClientDescriptor(7, 1, 3, 20, "ptt", "Ptt User"), "demo", 4375, null);
		response.setRequestId(request.getId());
		server.sendPacket(response);
		client.readPacket();
		PTTLoginResponse received = (PTTLoginResponse) reply[0];
		assertEquals(PTTLoginResponse.RESULT_OK, received.result);
		assertEquals(7, received.descriptor.userId);
		assertEquals("Ptt User", received.descriptor.alias);
		assertEquals(3, received.descriptor.currentGroupId);
		assertEquals(4375, received.udpPort);
	}

	@Test(timeout = 10000)
	public void loginResponseCarriesTheLastPositionUpdateDate() throws Exception {
		PTTLoginResponse response = new PTTLoginResponse(PTTLoginResponse.RESULT_TRY_LATER);
		response.setLastPositionUpdateDate(1700000000000L);
		server.sendPacket(response);
		assertEquals(1700000000000L, ((PTTLoginResponse) client.readPacket()).getLastPositionUpdateDate());
	}

	/** A smaller error radius is the better method: GPS (50 m) against WLAN (150 m). */
	@Test
	public void locationMethodWithTheSmallerErrorIsBetter() {
		int gps = PTTLocationMethods.LOCATION_METHOD_GPS;
		int wlan = PTTLocationMethods.LOCATION_METHOD_WLAN;
		assertTrue(PTTLocationMethods.isBetterMethod(gps, wlan));
		assertTrue(PTTLocationMethods.isBetterOrEqualMethod(gps, wlan));
		assertFalse(PTTLocationMethods.isWorseMethod(gps, wlan));
		assertFalse(PTTLocationMethods.isWorseOrEqualMethod(gps, wlan));
		assertTrue(PTTLocationMethods.isWorseMethod(wlan, gps));
	}

	@Test(timeout = 10000)
	public void largePayloadIsFragmentedAndReassembled() throws Exception {
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		client.sendPacket(new PTTVoiceData(-9, data));
		client.sendPacket(new PTTVoiceData(10, new byte[] { 1, 2 }));
		PTTVoiceData big = (PTTVoiceData) server.readPacket();
		assertEquals(-9, big.callId);
		assertArrayEquals(data, big.data);
		PTTVoiceData small = (PTTVoiceData) server.readPacket();
		assertEquals(10, small.callId);
		assertTrue(small.toString().contains("len=2"));
	}
}
