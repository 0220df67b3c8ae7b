package unnamed;

/**
 * The field of a form section. type is "constant", "textbox" or "choice[a,b,..]"; count is the
 * number of input rows.
 */
public class SectionField {

	private String name;
	private String type;
	private int count;
	private String constant;
	private String valueType;

	/**
	 * Nothing is checked here. SmartMessageParser passes count 1 and valueType "text" when those
	 * attributes are absent, and validate checks name, type and count.
	 */
	public SectionField(String name, String type, int count, String constant,
			String valueType) {
		this.name = name;
		this.type = type;
		this.count = count;
		this.constant = constant;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public String getConstant() {
		return constant;
	}

	public String getValueType() {
		return valueType;
	}
}
