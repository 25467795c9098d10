package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

public class PositionUpdateTask extends ScheduledAction
{
	private StressTestConfig config;
	private J2SEClient client;
	
	public PositionUpdateTask( StressTestConfig config, J2SEClient client )
	{
		this.config = config;
		this.client = client;
	}
	

	@Override
	protected long computeNextRunTime( long now )
	{
		// The interval is measured from the last run: 4 updates per minute gives 15000 ms.
		return lastRunTime + (long)(60000.0 / config.positionUpdatesPerMinute);
	}


	@Override
	protected void terminate()
	{
	}

	@Override
	protected void perform()
	{
		PTTPositionUpdate packet;
		
		try
		{
			// Advances the position before it is sent. A send failure is only logged.
			config.position.step();
			packet = new PTTPositionUpdate(false, 1, config.position.currentLongitude, config.position.currentLatitude);
			client.sendPacket(packet);		
		}
		catch (PTTRemoteException e)
		{
			System.out.println(" ### ERROR: sending position update ### ");
			e.printStackTrace();
		}
	}
	
}
