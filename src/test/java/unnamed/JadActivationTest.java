package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** A JAD Mobile-Number of the SMSC's country activates the phone at launch. */
public class JadActivationTest extends PhoneTestCase {

	/** The welcome message, then "Activation complete" and a menu offering Connect. */
	@Test
	public void activatesFromJadNumber() throws Exception {
		// The line is appended to the packaged JAD. The number begins with 44, like the SMSC set
		// in launch.
		startPhone(true, "Mobile-Number: " + PHONE);
		waitFor(ActivationForm.class, "Please wait, finishing activation");
		waitFor(Alert.class, "Activation complete", 30000);
		waitFor(StartMenu.class, "Connect");
		assertEquals("StartMenu [messmo] | Connect | Settings | Help | About | Exit", describe(current()));
		// The server now holds an account with a session for PHONE.
		assertTrue(state().contains("accounts:\n  " + PHONE + " sid="));
	}
}
