package com.elvirix.obfuscated;

import java.util.Timer;

class ConnectionPositionUpdateTask extends TimedAction {
    final ClientConnection owner;

    ConnectionPositionUpdateTask(ClientConnection owner, String name, Timer timer, ClientConnection connection, State resultingState) {
        super(name, timer, connection, resultingState);
        this.owner = owner;
    }

    @Override
    public State nextState() {
        return this.owner.sendPositionUpdate();
    }

    @Override
    public long getDelay() {
        // An absolute time between now and 5 minutes from now, redrawn on each call.
        return System.currentTimeMillis() + (long) (Math.random() * 5d * 60000d);
    }
}
