/*
 * Shows a notice in a form with one text item and an OK command. show logs the text, puts it in
 * the item and makes the form current.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import messmo.MessmoApp;

/**
 * Shows a notice; OK returns to the refreshed start menu.
 */
public class Notifier extends Form implements CommandListener {

	private StringItem textItem;
	private Command okCommand;

	public Notifier() {
		super(MessmoApp.titlePrefix);
		textItem = new StringItem("", "");
		append(textItem);
		okCommand = new Command("OK", Command.OK, 1);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public void show(String text) {
		MessmoApp.instance.log(text);
		textItem.setText(text);
		MessmoApp.display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Any command refreshes the start menu before showing it.
		MessmoApp.startScreen.refreshMenu();
		MessmoApp.display.setCurrent(MessmoApp.startScreen);
	}
}
