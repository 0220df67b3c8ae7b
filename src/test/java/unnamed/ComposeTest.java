/*
 * End-to-end tests of the compose form on a connected phone, plus direct calls into ComposeForm's
 * recipient helpers. The tests run in name order on one shared phone, so later tests rely on
 * earlier ones. For example, the Do count in c_ includes the 1300 send from b_.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import messmo.MessmoApp;

/** Create SMS to a peer and to short codes, keyword routing, the Do box and number checks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeTest extends PhoneTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
		connect();
	}

	/**
	 * Starts from the main menu and fills both fields. It does not wait for a result, so callers
	 * wait for their own alert or screen.
	 */
	private static void send(String number, String text) throws Exception {
		waitFor(MainMenu.class, "Friends");
		select("Create SMS");
		waitFor(ComposeForm.class, "Phone Number");
		type("Phone Number", number);
		type("Message", text);
		press("Send");
	}

	/**
	 * Waits until the folder holds count records, so the opened list shows every send, then
	 * selects the row.
	 */
	private static void open(String row, int folder, int count) throws Exception {
		waitUntil(count + " messages in folder " + folder, 10000, () -> Message.readAll("kcktMessages", folder).size() == count);
		waitFor(MainMenu.class, "Friends");
		select(row);
	}

	/**
	 * Invokes the first method declared by the target's own class with that name and argument
	 * count, bypassing access checks. Inherited methods are not searched.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** A text to a local number reaches the peer's queue and the Outbox; the form stays open. */
	@Test
	public void a_sendsTextToPeer() throws Exception {
		send("07700900456", "Hello B");
		// The peer's queued event must come from this phone, with the body URL-encoded as
		// Hello%20B.
		waitUntil("Hello B queued for the peer", 20000, () -> state().matches("(?s).*\n  " + PEER + " #\\d+ ev=msg&from=" + PHONE + "&[^\n]*&body=Hello%20B[&\n].*"));
		assertTrue(current() instanceof ComposeForm);
		press("Cancel");
		open("Outbox", 2, 1);
		waitFor(List.class, "OutBox] | " + PEER);
		press("Back");
	}

	/** Short code 1300 "help" shows "TXT Sent" and the help text arrives in the Inbox. */
	@Test
	public void b_shortCodeHelp() throws Exception {
		send("1300", "help");
		waitFor(Alert.class, "TXT Sent", 5000);
		waitFor(MainMenu.class, "Inbox (1)", 25000);
		select("Inbox");
		waitFor(List.class, "Inbox] | 1300");
		select("1300");
		waitFor(MessageDetailForm.class, "messmo help:");
		press("Back");
		waitFor(List.class, "Inbox] | 1300");
		press("Back");
	}

	/** 1800 keeps keywords, other words go to 1801; the Do box lists the short-code sends by time. */
	@Test
	public void c_keywordRoutingAndDoBox() throws Exception {
		send("1800123", "hello all");
		waitFor(Alert.class, "TXT Sent", 5000);
		send("1800123", "Help me");
		waitFor(Alert.class, "TXT Sent", 5000);
		// Folder 3 holds the 1300 send from b_ and the two sends here, oldest first: "hello all"
		// went to 1801, while "Help me" kept 1800.
		open("Do", 3, 3);
		waitFor(List.class, "Do] | 1300 | 1801 | 1800");
		press("Back");
	}

	/** A too-short number and a foreign number show their errors and send nothing. */
	@Test
	public void d_rejectsBadNumbers() throws Exception {
		send("123", "x");
		waitFor(ComposeForm.class, "Number is incorrect length", 5000);
		type("Phone Number", "+15551234567");
		press("Send");
		waitFor(ComposeForm.class, "Sorry, messmo only sends to numbers in your own country (+44)", 5000);
		// Gives a wrongly sent message time to reach the server state before checking that it is
		// absent.
		Thread.sleep(1500);
		assertFalse(state().contains("5551234567"));
		press("Cancel");
	}

	/** Number cleaning, country-code prefixing, premium split and keyword routing. */
	@Test
	public void e_recipientRules() throws Exception {
		ComposeForm f = MessmoApp.composeForm;
		// "07700 900-456" becomes 447700900456 and "+44…" loses its plus. Short codes stay as they
		// are, and "01800123" loses its 0. "+1300" and "0123" resolve to an empty recipient.
		String[][] cases = { { "07700 900-456", "447700900456" }, { "+447700900456", "447700900456" }, { "1300", "1300" },
				{ "01800123", "1800123" }, { "+1300", "" }, { "0123", "" } };
		for (String[] c : cases) {
			f.phoneField.setString(c[0]);
			call(f, "resolveRecipient");
			assertEquals(c[0], c[1], f.recipient);
		}
		f.plusPrefixFlag = 1;
		f.phoneField.setString("447700900999");
		call(f, "resolveRecipient");
		assertEquals("447700900999", f.recipient);
		assertArrayEquals(new String[] { "1800", "123" }, (String[]) call(f, "splitPremiumNumber", "1800123"));
		assertArrayEquals(new String[] { "1300", "0" }, (String[]) call(f, "splitPremiumNumber", "1300"));
		assertArrayEquals(new String[] { null, null }, (String[]) call(f, "splitPremiumNumber", "1234567"));
		// With a '+' in the phone field, the split gives nulls even for 1800123, so
		// splitPremiumNumber reads the field as well as its argument.
		f.phoneField.setString("+1800123");
		assertArrayEquals(new String[] { null, null }, (String[]) call(f, "splitPremiumNumber", "1800123"));
		assertEquals("tag", f.normalizeNumber(" Tag, foo"));
		// "unblock" stays on 1800 with 5, "hello" moves to 1801 with 4, and a 0 suffix keeps 1800.
		assertArrayEquals(new String[] { "1800", "5" }, (String[]) call(f, "keywordRoute", "1800", "123", "unblock"));
		assertArrayEquals(new String[] { "1801", "4" }, (String[]) call(f, "keywordRoute", "1800", "123", "hello"));
		assertArrayEquals(new String[] { "1800", "5" }, (String[]) call(f, "keywordRoute", "1800", "0", "hello"));
	}
}
