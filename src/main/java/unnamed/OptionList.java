package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implicit list of the form labels of a smart message whose menu is not single.
 */
public class OptionList extends List {

	private Displayable backScreen;

	/**
	 * prev is kept for getBackScreen; cancel and selections go to the shared
	 * SmartMessageController listener.
	 */
	public OptionList(String title, Displayable prev) {
		super(title, List.IMPLICIT);
		this.backScreen = prev;
		addCommand(SmartMessageController.cancelCommand);
		setCommandListener(SmartMessageController.instance);
	}

	public Displayable getBackScreen() {
		return backScreen;
	}
}
