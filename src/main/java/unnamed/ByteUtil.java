package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Byte helpers: Base64 encoding and reading a whole file.
 */
public class ByteUtil {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** Returns the standard Base64 text of the bytes, padded with '='. */
	public static String encode(byte[] data) {
		// Four characters per three bytes, rounded up: 5 bytes need 8.
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// The mask stops negative bytes from sign-extending into the upper bits.
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			sb.append(ALPHABET.charAt((n >> 18) & 63));
			sb.append(ALPHABET.charAt((n >> 12) & 63));
			// One trailing byte gives two '=' and two trailing bytes give one, e.g. "Ma" gives
			// "TWE=".
			sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
		}
		return sb.toString();
	}

	/** Reads the whole file at a file:// URL. */
	public static byte[] readBytes(String fileUrl) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
		try {
			// The whole file is held in memory; the size is cast to int.
			byte[] data = new byte[(int) fc.fileSize()];
			DataInputStream in = fc.openDataInputStream();
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			return data;
		} finally {
			fc.close();
		}
	}
}
