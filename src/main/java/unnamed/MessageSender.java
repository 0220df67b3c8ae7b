package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import messmo.MessmoApp;

/**
 * Sends the texts of smart messages: through the messaging server, or as a plain SMS.
 */
public class MessageSender {

	/** Short codes; an address starting with one is split into code and note. */
	private static final String[] SHORT_CODES = { "1100", "1200", "1300", "1301", "1303",
			"1400", "1500", "1600", "1700", "1800", "1801", "1900" };

	/**
	 * Goes through the server to code@serverHost with the split part as note. True only means the
	 * job was queued. Any exception gives false.
	 */
	public static boolean sendMessage(String to, String msg, String cpNumber, String cpPhone) {
		try {
			String[] a = splitAddress(to);
			MessmoApp.httpClient.sendText(a[0] + "@" + MessmoApp.serverHost, "", msg, a[1], "", 0,
					cpNumber, cpPhone);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Plain SMS to target. Any failure gives false, and the connection is closed either way.
	 */
	public static boolean sendSms(String target, String payload) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + target);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(payload);
			conn.send(message);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * "1800123" gives {"1800", "123"}, "1800" gives {"1800", "0"}, any other address {address, ""}.
	 */
	public static String[] splitAddress(String address) {
		// Four or more characters keep substring(0, 4) in range.
		if (address.length() > 3) {
			String code = address.substring(0, 4);
			for (int i = 0; i < SHORT_CODES.length; i++) {
				if (SHORT_CODES[i].equals(code)) {
					String rest = address.substring(4);
					return new String[] { code, rest.equals("") ? "0" : rest };
				}
			}
		}
		return new String[] { address, "" };
	}
}
