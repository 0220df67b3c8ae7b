package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** J2: Get Started activates the phone by SMS. */
public class ActivationSmsTest extends PhoneTestCase {

	/** Accept runs the three steps; the account gets a sid and the menu offers Connect. */
	@Test
	public void activatesBySms() throws Exception {
		startPhone(true);
		waitFor(MainMenu.class, "Get Started");
		select("Get Started");
		waitFor(Form.class, "STEP 1 OF 3");
		press("Accept");
		waitFor(Form.class, "Select YES to allow SMS to +15550100123");
		waitFor(Alert.class, "Activation complete", 40000);
		waitFor(MainMenu.class, "Connect");
		assertEquals("MainMenu [messmo] | Connect | Settings | Help | About | Exit", describe(current()));
		String state = state();
		assertTrue(state, state.matches("(?s).*number=" + PHONE + " failed=false.*accounts:\\s+" + PHONE + " sid=\\w+.*"));
	}
}
