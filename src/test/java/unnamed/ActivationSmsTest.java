package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Get Started activates the phone by SMS. */
public class ActivationSmsTest extends PhoneTestCase {

	/**
	 * Accept runs the three steps; the first poll for the number fails on the network and is
	 * retried 30 s later; the account gets a sid and the menu offers Connect.
	 */
	@Test
	public void activatesBySms() throws Exception {
		startServer();
		// Points the SMS gateway at the local test server so the activation reply comes from it.
		System.setProperty("stub.smsGateway", "http://127.0.0.1:" + port);
		launch(true);
		waitFor(StartMenu.class, "Get Started");
		select("Get Started");
		waitFor(Form.class, "STEP 1 OF 3");
		press("Accept");
		waitFor(Form.class, "Select YES to allow SMS to +15550100123");
		// Binds a free port and closes it at once, so the proxy points at a dead port and the
		// first poll fails on the network.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(s.getLocalPort()));
		}
		waitFor(ActivationForm.class, "STEP 3 OF 3");
		// Gives the failing poll time to happen before the proxy is restored; the retry comes 30 s
		// later, hence the 60 s wait.
		Thread.sleep(2000);
		System.setProperty("http.proxyPort", Integer.toString(port));
		waitFor(Alert.class, "Activation complete", 60000);
		waitFor(StartMenu.class, "Connect");
		assertEquals("StartMenu [messmo] | Connect | Settings | Help | About | Exit", describe(current()));
		String state = state();
		assertTrue(state, state.matches("(?s).*number=" + PHONE + " failed=false.*accounts:\\s+" + PHONE + " sid=\\w+.*"));
	}
}
