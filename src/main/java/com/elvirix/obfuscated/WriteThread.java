package com.elvirix.obfuscated;

/**
 * Runs writeLoop and logs any Throwable instead of letting it escape silently.
 */
class WriteThread extends Thread {
	final PacketConnection connection;
	
	WriteThread(PacketConnection connection, String threadName) {
		super(threadName);
		this.connection = connection;
	}
	
	public void run() {
		try {
			connection.writeLoop();
		}
		catch(Throwable t) {
			PacketConnection.log.error("Write thread crashed", t);
		}
	}
}
