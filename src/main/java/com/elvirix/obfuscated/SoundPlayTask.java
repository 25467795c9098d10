package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SoundPlayTask extends ScheduledAction
{
	
	private StressTestConfig config;
	private J2SEClient client;
	private long soundDuration = 0;
	private ActionLoop playback;
	
	public SoundPlayTask( StressTestConfig config, J2SEClient client, ActionLoop playback )
	{
		this.config = config;
		this.client = client;
		this.playback = playback;
	}

	protected long computeNextRunTime(long now)
	{
		// Jittered duration over activity, times the client count, plus the duration itself: 10250
		// ms at activity 0.5 with 4 clients gives about 82000 + 10250 ms after now.
		return (long) ( StressTestConfig.jitter(soundDuration, 0.2) / config.activity ) 
			* client.getClientListController().getNoClients() + (soundDuration + now);
	}


	protected void terminate()
	{
		client.stopGroupCall();
	}

	protected void perform()
	{
		int soundListSize = StressTest.waveFiles.length;
		int soundListIndex = (int)((double)(soundListSize - 1) * Math.random());	
		// The duration assumes 16 bytes per millisecond plus 250 ms, so a 160000-byte file gives
		// 10250 ms.
		File soundFile = StressTest.waveFiles[soundListIndex];
						
		// estimated playback duration in milliseconds
		soundDuration = (soundFile.length() / 16) + 250;
		
		try 
		{
			// The input is set before startGroupCall so the call plays this file. A missing file
			// starts no call.
			playback.input = new FileInputStream(soundFile);
		} 
		catch (FileNotFoundException e) 
		{
			System.out.println(" ### ERROR: soundfile not found ### ");
			return;
		}
		
		client.startGroupCall();
	}
	
}
