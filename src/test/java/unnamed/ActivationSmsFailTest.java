/*
 * Drives Get Started with the SMS stub set to refuse. It then checks the notifier, the step 3
 * form's text and commands, and the server state, before OK returns to the start menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A refused activation SMS. */
public class ActivationSmsFailTest extends PhoneTestCase {

	/** STEP 3 says it cannot validate, the notifier tells why and the server hears smsFailed. */
	@Test
	public void reportsFailedSms() throws Exception {
		// Set before startPhone so the stub refuses from the first send.
		System.setProperty("stub.smsFail", "true");
		startPhone(true);
		waitFor(StartMenu.class, "Get Started");
		select("Get Started");
		waitFor(Form.class, "STEP 1 OF 3");
		press("Accept");
		waitFor(Notifier.class, "The User Cancelled to Send SMS", 30000);
		Form step3 = messmo.MessmoApp.startScreen.activationForm;
		assertTrue(describe(step3).contains("STEP 3 OF 3\n=========\n\rUnfortunately messmo cannot validate"));
		// getCommands is not public on Displayable, so reflection reads the form's first command.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		assertEquals("Back", ((Command) ((Vector<?>) m.invoke(step3)).get(0)).getLabel());
		waitUntil("smsFailed", 10000, () -> state().contains("failed=true"));
		press("OK");
		waitFor(StartMenu.class, "Get Started");
	}
}
