package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a server reply made of form-encoded key=value pairs, separated by newlines or '&'.
 */
public class ResponseParser {

	private Hashtable values = new Hashtable();

	/** Reads the whole stream as UTF-8 and keeps every URL-decoded pair. */
	public void parse(String root, InputStream in) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		int b;
		// The whole reply is buffered first. The separators are ASCII, so splitting on bytes never
		// cuts through a UTF-8 character.
		while ((b = in.read()) != -1) {
			raw.write(b);
		}
		// Works on bytes, so %XX sequences of multi-byte characters decode as UTF-8.
		byte[] data = raw.toByteArray();
		int start = 0;
		// i runs one past the end so that the last pair, which has no trailing separator, is still
		// stored.
		for (int i = 0; i <= data.length; i++) {
			if (i == data.length || data[i] == '\n' || data[i] == '&') {
				int eq = start;
				while (eq < i && data[eq] != '=') {
					eq++;
				}
				// Pieces without '=' are dropped, and a repeated key keeps its last value.
				if (eq < i) {
					values.put(decode(data, start, eq), decode(data, eq + 1, i));
				}
				start = i + 1;
			}
		}
	}

	static String decode(byte[] data, int from, int to) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			// Bytes of 0x80 and above are negative here; write keeps only the low 8 bits, so they
			// pass through unchanged.
			int c = data[i];
			if (c == '+') {
				c = ' ';
			} else if (c == '%' && i + 2 < to) {
				// Reached only when two bytes follow the '%'; a '%' closer to the end is kept as
				// it is. Example: "%41" gives 'A'.
				c = Integer.parseInt(new String(data, i + 1, 2), 16);
				i += 2;
			} else if (c == '\r') {
				// '\r' is dropped so that CRLF line ends leave no carriage return in keys or
				// values.
				continue;
			}
			out.write(c);
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	/** Returns the value of the key, or "" when the reply did not have it. */
	public String getValue(String key) {
		String value = (String) values.get(key);
		return value == null ? "" : value;
	}
}
