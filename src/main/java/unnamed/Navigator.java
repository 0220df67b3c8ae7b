/*
 * Runs the Settings form that shows the browse and save folders and lets a FileBrowser change
 * them. The constructor builds the form with three commands and shows it at once; the two Change
 * commands open a FileBrowser, and Back returns to a screen picked by the origin string.
 * setBrowseFolder and setSaveFolder put a chosen path into the profile and, when an HttpClient
 * exists, into its matching field. They then write the profile to record 1 of the given store and
 * redraw the two items.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import messmo.MessmoApp;

/**
 * The Settings screen: shows the browse and save folders and lets a FileBrowser change them.
 * The folders are kept in profile record 1 and mirrored into the HttpClient.
 */
public class Navigator implements CommandListener {

	public Form screen;
	private String origin;
	private ProfileRecord profile;
	private RecordStore recordStore;
	private StringItem browseItem, saveItem;
	private Command browseCommand, saveCommand, backCommand;

	public Navigator(String origin, ProfileRecord p, RecordStore rs) {
		this.origin = origin;
		// A null profile becomes a fresh ProfileRecord, so refresh and save never meet null; its
		// paths start as "" and show as "Roots".
		profile = (p == null) ? new ProfileRecord() : p;
		recordStore = rs;

		screen = new Form("Settings");
		browseItem = new StringItem("Browse folder: ", "");
		saveItem = new StringItem("Save folder: ", "");
		screen.append(browseItem);
		screen.append(saveItem);
		browseCommand = new Command("Change browse folder", Command.SCREEN, 1);
		saveCommand = new Command("Change save folder", Command.SCREEN, 2);
		backCommand = new Command("Back", Command.BACK, 3);
		screen.addCommand(browseCommand);
		screen.addCommand(saveCommand);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		// Fills both items before the form becomes current.
		refresh();
		MessmoApp.display.setCurrent(screen);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == browseCommand || c == saveCommand) {
			// The FileBrowser gets 1 for the browse folder and 2 for the save folder.
			FileBrowser browser = new FileBrowser(this, (c == browseCommand) ? 1 : 2);
			MessmoApp.display.setCurrent(browser.fileList);
		} else if (origin.equals("main")) {
			MessmoApp.display.setCurrent(MessmoApp.startScreen);
		} else {
			MessmoApp.display.setCurrent(MessmoApp.mainMenu);
		}
	}

	public void setBrowseFolder(String path) {
		profile.setLastRootPath(path);
		// The profile changes even when no HttpClient exists yet; only the mirror is skipped.
		if (MessmoApp.httpClient != null)
			MessmoApp.httpClient.lastRootPath = path;
		save();
	}

	public void setSaveFolder(String path) {
		profile.setLastSavePath(path);
		if (MessmoApp.httpClient != null)
			MessmoApp.httpClient.lastSavePath = path;
		save();
	}

	/** Writes record 1 (adding it to an empty store) and refreshes the form. */
	private void save() {
		try {
			byte[] data = profile.toBytes();
			// An empty store gets the profile added as its first record; otherwise record 1 is
			// overwritten, so the profile is expected there.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			// A failed write is only logged, and refresh still runs, so the form shows the new
			// path even when it was not stored.
			MessmoApp.instance.log("Settings not saved: " + e);
		}
		refresh();
	}

	private void refresh() {
		browseItem.setText(profile.getLastRootPath().equals("") ? "Roots" : profile.getLastRootPath());
		saveItem.setText(profile.getLastSavePath().equals("") ? "Roots" : profile.getLastSavePath());
	}
}
