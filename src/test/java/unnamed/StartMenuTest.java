package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start menu at launch, manual activation and Connect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest extends PhoneTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
	}

	/** A fresh phone shows the plain start menu without Connect. */
	@Test
	public void a_launchShowsPlainMenu() throws Exception {
		StartMenu menu = waitFor(StartMenu.class, "Get Started");
		// describe gives the class and title in brackets, then each entry after " | ".
		assertEquals("StartMenu [messmo] | Get Started | Settings | Help | About | Exit", describe(menu));
	}

	/** An empty entry or a bare country code is refused and nothing is sent. */
	@Test
	public void b_rejectsNumberWithoutCountryCode() throws Exception {
		select("Get Started");
		waitFor(javax.microedition.lcdui.Form.class, "STEP 1 OF 3");
		// Cancel on the first step of the guide leads to the number form.
		press("Cancel");
		for (String entry : new String[] { "", "+44" }) {
			waitFor(ActivationForm.class, "Welcome");
			type("", entry);
			press("Ok");
			waitFor(ActivationForm.class, "Invalid number! Don't forget the Country Code.");
			// The empty text between the bars shows the field was cleared after the refusal.
			assertTrue(describe(current()).contains(" |  | \n\nInvalid"));
		}
		// The server state never gained the phone's number.
		assertFalse(state().contains(PHONE));
	}

	/** A valid local number activates the phone; Connect logs it in. */
	@Test
	public void c_activatesByFormAndConnects() throws Exception {
		// Continues on the form b_ left open; name order runs b_ first.
		type("", "07700900123");
		press("Ok");
		waitFor(StartMenu.class, "Connect", 30000);
		select("Connect");
		waitFor(MainMenu.class, "Friends", 30000);
		assertTrue(state().contains(PHONE));
		assertTrue(current().getTitle().endsWith("+" + PHONE));
	}
}
