package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.stresstest.StressTest;

public class GroupSwitchTask extends ScheduledAction implements SwitchGroupCallback
{
	private StressTestConfig config;
	private J2SEClient client;
	
	public GroupSwitchTask( StressTestConfig config, J2SEClient client )
	{
		this.config = config;
		this.client = client;
	}
	
	protected long computeNextRunTime(long now)
	{
		if (config.groupSwitchRate != 0) {
			// Spreads the configured rate across all clients: a rate of 2 with 10 clients gives
			// about 5000 ms, jittered by 0.2.
			return System.currentTimeMillis() + StressTestConfig.jitter(
				(long)((1000.0 / config.groupSwitchRate) *
				(double)client.getClientListController().getNoClients()), 0.2 );
		} else {
			// A rate of 0 never schedules another run.
			return Long.MAX_VALUE;
		}
	}
	
	
	protected void terminate()
	{
	}

	protected void perform()
	{
		client.stopGroupCall();
		int groupListSize = StressTest.groupIds.size();
		// An empty group list makes get(0) throw.
		int groupListIndex = (int)(Math.random() * (double)groupListSize);
		// switchGroup is called while holding the monitor, so a callback on another thread cannot
		// notify before wait releases it.
		synchronized (this) 
		{
			client.getGroupListController().switchGroup(
				StressTest.groupIds.get(groupListIndex).intValue(), this );
			try 
			{
				this.wait();
			}
			catch (InterruptedException e) 
			{
				System.out.println(e);
			}
		}
	}

	public void onGroupSwitchResponse( boolean ok )
	{
		synchronized( this )
		{
			this.notifyAll();
		}	
	}


	public void onRequestFailed( int rid, int errorid, String errortext )
	{
		System.out.println( "group switch request failed, requestId=" + rid + ", errorCode=" + errorid + ", errorDetails=" + errortext );
		synchronized( this )
		{
			this.notifyAll();
		}		
	}
	
}
