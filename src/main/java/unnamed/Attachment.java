package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The upload state of one file sent in chunks, kept as one record of the record store
 * "fileuploads". The upload is done when the sent bytes equal the size.
 */
public class Attachment {

	private static final String STORE = "fileuploads";

	/**
	 * 0 marks a record not yet in the store.
	 */
	private int recordIndex = 0;
	private String filePath = "";
	private int size;
	private int sentBytes;
	private int checksum;
	private String mediaType = "";
	private String fileExt = "";
	private String checksumType = "";
	private int attachId;

	/** Returns every upload record in the order they were added. */
	public static Vector loadAll() throws RecordStoreException {
		Vector records = new Vector();
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		try {
			int nextId = rs.getNextRecordID();
			// Record ids start at 1. Deleted ids throw InvalidRecordIDException and unreadable
			// records throw IOException; both are skipped.
			for (int id = 1; id < nextId; id++) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
					Attachment a = new Attachment();
					// The read order must match the write order in save().
					a.filePath = in.readUTF();
					a.size = in.readInt();
					a.sentBytes = in.readInt();
					a.checksum = in.readInt();
					a.mediaType = in.readUTF();
					a.fileExt = in.readUTF();
					a.checksumType = in.readUTF();
					a.attachId = in.readInt();
					// Kept so a later save() overwrites this record instead of adding one.
					a.recordIndex = id;
					records.addElement(a);
				} catch (InvalidRecordIDException e) {
				} catch (IOException e) {
				}
			}
		} finally {
			rs.closeRecordStore();
		}
		return records;
	}

	/** Adds the record when its index is 0, otherwise overwrites it. */
	public void save() throws RecordStoreException {
		byte[] data;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF throws on null, so null strings are stored as "".
			out.writeUTF(filePath == null ? "" : filePath);
			out.writeInt(size);
			out.writeInt(sentBytes);
			out.writeInt(checksum);
			out.writeUTF(mediaType == null ? "" : mediaType);
			out.writeUTF(fileExt == null ? "" : fileExt);
			out.writeUTF(checksumType == null ? "" : checksumType);
			out.writeInt(attachId);
			out.close();
			data = bytes.toByteArray();
		} catch (IOException e) {
			// Rethrown so callers handle a single exception type.
			throw new RecordStoreException(e.getMessage());
		}
		// The returned id is kept, so the next save() targets the same record.
		recordIndex = Message.saveRecord(STORE, recordIndex, data);
	}

	/** Removes the record; a store failure is only logged. */
	public void delete() {
		Message.deleteRecord(STORE, recordIndex);
		// Reset so a later save() adds a new record rather than reuse the deleted id.
		recordIndex = 0;
	}

	/** The file URL. */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSentBytes() {
		return sentBytes;
	}

	public void setSentBytes(int sentBytes) {
		this.sentBytes = sentBytes;
	}

	/** The server attach id. */
	public int getAttachId() {
		return attachId;
	}

	public void setAttachId(int attachId) {
		this.attachId = attachId;
	}

	/** The random upload id posted with every chunk. */
	public int getChecksum() {
		return checksum;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	/** "Audio", "Image" or "". */
	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public void setChecksumType(String checksumType) {
		this.checksumType = checksumType;
	}

	/** The record id; 0 for a record not yet stored. */
	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}
}
