package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A JAD Mobile-Number of another country is ignored. */
public class JadOtherCountryTest extends PhoneTestCase {

	/** The plain menu appears and no activation request reaches the server. */
	@Test
	public void ignoresForeignJadNumber() throws Exception {
		startPhone(true, "Mobile-Number: 15551234567");
		waitFor(StartMenu.class, "Get Started");
		// The number is still stored; only activation is skipped.
		assertEquals("15551234567", messmo.MessmoApp.instance.mobileNumber);
		// Gives a late activation request time to reach the server before the check.
		Thread.sleep(1000);
		assertEquals("StartMenu [messmo] | Get Started | Settings | Help | About | Exit", describe(current()));
		assertFalse(state().contains("15551234567"));
	}
}
