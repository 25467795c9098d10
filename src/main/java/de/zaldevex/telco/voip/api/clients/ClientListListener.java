package de.zaldevex.telco.voip.api.clients;

import java.util.Vector;

/**
 * Told of changes to the client list; each vector holds the ClientData concerned.
 */
public interface ClientListListener {
	void onClientAdded(Vector clients);

	void onClientRemoved(Vector clients);

	void onClientChanged(Vector clients);
}
