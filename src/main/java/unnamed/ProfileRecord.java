/*
 * Converts the account settings to bytes and back. toBytes writes eleven strings with writeUTF and
 * then six ints, and fromBytes reads them in that same order. recordId is not part of the bytes,
 * so callers choose the record and keep its id apart. Fields that a short record lacks keep the
 * values they held before fromBytes ran.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The account settings, kept as record 1 of the record store "jabberRecords". Callers read and
 * write the record; this class only converts it to and from bytes.
 */
public class ProfileRecord {

	/**
	 * Not serialized; 1 is the record that callers read and write.
	 */
	private int recordId = 1;
	private String username = "";
	private String server = "";
	private String pollUrl = "";
	private String sessionId = "";
	private String sessionKey = "";
	private String savedSecret = "";
	private String pin = "";
	private String email = "";
	private String nickname = "";
	private String lastRootPath = "";
	private String lastSavePath = "";
	/**
	 * These defaults survive in a fresh object and in any record too short to hold them: mode 1,
	 * activationState 0, active 0, firstRun 1, alertRing 0, verifyFlag 0.
	 */
	private int mode = 1;
	private int activationState = 0;
	private int active = 0;
	private int firstRun = 1;
	private int alertRing = 0;
	private int verifyFlag = 0;

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The order here must match fromBytes field for field. A new field belongs at the end, so
		// that records written before it still read back, with the new field left at its default.
		writeString(out, username);
		writeString(out, server);
		writeString(out, pollUrl);
		writeString(out, sessionId);
		writeString(out, sessionKey);
		writeString(out, savedSecret);
		writeString(out, pin);
		writeString(out, email);
		writeString(out, nickname);
		writeString(out, lastRootPath);
		writeString(out, lastSavePath);
		out.writeInt(mode);
		out.writeInt(activationState);
		out.writeInt(active);
		out.writeInt(firstRun);
		out.writeInt(alertRing);
		out.writeInt(verifyFlag);
		out.close();
		return bytes.toByteArray();
	}

	/** Reads the fields in order; fields missing at the end keep their defaults. */
	public void fromBytes(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Fields are assigned as they are read. With a record of only the eleven strings, the
		// strings are set and then readInt hits the end, so all six ints keep their prior values.
		try {
			username = in.readUTF();
			server = in.readUTF();
			pollUrl = in.readUTF();
			sessionId = in.readUTF();
			sessionKey = in.readUTF();
			savedSecret = in.readUTF();
			pin = in.readUTF();
			email = in.readUTF();
			nickname = in.readUTF();
			lastRootPath = in.readUTF();
			lastSavePath = in.readUTF();
			mode = in.readInt();
			activationState = in.readInt();
			active = in.readInt();
			firstRun = in.readInt();
			alertRing = in.readInt();
			verifyFlag = in.readInt();
		} catch (EOFException e) {
		}
		in.close();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// null is written as "", so a null field reads back as "" rather than null.
		out.writeUTF(s == null ? "" : s);
	}

	/**
	 * The id to pass to the record store; fromBytes never changes it.
	 */
	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	/** 1 once activated. */
	public int getActivationState() {
		// The Navigator shown writes the profile only at record 1 and ignores this id.
		return activationState;
	}

	public void setActivationState(int activationState) {
		this.activationState = activationState;
	}

	/** The server token; "" means not registered. */
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** The serial key. */
	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/** The secret of a pending verification. */
	public String getSavedSecret() {
		return savedSecret;
	}

	public void setSavedSecret(String savedSecret) {
		this.savedSecret = savedSecret;
	}

	/** 1 means the next activation verifies. */
	public int getVerifyFlag() {
		return verifyFlag;
	}

	public void setVerifyFlag(int verifyFlag) {
		this.verifyFlag = verifyFlag;
	}

	/** 1 shows "Get Started". */
	public int getFirstRun() {
		return firstRun;
	}

	public void setFirstRun(int firstRun) {
		this.firstRun = firstRun;
	}

	/** 1 is SMS activation. */
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** host[:port] */
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/** The own number. */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPollUrl() {
		return pollUrl;
	}

	public void setPollUrl(String pollUrl) {
		this.pollUrl = pollUrl;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** 1 rings while the app is off. */
	public int getAlertRing() {
		return alertRing;
	}

	public void setAlertRing(int alertRing) {
		this.alertRing = alertRing;
	}

	public String getLastRootPath() {
		return lastRootPath;
	}

	public void setLastRootPath(String lastRootPath) {
		this.lastRootPath = lastRootPath;
	}

	public String getLastSavePath() {
		return lastSavePath;
	}

	public void setLastSavePath(String lastSavePath) {
		this.lastSavePath = lastSavePath;
	}
}
