/*
 * Copies the operating system's HTTP proxy setting into JVM system properties. It sets both the
 * http.proxyHost and http.proxyPort names and the older proxyHost, proxyPort and proxySet names.
 * On Unix it reads the http_proxy and HTTP_PROXY environment variables, and on Windows the current
 * user's Internet Settings registry values through OsUtils. Host and port are set separately, so a
 * value without a usable port still sets the host.
 */
package com.elvirix.obfuscated;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxySetup {
	
	private final static Log log = LogFactory.getLog(ProxySetup.class);
	
   public final static String[] proxyEnvNames = {
      "http_proxy",
      "HTTP_PROXY" 
   };

   
	public static void configureProxy(){
		
		if (OsUtils.isUnix()) {
			// Both variable names are processed in turn, so when both are set, the values from
			// HTTP_PROXY overwrite those from http_proxy.
			for (int j=0;j<proxyEnvNames.length;j++) {
				String envName = proxyEnvNames[j];
				if (System.getenv(envName)!=null) {
					String proxyString=System.getenv(envName).toLowerCase();
					if(proxyString.startsWith("http://")) {
						proxyString=proxyString.substring(7);
					}
					
					String proxyHost = proxyString.split(":")[0];
					int proxyPort = -1;
					// try to get the port part
					if (proxyString.split(":").length==2) {
						try {
							proxyPort = Integer.parseInt(proxyString.split(":")[1]);
						} catch (Exception e) {
							// ignore this setting
						}
					}
					
					if ((proxyHost != null) && (!proxyHost.equals(""))) {
						log.info("ProxySetup: taking "+proxyHost+" as host");
						
						System.setProperty("proxySet", "true");
						System.setProperty("http.proxySet", "true");		
						System.setProperty("http.proxyHost", proxyHost);
						System.setProperty("proxyHost", proxyHost);
					}
					if (proxyPort != -1) {
						log.info("ProxySetup: taking "+proxyPort+" as port");
						
						System.setProperty("http.proxyPort", proxyPort+"");

						System.setProperty("proxyPort", proxyPort+"");
					}
				}
			}
		}
		
		
		
		if (OsUtils.isWindows()) {
			
			// These defaults leave every property untouched when ProxyEnable is absent or not "1".
			String proxyString="";
			String proxyHost="";
			int proxyPort=-1;
			String proxyEnable=OsUtils.getValue("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");
			if (proxyEnable!=null)
				proxyEnable=proxyEnable.toLowerCase();
			
			if (proxyEnable!=null && proxyEnable.equals("1")) {
				proxyString=OsUtils.getValue("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");

				proxyString=proxyString.toLowerCase();
				if(proxyString.startsWith("http://")) {
					proxyString=proxyString.substring(7);
				}
				
				proxyHost = proxyString.split(":")[0];
				proxyPort = -1;
				// try to get the port part
				if (proxyString.split(":").length==2) {
					try {
						proxyPort = Integer.parseInt(proxyString.split(":")[1]);
					} catch (Exception e) {
						// ignore this setting
					}
				}
			}
			if ((proxyHost != null) && (!proxyHost.equals(""))) {
				log.info("ProxySetup: taking "+proxyHost+" as host");
				
				System.setProperty("proxySet", "true");
				System.setProperty("http.proxySet", "true");		
				System.setProperty("http.proxyHost", proxyHost);
				System.setProperty("proxyHost", proxyHost);
			}
			if (proxyPort != -1) {
				log.info("ProxySetup: taking "+proxyPort+" as port");
				
				System.setProperty("http.proxyPort", proxyPort+"");

				System.setProperty("proxyPort", proxyPort+"");
			}
			}
	}
	
}
