/*
 * Exercises the inbox groups, the message detail and the outbox through the UI, with messages
 * queued on the server by push, and checks the number and link extraction and the ordering rules
 * by calling the app's screens directly. openGroup walks from the main menu into OTHER's group.
 * Tests run in name order: a_ ends on the empty Inbox list that c_ waits for, while b_ in between
 * changes no screen; it only sets fields and invokes private methods by reflection, then restores
 * the inbox's messages vector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import messmo.MessmoApp;

/** The Inbox groups, the message detail and its commands, Delete and Delete All. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxTest extends PhoneTestCase {

	/**
	 * A sender other than PHONE and PEER, so its messages form a group of their own.
	 */
	private static final String OTHER = "447700900999";

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
		connect();
	}

	private static void openGroup(String count) throws Exception {
		// count is the unread number that the main menu label must show before the Inbox is
		// opened.
		waitFor(MainMenu.class, "Inbox (" + count + ")", 25000);
		select("Inbox");
		waitFor(List.class, "Inbox] | " + OTHER);
		select(OTHER);
	}

	/** Reads a message with its numbers, links and reply, then deletes one and a whole group. */
	@Test
	public void a_readsRepliesAndDeletes() throws Exception {
		// Two pushes, the second carrying a number and a link for View Numbers and View Links.
		push(OTHER, "body=Second%20note");
		push(OTHER, "body=" + enc("Call 0401234567 or see www.example.com"));
		openGroup("2");
		// The first row that select picks opens the later push, the one with the number.
		waitFor(List.class, "| " + OTHER + " | " + OTHER);
		select(OTHER);
		MessageDetailForm detail = waitFor(MessageDetailForm.class, "Call 0401234567");
		// The detail ends with a blank line and the sent time: two digits, two digits, a
		// four-digit year, then hours and minutes.
		assertTrue(describe(detail), describe(detail).matches("(?s).*\n\nSent \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d$"));
		// Reading one of the two messages drops menu row 2 to one unread.
		assertEquals("Inbox (1)", MessmoApp.mainMenu.getString(2));
		press("View Numbers");
		waitFor(List.class, "Numbers] | 0401234567");
		press("Send");
		// describe joins a field's label and text, so the prefilled number reads "Phone
		// Number0401234567"; both Send and selecting the row must give it.
		waitFor(ComposeForm.class, "Phone Number0401234567");
		press("Cancel");
		waitFor(MessageDetailForm.class, "Call");
		press("View Numbers");
		waitFor(List.class, "Numbers] | 0401234567");
		select("0401234567");
		waitFor(ComposeForm.class, "Phone Number0401234567");
		press("Cancel");
		waitFor(MessageDetailForm.class, "Call");
		press("View Links");
		waitFor(List.class, "Links] | www.example.com");
		press("Open Browser");
		// The browser request is seen only through the log line the emulator prints for it.
		waitUntil("the platform request", 5000, () -> log().contains("URL: www.example.com"));
		press("Back");
		waitFor(MessageDetailForm.class, "Call");
		press("Reply");
		waitFor(ComposeForm.class, "Message");
		type("Message", "Thanks");
		press("Send");
		// The queued reply body is Thanks followed by two encoded line breaks and a dashed
		// separator.
		waitUntil("the reply queued for " + OTHER, 20000, () -> state().matches("(?s).*\n  " + OTHER + " #\\d+ [^\n]*&body=Thanks%0A%0A----.*"));
		press("Cancel");
		waitFor(MessageDetailForm.class, "Call");
		// Deleting the read message leaves the group holding only the first push.
		press("Delete");
		waitFor(List.class, "Inbox] | " + OTHER);
		select(OTHER);
		waitFor(MessageDetailForm.class, "Second note");
		press("Back");
		waitFor(List.class, "Inbox] | " + OTHER);
		press("Back");
		// A third push brings the unread count back to 1, so the group again holds two messages.
		push(OTHER, "body=Third%20note");
		openGroup("1");
		waitFor(List.class, "| " + OTHER + " | " + OTHER);
		press("Delete All");
		waitFor(Form.class, "Are you Sure to delete all the Messages in this message group?");
		press("Yes");
		// With no rows left, the description ends right after the title.
		waitUntil("an empty Inbox", 10000, () -> describe(current()).endsWith("[Inbox]"));
		assertEquals("Inbox", MessmoApp.mainMenu.getString(2));
		press("Read");
		waitFor(Alert.class, "No Message Found", 5000);
	}

	/** In the Outbox a recipient listed twice: the second of their rows opens its own message. */
	@Test
	public void c_outboxOpensSelectedRow() throws Exception {
		waitFor(List.class, "[Inbox]");
		press("Back");
		waitFor(MainMenu.class, "Create SMS");
		select("Create SMS");
		waitFor(ComposeForm.class, "Phone Number");
		String[][] sends = { { PEER, "one" }, { PEER, "two" }, { OTHER, "three" } };
		for (int i = 0; i < sends.length; i++) {
			// The Outbox already holds the Thanks reply from a_, so after send i it holds i+2
			// records; count is also what the lambda captures.
			int count = i + 2;
			// Dropping "44" and prefixing 0 gives the national form, for example 07700900456 for
			// PEER.
			type("Phone Number", "0" + sends[i][0].substring(2));
			type("Message", sends[i][1]);
			press("Send");
			waitUntil("the copy in the Outbox", 20000, () -> Message.readAll("kcktMessages", 2).size() == count);
		}
		press("Cancel");
		waitFor(MainMenu.class, "Outbox");
		select("Outbox");
		// The rows run newest first: three, two, one, then the Thanks reply.
		waitFor(List.class, "OutBox] | " + OTHER + " | " + PEER + " | " + PEER + " | " + OTHER);
		// The first row starting with PEER is the later send, so its detail must show "two".
		select(PEER);
		waitFor(MessageDetailForm.class, "two");
	}

	private static String rows(List list) {
		// Strips the class name and title up to the first bar, leaving only the rows; a null list
		// gives "[]".
		return list == null ? "[]" : describe(list).replaceAll("^[^|]*", "");
	}

	/**
	 * Builds a message from a wire table with only a body and a time, then sets its read status.
	 */
	private static Message msg(String body, int read, long time) {
		Hashtable<String, String> wire = new Hashtable<>();
		wire.put("body", body);
		wire.put("time", Long.toString(time));
		Message m = Message.create(1, wire);
		m.setReadStatus(read);
		return m;
	}

	private static String bodies(Object messages) {
		// Joins the texts in order, so an ordering reads as, for example, "DBCA".
		return ((Vector<?>) messages).stream().map(m -> ((Message) m).getText()).collect(Collectors.joining());
	}

	/** Number and link extraction, unread-first ordering and the Do box time sort. */
	@Test
	public void b_extractionAndOrdering() throws Exception {
		MessageDetailForm f = MessmoApp.detailScreen;
		String[][] numbers = { { "Call 0401 234-567 now", "| 0401234567" }, { "x0401234567 or 0401234-H", "[]" },
				{ "ring +61401234567, 0401234567+ or 12345", "| +61401234567 | 0401234567" }, { "see 0401234567.", "| 0401234567" } };
		for (String[] c : numbers) {
			// Cleared so that a case cannot see the rows of the one before.
			f.numberList = null;
			f.bodyText = c[0];
			f.extractNumbers();
			assertEquals(c[0], c[1], rows(f.numberList));
		}
		f.linkList = null;
		f.bodyText = "Go http://a.com/x,www.b.org\nor www.c.net. or www.nodomain or WWW.D.COM";
		f.extractLinks();
		assertEquals("| http://a.com/x | www.b.org | www.d.com", rows(f.linkList));
		Method order = InboxForm.class.getDeclaredMethod("orderMessages", Vector.class);
		order.setAccessible(true);
		Vector<Message> v = new Vector<>(Arrays.asList(msg("A", 0, 1), msg("B", 1, 2), msg("C", 0, 3), msg("D", 1, 4)));
		// A(0,1), B(1,2), C(0,3), D(1,4): the status-1 messages D and B come first, then C and A,
		// each part newest first.
		assertEquals("DBCA", bodies(order.invoke(MessmoApp.inbox, v)));
		Field field = InboxForm.class.getDeclaredField("messages");
		field.setAccessible(true);
		Object saved = field.get(MessmoApp.inbox);
		Vector<Message> t = new Vector<>(Arrays.asList(msg("3", 0, 30), msg("1", 0, 10), msg("2", 1, 20)));
		field.set(MessmoApp.inbox, t);
		Method sort = InboxForm.class.getDeclaredMethod("sortByTime", Vector.class);
		sort.setAccessible(true);
		// Times 30, 10 and 20 sort oldest first to "123", whatever the read status.
		assertEquals("123", bodies(sort.invoke(MessmoApp.inbox, t)));
		field.set(MessmoApp.inbox, saved);
	}
}
