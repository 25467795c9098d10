/*
 * An action whose next state is whatever the owning client's position-update send returns,
 * repeated at random intervals of up to five minutes.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class VoipClientPositionUpdateTask extends BaseAction {

	final VoipClient owner;
	
	VoipClientPositionUpdateTask(VoipClient owner, String desc,Timer timer, VoipClient context,
			VoipClientState state) {
		super(desc, timer, context, state);
		this.owner = owner;
	}

	@Override
	public VoipClientState getNextState() {
		return owner.sendPositionUpdate();
	}

	@Override
	public long nextRunTime() {
		
		// 5*60000 is 300000 ms, so a random draw of 0.25 gives now plus 75000 ms.
		return System.currentTimeMillis() + (long)(5*60000*Math.random());
	} 
	
}
