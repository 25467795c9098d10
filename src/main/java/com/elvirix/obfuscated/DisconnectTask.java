/*
 * Closes the owning client's connection when run, and schedules itself for a random time five to
 * fifteen minutes ahead.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class DisconnectTask extends BaseAction {

	final VoipClient owner;
	
	DisconnectTask(VoipClient owner, String desc, Timer timer, VoipClient context,
			VoipClientState state) {
		super(desc, timer, context, state);
		
		this.owner = owner;
	}

	@Override
	public VoipClientState getNextState() {
		return owner.disconnect();
	}

	@Override
	public long nextRunTime() {
		// 300000 ms is a fixed five minutes; the random part adds up to ten more.
		return System.currentTimeMillis()+300000 + (long)(10*60000*Math.random());
	} 

	
}
