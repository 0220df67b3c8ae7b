/*
 * Runs the pre-login start menu and the activation flow. The rows shown depend on the stored
 * profile: Get Started on first run and Connect once registered. The profile is record 1 of the
 * "jabberRecords" store. Each load or save method reopens the store and rewrites that record
 * through ProfileRecord. Activation runs in stages: showGetStarted, then Accept, then
 * testConnection, completeActivation, requestKey, resolveActivationNumber, sendActivationSms and
 * waitForActivationNumber. Steps that sleep or do network I/O run on new threads, so commandAction
 * returns quickly. Those threads share the activationForm, statusItem, serialKey and cancelCommand
 * fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import messmo.MessmoApp;

/**
 * Listens to its own list and to the forms it creates: logs, Get Started, and the activation and
 * connection-test forms.
 */
public class StartMenu extends List implements CommandListener {

	public Command logsBackCommand;
	public Command cancelCommand, acceptCommand, backCommand;
	public RecordStore recordStore;
	public ProfileRecord settings;
	/**
	 * True when the stored profile has a non-empty session id; loadSettings sets it.
	 */
	public boolean registered = false;
	/**
	 * Copied from the stored profile. Most branches test the live value on
	 * MessmoApp.session.settings instead.
	 */
	public int mode = 1;
	/**
	 * Activation state from the profile. checkNumber connects directly only when it is 1 and
	 * registered is true.
	 */
	private int state = 0;

	/** Logs Form */
	public Form logsForm;

	/** Activation Form */
	public Form activationForm;
	private StringItem statusItem;

	public int httpResponseCode;
	/**
	 * Also chooses which hint the Help alert shows.
	 */
	public int firstRun = 1;

	// activation properties
	private String serialKey = "0";
	/**
	 * Filled by resolveActivationNumber. A "+" is ensured there before it is used as the SMS
	 * destination.
	 */
	public String activationNumber = "";
	/**
	 * Reset to 0 by Connect, and incremented by reconnect, which stops after three attempts.
	 */
	public int retryCount = 0;
	/**
	 * Records the full key-request URL built by requestKey.
	 */
	public String requestUrl;

	public StartMenu () {
		super("messmo", List.IMPLICIT); 
		// Must run before the rows are added, because firstRun and registered decide whether Get
		// Started and Connect appear.
		loadSettings();

		// update the menu items
		if (firstRun == 1) this.append("Get Started", null);
		if (registered) this.append("Connect", null);
		this.append("Settings", null);
		this.append("Help", null);
		this.append("About", null);
		this.append("Exit", null);
		this.setCommandListener(this);
	}

	/**
	 * Repeats the constructor's row logic; keep the two sequences the same, since
	 * handleMenuSelection matches rows by label.
	 */
	public void refreshMenu () {
		this.deleteAll(); 
		if (firstRun == 1) this.append("Get Started", null);
		if (registered) this.append("Connect", null);
		this.append("Settings", null);
		this.append("Help", null);
		this.append("About", null);
		this.append("Exit", null);
	}

	public void commandAction(Command c, Displayable d) {
		
		// cancelCommand is reassigned by several forms, so any of their Back or Cancel buttons
		// lands here.
		if (c == cancelCommand) {
			MessmoApp.display.setCurrent(this);
			MessmoApp.session.show();
		
		} else if (c == acceptCommand) {

			// In mode 1 the network prompt is shown on the event thread. The test itself runs on a
			// new thread, because testConnection(1) sleeps and then starts the key request. Other
			// modes hand activation to the session on a background thread.
			if (MessmoApp.session.settings.getMode() == 1) {
				
				testConnection(0);
				
				new Thread(new Runnable() {
					public void run() { testConnection(1); }
				}).start();
			} else	{
				new Thread(new Runnable() {
					public void run() { MessmoApp.session.startActivation(); }
				}).start();
			}
		
		} else if (c == backCommand) {
			if (MessmoApp.session.settings.getMode() == 1) {
				startActivation();
			} else
				MessmoApp.display.setCurrent(MessmoApp.session);

		} else if (c == logsBackCommand) {
			MessmoApp.display.setCurrent(this);

		} else {
			// Any other command, including an implicit row selection, is treated as a menu choice.
			handleMenuSelection(c);
		}
	}

	/**
	 * Handles selection of menu items.
	 * 
	 * @param c
	 */
	private void handleMenuSelection (Command c) {

		// handle get started
		if (this.getString(this.getSelectedIndex()).equals("Get Started")) {

			// get ready for a session
			MessmoApp.session = new ActivationForm();

			// Only mode 1 shows the Get Started form, on a new thread because showGetStarted may
			// pause 3 s for a splash screen.
			if (MessmoApp.session.settings.getMode() == 1) 
				new Thread(new Runnable() { public void run() { showGetStarted(); } }).start();

			//handle connect
		} else if (this.getString(this.getSelectedIndex()).equals("Connect")) {
			// Resetting the count gives reconnect three fresh attempts. Settings are reloaded so a
			// registration made during this run is seen.
			retryCount = 0;
			loadSettings();
			if (registered) {

				// show a loading screen
				MessmoApp.progress = new StatusForm("Please wait while we connect to messmo.");
				MessmoApp.progress.show();
				MessmoApp.display.setCurrent(MessmoApp.progress);

				// connect
				MessmoApp.httpClient = new HttpClient(settings);
				MessmoApp.connectionTest = new ConnectionTest();
				MessmoApp.connectionTest.start(0);

			} else {
				MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error : ", "Please Register an account"));
			}

			// handle preferences
		} else if (this.getString(this.getSelectedIndex()).equals("Settings")) {
			// Reloaded so the Navigator edits the current record, and the same store handle is
			// passed to it.
			loadSettings();
			new Navigator("main", settings, recordStore);

			// handle About 
		} else if (this.getString(this.getSelectedIndex()).equals("About")) {
			MessmoApp.display.setCurrent(MessmoApp.aboutAlert);

		} else if (this.getString(this.getSelectedIndex()).equals("Help")) {

			Alert a = new Alert(
					"messmo", (firstRun == 1)? 
							"Select Get Started to send Free SMS with messmo." : "Select Connect to send Free SMS with messmo.",
							null, AlertType.INFO);
			// Auto-dismisses after 3000 ms.
			a.setTimeout(3000);
			MessmoApp.display.setCurrent(a);

			//handle exit
		} else if (this.getString(this.getSelectedIndex()).equals("Exit")) {
			// Closes the server connection first when a client exists.
			if (MessmoApp.httpClient != null)
				MessmoApp.httpClient.close();

			MessmoApp.exit();
		}

	}

	/** Reconnect */
	public void reconnect () {

		// Attempts run while retryCount is 0, 1 and 2. The fourth call shows the error and then
		// the notifier screen. Each attempt starts a new HttpClient and ConnectionTest.
		if (retryCount < 3) { 
			loadSettings();

			// show a loading screen
			MessmoApp.progress = new StatusForm("Connection to messmo lost, Trying to Reconnect");
			MessmoApp.progress.show();
			MessmoApp.display.setCurrent(MessmoApp.progress);

			// connect
			MessmoApp.httpClient = new HttpClient(settings);
			MessmoApp.connectionTest = new ConnectionTest();
			MessmoApp.connectionTest.start(0);
			retryCount++;

		} else {
			MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error", "Connection to messmo lost, Please Reconnect"), MessmoApp.notifier);
		}

	}

	/** Check number */
	public void checkNumber () {

		// session open
		if (registered && (state == 1)) {

			// show a loading screen
			MessmoApp.progress = new StatusForm("Please wait while we connect to messmo.");
			// Tried in order: with registered true and state 1 it connects straight away. When
			// mobileNumber equals "NUMBER" it stays on this menu. A number in the SMSC's country
			// starts activation, and anything else returns to the menu.
			MessmoApp.progress.show();
			MessmoApp.display.setCurrent(MessmoApp.progress);

			// connect
			MessmoApp.httpClient = new HttpClient(settings);
			MessmoApp.connectionTest = new ConnectionTest();
			MessmoApp.connectionTest.start(0);

			// trying to get the number
		} else if (MessmoApp.instance.mobileNumber.equals("NUMBER")) {

			MessmoApp.display.setCurrent(this);

		} else if (matchesSmsc(MessmoApp.instance.mobileNumber)) {

			activate();
		} else {
			MessmoApp.display.setCurrent(this);
		} 

	}

	/** Matches smsc */
	public boolean matchesSmsc (String number) {
		// Any failure gives false. That includes a number shorter than the detected code, where
		// substring throws. For example, code "44" and "+4412345" become "4412345", whose first
		// two characters match, so the result is true. With "4" the call throws and the result is
		// false.
		try {
			number = number.replace('+',' ').trim();
			MessmoApp.instance.countryCodes.detect(System.getProperty("wireless.messaging.sms.smsc"));
			// Appending the empty string from " ".trim() only forces a String; the comparison uses
			// the country code alone.
			String smsc = MessmoApp.instance.countryCodes.getCountryCode() + " ".trim();

			if (smsc.equals(number.substring(0, smsc.length())) == false)
				return false;
			else 
				return true; 
		} catch (Exception e) {
			return false;
		}        
	}

	/**
	 * Starts a new session and scans the mobile number in a new thread.
	 */
	private void activate () {

		// Runs on a new thread because scanMobileNumber makes a blocking HTTP request. The session
		// is created and shown before that request starts.
		new Thread(new Runnable() {
			public void run() {
				MessmoApp.session = new ActivationForm();
				MessmoApp.setSession(MessmoApp.session);
				MessmoApp.session.showMessage("Welcome to messmo!\n===========\n\rPlease wait, finishing activation. This may take up to 30 seconds.");
				MessmoApp.display.setCurrent(MessmoApp.session);
				StartMenu.this.scanMobileNumber();
			}
		}).start();

	}

	/** Scan the mobile number present in the database */
	public void scanMobileNumber () {

		MessmoApp.instance.log("Scanning your Mobile Number");

		// A fresh key is requested first, then the device's own number is passed to the session.
		requestKey(0);

		MessmoApp.session.activateNumber(MessmoApp.instance.mobileNumber);

	}

	/** Load settings */
	public void loadSettings () {
		// Opens the store, creating it if absent. With a record present, record 1 supplies the
		// activation state, firstRun, base URL, registration and mode. An empty store sets
		// registered false and mode 1 with the default base URL. Any exception also clears
		// registered and sets the default URL, leaving mode and firstRun unchanged.
		try {
			recordStore = RecordStore.openRecordStore("jabberRecords", true);
			if (recordStore.getNumRecords() > 0) {
				settings = new ProfileRecord();
				settings.setRecordId(1);

				settings.fromBytes(recordStore.getRecord(settings.getRecordId()));
				state = settings.getActivationState();
				firstRun = settings.getFirstRun();

				// console path
				MessmoApp.baseUrl = "http://" + settings.getServer() + "/";

				// An empty session id is the only sign of being unregistered.
				if (settings.getSessionId().equals(""))
					registered = false;
				else
					registered = true;

				mode = settings.getMode();

			} else {
				registered = false;
				mode = 1; 

				// console path
				MessmoApp.baseUrl = "http://sms-gateway.example/"; 
			}

		} catch (Exception e) {
			registered = false;

			// console path
			MessmoApp.baseUrl = "http://sms-gateway.example/";
		}
	}

	/** Save defaults */
	public void saveDefaults () {
		try {
			recordStore = RecordStore.openRecordStore("jabberRecords", true);
			settings = new ProfileRecord();

			// Read-modify-write of record 1 only when the store holds exactly one record.
			// Otherwise a fresh ProfileRecord with activation state 0 is added as a new record.
			// Errors are printed and otherwise ignored.
			if (recordStore.getNumRecords() == 1) {
				settings.setRecordId(1);
				settings.fromBytes(recordStore.getRecord(settings.getRecordId()));
				settings.setActivationState(0);
				recordStore.setRecord(1, settings.toBytes(), 0, settings.toBytes().length);
			} else {
				settings.setActivationState(0);    
				recordStore.addRecord(settings.toBytes(), 0, settings.toBytes().length);
			}

		} catch (Exception e) { e.printStackTrace(); }

	}
	
	/** Save mode */
	public void saveMode (int mode) {
		try {
			recordStore = RecordStore.openRecordStore("jabberRecords", true);
			settings = new ProfileRecord();

			// Same exactly-one-record rule as saveDefaults, but only the mode is changed.
			if (recordStore.getNumRecords() == 1) {
				settings.setRecordId(1);
				settings.fromBytes(recordStore.getRecord(settings.getRecordId()));
				settings.setMode(mode);
				recordStore.setRecord(1, settings.toBytes(), 0, settings.toBytes().length);
			} else {
				settings.setMode(mode);    
				recordStore.addRecord(settings.toBytes(), 0, settings.toBytes().length);
			}

		} catch (Exception e) { e.printStackTrace(); }

	}
	
	/** Save serial key, unless one is already stored */
	public void saveSerialKey (String key) {
		try {
			recordStore = RecordStore.openRecordStore("jabberRecords", true);
			settings = new ProfileRecord();

			if (recordStore.getNumRecords() == 1) {
				settings.setRecordId(1);
				settings.fromBytes(recordStore.getRecord(settings.getRecordId()));
				// An existing non-empty key is kept and the call does nothing. On a store without
				// exactly one record the key is written into a new record.
				if (settings.getSessionKey().equals("")) {
					settings.setSessionKey(key);
					recordStore.setRecord(1, settings.toBytes(), 0, settings.toBytes().length);
				}
			} else {
				settings.setSessionKey(key);    
				recordStore.addRecord(settings.toBytes(), 0, settings.toBytes().length);
			}

		} catch (Exception e) { e.printStackTrace(); }

	}

	/** Save Server */
	public void saveServer (String username, String server) {
		try {
			recordStore = RecordStore.openRecordStore("jabberRecords", true);
			settings = new ProfileRecord();

			if (recordStore.getNumRecords() == 1) {
				settings.setRecordId(1);
				settings.fromBytes(recordStore.getRecord(settings.getRecordId()));

				settings.setServer(server);
				settings.setUsername(username);

				// The poll URL is derived from the server name. The session id is cleared, so the
				// next loadSettings reports the device as unregistered.
				settings.setPollUrl("http://" + server +  "/http-poll/");
				settings.setActive(1);
				settings.setSessionId("");

				recordStore.setRecord(1, settings.toBytes(), 0, settings.toBytes().length);				
			} else {

				settings.setServer(server);
				settings.setUsername(username);

				settings.setPollUrl("http://" + server +  "/http-poll/");
				settings.setActive(1);
				settings.setSessionId("");

				recordStore.addRecord(settings.toBytes(), 0, settings.toBytes().length);
			}

		} catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * Polls the server for the mobile number belonging to the serial key.
	 */
	public void waitForActivationNumber () {

		MessmoApp.display.setCurrent(MessmoApp.session);
		MessmoApp.session.showMessage("STEP 3 OF 3\n===========\n\rPlease wait, finishing activation. This may take up to 30 seconds.");

		MessmoApp.instance.log("Scanning your Mobile Number");

		// Asks the server for the number linked to the current serial key. "0" and an empty reply,
		// which httpGet returns on failure, both count as not received.
		String number = (httpGet(MessmoApp.baseUrl + "/sms/requestnumber.php?serialkey=" + serialKey));

		boolean received = false;
		if (number.equals("0") || number.equals("")) {

			MessmoApp.instance.log("(http response "+Integer.toString(httpResponseCode)+") Number not received.."); 

			// Up to three more tries, each after a 30-second sleep, so the wait is about 90 s at
			// most. Setting i to 4 ends the loop on success.
			for (int i = 0; i < 3 ; i++) {
				try {
					Thread.sleep(30000);
				} catch (Exception e) {}

				number = httpGet(MessmoApp.baseUrl + "/sms/requestnumber.php?serialkey=" + serialKey);

				if (!(number.equals("0")) && !number.equals("")) {
					received = true;
					i = 4;

				} else {
					MessmoApp.instance.log("(http response "+Integer.toString(httpResponseCode)+") Number not received..");
				}
			}

		} else {
			received = true;
		}

		if (received == true) {
			MessmoApp.instance.log("Number Received : " + number);	

			// Session
			MessmoApp.session.activateNumber(number);	

		} else {
			// number not received
			MessmoApp.session.delete(0);
			// On failure the first item of the session form is removed and replaced by this
			// message. saveDefaults then resets the stored activation state, and the notifier is
			// told.
			MessmoApp.session.showMessage("STEP 3 OF 3\n=========\n\rActivation was unable to validate your mobile number. Please select Get Started again for temporary access to Messmo.");
			MessmoApp.instance.log("(http response "+ Integer.toString(httpResponseCode) + ") Number not received even after 3 attempts.."); 

			saveDefaults();

			// notification
			MessmoApp.notifier.show("Number not received even after 3 attempts");

		}

	}

	/** Simple HttpGet */
	public String httpGet (String url) {

		// open a connection
		HttpConnection connection = null;
		DataInputStream inputStream = null;
		int len = 0;
		byte[] responseBytes = null; 

		// resulting string
		StringBuffer buffer = new StringBuffer();

		// Returns the body as a String. Any failure, including a non-200 response, is swallowed,
		// leaving the result empty or holding only what was read before the error.
		try {
			connection = (HttpConnection) Connector.open(url);

			// get the response and set to byte array
			httpResponseCode = connection.getResponseCode();
			// getLength is -1 when the server sends no length. That case falls through to reading
			// until end of stream.
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
				len = (int)connection.getLength();
			else
				throw new IOException("HTTP " + httpResponseCode);

			if (len > 0) {

				inputStream = connection.openDataInputStream();
				responseBytes = readBody(inputStream, len);

			} else {

				// read from string	
				inputStream = connection.openDataInputStream();
				int ch;

				while ((ch = inputStream.read()) != -1) {
					buffer.append((char) ch);
				}
			}

			// done
			inputStream.close();
			connection.close();

		} catch (Exception e) {
		} finally {

			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (connection != null)
				try {
					connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		// what clients get
		return ((responseBytes != null)? bytesToString (responseBytes) : buffer.toString());

	}

	/**
	 * Reads exactly len bytes in chunks of up to 512. For example, 1300 bytes arrive as 512, 512
	 * and 276. A stream that ends early throws EOFException.
	 */
	private byte[] readBody (DataInputStream in, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		int remaining = len;

		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	/**
	 * Each byte becomes one char. Because Java bytes are signed, values of 0x80 and above turn
	 * into chars 0xFF80 to 0xFFFF, so only ASCII text comes through unchanged.
	 */
	private String bytesToString (byte[] bytes) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < bytes.length; ++i) {
			buffer.append((char)bytes[i]);
		}

		return buffer.toString();
	}

	/**
	 * Send an SMS for activation
	 * @return true if the SMS was sent
	 */
	private boolean sendActivationSms () {
		// Expects statusItem and activationForm to have been set by startActivation or
		// testConnection.
		boolean isSuccess = false;

		MessmoApp.instance.log("ActivateInNumber Received : " + activationNumber);

		MessmoApp.instance.log("Sending SMS...");
		MessageConnection smsConn = null;
		try {
		    // The SMS goes to activationNumber with "MESSMO " followed by the serial key. The
		    // connection is closed in finally whether or not sending succeeded.
		    String smsCommand = "sms://" + activationNumber;
		    String messageText = "MESSMO " + serialKey;
		    smsConn = (MessageConnection)Connector.open(smsCommand);
		
		    TextMessage msg = (TextMessage)smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
		    msg.setPayloadText(messageText);
		    
		    smsConn.send(msg);
		    isSuccess = true;
		    MessmoApp.instance.log("SMS Sent...");
			
		} catch (Exception e) { isSuccess = false ; MessmoApp.instance.log("SMS Failed... " + e.getMessage()); }
		finally { try { if (smsConn != null) smsConn.close(); } catch (Exception e) { } }

		// SMS sending successful
		if (isSuccess == true) {	
			MessmoApp.instance.log("SMS Txt MESSMO " + serialKey);
			statusItem.setText("STEP 3 OF 3\n=========\n\rPlease wait, finishing activation. This may take up to 30 seconds.");
		
			// SMS sending failed
		} else {

			statusItem.setText("STEP 3 OF 3\n=========\n\rUnfortunately messmo cannot validate and activate your mobile number.");
			// On failure item 1 of the form is removed, with errors ignored if it is absent. The
			// stored activation state is reset and a Back button is added. The server is also
			// notified of the failed send.
			try {
				this.activationForm.delete(1);
			} catch (Exception e) { }

			saveDefaults();

			cancelCommand = new Command("Back", Command.BACK, 1);
			this.activationForm.addCommand(cancelCommand);

			MessmoApp.notifier.show("The User Cancelled to Send SMS");
			httpGet(MessmoApp.baseUrl + "/sms/smsFailed.php?serialkey=" + serialKey);

		}

		return isSuccess;
	}

	/**
	 * Show a list of logs 
	 */
	public void showLogs () {
		// A new form is built each time. Its Back command returns to this menu through
		// commandAction.
		logsForm = new Form("messmo Logs");
		logsForm.append(new StringItem("", MessmoApp.instance.getLogs()));
		logsBackCommand = new Command("Back", Command.BACK, 1);
		logsForm.addCommand(logsBackCommand);	
		logsForm.setCommandListener(this);
		MessmoApp.display.setCurrent(logsForm);
	}

	/**
	 * Show the "Get started" Form
	 */
	public void showGetStarted () {
		Form getStartedForm = new Form("messmo");

		StringItem item = new StringItem( "", "");
		// Mode 1 labels this step 1 of 3, and other modes label it 2 of 2.
		if (MessmoApp.session.settings.getMode() == 1)
			item.setText(item.getText() + "STEP 1 OF 3\n");
		else
			item.setText(item.getText() + "STEP 2 OF 2\n");

		item.setText(item.getText() + "=========\n" + MessmoApp.instance.getStepInfo());
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
		getStartedForm.append(item);		

		cancelCommand = new Command("Cancel", Command.BACK, 1);
		acceptCommand = new Command("Accept", Command.OK, 1);	
		getStartedForm.addCommand(cancelCommand);
		getStartedForm.addCommand(acceptCommand);
		getStartedForm.setCommandListener(this);

		try {
			MessmoApp.netOkImage= Image.createImage("/netok.png");
		} catch (Exception e) {}

		// When the image loads, a splash is shown for 3 s before the form. This blocks the calling
		// thread, which is why callers run it on a new thread.
		if (MessmoApp.netOkImage != null) {
			MessmoApp.display.setCurrent(new Splash(true, 1));
			try {
				Thread.sleep(3000);
			} catch (Exception e) {}
		}

		MessmoApp.display.setCurrent(getStartedForm);
	}

	/**
	 * Show the "Activating ..." Form
	 */
	private void startActivation () {	

		// Replaces activationForm and statusItem. The SMS thread writes into these same objects.
		this.activationForm = new Form("messmo");
		statusItem = new StringItem("", "Connection to the mobile Internet was successful. As part of activation messmo will now send a standard SMS to the messmo server to validate your number. Please allow this SMS so that we can activate messmo.");
		statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.activationForm.append(statusItem);	
		this.activationForm.setCommandListener(this);
		MessmoApp.display.setCurrent(this.activationForm);

		// start the activation thread
		new Thread(new Runnable() {
			public void run() {
				if (sendActivationSms() == true) 
					StartMenu.this.waitForActivationNumber();
			}
		}).start();

	}

	/**
	 * Shows the waiting dialog
	 * @param status
	 */
	private void testConnection (int status) {

		// create new progress form
		this.activationForm = new Form("messmo");

		// if the test connection starts
		if (status == 0) {	

			// Status 0 only shows the network-access prompt; the actual test comes from a later
			// call with another status.
			statusItem = new StringItem("", "STEP 2 OF 3\n=========\n\rMessmo uses the mobile Internet. Select YES to Allow network access for messmo to connect to the mobile Internet.");
			statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			this.activationForm.append(statusItem);
			MessmoApp.display.setCurrent(this.activationForm);

		} else {
			// In mode 1 the thread pauses 5 s before the testing message appears.
			if (MessmoApp.session.settings.getMode() == 1) {
				try {
					Thread.sleep(5000);
				} catch (Exception e) {}

				statusItem = new StringItem("", "STEP 2 OF 3\n=========\n\rTesting your mobile Internet Connection.");

			} else
				statusItem = new StringItem("", "STEP 2 OF 3\n=========\n\rTesting mobile Internet connection. Thanks for waiting!");

			statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			this.activationForm.append(statusItem);

			this.activationForm.setCommandListener(this);
			MessmoApp.display.setCurrent(this.activationForm);

			try {

				// The key request runs on yet another thread. The catch covers only a failure to
				// start that thread.
				new Thread(new Runnable() {
					public void run() {
						completeActivation();
					}
				}).start();

			} catch (Exception e) {
				statusItem.setText("STEP 2 OF 3\n=========\n\rWe are unable to connect to the mobile Internet. Go to www.sms-gateway.example for assistance, or contact your operator.");
			}
		} 

	}

	/**
	 * Serial Key Request
	 * 
	 * @param updateStatus
	 */
	private void requestKey (int updateStatus) {

		// open a connection
		HttpConnection connection = null;
		// Requests a serial key and stores it in the session. updateStatus is 0 for a new key and
		// 1 when a stored key is being reused.
		DataInputStream inputStream = null;
		int len = 0;

		// resulting string
		StringBuffer buffer = new StringBuffer();

		// get phone specific details
		String jarName = "Generic/messmoM2CLDC1WF";

		String profileString = "";
		// Missing system properties fall back to "Not Found". Spaces become hyphens because these
		// values are placed in the query string as they are.
		String configName = ((System.getProperty("microedition.configuration") == null)?
				("Not Found"):System.getProperty("microedition.configuration"));

		String profName = (System.getProperty("microedition.profiles") == null)?
				configName + "/" + "Not Found":
					configName + "/" + System.getProperty("microedition.profiles");

				profName = profName.replace(' ','-');

				String smsc = System.getProperty("wireless.messaging.sms.smsc");
				if (smsc == null)
					smsc = "Not Found";

				String make = System.getProperty("microedition.platform");

				// The platform name is cut at its first "/". With no "/", indexOf gives -1,
				// substring throws, and the full name is kept.
				try {
					make = make.substring(0, make.indexOf("/"));
				} catch (Exception e) {}

				make = make.replace(' ', '-');

				try
				{	    	    	 

					// Mode 1 sends activation=A and other modes send M. The parameters are the
					// same apart from the order of jar. requestUrl is given the same string that
					// was opened.
					if (MessmoApp.session.settings.getMode() == 1) {
						connection =  (HttpConnection) Connector.open(MessmoApp.baseUrl + 
								"/sms/newRequestkey1.php?smsc=" + smsc + 
								"&make=" + make + 
								"&activation=" + "A" + 
								"&version=" + MessmoApp.version.trim() +
								"&source=" + MessmoApp.instance.source +
								"&jar=" + jarName +
								"&profile=" + profName +
								"&updateStatus=" + updateStatus +
								"&serialkey=" + serialKey);	    

						requestUrl = MessmoApp.baseUrl + 
						"/sms/newRequestkey1.php?smsc=" + smsc + 
						"&make=" + make + 
						"&activation=" + "A" + 
						"&version=" + MessmoApp.version.trim() +
						"&source=" + MessmoApp.instance.source +
						"&jar=" + jarName +
						"&profile=" + profName +
						"&updateStatus=" + updateStatus +
						"&serialkey=" + serialKey;

					} else { 

						connection =  (HttpConnection) Connector.open(MessmoApp.baseUrl + 
								"/sms/newRequestkey1.php?jar=" + jarName + 
								"&smsc=" + smsc + 
								"&make=" + make + 
								"&activation=" + "M" + 
								"&version=" + MessmoApp.version.trim() +
								"&source=" + MessmoApp.instance.source +
								"&profile=" + profName +
								"&updateStatus=" + updateStatus +
								"&serialkey=" + serialKey
						);

						requestUrl = MessmoApp.baseUrl + "/sms/newRequestkey1.php?jar=" + jarName + 
						"&smsc=" + smsc + 
						"&make=" + make + 
						"&activation=" + "M" + 
						"&version=" + MessmoApp.version.trim() +
						"&source=" + MessmoApp.instance.source +
						"&profile=" + profName +
						"&updateStatus=" + updateStatus +
						"&serialkey=" + serialKey;
					}

					// get the response and set to byte array
					httpResponseCode = connection.getResponseCode();
					// A non-200 response is logged and then thrown, so serialKey keeps its
					// previous value.
					if (connection.getResponseCode() == HttpConnection.HTTP_OK)
						len = (int)connection.getLength();

					MessmoApp.instance.log("HTTP Response " + httpResponseCode);
					if (httpResponseCode != HttpConnection.HTTP_OK)
						throw new IOException("HTTP " + httpResponseCode);

					// With a known length the body always replaces serialKey. With an unknown
					// length it does so only when updateStatus is 0, so a reused key survives.
					if (len > 0) {

						// the stream should be downloaded to the buffer in one operation.
						inputStream = connection.openDataInputStream();
						byte raw[] = readBody(inputStream, len);
						serialKey = bytesToString(raw);

					} else {

					// read from string	
					inputStream = connection.openDataInputStream();
					int ch;

					while ((ch = inputStream.read()) != -1) {
						buffer.append((char) ch);
					}

					// set the key
					if (updateStatus == 0) serialKey = buffer.toString();
					}

					// done
					inputStream.close();
					// Closed here and again in finally; close errors in finally are ignored.
					connection.close();
					
					// update the session
					try { MessmoApp.session.storeSettings(this.serialKey); } catch (Exception e) {}
					 	    	  
					
				} catch	(Exception e) { 
					MessmoApp.instance.log("HTTP Failed ");
				} finally {

					// close all input / output streams
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (Exception e) {
						}

					if (connection != null)
						try {
							connection.close();
						} catch (Exception e) {
						}

				}

	}
	
	/**
	 * Requests a serial key, then prepares and starts the activation SMS.
	 */
	public void completeActivation () {

		// A stored key other than "0" is reused and re-reported with updateStatus 1. A null key or
		// "0" requests a new one.
		boolean startActivation = true;

		if (MessmoApp.session.settings.getSessionKey() != null) {
			if (!(MessmoApp.session.settings.getSessionKey().equals("0"))) {
				this.serialKey = MessmoApp.session.settings.getSessionKey();
				this.requestKey(1);
			} else {
				this.requestKey(0);
			}

		} else {
			this.requestKey(0);
		}

		if (startActivation == true) {

			// On failure a Back button and an error message are added to the form.
			if (this.resolveActivationNumber() == false) {

				cancelCommand = new Command("Back", Command.BACK, 1);
				this.activationForm.addCommand(cancelCommand);
				statusItem.setText("STEP   2 OF 3\n=========\n\rYour mobile Internet connection was successful, however we are unable to activate messmo at this time. Please try again later.");
				MessmoApp.instance.log("Null Session returned");

			} else {
				MessmoApp.instance.log("Serial Key got " + serialKey);

				// Only mode 1 continues to the SMS step here. It shows the prompt, waits 5 s, then
				// sends on a new thread and polls for the number once the send succeeds.
				if (MessmoApp.session.settings.getMode() == 1) {

					statusItem.setText("STEP 3 OF 3\n=========");
					StringItem promptItem =  new StringItem("", "\n\rSelect YES to allow SMS to +15550100123 to activate messmo");
					this.activationForm.append(promptItem);
					promptItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));	
					try {
						Thread.sleep(5000);
					} catch (Exception e) {}

					// send the activation SMS
					new Thread(new Runnable() {
						public void run() {
							if (sendActivationSms() == true) 
								StartMenu.this.waitForActivationNumber();
						}
					}).start();

				}

			}

		} else {
			if (MessmoApp.session.settings.getMode() == 1) {
				cancelCommand = new Command("Back", Command.BACK, 1);
				this.activationForm.addCommand(cancelCommand);
				statusItem.setText("STEP 2 OF 3\n=========\n\rWe are unable to connect to the mobile Internet. Go to www.sms-gateway.example for assistance, or contact your operator.");

			} else {
				MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("", "We are unable to connect to the mobile Internet. Go to www.sms-gateway.example for assistance, or contact your operator."), MessmoApp.notifier);
			}

		}

	}



	/**
	 * Fetches the number the activation SMS is sent to.
	 * 
	 * @return
	 */
	public boolean resolveActivationNumber () {

		// Only mode 1 fetches the number. A "+" is added when missing, so "12345" becomes "+12345"
		// and an empty reply becomes "+".
		if (MessmoApp.session.settings.getMode() == 1) {
			activationNumber = httpGet(MessmoApp.baseUrl + "sms/getActivateInNumber.php");				
			if (activationNumber.indexOf('+') == -1)
				activationNumber = '+' + activationNumber;

		}

		// done
		return true;
	}

	/** On Number */
	public void onNumberReceived (String number) { }

	/** Getters */
	public String getSerialKey() {
		return serialKey;
	}

	/** Error text for a number outside the SMSC's country */
	public String getSmscError() {
		// Detection reads the same SMSC property as matchesSmsc, so the message names the country
		// code that check used.
		MessmoApp.instance.countryCodes.detect(System.getProperty("wireless.messaging.sms.smsc"));
		return "Sorry, " + MessmoApp.titlePrefix + " only sends to numbers in your own country (+" + MessmoApp.instance.countryCodes.getCountryCode() + ")";
	}
}
