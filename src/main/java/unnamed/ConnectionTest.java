package unnamed;

import java.io.IOException;

import messmo.MessmoApp;

/**
 * Logs the current HttpClient in on its own thread. On success it shows the logged-in menu and
 * asks for the friend list; IO errors are retried twice, 3 s apart.
 */
public class ConnectionTest implements Runnable {

	private int attempt;

	public ConnectionTest() {
	}

	/**
	 * Called with 0 for the first try; every retry runs on a new thread.
	 */
	public void start(int attempt) {
		this.attempt = attempt;
		new Thread(this).start();
	}

	public void run() {
		try {
			if (MessmoApp.httpClient.login()) {
				MessmoApp.progress.dismiss();
				// The menu is created on the first login and reused afterwards.
				if (MessmoApp.mainMenu == null)
					MessmoApp.mainMenu = new MainMenu();
				MessmoApp.mainMenu.updateTitle();
				MessmoApp.startScreen.retryCount = 0;
				MessmoApp.display.setCurrent(MessmoApp.mainMenu);
				MessmoApp.httpClient.requestFriendList();
				return;
			}
		} catch (IOException e) {
			// Tries 0, 1 and 2 mean at most three logins. A login that returns false is not
			// retried and goes straight to the error alert.
			if (attempt < 2) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				}
				start(attempt + 1);
				return;
			}
		}
		MessmoApp.progress.dismiss();
		MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error", "Unable to connect"), MessmoApp.startScreen);
	}
}
