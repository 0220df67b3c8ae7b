package unnamed;

/**
 * A parsed smart message: the root attributes, the account, the menu (null unless the version is
 * "1.1") and the inbox Message it came from.
 */
public class SmartMessage {

	private String version;
	private String id;
	private String code;
	private String title;
	private String report;

	/**
	 * Package-private so that SmartMessageParser can set menu and account while it parses.
	 */
	MessageMenu menu;
	/**
	 * Stays Account(0) when the message has no account element.
	 */
	Account account = new Account(0);

	private Message record;

	public SmartMessage(String version, String id, String code, String title,
			String report) {
		this.version = version;
		this.id = id;
		this.code = code;
		this.title = title;
		this.report = report;
	}

	public String getVersion() {
		return version;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public MessageMenu getMenu() {
		return menu;
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * True when name is in the comma-separated report list, ignoring case.
	 */
	public boolean isReportRequested(String name) {
		// Example: a report of "Sent, Read" matches "read" and "SENT". An empty report matches
		// only an empty name.
		String rest = report;
		while (true) {
			int comma = rest.indexOf(',');
			String item = (comma < 0) ? rest : rest.substring(0, comma);
			if (item.trim().toLowerCase().equals(name.toLowerCase())) {
				return true;
			}
			if (comma < 0) {
				return false;
			}
			rest = rest.substring(comma + 1);
		}
	}

	public void setRecord(Message record) {
		this.record = record;
	}

	public Message getRecord() {
		return record;
	}
}
