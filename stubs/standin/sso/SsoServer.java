// Stand-in for the operator's SSO manager (sign-in by phone number and account settings, plain-text POST at .../ssomanager.osp), on 127.0.0.1.
package standin.sso;

import app.sync.SeamlessAuthSettingsHandler;
import app.sync.SsoSettingsClient;
import app.sync.SyncSettingsSeamlessAuthHandler;

import standin.LoopbackServer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps accounts by phone number, each with its settings, session id and the last text it was sent
 * by SMS. A sign-in request for a known number (or for the IMSI of its SIM, when the reply also carries
 * the number, encrypted with the auth key) gets an auth key and a request id, and the phone a
 * code by SMS (or, when the request names the app's data-SMS port, the session id itself, encrypted
 * with that key); the code check with the request id and the code answers the new session id as
 * EncryptedSID. Settings are read and written with a session id. The header names, reply keys and
 * key/value separator that the app hides are taken from the app's own code when the server is made.
 */
public final class SsoServer extends LoopbackServer {

    /** A request as received: its APIID, headers and body lines (key -> value). */
    public static final class Request {
        public final String apiId;
        public final Headers headers;
        public final Map<String, String> params;

        Request(Headers headers, Map<String, String> params) {
            this.apiId = params.get("APIID");
            this.headers = headers;
            this.params = params;
        }
    }

    private static final class Account {
        final Map<String, String> settings = new LinkedHashMap<>();
        String imsi;
        String sid;
        String sms;
    }

    /** A sign-in waiting for its code. */
    private static final class Pending {
        final String msisdn, key, code;

        Pending(String msisdn, String key, String code) {
            this.msisdn = msisdn;
            this.key = key;
            this.code = code;
        }
    }

    /** Body keys of the protocol itself, not settings. */
    private static final List<String> PROTOCOL_KEYS = Arrays.asList("SyncMLDevInfo", "Encryption", "Type", "Version", "SID", "APIID", "MobileAppID");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final String separator, authKeyName, requestIdName, msisdnName, msisdnHeader, requestIdHeader, codeHeader, portHeader;

    public SsoServer() {
        super("/ssomanager.osp");
        try {
            // Each name is produced by the call the app itself makes, with the same arguments.
            byte[] t = (byte[]) field(SsoSettingsClient.class, "scrambleTable");
            separator = (String) field(SsoSettingsClient.class, "keyValueSeparator");
            byte start = (byte) (t[21] - 1);
            authKeyName = decode(SsoSettingsClient.class, start, (byte) -t[11], (byte) -t[11]);
            requestIdName = decode(SsoSettingsClient.class, start, (byte) (start + 4), (byte) (start + 4));
            byte first = (byte) -t[7];
            byte len = (byte) (first >>> 2);
            msisdnName = decode(SsoSettingsClient.class, first, len, (byte) (len - 5));
            byte[] e = (byte[]) field(SyncSettingsSeamlessAuthHandler.class, "encodedBytes");
            int keyIndex = (Integer) field(SyncSettingsSeamlessAuthHandler.class, "keyIndex");
            byte firstKeyLength = (byte) (e[12] - 2);
            msisdnHeader = decode(SyncSettingsSeamlessAuthHandler.class, e[12], firstKeyLength, (byte) (firstKeyLength - 5));
            requestIdHeader = decode(SyncSettingsSeamlessAuthHandler.class, (short) 0, (short) 14, (byte) (keyIndex & 3));
            codeHeader = decode(SyncSettingsSeamlessAuthHandler.class, (byte) (keyIndex >>> 1), e[8], (byte) (e[8] & 7));
            byte[] s = (byte[]) field(SeamlessAuthSettingsHandler.class, "encodedBytes");
            portHeader = decode(SeamlessAuthSettingsHandler.class, s[26], s[7], s[41]);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("the app's SSO names could not be read", ex);
        }
    }

    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls the class's own decodeString with the given arguments. */
    private static String decode(Class<?> owner, Object... args) throws ReflectiveOperationException {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals("decodeString")) {
                m.setAccessible(true);
                return ((String) m.invoke(null, args)).intern();
            }
        }
        throw new NoSuchMethodException(owner.getName() + ".decodeString");
    }

    /** The SSOManagerURL for the app: it already ends in ssomanager.osp, so every request comes here. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/ssomanager.osp";
    }

    /** Adds an account (settings: both stores on, automatic background sync) unless the number has one. */
    public synchronized void addAccount(String msisdn) {
        accounts.computeIfAbsent(digits(msisdn), k -> {
            Account a = new Account();
            for (String key : new String[] {"COSContacts", "Contacts", "COSCalendar", "Calendar", "COSSyncType", "BackgroundSync"}) {
                a.settings.put(key, "1");
            }
            a.settings.put("NDR-FLAG", "0");
            return a;
        });
    }

    /** Gives an existing account the subscriber id (IMSI) of its SIM, for IMSI sign-in. */
    public synchronized void setImsi(String msisdn, String imsi) {
        accounts.get(digits(msisdn)).imsi = imsi;
    }

    public synchronized boolean hasAccount(String msisdn) {
        return accounts.containsKey(digits(msisdn));
    }

    /** A copy of the account's settings (null for an unknown number). */
    public synchronized Map<String, String> getSettings(String msisdn) {
        Account a = accounts.get(digits(msisdn));
        return a == null ? null : new LinkedHashMap<>(a.settings);
    }

    /** Sets (adds or replaces) settings of an existing account. */
    public synchronized void setSettings(String msisdn, Map<String, String> settings) {
        accounts.get(digits(msisdn)).settings.putAll(settings);
    }

    /** The last text sent to the number by SMS: the code, or the encrypted session id for the app's data-SMS port. */
    public synchronized String getLastSms(String msisdn) {
        Account a = accounts.get(digits(msisdn));
        return a == null ? null : a.sms;
    }

    /** The account's current session id (null before sign-in ends). */
    public synchronized String getSessionId(String msisdn) {
        Account a = accounts.get(digits(msisdn));
        return a == null ? null : a.sid;
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The number of the account whose SIM has this IMSI, or null. */
    private String numberOf(String imsi) {
        for (Map.Entry<String, Account> a : accounts.entrySet()) {
            if (imsi.equals(a.getValue().imsi)) {
                return a.getKey();
            }
        }
        return null;
    }

    private static String digits(String msisdn) {
        return msisdn == null ? "" : msisdn.replaceAll("\\D", "");
    }

    @Override
    protected void exchange(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> params = new LinkedHashMap<>();
        for (String line : body.split("\r\n")) {
            int at = line.indexOf(separator);
            if (at > 0) {
                params.put(line.substring(0, at).trim(), line.substring(at + separator.length()).trim());
            }
        }
        Map<String, String> reply = answer(new Request(ex.getRequestHeaders(), params));
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> line : reply.entrySet()) {
            out.append(line.getKey()).append(separator).append(line.getValue()).append("\r\n");
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.ISO_8859_1);
        reply(ex, 200, "text/plain", bytes);
    }

    private synchronized Map<String, String> answer(Request req) {
        requests.add(req);
        Map<String, String> reply = new LinkedHashMap<>();
        String api = String.valueOf(req.apiId);
        if (api.equals("AUTH-MSISDN-MOBILEAPP") || api.equals("CREATE-ACCOUNT-MOBILEAPP")) {
            String code = req.headers.getFirst(codeHeader);
            if (code != null && !code.isEmpty()) {
                return checkCode(req.headers.getFirst(requestIdHeader), code, reply);
            }
            String imsi = req.headers.getFirst("X-IMSI");
            String msisdn = imsi == null ? digits(req.headers.getFirst(msisdnHeader)) : numberOf(imsi);
            if (api.startsWith("CREATE") && msisdn != null && !msisdn.isEmpty()) {
                addAccount(msisdn);
            }
            Account a = accounts.get(msisdn);
            if (a == null) {
                return fail(reply, "10", "Unknown number", msisdn);
            }
            String key = hex(8), id = String.valueOf(100000 + random.nextInt(900000));
            if (req.headers.containsKey(portHeader)) {
                a.sms = encrypt(newSession(msisdn, a), key);
            } else {
                a.sms = String.format("%06d", random.nextInt(1000000));
                pending.put(id, new Pending(msisdn, key, a.sms));
            }
            reply.put("ExceptionCode", "0");
            reply.put(authKeyName, key);
            reply.put(requestIdName, id);
            if (imsi != null) {
                // IMSI sign-in: the phone learns its number from the reply, encrypted as the session id is
                reply.put(msisdnName, encrypt(msisdn, key));
            }
            return reply;
        }
        String msisdn = sessions.get(req.params.get("SID"));
        if (msisdn == null) {
            return fail(reply, "1", "Invalid session", null);
        }
        Account a = accounts.get(msisdn);
        if (api.equals("AUTH-SETTINGS-UPDATE")) {
            for (Map.Entry<String, String> p : req.params.entrySet()) {
                if (!PROTOCOL_KEYS.contains(p.getKey())) {
                    a.settings.put(p.getKey(), p.getValue());
                }
            }
        } else if (!api.equals("AUTH-SETTINGS-RETRIEVE")) {
            return fail(reply, "1", "Unknown APIID " + api, null);
        }
        reply.put("ExceptionCode", "0");
        reply.putAll(a.settings);
        return reply;
    }

    private Map<String, String> checkCode(String requestId, String code, Map<String, String> reply) {
        Pending p = pending.get(requestId);
        if (p == null || !p.code.equals(code)) {
            return fail(reply, "1", p == null ? "Unknown request" : "Wrong code", p == null ? null : p.msisdn);
        }
        pending.remove(requestId);
        // The app drops the first 16 characters of the value before it decrypts the rest.
        reply.put("ExceptionCode", "0");
        reply.put("EncryptedSID", hex(8) + encrypt(newSession(p.msisdn, accounts.get(p.msisdn)), p.key));
        return reply;
    }

    private static Map<String, String> fail(Map<String, String> reply, String code, String message, String msisdn) {
        reply.put("ExceptionCode", code);
        reply.put("ExceptionMessage", message);
        if (msisdn != null) {
            reply.put("ExceptionMsisdn", msisdn);
        }
        return reply;
    }

    /** Gives the account a new session id; its old one stops working. */
    private String newSession(String msisdn, Account a) {
        sessions.remove(a.sid);
        a.sid = hex(16);
        sessions.put(a.sid, msisdn);
        return a.sid;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Hex of the text encrypted as the app decrypts it: Blowfish/CFB/NoPadding, key = UTF-8 bytes of the auth key, zero IV. */
    private static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"), new IvParameterSpec(new byte[8]));
            return toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
