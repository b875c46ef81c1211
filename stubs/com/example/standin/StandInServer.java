// Stand-in for the app's backend servers, which can't be had: the main API (api.example), the forum
// (content.example/search/), activity.example, the accelerator (service.example/api/), the payment
// SDK's gateway.example and stat.example, the game market (market.example), the COS upload host
// (<bucket>.cos.<region>.example) and the plain web pages the app opens (app.example, portal.example,
// content.example/duty/). One loopback HTTP server, reached through the JVM's HTTP proxy setting so
// the app's own URLs stay; it routes on Host + path. com.sun.net.httpserver answers 400 to request
// targets holding '"', '{' or blanks, which the app sends raw in its queries, so it reads HTTP/1.1
// itself.
//
// - Start: StandInServer.start() (starts once on a free port, sets http.proxyHost/http.proxyPort).
// - State is in memory, seeded from seed.json beside this file (device types, packages, VIP packages,
//   vouchers, redeem codes, firmware, games, fuzhu scripts, forum tags and posts, server lines, ads,
//   messages, accelerator packages, the version line).
// - SMS codes: printed as "SMS code for <phone>: <code>" and read with StandInServer.smsCode(phone); the
//   SDK gateway's last captcha code likewise under "captcha". SDK accounts are the gateway's own.
// - A new user has no devices. One comes from redeeming a device code of seed.json's "redeem" list
//   (兑换设备), or from paying an order through the admin route that only a test's own call uses:
//   POST http://api.example/standin/pay?order_id=<id> marks the order paid and applies it (devices,
//   time, upgrade, VIP or service days). The app's pay screens never pay: the SDK's order query
//   answers NOTPAY until then.
// - Signatures as NetUtil.signParams makes them (md5 of the values in key order, each followed by
//   "#", then the key); a bad one gets {"code":"4001","msg":"sign error"}, an unknown or expired
//   token {"code":"3033"} (log in again).
package com.example.standin;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.zenvitra.sdk.common.ConstValue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    static final String[] HOSTS = {"api.example", "content.example", "activity.example", "service.example",
            "gateway.example", "stat.example", "market.example", "app.example", "portal.example", "b.cos.r.example"};
    static final String[] MARKET_KEYS = {"YOUR_SIGN_KEY", "YOUR_SECRET_KEY", "SIGN_KEY_PLACEHOLDER", "MARKET_SIGN_KEY_PLACEHOLDER"};
    /** Paths whose POST body is JSON or base64 text, not form fields. */
    static final List<String> RAW_BODY = Arrays.asList("/api/user_terminfo.php", "/api/fuzhu_sign.php", "/search/share.php");
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static StandInServer instance;

    interface Route {
        Object run(Req q) throws Exception;
    }

    /** An answer with a code other than success; the envelope is chosen by the host. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final Random rnd = new Random();
    final JSONObject seed;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Boolean> signed = new HashMap<>();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });

    // State
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String[]> tokens = new HashMap<>();      // token -> {uid, expiry sec}
    final Map<String, String> accelTokens = new HashMap<>();   // accelerator token -> uid
    final Collection<String> sdkTimes = new java.util.LinkedHashSet<>(); // SDK server times given out (signing keys)
    final Map<String, String[]> vkeys = new HashMap<>();       // vkey -> {phone, code, expiry sec}
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();         // stored uploads by URL
    final List<JSONObject> fuzhu = new ArrayList<>(), uploads = new ArrayList<>();
    int nextId = 10000;

    static final class User {
        String id, phone, pwd, nick, invCode, inviter = "", groups = "[]", shareDay = "";
        int score, invPay, invScore;
        long vipEnd;
        final Map<String, Long> services = new LinkedHashMap<>();
        final List<JSONObject> goods = new ArrayList<>(), scoreLog = new ArrayList<>(), msgs = new ArrayList<>();
        JSONObject attrs = new JSONObject();
    }

    static final class Device {
        String id, owner, name, type, devType, group, fw, authUid, authCode, player;
        long ctime, expire, busyUntil, authEnd, codeEnd, playerSeen, recycled;
        int state = 1, authHours;
        List<String> apps = new ArrayList<>(), installed = new ArrayList<>();
    }

    static final class Order {
        String id, uid, kind, pkg, pkgName, gid = "", rid = "", devType = "", type = "", state = "0", productId = "";
        List<String> pids = new ArrayList<>();
        int num = 1, cash;
        double price, gmoney;
        long ctime, etime, days;
    }

    private StandInServer() throws Exception {
        seed = new JSONObject(readSeed());
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new MainApi(this).register();
        new OtherHosts(this).register();
        Thread t = new Thread(this::acceptLoop, "stand-in-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the stand-in once on a free loopback port and points the JVM's HTTP proxy at it. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.getPort()));
        String non = System.getProperty("http.nonProxyHosts");
        if (non != null) {
            StringBuilder keep = new StringBuilder();
            for (String e : non.split("\\|")) {
                boolean bypass = false;
                for (String h : HOSTS) {
                    bypass |= h.matches(e.trim().replace(".", "\\.").replace("*", ".*"));
                }
                if (!bypass && !e.trim().isEmpty()) {
                    keep.append(keep.length() > 0 ? "|" : "").append(e.trim());
                }
            }
            System.setProperty("http.nonProxyHosts", keep.toString());
        }
        return instance;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The last SMS code sent to phone, or null. */
    public static String smsCode(String phone) {
        return SMS.get(phone);
    }

    /** The apps and files that reached a device (install tasks, upload results). */
    public static List<String> deviceFiles(String deviceId) {
        return new ArrayList<>(instance.devices.get(deviceId).installed);
    }

    void sms(String phone, String code) {
        SMS.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
    }

    private static String readSeed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in != null) {
            try (InputStream s = in) {
                return new String(s.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        String path = System.getProperty("standin.seed", "stubs/com/example/standin/seed.json");
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    void on(String host, String path, boolean sign, Route r) {
        routes.put(host + path, r);
        signed.put(host + path, sign);
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) {
                    continue;
                }
                int a = line.indexOf(' '), b = line.lastIndexOf(' ');
                if (a < 0 || b <= a) {
                    return;
                }
                Req q = new Req(this);
                q.method = line.substring(0, a);
                String target = line.substring(a + 1, b).trim();
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    int c = h.indexOf(':');
                    if (c > 0) {
                        q.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                    }
                }
                if ("100-continue".equalsIgnoreCase(q.headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                q.body = "chunked".equalsIgnoreCase(q.headers.get("transfer-encoding")) ? readChunked(in)
                        : in.readNBytes(Integer.parseInt(q.headers.getOrDefault("content-length", "0")));
                String host = q.headers.getOrDefault("host", "");
                if (target.startsWith("http://")) {
                    int p = target.indexOf('/', 7);
                    host = target.substring(7, p < 0 ? target.length() : p);
                    target = p < 0 ? "/" : target.substring(p);
                }
                q.host = host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
                int qm = target.indexOf('?');
                q.path = qm < 0 ? target : target.substring(0, qm);
                q.parse(qm < 0 ? "" : target.substring(qm + 1));
                Object[] res = dispatch(q);
                byte[] body = (byte[]) res[2];
                boolean close = "close".equalsIgnoreCase(q.headers.get("connection"));
                String head = "HTTP/1.1 " + res[0] + "\r\nContent-Type: " + res[1] + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(q.method.equals("HEAD") ? new byte[0] : body);
                out.flush();
                if (close) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            b.write(in.readNBytes(n));
        }
        while (!readLine(in).isEmpty()) {
            // trailers
        }
        return b.toByteArray();
    }

    /** {status, content type, body}. */
    private Object[] dispatch(Req q) {
        String key = q.host + q.path;
        Route r = routes.get(key);
        if (r == null && q.path.startsWith("/download/")) {
            key = q.host + "/download";
            r = routes.get(key);
        }
        if (r == null && q.host.contains(".cos.")) {
            r = routes.get("cos");
            key = "cos";
        }
        if (r == null && q.host.endsWith(".example") && q.path.matches("(?i).*\\.(png|jpe?g|gif)$")) {
            return new Object[]{"200 OK", "image/png", files.getOrDefault("http://" + q.host + q.path, PNG)};
        }
        if (r == null) {
            return new Object[]{"404 Not Found", "application/json", json(fail("404", "no route " + key))};
        }
        boolean sdk = q.host.equals("gateway.example") || q.host.equals("stat.example");
        Object out;
        synchronized (this) {
            try {
                if (signed.get(key) && !signOk(q, sdk)) {
                    throw new Fail("4001", "sign error");
                }
                out = r.run(q);
            } catch (Fail f) {
                if (key.equals("cos")) {
                    return new Object[]{f.code + " Refused", "text/plain", json(f.getMessage())};
                }
                out = sdk ? o("err_code", f.code, "err_msg", f.getMessage()) : fail(f.code, f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                out = fail("500", String.valueOf(e));
            }
        }
        if (out instanceof byte[]) {
            byte[] b = (byte[]) out;
            return new Object[]{"200 OK", b.length > 0 && b[0] == (byte) 0x89 ? "image/png" : "application/octet-stream", b};
        }
        String text = String.valueOf(out);
        return new Object[]{"200 OK", out instanceof JSONObject ? "application/json; charset=utf-8"
                : text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", json(text)};
    }

    private static byte[] json(Object o) {
        return String.valueOf(o).getBytes(StandardCharsets.UTF_8);
    }

    // ---- signatures ----

    private boolean signOk(Req q, boolean sdk) {
        String name = sdk ? "sign" : q.host.equals("market.example") ? "c" : "_sign";
        String sig = q.raw.get(name);
        if (sig == null) {
            return false;
        }
        String[] keys;
        if (sdk) {
            List<String> k = new ArrayList<>(Arrays.asList("", q.p("cp_appkey")));
            k.addAll(sdkTimes);
            keys = new String[k.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = k.get(i) + ConstValue.SDK_PRIVATE_KEY;
            }
        } else if (q.host.equals("market.example")) {
            keys = MARKET_KEYS;
        } else if (q.host.equals("content.example") || q.host.equals("activity.example")) {
            keys = new String[]{ConstValue2.signKey};
        } else {
            keys = new String[]{ApiConfig.ENCRYPT_KEY, ApiConfig.SIGN_KEY};
        }
        for (int times = 0; times < 3; times++) {
            for (int skipEmpty = 0; skipEmpty < (sdk ? 2 : 1); skipEmpty++) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : new TreeMap<>(q.raw).entrySet()) {
                    String v = dec(e.getValue(), times);
                    if (!e.getKey().equals(name) && !(skipEmpty == 1 && v.isEmpty())) {
                        sb.append(v).append('#');
                    }
                }
                for (String k : keys) {
                    if (md5(sb + k).equalsIgnoreCase(sig)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decodes times times, leniently ('%' not followed by two hex digits stays). */
    static String dec(String s, int times) {
        for (int t = 0; t < times && s != null && (s.indexOf('%') >= 0 || s.indexOf('+') >= 0); t++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '+') {
                    b.write(' ');
                } else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
            s = b.toString(StandardCharsets.UTF_8);
        }
        return s;
    }

    // ---- requests ----

    static final class Req {
        final StandInServer srv;
        String method, host, path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> raw = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Req(StandInServer srv) {
            this.srv = srv;
        }

        void parse(String query) {
            split(query);
            if (method.equals("POST") && !RAW_BODY.contains(path)) {
                split(text().trim());
            }
        }

        private void split(String s) {
            for (String part : s.split("&")) {
                int e = part.indexOf('=');
                if (!part.isEmpty()) {
                    raw.put(e < 0 ? part : part.substring(0, e), e < 0 ? "" : part.substring(e + 1));
                }
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String p(String k) {
            return p(k, "");
        }

        String p(String k, String def) {
            String v = raw.get(k);
            return v == null ? def : dec(v, 1);
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(p(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** A JSON parameter, decoded as often as needed. */
        Object j(String k) {
            String v = raw.get(k);
            for (int t = 0; v != null && t < 3; t++) {
                String s = dec(v, t).trim();
                try {
                    if (s.startsWith("{")) {
                        return new JSONObject(s);
                    } else if (s.startsWith("[")) {
                        return new JSONArray(s);
                    }
                } catch (Exception ignored) {
                    // try decoding once more
                }
            }
            return null;
        }

        JSONObject jo(String k) {
            Object o = j(k);
            return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
        }

        List<String> list(String k) {
            List<String> l = new ArrayList<>();
            Object o = j(k);
            if (o instanceof JSONArray) {
                for (int n = 0; n < ((JSONArray) o).length(); n++) {
                    l.add(((JSONArray) o).optString(n));
                }
            } else if (!p(k).isEmpty()) {
                l.add(p(k));
            }
            return l;
        }

        /** The user the token belongs to; "3033" when it is unknown or expired. */
        User user() {
            String[] t = srv.tokens.get(p("token"));
            User u = t == null || Long.parseLong(t[1]) < now() ? null : srv.users.get(t[0]);
            if (u == null) {
                throw new Fail("3033", "登录已失效，请重新登录");
            }
            return u;
        }
    }

    // ---- shared helpers ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String fmt(long sec) {
        return sec <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(sec * 1000));
    }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            try {
                o.put((String) kv[i], kv[i + 1] instanceof Collection ? new JSONArray((Collection<?>) kv[i + 1]) : kv[i + 1]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return o;
    }

    static JSONObject fail(String code, String msg) {
        return o("code", code, "msg", msg);
    }

    static JSONObject ok(Object data) {
        return o("code", "200", "msg", "成功", "data", data);
    }

    static JSONObject ret(Object ret) {
        return o("code", "200", "msg", "", "ret", ret);
    }

    /** Entries of page (counted from first) of size n, and the page count. */
    static Object[] page(List<?> all, int page, int first, int n) {
        List<Object> l = new ArrayList<>();
        for (int k = (page - first) * n; k >= 0 && k < all.size() && l.size() < n; k++) {
            l.add(all.get(k));
        }
        return new Object[]{new JSONArray(l), (all.size() + n - 1) / n};
    }

    List<JSONObject> seedList(String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        for (int n = 0; a != null && n < a.length(); n++) {
            l.add(a.optJSONObject(n));
        }
        return l;
    }

    JSONObject seedItem(String key, String field, String value) {
        for (JSONObject e : seedList(key)) {
            if (e.optString(field).equals(value)) {
                return e;
            }
        }
        return null;
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(rnd.nextInt(10));
        }
        return sb.toString();
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    void message(User u, String title, String content) {
        u.msgs.add(0, o("id", ++nextId, "title", title, "content", content, "stime", now()));
    }

    void addScore(User u, int score, String des) {
        u.score += score;
        u.scoreLog.add(0, o("score", score, "des", des, "ctime", fmt(now())));
    }
}
