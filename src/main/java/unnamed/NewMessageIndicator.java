package unnamed;

import javax.microedition.lcdui.Ticker;

import messmo.MessmoApp;

/**
 * Counts new messages and shows "n new TXT" as a ticker on the main menu.
 */
public class NewMessageIndicator {

	private int count = 0;

	/**
	 * 0 or less removes the ticker; 3 shows "3 new TXT".
	 */
	public void setCount(int count) {
		this.count = count;
		// polling can deliver a message before the main menu exists
		if (MessmoApp.mainMenu != null)
			MessmoApp.mainMenu.setTicker((count > 0) ? new Ticker(count + " new TXT") : null);
	}

	public int getCount() {
		return count;
	}
}
