/*
 * Drives the friend list of the connected phone, with the peer number acting through protocol
 * commands posted straight to the server under its own session. The class setup starts and
 * connects the phone and logs the peer in, keeping the peer's session id for the tests to reuse.
 * Tests run in name order: a_ returns toward the main menu that b_'s openFriends waits for, and c_
 * calls the menu's list methods directly without the server. Friend statuses are read by
 * reflection from the menu's private friends vector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import messmo.MessmoApp;

/** The friend list of the connected phone, with the peer acting through the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest extends PhoneTestCase {

	/**
	 * Session id returned by activatePeer, passed to every peer() call so the server accepts the
	 * peer's commands.
	 */
	private static String sid;

	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
		connect();
		sid = activatePeer(PEER);
		// The peer must be logged in so that its addfriend and its later logout reach the phone.
		assertTrue(peer(PEER, sid, "login").startsWith("status=ok"));
	}

	/**
	 * Returns the status of the first friend whose number matches, or -1 when none does. In these
	 * tests 2 is the unanswered request and 1 follows the peer's logout.
	 */
	private static int status(String number) throws Exception {
		Field f = MainMenu.class.getDeclaredField("friends");
		f.setAccessible(true);
		for (Object o : (Vector<?>) f.get(MessmoApp.mainMenu))
			if (((Friend) o).getNumber().equals(number))
				return ((Friend) o).getStatus();
		return -1;
	}

	/**
	 * select matches by prefix, so "Friends" also picks the row once it reads "Friends (1/1)".
	 */
	private static void openFriends() throws Exception {
		waitFor(MainMenu.class, "Friends");
		select("Friends");
		waitFor(List.class, "Friend List");
	}

	/** Help legend, Create SMS and Remove Friend on the empty list, and a too short number on Add Friend. */
	@Test
	public void a_helpAndErrorsOnEmptyList() throws Exception {
		openFriends();
		press("Help");
		waitFor(Alert.class, "Green - online\nRed - offline\nGrey - Friend request no answer.");
		waitFor(List.class, "Friend List");
		press("Create SMS");
		waitFor(Alert.class, "No Friend in your list");
		waitFor(List.class, "Friend List");
		// Remove on an empty list still asks for confirmation before reporting that there is no
		// friend.
		press("Remove Friend");
		waitFor(Alert.class, "Are you Sure to Delete this Number from your Friend List?");
		press("Remove");
		waitFor(Alert.class, "No Friend in your list");
		waitFor(List.class, "Friend List");
		press("Add Friend");
		waitFor(Form.class, "Friends Mobile Number");
		// A two-digit number is rejected on the phone, and the server state then holds no SENT
		// entry.
		type("Friends Mobile Number", "12");
		press("Send Request");
		waitFor(Alert.class, "Number is incorrect length");
		assertFalse(state(), state().contains("SENT"));
		waitFor(Form.class, "Friends Mobile Number");
		press("Back");
		waitFor(List.class, "Inbox");
		press("Back");
	}

	/** Request, the peer's request read and accepted, presence, SMS to the friend, removal. */
	@Test
	public void b_requestAcceptPresenceRemove() throws Exception {
		openFriends();
		press("Add Friend");
		waitFor(Form.class, "Friends Mobile Number");
		// The national form of PEER: 0 stands for the country code, so 07700900456 becomes
		// 447700900456.
		type("Friends Mobile Number", "07700900456");
		press("Send Request");
		waitFor(Alert.class, "Friend Request Sent");
		waitFor(List.class, PEER);
		waitUntil("grey entry", 20000, () -> status(PEER) == 2);
		// The server must hold a queued event of type 7 from PHONE for PEER, which is the request
		// itself.
		assertTrue(state(), state().matches("(?s).*\\n  " + PEER + " #\\d+ ev=msg&type=7&from=" + PHONE + ".*"));

		// The peer's own addfriend reaches the phone's inbox as a request, and menu row 2 counts
		// it.
		assertTrue(peer(PEER, sid, "addfriend&to=" + PHONE).startsWith("status=ok"));
		waitUntil("Inbox (1)", 25000, () -> MessmoApp.mainMenu.getString(2).equals("Inbox (1)"));
		press("Back");
		waitFor(MainMenu.class, "Inbox (1)");
		select("Inbox");
		waitFor(List.class, PEER);
		select(PEER);
		waitFor(Form.class, PEER + " wants you to be on their friend list.");
		press("Accept");
		// After Accept, menu row 0 shows friends online over the total, here 1/1, and the server
		// roster holds the pair both ways.
		waitUntil("Friends (1/1)", 25000, () -> MessmoApp.mainMenu.getString(0).equals("Friends (1/1)"));
		assertTrue(state(), state().contains(PHONE + " {" + PEER + "=FRIEND}"));
		assertTrue(state(), state().contains(PEER + " {" + PHONE + "=FRIEND}"));

		assertTrue(peer(PEER, sid, "logout").startsWith("status=ok"));
		// The peer's logout reaches the phone as presence, dropping the count to 0/1 and the
		// status to 1.
		waitUntil("Friends (0/1)", 25000, () -> MessmoApp.mainMenu.getString(0).equals("Friends (0/1)"));
		assertEquals(1, status(PEER));

		waitFor(List.class, "Inbox");
		press("Back");
		press("Back");
		openFriends();
		select(PEER);
		// Selecting a friend opens a compose form addressed to the number with a leading plus.
		waitFor(ComposeForm.class, "+" + PEER);
		press("Cancel");
		waitFor(List.class, "Friend List");
		press("Remove Friend");
		waitFor(Alert.class, "Are you Sure to Delete this Number from your Friend List?");
		press("Remove");
		waitFor(Alert.class, "Buddy Removed");
		// Removal must reach the server roster before the local entry and the menu count are
		// checked.
		waitUntil("server roster without the phone", 20000, () -> !state().contains(PEER + " {" + PHONE));
		assertEquals(-1, status(PEER));
		assertEquals("Friends", MessmoApp.mainMenu.getString(0));
	}

	/** The list rules: sorted by status, updateFriendStatus, and removeFriend drops the last match. */
	@Test
	public void c_listRules() throws Exception {
		MainMenu menu = MessmoApp.mainMenu;
		menu.clearFriends();
		// Statuses 2, 1 and 0 are added; the expected rows put 333 (status 0) first, then Bob (1)
		// shown by name, then 111 (2), with one of three counted online.
		menu.addFriend("111", 2, "");
		menu.addFriend("222", 1, "Bob");
		menu.addFriend("333", 0, "");
		menu.showFriendList();
		waitFor(List.class, "Friend List");
		assertTrue(describe(current()), describe(current()).endsWith("| 333 | Bob | 111"));
		assertEquals("Friends (1/3)", menu.getString(0));

		// 111 moves to the top after "available"; 333 goes "unavailable", so the online count
		// stays 1/3.
		menu.updateFriendStatus("111", "available");
		menu.updateFriendStatus("333", "unavailable");
		assertTrue(describe(current()), describe(current()).contains("[Friend List] | 111 | "));
		assertEquals("Friends (1/3)", menu.getString(0));

		// A second entry for 222 with status 0 is added; after removeFriend, Dup stays and Bob is
		// gone. That leaves 111 and Dup online among three entries, hence 2/3.
		menu.addFriend("222", 0, "Dup");
		menu.refreshFriendList();
		menu.removeFriend("222");
		assertTrue(describe(current()), describe(current()).contains("Dup"));
		assertFalse(describe(current()), describe(current()).contains("Bob"));
		assertEquals("Friends (2/3)", menu.getString(0));
	}
}
