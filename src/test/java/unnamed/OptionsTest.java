package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, the Help request, About, Disconnect and connecting again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends PhoneTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
		connect();
	}

	/**
	 * PHONE's account line in the server state. Fails the test if there is none.
	 */
	private static String account() throws Exception {
		Matcher m = Pattern.compile("\n  " + PHONE + " sid=[^\n]*").matcher(state());
		assertTrue(m.find());
		return m.group();
	}

	/**
	 * group is true when 1300 already has an earlier message, so its row opens a group list first.
	 */
	private static void read1300(String text, boolean group) throws Exception {
		waitFor(MainMenu.class, "Inbox (1)", 25000);
		select("Inbox");
		waitFor(List.class, "Inbox] | 1300");
		select("1300");
		if (group) {
			waitFor(List.class, "Inbox] | 1300 | 1300");
			select("1300");
		}
		waitFor(MessageDetailForm.class, text);
		press("Back");
		if (group) {
			waitFor(List.class, "Inbox] | 1300 | 1300");
			press("Back");
		}
		waitUntil("the Inbox list", 5000, () -> describe(current()).endsWith("Inbox] | 1300"));
		press("Back");
		waitFor(MainMenu.class, "Friends");
	}

	/** Save sends the options to 1300: the server keeps them, "Options saved" arrives, the form reloads them. */
	@Test
	public void a_savesOptions() throws Exception {
		select("Options");
		waitFor(OptionsForm.class, "Nickname");
		// Surrounding spaces are trimmed before sending, so the server gets nick=Al.
		type("Nickname", " Al ");
		type("Receive Email PIN", "1234");
		type("Normal Email Address", "a@b.com");
		press("Save");
		waitFor(MainMenu.class, "Friends");
		// ring=0 is sent even though this test never sets it.
		waitUntil("the options on the server", 20000, () -> account().contains(" nick=Al pin=1234 email=a@b.com ring=0 "));
		read1300("Options saved", false);
		select("Options");
		waitFor(OptionsForm.class, "| NicknameAl |");
		assertTrue(describe(current()).contains("| Receive Email PIN1234 | Normal Email Addressa@b.com |"));
	}

	/** A short PIN or an email without a domain shows its error and sends nothing. */
	@Test
	public void b_rejectsBadPinAndEmail() throws Exception {
		type("Receive Email PIN", "12");
		press("Save");
		waitFor(OptionsForm.class, "Error : Your Inmail PIN must have at least 4 digits", 5000);
		// With the PIN empty, the email check produces the error shown.
		type("Receive Email PIN", "");
		type("Normal Email Address", "foo");
		press("Save");
		waitFor(OptionsForm.class, "Error : Please enter a valid email address", 5000);
		press("Cancel");
		waitFor(MainMenu.class, "Friends");
		// The server still holds a_'s values.
		assertTrue(account().contains(" pin=1234 email=a@b.com "));
	}

	/** Help shows "Help coming" and the 1300 help text arrives. */
	@Test
	public void c_helpRequest() throws Exception {
		select("Help");
		waitFor(Alert.class, "Help coming", 5000);
		read1300("messmo help:", true);
	}

	/**
	 * About shows the version; Disconnect logs out and stops polling; Connect works again. A message
	 * received just before Disconnect is not received again, one sent while disconnected arrives.
	 */
	@Test
	public void d_aboutAndDisconnect() throws Exception {
		press("About");
		waitFor(Alert.class, "Version", 5000);
		press("OK");
		waitFor(MainMenu.class, "Friends");
		// This message is fetched before Disconnect.
		push("447700900888", "body=Ping+one");
		waitFor(MainMenu.class, "Inbox (1)", 25000);
		press("Disconnect");
		waitFor(StartMenu.class, "Connect");
		waitUntil("the logout", 10000, () -> account().contains(" online=false "));
		String seen = account();
		// Polling has stopped, so the account line must not change for 12 seconds.
		Thread.sleep(12000);
		assertEquals(seen, account());
		push("447700900888", "body=Ping+two");
		select("Connect");
		waitFor(MainMenu.class, "Friends", 30000);
		assertTrue(account().contains(" online=true "));
		// Counts Ping two plus the still unread Ping one. It is still 2 after two seconds, so Ping
		// one was not fetched again.
		waitFor(MainMenu.class, "Inbox (2)", 25000);
		Thread.sleep(2000);
		assertTrue(describe(current()), describe(current()).contains("Inbox (2)"));
	}
}
