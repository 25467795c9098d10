package com.elvirix.obfuscated;

import java.util.Timer;

class ConnectTask extends TimedAction {
	final ClientConnection owner;

	ConnectTask(ClientConnection owner, String name, Timer timer,
			ClientConnection connection, State resultingState) {
		super(name, timer, connection, resultingState);
		this.owner = owner;
	}

	@Override
	public State nextState() {
		return this.owner.connect();
	}

	@Override
	public long getDelay() {
		// An absolute time between now and 4 minutes from now.
		return System.currentTimeMillis()
				+ (long) (Math.random() * 4d * 60000d);
	}
}
