package com.elvirix.obfuscated;

import java.util.Timer;

class DisconnectTask extends BaseAction {

	final VoipClient owner;
	
	DisconnectTask(VoipClient owner, String desc, Timer timer, VoipClient context,
			State2 state) {
		super(desc, timer, context, state);
		
		this.owner = owner;
	}

	@Override
	public State2 getNextState() {
		return owner.disconnect();
	}

	@Override
	public long nextRunTime() {
		return System.currentTimeMillis()+300000 + (long)(10*60000*Math.random());
	} 

	
}
