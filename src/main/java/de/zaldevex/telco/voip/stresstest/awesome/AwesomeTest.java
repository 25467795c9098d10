/*
 * Runs the same start-up sequence as the armageddon test, but with conf/awesometest.properties, a
 * StressAdminClient and a ConnectionManager that receives only users, group ids and settings, not
 * encoded audio. Wave files are still listed, and at least one is required before any group is
 * created. The process waits for a line on standard input, then exits, which runs the
 * AwesomeTestCleanupThread hook.
 */
package de.zaldevex.telco.voip.stresstest.awesome;

import com.elvirix.obfuscated.AwesomeTestCleanupThread;
import com.elvirix.obfuscated.ConnectionManager;
import com.elvirix.obfuscated.StressAdminClient;

import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

public class AwesomeTest
{
	private static String configPath = "conf/awesometest.properties";
	private static Properties properties = new Properties();
	public static String prefix = "AWESOMETEST";
	private static boolean cleanupMode = false;
	private static ConnectionManager activeTest = null;
	/**
	 * Public and filled by main, but nothing in this class reads it after the non-empty check.
	 */
	public static File[] waveFiles = null;

	public static void main(String[] args) 
	{
		System.out.println("Starting awesome - ultimate - armageddon stresstest!");
		loadConfig();
		
		String[] names = new File(properties.getProperty("wavedir", ".")).list();
		if (names == null)
		{
			System.out.println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
			System.exit(1);
		}
		else
		{
			LinkedList<File> waveList = new LinkedList<File>();
			for (int i = 0; i < names.length; i++)
			{
				File testfile = new File(properties.getProperty("wavedir", ".") + "/" + names[i]);
				if (testfile.exists() && testfile.isFile() && testfile.getName().endsWith("wav"))
				{
					waveList.add(testfile);
				}
			}
			waveFiles = new File[waveList.size()];
			waveFiles = waveList.toArray(waveFiles);
		}
		
		if (waveFiles != null && waveFiles.length >= 1)
		{
			StressAdminClient adminClient = new StressAdminClient("admin", properties, prefix);
			adminClient.connectAdmin(10000L);
			Runtime.getRuntime().addShutdownHook(new AwesomeTestCleanupThread());

			adminClient.cleanup();
			
			Vector<Integer> idList = null;
			Vector<UserTO> userList = null;
			try
			{
				// The group count comes from "groups", 10 by default; any failure here, including
				// a non-numeric count, stops the admin client and exits with status 0.
				idList = adminClient.createTempGroups(Integer.parseInt(properties.getProperty("groups", "10")));
				userList = adminClient.createTempUsers(idList);
			}
			catch (Exception e)
			{
				System.out.println(" --- ERROR on creating group or users. Cleaning up --- ");
				e.printStackTrace();
				adminClient.stop();
				System.exit(0);
			}
			adminClient.stop();

			activeTest = new ConnectionManager(userList, idList, properties);
			System.out.println(" --- Press return to finish the test --- ");
			BufferedReader inReader = new BufferedReader(new InputStreamReader(System.in));
			try
			{
				inReader.readLine();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			System.out.println(" --- finishing test --- ");
			System.exit(0);
		}
		else
		{
			System.out.println(" ### ERROR no wave files loaded. aborting ### ");
		}
	}
	
	private static void loadConfig() {
		try
		{
			FileInputStream configStream = new FileInputStream(configPath);
			try
			{
				properties.load(configStream);
			}
			finally
			{
				configStream.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus", "false"));
		if (!cleanupMode)
		{
			if (properties.getProperty("prefix") != null)
			{
				// Only applied when cleanupModus is not true, e.g. prefix=a gives "AWESOMETEST_a";
				// both admin clients use this value.
				prefix += "_" + properties.getProperty("prefix");
			}
		}
	}
	
	/**
	 * Shuts down the ConnectionManager if one was started, then clears data through a new admin
	 * connection with a 5000 ms timeout. activeTest is not cleared, so each call shuts it down
	 * again.
	 */
	public static void cleanup() 
	{
		if (activeTest != null) {
			activeTest.shutdown();
		}
		StressAdminClient adminClient = new StressAdminClient("admin", properties, prefix);
		adminClient.connectAdmin(5000L);
		adminClient.cleanup();
		adminClient.stop();

	}

}
