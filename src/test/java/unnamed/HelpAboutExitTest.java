package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import messmo.MessmoApp;

/** Help, About and Exit on the start menu. */
public class HelpAboutExitTest extends PhoneTestCase {

	/** Help follows the activation state, About names the version, Back on the logs runs no row, Exit ends the MIDlet. */
	@Test
	public void helpAboutExit() throws Exception {
		startPhone(true);
		waitFor(StartMenu.class, "Help");
		select("Help");
		// Before activation, Help points at Get Started; after activateByForm it points at
		// Connect.
		waitFor(Alert.class, "Select Get Started to send Free SMS with messmo.");
		waitFor(StartMenu.class, "Help", 10000);
		select("About");
		assertEquals("Alert [About] messmo\nVersion 1.0", describe(waitFor(Alert.class, "Version")));
		press("OK");
		waitFor(StartMenu.class, "About", 10000);
		// The logs screen is opened directly, to check that its Back returns to the start menu
		// without running a menu row.
		MessmoApp.startScreen.showLogs();
		waitFor(Form.class, "messmo Logs");
		press("Back");
		waitFor(StartMenu.class, "About", 10000);
		activateByForm();
		waitFor(StartMenu.class, "Help", 10000);
		select("Help");
		waitFor(Alert.class, "Select Connect to send Free SMS with messmo.");
		waitFor(StartMenu.class, "Exit", 10000);
		// The instance is kept so the wait can tell when the bridge stops reporting it.
		MessmoApp app = MessmoApp.instance;
		assertEquals(app, MIDletBridge.getCurrentMIDlet());
		select("Exit");
		waitUntil("the MIDlet destroyed", 10000, () -> MIDletBridge.getCurrentMIDlet() != app);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
