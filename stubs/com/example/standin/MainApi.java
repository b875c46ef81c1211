// Stand-in for the main API at http://api.example/api/*.php (ApiConfig's PATH_* routes): users, devices,
// orders, packages, vouchers, VIP, scores, messages, fuzhu scripts, uploads and ads, computed from the
// stand-in's state. Part of StandInServer.
package com.example.standin;

import com.example.standin.StandInServer.Device;
import com.example.standin.StandInServer.Fail;
import com.example.standin.StandInServer.Order;
import com.example.standin.StandInServer.Req;
import com.example.standin.StandInServer.Route;
import com.example.standin.StandInServer.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.example.standin.StandInServer.fmt;
import static com.example.standin.StandInServer.now;
import static com.example.standin.StandInServer.o;
import static com.example.standin.StandInServer.ok;
import static com.example.standin.StandInServer.page;
import static com.example.standin.StandInServer.ret;

final class MainApi {
    static final long DAY = 86400, RECYCLE = 7 * DAY;
    private final StandInServer s;
    private final Map<String, String[]> reserved = new HashMap<>();   // device id -> {uid, type, devType}
    private final List<JSONObject> transfers = new ArrayList<>(), backups = new ArrayList<>(), restores = new ArrayList<>();
    private final Map<String, JSONObject> tasks = new HashMap<>();
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    private final Map<String, String> turntableDay = new HashMap<>(), rewardDay = new HashMap<>();
    private int line;

    MainApi(StandInServer s) throws Exception {
        this.s = s;
        for (JSONObject f : s.seedList("fuzhu")) {
            s.fuzhu.add(new JSONObject(f.toString()).put("state", "1"));
        }
    }

    private void on(String name, Route r) {
        s.on("api.example", "/api/" + name + ".php", true, r);
    }

    void register() {
        users();
        devices();
        deviceOps();
        orders();
        goods();
        scoresAndMessages();
        fuzhu();
        s.on("api.example", "/standin/pay", false, q -> {
            Order o = s.orders.get(q.p("order_id"));
            if (!q.method.equals("POST") || o == null || !state(o).equals("0")) {
                throw new Fail("5020", "订单不存在或不是待支付");
            }
            apply(o);
            return ok(o.id);
        });
        s.on("api.example", "/api/get_task_info.php", false, q -> {
            JSONObject t = tasks.get(q.p("task_id"));
            if (t == null) {
                throw new Fail("5001", "任务不存在");
            }
            Device d = s.devices.get(t.optString("tid"));
            boolean done = now() - t.optLong("ctime") >= 5, good = d != null && d.expire > now();
            if (done && good && d.installed.indexOf(t.optString("name")) < 0) {
                d.installed.add(t.optString("name"));
            }
            return ok(o("task_id", t.optString("task_id"), "task_cmd", t.optString("task_cmd"),
                    "state", !done ? "1" : good ? "3" : "2", "fcode", done && !good ? "2030" : "", "fmsg", done && !good ? "设备已到期" : ""));
        });
    }

    // ---- users ----

    private void users() {
        on("get_phone_vcode", q -> {
            String phone = q.p("phone");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail("2003", "手机号格式不正确");
            }
            String vkey = StandInServer.md5(phone + s.rnd.nextLong()), code = s.randomDigits(6);
            s.vkeys.put(vkey, new String[]{phone, code, String.valueOf(now() + 600)});
            s.sms(phone, code);
            return ok(o("vkey", vkey));
        });
        on("register2", q -> {
            String phone = q.p("phone");
            if (s.userByPhone(phone) != null) {
                throw new Fail("2001", "该手机号已注册");
            }
            if (q.p("pwd").isEmpty()) {
                throw new Fail("2004", "密码不能为空");
            }
            checkCode(q, phone);
            User u = new User();
            u.id = s.newId();
            u.phone = phone;
            u.pwd = q.p("pwd");
            u.nick = q.p("nick").isEmpty() ? "用户" + phone.substring(7) : q.p("nick");
            u.invCode = Integer.toString(Integer.parseInt(u.id) * 7 + 100000, 36).toUpperCase(Locale.ROOT);
            for (User inv : s.users.values()) {
                if (!q.p("inv_code").isEmpty() && inv.invCode.equalsIgnoreCase(q.p("inv_code"))) {
                    u.inviter = inv.id;
                    int n = score("invite");
                    inv.invScore += n;
                    s.addScore(inv, n, "邀请好友注册");
                }
            }
            s.users.put(u.id, u);
            s.addScore(u, score("new_user"), "注册奖励");
            for (JSONObject g : s.seedList("goods")) {
                if (g.optBoolean("new_user")) {
                    u.goods.add(voucher(g));
                }
            }
            s.message(u, "欢迎", "欢迎使用云手机，" + u.nick);
            return ok(userJson(u, login(u)));
        });
        on("tlogin", q -> {
            User u = s.userByPhone(q.p("phone"));
            if (u == null || !u.pwd.equals(q.p("pwd"))) {
                throw new Fail("2011", "帐号或密码错误");
            }
            if (!q.p("vkey").isEmpty() || !q.p("vcode").isEmpty()) {
                checkCode(q, u.phone);
            }
            return ok(userJson(u, login(u)));
        });
        on("find_password", q -> {
            User u = s.userByPhone(q.p("account"));
            if (u == null) {
                throw new Fail("2005", "帐号不存在");
            }
            checkCode(q, u.phone);
            if (q.p("pwd").isEmpty()) {
                throw new Fail("2004", "密码不能为空");
            }
            u.pwd = q.p("pwd");
            s.tokens.values().removeIf(t -> t[0].equals(u.id));
            return ok("");
        });
        on("cancel_account", q -> {
            User u = q.user();
            checkCode(q, u.phone);
            s.users.remove(u.id);
            s.tokens.values().removeIf(t -> t[0].equals(u.id));
            for (Device d : s.devices.values()) {
                if (d.owner.equals(u.id) && d.recycled == 0) {
                    d.recycled = now();
                }
            }
            return ok("");
        });
        on("modify_nick", q -> {
            User u = q.user();
            if (q.p("new_nick").trim().isEmpty()) {
                throw new Fail("2006", "昵称不能为空");
            }
            u.nick = q.p("new_nick").trim();
            return ok(u.nick);
        });
        on("query_user_info", q -> {
            User u = q.user();
            int invited = 0;
            for (User x : s.users.values()) {
                invited += x.inviter.equals(u.id) ? 1 : 0;
            }
            double money = 0;
            int n = 0;
            for (JSONObject g : usableGoods(u)) {
                money += g.optDouble("content");
                n++;
            }
            return ok(o("score", u.score, "inv_num", invited, "inv_code", u.invCode, "invnum_pay", u.invPay,
                    "total_invscore", u.invScore, "score_onehour", score("per_hour"),
                    "goods", o("all_nums", n, "all_money", money2(money))));
        });
    }

    private String login(User u) {
        s.tokens.values().removeIf(t -> t[0].equals(u.id));
        String token = StandInServer.md5(u.id + ":" + s.rnd.nextLong());
        s.tokens.put(token, new String[]{u.id, String.valueOf(now() + 7 * DAY)});
        return token;
    }

    private void checkCode(Req q, String phone) {
        String[] v = s.vkeys.get(q.p("vkey"));
        if (v == null || !v[0].equals(phone) || !v[1].equals(q.p("vcode")) || Long.parseLong(v[2]) < now()) {
            throw new Fail("2002", "验证码错误或已过期");
        }
        s.vkeys.remove(q.p("vkey"));
    }

    JSONObject userJson(User u, String token) throws Exception {
        return o("id", u.id, "nick", u.nick, "token", token, "pushmsg", "1", "score", u.score, "vip_info", vipInfo(u));
    }

    private JSONObject vipInfo(User u) throws Exception {
        long left = u.vipEnd - now();
        int gval = 0;
        for (Order o : s.orders.values()) {
            gval += o.uid.equals(u.id) && o.state.equals("1") ? (int) o.price : 0;
        }
        // The level is the last one whose growth value the user reached; the bar runs to the next one.
        JSONArray levels = s.seed.optJSONArray("vip_levels");
        int i = 0;
        while (i + 1 < levels.length() && gval >= levels.optJSONObject(i + 1).optInt("gval")) {
            i++;
        }
        JSONObject cur = levels.optJSONObject(i), up = levels.optJSONObject(Math.min(i + 1, levels.length() - 1));
        return o("is_vip", left > 0, "vip_extime", fmt(u.vipEnd), "ex_day", u.vipEnd == 0 ? 0 : (Math.abs(left) + DAY - 1) / DAY,
                "img", new JSONObject(s.seed.optJSONObject("vip_img").toString()).put("cur_vip", cur.optString("name")).toString(),
                "gval", o("d_gval", left > 0 ? cur.optInt("d_gval") : 0, "up_gval", Math.max(up.optInt("gval"), gval), "gval", gval,
                        "up_vip", up.optString("vip")));
    }

    private int score(String key) {
        return s.seed.optJSONObject("score").optInt(key);
    }

    // ---- devices ----

    private boolean alive(Device d) {
        return (d.recycled == 0 || d.recycled > now()) && now() < d.expire + RECYCLE;
    }

    private boolean authActive(Device d) {
        return d.authUid != null ? d.authEnd > now() : d.authCode != null && d.codeEnd > now();
    }

    /** A device the user owns, or (withAuth) one authorised to the user. */
    private Device device(User u, String id, boolean withAuth) {
        Device d = s.devices.get(id);
        if (d == null || !alive(d) || !(d.owner.equals(u.id) || withAuth && u.id.equals(d.authUid) && authActive(d))) {
            throw new Fail("5001", "设备不存在");
        }
        return d;
    }

    Device newDevice(String id, User u, String type, String devType, long days) {
        Device d = new Device();
        d.id = id == null ? "CP" + s.newId() : id;
        d.owner = u.id;
        d.name = "云手机" + d.id.substring(d.id.length() - 4);
        d.type = type.isEmpty() ? "2" : type;
        d.devType = devType.isEmpty() ? "1" : devType;
        JSONArray lines = s.seed.optJSONObject("server_lines").names();
        d.group = lines.optString(line++ % lines.length());
        d.fw = s.seedList("firmware").get(0).optString("ver");
        d.ctime = now();
        d.expire = now() + days * DAY;
        s.devices.put(d.id, d);
        return d;
    }

    private String typeName(String devType) {
        JSONObject t = s.seedItem("dev_types", "id", devType);
        return t == null ? "" : t.optString("name");
    }

    JSONObject deviceJson(Device d, User me) throws Exception {
        long now = now(), left = Math.max(0, d.expire - now);
        List<JSONObject> fw = s.seedList("firmware");
        String latest = fw.get(fw.size() - 1).optString("ver");
        boolean owner = d.owner.equals(me.id), auth = authActive(d);
        JSONObject j = o("id", d.id, "name", d.name, "group", d.group, "type", d.type, "dev_type", d.devType,
                "dev_type_name", typeName(d.devType), "area", d.group,
                "state", left == 0 || d.state == 2 ? 2 : d.busyUntil > now ? 4 : 1,
                "atime", left, "detime", left > 0 ? 0 : Math.max(0, d.expire + RECYCLE - now), "otime", left,
                "is_auth", !auth ? "0" : owner ? "1" : "2", "own_uid", d.owner,
                "token", "u" + d.id + "#" + StandInServer.md5(d.id).substring(0, 8), "address", "rtsp://127.0.0.1/" + d.id,
                "port_ctrl", 9000, "mode_flag", "1", "fw_ver", latest.equals(d.fw) ? "" : latest,
                "utime", String.valueOf((owner && auth ? 0 : d.authUid != null && !owner ? d.authEnd - now : left) / 3600),
                "ctime", d.ctime, "is_forever", 0, "backup", 1);
        if (auth) {
            User to = d.authUid == null ? null : s.users.get(d.authUid);
            j.put("auth_info", o("is_code", d.authUid == null, "uname", to == null ? "" : to.phone,
                    "code", d.authCode == null ? "" : d.authCode, "a_extime", fmt(d.authUid == null ? d.codeEnd : d.authEnd),
                    "auth_desc", d.authUid == null ? "授权码未使用" : "已授权给" + (to == null ? "" : to.phone)));
        }
        return j;
    }

    private List<Device> myDevices(User u) {
        List<Device> l = new ArrayList<>();
        for (Device d : s.devices.values()) {
            if (alive(d) && (d.owner.equals(u.id) || u.id.equals(d.authUid) && authActive(d))) {
                l.add(d);
            }
        }
        return l;
    }

    private void devices() {
        on("get_available_equip_list", q -> {
            User u = q.user();
            JSONArray a = new JSONArray();
            for (Device d : myDevices(u)) {
                a.put(deviceJson(d, u));
            }
            return ok(a);
        });
        on("get_equip_info", q -> {
            User u = q.user();
            return ok(deviceJson(device(u, q.p("id"), true), u));
        });
        on("get_equip_connect_info", q -> {
            User u = q.user();
            Device d = device(u, q.p("id"), true);
            if (d.expire <= now()) {
                throw new Fail("2030", "设备已到期，请续费");
            }
            if (d.busyUntil > now()) {
                throw new Fail("2031", "设备正在处理中，请稍后再试");
            }
            if (d.player != null && !d.player.equals(u.id) && d.playerSeen + 30 > now()) {
                return o("code", "2023", "msg", "设备正在被使用，排队中", "data", o("index", "1", "time", 5));
            }
            d.state = 1;
            return ok(deviceJson(d, u));
        });
        on("get_equip_channel_info", q -> {
            device(q.user(), q.p("id"), true);
            return ok(o("address", "rtp://127.0.0.1:5004/" + q.p("id"), "width", 720, "height", 1280));
        });
        on("change_term_state", q -> {
            User u = q.user();
            termCommand(device(u, q.p("term_id"), true), q.p("task_key"));
            return ok("");
        });
        on("change_term_state_batch", q -> {
            User u = q.user();
            for (String id : q.list("term_list")) {
                termCommand(device(u, id, true), q.p("task_key"));
            }
            return ok("");
        });
        on("user_control_term", q -> {
            User u = q.user();
            Device d = device(u, q.p("pid"), true);
            d.player = q.p("act").equals("over") ? null : u.id;
            d.playerSeen = now();
            return ok("");
        });
        on("screen_shot", q -> {
            device(q.user(), q.p("id"), true);
            return StandInServer.PNG;
        });
        on("destroy_device", q -> {
            Device d = device(q.user(), q.p("tid"), false);
            d.recycled = now();
            return ok("");
        });
        on("change_device", q -> {
            User u = q.user();
            Device d = device(u, q.p("term_id"), false);
            if (d.expire <= now()) {
                throw new Fail("2030", "设备已到期，请续费");
            }
            Device n = newDevice(null, u, d.type, d.devType, 0);
            n.expire = d.expire;
            n.name = d.name;
            d.recycled = now();
            d.expire = now();
            return ok(n.id);
        });
        on("save_device_name", q -> {
            Device d = device(q.user(), q.p("pid"), false);
            if (q.p("name").trim().isEmpty()) {
                throw new Fail("2006", "名称不能为空");
            }
            d.name = q.p("name").trim();
            return ok(d.name);
        });
        on("get_server_line", q -> {
            q.user();
            return ok(s.seed.optJSONObject("server_lines"));
        });
        on("user_term_group", q -> {
            User u = q.user();
            if (q.p("act").equals("add")) {
                Object g = q.j("data");
                if (!(g instanceof JSONArray)) {
                    throw new Fail("2007", "分组数据错误");
                }
                u.groups = g.toString();
                return ok("");
            }
            return ok(new JSONArray(u.groups));
        });
        on("term_startup_app", q -> {
            User u = q.user();
            List<String> apps = q.list("app");
            for (String id : q.list("tidlist")) {
                device(u, id, true).apps = apps;
            }
            return ok("");
        });
        on("user_transfer_term", q -> {
            User u = q.user();
            checkCode(q, u.phone);
            User to = s.userByPhone(q.p("uname"));
            if (to == null || to == u) {
                throw new Fail("2008", "转移对象不存在");
            }
            List<String> ids = q.list("tlist");
            for (String id : ids) {
                if (authActive(device(u, id, false))) {
                    throw new Fail("2009", "授权中的设备不能转移");
                }
            }
            for (String id : ids) {
                s.devices.get(id).owner = to.id;
            }
            transfers.add(0, o("tid", ids, "ctime", fmt(now()), "from", u.id, "to", to.id));
            s.message(to, "设备转入", u.phone + " 转移给您 " + ids.size() + " 台设备");
            return ok("");
        });
        on("get_user_term_transfer_list", q -> {
            User u = q.user();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject t : transfers) {
                boolean out = t.optString("from").equals(u.id);
                if (q.p("type").equals("2") ? t.optString("to").equals(u.id) : out) {
                    User other = s.users.get(t.optString(out ? "to" : "from"));
                    l.add(o("tid", t.optJSONArray("tid"), "ctime", t.optString("ctime"), "uname", other == null ? "" : other.phone));
                }
            }
            Object[] p = page(l, q.i("page", 1), 1, 10);
            return ok(o("allpage", p[1], "data", p[0]));
        });
        on("exchange_equipment", q -> ok(redeemDevice(q.user(), q.p("code"))));
        on("exchange_equipment_batch", q -> {
            User u = q.user();
            JSONObject failed = new JSONObject();
            for (String code : q.list("codelist")) {
                try {
                    redeemDevice(u, code);
                } catch (Fail f) {
                    failed.put(code, f.getMessage());
                }
            }
            return ok(failed.length() == 0 ? new JSONArray() : failed);
        });
        on("exchange_term_time_code", q -> {
            User u = q.user();
            Device d = device(u, q.p("tid"), false);
            JSONObject c = redeem(u, q.p("code"), "time");
            d.expire = Math.max(d.expire, now()) + c.optLong("days") * DAY;
            return ok(fmt(d.expire));
        });
        on("user_term_history", q -> {
            User u = q.user();
            JSONArray a = new JSONArray();
            for (Device d : s.devices.values()) {
                if (d.owner.equals(u.id) && !alive(d) && !d.type.equals("5")) {
                    a.put(o("id", d.id, "name", d.name, "ctime", fmt(d.ctime), "etime", fmt(d.expire)));
                }
            }
            return ok(a);
        });
        on("get_user_term_list", q -> {
            User u = q.user();
            List<JSONObject> l = new ArrayList<>();
            for (Device d : myDevices(u)) {
                long left = Math.max(0, d.expire - now());
                int st = left == 0 ? 2 : left < 3 * DAY ? 1 : 0;
                if (d.owner.equals(u.id) && (q.p("stype").equals("2") ? st == 1 : !q.p("stype").equals("3") || st == 2)) {
                    l.add(o("id", d.id, "t_name", d.id, "u_name", d.name, "time", d.ctime, "extime", d.expire, "atime", left,
                            "dev_type", d.devType, "dev_type_name", typeName(d.devType), "time_state", st, "type", d.type));
                }
            }
            Object[] p = page(l, q.i("page", 1), 1, 10);
            return ok(o("allpage", p[1], "data", p[0]));
        });
        on("user_term_upgrade", q -> {
            Device d = device(q.user(), q.p("tid"), false);
            if (d.expire <= now()) {
                throw new Fail("5036", "设备已到期，不能升级");
            }
            JSONArray a = new JSONArray();
            JSONObject cur = s.seedItem("dev_types", "id", d.devType);
            for (JSONObject t : s.seedList("dev_types")) {
                if (cur != null && t.optInt("rank") > cur.optInt("rank") && t.optString("enable").equals("1")) {
                    a.put(o("gap_money", money2(upgradeGap(d, t.optString("id"))), "dev_info", t));
                }
            }
            if (a.length() == 0) {
                throw new Fail("5035", "没有可升级的机型");
            }
            return ok(a);
        });
        on("manage_software", q -> {
            User u = q.user();
            List<Device> mine = myDevices(u);
            Device d = q.p("term_id").isEmpty() ? (mine.isEmpty() ? null : mine.get(0)) : device(u, q.p("term_id"), true);
            if (d == null) {
                throw new Fail("5001", "没有可用的设备");
            }
            JSONObject ex = q.jo("ex_data");
            if (q.p("task_key").equals("upload_sign")) {
                String task = "U" + s.newId(), token = StandInServer.md5(task + s.rnd.nextLong()), path = "/files/" + u.id + "/" + task;
                s.uploads.add(o("uid", u.id, "token", token, "taskid", task, "fname", ex.optString("name"),
                        "url", "http://files.cos.ap-sh.example" + path, "ctime", now(), "expire", now() + 3600));
                return ok(o("appid", "1250000000", "bucket", "files", "token", token, "taskid", task, "path", path,
                        "expiretime", now() + 3600, "region", "ap-sh"));
            }
            if (q.p("task_key").equals("upload_result")) {
                // A finished upload goes to the device and the batch; any other task id clears the unfinished ones.
                JSONObject up = null;
                for (JSONObject x : s.uploads) {
                    up = x.optString("uid").equals(u.id) && x.optString("taskid").equals(ex.optString("taskid")) && x.optBoolean("done") ? x : up;
                }
                if (up == null) {
                    s.uploads.removeIf(x -> x.optString("uid").equals(u.id) && !x.optBoolean("done") && !x.has("fid"));
                    return ok("");
                }
                List<String> to = listOf(ex.optJSONArray("terms"));
                to.add(d.id);
                for (String id : to) {
                    Device t = device(u, id, true);
                    if (!t.installed.contains(up.optString("fname"))) {
                        t.installed.add(up.optString("fname"));
                    }
                }
                return ok("");
            }
            String id = "T" + s.newId();
            tasks.put(id, o("task_id", id, "task_cmd", q.p("task_key"), "tid", d.id, "ctime", now(),
                    "name", q.jo("ex_data").optString("name")));
            return ok(id);
        });
        on("user_terminfo", q -> {
            // A device's attribute sets: {cur_id, list:[{id, name, data}]}; act list/add/rename/apply/del.
            User u = q.user();
            JSONObject b = new JSONObject(new String(Base64.getMimeDecoder().decode(q.text().trim()), StandardCharsets.UTF_8));
            String tid = device(u, b.optString("tid"), true).id, id = b.optString("id");
            if (!u.attrs.has(tid)) {
                u.attrs.put(tid, o("cur_id", "", "list", new JSONArray()));
            }
            JSONObject set = u.attrs.getJSONObject(tid);
            JSONArray list = set.getJSONArray("list");
            int i = list.length() - 1;
            while (i >= 0 && !list.getJSONObject(i).optString("id").equals(id)) {
                i--;
            }
            if (q.p("act").equals("add")) {
                list.put(o("id", "A" + s.newId(), "name", "属性" + (list.length() + 1),
                        "data", o("model", "SM-G9500", "imei", "86" + s.randomDigits(13)).toString()));
            } else if (!q.p("act").equals("list") && i < 0) {
                throw new Fail("5001", "属性不存在");
            } else if (q.p("act").equals("rename")) {
                list.getJSONObject(i).put("name", b.optString("name"));
            } else if (q.p("act").equals("apply")) {
                set.put("cur_id", id);
            } else if (q.p("act").equals("del")) {
                list.remove(i);
                set.put("cur_id", id.equals(set.optString("cur_id")) ? "" : set.optString("cur_id"));
            }
            return ok(set);
        });
        on("request_tryplayequipment", q -> ok(deviceJson(tryDevice(q.user()), q.user())));
        on("request_cloud_game", q -> {
            User u = q.user();
            JSONObject g = s.seedItem("games", "id", q.p("gameid"));
            if (g == null) {
                throw new Fail("5011", "游戏不存在");
            }
            if (q.p("act").equals("get_downurl")) {
                return ok(o("url", g.optString("down_url")));
            }
            Device d = tryDevice(u);
            return o("code", "1", "msg", "成功", "data", o("termcfg", deviceJson(d, u), "timelen", d.expire - now()));
        });
    }

    /** The user's try-play device (type 5, ten minutes), made when there is none running. */
    private Device tryDevice(User u) {
        for (Device d : s.devices.values()) {
            if (d.owner.equals(u.id) && d.type.equals("5") && d.expire > now()) {
                return d;
            }
        }
        Device d = newDevice(null, u, "5", "1", 0);
        d.expire = now() + 600;
        d.recycled = d.expire;
        return d;
    }

    private void termCommand(Device d, String key) {
        if (d.expire <= now()) {
            throw new Fail("2030", "设备已到期，请续费");
        }
        switch (key) {
            case "close_term":
                d.state = 2;
                break;
            case "reset_term":
                d.apps = new ArrayList<>();
                d.installed.clear();
                d.state = 1;
                d.busyUntil = now() + 20;
                break;
            case "reboot_term":
                d.state = 1;
                d.busyUntil = now() + 10;
                break;
            default:
                break;
        }
    }

    /** A seed code works once for each user. */
    private JSONObject redeem(User u, String code, String kind) throws Exception {
        for (JSONObject c : s.seedList("redeem")) {
            if (c.optString("code").equalsIgnoreCase(code.trim()) && c.optString("kind").equals(kind)) {
                JSONObject usedBy = c.optJSONObject("used_by");
                if (usedBy == null) {
                    c.put("used_by", usedBy = new JSONObject());
                }
                if (usedBy.has(u.id)) {
                    throw new Fail("5010", "兑换码已使用");
                }
                usedBy.put(u.id, true);
                return c;
            }
        }
        throw new Fail("5010", "兑换码无效");
    }

    private String redeemDevice(User u, String code) throws Exception {
        JSONObject c = redeem(u, code, "device");
        return newDevice(null, u, c.optString("type"), c.optString("dev_type"), c.optLong("days")).id;
    }

    private double upgradeGap(Device d, String devType) {
        JSONObject from = s.seedItem("dev_types", "id", d.devType), to = s.seedItem("dev_types", "id", devType);
        long days = (d.expire - now() + DAY - 1) / DAY;
        return Math.max(0, (to.optDouble("day_price") - from.optDouble("day_price")) * days);
    }

    // ---- authorisation, firmware, backups ----

    private void deviceOps() {
        on("term_auth_oper", q -> {
            User u = q.user();
            JSONObject data = q.jo("data");
            String act = q.p("act");
            if (act.equals("code_auth")) {
                for (Device d : s.devices.values()) {
                    if (alive(d) && d.authUid == null && d.authCode != null && d.authCode.equals(data.optString("auth_code"))
                            && d.codeEnd > now() && !d.owner.equals(u.id)) {
                        d.authUid = u.id;
                        d.authEnd = now() + d.authHours * 3600L;
                        return ok("");
                    }
                }
                throw new Fail("2040", "授权码无效或已过期");
            }
            Device d = device(u, data.optString("tid"), true);
            boolean owner = d.owner.equals(u.id);
            switch (act) {
                case "user_auth":
                case "get_auth_code": {
                    int hours = data.optInt("utime");
                    if (!owner || hours < 1 || hours * 3600L > d.expire - now()) {
                        throw new Fail("2041", owner ? "授权时长超出设备剩余时间" : "不能授权他人的设备");
                    }
                    d.authCode = null;
                    d.authUid = null;
                    if (act.equals("user_auth")) {
                        User to = s.userByPhone(data.optString("uname"));
                        if (to == null || to == u) {
                            throw new Fail("2008", "授权对象不存在");
                        }
                        d.authUid = to.id;
                        d.authEnd = now() + hours * 3600L;
                        s.message(to, "设备授权", u.phone + " 授权给您一台设备 " + hours + " 小时");
                    } else {
                        d.authCode = s.randomDigits(8);
                        d.codeEnd = now() + DAY;
                        d.authHours = hours;
                    }
                    return ok(o("is_auth", "1"));
                }
                case "quit_auth":
                case "quit_auth_own":
                    d.authUid = null;
                    d.authCode = null;
                    return ok("");
                default: {
                    User to = d.authUid == null ? null : s.users.get(d.authUid);
                    boolean a = authActive(d);
                    return ok(o("is_auth", !a ? "0" : owner ? "1" : "2", "is_code", a && d.authUid == null,
                            "uname", to == null ? "" : to.phone, "code", d.authCode == null ? "" : d.authCode,
                            "a_extime", fmt(d.authUid == null ? d.codeEnd : d.authEnd), "extime", fmt(d.expire)));
                }
            }
        });
        on("term_fireware_ver_oper", q -> {
            Device d = device(q.user(), q.p("tid"), true);
            List<JSONObject> fw = s.seedList("firmware");
            if (q.p("act").equals("add")) {
                if (s.seedItem("firmware", "ver", q.p("ver")) == null) {
                    throw new Fail("2042", "版本不存在");
                }
                d.fw = q.p("ver");
                d.busyUntil = now() + 30;
                return ok("");
            }
            JSONArray up = new JSONArray(), down = new JSONArray();
            JSONObject cur = null;
            for (JSONObject f : fw) {
                if (f.optString("ver").equals(d.fw)) {
                    cur = f;
                } else {
                    (cur == null ? down : up).put(f);
                }
            }
            return ok(o("cur", cur, "up", up, "down", down));
        });
        on("term_mirror_oper", q -> {
            User u = q.user();
            JSONObject data = q.jo("data");
            switch (q.p("act")) {
                case "backup_img": {
                    Device d = device(u, data.optString("tid"), false);
                    if (mine(u).size() >= 5) {
                        throw new Fail("2050", "备份数量已达上限");
                    }
                    // A backup of a device that is busy (restoring, rebooting) fails.
                    backups.add(0, o("task_id", "B" + s.newId(), "nfs_name", data.optString("nfs_name"), "server_id", d.group,
                            "tid", d.id, "tname", d.name, "ctime", now(), "msize", 0, "des", "", "uid", u.id, "failed", d.busyUntil > now()));
                    return ok("");
                }
                case "mirrorList": {
                    JSONArray person = new JSONArray(), sys = new JSONArray();
                    for (JSONObject b : mine(u)) {
                        person.put(task(b));
                    }
                    for (JSONObject b : s.seedList("sys_images")) {
                        sys.put(new JSONObject(b.toString()).put("state", "2").put("ctime", fmt(now())).put("tid", "").put("tname", ""));
                    }
                    return ok(o("person", person, "sys", sys));
                }
                case "del_mirror": {
                    JSONObject b = backup(u, data.optString("task_id"));
                    for (JSONObject r : restores) {
                        if (r.optString("task_id").equals(b.optString("task_id")) && now() - r.optLong("at") < 3) {
                            throw new Fail("2049", "备份正在使用中");
                        }
                    }
                    backups.remove(b);
                    return ok("");
                }
                case "rename_mirror":
                    backup(u, data.optString("task_id")).put("nfs_name", data.optString("nfs_name"));
                    return ok("");
                case "re_backup_img": {
                    JSONObject b = backup(u, data.optString("task_id"));
                    Device d = s.devices.get(b.optString("tid"));
                    if (d == null || d.busyUntil > now()) {
                        throw new Fail("2055", "设备正在处理中，请稍后再试");
                    }
                    b.put("ctime", now()).put("failed", false);
                    return ok("");
                }
                case "get_task_state": {
                    JSONObject st = new JSONObject();
                    for (JSONObject b : mine(u)) {
                        st.put(b.optString("task_id"), task(b).optString("state"));
                    }
                    JSONObject res = new JSONObject();
                    for (String id : listOf(data.optJSONArray("task_id"))) {
                        res.put(id, st.optString(id, "3"));
                    }
                    return ok(res);
                }
                case "restore_img": {
                    Device d = device(u, data.optString("tid"), false);
                    JSONObject b = s.seedItem("sys_images", "task_id", data.optString("task_id"));
                    if (b == null) {
                        b = backup(u, data.optString("task_id"));
                        if (!task(b).optString("state").equals("2")) {
                            throw new Fail("2054", "备份尚未完成");
                        }
                    }
                    d.busyUntil = now() + 3;
                    d.apps = new ArrayList<>();
                    restores.add(0, o("task_id", b.optString("task_id"), "nfs_name", b.optString("nfs_name"), "tid", d.id,
                            "tname", d.name, "at", now(), "uid", u.id));
                    return ok("");
                }
                default: {
                    List<JSONObject> l = new ArrayList<>();
                    int type = data.optInt("type", -1);
                    for (JSONObject r : restores) {
                        String st = now() - r.optLong("at") < 3 ? "0" : s.devices.containsKey(r.optString("tid")) ? "2" : "1";
                        if (r.optString("uid").equals(u.id) && (type == -1 || String.valueOf(type).equals(st))) {
                            l.add(o("nfs_name", r.optString("nfs_name"), "tid", r.optString("tid"), "tname", r.optString("tname"),
                                    "ctime", fmt(r.optLong("at")), "state", st));
                        }
                    }
                    Object[] p = page(l, data.optInt("page", 1), 1, 10);
                    return ok(o("all_page", p[1], "data", p[0]));
                }
            }
        });
    }

    private List<String> listOf(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optString(i));
        }
        return l;
    }

    private List<JSONObject> mine(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject b : backups) {
            if (b.optString("uid").equals(u.id)) {
                l.add(b);
            }
        }
        return l;
    }

    private JSONObject backup(User u, String id) {
        for (JSONObject b : mine(u)) {
            if (b.optString("task_id").equals(id)) {
                return b;
            }
        }
        throw new Fail("2051", "备份不存在");
    }

    /** A backup as the lists show it (BackupListAdapter): "0" creating for 3 s, then "2" ready; "1" failed. */
    private JSONObject task(JSONObject b) {
        boolean creating = now() - b.optLong("ctime") < 3;
        return o("task_id", b.optString("task_id"), "nfs_name", b.optString("nfs_name"), "server_id", b.optString("server_id"),
                "tid", b.optString("tid"), "tname", b.optString("tname"), "ctime", fmt(b.optLong("ctime")),
                "msize", creating ? 0 : 2048, "state", b.optBoolean("failed") ? "1" : creating ? "0" : "2", "des", b.optString("des"));
    }

    // ---- orders ----

    private void orders() {
        on("buy_equipment", q -> {
            User u = q.user();
            String id = "CP" + s.newId();
            // type is the kind (2 regular, 3 special); the model comes as dev_type with a subject, else from the model's package.
            JSONObject pkg = s.seedItem("packages", "id", q.p("pid"));
            String model = q.p("dev_type").isEmpty() && pkg != null ? pkg.optString("dev_type") : q.p("dev_type");
            reserved.put(id, new String[]{u.id, q.p("type"), model});
            return ok(id);
        });
        on("get_order", q -> {
            User u = q.user();
            Order o = newOrder(u, q);
            JSONObject pkg = s.seedItem("packages", "id", q.p("package"));
            if (q.p("package").equals("-1")) {
                Device d = device(u, q.p("pid"), false);
                JSONObject t = s.seedItem("dev_types", "id", q.p("new_dev_type"));
                if (t == null || d.expire <= now()) {
                    throw new Fail("5035", "没有可升级的机型");
                }
                o.kind = "upgrade";
                o.pids.add(d.id);
                o.devType = q.p("new_dev_type");
                o.pkgName = "升级为" + t.optString("name");
                o.price = upgradeGap(d, o.devType);
            } else if (pkg == null) {
                throw new Fail("5021", "套餐不存在");
            } else if (pkg.optString("type").equals("4")) {
                o.kind = "gametool";
                o.pids.add(q.p("pid"));
                o.price = pkg.optDouble("price");
            } else {
                o.kind = "term";
                o.pids = q.list("pid");
                boolean allPaid = !o.pids.isEmpty();
                for (String id : o.pids) {
                    String[] r = reserved.get(id);
                    if (r == null) {
                        device(u, id, false);
                    } else if (!r[0].equals(u.id)) {
                        throw new Fail("5001", "设备不存在");
                    }
                    allPaid &= r != null && s.devices.containsKey(id);
                    o.type = r == null ? s.devices.get(id).type : r[1];
                    o.devType = r == null ? s.devices.get(id).devType : r[2];
                }
                if (allPaid || o.pids.isEmpty()) {
                    throw new Fail("2012", o.pids.isEmpty() ? "没有设备" : "订单已支付");
                }
                o.num = o.pids.size();
                o.price = pkg.optDouble("price") * o.num;
            }
            if (pkg != null) {
                o.days = pkg.optLong("days");
                o.pkgName = pkg.optString("name");
            }
            return priced(u, o, q, o("pid", o.pids.isEmpty() ? "" : o.pids.get(0)));
        });
        on("get_order_batch", q -> {
            User u = q.user();
            for (Order x : s.orders.values()) {
                if (x.uid.equals(u.id) && x.kind.equals("batch") && state(x).equals("0")) {
                    throw new Fail("5024", "您有未支付的订单，请先处理");
                }
            }
            JSONObject pkg = s.seedItem("packages", "id", q.p("package"));
            if (pkg == null || q.i("tnum", 0) < 1) {
                throw new Fail("5021", "套餐不存在");
            }
            Order o = newOrder(u, q);
            o.kind = "batch";
            o.num = q.i("tnum", 1);
            o.type = pkg.optString("type");
            o.devType = q.p("dev_type");
            o.days = pkg.optLong("days");
            o.pkgName = pkg.optString("name");
            o.price = pkg.optDouble("price") * o.num;
            return priced(u, o, q, o("pid", "B" + o.id));
        });
        on("get_order_vip", q -> {
            User u = q.user();
            JSONObject pkg = s.seedItem("vip_packages", "id", q.p("package"));
            if (pkg == null) {
                throw new Fail("5021", "套餐不存在");
            }
            Order o = newOrder(u, q);
            o.kind = pkg.optString("ptype").equals("vip") ? "vip" : "service";
            o.type = pkg.optString("ptype");
            o.days = pkg.optLong("days");
            o.pkgName = pkg.optString("name");
            o.price = pkg.optDouble("price");
            JSONObject r = priced(u, o, q, new JSONObject());
            return ok(o("oid", o.id, "cash_pay", r.opt("cash_pay"), "gmoney", r.opt("gmoney"), "gid", o.gid, "rid", o.rid));
        });
        on("get_user_pay_list", q -> {
            User u = q.user();
            List<JSONObject> l = new ArrayList<>();
            for (Order o : s.orders.values()) {
                String st = state(o);
                if (o.uid.equals(u.id) && !o.kind.equals("vpn") && (q.p("state", "-1").equals("-1") || q.p("state").equals(st))) {
                    l.add(0, orderJson(o));
                }
            }
            Object[] p = page(l, q.i("page", 1), 1, 10);
            return ok(o("allpage", p[1], "data", p[0]));
        });
        on("get_order_detail", q -> ok(orderJson(order(q.user(), q.p("id")))));
        on("cancel_user_order", q -> {
            Order o = order(q.user(), q.p("id"));
            if (!state(o).equals("0")) {
                throw new Fail("5022", "订单不能取消");
            }
            o.state = "2";
            unlock(o);
            return ok("");
        });
        on("check_can_pay", q -> {
            Order o = order(q.user(), q.p("oid"));
            if (!state(o).equals("0")) {
                throw new Fail("5020", "订单已失效");
            }
            String ext = o("rid", o.rid, "gid", o.gid, "cash_pay", String.valueOf(o.cash), "gmoney", money2(o.gmoney)).toString();
            return ok(o("cash_pay", String.valueOf(o.cash), "product_id", o.productId, "package_name", o.pkgName,
                    "ext", Base64.getEncoder().encodeToString(ext.getBytes(StandardCharsets.UTF_8))));
        });
    }

    Order newOrder(User u, Req q) {
        Order o = new Order();
        o.id = "O" + s.newId();
        o.uid = u.id;
        o.pkg = q.p("package");
        o.ctime = now();
        o.etime = now() + 1800;
        return o;
    }

    /** Applies the chosen voucher, stores the order and answers as the order calls expect. */
    JSONObject priced(User u, Order o, Req q, JSONObject extra) throws Exception {
        if (!q.p("rid").isEmpty()) {
            JSONObject g = null;
            for (JSONObject x : usableGoods(u)) {
                g = x.optString("rid").equals(q.p("rid")) ? x : g;
            }
            if (g == null || o.price < g.optDouble("cval")) {
                throw new Fail("5003", "代金券不可用");
            }
            o.rid = g.optString("rid");
            o.gid = g.optString("gid");
            o.gmoney = Math.min(o.price, g.optDouble("content"));
            g.put("lock", o.id);
        }
        o.cash = (int) Math.round((o.price - o.gmoney) * 100);
        o.productId = (o.pids.isEmpty() ? extra.optString("pid", o.id) : o.pids.get(0)) + "_" + o.pkg;
        s.orders.put(o.id, o);
        JSONObject r = o("code", "200", "msg", "成功", "data", o.id, "cash_pay", String.valueOf(o.cash),
                "gmoney", money2(o.gmoney), "gid", o.gid, "rid", o.rid);
        for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String k = it.next();
            r.put(k, extra.get(k));
        }
        return r;
    }

    private Order order(User u, String id) {
        Order o = s.orders.get(id);
        if (o == null || !o.uid.equals(u.id)) {
            throw new Fail("5023", "订单不存在");
        }
        return o;
    }

    /** "0" unpaid, "1" paid, "2" cancelled or past its pay time. */
    static String state(Order o) {
        return o.state.equals("0") && o.etime < now() ? "2" : o.state;
    }

    private void unlock(Order o) {
        User u = s.users.get(o.uid);
        for (JSONObject g : u == null ? new ArrayList<JSONObject>() : u.goods) {
            if (o.id.equals(g.optString("lock"))) {
                g.remove("lock");
            }
        }
    }

    private JSONObject orderJson(Order o) {
        JSONArray terms = new JSONArray();
        for (String id : o.pids) {
            terms.put(o("tid", id, "state", o.state.equals("1") ? "1" : "0"));
        }
        return o("id", o.id, "ctime", fmt(o.ctime), "package_name", o.pkgName, "num", String.valueOf(o.num),
                "total_price", money2(o.price), "real_price", money2(o.cash / 100.0), "gmoney", money2(o.gmoney),
                "state", state(o), "etime", o.etime, "is_vip", o.kind.equals("vip") || o.kind.equals("service") ? 1 : 0,
                "terms", terms);
    }

    /** Marks the order paid and gives what it bought. */
    void apply(Order o) throws Exception {
        User u = s.users.get(o.uid);
        o.state = "1";
        for (JSONObject g : u.goods) {
            if (o.id.equals(g.optString("lock"))) {
                g.put("used", true);
            }
        }
        long add = o.days * DAY;
        switch (o.kind) {
            case "term":
                for (String id : o.pids) {
                    Device d = s.devices.get(id);
                    String[] r = reserved.remove(id);
                    if (d != null) {
                        d.expire = Math.max(d.expire, now()) + add;
                    } else if (r != null) {
                        newDevice(id, u, r[1], r[2], o.days);
                    }
                }
                break;
            case "batch":
                for (int i = 0; i < o.num; i++) {
                    o.pids.add(newDevice(null, u, o.type, o.devType, o.days).id);
                }
                break;
            case "upgrade":
                s.devices.get(o.pids.get(0)).devType = o.devType;
                break;
            case "vip":
                u.vipEnd = Math.max(u.vipEnd, now()) + add;
                break;
            case "service":
                u.services.put(o.type, Math.max(u.services.getOrDefault(o.type, 0L), now()) + add);
                break;
            default:
                break;
        }
        User inviter = s.users.get(u.inviter);
        boolean first = true;
        for (Order x : s.orders.values()) {
            first &= x == o || !x.uid.equals(u.id) || !x.state.equals("1");
        }
        if (inviter != null && first) {
            inviter.invPay++;
            inviter.invScore += score("invite_pay");
            s.addScore(inviter, score("invite_pay"), "好友首次付费");
        }
        s.message(u, "支付成功", "订单 " + o.id + "（" + o.pkgName + "）已支付");
    }

    // ---- packages, vouchers, VIP ----

    private JSONObject voucher(JSONObject template) throws Exception {
        return new JSONObject(template.toString()).put("rid", "R" + s.newId()).put("etime", now() + template.optLong("days") * DAY);
    }

    private List<JSONObject> usableGoods(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : u.goods) {
            if (!g.optBoolean("used") && !g.has("lock") && g.optLong("etime") > now()) {
                l.add(g);
            }
        }
        return l;
    }

    private void goods() {
        on("get_all_package", q -> {
            q.user();
            JSONArray com = new JSONArray(), ctr = new JSONArray();
            for (JSONObject p : s.seedList("packages")) {
                if (p.optString("type").equals(q.p("type"))
                        && (p.optString("dev_type").isEmpty() || q.p("devtype").isEmpty() || p.optString("dev_type").equals(q.p("devtype")))) {
                    (p.optBoolean("ctr") ? ctr : com).put(p);
                }
            }
            return ok(o("com", com, "ctr", ctr));
        });
        on("get_package_type", q -> {
            q.user();
            return ok(o("list1", s.seed.optJSONArray("dev_types"), "list2", s.seed.optJSONArray("special_types")));
        });
        on("get_my_goods", q -> {
            User u = q.user();
            List<JSONObject> l = usableGoods(u);
            if (l.isEmpty()) {
                throw new Fail("5002", "暂无代金券");
            }
            JSONObject pkg = s.seedItem("packages", "id", q.p("pid"));
            if (pkg == null) {
                pkg = s.seedItem("vip_packages", "id", q.p("pid"));
            }
            int n = Math.max(Math.max(q.i("term_num", 1), q.list("term_str").size()), 1);
            JSONArray usable = new JSONArray();
            for (JSONObject g : l) {
                if (pkg != null && pkg.optDouble("price") * n >= g.optDouble("cval")) {
                    usable.put(o("rid", g.optString("rid")));
                }
            }
            return ret(o("goods_list", l, "use", o("usable", usable)));
        });
        on("user_goods", q -> {
            User u = q.user();
            String today = fmt(now()).substring(0, 10);
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject g : s.seedList("share_goods")) {
                if (!today.equals(u.shareDay)) {
                    l.add(voucher(g));
                }
            }
            if (q.p("act").equals("recv") && !l.isEmpty()) {
                u.shareDay = today;
                u.goods.addAll(l);
            }
            return ret(l);
        });
        on("get_vip_info", q -> {
            User u = q.user();
            JSONObject vi = vipInfo(u);
            JSONArray services = new JSONArray();
            for (Map.Entry<String, Long> e : u.services.entrySet()) {
                JSONObject t = s.seedItem("vip_services", "skey", e.getKey());
                if (t != null && e.getValue() > now()) {
                    services.put(new JSONObject(t.toString()).put("extime", e.getValue()));
                }
            }
            vi.put("vip_service", s.seed.optJSONArray("vip_privileges")).put("service", services);
            JSONArray vg = new JSONArray();
            for (JSONObject g : usableGoods(u)) {
                if (g.optBoolean("vip")) {
                    vg.put(g);
                }
            }
            return ok(o("vip_info", vi, "vip_goods", vg));
        });
        on("get_vip_package", q -> {
            q.user();
            JSONArray a = new JSONArray();
            for (JSONObject p : s.seedList("vip_packages")) {
                if (p.optString("ptype").equals(q.p("ptype"))) {
                    a.put(p);
                }
            }
            return ok(a);
        });
        on("get_vip_service_type", q -> {
            q.user();
            return ok(s.seed.optJSONArray("vip_services"));
        });
    }

    static String money2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // ---- scores, messages, ads ----

    private void scoresAndMessages() {
        on("score_change", q -> ok(q.user().scoreLog));
        on("score_vip_info", q -> ok(o("score", q.user().score, "val", score("vip_day"))));
        on("score_exchange", q -> {
            User u = q.user();
            Device d = device(u, q.p("tid"), false);
            int days = q.i("days", 0), cost = days * score("per_hour");
            spend(u, days, cost, "兑换设备时长" + days + "天");
            d.expire = Math.max(d.expire, now()) + days * DAY;
            return ok(String.valueOf(u.score));
        });
        on("score_exchange_vip", q -> {
            User u = q.user();
            int days = q.i("day", 0);
            spend(u, days, days * score("vip_day"), "兑换VIP" + days + "天");
            u.vipEnd = Math.max(u.vipEnd, now()) + days * DAY;
            return ok(String.valueOf(u.score));
        });
        on("pop_turntable_oper", q -> {
            User u = q.user();
            String today = fmt(now()).substring(0, 10);
            if (today.equals(turntableDay.get(u.id))) {
                throw new Fail("5050", "今天已获得过额外抽奖机会");
            }
            turntableDay.put(u.id, today);
            return ok("");
        });
        on("reward_resp", q -> {
            User u = q.user();
            String today = fmt(now()).substring(0, 10);
            if (!q.p("btnid").equals("get")) {
                return o("code", "200", "msg", q.p("option").equals("1") ? "以后不再提醒" : "");
            }
            if (today.equals(rewardDay.put(u.id, today))) {
                throw new Fail("5051", "今天已领取过奖励");
            }
            s.addScore(u, score("reward"), "活动奖励");
            return o("code", "200", "msg", "领取成功，获得" + score("reward") + "积分");
        });
        on("get_system_msg", q -> ret(systemMsgs(0)));
        on("get_personal_msg", q -> ret(q.user().msgs));
        on("get_new_msg", q -> {
            User u = q.user();
            JSONArray person = new JSONArray();
            for (JSONObject m : u.msgs) {
                if (m.optInt("id") > q.i("person_msgid", 0)) {
                    person.put(m);
                }
            }
            return ret(o("system", systemMsgs(q.i("sys_msgid", 0)), "person", person));
        });
        on("get_advert_info", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject ad : s.seedList("ads")) {
                if (ad.optString("ptype").equals(q.p("ptype")) && a.length() < q.i("nums", 1)) {
                    a.put(ad);
                }
            }
            return ok(a);
        });
        on("get_app_control", q -> ok(s.seed.optJSONObject("app_control")));
    }

    private void spend(User u, int days, int cost, String des) {
        if (days < 1) {
            throw new Fail("5041", "请选择兑换天数");
        }
        if (u.score < cost) {
            throw new Fail("5040", "积分不足");
        }
        s.addScore(u, -cost, des);
    }

    private JSONArray systemMsgs(int after) {
        List<JSONObject> l = s.seedList("messages");
        l.sort(Comparator.comparingInt((JSONObject m) -> -m.optInt("id")));
        JSONArray a = new JSONArray();
        for (JSONObject m : l) {
            if (m.optInt("id") > after && m.optLong("stime") <= now()) {
                a.put(m);
            }
        }
        return a;
    }

    // ---- fuzhu scripts and uploads ----

    private JSONObject app(String fid) {
        for (JSONObject a : s.fuzhu) {
            if (a.optString("id").equals(fid)) {
                return a;
            }
        }
        throw new Fail("5013", "脚本不存在");
    }

    private JSONObject appJson(JSONObject a, User me) throws Exception {
        Map<String, Integer> r = ratings.getOrDefault(a.optString("id"), new LinkedHashMap<>());
        JSONObject j = new JSONObject(a.toString());
        if (!r.isEmpty()) {
            double sum = 0;
            for (int v : r.values()) {
                sum += v;
            }
            j.put("score", String.format(Locale.ROOT, "%.1f", sum / r.size()));
        }
        return j.put("is_score", me != null && r.containsKey(me.id));
    }

    private List<JSONObject> published(String order) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : s.fuzhu) {
            if (a.optString("state").equals("1") && a.optInt("is_public", 1) == 1) {
                l.add(appJson(a, null));
            }
        }
        if (!order.isEmpty()) {
            l.sort(Comparator.comparingLong((JSONObject a) -> -a.optLong(order)));
        }
        return l;
    }

    private void fuzhu() {
        on("get_fuzhu_index", q -> {
            List<JSONObject> hot = published("down_nums"), recent = published("ctime");
            return ok(o("silder", s.seed.optJSONArray("fuzhu_banners"),
                    "key_name", o("hot_ranking", "热门排行", "new_recom", "新品推荐", "more", "更多脚本"),
                    "hot_ranking", hot.subList(0, Math.min(4, hot.size())), "new_recom", recent.subList(0, Math.min(4, recent.size())),
                    "more", published("")));
        });
        on("get_fuzhu_type", q -> {
            String t = q.p("type");
            Object[] p = page(published(t.equals("hot_ranking") ? "down_nums" : t.equals("new_recom") ? "ctime" : ""), q.i("page", 1), 1, 10);
            return ok(o("all_page", p[1], "data", p[0]));
        });
        on("get_fuzhu_hot_search", q -> {
            JSONArray a = new JSONArray();
            for (String k : listOf(s.seed.optJSONArray("hot_keys"))) {
                a.put(o("hot_key", k));
            }
            return ok(a);
        });
        on("get_fuzhu_list_by_name", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject x : published("")) {
                if (x.optString("name").toLowerCase(Locale.ROOT).contains(q.p("name").trim().toLowerCase(Locale.ROOT))) {
                    a.put(x);
                }
            }
            return ok(a);
        });
        on("get_fuzhu_detail", q -> ok(appJson(app(q.p("fid")), q.p("token").isEmpty() ? null : q.user())));
        on("fuzhu_oper", q -> {
            User u = q.user();
            JSONObject d = q.jo("data");
            app(d.optString("fid"));
            int v = d.optInt("score");
            if (v < 1 || v > 10) {
                throw new Fail("5016", "评分须为1到10分");
            }
            ratings.computeIfAbsent(d.optString("fid"), k -> new LinkedHashMap<>()).put(u.id, v);
            return ok(appJson(app(d.optString("fid")), u).optString("score"));
        });
        on("get_user_fuzhu_list", q -> {
            User u = q.user();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : s.fuzhu) {
                if (a.optString("authorid").equals(u.id)) {
                    l.add(0, appJson(a, u));
                }
            }
            Object[] p = page(l, q.i("page", 1), 1, 10);
            return ok(o("all_page", p[1], "data", p[0]));
        });
        on("fuzhu_sign", q -> {
            User u = q.user();
            JSONObject b = new JSONObject(q.text());
            for (JSONObject a : s.fuzhu) {
                if (a.optString("sha1").equalsIgnoreCase(b.optString("sha1")) && a.optString("state").equals("1")
                        && !a.optString("id").equals(q.p("fid"))) {
                    throw new Fail("5014", "该文件已上传过");
                }
            }
            JSONObject a = null;
            for (JSONObject x : s.fuzhu) {
                a = x.optString("id").equals(q.p("fid")) && x.optString("authorid").equals(u.id) ? x : a;
            }
            if (a == null) {
                a = o("id", "F" + s.newId(), "state", "0", "down_nums", 0, "score", "0", "forum", new JSONArray(), "forum_id", new JSONArray());
                s.fuzhu.add(a);
            }
            for (String k : new String[]{"name", "icon", "img_h", "apk_name", "sha1", "des", "fdes", "ver", "fsize", "is_public", "is_free"}) {
                a.put(k, StandInServer.dec(b.optString(k), 1));
            }
            a.put("authorid", u.id).put("author_name", u.nick).put("ctime", now());
            String task = "U" + s.newId(), token = StandInServer.md5(task + s.rnd.nextLong());
            String path = "/fuzhu/" + a.optString("id") + "/" + task + ".apk";
            s.uploads.add(o("uid", u.id, "token", token, "taskid", task, "fid", a.optString("id"), "fname", a.optString("name") + ".apk",
                    "url", "http://fuzhu.cos.ap-sh.example" + path, "ctime", now(), "expire", now() + 3600));
            return ok(o("appid", "1250000000", "bucket", "fuzhu", "token", token, "taskid", task, "path", path,
                    "expiretime", now() + 3600, "region", "ap-sh", "fid", a.optString("id")));
        });
        on("fuzhu_report", q -> {
            User u = q.user();
            JSONObject up = upload(u, q.p("taskid"));
            JSONObject a = app(q.p("fid"));
            if (q.p("result").equals("1")) {
                if (!up.optBoolean("done")) {
                    throw new Fail("5015", "文件未上传完成");
                }
                a.put("state", "1").put("down_url", up.optString("url")).put("fsize", up.optLong("filelen")).put("ctime", now());
            } else {
                s.uploads.remove(up);
                if (a.optString("state").equals("0")) {
                    s.fuzhu.remove(a);
                }
            }
            return ok("");
        });
        on("get_user_upload_list_token", q -> {
            User u = q.user();
            JSONArray a = new JSONArray();
            for (JSONObject x : s.uploads) {
                if (x.optString("uid").equals(u.id) && x.optBoolean("done")) {
                    a.put(o("taskid", x.optString("taskid"), "sha1", x.optString("sha1"), "fname", x.optString("fname"),
                            "cos_url", x.optString("url"), "filelen", x.optLong("filelen"), "ctime", x.optLong("ctime")));
                }
            }
            return ok(a);
        });
        on("del_user_upload_by_taskid_term", q -> {
            s.uploads.remove(upload(q.user(), q.p("taskid")));
            return ok("");
        });
    }

    private JSONObject upload(User u, String taskid) {
        for (JSONObject x : s.uploads) {
            if (x.optString("uid").equals(u.id) && x.optString("taskid").equals(taskid)) {
                return x;
            }
        }
        throw new Fail("5017", "上传记录不存在");
    }
}
