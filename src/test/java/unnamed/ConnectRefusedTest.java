package unnamed;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connect when the server no longer knows the account, and a lost connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectRefusedTest extends PhoneTestCase {

	private static int firstPort;

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
		activateByForm();
		// startServer in a_ replaces port, so the server this phone was activated against is kept
		// here for b_ to return to.
		firstPort = port;
	}

	private static void useServer(int serverPort) {
		// The phone's HTTP goes through the proxy set in launch, so changing the proxy port
		// switches which server its later requests reach.
		System.setProperty("http.proxyPort", Integer.toString(serverPort));
	}

	/** A restarted server refuses the login: "Unable to connect", then the start menu. */
	@Test
	public void a_refusedLoginReturnsToStartMenu() throws Exception {
		// A second server on a new port has no account for PHONE, so the login is refused.
		startServer();
		useServer(port);
		select("Connect");
		waitFor(Alert.class, "Unable to connect", 30000);
		waitFor(StartMenu.class, "Connect", 10000);
	}

	/** Three failed polls start a reconnect; when it fails too, the start menu returns. */
	@Test
	public void b_reconnectsAfterLostConnection() throws Exception {
		useServer(firstPort);
		select("Connect");
		waitFor(MainMenu.class, "Friends", 30000);
		// The socket is closed when the block ends, which leaves the port with no listener and
		// makes every poll fail.
		try (ServerSocket s = new ServerSocket(0)) {
			useServer(s.getLocalPort());
		}
		waitFor(StatusForm.class, "Connection to messmo lost, Trying to Reconnect", 45000);
		waitFor(Alert.class, "Unable to connect", 30000);
		waitFor(StartMenu.class, "Connect", 10000);
	}
}
