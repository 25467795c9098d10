/*
 * Callback handed a PTTPacket to act on; handling may throw IOException.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;

public interface PTTPacketHandler {
	void processPacket(PTTPacket p) throws IOException;
}
