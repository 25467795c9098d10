/*
 * Holds the host, port and TLS flag for reaching a server, with no setters. toString renders them
 * as "ssl:host:port" or "tcp:host:port". equals and hashCode use all three fields, so equal data
 * maps to the same hash key.
 */
package de.zaldevex.telco.voip.api;

/**
 * Contains information to establish a connection to a PTT server.
 */
public class PTTConnectData {
	private String server;
	private int port;
	private boolean useTls;
	
	public PTTConnectData(String server, int port, boolean useTls) {
		// Rejecting null here lets hashCode and equals call server methods without null checks;
		// the port is not range-checked.
		if (server == null)
			throw new IllegalArgumentException("server is null");
		this.server = server;
		this.port = port;
		this.useTls = useTls;
	}
	
	public int getPort() {
		return port;
	}

	public String getServer() {
		return server;
	}
	
	public boolean useTls() {
		return useTls;
	}
	
	@Override
	public String toString() {
		return (useTls ? "ssl:" : "tcp:") + server + ":" + port;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + port;
		result = prime * result + server.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (useTls ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PTTConnectData other = (PTTConnectData) obj;
		if (port != other.port)
			return false;
		if (!server.equals(other.server))
			return false;
		if (useTls != other.useTls)
			return false;
		return true;
	}
	
}
