// Stands in for the app's server (sms-gateway.example): activation, messaging (/http-poll/) and uploads.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server: plain HTTP on 127.0.0.1, all state in memory,
 * uploaded files under a files directory. Every request is logged as one line on stdout.
 */
public class StandInServer implements HttpHandler {

    static final String KEYWORD = "MESSMO";
    static final int MAX_ATTACH = 10000;
    static final long OFFLINE_AFTER_MS = 90000;
    static final String[] CODES = {"1100", "1200", "1301", "1303", "1400", "1500", "1600", "1700", "1800", "1900"};
    static final String HELP_TEXT = "messmo help: TXT 1300 'Options <pin> <email> <Y|N> <nickname>' (XXX for none) to change your settings."
            + " TXT 1801 to send a FriendCast to all your friends. Add friends from the Friends menu.";

    static class Key {
        String number = "";
        Map<String, String> params = new LinkedHashMap<String, String>();
        boolean failed;
    }

    static class Account {
        String sid = "", key = "", cc = "", nick = "", pin = "", email = "", pendingSecret = "";
        int ring;
        boolean online;
        long lastSeen;
    }

    static class Attach {
        String owner = "", to = "", name = "";
        File file;
    }

    static class Event {
        final long id;
        final String line;

        Event(long id, String line) {
            this.id = id;
            this.line = line;
        }
    }

    /** One request: decoded parameters, plus a note for the log line. */
    static class Request {
        String method, path, summary;
        Map<String, String> params;
        byte[] body;
        String note = "";
    }

    static class Reply {
        int code = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] bytes;

        Reply(String text) {
            bytes = text.getBytes(StandardCharsets.UTF_8);
        }

        Reply(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    final String smsIn;
    final boolean verifyManual;
    int failChunk;
    final File filesDir;
    final SecureRandom random = new SecureRandom();

    final Map<String, Key> keys = new LinkedHashMap<String, Key>();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Map<String, String>> roster = new LinkedHashMap<String, Map<String, String>>();
    final Map<String, List<Event>> queues = new LinkedHashMap<String, List<Event>>();
    final Map<Integer, Attach> attach = new TreeMap<Integer, Attach>();
    final Map<String, TreeMap<Integer, byte[]>> chunks = new LinkedHashMap<String, TreeMap<Integer, byte[]>>();
    long lastEventId;
    int attachCounter;

    StandInServer(String smsIn, boolean verifyManual, int failChunk, File filesDir) {
        this.smsIn = smsIn;
        this.verifyManual = verifyManual;
        this.failChunk = failChunk;
        this.filesDir = filesDir;
        filesDir.mkdirs();
        // ids continue after the folders a previous run left, so no old file is overwritten
        String[] old = filesDir.list();
        for (int i = 0; old != null && i < old.length; i++) {
            if (old[i].matches("[0-9]{1,9}")) {
                attachCounter = Math.max(attachCounter, Integer.parseInt(old[i]));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String smsIn = "15550100123";
        boolean verifyManual = false;
        int failChunk = -1;
        String files = "files";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--sms-in")) {
                smsIn = args[++i];
            } else if (args[i].equals("--verify-manual")) {
                verifyManual = true;
            } else if (args[i].equals("--fail-chunk")) {
                failChunk = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--files")) {
                files = args[++i];
            } else {
                System.err.println("usage: StandInServer [--port N] [--sms-in NUMBER] [--verify-manual] [--fail-chunk N] [--files DIR]");
                System.exit(2);
            }
        }
        StandInServer handler = new StandInServer(smsIn, verifyManual, failChunk, new File(files));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + port + ", sms-in " + smsIn + ", files " + handler.filesDir.getAbsolutePath()
                + (verifyManual ? ", verify-manual" : "") + (failChunk >= 0 ? ", fail-chunk " + failChunk : ""));
    }

    // ---- HTTP plumbing ----

    public void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        String query = ex.getRequestURI().getRawQuery();
        r.body = readAll(ex.getRequestBody());
        boolean rawForm = r.path.equals("/upload/email.php") || r.path.equals("/upload/createFile1.php");
        if (r.body.length > 0) {
            String text = new String(r.body, StandardCharsets.UTF_8);
            r.params = parseForm(text, true);
            r.summary = rawForm ? summarizeUpload(r.params) : text;
        } else {
            r.params = parseForm(query == null ? "" : query, true);
            r.summary = query == null ? "" : query;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        Reply reply;
        try {
            synchronized (this) {
                reply = route(r, host == null ? "127.0.0.1" : host);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", ("error " + e).getBytes(StandardCharsets.UTF_8));
        }
        String shown = reply.type.startsWith("text/") ? new String(reply.bytes, StandardCharsets.UTF_8) : reply.bytes.length + " bytes";
        log(r.method + " " + r.path + " " + shorten(r.summary, 300) + " -> " + reply.code + " " + shorten(shown, 200)
                + (r.note.equals("") ? "" : " [" + r.note + "]"));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.bytes);
        out.close();
    }

    Reply route(Request r, String host) {
        Map<String, String> p = r.params;
        String path = r.path;
        if (path.equals("/http-poll/") || path.equals("/http-poll")) {
            return new Reply(poll(r));
        } else if (path.equals("/sms/newRequestkey1.php")) {
            return new Reply(requestKey(p));
        } else if (path.equals("/sms/getActivateInNumber.php")) {
            return new Reply(smsIn);
        } else if (path.equals("/sms/inbound.php")) {
            return new Reply(inbound(r));
        } else if (path.equals("/sms/requestnumber.php")) {
            Key k = keys.get(get(p, "serialkey"));
            return new Reply(k == null || k.number.equals("") ? "0" : k.number);
        } else if (path.equals("/sms/smsFailed.php")) {
            Key k = keys.get(get(p, "serialkey"));
            if (k != null) {
                k.failed = true;
            }
            return new Reply("OK");
        } else if (path.equals("/sms/activate.php") || path.equals("/sms/verify.php")) {
            return new Reply(activate(r, host, path.equals("/sms/verify.php")));
        } else if (path.equals("/sms/getSettings.php")) {
            Account a = session(get(p, "username"), get(p, "sessionid"));
            if (a == null) {
                return new Reply("status=error&message=" + enc("Invalid session"));
            }
            return new Reply("pin=" + enc(a.pin) + "\nnickname=" + enc(a.nick) + "\nemail=" + enc(a.email) + "\nring=" + a.ring);
        } else if (path.equals("/upload/getNewFileAttachID.php") || path.equals("/upload/getFileAttachID.php")) {
            if (attach.size() >= MAX_ATTACH) {
                return new Reply("-1");
            }
            Attach a = new Attach();
            a.to = digits(get(p, "to"));
            attach.put(++attachCounter, a);
            return new Reply(Integer.toString(attachCounter));
        } else if (path.equals("/upload/email.php")) {
            return storeChunk(r);
        } else if (path.equals("/upload/createFile1.php")) {
            return new Reply(createFile(r));
        } else if (path.equals("/upload/chekFileExists.php")) {
            return new Reply(file(get(p, "attachid")) != null ? "true" : "false");
        } else if (path.equals("/upload/deleteFile.php")) {
            return new Reply(deleteFile(digits(get(p, "phoneno")), get(p, "filename")) ? "true" : "false");
        } else if (path.equals("/upload/getFile1.php")) {
            return fileReply(file(get(p, "attachid")));
        } else if (path.equals("/upload/getFilePath.php")) {
            File f = file(get(p, "attachid"));
            if (f == null) {
                return notFound();
            }
            return new Reply("files/" + f.getParentFile().getName() + "/" + enc(f.getName()));
        } else if (path.startsWith("/upload/files/")) {
            String[] parts = path.substring("/upload/files/".length()).split("/");
            if (parts.length != 2 || !parts[0].matches("[0-9]+")) {
                return notFound();
            }
            File f = new File(new File(filesDir, parts[0]), new File(dec(parts[1])).getName());
            return fileReply(f.isFile() ? f : null);
        } else if (path.equals("/admin/state")) {
            return new Reply(dumpState());
        } else if (path.equals("/admin/push") && r.method.equals("POST")) {
            String to = digits(get(p, "to"));
            if (to.equals("")) {
                return new Reply(400, "text/plain", "missing to".getBytes(StandardCharsets.UTF_8));
            }
            Map<String, String> ev = fields("ev", "msg");
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().equals("to")) {
                    ev.put(e.getKey(), e.getValue());
                }
            }
            if (!ev.containsKey("time")) {
                ev.put("time", Long.toString(System.currentTimeMillis()));
            }
            queue(to, ev);
            return new Reply("OK");
        }
        return notFound();
    }

    // ---- activation ----

    String requestKey(Map<String, String> p) {
        String serial = get(p, "serialkey");
        Key k = keys.get(serial);
        if (!("1".equals(p.get("updateStatus")) && k != null)) {
            serial = newKey();
            k = keys.get(serial);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("serialkey") && !e.getKey().equals("updateStatus")) {
                k.params.put(e.getKey(), e.getValue());
            }
        }
        return serial;
    }

    String newKey() {
        String key;
        do {
            key = Integer.toString(1 + random.nextInt(9)) + String.format("%09d", random.nextInt(1000000000));
        } while (keys.containsKey(key));
        keys.put(key, new Key());
        return key;
    }

    String inbound(Request r) {
        String[] words = get(r.params, "text").trim().split("\\s+");
        Key k = words.length == 2 && words[0].equalsIgnoreCase(KEYWORD) ? keys.get(words[1]) : null;
        if (k != null) {
            k.number = digits(get(r.params, "from"));
            r.note = "key " + words[1] + " linked to " + k.number;
        } else {
            r.note = "SMS not an activation, only logged";
        }
        return "OK";
    }

    String activate(Request r, String host, boolean verify) {
        Map<String, String> p = r.params;
        String number = digits(get(p, "number"));
        String key = get(p, "key");
        if (number.length() < 4 || !md5Hex(number.substring(number.length() - 4)).equalsIgnoreCase(get(p, "suffix"))) {
            return "status=error&message=" + enc("Activation failed: the number check does not match.");
        }
        Account a = accounts.get(number);
        if (verify) {
            if (a == null || a.pendingSecret.equals("") || !a.pendingSecret.equals(get(p, "secret"))) {
                return "status=error&message=" + enc("Verification failed. Please select Get Started again.");
            }
        } else {
            Key k = keys.get(key);
            boolean linked = k != null && k.number.equals(number);
            if (!linked && verifyManual) {
                if (a == null) {
                    a = new Account();
                    accounts.put(number, a);
                }
                if (k == null) {
                    key = newKey();
                }
                a.pendingSecret = Integer.toString(100000 + random.nextInt(900000));
                r.note = "pending secret " + a.pendingSecret + " for " + number;
                return "status=verify&secret=" + a.pendingSecret + "&key=" + enc(key)
                        + "&message=" + enc("Please select Ok to confirm +" + number + " and finish activation.");
            }
        }
        if (!keys.containsKey(key)) {
            key = newKey();
        }
        keys.get(key).number = number;
        if (a == null) {
            a = new Account();
            accounts.put(number, a);
        }
        a.sid = hex(16);
        a.key = key;
        a.cc = get(p, "cc");
        a.pendingSecret = "";
        r.note = "account " + number + " activated";
        return "status=ok&username=" + number + "&server=" + enc(host) + "&sessionid=" + a.sid + "&key=" + enc(key)
                + "&number=" + number + "&cc=" + enc(a.cc);
    }

    // ---- messaging: POST /http-poll/ ----

    String poll(Request r) {
        Map<String, String> p = r.params;
        String cmd = get(p, "cmd");
        String me = digits(get(p, "user"));
        long now = System.currentTimeMillis();
        sweep(now);
        Account a = session(me, get(p, "sid"));
        if (a == null) {
            return "status=error&message=" + enc("Invalid session, please activate again");
        }
        StringBuilder out = new StringBuilder();
        if (cmd.equals("login")) {
            a.online = true;
            a.lastSeen = now;
            tellFriends(me, fields("ev", "presence", "from", me, "show", "available"));
            out.append("status=ok&number=").append(me).append("&cc=").append(enc(a.cc)).append("&nick=").append(enc(a.nick)).append("&poll=10");
        } else if (cmd.equals("poll")) {
            a.lastSeen = now;
            if (!a.online) {
                // polling again after being timed out: back online
                a.online = true;
                tellFriends(me, fields("ev", "presence", "from", me, "show", "available"));
            }
            long since = toLong(get(p, "since"));
            List<Event> q = queue(me);
            long last = since;
            StringBuilder events = new StringBuilder();
            for (Iterator<Event> it = q.iterator(); it.hasNext();) {
                Event e = it.next();
                if (e.id <= since) {
                    it.remove();
                } else {
                    last = Math.max(last, e.id);
                    events.append('\n').append(e.line);
                }
            }
            out.append("status=ok&last=").append(last).append(events);
        } else if (cmd.equals("send")) {
            String to = digits(cut(get(p, "to")));
            if (to.equals("")) {
                return "status=error&message=" + enc("Invalid number");
            }
            long id = send(me, a, to, p, now);
            r.note = "routed to " + to;
            out.append("status=ok&id=").append(id);
        } else if (cmd.equals("roster")) {
            out.append("status=ok");
            for (Map.Entry<String, String> e : roster(me).entrySet()) {
                out.append('\n').append(line(friendEvent(e.getKey(), e.getValue(), null)));
            }
        } else if (cmd.equals("addfriend")) {
            String to = digits(cut(get(p, "to")));
            if (to.equals("")) {
                return "status=error&message=" + enc("Invalid number");
            }
            roster(me).put(to, "SENT");
            roster(to).put(me, "RECEIVED");
            queue(to, fields("ev", "msg", "type", "7", "from", me, "name", a.nick, "time", Long.toString(now),
                    "body", a.nick.equals("") ? me : a.nick));
            queue(to, fields("ev", "friend", "number", me, "status", "3", "nick", a.nick));
            out.append("status=ok\n").append(line(friendEvent(to, "SENT", null)));
        } else if (cmd.equals("accept")) {
            String to = digits(cut(get(p, "to")));
            if (to.equals("")) {
                return "status=error&message=" + enc("Invalid number");
            }
            if (get(p, "status").equals("1")) {
                roster(me).put(to, "FRIEND");
                roster(to).put(me, "FRIEND");
                queue(to, friendEvent(me, "FRIEND", null));
                out.append("status=ok\n").append(line(friendEvent(to, "FRIEND", get(p, "nick"))));
            } else {
                roster(me).remove(to);
                roster(to).remove(me);
                queue(to, fields("ev", "removed", "number", me));
                out.append("status=ok\n").append(line(fields("ev", "removed", "number", to)));
            }
        } else if (cmd.equals("remove")) {
            String to = digits(cut(get(p, "to")));
            roster(me).remove(to);
            roster(to).remove(me);
            queue(to, fields("ev", "removed", "number", me));
            out.append("status=ok");
        } else if (cmd.equals("logout")) {
            long since = toLong(get(p, "since"));
            queue(me).removeIf(e -> e.id <= since); // what the session's last poll delivered
            goOffline(me, a);
            out.append("status=ok");
        } else {
            return "status=error&message=" + enc("Unknown command " + cmd);
        }
        return out.toString();
    }

    long send(String me, Account a, String to, Map<String, String> p, long now) {
        String body = get(p, "body");
        String time = Long.toString(now);
        if (to.equals("1300")) {
            String[] w = body.trim().split("\\s+", 5);
            if (w.length == 5 && w[0].equalsIgnoreCase("Options")) {
                a.pin = xxx(w[1]);
                a.email = xxx(w[2]);
                a.ring = w[3].equalsIgnoreCase("Y") ? 1 : 0;
                a.nick = xxx(w[4]);
                tellFriends(me, fields("ev", "nick", "number", me, "nick", a.nick));
                return queue(me, fields("ev", "msg", "from", "1300", "time", time, "body", "Options saved"));
            }
            return queue(me, fields("ev", "msg", "from", "1300", "time", time, "body", HELP_TEXT));
        } else if (to.equals("1801")) {
            long id = nextId();
            for (Map.Entry<String, String> e : roster(me).entrySet()) {
                if (e.getValue().equals("FRIEND")) {
                    queue(e.getKey(), fields("ev", "msg", "from", "1801", "user", me, "name", a.nick, "time", time, "body", body));
                }
            }
            return id;
        }
        for (int i = 0; i < CODES.length; i++) {
            if (to.equals(CODES[i])) {
                String first = body.trim().split("\\s+")[0];
                long id = queue(me, fields("ev", "msg", "from", to, "time", time, "body", ("OK " + first).trim()));
                queue(me, fields("ev", "report", "number", to, "context", body, "status", "Done"));
                return id;
            }
        }
        Map<String, String> ev = fields("ev", "msg", "from", me, "name", a.nick, "time", time, "body", body);
        String[] copied = {"file", "attachid", "source", "ext", "size", "owner", "info", "data"};
        for (int i = 0; i < copied.length; i++) {
            if (!get(p, copied[i]).equals("")) {
                ev.put(copied[i], p.get(copied[i]));
            }
        }
        return queue(to, ev);
    }

    /** Roster entry as an ev=friend record: FRIEND is 0 online / 1 offline, SENT 2, RECEIVED 3. */
    Map<String, String> friendEvent(String number, String relation, String fallbackNick) {
        Account other = accounts.get(number);
        String status = relation.equals("SENT") ? "2" : relation.equals("RECEIVED") ? "3"
                : other != null && other.online ? "0" : "1";
        String nick = other != null && !other.nick.equals("") ? other.nick : fallbackNick == null ? "" : fallbackNick;
        return fields("ev", "friend", "number", number, "status", status, "nick", nick);
    }

    void sweep(long now) {
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            Account a = e.getValue();
            if (a.online && now - a.lastSeen > OFFLINE_AFTER_MS) {
                log("timeout: " + e.getKey() + " silent for " + (now - a.lastSeen) / 1000 + " s, now offline");
                goOffline(e.getKey(), a);
            }
        }
    }

    void goOffline(String number, Account a) {
        a.online = false;
        tellFriends(number, fields("ev", "presence", "from", number, "show", "unavailable"));
    }

    void tellFriends(String number, Map<String, String> ev) {
        for (Map.Entry<String, String> e : roster(number).entrySet()) {
            if (e.getValue().equals("FRIEND")) {
                queue(e.getKey(), ev);
            }
        }
    }

    Account session(String user, String sid) {
        Account a = accounts.get(digits(user));
        return a != null && !a.sid.equals("") && a.sid.equals(sid) ? a : null;
    }

    Map<String, String> roster(String number) {
        Map<String, String> m = roster.get(number);
        if (m == null) {
            m = new LinkedHashMap<String, String>();
            roster.put(number, m);
        }
        return m;
    }

    List<Event> queue(String number) {
        List<Event> q = queues.get(number);
        if (q == null) {
            q = new ArrayList<Event>();
            queues.put(number, q);
        }
        return q;
    }

    long queue(String number, Map<String, String> ev) {
        long id = nextId();
        queue(number).add(new Event(id, line(ev)));
        return id;
    }

    long nextId() {
        return ++lastEventId;
    }

    // ---- uploads ----

    Reply storeChunk(Request r) {
        Map<String, String> p = r.params;
        int postcnt = (int) toLong(get(p, "postcnt"));
        if (postcnt == failChunk) {
            failChunk = -1;
            r.note = "fail-chunk: refused once";
            return new Reply(500, "text/plain", "chunk refused (fail-chunk)".getBytes(StandardCharsets.UTF_8));
        }
        byte[] data = Base64.getMimeDecoder().decode(get(p, "msg"));
        String id = digits(get(p, "phoneno")) + "/" + get(p, "uploadid");
        TreeMap<Integer, byte[]> parts = chunks.get(id);
        if (parts == null) {
            parts = new TreeMap<Integer, byte[]>();
            chunks.put(id, parts);
        }
        parts.put(postcnt, data);
        r.note = "chunk " + postcnt + " of " + id + ": " + data.length + " bytes";
        return new Reply("OK");
    }

    String createFile(Request r) {
        Map<String, String> p = r.params;
        String owner = digits(get(p, "phoneno"));
        TreeMap<Integer, byte[]> parts = chunks.remove(owner + "/" + get(p, "uploadid"));
        int id = (int) toLong(get(p, "attachid"));
        if (id <= 0) {
            r.note = "bad attachid";
            return "0";
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; parts != null && parts.containsKey(i); i++) {
            joined.write(parts.get(i), 0, parts.get(i).length);
        }
        String name = new File(get(p, "filename")).getName();
        File dir = new File(filesDir, Integer.toString(id));
        File f = new File(dir, name);
        try {
            dir.mkdirs();
            Files.write(f.toPath(), joined.toByteArray());
        } catch (IOException e) {
            r.note = "write failed: " + e;
            return "0";
        }
        Attach a = attach.get(id);
        if (a == null) {
            a = new Attach();
            attach.put(id, a);
        }
        a.owner = owner;
        a.name = name;
        a.file = f;
        r.note = "wrote " + f.getPath() + " from " + (parts == null ? 0 : parts.size()) + " chunk(s), filesize " + get(p, "filesize");
        return Integer.toString(joined.size());
    }

    File file(String attachId) {
        Attach a = attach.get((int) toLong(attachId));
        return a != null && a.file != null && a.file.isFile() ? a.file : null;
    }

    boolean deleteFile(String owner, String name) {
        boolean deleted = false;
        for (Attach a : attach.values()) {
            if (a.file != null && a.owner.equals(owner) && a.name.equals(name)) {
                deleted |= a.file.delete();
                a.file = null;
            }
        }
        return deleted;
    }

    Reply fileReply(File f) {
        if (f == null) {
            return notFound();
        }
        try {
            return new Reply(200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return notFound();
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String[][] types = {{"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"wav", "audio/x-wav"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
            {"mp3", "audio/mpeg"}, {"amr", "audio/amr"}, {"3gp", "video/3gpp"}, {"txt", "text/plain"}};
        for (int i = 0; i < types.length; i++) {
            if (types[i][0].equals(ext)) {
                return types[i][1];
            }
        }
        return "application/octet-stream";
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- admin ----

    String dumpState() {
        StringBuilder s = new StringBuilder();
        s.append("options: sms-in=").append(smsIn).append(" verify-manual=").append(verifyManual)
                .append(" fail-chunk=").append(failChunk).append(" files=").append(filesDir.getAbsolutePath()).append('\n');
        s.append("keys:\n");
        for (Map.Entry<String, Key> e : keys.entrySet()) {
            Key k = e.getValue();
            s.append("  ").append(e.getKey()).append(" number=").append(k.number).append(" failed=").append(k.failed)
                    .append(' ').append(k.params).append('\n');
        }
        s.append("accounts:\n");
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            Account a = e.getValue();
            s.append("  ").append(e.getKey()).append(" sid=").append(a.sid).append(" key=").append(a.key).append(" cc=").append(a.cc)
                    .append(" nick=").append(a.nick).append(" pin=").append(a.pin).append(" email=").append(a.email)
                    .append(" ring=").append(a.ring).append(" online=").append(a.online).append(" lastSeen=").append(a.lastSeen)
                    .append(" pendingSecret=").append(a.pendingSecret).append('\n');
        }
        s.append("roster:\n");
        for (Map.Entry<String, Map<String, String>> e : roster.entrySet()) {
            if (!e.getValue().isEmpty()) {
                s.append("  ").append(e.getKey()).append(' ').append(e.getValue()).append('\n');
            }
        }
        s.append("queues (last id ").append(lastEventId).append("):\n");
        for (Map.Entry<String, List<Event>> e : queues.entrySet()) {
            for (Event ev : e.getValue()) {
                s.append("  ").append(e.getKey()).append(" #").append(ev.id).append(' ').append(ev.line).append('\n');
            }
        }
        s.append("attach (counter ").append(attachCounter).append("):\n");
        for (Map.Entry<Integer, Attach> e : attach.entrySet()) {
            Attach a = e.getValue();
            s.append("  ").append(e.getKey()).append(" owner=").append(a.owner).append(" to=").append(a.to).append(" name=").append(a.name)
                    .append(" file=").append(a.file == null ? "" : a.file.getPath() + " (" + a.file.length() + " bytes)").append('\n');
        }
        s.append("chunks:\n");
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : chunks.entrySet()) {
            s.append("  ").append(e.getKey()).append(" postcnt");
            for (Map.Entry<Integer, byte[]> c : e.getValue().entrySet()) {
                s.append(' ').append(c.getKey()).append('=').append(c.getValue().length).append('B');
            }
            s.append('\n');
        }
        return s.toString();
    }

    // ---- helpers ----

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits on '&' and the first '='; decodes only when asked. */
    static Map<String, String> parseForm(String text, boolean decode) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String[] pairs = text.trim().split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].equals("")) {
                continue;
            }
            int eq = pairs[i].indexOf('=');
            String k = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
            String v = eq < 0 ? "" : pairs[i].substring(eq + 1);
            m.put(decode ? dec(k) : k, decode ? dec(v) : v);
        }
        return m;
    }

    static String summarizeUpload(Map<String, String> p) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            s.append(s.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(e.getKey().equals("msg") ? "<" + e.getValue().length() + " chars>" : e.getValue());
        }
        return s.toString();
    }

    static String shorten(String s, int max) {
        s = s.replace("\r", "").replace("\n", " | ");
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One form-encoded record. */
    static String line(Map<String, String> fields) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            s.append(s.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return s.toString();
    }

    static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    static String get(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    static String cut(String s) {
        int at = s.indexOf('@');
        return at < 0 ? s : s.substring(0, at);
    }

    static String digits(String s) {
        return cut(s).replaceAll("[^0-9]", "");
    }

    static String xxx(String s) {
        return s.equalsIgnoreCase("XXX") ? "" : s;
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    static String md5Hex(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(String.format("%02x", b[i] & 0xff));
        }
        return s.toString();
    }
}
