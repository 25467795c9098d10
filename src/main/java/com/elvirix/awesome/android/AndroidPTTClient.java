/*
 * Adapts the PTT client core to Android. The constructor loads the native Speex library and
 * applies the signal volume. createSocket supplies a TCP connection plus a UDP socket aimed at the
 * same host. Properties live in one private SharedPreferences file that getProperty, setProperty
 * and resetUserData share. Object stores are files scoped to the current user name, and each
 * getAudioFactory call hands out a new Android audio factory.
 */
package com.elvirix.awesome.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvirix.awesome.android.audio.AndroidAudioFactory;
import com.elvirix.awesome.android.storage.AndroidFileObjectStore;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectFailedException;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AndroidPTTClient extends PTTClient {
	private final String	            TAG					= AndroidPTTClient.class.getName ();

	private Context						context;

	public static final String	        		PREFS_NAME					= "elvirix";
	
	public AndroidPTTClient(Context context) {
		this.context = context;
		try{
			//load native speex stuff 
			String packageName = context.getPackageName();
			// The library is loaded by absolute path under the app's data directory; a load
			// failure is only logged, so the client is still built and Speex use fails later.
			System.load("/data/data/" + packageName + "/lib/libspeex.so");
		}catch(UnsatisfiedLinkError e){
			Log.e(TAG,"failed to load speex library " + e.getMessage());
		}
		catch (SecurityException s) {
			Log.e(TAG,"failed to load speex library " + s.getMessage());
		}
		setCapabilities(16);
		// getIntProperty falls back to 100 when pref_signal_volume is unset.
		ToneGenerator.setVolume(getIntProperty("pref_signal_volume", 100));
	}

	@Override
	protected PTTNetSocket createSocket (String host, int port) throws PTTConnectFailedException {
		PTTNetSocket o;
		try {
			// host and port are captured from the method parameters; the instance initializer runs
			// while the anonymous socket is constructed, so a failed TCP connect or UDP bind
			// surfaces as the IOException caught below.
			o = new PTTNetSocket() {
				private Socket socket;
				private DatagramSocket udpSocket;

				{
					socket      = new Socket(host, port);
					udpSocket   = new DatagramSocket();
				}

                @Override
                public void startTls(boolean clientMode) throws IOException { }
                
				@Override
				public void setUdpPort (int port) throws IOException {
					// Connecting fixes the UDP peer to the TCP host at the given port;
					// sendUdpPacket relies on this because its packets carry no address, so
					// setUdpPort must be called first.
					udpSocket.connect(new InetSocketAddress(host,port));
				}

				@Override
				public void sendUdpPacket (byte[] data) throws IllegalStateException, IOException {
					if (udpSocket != null) {
						DatagramPacket dp   = new DatagramPacket(data, data.length);
						udpSocket.send(dp);
					}
				}

				@Override
                public String getRemoteSocketAddress() {
					return host+":"+port;
				}

				@Override
				public OutputStream getOutputStream () throws IOException {
					return socket.getOutputStream();
				}

				@Override
				public InputStream getInputStream () throws IOException {
					return socket.getInputStream();
				}

				@Override
				public void close () throws IOException {
					try {
						socket.close();
					} finally {
						udpSocket.close();
					}
				}
			};
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException the stack trace is printed and null is returned in place of a
			// socket, so callers receive null rather than PTTConnectFailedException.
			o = null;
		}
		return o;
	}

	@Override
	protected ObjectStore newStore (String name) {
		// Prefixing the user name keeps the stores of different users apart, e.g. user "u1" and
		// store "buddies" give the file name "u1.buddies".
		return new AndroidFileObjectStore(this.getUsername()+"."+name,context);
	}

	@Override
	public PTTAudioFactory getAudioFactory () {
		return new AndroidAudioFactory();
	}

	@Override
	public String getProperty (String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	@Override
	public void setProperty (String key, String value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(key, value);
		// commit writes synchronously and returns only once the value is stored.
		prefs.commit();
	}

	@Override
	public void resetUserData () {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Only keys starting with "user." are removed; every other preference survives the reset.
		for (String key : prefs.getAll().keySet())
			if (key.startsWith("user.")) editor.remove(key);

		editor.commit();
	}

	@Override
	public PTTPlatform getPlatform () {
		return PTTPlatform.PLATTFORM_ANDROID;
	}

	@Override
	public PTTClientType getClientType () {
		return PTTClientType.UNKNOWN_CLIENT;
	}

    public static final boolean ENABLE_BUDDYLIST = true;
}
