/*
 * Runs the MIDlet and acts as a shared registry for the whole program. The constructor records
 * itself and the Display in static fields and reads the JAD attributes. startApp then builds the
 * about alert, notifier, inbox, indicator and idle timer, and hands control to the pre-login menu.
 * Other classes reach screens and services through these static fields, so each must be set before
 * use; startApp creates none of mainMenu, httpClient or session, so they stay null until assigned.
 * The class also holds stateless text helpers for numbers, file names and e-mail addresses, and a
 * synchronized in-memory log shared by all threads.
 */
package messmo;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import unnamed.ActivationForm;
import unnamed.ComposeForm;
import unnamed.ConnectionTest;
import unnamed.CountryCodes;
import unnamed.Database;
import unnamed.FileBrowser;
import unnamed.HttpClient;
import unnamed.IdleTimer;
import unnamed.InboxForm;
import unnamed.MainMenu;
import unnamed.MessageDetailForm;
import unnamed.NewMessageIndicator;
import unnamed.Notifier;
import unnamed.StartMenu;
import unnamed.StatusForm;

/**
 * The MIDlet. Holds the screens and services shared by every class, and small text helpers.
 */
public class MessmoApp extends MIDlet {

	/**
	 * Set by the constructor; exit() and every use of MessmoApp.instance rely on it, and a second
	 * construction would replace it.
	 */
	public static MessmoApp instance;
	public static Display display;

	/** Pre-login menu */
	public static StartMenu startScreen;
	/** Logged-in menu; must be the displayed instance */
	public static MainMenu mainMenu;
	public static InboxForm inbox;
	public static ComposeForm composeForm;
	public static ComposeForm callForm;
	public static ComposeForm fileForm;
	public static MessageDetailForm detailScreen;
	public static Displayable optionsScreen;
	public static FileBrowser fileBrowser;
	public static Alert aboutAlert;
	public static StatusForm progress;
	public static Notifier notifier;
	public static ActivationForm session;
	public static HttpClient httpClient;
	public static ConnectionTest connectionTest;
	public static IdleTimer idleTimer;
	public static NewMessageIndicator newMessageIndicator;
	public static Database database;

	public static String baseUrl = "http://sms-gateway.example/";
	public static String serverHost = "sms-gateway.example";
	public static String titlePrefix = "messmo";
	public static String titleSuffix = "";
	public static String version;
	/**
	 * Only the value 1 makes log() also print to System.out.
	 */
	public static int debugLevel = 0;
	public static Image netOkImage;

	/** JAD attribute Mobile-Number, "NUMBER" when unknown */
	public String mobileNumber;
	/** JAD attribute Source */
	public String source;
	public CountryCodes countryCodes;

	/**
	 * MIDP calls startApp again when a paused MIDlet resumes; without this flag the screens and a
	 * second idle Timer would be created again.
	 */
	private boolean started = false;
	/**
	 * Written by several threads, so it is touched only inside synchronized methods, and it is
	 * trimmed to its newest 4096 characters.
	 */
	private StringBuffer logs = new StringBuffer();

	public MessmoApp() {
		instance = this;
		display = Display.getDisplay(this);
		// getAppProperty returns null for a missing attribute, so property() substitutes the
		// default; a JAD without Mobile-Number gives the string NUMBER.
		version = property("MIDlet-Version", "1.0");
		mobileNumber = property("Mobile-Number", "NUMBER");
		source = property("Source", "");
		countryCodes = new CountryCodes();
		database = new Database();
	}

	private String property(String name, String defaultValue) {
		String value = getAppProperty(name);
		return (value == null) ? defaultValue : value;
	}

	protected void startApp() {
		if (started)
			return;
		started = true;

		aboutAlert = new Alert("About", titlePrefix + "\nVersion " + version, null, AlertType.INFO);
		// Alert.FOREVER keeps the About alert up until the user dismisses it, unlike the 3 s
		// alerts from createAlert.
		aboutAlert.setTimeout(Alert.FOREVER);
		notifier = new Notifier();
		inbox = new InboxForm();
		newMessageIndicator = new NewMessageIndicator();
		idleTimer = new IdleTimer();
		// First run after 60 s, then every 60 s; HttpClient asks idleTimer.isIdle() when choosing
		// a 60 s or 10 s poll delay.
		new Timer().schedule(idleTimer, 60000, 60000);

		startScreen = new StartMenu();
		startScreen.checkNumber();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static void setSession(ActivationForm form) {
		session = form;
	}

	public Alert createAlert(String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(3000);
		return alert;
	}

	public void styleItem(StringItem item) {
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	/** Keeps digits and a leading '+'. */
	public String cleanNumber(String number) {
		if (number == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// '+' is kept only as the first kept character, so "+1 (555) 0100" becomes "+15550100"
			// and "0+44" becomes "044".
			if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Keeps a "+..." number, otherwise drops leading zeros. Returns "" when the number does not
	 * have 4 to 15 digits.
	 */
	public String formatNumber(String number) {
		// "+44123" keeps its '+', its 5 digits pass the 4 to 15 check and it is returned as is;
		// "00441234" returns "441234"; "0012" leaves 2 digits and returns "".
		boolean international = number.startsWith("+");
		String digits = international ? number.substring(1) : stripPrefix(number);
		if (digits.length() < 4 || digits.length() > 15)
			return "";
		return international ? number : digits;
	}

	/** Drops leading '0's. */
	public String stripPrefix(String number) {
		int i = 0;
		while (i < number.length() && number.charAt(i) == '0')
			i++;
		return number.substring(i);
	}

	/** The file name after the last '/', with %XX escapes decoded. */
	public String decodeName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A '%' is decoded only when two characters follow it, so "My%20File.jpg" gives "My
			// File.jpg" while a trailing "%2" is copied unchanged; a non-hex pair makes parseInt
			// throw NumberFormatException.
			if (c == '%' && i + 2 < name.length()) {
				sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			log("Unable to open " + url + " : " + e.getMessage());
		}
	}

	/** The text after the last '.', or "". */
	public String fileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// lastIndexOf picks the final dot, so "a.tar.gz" gives "gz" and "README" gives "".
		return (dot == -1) ? "" : fileName.substring(dot + 1);
	}

	public boolean isValidEmail(String email) {
		int at = email.indexOf('@');
		return at > 0 && at == email.lastIndexOf('@') && email.indexOf('.', at + 1) != -1
				&& email.indexOf(' ') == -1;
	}

	/** Appends to a log buffer capped at about 4 KB. */
	public synchronized void log(String text) {
		if (debugLevel == 1)
			System.out.println(text);
		logs.append(text).append('\n');
		// Drops the oldest characters so that the newest 4096 remain. At 4100 characters the first
		// 4 go, which can cut a line in half.
		if (logs.length() > 4096)
			logs.delete(0, logs.length() - 4096);
	}

	public synchronized String getLogs() {
		return logs.toString();
	}

	public String getStepInfo() {
		return titlePrefix + " will first test your mobile Internet connection, then send one standard SMS to activate your mobile number.\n\nSelect Accept to continue.";
	}

	public String getFooterText() {
		return "\n" + titlePrefix + " " + version;
	}
}
