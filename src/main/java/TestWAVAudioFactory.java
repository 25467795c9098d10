/*
 * Manual test that streams a WAV file into a group call. It enables DEBUG console logging on the
 * root logger and installs a WAVAudioFactory on the client. It then connects, waiting up to 10000,
 * and checks that a group was joined. Finally it starts a group call and stops it once the factory
 * reports end of file.
 */
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class TestWAVAudioFactory {
	
	private static final Appender logAppender = new ConsoleAppender(new PatternLayout(), "System.out");
	
	public static void main(String[] args) throws Exception {
		
		Logger.getRootLogger().addAppender(logAppender);
		Logger.getRootLogger().setLevel(Level.DEBUG);
		
		J2SEClient client = new J2SEClient();
		WAVAudioFactory wAVAudioFactory = new WAVAudioFactory();
		client.setAudioFactory(wAVAudioFactory);
		client.startClient();
		String groupName = "test";
		client.setAccount(new PTTConnectData("voice.brand.example", 9305, false), new PTTLoginData("DEMO", groupName, "<password>"));
		if (!client.waitUntilConnected(10000)) {
			System.out.println("Can't connect. Exit.");
			client.stopClient();
			return;
		}
		Thread.sleep(1000);
		if (client.getCurrentGroup() == null) {
			System.out.println("Not in group. Exit.");
			client.stopClient();
			return;
		}
		System.out.println("Current group: "+client.getCurrentGroup());
		
		// The file is set only after the group check passes and before startGroupCall, so the call
		// reads from this file.
		wAVAudioFactory.setSourceFile("/projects/voip/test/resources/wave"+"/alk.mp3.wav");

		client.startGroupCall();
		// Blocks until the factory has consumed the whole file, so stopGroupCall runs only after
		// the audio ends.
		wAVAudioFactory.waitForEndOfFile();
		client.stopGroupCall();
		Thread.sleep(2000);
		client.stopClient();

		System.out.println("Finished.");
	}
	
}
