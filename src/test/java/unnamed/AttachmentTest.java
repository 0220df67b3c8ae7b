package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import messmo.MessmoApp;

/** File attachment upload, interrupted by the server at chunk 2, resumed, then resent as a notice only. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachmentTest extends PhoneTestCase {

	/**
	 * Tests run in name order against one phone and server, so later tests count notices left by
	 * earlier ones.
	 */
	static byte[] pic = new byte[5000];

	@BeforeClass
	public static void start() throws Exception {
		// A fixed seed gives the same file content on every run.
		new Random(7).nextBytes(pic);
		// The server refuses chunk 2 once, then accepts it on the resumed upload.
		startServer("--fail-chunk", "2");
		root().mkdirs();
		Files.write(new File(root(), "pic.png").toPath(), pic);
		launch(true);
		connect();
	}

	/** Composes to the peer and attaches c/pic.png through the file browser. */
	static void compose(String to) throws Exception {
		waitFor(MainMenu.class, "Create SMS");
		select("Create SMS");
		waitFor(ComposeForm.class, "Phone Number");
		type("Phone Number", to);
		type("Message", "see pic");
		attach();
	}

	static void attach() throws Exception {
		press("Attachment");
		pick();
	}

	/** Picks c/pic.png in the file browser. */
	static void pick() throws Exception {
		// The browser may open at the root listing c/ or already inside it showing pic.png.
		waitUntil("c/ root", 20000, () -> describe(current()).contains("c/") || describe(current()).contains("pic.png"));
		if (!describe(current()).contains("pic.png"))
			select("c/");
		waitFor(List.class, "pic.png");
		select("pic.png");
		waitFor(ComposeForm.class, "Phone Number");
	}

	/** The upload stopped at chunk 2 resumes from postcnt 2 and arrives whole; a resend posts only the notice. */
	@Test
	public void a_uploadsResumesAndResendsNoticeOnly() throws Exception {
		compose("07700900456");
		press("Send");
		waitUntil("the interrupted upload", 30000, () -> log().contains("fail-chunk: refused once"));
		// The saved attachment keeps 1024 sent bytes, the amount accepted before chunk 2 was
		// refused.
		waitUntil("the saved offset", 20000, () -> Attachment.loadAll().size() == 1 && ((Attachment) Attachment.loadAll().elementAt(0)).getSentBytes() == 1024);
		// The file must not be assembled while chunk 2 is missing.
		assertFalse(log().contains("createFile1.php"));

		// Only log text after this mark is checked, so the first attempt's postcnt=0 and 1 lines
		// do not count.
		int mark = log().length();
		compose("07700900456");
		press("Send");
		waitUntil("the assembled file", 30000, () -> log().substring(mark).contains("createFile1.php"));
		String resumed = log().substring(mark);
		assertFalse(resumed, resumed.contains("postcnt=0&") || resumed.contains("postcnt=1&"));
		assertTrue(resumed, resumed.contains("postcnt=2&"));
		File[] stored = new File(dir, "files").listFiles();
		assertEquals(1, stored.length);
		File up = new File(stored[0], "pic.png");
		assertArrayEquals(pic, Files.readAllBytes(up.toPath()));
		String sid = activatePeer(PEER);
		// The notice names the stored directory as attachid.
		waitUntil("the notice", 20000, () -> peer(PEER, sid, "poll&since=0").contains("file=pic.png&attachid=" + stored[0].getName()));

		int again = log().length();
		compose("07700900456");
		press("Send");
		// Split gives 3 parts when the text holds two notices.
		waitUntil("the second notice", 20000, () -> peer(PEER, sid, "poll&since=0").split("file=pic.png").length == 3);
		// The resend must reuse the uploaded file and ask for no new attach id.
		assertFalse(log().substring(again).contains("email.php"));
		assertFalse(log().substring(again).contains("getNewFileAttachID"));
	}

	/** A bad recipient uploads nothing; Cancel in the browser returns to the form. */
	@Test
	public void b_badNumberAndCancel() throws Exception {
		waitFor(MainMenu.class, "Create SMS");
		int mark = log().length();
		select("Create SMS");
		waitFor(ComposeForm.class, "Phone Number");
		type("Phone Number", "12");
		press("Attachment");
		waitFor(List.class, "Image Viewer");
		press("Cancel");
		waitFor(ComposeForm.class, "Phone Number");
		attach();
		press("Send");
		waitFor(ComposeForm.class, "Number is incorrect length");
		// The length check fails before any upload starts.
		assertFalse(log().substring(mark).contains("/upload/"));
	}

	/** The Send File form opens the file browser on Send and sends the picked file with the next Send. */
	@Test
	public void c_sendFileFormSendsPickedFile() throws Exception {
		ComposeForm form = new ComposeForm("Send File", 0);
		MessmoApp.display.setCurrent(form);
		waitUntil("the file form", 5000, () -> current() == form);
		type("Phone Number", "07700900456");
		press("Send");
		pick();
		press("Send");
		String sid = activatePeer(PEER);
		// Four parts means a third notice on top of the two from a_.
		waitUntil("the notice from the file form", 20000, () -> peer(PEER, sid, "poll&since=0").split("file=pic.png").length == 4);
	}
}
