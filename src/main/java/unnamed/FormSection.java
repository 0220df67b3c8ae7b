package unnamed;

/**
 * A section of a smart message form: a title and exactly one field (set by SmartMessageParser).
 */
public class FormSection {

	private String title;

	/**
	 * Package-private so the parser in this package can set it; getField returns null until then.
	 */
	SectionField field;

	public FormSection(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public SectionField getField() {
		return field;
	}
}
