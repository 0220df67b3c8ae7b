/*
 * Runs one activation request on its own thread and applies the reply to the ActivationForm that
 * started it. run() resets the form's shared retryCount and calls request() until it gets a parsed
 * reply; a non-200 status counts as a network error. On ok it fills the form's ProfileRecord and
 * hands off to the listener and the start menu. On verify it stores the secret; any other status
 * goes to fail(), which shows the server's message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

import messmo.MessmoApp;

/**
 * Sends the activation request (sms/activate.php) and applies the reply: "ok" stores the account,
 * "verify" stores the secret for a VerifyTask, anything else is shown as an error.
 */
public class ActivationTask extends Thread {

	protected ActivationForm form;
	protected ActivationForm listener;
	protected String number, suffix, serverUrl, sessionKey;
	protected int countryCode;

	public ActivationTask(ActivationForm form, String number, String suffix, String serverUrl, String sessionKey, ActivationForm listener, int countryCode) {
		this.form = form;
		this.number = number;
		this.suffix = suffix;
		this.serverUrl = serverUrl;
		this.sessionKey = sessionKey;
		this.listener = listener;
		this.countryCode = countryCode;
	}

	String getQuery() {
		return "number=" + number + "&suffix=" + suffix + "&key=" + sessionKey + "&cc=" + countryCode;
	}

	String getUrl() {
		// serverUrl must end with '/' for "sms/activate.php" to form a path beneath it.
		return serverUrl + "sms/activate.php?" + getQuery();
	}

	public void run() {
		ResponseParser reply = null;
		form.retryCount = 0;
		// Allows up to four attempts. Three failures raise retryCount to 3 with a 5 s sleep after
		// each, and the fourth failure calls fail() and ends the thread.
		while (reply == null) {
			try {
				reply = request(getUrl());
			} catch (IOException e) {
				if (form.retryCount >= 3) {
					fail("Unable to reach the server. Please try again later.");
					return;
				}
				form.retryCount++;
				try {
					sleep(5000);
				} catch (InterruptedException ie) {
				}
			}
		}

		String status = reply.getValue("status");
		if (status.equals("ok")) {
			String username = reply.getValue("username");
			String server = reply.getValue("server");
			String sessionId = reply.getValue("sessionid");
			ProfileRecord settings = form.settings;
			settings.setUsername(username);
			settings.setServer(server);
			settings.setPollUrl("http://" + server + "/http-poll/");
			settings.setSessionId(sessionId);
			settings.setActive(1);
			settings.setActivationState(1);
			settings.setVerifyFlag(0);
			settings.setFirstRun(0);
			listener.storeSettings(reply.getValue("key"));
			listener.fetchRemoteSettings(serverUrl + "sms/getSettings.php?username=" + username + "&sessionid=" + sessionId);
			listener.showMessage("Activated. Select Connect.");
			listener.onActivated();
			// The start menu reloads its settings and rebuilds its menu before the alert returns
			// to it, so it shows the activated state.
			MessmoApp.startScreen.loadSettings();
			MessmoApp.startScreen.refreshMenu();
			MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix, "Activation complete"), MessmoApp.startScreen);
		} else if (status.equals("verify")) {
			form.settings.setSavedSecret(reply.getValue("secret"));
			form.settings.setVerifyFlag(1);
			listener.storeSettings(reply.getValue("key"));
			// record 1 now exists, so the next Ok on the form starts a VerifyTask
			form.recordExists = 1;
			listener.showMessage(reply.getValue("message"));
			MessmoApp.display.setCurrent(form);
		} else {
			fail(reply.getValue("message"));
		}
	}

	private ResponseParser request(String url) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			// A non-200 status is thrown as IOException, so run() retries it exactly like a failed
			// connection.
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			in = c.openInputStream();
			ResponseParser parser = new ResponseParser();
			parser.parse("", in);
			return parser;
		} finally {
			if (in != null)
				in.close();
			c.close();
		}
	}

	private void fail(String text) {
		if (form.waitItem != null)
			form.waitItem.setText(text);
		listener.showMessage(text);
		if (form.waitForm != null)
			form.waitForm.addCommand(new Command("Back", Command.BACK, 1));
	}
}
