package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One stored TXT message, kept as one record of the record store "kcktMessages".
 * Folder 1 is the inbox, 2 the outbox and 3 the do box.
 */
public class Message {

	private static final String STORE = "kcktMessages";

	private int recordId = 0;
	private int folder = 1;
	private String type = "0";
	private int readStatus = 1;
	private long time;
	private String senderNumber = "";
	private String senderName = "";
	private String originator = "";
	private String subject = "";
	private String text = "";
	private String extraInfo = "";
	private String extraData = "";
	private String profileXml = "";
	private String status = "";
	private int attachmentFlag = 0;
	private String attachmentId = "";
	private String attachmentCode = "";
	private String attachmentChecksum = "";
	private String attachmentType = "";
	private String attachmentSize = "";
	private String attachmentName = "";

	/** Returns that folder's messages of the store in arrival order. */
	public static Vector readAll(String store, int folder) throws RecordStoreException {
		Vector messages = new Vector();
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			int nextId = rs.getNextRecordID();
			for (int id = 1; id < nextId; id++) {
				try {
					Message m = new Message();
					m.fromBytes(rs.getRecord(id));
					m.recordId = id;
					if (m.folder == folder) {
						messages.addElement(m);
					}
				} catch (InvalidRecordIDException e) {
				} catch (IOException e) {
				}
			}
		} finally {
			rs.closeRecordStore();
		}
		return messages;
	}

	/** Builds an unsaved, unread message from the wire fields of a server event. */
	public static Message create(int folder, Hashtable wire) {
		Message m = new Message();
		m.folder = folder;
		m.senderNumber = field(wire, "from", "");
		m.senderName = field(wire, "name", "");
		m.originator = field(wire, "user", "");
		m.subject = field(wire, "subject", "");
		m.text = field(wire, "body", "");
		String t = field(wire, "time", "");
		// A missing time means now; a non-numeric one throws NumberFormatException.
		m.time = t.equals("") ? System.currentTimeMillis() : Long.parseLong(t);
		m.type = field(wire, "type", "0");
		m.attachmentId = field(wire, "file", "");
		m.attachmentCode = field(wire, "attachid", "");
		m.attachmentChecksum = field(wire, "source", "");
		m.attachmentType = field(wire, "ext", "");
		m.attachmentSize = field(wire, "size", "");
		m.attachmentName = field(wire, "owner", "");
		m.extraInfo = field(wire, "info", "");
		m.extraData = field(wire, "data", "");
		m.profileXml = field(wire, "xml", "");
		m.status = field(wire, "status", "");
		// Derived from "file", never read from the wire.
		m.attachmentFlag = m.attachmentId.equals("") ? 0 : 1;
		m.readStatus = 1;
		return m;
	}

	private static String field(Hashtable wire, String key, String def) {
		String value = (String) wire.get(key);
		return value == null ? def : value;
	}

	/** Adds the record, or overwrites it when it was already stored. */
	public void save() throws RecordStoreException {
		byte[] data;
		try {
			data = toBytes();
		} catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
		// A recordId of 0 means unsaved. After the first save it holds the new id, so later saves
		// overwrite that record.
		recordId = saveRecord(STORE, recordId, data);
	}

	/** Removes the record; a store failure is only logged. */
	public void delete() {
		deleteRecord(STORE, recordId);
		recordId = 0;
	}

	/** Adds the record to the store when id is 0, otherwise overwrites it; returns its id. */
	static int saveRecord(String store, int id, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			if (id == 0)
				return rs.addRecord(data, 0, data.length);
			rs.setRecord(id, data, 0, data.length);
			return id;
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Removes the record from the store; a store failure is only logged. */
	static void deleteRecord(String store, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				rs.deleteRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order and types must match fromBytes exactly. Moving or adding a field makes existing
	 * records fail to read, and readAll then skips them.
	 */
	private byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(folder);
		writeString(out, type);
		out.writeInt(readStatus);
		out.writeLong(time);
		writeString(out, senderNumber);
		writeString(out, senderName);
		writeString(out, originator);
		writeString(out, subject);
		writeString(out, text);
		writeString(out, extraInfo);
		writeString(out, extraData);
		writeString(out, profileXml);
		writeString(out, status);
		out.writeInt(attachmentFlag);
		writeString(out, attachmentId);
		writeString(out, attachmentCode);
		writeString(out, attachmentChecksum);
		writeString(out, attachmentType);
		writeString(out, attachmentSize);
		writeString(out, attachmentName);
		out.close();
		return bytes.toByteArray();
	}

	private void fromBytes(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		folder = in.readInt();
		type = in.readUTF();
		readStatus = in.readInt();
		time = in.readLong();
		senderNumber = in.readUTF();
		senderName = in.readUTF();
		originator = in.readUTF();
		subject = in.readUTF();
		text = in.readUTF();
		extraInfo = in.readUTF();
		extraData = in.readUTF();
		profileXml = in.readUTF();
		status = in.readUTF();
		attachmentFlag = in.readInt();
		attachmentId = in.readUTF();
		attachmentCode = in.readUTF();
		attachmentChecksum = in.readUTF();
		attachmentType = in.readUTF();
		attachmentSize = in.readUTF();
		attachmentName = in.readUTF();
		in.close();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// writeUTF rejects null, and over 65535 encoded bytes it throws; save turns that into a
		// RecordStoreException.
		out.writeUTF(s == null ? "" : s);
	}

	public int getFolder() {
		return folder;
	}

	/** "6" is a smart message, "7" a friend request, anything else plain text. */
	public String getType() {
		return type;
	}

	public boolean isSmartMessage() {
		return "6".equals(type);
	}

	/** 1 when the message carries a file. */
	public int getAttachmentFlag() {
		return attachmentFlag;
	}

	/** 1 unread, 0 read. */
	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	/** The sender's number or short code without '+'; for a sent copy, the recipient. */
	public String getSenderNumber() {
		return senderNumber;
	}

	public String getSenderName() {
		return senderName;
	}

	/** The user behind a 1801 FriendCast. */
	public String getOriginator() {
		return originator;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSubject() {
		return subject;
	}

	public long getTime() {
		return time;
	}

	/** The time as "dd/MM/yyyy HH:mm". */
	public String getSentTime() {
		// Uses the device's default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "/" + twoDigits(c.get(Calendar.MONTH) + 1) + "/"
				+ c.get(Calendar.YEAR) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(c.get(Calendar.MINUTE));
	}

	/**
	 * 7 gives "07"; values of 10 and up are unchanged.
	 */
	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	public String getHeader() {
		// The name when one is set, else the number.
		String header = "From: " + (senderName.equals("") ? senderNumber : senderName) + "\nSent: " + getSentTime();
		if (!subject.equals("")) {
			header += "\nSubject: " + subject;
		}
		return header;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getExtraData() {
		return extraData;
	}

	public String getProfileXml() {
		return profileXml;
	}

	/** The attached file's name. */
	public String getAttachmentId() {
		return attachmentId;
	}

	/** The server attach id; "" or "0" means none. */
	public String getAttachmentCode() {
		return attachmentCode;
	}

	/** The file's source; the app name means a built-in picture. */
	public String getAttachmentChecksum() {
		return attachmentChecksum;
	}

	/** The file extension. */
	public String getAttachmentType() {
		return attachmentType;
	}

	/** The byte count as text. */
	public String getAttachmentSize() {
		return attachmentSize;
	}

	/** The file owner's phone number. */
	public String getAttachmentName() {
		return attachmentName;
	}

	/** The do-box status. */
	public void setStatus(String status) {
		this.status = status;
	}
}
