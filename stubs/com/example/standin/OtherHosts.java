// Stand-in for the app's other backends: the forum (content.example/search/), activity.example, the
// accelerator (service.example/api/), the payment SDK (gateway.example, stat.example), the game market
// (market.example), the COS upload host and the plain web pages. Part of StandInServer.
package com.example.standin;

import com.example.standin.StandInServer.Fail;
import com.example.standin.StandInServer.Order;
import com.example.standin.StandInServer.Req;
import com.example.standin.StandInServer.Route;
import com.example.standin.StandInServer.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.example.standin.StandInServer.now;
import static com.example.standin.StandInServer.o;
import static com.example.standin.StandInServer.ok;
import static com.example.standin.StandInServer.page;
import static com.example.standin.StandInServer.ret;

final class OtherHosts {
    private final StandInServer s;
    private final List<JSONObject> posts = new ArrayList<>(), comments = new ArrayList<>(), reports = new ArrayList<>();
    private final Map<String, Integer> votes = new HashMap<>(), searches = new HashMap<>();
    private final Map<String, Long> watching = new HashMap<>();
    private final Map<String, List<String>> queues = new HashMap<>();
    private final Map<String, String> sdkOrders = new HashMap<>(), sdkTokens = new HashMap<>();
    private final Map<String, JSONObject> sdkUsers = new HashMap<>();
    private int index;

    OtherHosts(StandInServer s) {
        this.s = s;
        posts.addAll(s.seedList("posts"));
    }

    private void forum(String name, boolean sign, Route r) {
        s.on("content.example", "/search/" + name + ".php", sign, r);
    }

    void register() {
        forum();
        comments();
        accelerator();
        sdk();
        market();
        s.on("cos", "", false, q -> {
            String url = "http://" + q.host + q.path;
            if (!q.method.equals("PUT")) {
                byte[] f = s.files.get(url);
                if (f == null) {
                    throw new Fail("404", "no such object");
                }
                return f;
            }
            for (JSONObject up : s.uploads) {
                if (up.optString("url").equals(url) && up.optString("token").equals(q.headers.get("x-cos-security-token"))
                        && up.optLong("expire") > now()) {
                    s.files.put(url, q.body);
                    up.put("done", true).put("filelen", q.body.length).put("sha1", sha1(q.body));
                    return "";
                }
            }
            throw new Fail("403", "upload not authorised");
        });
        JSONObject pages = s.seed.optJSONObject("pages");
        for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
            String url = it.next();
            int slash = url.indexOf('/');
            JSONArray p = pages.optJSONArray(url);
            s.on(url.substring(0, slash), url.substring(slash), false, q -> "<html><head><meta charset=\"utf-8\"><title>"
                    + p.optString(0) + "</title></head><body><h1>" + p.optString(0) + "</h1><p>" + p.optString(1) + "</p></body></html>");
        }
        s.on("app.example", "/update/version.php", false, q -> s.seed.optString("version"));
    }

    static String sha1(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- forum ----

    private JSONObject post(String mid) {
        for (JSONObject p : posts) {
            if (p.optString("mid").equals(mid)) {
                return p;
            }
        }
        throw new Fail("3031", "帖子不存在");
    }

    /** The user's forum standing, as the write calls return it in "att". */
    private JSONObject att(User u) {
        int zan = 0, exp = 0;
        for (JSONObject p : posts) {
            if (p.optString("authorid").equals(u.id)) {
                zan += p.optInt("zan_num");
                exp += 10;
            }
        }
        for (JSONObject c : comments) {
            exp += c.optString("uid").equals(u.id) ? 2 : 0;
        }
        return o("zanval", String.valueOf(zan), "score", String.valueOf(u.score), "exp", String.valueOf(exp),
                "level", String.valueOf(1 + exp / 100), "ltitle", "Lv" + (1 + exp / 100), "extime", u.vipEnd);
    }

    private JSONObject docs(List<JSONObject> all, int page) {
        all.sort(Comparator.comparingLong((JSONObject p) -> -p.optLong("mtime")));
        Object[] p = page(all, page, 1, 10);
        return o("code", "200", "msg", "", "count", all.size(), "pages", p[1], "docs", p[0]);
    }

    private void forum() {
        forum("user_login", true, q -> ret(o("uid", q.user().id, "nick", q.user().nick)));
        forum("get_all_tag", true, q -> {
            q.user();
            return ret(s.seed.optJSONArray("forum_tags"));
        });
        forum("citysearch_new", false, q -> {
            List<String> tags = q.list("tag");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject p : posts) {
                if (tags.isEmpty() || tags.contains(p.optString("tid")) || tags.contains("")) {
                    l.add(p);
                }
            }
            List<JSONObject> ads = s.seedList("forum_ads");
            return docs(l, q.i("p", 1)).put("adver_pos", ads.isEmpty() ? -1 : 2).put("adver", new JSONArray(ads));
        });
        forum("search_v2", false, q -> {
            String word = q.p("q").trim().toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && q.i("p", 1) == 1) {
                searches.merge(word, 1, Integer::sum);
            }
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject p : posts) {
                boolean type = q.p("t").equals("all") || q.p("t").isEmpty() || p.optString("ftype").equals(q.p("t"));
                if (type && (p.optString("title") + " " + p.optString("des")).toLowerCase(Locale.ROOT).contains(word)) {
                    JSONObject tag = s.seedItem("forum_tags", "tid", p.optString("tid"));
                    l.add(new JSONObject(p.toString()).put("tag", tag == null ? "" : tag.optString("tdesc")));
                }
            }
            return docs(l, q.i("p", 1));
        });
        forum("get_hot_v2", false, q -> {
            List<Map.Entry<String, Integer>> l = new ArrayList<>(searches.entrySet());
            l.sort((a, b) -> b.getValue() - a.getValue());
            JSONArray top = new JSONArray();
            for (Map.Entry<String, Integer> e : l.subList(0, Math.min(10, l.size()))) {
                top.put(o("k", e.getKey(), "c", String.valueOf(e.getValue())));
            }
            return o("top", top, "hot", s.seed.optJSONArray("hot_keys"));
        });
        forum("get_my_share", true, q -> {
            User u = q.user();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject p : posts) {
                if (p.optString("authorid").equals(u.id)) {
                    l.add(p);
                }
            }
            JSONObject d = docs(l, q.i("p", 0) + 1);
            return ret(o("count", d.get("count"), "pages", d.get("pages"), "tdocs", d.get("docs")));
        });
        forum("get_with_me", true, q -> {
            User u = q.user();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : comments) {
                JSONObject p = post(c.optString("mid"));
                boolean mine = c.optString("reply_id").equals(u.id) || p.optString("authorid").equals(u.id) && c.optString("parent").isEmpty();
                if (mine && !c.optString("uid").equals(u.id)) {
                    l.add(0, o("mid", p.optString("mid"), "title", p.optString("title"), "nick", c.optString("nick"), "time", c.optString("time")));
                }
            }
            Object[] p = page(l, q.i("p", 0) + 1, 1, 10);
            return ret(o("count", l.size(), "pages", p[1], "data", p[0]));
        });
        forum("share", true, q -> {
            User u = q.user();
            JSONObject b = new JSONObject(q.text());
            String mid = "M" + s.newId();
            JSONArray imgs = new JSONArray(), in = b.optJSONArray("imgs");
            for (int i = 0; in != null && i < in.length(); i++) {
                String url = "http://content.example/img/" + mid + "_" + i + ".jpg";
                s.files.put(url, Base64.getMimeDecoder().decode(in.optString(i)));
                imgs.put(url);
            }
            JSONArray tag = b.optJSONArray("tag");
            String title = StandInServer.dec(b.optString("title"), 1);
            if (title.trim().isEmpty()) {
                throw new Fail("3038", "标题不能为空");
            }
            JSONObject a = b.optJSONObject("att");
            posts.add(o("mid", mid, "fname", "", "title", title, "mtime", now(), "authorid", u.id, "author", u.nick,
                    "tid", tag == null ? "" : tag.optString(0), "ftype", "pan", "fsize", "", "flag", "0",
                    "des", StandInServer.dec(b.optString("des"), 1), "zan_num", 0, "cai_num", 0, "pl_num", 0, "scan_num", 0,
                    "vfrom", q.p("plat"), "user_flag", 0, "img_url", imgs, "down_urls", b.optJSONArray("down_url"),
                    "att", o("be_fp", "0", "be_qj", "0", "ud", "", "cor", "", "new_start", 0, "score", a == null ? "0" : a.optString("score", "0"))));
            return ret(o("mid", mid, "stat", "1")).put("att", att(u));
        });
        forum("get_share", true, q -> ret(post(q.p("mid"))));
        forum("scan", true, q -> {
            JSONObject p = post(q.p("mid"));
            p.put("scan_num", p.optInt("scan_num") + 1);
            return ret(o("scan_num", String.valueOf(p.optInt("scan_num"))));
        });
        forum("report", true, q -> {
            User u = q.user();
            post(q.p("mid"));
            reports.add(o("mid", q.p("mid"), "uid", u.id, "txt", q.p("txt"), "time", now()));
            return ret("");
        });
        forum("get_access_token_new", true, q -> {
            User u = q.user();
            JSONObject p = post(q.p("mid"));
            JSONObject a = p.optJSONObject("att");
            int cost = a == null ? 0 : a.optInt("score");
            boolean vip = u.vipEnd > now();
            if (a != null && a.optString("vip").equals("1") && !vip) {
                throw new Fail("3040", "该资源需要VIP");
            }
            String mid = p.optString("mid"), key = u.id + ":" + mid;
            List<String> queue = queues.computeIfAbsent(mid, k -> new ArrayList<>());
            int busy = 0;
            for (String k : watching.keySet()) {
                busy += k.endsWith(":" + mid) ? 1 : 0;
            }
            int slots = a == null ? 0 : a.optInt("slots");
            if (!vip && slots > 0 && !watching.containsKey(key) && (busy >= slots || !queue.isEmpty() && !queue.get(0).equals(u.id))) {
                if (!queue.contains(u.id)) {
                    queue.add(u.id);
                }
                return o("code", "3047", "msg", "排队中", "ret", o("sort_pos", queue.indexOf(u.id) + 1));
            }
            queue.remove(u.id);
            boolean real = !vip && cost > 0 && !watching.containsKey(key);
            if (real && u.score < cost) {
                throw new Fail("3041", "积分不足");
            }
            if (real) {
                s.addScore(u, -cost, "观看 " + p.optString("title"));
            }
            watching.putIfAbsent(u.id + ":" + p.optString("mid"), now());
            return ret(o("access_token", "http://content.example/video/" + p.optString("mid") + ".mp4?token=" + q.p("token")))
                    .put("att", att(u)).put("cost", o("score_n", cost)).put("vip", o("flag", vip ? 1 : 0, "stime", 0)).put("real_cost", real);
        });
        s.on("activity.example", "/user_watch_alive.php", true, q -> {
            User u = q.user();
            String key = u.id + ":" + q.p("mid");
            if (!q.p("act").equals("online")) {
                watching.remove(key);
                return ret("");
            }
            long start = watching.computeIfAbsent(key, k -> now());
            return ret(o("stime", now() - start, "s_vip_flag", u.vipEnd > now()));
        });
    }

    // ---- comments and votes ----

    private JSONObject comment(String id) {
        for (JSONObject c : comments) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        throw new Fail("3031", "评论不存在");
    }

    private JSONObject replyJson(JSONObject c) {
        return o("id", c.optString("id"), "uid", c.optString("uid"), "nick", c.optString("nick"), "txt", c.optString("txt"),
                "time", c.optString("time"), "user_flag", 0, "reply_id", c.optString("reply_id"),
                "reply_nick", c.optString("reply_nick"), "plat", c.optString("plat"));
    }

    /** Replies of comment id with index above from (dir 1) or below it (dir 0), ten at most; lindex is the last one's. */
    private JSONObject replies(String id, int from, boolean up) {
        List<JSONObject> all = new ArrayList<>(), l = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.optString("parent").equals(id)) {
                all.add(c);
                if ((up ? c.optInt("index") > from : c.optInt("index") < from) && l.size() < 10) {
                    l.add(c);
                }
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject c : l) {
            a.put(replyJson(c));
        }
        return o("count", all.size(), "hindex", l.isEmpty() ? -1 : l.get(0).optInt("index"),
                "lindex", l.isEmpty() ? -1 : l.get(l.size() - 1).optInt("index"), "reply_data", a);
    }

    private JSONObject commentJson(JSONObject c, User me) throws Exception {
        String k = me.id + ":" + c.optString("id");
        JSONObject r = replies(c.optString("id"), -1, true);
        return replyJson(c).put("reply_data", r).put("reply_num", String.valueOf(r.optInt("count")))
                .put("zan", o("zan_num", String.valueOf(c.optInt("zan_num")), "hzan", votes.getOrDefault(k, 0) > 0 ? "1" : "0"))
                .put("cai", o("cai_num", String.valueOf(c.optInt("cai_num")), "hcai", votes.getOrDefault(k, 0) < 0 ? "1" : "0"));
    }

    /** Top-level comments of post mid, newest first, ten with index below pindex (0: the newest). */
    private JSONObject commentPage(String mid, int pindex, User me) throws Exception {
        List<JSONObject> all = new ArrayList<>(), l = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.optString("mid").equals(mid) && c.optString("parent").isEmpty()) {
                all.add(0, c);
            }
        }
        for (JSONObject c : all) {
            if ((pindex <= 0 || c.optInt("index") < pindex) && l.size() < 10) {
                l.add(c);
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject c : l) {
            a.put(commentJson(c, me));
        }
        return o("count", all.size(), "hindex", l.isEmpty() ? -1 : l.get(0).optInt("index"),
                "lindex", l.isEmpty() ? -1 : l.get(l.size() - 1).optInt("index"), "list", a);
    }

    private void comments() {
        forum("pinglun_new", true, q -> {
            User u = q.user();
            JSONObject p = post(q.p("mid"));
            if (!q.raw.containsKey("txt")) {
                return ret(commentPage(p.optString("mid"), q.i("pindex", 0), u));
            }
            if (q.p("txt").trim().isEmpty()) {
                throw new Fail("3078", "评论内容不能为空");
            }
            String parent = q.p("reply_pid");
            if (!parent.isEmpty()) {
                comment(parent);
            }
            JSONObject c = o("id", "C" + s.newId(), "mid", p.optString("mid"), "parent", parent, "uid", u.id, "nick", u.nick,
                    "txt", q.p("txt"), "time", String.valueOf(now()), "reply_id", q.p("reply_id"), "reply_nick", q.p("reply_nick"),
                    "plat", q.p("plat"), "index", ++index, "zan_num", 0, "cai_num", 0);
            comments.add(c);
            p.put("pl_num", p.optInt("pl_num") + 1);
            JSONObject r = parent.isEmpty()
                    ? o("count", p.optInt("pl_num"), "hindex", index, "lindex", index, "list", new JSONArray().put(commentJson(c, u)))
                    : o("count", replies(parent, -1, true).optInt("count"), "hindex", index, "lindex", index,
                    "reply_data", new JSONArray().put(replyJson(c)));
            return ret(r).put("att", att(u));
        });
        forum("get_pinglun_by_id", true, q -> {
            User u = q.user();
            comment(q.p("pid"));
            return ret(replies(q.p("pid"), q.i("pindex", -1), q.p("dir").equals("1")));
        });
        forum("zan_v2", true, q -> ret(vote(q, true)));
        forum("cai", true, q -> ret(vote(q, false)));
    }

    /** Up (zan) or down (cai) vote on a comment; the same vote again takes it back. */
    private JSONObject vote(Req q, boolean zan) throws Exception {
        User u = q.user();
        JSONObject c = comment(q.p("mid"));
        String k = u.id + ":" + c.optString("id");
        int old = votes.getOrDefault(k, 0), now = zan ? 1 : -1;
        if (old != 0) {
            c.put(old > 0 ? "zan_num" : "cai_num", c.optInt(old > 0 ? "zan_num" : "cai_num") - 1);
        }
        if (old == now) {
            votes.remove(k);
        } else {
            votes.put(k, now);
            c.put(zan ? "zan_num" : "cai_num", c.optInt(zan ? "zan_num" : "cai_num") + 1);
        }
        int v = votes.getOrDefault(k, 0);
        return o("zan_num", String.valueOf(c.optInt("zan_num")), "cai_num", String.valueOf(c.optInt("cai_num")),
                "hzan", v > 0 ? "1" : "0", "hcai", v < 0 ? "1" : "0");
    }

    // ---- accelerator ----

    private User accel(Req q) {
        User u = s.users.get(s.accelTokens.get(q.p("token")));
        if (u == null) {
            throw new Fail("3033", "登录已失效，请重新登录");
        }
        return u;
    }

    private void accelerator() {
        s.on("service.example", "/api/login.php", true, q -> {
            User u = s.userByPhone(q.p("phone"));
            if (u == null || !u.pwd.equals(q.p("pwd"))) {
                throw new Fail("2011", "帐号或密码错误");
            }
            String token = StandInServer.md5("vpn" + u.id + s.rnd.nextLong());
            s.accelTokens.values().remove(u.id);
            s.accelTokens.put(token, u.id);
            return ok(o("token", token));
        });
        s.on("service.example", "/api/get_vpn_package.php", true, q -> {
            accel(q);
            return ok(s.seed.optJSONObject("vpn_packages"));
        });
        s.on("service.example", "/api/get_operator_list.php", true, q -> {
            accel(q);
            return ok(s.seed.optJSONArray("operators"));
        });
        s.on("service.example", "/api/get_vpn_order_batch.php", true, q -> {
            User u = accel(q);
            JSONObject pkg = null;
            for (String group : new String[]{"jingtai", "dongtai"}) {
                JSONArray a = s.seed.optJSONObject("vpn_packages").optJSONArray(group);
                for (int i = 0; i < a.length(); i++) {
                    pkg = a.optJSONObject(i).optString("id").equals(q.p("package")) ? a.optJSONObject(i) : pkg;
                }
            }
            int n = q.i("vnum", 0);
            if (pkg == null || n < pkg.optInt("min", 1) || n > pkg.optInt("max", 1)) {
                throw new Fail("5021", "套餐或数量不正确");
            }
            Order o = new Order();
            o.id = "V" + s.newId();
            o.uid = u.id;
            o.kind = "vpn";
            o.pkg = pkg.optString("id");
            o.pkgName = pkg.optString("name");
            o.num = n;
            o.type = q.p("isp");
            o.price = pkg.optDouble("price") * n;
            o.cash = (int) Math.round(o.price * 100);
            o.productId = o.pkg;
            o.ctime = now();
            o.etime = now() + 1800;
            s.orders.put(o.id, o);
            return ok(o("id", o.id, "cash_pay", String.valueOf(o.cash)));
        });
    }

    // ---- payment SDK ----

    private static JSONObject sdkOk(Object... kv) throws Exception {
        return o(kv).put("err_code", "1").put("err_msg", "成功");
    }

    private void sdk() {
        s.on("gateway.example", "/GetOrder.php", true, q -> {
            Order o = s.orders.get(q.p("cp_oid"));
            if (o == null || !MainApi.state(o).equals("0")) {
                throw new Fail("0", "订单不存在或已失效");
            }
            if (!q.p("amount").equals(String.valueOf(o.cash))) {
                throw new Fail("0", "金额与订单不符");
            }
            String oid = "Z" + s.newId(), type = q.p("pay_type");
            sdkOrders.put(oid, o.id);
            JSONObject r = sdkOk("oid", oid);
            if (type.equals("105") || type.equals("102")) {
                StringBuilder hex = new StringBuilder();
                for (byte b : StandInServer.PNG) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                r.put("qrcode", hex.toString());
            } else if (type.equals("103")) {
                r.put("wxpdata", o("appid", "wxstandin", "partnerid", "1900000109", "prepayid", oid, "noncestr", StandInServer.md5(oid),
                        "timestamp", String.valueOf(now()), "package", "Sign=WXPay", "sign", StandInServer.md5(oid + o.cash)).toString());
            } else if (type.equals("108")) {
                r.put("wxpdata", o("appId", "qqstandin", "nonce", StandInServer.md5(oid), "timeStamp", String.valueOf(now()),
                        "tokenId", oid, "pubAcc", "", "pubAccHint", "", "bargainorId", "1900000109", "sigType", "HMAC-SHA1",
                        "sig", StandInServer.md5(oid + o.cash)).toString());
            } else {
                r.put("wxpdata", "partner=\"standin\"&out_trade_no=\"" + oid + "\"&subject=\"" + q.p("product_name")
                        + "\"&total_fee=\"" + MainApi.money2(o.cash / 100.0) + "\"&sign=\"" + StandInServer.md5(oid) + "\"");
            }
            return r;
        });
        s.on("gateway.example", "/QuerySyncOrder.php", true, q -> {
            Order o = s.orders.get(sdkOrders.get(q.p("order_id")));
            if (o == null) {
                throw new Fail("0", "订单不存在");
            }
            String st = MainApi.state(o);
            return sdkOk("trad_state", st.equals("1") ? "SUCCESS" : st.equals("2") ? "CLOSED" : "NOTPAY",
                    "pay_type", "", "product_name", o.pkgName);
        });
        s.on("gateway.example", "/update.php", true, q -> {
            JSONObject u = s.seed.optJSONObject("sdk_update");
            boolean newer = u.optDouble("ver") > parse(q.p("sdkver"));
            return sdkOk("data", newer ? new JSONObject(u.toString()).put("update", "1") : o("update", "0"));
        });
        s.on("stat.example", "/UserStat.php", true, q -> sdkOk());
        s.on("gateway.example", "/SendSMS.php", true, q -> {
            if (!q.p("phone").matches("1\\d{10}")) {
                throw new Fail("0", "手机号格式不正确");
            }
            return sdkOk("key", code(q.p("phone")), "ltimes", "4");
        });
        s.on("gateway.example", "/vcode/get_vcode.php", false, q -> {
            String key = code("");
            StringBuilder hex = new StringBuilder();
            for (byte b : StandInServer.PNG) {
                hex.append(String.format("%02x", b & 0xff));
            }
            s.sms("captcha", s.vkeys.get(key)[1]);
            return o("src", hex.toString(), "key", key);
        });
        s.on("gateway.example", "/UserGate.php", true, q -> {
            String act = q.p("act"), uname = q.p("uname");
            JSONObject u = act.equals("login") || act.equals("registry") ? sdkUsers.get(uname) : sdkUsers.get(sdkTokens.get(q.p("user_token")));
            if (act.equals("registry")) {
                checkSdkCode(q, uname.contains("@") ? "" : uname);
                if (u != null) {
                    throw new Fail("2001", "账号已存在");
                }
                sdkUsers.put(uname, u = o("uname", uname, "pwd", q.p("pwd"), "uid", "S" + s.newId(), "unick", uname));
            } else if (act.equals("login")) {
                if (!q.p("vkey").isEmpty()) {
                    checkSdkCode(q, "");
                }
                if (u == null || !u.optString("pwd").equals(q.p("pwd"))) {
                    throw new Fail("2011", "账号或密码错误");
                }
            } else if (u == null) {
                throw new Fail("2010", "登录已失效");
            }
            String time = String.valueOf(now());
            s.sdkTimes.add(time);
            switch (act) {
                case "logout":
                    sdkTokens.remove(q.p("user_token"));
                    return sdkOk();
                case "alive":
                    return sdkOk("time", time);
                case "bind":
                case "report":
                    u.put("role", q.jo("data"));
                    return sdkOk("time", time);
                default:
                    String token = StandInServer.md5(uname + s.rnd.nextLong());
                    sdkTokens.put(token, uname);
                    return sdkOk("token", token, "uid", u.optString("uid"), "unick", u.optString("unick"), "time", time,
                            "alivetime", s.seed.optString("sdk_alivetime"));
            }
        });
    }

    /** A new SMS (phone) or captcha ("") code; its key. */
    private String code(String phone) {
        String key = StandInServer.md5(phone + s.rnd.nextLong()), code = s.randomDigits(phone.isEmpty() ? 4 : 6);
        s.vkeys.put(key, new String[]{phone, code, String.valueOf(now() + 600)});
        if (!phone.isEmpty()) {
            s.sms(phone, code);
        }
        return key;
    }

    private void checkSdkCode(Req q, String phone) {
        String[] v = s.vkeys.remove(q.p("vkey"));
        if (v == null || !v[0].equals(phone) || !v[1].equalsIgnoreCase(q.p("vcode")) || Long.parseLong(v[2]) < now()) {
            throw new Fail("2013", "验证码错误");
        }
    }

    private static double parse(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- market ----

    private JSONObject game(JSONObject g) throws Exception {
        return new JSONObject(g.toString()).put("title", g.optString("name"));
    }

    private void market() {
        s.on("market.example", "/vr/glist.php", true, q -> {
            JSONArray all = new JSONArray();
            List<JSONObject> typed = new ArrayList<>();
            String name = q.p("sname").trim();
            for (JSONObject g : s.seedList("games")) {
                if (name.isEmpty() || g.optString("sname").contains(name) || g.optString("name").contains(name)) {
                    all.put(game(g));
                }
                if (q.p("tid").isEmpty() || q.p("tid").equals("0") || g.optString("tid").equals(q.p("tid"))) {
                    typed.add(game(g));
                }
            }
            if (q.raw.containsKey("act")) {
                Object[] p = page(typed, q.i("p", 0), 0, 10);
                return ok(o("page", p[1], "recom", p[0]));
            }
            return ok(all);
        });
        s.on("market.example", "/vr/minfo.php", true, q -> {
            List<String> ids = q.list("id");
            JSONObject g = ids.isEmpty() ? null : s.seedItem("games", "id", ids.get(0));
            if (g == null) {
                throw new Fail("5011", "游戏不存在");
            }
            JSONArray recom = new JSONArray();
            for (JSONObject x : s.seedList("games")) {
                if (x != g) {
                    recom.put(game(x));
                }
            }
            return ok(new JSONArray().put(game(g).put("recom", recom)));
        });
        s.on("market.example", "/vr/game_list.php", true, q -> {
            JSONArray a = new JSONArray();
            for (JSONObject g : s.seedList("games")) {
                a.put(game(g));
            }
            return ok(a);
        });
        s.on("market.example", "/vr/data_stat.php", true, q -> {
            String fid = q.jo("data").optString("fid");
            for (JSONObject a : s.fuzhu) {
                if (a.optString("id").equals(fid)) {
                    a.put("down_nums", a.optInt("down_nums") + 1);
                }
            }
            return ok("");
        });
        s.on("market.example", "/vr/tryterm_index.php", false, q -> {
            JSONObject g = s.seedItem("games", "id", s.seed.optString("try_game"));
            return o("code", "200", "id", g.optString("id"), "img", g.optJSONArray("imgs").optString(0));
        });
        s.on("app.example", "/download", false, q -> ("stand-in file " + q.path).getBytes(StandardCharsets.UTF_8));
    }
}
