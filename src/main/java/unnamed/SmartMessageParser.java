/*
 * Parses a whole smart message from a stream into a SmartMessage, with the menu, forms, sections,
 * fields and actions built under it. parse reads all input into text and scans it by moving pos
 * from one '<' to the next, so character data between tags is ignored. readName, readAttributes
 * and skipPast all read from and advance that shared cursor. A stack of open element names checks
 * closing tags, and each known element checks its parent before attaching to the latest form or
 * section. Only 1.1 messages then go through validate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hand-written reader for smart message XML. Element and attribute names are case-insensitive,
 * values may use ' or " quotes and the five named entities or &#N;. Processing instructions,
 * declarations and comments are skipped. A version other than "1.1" stops after the root element.
 * Any structure ItemForm cannot show throws IOException.
 */
public class SmartMessageParser {

	/**
	 * The whole input and the index of the next unread character; parse resets both at the start
	 * of each call.
	 */
	private String text;
	private int pos;

	public SmartMessageParser() {
	}

	public SmartMessage parse(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(in);
		char[] buf = new char[512];
		int n;
		// An InputStreamReader built without a charset decodes with the platform default encoding.
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		text = sb.toString();
		pos = 0;

		SmartMessage message = null;
		MessageMenu menu = null;
		FormDefinition form = null;
		FormSection section = null;
		Vector stack = new Vector();
		// One table is reused for every start tag and cleared by readAttributes, so each branch
		// copies out its values before the next tag is read.
		Hashtable attrs = new Hashtable();

		while (true) {
			int lt = text.indexOf('<', pos);
			if (lt < 0) {
				break;
			}
			// Comments, processing instructions and declarations are skipped up to their end
			// marker. A missing marker throws through skipPast.
			if (text.startsWith("<!--", lt)) {
				pos = skipPast("-->", lt + 4);
			} else if (text.startsWith("<?", lt)) {
				pos = skipPast("?>", lt + 2);
			} else if (text.startsWith("<!", lt)) {
				pos = skipPast(">", lt + 2);
			} else if (text.startsWith("</", lt)) {
				pos = lt + 2;
				String name = readName();
				pos = skipPast(">", pos);
				// Names are lower-cased on both sides, so </Menu> closes <menu>. A close tag with
				// nothing open, or one that does not match the innermost open element, throws.
				if (stack.isEmpty() || !name.equals(stack.lastElement())) {
					throw new IOException("Unexpected </" + name + ">");
				}
				stack.removeElementAt(stack.size() - 1);
				// Closing the root ends the scan, so nothing after </smartmessage> is read.
				if (stack.isEmpty()) {
					break;
				}
			} else {
				pos = lt + 1;
				String name = readName();
				boolean empty = readAttributes(attrs);
				String parent = stack.isEmpty() ? null : (String) stack.lastElement();

				// The first start tag must be the root. Its version stays null when absent, while
				// the other root attributes default to empty.
				if (message == null) {
					if (!name.equals("smartmessage")) {
						throw new IOException("Not a smart message");
					}
					message = new SmartMessage((String) attrs.get("version"),
							value(attrs, "id", ""), value(attrs, "code", ""),
							value(attrs, "title", ""), value(attrs, "report", ""));
					// A self-closing root has no children, so nothing is pushed and the scan
					// stops.
					if (!"1.1".equals(message.getVersion()) || empty) {
						break;
					}
				} else if (name.equals("account")) {
					need(parent, "smartmessage");
					message.account = new Account(number(attrs, "count", 0));
				} else if (name.equals("menu")) {
					need(parent, "smartmessage");
					if (menu != null) {
						throw new IOException("More than one menu");
					}
					menu = new MessageMenu((String) attrs.get("single"));
					message.menu = menu;
				} else if (name.equals("form")) {
					// menu is non-null here: need passes only when a menu element is open, and the
					// menu branch creates the object when that element starts. The label defaults
					// to the title.
					need(parent, "menu");
					String title = value(attrs, "title", "");
					form = new FormDefinition(title, value(attrs, "label", title),
							(String) attrs.get("sentinel"), flag(attrs, "submittable"),
							flag(attrs, "attachment"));
					menu.getForms().addElement(form);
				} else if (name.equals("section")) {
					need(parent, "form");
					section = new FormSection(value(attrs, "title", ""));
					form.getSections().addElement(section);
				} else if (name.equals("field")) {
					// need confines a field to an open section. Sections can only sit directly in
					// a form, so the open section is always the latest one created.
					need(parent, "section");
					if (section.field != null) {
						throw new IOException("More than one field in a section");
					}
					section.field = new SectionField((String) attrs.get("name"),
							(String) attrs.get("type"), number(attrs, "count", 1),
							(String) attrs.get("constant"), value(attrs, "valuetype", "text"));
				} else if (name.equals("action")) {
					need(parent, "form");
					form.getActions().addElement(new ActionEntry((String) attrs.get("type"),
							value(attrs, "target", ""), tokens(value(attrs, "values", ""))));
				}
				// Only elements with content are pushed. An unrecognised element is pushed as
				// well, so any known element placed inside it fails need.
				if (!empty) {
					stack.addElement(name);
				}
			}
		}
		// Reached when the input has no start tag at all, e.g. empty input.
		if (message == null) {
			throw new IOException("Not a smart message");
		}
		if ("1.1".equals(message.getVersion())) {
			// The input ended while elements were still open, e.g. a missing </smartmessage>.
			if (!stack.isEmpty()) {
				throw new IOException("Unexpected end of message");
			}
			validate(message);
		}
		return message;
	}

	/**
	 * Rules 1-4: one menu with forms; every section one typed field; textbox and choice fields
	 * named with count >= 1, choice with [..], constants count 1; every action typed; each '$'
	 * token starts with '$' and names code or a textbox/choice field of the form, appearing as
	 * often as that field's count.
	 */
	private void validate(SmartMessage message) throws IOException {
		MessageMenu menu = message.getMenu();
		if (menu == null || menu.getForms().size() == 0) {
			throw new IOException("No form");
		}
		Vector forms = menu.getForms();
		for (int i = 0; i < forms.size(); i++) {
			FormDefinition form = (FormDefinition) forms.elementAt(i);
			Vector sections = form.getSections();
			for (int j = 0; j < sections.size(); j++) {
				SectionField field = ((FormSection) sections.elementAt(j)).getField();
				if (field == null || field.getType() == null) {
					throw new IOException("Section without a typed field");
				}
				String type = field.getType();
				if (type.equals("constant")) {
					if (field.getCount() != 1) {
						throw new IOException("Constant count must be 1");
					}
				} else {
					int open = type.indexOf('[');
					if (!type.equals("textbox")
							&& !(type.startsWith("choice") && open > 0 && type.indexOf(']') > open)) {
						throw new IOException("Bad field type " + type);
					}
					if (field.getName() == null || field.getName().length() == 0
							|| field.getCount() < 1) {
						throw new IOException("Field without a name or count");
					}
				}
			}
			Vector actions = form.getActions();
			for (int j = 0; j < actions.size(); j++) {
				ActionEntry action = (ActionEntry) actions.elementAt(j);
				if (action.getType() == null) {
					throw new IOException("Action without a type");
				}
				Vector values = action.getValues();
				for (int k = 0; k < values.size(); k++) {
					String token = (String) values.elementAt(k);
					int dollar = token.indexOf('$');
					// Tokens without '$' are literal text, and $code in any case needs no field.
					if (dollar < 0 || token.substring(1).toLowerCase().equals("code")) {
						continue;
					}
					// A '$' that is not the first character, as in "a$b", finds no field and
					// throws.
					SectionField field = (dollar == 0) ? findField(sections, token.substring(1)) : null;
					if (field == null) {
						throw new IOException("Unknown value " + token);
					}
					// Example: a field amt with count 2 and values "$code $amt $amt" passes. With
					// a single "$amt" it throws "$amt must appear 2 times".
					int times = 0;
					for (int m = 0; m < values.size(); m++) {
						if (token.equals(values.elementAt(m))) {
							times++;
						}
					}
					if (times != field.getCount()) {
						throw new IOException(token + " must appear " + field.getCount() + " times");
					}
				}
			}
		}
	}

	private SectionField findField(Vector sections, String name) {
		for (int i = 0; i < sections.size(); i++) {
			SectionField field = ((FormSection) sections.elementAt(i)).getField();
			// Constant fields are skipped, so a $ token naming one is unknown. field is non-null
			// here because every section of this form was checked before its actions.
			if (name.equals(field.getName()) && !field.getType().equals("constant")) {
				return field;
			}
		}
		return null;
	}

	private void need(String parent, String expected) throws IOException {
		if (!expected.equals(parent)) {
			throw new IOException("Misplaced element in " + parent);
		}
	}

	/**
	 * Returns the index just past end. For example, "-->" found at index 10 gives 13.
	 */
	private int skipPast(String end, int from) throws IOException {
		int i = text.indexOf(end, from);
		if (i < 0) {
			throw new IOException("Missing " + end);
		}
		return i + end.length();
	}

	private boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	private void skipSpace() {
		while (pos < text.length() && isSpace(text.charAt(pos))) {
			pos++;
		}
	}

	/** Reads a name up to white space, '=', '/' or '>', lower-cased. */
	private String readName() throws IOException {
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// A '/' ends a name, so "<br/>" reads "br".
			if (isSpace(c) || c == '=' || c == '/' || c == '>') {
				break;
			}
			pos++;
		}
		// An empty name, as in "< a" or "</>", throws.
		if (pos == start) {
			throw new IOException("Missing name");
		}
		return text.substring(start, pos).toLowerCase();
	}

	/** Reads the attributes of a start tag into attrs; true when the tag ends with "/>". */
	private boolean readAttributes(Hashtable attrs) throws IOException {
		attrs.clear();
		while (true) {
			skipSpace();
			// Input that ends inside a tag throws instead of leaving the tag unread.
			if (pos >= text.length()) {
				throw new IOException("Unterminated tag");
			}
			char c = text.charAt(pos);
			if (c == '>') {
				pos++;
				return false;
			}
			// After a '/', the tag counts as self-closing up to the next '>'.
			if (c == '/') {
				pos = skipPast(">", pos);
				return true;
			}
			String name = readName();
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != '=') {
				throw new IOException("Missing = after " + name);
			}
			pos++;
			skipSpace();
			if (pos >= text.length()
					|| (text.charAt(pos) != '"' && text.charAt(pos) != '\'')) {
				throw new IOException("Unquoted value of " + name);
			}
			// The value ends at the next quote of the same kind, so the other quote kind may
			// appear inside it.
			int end = text.indexOf(text.charAt(pos), pos + 1);
			if (end < 0) {
				throw new IOException("Unterminated value of " + name);
			}
			// A repeated attribute replaces the earlier value in the table.
			attrs.put(name, decode(text.substring(pos + 1, end)));
			pos = end + 1;
		}
	}

	/** Decodes &amp; &lt; &gt; &quot; &apos; and &#N;; other text is kept as it is. */
	private String decode(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = s.indexOf(';', i);
			// An '&' starts an entity only when a ';' follows later. For example, "&lt;b&gt;"
			// becomes "<b>". With "&x;" or "&#z;", ch stays -1 and the '&' is copied as plain
			// text.
			if (c == '&' && semi > i) {
				String entity = s.substring(i + 1, semi);
				int ch = -1;
				if (entity.equals("amp")) {
					ch = '&';
				} else if (entity.equals("lt")) {
					ch = '<';
				} else if (entity.equals("gt")) {
					ch = '>';
				} else if (entity.equals("quot")) {
					ch = '"';
				} else if (entity.equals("apos")) {
					ch = '\'';
				} else if (entity.startsWith("#")) {
					try {
						// N is read as a decimal integer and then cast to a char.
						ch = Integer.parseInt(entity.substring(1));
					} catch (NumberFormatException e) {
					}
				}
				if (ch >= 0) {
					sb.append((char) ch);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private String value(Hashtable attrs, String name, String def) {
		String v = (String) attrs.get(name);
		return (v == null) ? def : v;
	}

	private boolean flag(Hashtable attrs, String name) {
		// Only "true" in any case, after trimming, counts. An absent value or any other text gives
		// false.
		return value(attrs, name, "").trim().toLowerCase().equals("true");
	}

	/**
	 * An absent attribute gives def. A present value that is not an integer, e.g. "two", throws
	 * instead of defaulting.
	 */
	private int number(Hashtable attrs, String name, int def) throws IOException {
		String v = (String) attrs.get(name);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new IOException("Bad number in " + name);
		}
	}

	/** Splits on white space. */
	private Vector tokens(String s) {
		// Example: " $a  $b " gives [$a, $b]. Empty or all-space input gives an empty Vector.
		Vector v = new Vector();
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && isSpace(s.charAt(i))) {
				i++;
			}
			int start = i;
			while (i < s.length() && !isSpace(s.charAt(i))) {
				i++;
			}
			if (i > start) {
				v.addElement(s.substring(start, i));
			}
		}
		return v;
	}
}
