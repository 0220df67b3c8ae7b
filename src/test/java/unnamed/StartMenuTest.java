package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1, J3, J4: the start menu at launch, manual activation and Connect. */
public class StartMenuTest extends PhoneTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
	}

	@Test
	public void activatesByFormAndConnects() throws Exception {
		MainMenu menu = waitFor(MainMenu.class, "Get Started");
		assertFalse(describe(menu).contains("Connect"));
		connect();
		assertTrue(state().contains(PHONE));
		assertTrue(current().getTitle().endsWith("+" + PHONE));
	}
}
