// Stand-in for the operator's SyncML 1.2 server (WBXML over HTTP at .../syncml.osp) and its contacts blacklist (.../blacklist), on 127.0.0.1.
package standin;

import static standin.Wbxml.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps per store (the Alert's target: "contacts", "appointments", ...) the items, and per device
 * (the header's source) and store the anchor and which items, at which version, the device holds
 * under which client id. Every answer is built from that state and the request.
 */
public final class SyncMLServer extends LoopbackServer {
    private static final class Item {
        final String id;
        String type;
        String data;
        long version;
        boolean deleted;

        Item(String id) {
            this.id = id;
        }
    }

    /** What one device holds of one item. */
    private static final class Held {
        String clientId;
        long seen;

        Held(String clientId, long seen) {
            this.clientId = clientId;
            this.seen = seen;
        }
    }

    private static final class Device {
        String anchor;
        Map<String, Held> held = new HashMap<>();
    }

    /** One alerted store in a session. */
    private static final class Run {
        int type;
        String clientDb, serverDb, next;
        Device dev;
        Map<String, Held> before; // what the device held before a slow sync or refresh
        String chunk; // data of an item whose MoreData chunks are still arriving
        List<Sent> out = new ArrayList<>();
        boolean announced;
    }

    private static final class Sent {
        Run run;
        Item item;
        int kind;
        String clientId;
        long version;
    }

    private static final class Session {
        boolean authed, clientDone, serverDone;
        int msgId, cmdId, maxMsg = 100000;
        List<Run> runs = new ArrayList<>();
        Map<String, Sent> sent = new HashMap<>();
    }

    private final Map<String, Map<String, Item>> stores = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> sessionIds = new HashSet<>();
    private long clock;
    private int lastId;
    private String blacklist = "VERSION: 0";
    private String nonce; // set: accounts sign in with syncml:auth-md5 on this nonce only
    private Map<String, String> lastHeaders = new HashMap<>();

    public SyncMLServer() {
        super("/");
    }

    /** The BaseURL for the app; the client appends /syncml.osp. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getBlacklistUrl() {
        return getBaseUrl() + "/blacklist";
    }

    public synchronized void setAccount(String login, String password) {
        accounts.put(login, password);
    }

    /** From now on asks for syncml:auth-md5 credentials: b64(md5(b64(md5(login:password)):nonce)). */
    public synchronized void requireMd5(String nonce) {
        this.nonce = nonce;
    }

    /** Accepts the SSO session id the app sends as basic credentials ":" + id. */
    public synchronized void addSessionId(String sid) {
        sessionIds.add(sid);
    }

    /** The blacklist reply: "VERSION: n" then one `group@accounttype` or `@accounttype-regex` a line. */
    public synchronized void setBlacklist(int version, String... entries) {
        blacklist = "VERSION: " + version + (entries.length == 0 ? "" : "\r\n" + String.join("\r\n", entries));
    }

    /** Adds an item as another device would; returns its server id. */
    public synchronized String addItem(String store, String data) {
        Item it = new Item(String.valueOf(++lastId));
        store(store).put(it.id, it);
        it.type = typeOf(data);
        it.data = data;
        it.version = ++clock;
        return it.id;
    }

    public synchronized boolean replaceItem(String store, String id, String data) {
        Item it = store(store).get(id);
        if (it == null || it.deleted) {
            return false;
        }
        it.data = data;
        it.version = ++clock;
        return true;
    }

    public synchronized boolean deleteItem(String store, String id) {
        Item it = store(store).get(id);
        if (it == null || it.deleted) {
            return false;
        }
        it.deleted = true;
        it.version = ++clock;
        return true;
    }

    /** The data of the items the store holds, oldest first. */
    public synchronized List<String> items(String store) {
        List<String> list = new ArrayList<>();
        for (Item it : store(store).values()) {
            if (!it.deleted) {
                list.add(it.data);
            }
        }
        return list;
    }

    /** A header of the last SyncML request, or null. */
    public synchronized String lastHeader(String name) {
        return lastHeaders.get(name.toLowerCase());
    }

    /** The server id of the first item whose data contains part, or null. */
    public synchronized String idOf(String store, String part) {
        for (Item it : store(store).values()) {
            if (!it.deleted && it.data.contains(part)) {
                return it.id;
            }
        }
        return null;
    }

    private static String typeOf(String data) {
        return data.contains("BEGIN:VCALENDAR") ? "text/x-vcalendar" : "text/x-vcard";
    }

    private Map<String, Item> store(String name) {
        return stores.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    @Override
    protected void exchange(HttpExchange x) throws IOException {
        byte[] in = x.getRequestBody().readAllBytes();
        String path = x.getRequestURI().getPath();
        int code = 200;
        String type = "text/plain";
        byte[] out;
        try {
            if (path.endsWith("/syncml.osp")) {
                synchronized (this) {
                    lastHeaders = new HashMap<>();
                    x.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
                }
                out = handle(Wbxml.parse(in)).bytes();
                type = "application/vnd.syncml+wbxml";
            } else if (path.endsWith("/blacklist")) {
                synchronized (this) {
                    out = blacklist.getBytes(StandardCharsets.ISO_8859_1);
                }
            } else {
                code = 404;
                out = "not found".getBytes(StandardCharsets.ISO_8859_1);
            }
        } catch (RuntimeException e) {
            code = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.ISO_8859_1);
        }
        reply(x, code, type, out);
    }

    synchronized El handle(El msg) {
        El hdr = msg.get(SYNC_HDR);
        El body = msg.get(SYNC_BODY);
        String device = hdr.text(SOURCE, LOC_URI);
        String msgRef = hdr.text(MSG_ID);
        Session s = sessions.get(device);
        if (s == null || "1".equals(msgRef)) {
            sessions.put(device, s = new Session());
        }
        if (hdr.text(META, MAX_MSG_SIZE) != null) {
            s.maxMsg = Integer.parseInt(hdr.text(META, MAX_MSG_SIZE));
        }
        El reply = new El(SYNC_ML);
        El rh = reply.add(SYNC_HDR);
        rh.add(VER_DTD, "1.2");
        rh.add(VER_PROTO, "SyncML/1.2");
        if (hdr.text(TOKEN_25) != null) {
            rh.add(TOKEN_25, hdr.text(TOKEN_25));
        }
        rh.add(MSG_ID, ++s.msgId);
        rh.add(TARGET).add(LOC_URI, device);
        rh.add(SOURCE).add(LOC_URI, hdr.text(TARGET, LOC_URI));
        El rb = reply.add(SYNC_BODY);
        s.cmdId = 0;

        int auth = 200;
        if (hdr.get(CRED) != null) {
            s.authed = nonce != null ? md5Authorized(hdr.text(SOURCE, LOC_NAME), hdr.get(CRED)) : authorized(hdr.get(CRED));
            auth = s.authed ? 212 : 401;
        } else if (!s.authed) {
            auth = 407;
        }
        El hs = status(s, rb, msgRef, "0", "SyncHdr", hdr.text(TARGET, LOC_URI), device, auth);
        if (!s.authed) {
            El chal = new El(CHAL);
            El meta = chal.add(META);
            meta.add(TYPE, nonce != null ? "syncml:auth-md5" : "syncml:auth-basic");
            meta.add(FORMAT, "b64");
            if (nonce != null) {
                meta.add(NEXT_NONCE, Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.ISO_8859_1)));
            }
            hs.kids.add(hs.kids.size() - 1, chal);
            rb.add(FINAL);
            return reply;
        }

        boolean init = body.get(ALERT) != null;
        boolean fin = body.get(FINAL) != null;
        boolean closing = s.serverDone;
        for (El c : body.kids) {
            command(s, rb, msgRef, device, c);
        }
        if (closing) {
            for (Run r : s.runs) {
                r.dev.anchor = r.next;
            }
        }
        if (fin && !init && !s.clientDone) {
            s.clientDone = true;
            prepare(s);
        }
        if (s.clientDone) {
            if (fill(s, rb)) {
                rb.add(FINAL);
                if (!s.serverDone) {
                    s.serverDone = true;
                    for (Run r : s.runs) {
                        if (r.type == 202 || r.type == 203) {
                            r.dev.anchor = r.next; // the client sends no further message
                        }
                    }
                }
            }
        } else if (fin) {
            rb.add(FINAL);
        }
        return reply;
    }

    private boolean authorized(El cred) {
        String type = cred.text(META, TYPE);
        if (cred.text(DATA) == null || (type != null && !type.equals("syncml:auth-basic"))) {
            return false;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(cred.text(DATA).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int i = pair.indexOf(':');
        if (i < 0) {
            return false;
        }
        String login = pair.substring(0, i);
        String password = pair.substring(i + 1);
        return login.isEmpty() ? sessionIds.contains(password) : password.equals(accounts.get(login));
    }

    private boolean md5Authorized(String login, El cred) {
        String password = login == null ? null : accounts.get(login);
        if (password == null || !"syncml:auth-md5".equals(cred.text(META, TYPE)) || cred.text(DATA) == null) {
            return false;
        }
        String digest = b64md5(b64md5(login + ":" + password) + ":" + nonce);
        return digest.equals(cred.text(DATA).trim());
    }

    private static String b64md5(String s) {
        try {
            return Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("MD5")
                    .digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private El status(Session s, El rb, String msgRef, String cmdRef, String cmd, String targetRef, String sourceRef, int code) {
        El st = rb.add(STATUS);
        st.add(CMD_ID, ++s.cmdId);
        st.add(MSG_REF, msgRef);
        st.add(CMD_REF, cmdRef);
        st.add(CMD, cmd);
        if (targetRef != null) {
            st.add(TARGET_REF, targetRef);
        }
        if (sourceRef != null) {
            st.add(SOURCE_REF, sourceRef);
        }
        st.add(DATA, code);
        return st;
    }

    private Run run(Session s, String serverDb) {
        for (Run r : s.runs) {
            if (r.serverDb.equalsIgnoreCase(serverDb)) {
                return r;
            }
        }
        return null;
    }

    private void command(Session s, El rb, String msgRef, String device, El c) {
        String name = commandName(c.code);
        boolean answer = name != null && c.get(NO_RESP) == null;
        String cmdRef = c.text(CMD_ID);
        if (c.code == STATUS) {
            Sent x = s.sent.remove(c.text(MSG_REF) + ":" + c.text(CMD_REF));
            if (x != null && c.text(DATA) != null && c.text(DATA).startsWith("2")) {
                if (x.kind == DELETE) {
                    x.run.dev.held.remove(x.item.id);
                } else {
                    x.run.dev.held.computeIfAbsent(x.item.id, k -> new Held(x.clientId, 0)).seen = x.version;
                }
            }
        } else if (c.code == ALERT) {
            El item = c.get(ITEM);
            String serverDb = item.text(TARGET, LOC_URI);
            int code = alert(s, device, Integer.parseInt(c.text(DATA)), item);
            if (answer) {
                status(s, rb, msgRef, cmdRef, name, serverDb, item.text(SOURCE, LOC_URI), code);
            }
        } else if (c.code == PUT) {
            if (answer) {
                status(s, rb, msgRef, cmdRef, name, null, c.text(ITEM, SOURCE, LOC_URI), 200);
            }
        } else if (c.code == SYNC || c.code == MAP) {
            Run r = run(s, c.text(TARGET, LOC_URI));
            if (answer) {
                status(s, rb, msgRef, cmdRef, name, c.text(TARGET, LOC_URI), c.text(SOURCE, LOC_URI), r == null ? 404 : 200);
            }
            for (El k : c.kids) {
                if (k.code == MAP_ITEM && r != null) {
                    r.dev.held.computeIfAbsent(k.text(TARGET, LOC_URI), id -> new Held(null, 0)).clientId = k.text(SOURCE, LOC_URI);
                } else if (k.code == ADD || k.code == REPLACE || k.code == DELETE || k.code == COPY || k.code == MOVE) {
                    for (El item : k.all(ITEM)) {
                        int code = r == null ? 404 : k.code == COPY || k.code == MOVE ? 406 : change(r, k, item);
                        if (answer && k.get(NO_RESP) == null) {
                            status(s, rb, msgRef, k.text(CMD_ID), commandName(k.code), item.text(TARGET, LOC_URI), item.text(SOURCE, LOC_URI), code);
                        }
                    }
                }
            }
        } else if (answer) {
            status(s, rb, msgRef, cmdRef, name, null, null, 406);
        }
    }

    /** Takes an alerted store into the session; returns the Alert's status. */
    private int alert(Session s, String device, int type, El item) {
        if ((type < 200 || type > 205) && type != 240) {
            return 406;
        }
        Run r = new Run();
        r.clientDb = item.text(SOURCE, LOC_URI);
        r.serverDb = item.text(TARGET, LOC_URI);
        r.next = item.text(META, ANCHOR, NEXT);
        r.dev = devices.computeIfAbsent(device + "/" + r.serverDb, k -> new Device());
        boolean known = r.dev.anchor != null && r.dev.anchor.equals(item.text(META, ANCHOR, LAST));
        int code = 200;
        if (!known && (type == 200 || type == 202 || type == 204)) {
            code = 508; // the client then turns 200, 202, 204 into 201, 203, 205
            type++;
        }
        r.type = type;
        if (!known || type == 201 || type == 203 || type == 205) {
            r.before = r.dev.held;
            r.dev.held = new HashMap<>();
        }
        r.dev.anchor = null; // until this session ends, a new one is slow
        s.runs.remove(run(s, r.serverDb));
        s.runs.add(r);
        return code;
    }

    private String heldId(Run r, String clientId) {
        for (Map<String, Held> map : r.before == null ? List.of(r.dev.held) : List.of(r.dev.held, r.before)) {
            for (Map.Entry<String, Held> e : map.entrySet()) {
                if (clientId.equals(e.getValue().clientId)) {
                    r.dev.held.put(e.getKey(), e.getValue());
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** Applies one item the client sent; a Replace of an unknown item is an add. Returns its status. */
    private int change(Run r, El cmd, El item) {
        Map<String, Item> store = store(r.serverDb);
        String clientId = item.text(SOURCE, LOC_URI) == null ? "" : item.text(SOURCE, LOC_URI);
        String data = item.text(DATA) == null ? "" : item.text(DATA);
        if (r.chunk != null) {
            data = r.chunk + data;
            r.chunk = null;
        }
        if (item.get(MORE_DATA) != null) {
            r.chunk = data;
            return 213;
        }
        String id = heldId(r, clientId);
        Item it = id == null ? null : store.get(id);
        if (cmd.code == DELETE) {
            if (it == null) {
                return 211;
            }
            r.dev.held.remove(it.id);
            if (r.type != 240) { // a non-destructive restore keeps the item and sends it back
                it.deleted = true;
                it.version = ++clock;
            }
            return 200;
        }
        if (it == null && r.before != null) { // slow sync: the same content may already be here
            for (Item other : store.values()) {
                if (!other.deleted && other.data.equals(data) && !r.dev.held.containsKey(other.id)) {
                    it = other;
                    break;
                }
            }
        }
        int code = it == null ? 201 : 200;
        if (it == null) {
            it = new Item(String.valueOf(++lastId));
            store.put(it.id, it);
        }
        if (it.deleted || !data.equals(it.data)) {
            it.version = ++clock;
        }
        it.deleted = false;
        it.data = data;
        String type = item.text(META, TYPE) != null ? item.text(META, TYPE) : cmd.text(META, TYPE);
        it.type = type != null ? type : typeOf(data);
        r.dev.held.put(it.id, new Held(clientId, it.version));
        return code;
    }

    /** After the client's changes: queues per store what the device does not hold yet. */
    private void prepare(Session s) {
        for (Run r : s.runs) {
            Map<String, Item> store = store(r.serverDb);
            r.before = null;
            for (Item it : store.values()) {
                Held h = r.dev.held.get(it.id);
                if (r.type == 203 && h == null && !it.deleted) { // refresh from client: keep only what it sent
                    it.deleted = true;
                    it.version = ++clock;
                }
                if (r.type == 202 || r.type == 203) {
                    continue;
                }
                boolean mapped = h != null && h.clientId != null;
                Sent x = new Sent();
                x.run = r;
                x.item = it;
                x.clientId = mapped ? h.clientId : null;
                if (it.deleted) {
                    if (!mapped) {
                        r.dev.held.remove(it.id);
                        continue;
                    }
                    if (h.seen >= it.version) {
                        continue;
                    }
                    x.kind = DELETE;
                } else if (!mapped) {
                    x.kind = ADD;
                } else if (h.seen < it.version || r.type == 205 || r.type == 240) {
                    x.kind = REPLACE;
                } else {
                    continue;
                }
                r.out.add(x);
            }
        }
    }

    /** Writes the next queued commands into the reply; true when nothing is left. */
    private boolean fill(Session s, El rb) {
        int used = 0;
        for (Run r : s.runs) {
            if (r.type == 202 || r.type == 203 || (r.announced && r.out.isEmpty())) {
                continue;
            }
            El sync = rb.add(SYNC);
            sync.add(CMD_ID, ++s.cmdId);
            sync.add(TARGET).add(LOC_URI, r.clientDb);
            sync.add(SOURCE).add(LOC_URI, r.serverDb);
            if (!r.announced) {
                sync.add(NUMBER_OF_CHANGES, r.out.size());
                r.announced = true;
            }
            while (!r.out.isEmpty()) {
                Sent x = r.out.get(0);
                int size = 200 + (x.kind == DELETE ? 0 : x.item.data.length());
                if (used > 0 && used + size > s.maxMsg * 3 / 4) {
                    return false;
                }
                used += size;
                r.out.remove(0);
                El c = sync.add(x.kind);
                c.add(CMD_ID, ++s.cmdId);
                if (x.kind != DELETE) {
                    c.add(META).add(TYPE, x.item.type);
                }
                El item = c.add(ITEM);
                if (x.clientId != null) {
                    item.add(TARGET).add(LOC_URI, x.clientId);
                }
                item.add(SOURCE).add(LOC_URI, x.item.id);
                if (x.kind != DELETE) {
                    item.add(DATA, x.item.data);
                }
                x.version = x.item.version;
                s.sent.put(s.msgId + ":" + s.cmdId, x);
            }
        }
        return true;
    }
}
