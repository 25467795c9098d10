/*
 * Connector listener that prints connect attempts, successful connections and disconnects to
 * standard output. A disconnect also notifies PTTJ2SEExample1.MUTEX, which releases the blocked
 * main thread so the example stops the client and exits.
 */
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

final class ConnectorLogListener extends PTTConnectorListener {
	@Override
	public void onPTTConnectStarted(PTTConnectData connectData, PTTLoginData loginData, boolean isReconnect) {
		System.out.println("Starting connection attpemt");
	}

	@Override
	public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor client) {
		System.out.println("API Connected to server");
	}
	
	@Override
	public void onPTTDisconnected(boolean byServer, int reason, String detailtext, int reconnectTimeout) {
		System.out.println("onPTTDisconnected: " + reason + " - " + detailtext);
		// The monitor must be held for notify, and only one waiting thread is woken.
		synchronized (PTTJ2SEExample1.MUTEX) {
			PTTJ2SEExample1.MUTEX.notify();
		}
	}
}
