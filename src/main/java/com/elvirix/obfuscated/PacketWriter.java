package com.elvirix.obfuscated;

import java.io.IOException;
import java.util.LinkedList;

public class PacketWriter extends Thread {

	/**
	 * One entry per packet: each taken entry sends one packet from that client. Adders must notify
	 * queue, or the thread keeps waiting.
	 */
	public LinkedList<VoipClient> queue = new LinkedList<VoipClient>();
	
	public PacketWriter() {
		super("AwesomePacketWriteThread");
		start();
	} 
	
	@Override
	public void run() {
		while(true) {
			synchronized( queue ) {
				if (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Interruption while waiting ends the thread.
						break;
					}
				}
			}
			VoipClient client = takeFirst();
			try {
				VoipClientPacket packet = client.pollOutgoing();
				VoipClientPacketCodec.writePacket(packet, client.out);
			} catch (NullPointerException e) {
				// some async disconnect
				System.out.println("WARNING: tryed to send packet over terminated connection");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private VoipClient takeFirst() {
		synchronized( queue ) {
			VoipClient client = queue.getFirst();
			queue.removeFirst();
			return client;
		}
	}
	
}
