/*
 * Runs a load test from the command line: it loads conf/armageddontest.properties, collects the
 * wave files of the configured directory, clears earlier data and creates groups and users through
 * an AdminClient, encodes each file into Speex packets and passes users, group ids, settings and
 * packets to a ClientManager. Static fields keep that manager, the prefix and the settings so the
 * public stop and cleanup methods reach them.
 */
package de.zaldevex.telco.voip.stresstest.armageddon;

import com.elvirix.obfuscated.AdminClient;
import com.elvirix.obfuscated.ArmageddonStopThread;
import com.elvirix.obfuscated.ClientManager;

import de.zaldevex.telco.voip.api.audio.SpeexEncoderImpl;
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

public class Test
{
	private static String configPath = "conf/armageddontest.properties";
	private static Properties properties = new Properties();
	/**
	 * loadConfig appends "_" and the configured prefix, e.g. prefix=run1 gives "AWESOMETEST_run1".
	 */
	public static String prefix = "AWESOMETEST";
	private static boolean cleanupMode = false;
	private static ClientManager activeTest = null;
	static File[] waveFiles = null;
	
	public static boolean cleanupOnStop = true;

	public static void main(String[] args) 
	{
		System.out.println("Starting awesome - ultimate - armageddon stresstest!");
		loadConfig();
		
		// list returns null for a missing path or a non-directory, which ends the process with
		// status 1.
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
				// The suffix check is case-sensitive and has no dot, so "xwav" passes and "a.WAV"
				// does not; subdirectories are skipped.
				if (testfile.exists() && testfile.isFile() && testfile.getName().endsWith("wav"))
				{
					waveList.add(testfile);
				}
			}
			waveFiles = new File[waveList.size()];
			waveFiles = waveList.toArray(waveFiles);
		}
		
		// An empty directory reaches the else branch below, and main then returns without calling
		// System.exit.
		if (waveFiles != null && waveFiles.length >= 1)
		{
			AdminClient adminClient = new AdminClient("admin", properties, prefix);
			adminClient.connect(10000L);
			Runtime.getRuntime().addShutdownHook(new ArmageddonStopThread());

			adminClient.cleanup();
			
			Vector<Integer> idList = null;
			Vector<UserTO> userList = null;
			try
			{
				// A non-numeric groups value throws NumberFormatException and is handled like a
				// failed creation: the admin client is stopped and the process exits with status
				// 0.
				idList = adminClient.createGroups(Integer.parseInt(properties.getProperty("groups", "10")));
				userList = adminClient.createUsers(idList);
			}
			catch (Exception e)
			{
				System.out.println(" --- ERROR on creating group or users. Cleaning up --- ");
				e.printStackTrace();
				adminClient.stop();
				System.exit(0);
			}
			adminClient.stop();

			// encode every wave file into a list of speex packets
			Vector<Vector<byte[]>> wavePackets = new Vector<Vector<byte[]>>();
			// A file whose encoding throws is only logged, so wavePackets may hold fewer lists
			// than waveFiles has entries.
			for (File file : waveFiles)
			{
				FileInputStream inStream = null;
				try
				{
					inStream = new FileInputStream(file);
					SpeexEncoderImpl encoder = new SpeexEncoderImpl(inStream);
					Vector<byte[]> packetList = new Vector<byte[]>();
					byte[] packet;
					while ((packet = encoder.getNextPacket()) != null)
					{
						packetList.add(packet);
					}
					wavePackets.add(packetList);
					encoder.stopEncoder();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (inStream != null)
						{
							inStream.close();
						}
					}
					catch (IOException e3)
					{
						e3.printStackTrace();
					}
				}
			}
			
			activeTest = new ClientManager(userList, idList, properties, wavePackets);
			System.out.println(" --- Press return to finish the test --- ");
			BufferedReader inReader = new BufferedReader(new InputStreamReader(System.in));
			try
			{
				// Returns on a line or at end of input; System.exit then runs the registered
				// shutdown hook.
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
		
		// parseBoolean accepts "true" in any case; in cleanup mode the prefix keeps no suffix.
		cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus", "false"));
		if (!cleanupMode)
		{
			if (properties.getProperty("prefix") != null)
			{
				prefix += "_" + properties.getProperty("prefix");
			}
		}
	}
	
	public static void cleanup() 
	{
		AdminClient adminClient = new AdminClient("admin", properties, prefix);
		adminClient.connect(5000L);
		adminClient.cleanup();
		adminClient.stop();

	}

	/**
	 * The field is cleared after shutdown, so a repeated call does not shut the manager down
	 * again; cleanup runs on each call with a true flag.
	 */
	public static void stop(boolean cleanupBeforStop) {
		cleanupOnStop = cleanupBeforStop;
		if (activeTest != null) {
			activeTest.shutdown();
			activeTest = null;
		}
		
		if (cleanupBeforStop) {
			cleanup();
		}
	}


}
