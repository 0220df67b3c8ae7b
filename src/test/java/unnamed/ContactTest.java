/*
 * Tests inserting a contact's number from the PIM picker into the compose form's message. The stub
 * contacts come from a system property set before the phone starts. Tests run in name order, and
 * the second one empties the contacts itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A contact's number is inserted into the message text. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactTest extends PhoneTestCase {

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("stub.contacts", "Ann=+447700900111;Bob=+447700900222");
		startPhone(true);
		connect();
	}

	static ComposeForm compose() throws Exception {
		waitFor(MainMenu.class, "Create SMS");
		select("Create SMS");
		ComposeForm form = waitFor(ComposeForm.class, "Phone Number");
		type("Message", "Call");
		press("Insert a Contact");
		return form;
	}

	/** The command the select key sends on this list. */
	static Command selectCommand(List list) throws Exception {
		// Reads the list's private selCommand field, which is the command a select key press
		// delivers.
		Field f = List.class.getDeclaredField("selCommand");
		f.setAccessible(true);
		return (Command) f.get(list);
	}

	@Test
	public void a_insertsContactNumber() throws Exception {
		ComposeForm form = compose();
		PimItemPicker picker = waitFor(PimItemPicker.class, "Bob");
		// Selects Ann's row and fires the select command directly, as the select key would.
		picker.setSelectedIndex(0, true);
		assertEquals("Ann", picker.getString(0));
		picker.commandAction(selectCommand(picker), picker);
		waitFor(ComposeForm.class, "Phone Number");
		// The number is appended after the existing text, separated by a space.
		assertEquals("Call +447700900111", form.messageField.getString());
		press("Cancel");
	}

	/** With no contacts the list offers no Select, and Back returns to the form unchanged. */
	@Test
	public void b_noContacts() throws Exception {
		// Nulls PIM's static instance and empties stub.contacts, so the picker opened next is
		// expected to have no rows.
		Field seeded = PIM.class.getDeclaredField("instance");
		seeded.setAccessible(true);
		seeded.set(null, null);
		System.setProperty("stub.contacts", "");
		ComposeForm form = compose();
		waitFor(PimItemPicker.class, "Select a PIM item");
		Thread.sleep(500);
		assertEquals(0, ((List) current()).size());
		Command select = selectCommand((List) current());
		// An empty list may have no select command or only the default one.
		assertTrue(select == null || select == List.SELECT_COMMAND);
		press("Back");
		waitFor(ComposeForm.class, "Phone Number");
		assertEquals("Call", form.messageField.getString());
	}
}
