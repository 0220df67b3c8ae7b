package unnamed;

import java.util.Vector;

/**
 * The menu of a smart message: its forms in document order. Without a single attribute the menu
 * is single when it has exactly one form.
 */
public class MessageMenu {

	private String single;

	private Vector forms = new Vector();

	public MessageMenu(String single) {
		this.single = single;
	}

	public boolean isSingleForm() {
		if (single == null) {
			return forms.size() == 1;
		}
		// Any given value other than "true" (case and spaces ignored) makes the menu not single,
		// whatever the form count.
		return single.trim().toLowerCase().equals("true");
	}

	public Vector getForms() {
		return forms;
	}
}
