/*
 * Runs the phone against a test server whose content provider pushes smart messages, then reads,
 * sends, cancels and deletes them through the Inbox and the forms they open. It checks the phone's
 * log and the server's queue for the SMS, uploads and reports. All tests share one launched phone
 * and its Inbox, so the NAME_ASCENDING order matters: a pushes the poll that b and c reopen, d
 * pushes the pizza message that da reuses, and the unread counts passed to open follow from what
 * earlier tests left. The f and g tests skip the UI and check SmartMessageParser and
 * ItemForm.buildResult directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Smart messages from a content provider, opened from the Inbox, sent, cancelled, deleted; parser and payload rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmartMessageTest extends PhoneTestCase {

	/**
	 * Content provider number: pushes come from it, the Inbox lists it, and reported() looks for
	 * its server queue.
	 */
	private static final String CP = "447700900999";

	@BeforeClass
	public static void start() throws Exception {
		// Asks the server to refuse upload chunk 1, the second chunk, which da relies on to see an
		// upload fail.
		startServer("--fail-chunk", "1");
		launch(true);
		connect();
	}

	/**
	 * The path resolves against the working directory, so the tests expect to run from a folder
	 * beside src.
	 */
	private static String xml(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("../src/test/resources/" + name)), "UTF-8");
	}

	/** True when the server queue of the content provider holds a message from PHONE with this text. */
	private static boolean reported(String text) throws Exception {
		// state() is URL-decoded and split into lines. A match needs a line starting with two
		// spaces, CP and " #" that holds "&from=" + PHONE + "&" and the text, e.g. a queued line
		// with body=SMARTMESSAGE SM42 OPENED from this phone.
		return Arrays.stream(URLDecoder.decode(state(), "UTF-8").split("\n"))
				.anyMatch(l -> l.startsWith("  " + CP + " #") && l.contains("&from=" + PHONE + "&") && l.contains(text));
	}

	/** Goes back to the main menu, pushes a smart message (if any), waits for it and opens the newest from the Inbox. */
	private static void open(String body, int unread) throws Exception {
		// Presses Back once a second while a List other than MainMenu is current; any other screen
		// is left alone until it becomes the main menu or 20 seconds pass.
		waitUntil("the main menu", 20000, () -> {
			if (current() instanceof List && !(current() instanceof MainMenu)) {
				press("Back");
				Thread.sleep(1000);
			}
			return current() instanceof MainMenu;
		});
		if (body != null)
			push(CP, "type=6&body=" + enc(body));
		// The Inbox entry shows the unread count: 0 expects "| Inbox |", 2 expects "| Inbox (2)
		// |".
		waitFor(MainMenu.class, unread == 0 ? "| Inbox |" : "| Inbox (" + unread + ") |", 30000);
		select("Inbox");
		List inbox = waitFor(List.class, CP);
		press("Read");
		// The size comes from the list found before the first Read; a second Read follows only
		// when that list held two or more messages.
		if (inbox.size() > 1)
			press("Read");
	}

	/**
	 * Selects, in every ChoiceGroup of the current Form, each entry whose text equals the given
	 * one. No match leaves the selections as they are, and a current screen that is not a Form
	 * throws ClassCastException.
	 */
	private static void choose(String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof ChoiceGroup)
				for (int j = 0; j < ((ChoiceGroup) form.get(i)).size(); j++)
					if (((ChoiceGroup) form.get(i)).getString(j).equals(text))
						((ChoiceGroup) form.get(i)).setSelectedIndex(j, true);
	}

	/** Vote: Read, Pop and "Ann Lee", Send: the SMS, inbound.php, the ACTIONED report and "TXT Sent". */
	@Test
	public void a_pollVoteSendsSmsAndActionedReport() throws Exception {
		// As the first test it pushes directly, expecting the phone on the main menu with one
		// unread message.
		push(CP, "type=6&body=" + enc(xml("smart-poll.xml")));
		waitFor(MainMenu.class, "| Inbox (1) |", 30000);
		select("Inbox");
		waitFor(List.class, CP);
		press("Read");
		waitFor(ItemForm.class, "Vote for a song");
		choose("Pop");
		type("", "Ann Lee");
		press("Send");
		waitFor(Alert.class, "TXT Sent");
		// The values template POLL $song $name $code, filled with Pop, Ann Lee and 4711, gives the
		// SMS text; inbound.php gets the same text form-encoded, with spaces as +.
		assertTrue(log().contains("SMS sms://1800 POLL Pop Ann Lee 4711"));
		assertTrue(log().contains("GET /sms/inbound.php from=" + PHONE + "&to=1800&text=POLL+Pop+Ann+Lee+4711"));
		// The body and the message text are checked as separate substrings, so they may match
		// different queue lines.
		waitUntil("the ACTIONED report", 20000, () -> reported("body=SMARTMESSAGE SM42 ACTIONED ") && reported(" message POLL Pop Ann Lee 4711"));
	}

	/** An ITEM command opens the other form; Cancel sends the OPENED report and returns to the Inbox. */
	@Test
	public void b_itemCommandOpensOtherFormAndCancelSendsOpenedReport() throws Exception {
		// No push: the poll from a is still the newest message and already read, so the Inbox
		// shows no count.
		open(null, 0);
		waitFor(ItemForm.class, "Vote for a song");
		press("Call back");
		waitFor(ItemForm.class, "Ask for a call back");
		press("Cancel");
		waitFor(List.class, CP);
		waitUntil("the OPENED report", 20000, () -> reported("body=SMARTMESSAGE SM42 OPENED "));
	}

	/** Delete (account count 1) removes the message. */
	@Test
	public void c_deleteRemovesMessage() throws Exception {
		open(null, 0);
		waitFor(ItemForm.class, "Vote for a song");
		press("Delete");
		waitUntil("an empty inbox", 20000, () -> current() instanceof List && ((List) current()).size() == 0);
		// The stored list read back with Message.readAll must be empty too, so the delete reached
		// storage and not just the screen.
		assertEquals(0, Message.readAll("kcktMessages", 1).size());
	}

	/** Opens the pizza message's Order form and attaches the file picked in c/. */
	private static void order(String file) throws Exception {
		// Reopens the newest message, which must be the pizza message pushed in d.
		open(null, 0);
		waitFor(OptionList.class, "Order");
		select("Order");
		waitFor(ItemForm.class, "Order a pizza");
		press("Attachment");
		waitFor(FilePicker.class, "c/");
		select("c/");
		waitFor(FilePicker.class, file);
		select(file);
		waitFor(ItemForm.class, "Order a pizza");
	}

	/** Several forms: the OptionList; "Call us" dials; Order uploads the file picked in c/ and sends it. */
	@Test
	public void d_pizzaCallUsAndOrderWithAttachment() throws Exception {
		open(xml("smart-pizza.xml"), 1);
		waitFor(OptionList.class, "Pizza Shop");
		// describe lists the OptionList's entries after its title, so endsWith pins their order.
		assertTrue(describe(current()).endsWith("| Order | Call us | Web site"));
		select("Call us");
		waitFor(ItemForm.class, "Talk to the shop");
		press("Send");
		// Dialling shows only as the log line for the tel: URL; Cancel then leaves the Call us
		// form.
		waitUntil("the tel: request", 20000, () -> log().contains("handle the following URL: tel:+6491234567"));
		press("Cancel");
		// The file is written under root(), the folder the picker opens as c/, so order() can find
		// it there.
		Files.write(new File(root(), "menu.txt").toPath(), "two large pizzas >>>".getBytes("UTF-8"));
		order("menu.txt");
		choose("Large");
		type("", "hot");
		press("Send");
		waitFor(Alert.class, "TXT Sent", 30000);
		// The upload lands in dir/files/<id>/<name>; exactly one id folder may exist, and its name
		// is the attachid the routed request must carry.
		File[] ids = new File(dir, "files").listFiles();
		assertEquals(1, ids.length);
		assertEquals("two large pizzas >>>", new String(Files.readAllBytes(new File(ids[0], "menu.txt").toPath()), "UTF-8"));
		waitUntil("the order with the file and its report", 20000, () -> Arrays.stream(log().split("\n")).anyMatch(
				l -> l.contains("file=menu.txt&") && l.contains("attachid=" + ids[0].getName() + "&") && l.endsWith("[routed to 1801]"))
				&& reported(" message ORDER Large Ham Ham hot "));
	}

	/** An upload the server refuses at its second chunk shows an error instead of "TXT Sent"; Ok returns to the form. */
	@Test
	public void da_orderUploadFailureIsShown() throws Exception {
		// 2000 zero bytes make the upload reach the second chunk, which start() told the server to
		// refuse.
		Files.write(new File(root(), "big.txt").toPath(), new byte[2000]);
		order("big.txt");
		press("Send");
		waitFor(MessageAlert.class, "Unable to send the file", 30000);
		press("Ok");
		waitFor(ItemForm.class, "Order a pizza");
		// Cancel is needed because open() presses Back only on lists, so a form left open would
		// stall the next wait for the main menu.
		press("Cancel");
	}

	/** Mistakes: an unsupported version and a broken body. */
	@Test
	public void e_unsupportedVersionAndBrokenBody() throws Exception {
		// The pizza message was read in d, so this push makes one unread.
		open("<smartmessage version=\"2.0\" id=\"X\"><menu/></smartmessage>", 1);
		waitFor(Alert.class, "Smart message version is not supported by current client");
		press("Ok");
		// The version 2.0 message is still counted unread, so this push makes two; values="$y"
		// names no field, which the parser rejects.
		open(xml("smart-poll.xml").replace("values=\"POLL $song $name $code\"", "values=\"$y\""), 2);
		waitFor(Alert.class, "Unable to open smart message. Please contact the sending channel.");
	}

	private static SmartMessage parse(String xml) throws IOException {
		return new SmartMessageParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Wraps one form in a version 1.1 document with code 7, the value $code expands to in g.
	 */
	private static String doc(String form) {
		return "<smartmessage version='1.1' code='7'><menu><form>" + form + "</form></menu></smartmessage>";
	}

	/** Parser: defaults, case, entities, skipped markup, other versions, and the four validation rules. */
	@Test
	public void f_parserDefaultsEntitiesAndRules() throws Exception {
		// The XML declaration, DOCTYPE and a comment holding markup are skipped. Element and
		// attribute names match in any case, and the report list is split on commas with spaces
		// trimmed.
		SmartMessage m = parse("<?xml version='1.0'?><!DOCTYPE s><!-- <x> --><SmartMessage VERSION=\"1.1\" report=' opened , Actioned'>"
				+ "<Menu><form title='A&amp;B &lt;&gt;&quot;&apos;&#67;'><section><field name='a' type='textbox'/></section>"
				+ "<action type='sms' values=' x  $a '/></form></Menu></SmartMessage>");
		// Defaults when attributes are absent: empty id, code and title, account count 0, and a
		// one-form menu counts as single form.
		assertEquals(Arrays.asList("", "", "", 0, true), Arrays.asList(m.getId(), m.getCode(), m.getTitle(), m.getAccount().getCount(), m.getMenu().isSingleForm()));
		assertTrue(m.isReportRequested("OPENED") && m.isReportRequested("actioned") && !m.isReportRequested("Deleted"));
		FormDefinition f = (FormDefinition) m.getMenu().getForms().elementAt(0);
		// Named entities and the character reference &#67; in attribute values are decoded, giving
		// the expected A&B <>"'C.
		assertEquals("A&B <>\"'C", f.getLabel());
		assertNull(f.getSentinel());
		assertFalse(f.isSubmittable() || f.hasAttachment());
		SectionField field = ((FormSection) f.getSections().elementAt(0)).getField();
		// A textbox gets value type text and count 1 unless given.
		assertEquals("text1", field.getValueType() + field.getCount());
		ActionEntry a = (ActionEntry) f.getActions().elementAt(0);
		// The action target defaults to empty, and values are split on whitespace with outer
		// spaces dropped: ' x  $a ' gives [x, $a].
		assertEquals("[x, $a]", a.getTarget() + a.getValues());
		// An unsupported version gives a message with no menu and no exception, even though the
		// rest is unclosed.
		assertNull(parse("<smartmessage version='2.0'><menu><form><section>").getMenu());
		// Accepted: a choice field used as often as its count of 2, and $CODE in upper case.
		parse(doc("<section><field name='a' type='choice[p,q]' count='2'/></section><action type='sms' values='$a $CODE $a'/>"));
		// Each must throw IOException: a missing menu or form, a section without a field, a
		// missing name or type, a choice without options, a constant with a count, count 0, a $
		// inside a token, an undeclared or constant field in values, and a field used fewer times
		// than its count.
		for (String bad : new String[] { "<smartmessage version='1.1'/>", doc("").replace("<form></form>", ""),
				doc("<section/>"), doc("<section><field name='a'/></section>"), doc("<action/>"),
				doc("<section><field type='textbox'/></section>"), doc("<section><field name='a' type='choice'/></section>"),
				doc("<section><field type='constant' constant='K' count='2'/></section>"), doc("<section><field name='a' type='textbox' count='0'/></section>"),
				doc("<section><field name='a' type='textbox'/></section><action type='sms' values='x$a'/>"),
				doc("<section><field name='a' type='textbox'/></section><action type='sms' values='$b'/>"),
				doc("<section><field name='k' type='constant' constant='K'/></section><action type='sms' values='$k'/>"),
				doc("<section><field name='a' type='textbox' count='2'/></section><action type='sms' values='$a'/>") })
			try {
				parse(bad);
				fail(bad);
			} catch (IOException expected) {
			}
	}

	/**
	 * Payload: plain tokens, a choice, a count-2 textbox (trimmed, newline as space) and $code; '$' tokens naming no
	 * field stay plain text, and constant rows or an unnamed textbox before a field do not shift it.
	 */
	@Test(timeout = 60000)
	public void g_itemFormBuildsPayload() throws Exception {
		// Sets the shared currentMessage directly, since no message is opened through the UI here.
		SmartMessageController.currentMessage = parse(doc("<section title='K'><field type='constant' constant='KW'/></section>"
				+ "<section><field name='c' type='choice[a,b]'/></section><section><field name='t' type='textbox' count='2'/></section>"
				+ "<action type='sms' values='X $c $t $t $Code'/>"));
		FormDefinition f = (FormDefinition) SmartMessageController.currentMessage.getMenu().getForms().elementAt(0);
		// The lines below rely on fixed item positions: 3 is the choice c, and 5 and 6 are the two
		// boxes of the count-2 textbox t.
		ItemForm form = new ItemForm(f, null);
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		((TextField) form.get(5)).setString(" p\nq ");
		((TextField) form.get(6)).setString("r");
		// Worked example: X stays literal, $c gives b (index 1 of [a,b]), the first $t gives "
		// p\nq " trimmed with the newline as a space, the second $t gives r, and $Code gives 7
		// from doc().
		assertEquals("X b p q r 7", form.buildResult((ActionEntry) f.getActions().elementAt(0)));
		// Built by hand: a constant with count 3 and an unnamed textbox come before the named
		// textbox t, and t's box must still be item 5.
		FormDefinition d = new FormDefinition("", "", null, false, false);
		for (String[] s : new String[][] { { "K", null, "constant", "3" }, { "U", null, "textbox", "1" }, { "T", "t", "textbox", "1" } }) {
			FormSection section = new FormSection(s[0]);
			section.field = new SectionField(s[1], s[2], Integer.parseInt(s[3]), "KW", "text");
			d.getSections().addElement(section);
		}
		form = new ItemForm(d, null);
		((TextField) form.get(5)).setString("v");
		// $5 and US$5 name no field and pass through unchanged, $t gives v, and the expected
		// string ends with a space after the last value.
		assertEquals("$5 US$5 v ", form.buildResult(new ActionEntry("sms", "", new Vector<>(Arrays.asList("$5", "US$5", "$t")))));
	}
}
