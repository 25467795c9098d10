/*
 * Asks the owning client to send a start-call request, and schedules itself for a random time
 * within the next five minutes.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class StartCallTask extends BaseAction {

	final VoipClient owner;
	
	StartCallTask(VoipClient owner, String desc, Timer timer, VoipClient context, VoipClientState state) {
		super(desc, timer, context, state);
		this.owner = owner;
	}

	@Override
	public VoipClientState getNextState() {
		return owner.sendStartCallRequest();
	}

	@Override
	public long nextRunTime() {
		
		// The delay runs from 0 up to, but not including, 300000 ms.
		return System.currentTimeMillis() + (long)(5*60000*Math.random());
	} 
	
}
