package com.elvirix.obfuscated;

import java.io.IOException;

/**
 * CPU-monopolizing polling thread to read all clients input. 
 */
public class InputPollingThread extends Thread {
	
	private VoipClient[] connections = null;
	
	public InputPollingThread(VoipClient[] connections) {
		super();
		this.connections = connections;
		// The thread starts itself, and the loop never sleeps or ends.
		start();
	}
	
	@Override
	public void run() {
		while(true) {
			for (VoipClient connection : connections) {
				synchronized(connection) {
					if (connection.in != null)
						try {
							// readPacket is entered only once a byte is waiting. IOExceptions are
							// logged and polling goes on.
							if (connection.in.available() > 0) {
								connection.readPacket();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		}
	}

}
