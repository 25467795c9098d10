package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

public class StatusToggleTask extends ScheduledAction
{
	
	private StressTestConfig config;
	private J2SEClient client;
	
	private int confirmedStatusId = -1;
	private int inProgressStatusId = -1;
	private int onlineStatusId = -1;
	private long onlineInterval = 1; // in minutes
	private long inProgressInterval = 1; // in minutes
	private long currentInterval = inProgressInterval; // in minutes
	
	
	/**
	 * Names must match exactly, and any status not found keeps the id -1.
	 */
	public StatusToggleTask( StressTestConfig config, J2SEClient client )
	{
		this.config = config;
		this.client = client;
		
		// Look up the status descriptor ids by name
		for ( StatusDescriptor status : client.getStatusList() )
		{
			if( status.name.compareTo( "Bestaetigt" ) == 0 )
				confirmedStatusId = status.statusId;
			
			if( status.name.compareTo( "In Bearbeitung" ) == 0 )
				inProgressStatusId = status.statusId;
			
			if( status.name.compareTo( "Online" ) == 0 )
				onlineStatusId = status.statusId;
		}
		
	}


	protected void terminate()
	{
	}


	protected long computeNextRunTime(long now)
	{
		// The next run is currentInterval minutes after the last run, and both intervals are 1
		// minute.
		return lastRunTime + 60000 * currentInterval;
	}


	protected void perform()
	{
		// Online moves to In Bearbeitung and In Bearbeitung moves to Bestaetigt. Any other status,
		// Bestaetigt included, is left as it is.
		if( client.getStatusId() == onlineStatusId )
		{
			currentInterval = onlineInterval;
			client.switchStatus( inProgressStatusId );
		}
		else if ( client.getStatusId() == inProgressStatusId )
		{
			currentInterval = inProgressInterval;
			client.switchStatus( confirmedStatusId );			
		}
	}

}
