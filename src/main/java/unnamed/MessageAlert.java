package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

/**
 * Modal alert of the smart message screens; Ok shows the next screen.
 */
public class MessageAlert extends Alert {

	private Displayable nextScreen;

	/**
	 * Stays up until a command; SmartMessageController.instance gets the Ok.
	 */
	public MessageAlert(String text, Displayable next) {
		super(messmo.MessmoApp.titlePrefix + messmo.MessmoApp.titleSuffix, text, null, null);
		this.nextScreen = next;
		setTimeout(Alert.FOREVER);
		addCommand(SmartMessageController.okCommand);
		setCommandListener(SmartMessageController.instance);
	}

	public Displayable getNextScreen() {
		return nextScreen;
	}
}
