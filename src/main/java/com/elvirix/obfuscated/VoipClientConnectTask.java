/*
 * An action whose next state is whatever the owning client's connect call returns, rescheduled
 * after a random wait.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class VoipClientConnectTask extends BaseAction {

	final VoipClient owner;
	
	VoipClientConnectTask(VoipClient owner, String desc,Timer timer, VoipClient context, VoipClientState state) {
		super(desc,timer, context, state);
		this.owner = owner;
	}
	

	@Override
	public VoipClientState getNextState() {
		return owner.connect();
	}

	@Override
	public long nextRunTime() {
		// The wait is 0 to under 30000 ms; a random draw of 0.5 gives now plus 15000 ms.
		return System.currentTimeMillis() + (long)(30000*Math.random());
	} 
	
}
