package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.stresstest.StressTest;

/**
 * Callback Interface.
 * 
 * Merkt sich beim Verbindungsaufbau den ClientDescriptor global in StressTest.
 */
public final class ClientConnectedListener extends PTTConnectorListener 
{

	/**
	 * onPTTConnected() Callback.
	 * @param socket PTTClientSocket
	 */
	public void onPTTConnected (PTTClientSocket socket, ClientDescriptor clientDescriptor)
	{
		// This is a shared static field, so each new connection overwrites the descriptor of the
		// previous one.
		StressTest.clientDescriptor = clientDescriptor;
	}
	
}
