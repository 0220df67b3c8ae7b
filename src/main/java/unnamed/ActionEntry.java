package unnamed;

import java.util.Vector;

/**
 * An action of a smart message form: type ("sms", "messmo", "voice call" or "url"), target and the
 * payload template as whitespace-split tokens.
 */
public class ActionEntry {

	private String type;
	private String target;
	private Vector values;

	public ActionEntry(String type, String target, Vector values) {
		this.type = type;
		this.target = target;
		// The Vector is stored as passed, so later changes by the caller show through getValues.
		this.values = values;
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}

	public Vector getValues() {
		return values;
	}
}
