package com.elvirix.obfuscated;

public interface ReadyListener {

    /**
     * Called once for each packet queued on con, so con may be reported several times.
     */
    public abstract void onReady(ClientConnection con);

}
