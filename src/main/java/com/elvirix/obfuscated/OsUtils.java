package com.elvirix.obfuscated;

public class OsUtils
{

	/**
	 * Lowercased once when the class loads, so all checks below compare against lowercase text.
	 */
	private static final String osName = System.getProperty("os.name").toLowerCase();
	
	public static boolean isWindows()
	{
		return isWindows9x() || isWindowsNt() || isWindowsVista() ||
			isWindows7() || isWindows8();
	}
	
	public static boolean isWindows9x()
	{
		return osName.indexOf("windows 9") > -1;
	}
	
	public static boolean isWindowsNt()
	{
		return (osName.indexOf("nt") > -1) ||
			(osName.indexOf("windows 2000") > -1) ||
			(osName.indexOf("windows xp") > -1);
	}
	
	public static boolean isWindowsVista()
	{
		return osName.indexOf("vista") > -1;
	}
	
	public static boolean isWindows7()
	{
		return osName.indexOf("windows 7") > -1;
	}
	
	public static boolean isWindows8()
	{
		return osName.indexOf("windows 8") > -1;
	}
	
	public static boolean isUnix()
	{
		return (osName.indexOf("unix") > -1) || (osName.indexOf("linux") > -1);
	}
	
	/**
	 * methode um Werte aus der Windows Registry auszulesen
	 * @param registryKey Registry Key
	 * @param registrySubkey
	 * @return ausgelesener Wert
	 */
	public static String getValue(String registryKey, String registrySubkey)
	{
		// Returns null off Windows, when neither type name appears in the output, or on any
		// exception.
		String answer = null;
		if (isWindows()) 
		{
			try 
			{
				Process p = Runtime.getRuntime().exec("reg query \"" + 
					registryKey	+ "\" /v " + registrySubkey);
				// Output is drained on a separate thread so the child cannot stall on a full pipe.
				// waitFor followed by join ensures the text is complete.
				StreamCollector collector = new StreamCollector(p.getInputStream());
				
				collector.start();
				p.waitFor();
				collector.join();
				
				String result = collector.getText();
				// zerteile Antwort
				final String REG_DWORD = "REG_DWORD";
				int p1 = result.indexOf(REG_DWORD);
				if (p1 != -1) 
				{
					answer = result
						.substring(p1 + REG_DWORD.length()).trim();
					// The DWORD is printed in hex, so "0x1a" becomes "26".
					answer = Integer.toString(Integer.parseInt(answer
						.substring("0x".length()), 16));
				}

				final String REG_SZ = "REG_SZ";
				// This is checked second, so a REG_SZ hit overrides an earlier DWORD result.
				p1 = result.indexOf(REG_SZ);
				if (p1 != -1) 
				{
					answer = result
						.substring(p1 + REG_SZ.length()).trim();
				}
			} 
			catch (Exception ignored) 
			{
			}
		}
		return answer;
	}
	
}
