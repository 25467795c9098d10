/*
 * Example entry point that wires the logging and call listeners into a branded client, starts it
 * and sets the account. It then blocks on a shared monitor until another thread notifies it, and
 * finally stops the client.
 */
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;

public class PTTJ2SEExample1 {
	public static String MUTEX = "mutex"; 
	public static void main(String[] args) {
		J2SEClient client = new BrandedClient();
		client.addConnectorListener(new ConnectorLogListener());
		client.getCallController().addListener(new CallSessionListener());
		client.startClient();
		client.setAccount(new PTTConnectData("ptt.vendor.example", 4374, false),
					new PTTLoginData("demo", "ptt", "<password>"));
		KeyReaderThread krt = new KeyReaderThread();
		krt.start();
		System.out.println("Press any key to abort example or wait for a call");
		synchronized(MUTEX) {
			try {
				MUTEX.wait();
			} catch(InterruptedException ex) {
			}
		}
		client.stopClient();
		// System.exit ends the JVM even if non-daemon threads such as the key reader are still
		// running.
		System.exit(0);
	}
}
