package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The download cache: each record of the record store "filestore" holds one downloaded file
 * under its attach id.
 */
public class FileStore {

	private static final String STORE = "filestore";

	/**
	 * Stays "" until lookup finds a record or setName is called.
	 */
	private String name = "";
	private byte[] data;

	/**
	 * Finds the newest record with this name. Mode 0 loads its bytes, mode 1 deletes it.
	 * Returns false when there is no such record.
	 */
	public boolean lookup(String attachId, int mode) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		try {
			// Scans from the highest id down, so the newest record with the name wins.
			for (int id = rs.getNextRecordID() - 1; id > 0; id--) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
					// Only the name is read before comparing; the length and bytes follow in
					// save() order.
					if (in.readUTF().equals(attachId)) {
						if (mode == 0) {
							name = attachId;
							data = new byte[in.readInt()];
							in.readFully(data);
						} else {
							// Any mode other than 0 deletes, not only 1.
							rs.deleteRecord(id);
						}
						return true;
					}
				} catch (InvalidRecordIDException e) {
				} catch (IOException e) {
				}
			}
			return false;
		} finally {
			rs.closeRecordStore();
		}
	}

	public byte[] getBytes() {
		return data;
	}

	/** Deletes the oldest records until size more bytes fit within maxBytes. */
	public void reserve(int maxBytes, int size) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		try {
			int nextId = rs.getNextRecordID();
			int used = 0;
			for (int id = 1; id < nextId; id++) {
				try {
					used += rs.getRecordSize(id);
				} catch (InvalidRecordIDException e) {
				}
			}
			// Deletes the lowest ids first until used + size <= maxBytes. With maxBytes 10000,
			// 9000 used and size 3000, records go until at most 7000 remain. If size alone exceeds
			// maxBytes, every record is deleted.
			for (int id = 1; id < nextId && used + size > maxBytes; id++) {
				try {
					// For a missing id getRecordSize throws before used changes, so the total
					// stays right.
					used -= rs.getRecordSize(id);
					rs.deleteRecord(id);
				} catch (InvalidRecordIDException e) {
				}
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void write(byte[] data) {
		this.data = data;
	}

	/** Adds the file as a new record. */
	public void save() throws RecordStoreException {
		byte[] record;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name == null ? "" : name);
			// write() must be called first, since data.length is read here.
			out.writeInt(data.length);
			out.write(data);
			out.close();
			record = bytes.toByteArray();
		} catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		try {
			// Always adds a record. An older record with the same name stays, and lookup prefers
			// the newer one.
			rs.addRecord(record, 0, record.length);
		} finally {
			rs.closeRecordStore();
		}
	}
}
