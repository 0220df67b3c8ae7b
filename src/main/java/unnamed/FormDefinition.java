/*
 * Holds one smart message form's fixed attributes, set once by the constructor, plus sections and
 * actions vectors that start empty and are filled through the getters.
 */
package unnamed;

import java.util.Vector;

/**
 * One form of a smart message menu: its sections (FormSection) and actions (ActionEntry).
 */
public class FormDefinition {

	private String title;
	private String label;
	private String sentinel;
	private boolean submittable;
	private boolean attachment;

	/**
	 * getSections and getActions return these directly, so any element a caller adds becomes part
	 * of this form.
	 */
	private Vector sections = new Vector();
	private Vector actions = new Vector();

	public FormDefinition(String title, String label, String sentinel,
			boolean submittable, boolean attachment) {
		this.title = title;
		this.label = label;
		this.sentinel = sentinel;
		this.submittable = submittable;
		this.attachment = attachment;
	}

	public String getTitle() {
		return title;
	}

	public String getLabel() {
		return label;
	}

	public String getSentinel() {
		return sentinel;
	}

	public boolean isSubmittable() {
		return submittable;
	}

	public boolean hasAttachment() {
		return attachment;
	}

	public Vector getSections() {
		return sections;
	}

	public Vector getActions() {
		return actions;
	}
}
