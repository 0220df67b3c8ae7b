package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A received attachment is fetched, played, viewed and saved; the download cache and the safe name rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReceiveFileTest extends PhoneTestCase {

	static byte[] pic;
	static String picId, wavId, big1, big2, huge;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		pic = Files.readAllBytes(new File("../src/main/resources/image1.PNG").toPath());
		picId = send("447700900901", "pic.png", pic, pic.length);
		wavId = send("447700900902", "tune.wav", random(2000), 2000);
		big1 = send("447700900903", "big1.png", random(60000), 60000);
		big2 = send("447700900904", "big2.png", random(60000), 60000);
		// Only 3000 bytes are uploaded, but the notice declares 200000, above the 100 KB cache
		// limit, so huge is never cached.
		huge = send("447700900905", "huge.png", random(3000), 200000);
		launch(true);
		connect();
		waitFor(MainMenu.class, "Inbox (5)");
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		// Seeding with n gives the same bytes for the same length, so c_viewsAndSavesPicture can
		// rebuild big1's content with random(60000).
		new Random(n).nextBytes(b);
		return b;
	}

	/** Uploads the file as a sender's phone would and pushes its notice; returns the attach id. */
	static String send(String from, String name, byte[] data, int size) throws Exception {
		String id = http("/upload/getNewFileAttachID.php?to=" + PHONE, null);
		// filesize is the real length, while the notice below carries size; the two differ only
		// for huge.
		String head = "&uploadid=" + id + "&filename=" + name + "&filesize=" + data.length + "&phoneno=" + from;
		http("/upload/email.php", "postcnt=0&msg=" + enc(Base64.getEncoder().encodeToString(data)) + head);
		http("/upload/createFile1.php", "attachid=" + id + head);
		// ext is the text after the first dot, so "pic.png" gives "png".
		push(from, "file=" + name + "&attachid=" + id + "&ext=" + name.substring(name.indexOf('.') + 1) + "&size=" + size + "&body=" + enc("for you"));
		return id;
	}

	/** Inbox, the sender's message, Get File: waits for the list of actions. */
	static ReceivedFileScreen getFile(String from) throws Exception {
		waitFor(MainMenu.class, "Inbox");
		select("Inbox");
		waitFor(List.class, from);
		select(from);
		waitFor(MessageDetailForm.class, "attached");
		press("Get File");
		return waitFor(ReceivedFileScreen.class, "Save As");
	}

	static int fetches(String id) {
		// The "&" after the id stops a longer id with the same prefix from being counted.
		return log().split("getFile1.php attachid=" + id + "&").length - 1;
	}

	static boolean cached(String id) throws Exception {
		return new FileStore().lookup(id, 0);
	}

	@Test
	public void a_playsWavThroughPlayer() throws Exception {
		getFile("447700900902");
		select("Play");
		waitFor(Form.class, "Playing Complete");
		press("Back");
		waitFor(ReceivedFileScreen.class, "Play");
		press("Back");
	}

	/** Files within the 100 KB limit are cached, the oldest dropped to make room; a cached file is not fetched again. */
	@Test
	public void b_cachesWithinSizeLimit() throws Exception {
		getFile("447700900903");
		press("Back");
		assertTrue(cached(big1));
		getFile("447700900904");
		press("Back");
		// Two 60000-byte files make 120000 bytes, which is over the limit, so caching big2 drops
		// the older big1.
		assertFalse(cached(big1));
		assertTrue(cached(big2));
		getFile("447700900904");
		press("Back");
		// The second open of big2 is served from the cache.
		assertEquals(1, fetches(big2));
		getFile("447700900905");
		press("Back");
		assertFalse(cached(huge));
		getFile("447700900905");
		press("Back");
		// huge is never cached, so each open fetches it again.
		assertEquals(2, fetches(huge));
	}

	@Test
	public void c_viewsAndSavesPicture() throws Exception {
		getFile("447700900901");
		assertEquals(2, current() instanceof List ? ((List) current()).size() : 0);
		select("View");
		waitFor(ImageViewer.class, "Image Viewer");
		press("Back");
		waitFor(ReceivedFileScreen.class, "View");
		select("Save As");
		waitFor(List.class, "c/");
		press("Save here");
		// With only the roots listed, there is no folder to save into.
		waitFor(Alert.class, "Error : Please Select the Folder");
		waitFor(List.class, "c/");
		select("c/");
		waitFor(List.class, "file:///c/");
		press("Save here");
		waitFor(Alert.class, "File Saved");
		assertArrayEquals(pic, Files.readAllBytes(new File(root(), "pic.png").toPath()));
		waitFor(ReceivedFileScreen.class, "Save As");
		select("Save As");
		// Saving the same name a second time warns instead of overwriting.
		waitFor(Form.class, "Warning : pic.png Already Exists");
		press("Back");
		waitFor(ReceivedFileScreen.class, "Save As");
		press("Back");
		// another attachment opens with its own bytes, not those of the saved pic.png
		assertArrayEquals(random(60000), getFile("447700900903").data);
		press("Back");
	}

	/** The saved name keeps only the last path segment and refuses names that leave the folder. */
	@Test
	public void d_safeFileNames() throws Exception {
		Method m = ReceivedFileScreen.class.getDeclaredMethod("plainFileName", String.class);
		m.setAccessible(true);
		assertEquals("photo.jpg", m.invoke(null, "a/b/photo.jpg"));
		assertEquals("x.png", m.invoke(null, "..\\x.png"));
		for (String bad : new String[] {"%2E%2e", "a%2Fb.png", "a%5cb.png", " .. ", "dir/", null})
			assertNull(bad, m.invoke(null, bad));
	}
}
