package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Settings from the start menu. */
public class SettingsTest extends PhoneTestCase {

	/** Marking needs an open folder; marking c/ shows it as the browse folder. */
	@Test
	public void marksBrowseFolder() throws Exception {
		startPhone(true);
		waitFor(StartMenu.class, "Settings");
		select("Settings");
		waitFor(Form.class, "Browse folder: Roots");
		press("Change browse folder");
		waitFor(List.class, "c/");
		press("Mark this Folder");
		waitFor(Alert.class, "Error : Please Select the Folder");
		waitFor(List.class, "c/");
		select("c/");
		// Polls the current screen's title, because Mark succeeds only while c/ is the open
		// folder.
		waitUntil("c/ opened", 20000, () -> current().getTitle().contains("c/"));
		press("Mark this Folder");
		Form form = waitFor(Form.class, "Browse folder: file:///c/");
		assertTrue(describe(form).contains("Save folder: Roots"));
		press("Back");
		waitFor(StartMenu.class, "Get Started");
	}
}
