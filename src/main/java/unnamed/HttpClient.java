/*
 * Runs all server traffic for one account through a single worker thread that handles jobs one at
 * a time. Each public request builds a Hashtable job holding cmd, user and sid, and enqueue() adds
 * it, starting the worker if none is running. login() and fetchBytes() use call() to block until
 * the worker stores a reply in that job. process() posts the job, parses the reply lines and
 * applies ok replies through handleReply() and handleEvents(), which update MessmoApp.mainMenu,
 * the message store and the new-message indicator. The worker exits when its queue is empty and
 * connected is false.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import messmo.MessmoApp;

/**
 * Messaging client for one account. Every request is a job in a queue that one worker thread
 * posts to the poll URL (form-encoded cmd, user, sid); each reply line is a form-encoded record,
 * the first one the status and the rest events. While logged in the worker polls every 10 s
 * (60 s while idle) unless fetchMode is 1.
 */
public class HttpClient implements Runnable {

	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Space-padded so that " " + to + " " matches whole entries only; a sent copy to one of these
	 * goes to folder 3 instead of 2.
	 */
	private static final String SHORT_CODES = " 1100 1200 1300 1301 1303 1400 1500 1600 1700 1800 1801 1900 ";
	/**
	 * Fields of a send job copied into the stored Outbox record; all are present because
	 * sendAttachment sets each through put(), which never stores null.
	 */
	private static final String[] COPY_FIELDS = { "body", "file", "attachid", "source", "ext", "size", "owner", "info", "data" };

	public String title;
	public int countryCode;
	public String phoneNumber;
	public int sendMode;
	/**
	 * 1 while the worker is processing a poll, 0 otherwise.
	 */
	public int fetchState = 0;
	/**
	 * 0 enables timed polling; any other value makes the idle worker wait until notified, so polls
	 * then happen only through checkForText().
	 */
	public int fetchMode = 0;
	public String nickname;
	public String userName;
	public String lastRootPath;
	public String lastSavePath;
	public int maxSizeKb = 100;

	private String pollUrl;
	private String sessionId;
	/**
	 * The last value from a poll reply, sent back as since with the next poll and with logout.
	 */
	private String last = "0";
	private Vector queue = new Vector();
	private Thread worker;
	/**
	 * Set true only by an ok login reply; cleared by close() and by the third failed request in a
	 * row; the worker reads it under this object's lock.
	 */
	private boolean connected = false;
	/**
	 * Time in ms when the next automatic poll is due; set at login and after each poll.
	 */
	private long nextPoll;
	/**
	 * Counts consecutive IO failures of cmd jobs; any parsed reply resets it to 0.
	 */
	private int failures = 0;

	public HttpClient(ProfileRecord p) {
		userName = phoneNumber = p.getUsername();
		nickname = p.getNickname();
		MessmoApp.instance.countryCodes.detect(phoneNumber);
		countryCode = MessmoApp.instance.countryCodes.getCountryCode();
		pollUrl = p.getPollUrl();
		sessionId = p.getSessionId();
		// 0 when the platform reports a FileConnection API version, else 1.
		sendMode = (System.getProperty("microedition.io.file.FileConnection.version") != null) ? 0 : 1;
		title = MessmoApp.titlePrefix;
		lastRootPath = p.getLastRootPath();
		lastSavePath = p.getLastSavePath();
	}

	/** Logs in on the worker thread and waits for it; on ok polling starts. */
	public boolean login() throws IOException {
		// The worker sets connected from the reply, so a non-ok status returns false and an IO
		// error is rethrown here.
		Object reply = call(request("login"));
		if (reply instanceof IOException)
			throw (IOException) reply;
		return connected;
	}

	public void sendText(String to, String file, String body, String note, String keyword, int ref, String info, String data) {
		sendAttachment(to, file, "0", "", "", "", "0", body, note, keyword, phoneNumber, ref, info, data);
	}

	/** Queues cmd=send; on ok a copy marked read goes to the Outbox, or the Do box for short codes. */
	public void sendAttachment(String to, String fileName, String attachId, String checksumType, String source, String ext,
			String size, String body, String note, String keyword, String owner, int ref, String info, String data) {
		Hashtable job = request("send");
		put(job, "to", to);
		put(job, "file", fileName);
		put(job, "attachid", attachId);
		put(job, "checksum", checksumType);
		put(job, "source", source);
		put(job, "ext", ext);
		put(job, "size", size);
		put(job, "body", body);
		put(job, "note", note);
		put(job, "keyword", keyword);
		put(job, "owner", owner);
		put(job, "ref", Integer.toString(ref));
		put(job, "info", info);
		put(job, "data", data);
		enqueue(job);
	}

	public void forwardMessage(String to, String text) {
		sendText(to, "", text, "", "", 0, "", "");
	}

	public void requestFriendList() {
		enqueue(request("roster"));
	}

	public void sendFriendRequest(String number) {
		Hashtable job = request("addfriend");
		put(job, "to", number);
		enqueue(job);
	}

	public void acceptFriend(String number, int accept, String nick) {
		Hashtable job = request("accept");
		put(job, "to", number);
		put(job, "status", Integer.toString(accept));
		put(job, "nick", nick);
		enqueue(job);
	}

	public void removeBuddy(String number) {
		Hashtable job = request("remove");
		put(job, "to", number);
		enqueue(job);
	}

	/** One poll now, run by the worker thread. */
	public void checkForText() {
		enqueue(request("poll"));
	}

	/** Stops polling and sends cmd=logout with since=last (best effort). */
	public void close() {
		synchronized (this) {
			connected = false;
		}
		enqueue(request("logout"));
	}

	public String formatMessage(String s) {
		return s.replace('\r', ' ').replace('\n', ' ').trim();
	}

	/** GET on the worker thread; null on a non-200 status, an IO error or an empty body. */
	public byte[] fetchBytes(String url) {
		Hashtable job = new Hashtable();
		job.put("url", url);
		byte[] data = (byte[]) call(job);
		return (data.length == 0) ? null : data;
	}

	/** The worker: runs queued jobs in order and adds a poll when one is due. */
	public void run() {
		while (true) {
			Hashtable job;
			synchronized (this) {
				while (queue.isEmpty()) {
					// Clearing worker lets the next enqueue() start a fresh thread; this happens
					// after logout or a failed login leaves connected false.
					if (!connected) {
						worker = null;
						return;
					}
					// With fetchMode 0, a due poll is queued in place. Otherwise the worker waits
					// the remaining delay, and a notify from enqueue() ends the wait early.
					long delay = nextPoll - System.currentTimeMillis();
					if (fetchMode == 0 && delay <= 0) {
						queue.addElement(request("poll"));
					} else {
						try {
							wait(fetchMode == 0 ? delay : 0);
						} catch (InterruptedException e) {
						}
					}
				}
				job = (Hashtable) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			// process runs outside the lock, so enqueue() and call() on other threads are not
			// blocked during network IO.
			process(job);
		}
	}

	private synchronized void enqueue(Hashtable job) {
		queue.addElement(job);
		// Only one worker runs at a time; enqueue and the worker's exit both hold this lock, so a
		// job added as the worker leaves still gets a new thread.
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
		notify();
	}

	/** Queues the job and waits until the worker has put its "reply". */
	private Object call(Hashtable job) {
		// Holding the job's lock from before queuing until wait() means the worker's notify cannot
		// fire before this thread waits; the loop also absorbs spurious wakeups.
		synchronized (job) {
			enqueue(job);
			while (!job.containsKey("reply")) {
				try {
					job.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return job.get("reply");
	}

	private Hashtable request(String cmd) {
		Hashtable job = new Hashtable();
		put(job, "cmd", cmd);
		put(job, "user", userName);
		put(job, "sid", sessionId);
		return job;
	}

	private void process(Hashtable job) {
		Object result;
		if (job.containsKey("url")) {
			try {
				result = exchange((String) job.get("url"), null);
			} catch (IOException e) {
				// A failed GET replies with an empty array, which fetchBytes turns into null.
				result = new byte[0];
			}
		} else {
			String cmd = (String) job.get("cmd");
			if (cmd.equals("poll")) {
				fetchState = 1;
				// since is added on the worker, so each poll carries the last value from the reply
				// just before it, not from when it was queued.
				job.put("since", last);
			} else if (cmd.equals("logout")) {
				job.put("since", last); // acknowledges the last poll's events
			}
			try {
				StringBuffer sb = new StringBuffer();
				for (Enumeration e = job.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					// Every key of the job is sent, including since, as key=value pairs joined by
					// '&' in Hashtable order, each percent-encoded.
					sb.append(sb.length() == 0 ? "" : "&").append(encode(key)).append('=').append(encode((String) job.get(key)));
				}
				Vector lines = parse(exchange(pollUrl, sb.toString().getBytes("UTF-8")));
				failures = 0;
				// parse always yields at least one record, so element 0 exists even for an empty
				// body; its missing status reads as "" and skips handling.
				Hashtable status = (Hashtable) lines.elementAt(0);
				result = status;
				if (get(status, "status").equals("ok")) {
					handleReply(cmd, job, status);
					handleEvents(lines, cmd.equals("roster"));
				}
			} catch (IOException e) {
				result = e;
				MessmoApp.instance.log("HTTP " + cmd + " failed: " + e.getMessage());
				// Only failures while connected count; the third in a row drops the connection and
				// all pending jobs and asks the start menu to reconnect.
				if (connected && ++failures >= 3) {
					synchronized (this) {
						connected = false;
						queue.removeAllElements();
					}
					MessmoApp.startScreen.reconnect();
				}
			} catch (RuntimeException e) {
				// keeps the worker alive when a reply or a screen update goes wrong
				result = e;
				MessmoApp.instance.log("Reply to " + cmd + " failed: " + e);
			}
			if (cmd.equals("poll")) {
				// The next poll comes 60 s later when the idle timer reports idle, otherwise 10 s,
				// whether or not this poll succeeded.
				nextPoll = System.currentTimeMillis() + ((MessmoApp.idleTimer != null && MessmoApp.idleTimer.isIdle()) ? 60000 : 10000);
				fetchState = 0;
			}
		}
		synchronized (job) {
			// Wakes a waiting call(); jobs queued through enqueue() alone also get a reply that
			// nothing reads.
			job.put("reply", result);
			job.notify();
		}
	}

	private void handleReply(String cmd, Hashtable job, Hashtable status) {
		if (cmd.equals("login")) {
			phoneNumber = get(status, "number");
			// cc is parsed only when present, so a reply without it keeps the code detected from
			// the username.
			if (get(status, "cc").length() > 0)
				countryCode = Integer.parseInt(get(status, "cc"));
			nickname = get(status, "nick");
			title = MessmoApp.titlePrefix + " +" + phoneNumber;
			nextPoll = System.currentTimeMillis() + 10000;
			connected = true;
		} else if (cmd.equals("poll")) {
			last = get(status, "last");
		} else if (cmd.equals("send")) {
			String to = get(job, "to");
			// An address like name@host is stored under the part before '@'.
			if (to.indexOf('@') >= 0)
				to = to.substring(0, to.indexOf('@'));
			Hashtable wire = new Hashtable();
			for (int i = 0; i < COPY_FIELDS.length; i++)
				wire.put(COPY_FIELDS[i], job.get(COPY_FIELDS[i]));
			wire.put("from", to);
			wire.put("time", Long.toString(System.currentTimeMillis()));
			// A recipient of "1200" is found in SHORT_CODES and goes to folder 3, any other to
			// folder 2; time is the device clock in ms.
			store((SHORT_CODES.indexOf(" " + to + " ") >= 0) ? 3 : 2, wire, false);
		} else if (cmd.equals("roster")) {
			MessmoApp.mainMenu.addFriend("", 1, "");
			MessmoApp.mainMenu.clearFriends();
		}
	}

	/** Handles the ev= records of a reply: messages, friends, presence, removals, nicknames and reports. */
	private void handleEvents(Vector lines, boolean friendsChanged) {
		MainMenu menu = MessmoApp.mainMenu;
		for (int i = 1; i < lines.size(); i++) {
				Hashtable e = (Hashtable) lines.elementAt(i);
				String ev = get(e, "ev");
				if (ev.equals("msg")) {
					// A type 7 message is stored only when hasNoRequestFrom is true for its
					// sender; an empty box value stores it in folder 1.
					if (!get(e, "type").equals("7") || menu.hasNoRequestFrom(get(e, "from"))) {
						String box = get(e, "box");
						store(box.equals("") ? 1 : Integer.parseInt(box), e, true);
					}
				} else if (ev.equals("friend")) {
					String number = get(e, "number");
					// Any existing entry is removed first, so a friend event replaces it rather
					// than adding a duplicate.
					if (menu.isFriend(number))
						menu.removeFriend(number);
					menu.addFriend(number, Integer.parseInt(get(e, "status")), get(e, "nick"));
					friendsChanged = true;
				} else if (ev.equals("presence")) {
					menu.updateFriendStatus(get(e, "from"), get(e, "show"));
				} else if (ev.equals("removed")) {
					menu.removeFriend(get(e, "number"));
				} else if (ev.equals("nick")) {
					menu.updateFriendName(get(e, "number"), get(e, "nick"));
				} else if (ev.equals("report")) {
					menu.updateMessage(get(e, "number"), get(e, "status"), get(e, "context"));
				}
			}
		// Refreshes once after the loop, for a roster reply or when any friend event arrived.
		if (friendsChanged)
			menu.refreshFriendList();
	}

	/** Saves a message; an incoming one counts as new, a sent copy is marked read. */
	private void store(int folder, Hashtable wire, boolean incoming) {
		try {
			Message m = Message.create(folder, wire);
			// A sent copy is marked read with status 0; only incoming messages raise the
			// new-message count and update the inbox counter.
			if (!incoming)
				m.setReadStatus(0);
			m.save();
			if (incoming) {
				MessmoApp.newMessageIndicator.setCount(MessmoApp.newMessageIndicator.getCount() + 1);
				MessmoApp.mainMenu.updateInboxCount();
			}
		} catch (RecordStoreFullException e) {
			MessmoApp.inbox.showLowMemoryWarning();
		} catch (RecordStoreException e) {
			MessmoApp.instance.log("Store failed: " + e);
		}
	}

	/** GET when body is null, else a form POST; the reply body, or IOException unless 200. */
	private static byte[] exchange(String url, byte[] body) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			// A body switches the request to a form POST; without one the connection stays a GET.
			if (body != null) {
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			in = c.openInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			return buf.toByteArray();
		} finally {
			if (in != null)
				in.close();
			c.close();
		}
	}

	/** One Hashtable per line of form-encoded key=value pairs. */
	private static Vector parse(byte[] data) throws IOException {
		Vector lines = new Vector();
		Hashtable record = new Hashtable();
		int start = 0;
		for (int i = 0; i <= data.length; i++) {
			// Both '&' and '\n' end a pair, but only '\n' or the end of data ends a record. So
			// "status=ok&last=5\nev=msg" gives two records, and a trailing newline adds a final
			// empty one.
			if (i == data.length || data[i] == '\n' || data[i] == '&') {
				int eq = start;
				while (eq < i && data[eq] != '=')
					eq++;
				// A piece without '=' or with an empty key is skipped; an empty value is kept.
				if (eq > start && eq < i)
					record.put(ResponseParser.decode(data, start, eq), ResponseParser.decode(data, eq + 1, i));
				start = i + 1;
				if (i == data.length || data[i] == '\n') {
					lines.addElement(record);
					record = new Hashtable();
				}
			}
		}
		return lines;
	}

	static String encode(String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			// Letters, digits and -_.~ pass through, and every other UTF-8 byte becomes %XX in
			// upper case, so "a b" becomes "a%20b" and "é" becomes "%C3%A9".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
				sb.append((char) c);
			else
				sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
		}
		return sb.toString();
	}

	private static void put(Hashtable h, String key, String value) {
		// Null becomes "" because Hashtable rejects null values.
		h.put(key, (value == null) ? "" : value);
	}

	private static String get(Hashtable h, String key) {
		Object v = h.get(key);
		return (v == null) ? "" : (String) v;
	}
}
