package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import messmo.MessmoApp;

/**
 * Runs the real MIDlet under MicroEmulator's headless mode against the stand-in server, both
 * in this JVM (each test class gets a JVM of its own), and drives it the way a user does.
 */
public abstract class PhoneTestCase {

	/**
	 * activateByForm types this number in national form as 07700900123.
	 */
	protected static final String PHONE = "447700900123";
	protected static final String PEER = "447700900456";
	/**
	 * Set by startServer. A test that starts a second server overwrites it.
	 */
	protected static int port;
	protected static File dir;
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	static {
		// Every byte goes to the real stdout and to the buffer read by log(). The lock is needed
		// because app, emulator and server threads all print.
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (output) {
					output.write(b);
				}
			}
		}, true));
		// Emulator messages are printed, so log() captures them too.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> System.out.println(text));
	}

	/** What the server, the emulator and the app have printed so far. */
	protected static String log() {
		synchronized (output) {
			return output.toString();
		}
	}

	/** Starts the stand-in server with the given options on a free port. */
	protected static void startServer(String... options) throws Exception {
		// launch puts the phone's home under dir, so startServer must run before launch.
		dir = Files.createTempDirectory("messmo").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Layout: --port, its value, --files, its path, then the options from index 4 on.
		String[] args = new String[options.length + 4];
		args[0] = "--port";
		args[1] = Integer.toString(port);
		args[2] = "--files";
		args[3] = new File(dir, "files").getPath();
		System.arraycopy(options, 0, args, 4, options.length);
		stubs.server.StandInServer.main(args);
	}

	/** Starts the server and the phone PHONE with the file system and the given JAD lines. */
	protected static void startPhone(boolean fileSystem, String... jadLines) throws Exception {
		startServer();
		launch(fileSystem, jadLines);
	}

	protected static void launch(boolean fileSystem, String... jadLines) throws Exception {
		// The phone's c/ root, the same directory root() returns.
		new File(dir, "home/.microemulator/filesystem/c").mkdirs();
		System.setProperty("user.home", new File(dir, "home").getPath());
		// The JAD activation tests compare a JAD Mobile-Number's country with this +44 number.
		System.setProperty("wireless.messaging.sms.smsc", "+447785016005");
		System.setProperty("stub.msisdn", PHONE);
		// The app's HTTP goes through this proxy. http() bypasses it with NO_PROXY.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		// Resolved against the working directory, which must be one level below the folder holding
		// src.
		StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("../src/main/resources/app.jad").toPath()), "UTF-8"));
		for (String line : jadLines)
			jad.append(line).append('\n');
		File jadFile = new File(dir, "app.jad");
		Files.write(jadFile.toPath(), jad.toString().getBytes("UTF-8"));
		java.util.List<String> args = new java.util.ArrayList<>();
		// Tests read MessmoApp's static fields directly, so the MIDlet must load in the test's own
		// class loader.
		args.add("--appclassloader");
		args.add("system");
		if (fileSystem) {
			args.add("--impl");
			args.add("org.microemu.cldc.file.FileSystem");
		}
		args.add("--propertiesjad");
		args.add(jadFile.getPath());
		args.add("messmo.MessmoApp");
		org.microemu.app.Headless.main(args.toArray(new String[0]));
	}

	/** The file root c/ of the phone. */
	protected static File root() {
		return new File(dir, "home/.microemulator/filesystem/c");
	}

	protected static Displayable current() {
		// null until the app has set its display.
		return MessmoApp.display == null ? null : MessmoApp.display.getCurrent();
	}

	protected interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 100 ms. An exception from the check ends the test at once. A timeout fails with
	 * the current screen.
	 */
	protected static void waitUntil(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (check.holds())
				return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what + "; screen: " + describe(current()));
	}

	/** Waits until the current screen is of the type and shows the text; returns it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Displayable> T waitFor(Class<T> type, String text, long millis) throws Exception {
		// Both type and text must match, so a screen of the right type still showing old text does
		// not count.
		waitUntil(type.getSimpleName() + " showing \"" + text + "\"", millis,
				() -> type.isInstance(current()) && describe(current()).contains(text));
		return (T) current();
	}

	protected static <T extends Displayable> T waitFor(Class<T> type, String text) throws Exception {
		return waitFor(type, text, 20000);
	}

	/** The title and the visible texts of a screen. */
	protected static String describe(Displayable d) {
		if (d == null)
			return "null";
		// Format "Type [title]", then the alert text after a space, or " | " before each row or
		// item. An item is its label followed by its text, with no separator.
		StringBuilder sb = new StringBuilder(d.getClass().getSimpleName()).append(" [").append(d.getTitle()).append("]");
		if (d instanceof Alert)
			sb.append(' ').append(((Alert) d).getString());
		if (d instanceof List)
			for (int i = 0; i < ((List) d).size(); i++)
				sb.append(" | ").append(((List) d).getString(i));
		if (d instanceof Form)
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				sb.append(" | ").append(item.getLabel());
				if (item instanceof StringItem)
					sb.append(((StringItem) item).getText());
				if (item instanceof TextField)
					sb.append(((TextField) item).getString());
			}
		return sb.toString();
	}

	private static Object call(Class<?> type, String name, Object target) throws Exception {
		Method m = type.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	/** Presses the command with this label on the current screen, or on one of its items. */
	protected static void press(String label) throws Exception {
		Displayable d = current();
		// Screen commands are tried before item commands, and the first label match wins. The
		// listener is called on the test's thread.
		for (Object o : (Vector<?>) call(Displayable.class, "getCommands", d))
			if (((Command) o).getLabel().equals(label)) {
				((CommandListener) call(Displayable.class, "getCommandListener", d)).commandAction((Command) o, d);
				return;
			}
		if (d instanceof Form)
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				// Item keeps its commands in this private field.
				Field f = Item.class.getDeclaredField("commands");
				f.setAccessible(true);
				for (Object o : (Vector<?>) f.get(item))
					if (((Command) o).getLabel().equals(label)) {
						((ItemCommandListener) call(Item.class, "getItemCommandListener", item)).commandAction((Command) o, item);
						return;
					}
			}
		fail("no command " + label + " on " + describe(d));
	}

	/** Selects the first row of the current list that starts with the text, as the select key does. */
	protected static void select(String row) throws Exception {
		// Takes the first row whose text starts with row, then sends SELECT_COMMAND as the select
		// key does.
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).startsWith(row)) {
				list.setSelectedIndex(i, true);
				((CommandListener) call(Displayable.class, "getCommandListener", list)).commandAction(List.SELECT_COMMAND, list);
				return;
			}
		fail("no row " + row + " in " + describe(list));
	}

	/** Types into the text field with this label on the current form. */
	protected static void type(String label, String text) throws Exception {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		fail("no field " + label + " on " + describe(form));
	}

	/** A GET or, with a body, a POST to the stand-in server; returns the reply body. */
	protected static String http(String path, String body) throws Exception {
		// NO_PROXY keeps changes to http.proxyPort made for the phone from redirecting the tests'
		// own requests.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(java.net.Proxy.NO_PROXY);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// Codes of 400 and up are read from the error stream. When that stream is null, the reply
		// is "".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int n;
			byte[] buf = new byte[4096];
			while (in != null && (n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		}
	}

	protected static String state() throws Exception {
		return http("/admin/state", null);
	}

	protected static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Queues a message for the phone, as a content provider or another user would. */
	protected static void push(String from, String fields) throws Exception {
		// Any non-empty reply counts as accepted.
		assertTrue(http("/admin/push", "to=" + PHONE + "&from=" + from + "&" + fields).length() > 0);
	}

	/** Activates a number on the server as its own phone would, and returns its session id. */
	protected static String activatePeer(String number) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		StringBuilder suffix = new StringBuilder();
		// Lowercase hex MD5 of the number's last four digits; for PEER that is the hash of "0456".
		for (byte b : md5.digest(number.substring(number.length() - 4).getBytes("UTF-8")))
			suffix.append(String.format("%02x", b));
		String reply = http("/sms/activate.php?number=" + number + "&suffix=" + suffix + "&key=&cc=44", null);
		assertTrue(reply, reply.startsWith("status=ok"));
		// Text after "sessionid=" (10 characters) up to the next "&" or the end:
		// "status=ok&sessionid=ab&x=1" gives "ab".
		String sid = reply.substring(reply.indexOf("sessionid=") + 10);
		return sid.substring(0, sid.indexOf('&') == -1 ? sid.length() : sid.indexOf('&'));
	}

	/** Sends one command of the messaging protocol for a number; returns the reply. */
	protected static String peer(String number, String sid, String command) throws Exception {
		return http("/http-poll/", "user=" + number + "&sid=" + sid + "&cmd=" + command);
	}

	/** Activates PHONE through the manual form and waits for the start menu to offer Connect. */
	protected static void activateByForm() throws Exception {
		waitFor(StartMenu.class, "Get Started");
		select("Get Started");
		waitFor(Form.class, "STEP 1 OF 3");
		// Cancel on step 1 leads to the manual activation form.
		press("Cancel");
		waitFor(ActivationForm.class, "Welcome");
		// The number field has an empty label.
		type("", "07700900123");
		press("Ok");
		waitFor(StartMenu.class, "Connect", 30000);
	}

	/** Activates PHONE, connects it and waits for the logged-in menu. */
	protected static void connect() throws Exception {
		activateByForm();
		select("Connect");
		waitFor(MainMenu.class, "Friends", 30000);
	}
}
