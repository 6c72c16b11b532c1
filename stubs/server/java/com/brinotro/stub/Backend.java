// Replacement for the app's backend: the state (users, sessions, restaurants and their records, bills,
// WeChat orders, app packages) and every endpoint's work, in memory. StubServer routes requests here.
package com.brinotro.stub;

import com.brinotro.stub.StubServer.Reply;
import com.brinotro.stub.StubServer.Req;
import com.brinotro.stub.StubServer.Status;
import com.brinotro.util.Md5Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Backend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Tables an unpaid (Level 0) or expired restaurant may have; more are refused with 202. */
    static final int FREE_TABLES = 10;
    static final String[] PAYMENT_CHANNELS = { "现金", "银行卡", "微信", "支付宝" };

    static final class User {
        String userName, password, name, cellPhone, restaurantId;
        int category, validated, version;
        String voiceCode;
        final List<Long> voiceTimes = new ArrayList<Long>();
    }

    static final class Session {
        String user;
        String voiceUser;
        String smsPhone, smsCode;
    }

    static final class Restaurant {
        String id, name, info, owner, authPassword;
        int version, lastVersion, level, channelsVersion, orderVersion, billSeq;
        Long lastLevelTime, expireDate;
    }

    /** A record of data.json: table, category, menu, device, misc record or photo. */
    static class Rec {
        String id, restaurantId;
        int version;
    }

    static final class Table extends Rec {
        String name, qrCode;
        int numOfChair;
    }

    /** A record with a place in its list. */
    static class Ordered extends Rec {
        int orderFactor;
    }

    static final class Category extends Ordered {
        String caption;
    }

    static final class Menu extends Ordered {
        String categoryId, caption, summary, moreInfo;
        double price;
        int state, photoVersion;
        byte[] icon, photo;
    }

    static final class Device extends Rec {
        String name;
        int type, billLastVersion;
    }

    static final class Misc extends Rec {
        String dataJson, referer;
        int type;
    }

    static final class Photo extends Rec {
        byte[] data;
    }

    static final class Deleted extends Rec {
        int type;
    }

    static final class Bill {
        String id, restaurantId, tableName, remark;
        JsonObject data;
        long createTime, lastModifyTime;
        int state, version, type;
    }

    static final class ClientOrder {
        String id, restaurantId, userId, phone;
        JsonObject data;
        long createTime;
        int state, payState, type;
    }

    static final class App {
        int version, minVersion;
        byte[] apk;
    }

    private final StubServer server;
    private final Random random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Restaurant> restaurants = new LinkedHashMap<String, Restaurant>();
    final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    final Map<String, Menu> menus = new LinkedHashMap<String, Menu>();
    final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    final Map<String, Misc> miscs = new LinkedHashMap<String, Misc>();
    final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
    final List<Deleted> deleted = new ArrayList<Deleted>();
    final Map<String, Bill> bills = new LinkedHashMap<String, Bill>();
    final Map<String, String> serials = new HashMap<String, String>();
    final Map<String, ClientOrder> clientOrders = new LinkedHashMap<String, ClientOrder>();
    final Map<Integer, App> apps = new HashMap<Integer, App>();
    final LinkedList<String> captchas = new LinkedList<String>();
    final Map<String, byte[]> zips = new LinkedHashMap<String, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 20;
        }
    };
    /** The share sign-in: each phone's ShareCode. */
    final Map<String, String> shareCodes = new HashMap<String, String>();
    String lastCaptcha, lastVoiceCode, lastSmsCode;

    Backend(StubServer server) {
        this.server = server;
    }

    static void routes(final StubServer s) {
        String m = StubServer.MAIN;
        s.route(m, "/user/login", r -> s.backend.login(r));
        s.route(m, "/user/checkValid", r -> s.backend.checkValid(r));
        s.route(m, "/user/updateValid", r -> s.backend.updateValid(r));
        s.route(m, "/user/reg", r -> s.backend.register(r));
        s.route(m, "/user/add", r -> s.backend.addUser(r));
        s.route(m, "/user/update", r -> s.backend.updateUser(r));
        s.route(m, "/user/delete", r -> s.backend.deleteUser(r));
        s.route(m, "/user/list", r -> s.backend.listUsers(r));
        s.route(m, "/user/resetPassword", r -> s.backend.resetPassword(r));
        s.route(m, "/user/changePassword", r -> s.backend.changePassword(r));
        s.route(m, "/user/logoutAccount", r -> s.backend.closeAccount(r));
        s.route(m, "/voiceVerify/sendByUserName", r -> s.backend.sendVoiceCode(r));
        s.route(m, "/voiceVerify/verify", r -> s.backend.verifyVoiceCode(r));
        s.route(m, "/restaurant/add", r -> s.backend.addRestaurant(r));
        s.route(m, "/restaurant/update", r -> s.backend.updateRestaurant(r));
        s.route(m, "/restaurant/photo/add", r -> s.backend.addPhoto(r));
        s.route(m, "/restaurant/photo/delete", r -> s.backend.deletePhoto(r));
        s.route(m, "/device/register", r -> s.backend.registerDevice(r));
        s.route(m, "/device/update", r -> s.backend.updateDevice(r));
        s.route(m, "/device/delete", r -> s.backend.deleteDevice(r));
        s.route(m, "/device/getDevices", r -> s.backend.listDevices(r));
        s.route(m, "/paymentChannel/list", r -> s.backend.listPaymentChannels(r));
        s.route(m, "/dinningTable/add", r -> s.backend.addTable(r));
        s.route(m, "/dinningTable/update", r -> s.backend.updateTable(r));
        s.route(m, "/dinningTable/delete", r -> s.backend.deleteTable(r));
        s.route(m, "/menuCategory/add", r -> s.backend.addCategory(r));
        s.route(m, "/menuCategory/update", r -> s.backend.updateCategory(r));
        s.route(m, "/menuCategory/delete", r -> s.backend.deleteCategory(r));
        s.route(m, "/menuCategory/updateOrderFactor", r -> s.backend.orderCategories(r));
        s.route(m, "/menu/add", r -> s.backend.addMenu(r));
        s.route(m, "/menu/update", r -> s.backend.updateMenu(r));
        s.route(m, "/menu/delete", r -> s.backend.deleteMenu(r));
        s.route(m, "/menu/updateState", r -> s.backend.updateMenuState(r));
        s.route(m, "/menu/updateCategory", r -> s.backend.updateMenuCategory(r));
        s.route(m, "/menu/updateOrderFactor", r -> s.backend.orderMenus(r));
        s.route(m, "/misc/add", r -> s.backend.addMisc(r));
        s.route(m, "/misc/update", r -> s.backend.updateMisc(r));
        s.route(m, "/misc/delete", r -> s.backend.deleteMisc(r));
        s.route(m, "/clientOrder/list", r -> s.backend.listClientOrders(r));
        s.route(m, "/clientOrder/updateState", r -> s.backend.updateClientOrder(r));
        s.route(m, "/bill/queryDetailListReport", r -> s.backend.billReport(r));
        s.route(m, "/bill/queryFoodSalesReport", r -> s.backend.foodSalesReport(r));
        s.route(m, "/bill/delete", r -> s.backend.deleteBills(r));
        s.route(m, "/apps", r -> s.backend.apps(r));
        s.route(m, "/apps/publish", r -> s.backend.publishApp(r));
        s.route(m, "/download/restaurantData", r -> s.backend.download(r));
        s.route(m, "/v2/share/sendCode", r -> s.backend.sendShareCode(r));
        s.route(m, "/v2/share/login", r -> s.backend.shareLogin(r));
        s.route(m, "/v2/share/index", r -> s.backend.sharePage(r));
        for (final String op : new String[] { "updateOrders", "submit", "addItems", "cancelItems", "setItemsState",
                "setItemsFlag", "switchTable", "checkOut", "refund" })
            s.route(StubServer.ORDER, "/order/" + op, r -> s.backend.order(op, r));
        s.route(StubServer.ORDERING, "/order/pushMessage", r -> s.backend.pushMessage(r));
        s.route(StubServer.ORDERING, "/order/clientSubmit", r -> s.backend.clientSubmit(r));
        s.route(StubServer.RESTAURANT, "/validateCode", r -> s.backend.captcha(r));
    }

    // ---------------------------------------------------------------- helpers

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
            b.append((char) ('0' + random.nextInt(10)));
        return b.toString();
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }

    private static Long parseTime(String text) throws ParseException {
        return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text).getTime();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /** The signed-in user of this request, or null. */
    private User sessionUser(Req req) {
        for (String sid : req.sids) {
            Session s = sessions.get(sid);
            if (s != null && s.user != null && users.containsKey(s.user))
                return users.get(s.user);
        }
        return null;
    }

    private User signedIn(Req req) {
        User u = sessionUser(req);
        if (u == null)
            throw new Status(401, "not signed in");
        return u;
    }

    /** The restaurant, which the signed-in user must belong to. */
    private Restaurant own(Req req, String restaurantId) {
        User u = signedIn(req);
        Restaurant r = restaurants.get(restaurantId);
        if (r == null)
            throw new Status(400, "no restaurant " + restaurantId);
        if (!restaurantId.equals(u.restaurantId))
            throw new Status(401, "not this restaurant's user");
        return r;
    }

    /** A record of the signed-in user's restaurant. */
    private <T extends Rec> T own(Req req, Map<String, T> records, String id) {
        T rec = records.get(id);
        if (rec == null)
            throw new Status(400, "no record " + id);
        own(req, rec.restaurantId);
        return rec;
    }

    /** Raises the restaurant's data version (LastVersion) and tells its devices. */
    private int bump(Restaurant r) {
        r.lastVersion++;
        server.push.emit(r.id, "RESTAURANT_DATA_UPDATE", map("LastVersion", r.lastVersion));
        return r.lastVersion;
    }

    private void remove(Restaurant r, Map<String, ? extends Rec> records, String id, int type) {
        records.remove(id);
        Deleted d = new Deleted();
        d.id = id;
        d.restaurantId = r.id;
        d.type = type;
        d.version = bump(r);
        deleted.add(d);
    }

    private static int effectiveLevel(Restaurant r) {
        return r.expireDate != null && r.expireDate < System.currentTimeMillis() ? 0 : r.level;
    }

    void setLevel(String restaurantId, int level, Long expireDate) {
        Restaurant r = restaurants.get(restaurantId);
        if (r == null)
            throw new IllegalArgumentException("no restaurant " + restaurantId);
        r.level = level;
        r.expireDate = expireDate;
        r.lastLevelTime = System.currentTimeMillis();
        r.version = bump(r);
    }

    // ---------------------------------------------------------------- users and sessions

    Reply login(Req req) {
        String name = req.need("UserName"), password = req.need("Password");
        User u = users.get(name);
        if (u == null)
            return Reply.status(201);
        if (!u.password.equalsIgnoreCase(password))
            return Reply.status(202);
        String sid = newId();
        Session s = new Session();
        s.user = name;
        sessions.put(sid, s);
        JsonObject o = new JsonObject();
        o.addProperty("UserCategory", u.category);
        o.addProperty("Name", u.name);
        Restaurant r = u.restaurantId == null ? null : restaurants.get(u.restaurantId);
        if (r != null) {
            o.addProperty("RestaurantID", r.id);
            o.addProperty("LastVersion", r.lastVersion);
            o.addProperty("AuthPassword", r.authPassword);
            o.addProperty("Level", r.level);
            o.addProperty("ExpireDate", r.expireDate);
        }
        o.addProperty("Validated", u.validated);
        o.addProperty("UserCellPhone", u.cellPhone);
        return Reply.json(200, o).header("Set-Cookie", "express.sid=" + sid + "; Path=/");
    }

    /** 200 means the user no longer exists (deleted); 201 that it is still valid. */
    Reply checkValid(Req req) {
        return Reply.status(users.containsKey(req.need("UserName")) ? 201 : 200);
    }

    Reply updateValid(Req req) {
        signedIn(req);
        User u = users.get(req.need("UserName"));
        if (u == null)
            throw new Status(400, "no user");
        u.validated = 1;
        u.version++;
        return Reply.status(200);
    }

    Reply register(Req req) {
        String name = req.need("UserName"), password = req.need("Password"), code = req.need("ValidateCode");
        if (!captchas.remove(code))
            return Reply.status(202);
        if (users.containsKey(name))
            return Reply.status(201);
        User u = new User();
        u.userName = name;
        u.password = password;
        u.cellPhone = req.opt("CellPhone");
        u.category = 0;
        u.version = 1;
        users.put(name, u);
        return Reply.status(200);
    }

    private boolean kitchenUserExists(String restaurantId, String except) {
        for (User u : users.values()) {
            if (u.category == 2 && restaurantId.equals(u.restaurantId) && !u.userName.equals(except))
                return true;
        }
        return false;
    }

    Reply addUser(Req req) {
        User me = signedIn(req);
        String name = req.need("UserName"), password = req.need("Password");
        String rid = req.opt("RestaurantID") != null ? req.opt("RestaurantID") : me.restaurantId;
        if (rid == null)
            throw new Status(400, "missing RestaurantID");
        Restaurant r = own(req, rid);
        if (users.containsKey(name))
            return Reply.status(201);
        Integer category = req.optInt("Category");
        int cat = category == null ? 1 : category;
        if (cat == 2 && kitchenUserExists(rid, null))
            return Reply.status(202);
        User u = new User();
        u.userName = name;
        u.password = password;
        u.name = req.opt("Name");
        u.cellPhone = req.opt("CellPhone");
        u.restaurantId = r.id;
        u.category = cat;
        Integer validated = req.optInt("Validated");
        u.validated = validated == null ? 0 : validated;
        u.version = 1;
        users.put(name, u);
        bump(r);
        return Reply.status(200);
    }

    Reply updateUser(Req req) {
        User me = signedIn(req);
        User u = users.get(req.need("UserName"));
        if (u == null)
            throw new Status(400, "no user");
        if (u != me && (u.restaurantId == null || !u.restaurantId.equals(me.restaurantId)))
            throw new Status(401, "not this restaurant's user");
        Integer category = req.optInt("Category");
        if (category != null && category == 2 && u.restaurantId != null && kitchenUserExists(u.restaurantId, u.userName))
            return Reply.status(202);
        if (req.opt("CellPhone") != null)
            u.cellPhone = req.opt("CellPhone");
        if (req.opt("Name") != null)
            u.name = req.opt("Name");
        if (req.opt("Password") != null)
            u.password = req.opt("Password");
        if (category != null)
            u.category = category;
        if (req.optInt("Validated") != null)
            u.validated = req.optInt("Validated");
        u.version++;
        if (u.restaurantId != null && restaurants.containsKey(u.restaurantId))
            bump(restaurants.get(u.restaurantId));
        return Reply.status(200);
    }

    Reply deleteUser(Req req) {
        User me = signedIn(req);
        User u = users.get(req.need("UserName"));
        if (u == null)
            throw new Status(400, "no user");
        if (u.restaurantId == null || !u.restaurantId.equals(me.restaurantId))
            throw new Status(401, "not this restaurant's user");
        drop(u);
        return Reply.status(200);
    }

    /** Removes the user and its sessions; its restaurant's devices see the change. */
    private void drop(User u) {
        users.remove(u.userName);
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
            if (u.userName.equals(it.next().user))
                it.remove();
        }
        if (u.restaurantId != null && restaurants.containsKey(u.restaurantId))
            bump(restaurants.get(u.restaurantId));
    }

    Reply listUsers(Req req) {
        Restaurant r = own(req, req.need("RestaurantID"));
        JsonArray a = new JsonArray();
        for (User u : users.values()) {
            if (!r.id.equals(u.restaurantId))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("Category", u.category);
            o.addProperty("UserName", u.userName);
            o.addProperty("Name", str(u.name));
            o.addProperty("CellPhone", str(u.cellPhone));
            o.addProperty("Validated", u.validated);
            o.addProperty("RestaurantID", u.restaurantId);
            o.addProperty("Version", u.version);
            a.add(o);
        }
        return Reply.json(200, a);
    }

    Reply changePassword(Req req) {
        User u = users.get(req.need("UserName"));
        String old = req.need("OldPwd"), password = req.need("NewPwd");
        if (u == null)
            throw new Status(400, "no user");
        if (!u.password.equalsIgnoreCase(old))
            return Reply.status(201);
        u.password = password;
        u.version++;
        return Reply.status(200);
    }

    /** 200 sent; 202 five today already; 203 within a minute of the last; 204 not an owner; 301 no such user. */
    Reply sendVoiceCode(Req req) {
        String name = req.need("UserName");
        User u = users.get(name);
        if (u == null)
            return Reply.status(301);
        if (u.category != 0)
            return Reply.status(204);
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = u.voiceTimes.iterator(); it.hasNext();) {
            if (it.next() < now - 24L * 3600 * 1000)
                it.remove();
        }
        if (!u.voiceTimes.isEmpty() && u.voiceTimes.get(u.voiceTimes.size() - 1) > now - 60 * 1000)
            return Reply.status(203);
        if (u.voiceTimes.size() >= 5)
            return Reply.status(202);
        u.voiceTimes.add(now);
        u.voiceCode = digits(6);
        lastVoiceCode = u.voiceCode;
        // The voice code is only printed on this machine's console, whereas the real backend has
        // it delivered to the user's phone; here it has to be read from the console output.
        System.out.println("[stub] voice code for " + name + ": " + u.voiceCode);
        Reply reply = Reply.status(200);
        session(req, reply).voiceUser = name;
        return reply;
    }

    /** The request's session, or a new one whose cookie the reply sets. */
    private Session session(Req req, Reply reply) {
        Session s = null;
        for (String sid : req.sids) {
            if (s == null)
                s = sessions.get(sid);
        }
        if (s == null) {
            String sid = newId();
            s = new Session();
            sessions.put(sid, s);
            reply.header("Set-Cookie", "express.sid=" + sid + "; Path=/");
        }
        return s;
    }

    /** 200 right code; 201 wrong code; 301 no code was sent to an owner in this session. */
    Reply verifyVoiceCode(Req req) {
        String code = req.need("Verify");
        for (String sid : req.sids) {
            Session s = sessions.get(sid);
            User u = s == null || s.voiceUser == null ? null : users.get(s.voiceUser);
            if (u != null && u.category == 0 && u.voiceCode != null)
                return Reply.status(code.equals(u.voiceCode) ? 200 : 201);
        }
        return Reply.status(301);
    }

    /** 200 done; 201 no such user; 202 the voice code does not match. */
    Reply resetPassword(Req req) {
        String name = req.need("UserName"), password = req.need("NewPassword"), code = req.need("VerifyCode");
        User u = users.get(name);
        if (u == null)
            return Reply.status(201);
        if (u.voiceCode == null || !u.voiceCode.equals(code))
            return Reply.status(202);
        u.voiceCode = null;
        u.password = password;
        u.version++;
        return Reply.status(200);
    }

    /** Closes an owner's account: 200 closed; 201 wrong password; 202 the voice code does not match; 301 no such owner. */
    Reply closeAccount(Req req) {
        String name = req.need("UserName"), password = req.need("Password"), code = req.need("VerifyCode");
        User u = users.get(name);
        if (u == null || u.category != 0)
            return Reply.status(301);
        if (!u.password.equalsIgnoreCase(password))
            return Reply.status(201);
        if (u.voiceCode == null || !u.voiceCode.equals(code))
            return Reply.status(202);
        drop(u);
        return Reply.status(200);
    }

    // ---------------------------------------------------------------- share sign-in (JSON {code, message, data})

    private static Reply share(int code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null)
            o.add("data", data);
        return Reply.json(200, o);
    }

    /** Sends an SMS code to CellPhone (a mainland mobile number), kept in this session. */
    Reply sendShareCode(Req req) {
        String phone = req.need("CellPhone").trim();
        if (!phone.matches("1\\d{10}"))
            return share(1, "手机号码不正确", null);
        Reply reply = share(0, "验证码已发送", null);
        Session s = session(req, reply);
        s.smsPhone = phone;
        s.smsCode = lastSmsCode = digits(6);
        // The SMS code is only printed on the console, whereas the real backend sends it to
        // CellPhone as a text message.
        System.out.println("[stub] SMS code for " + phone + ": " + s.smsCode);
        return reply;
    }

    /** Code: the SMS code sent in this session; data {ShareCode} of that phone (made on its first sign-in). */
    Reply shareLogin(Req req) {
        String code = req.need("Code").trim();
        for (String sid : req.sids) {
            Session s = sessions.get(sid);
            if (s != null && code.equals(s.smsCode)) {
                s.smsCode = null;
                String shareCode = shareCodes.get(s.smsPhone);
                if (shareCode == null)
                    shareCodes.put(s.smsPhone, shareCode = newId().substring(0, 8).toUpperCase(Locale.US));
                JsonObject data = new JsonObject();
                data.addProperty("ShareCode", shareCode);
                return share(0, "", data);
            }
        }
        return share(1, "验证码错误", null);
    }

    /** The share page of ShareCode; its logout link calls the app's shareApi.logout(). */
    Reply sharePage(Req req) {
        String code = req.need("ShareCode");
        String phone = null;
        for (Map.Entry<String, String> e : shareCodes.entrySet()) {
            if (e.getValue().equals(code))
                phone = e.getKey();
        }
        if (phone == null)
            throw new Status(404, "no share code " + code);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>分享</title></head><body>"
                + "<p>手机：" + phone + "</p><p>分享码：<b>" + code + "</b></p>"
                + "<p><a href=\"javascript:shareApi.logout()\">退出</a></p></body></html>";
        Reply r = Reply.text(200, html);
        r.type = "text/html; charset=utf-8";
        return r;
    }

    Reply captcha(Req req) throws IOException {
        Integer w = req.optInt("Width"), h = req.optInt("Height");
        int width = Math.max(40, Math.min(800, w == null ? 180 : w));
        int height = Math.max(20, Math.min(400, h == null ? 60 : h));
        String code = digits(4);
        captchas.add(code);
        while (captchas.size() > 100)
            captchas.removeFirst();
        lastCaptcha = code;
        System.out.println("[stub] captcha code: " + code);
        return Reply.bytes("image/png", Captcha.png(code, width, height, random));
    }

    // ---------------------------------------------------------------- restaurant

    Reply addRestaurant(Req req) {
        signedIn(req);
        String name = req.need("Name"), ownerName = req.need("Owner");
        User owner = users.get(ownerName);
        if (owner == null)
            throw new Status(400, "no user " + ownerName);
        if (owner.restaurantId != null && restaurants.containsKey(owner.restaurantId))
            return Reply.status(201);
        Restaurant r = new Restaurant();
        r.id = newId();
        r.name = name;
        r.info = str(req.opt("Info"));
        r.owner = ownerName;
        r.authPassword = newId();
        r.level = 0;
        restaurants.put(r.id, r);
        r.version = bump(r);
        r.channelsVersion = r.version;
        owner.restaurantId = r.id;
        owner.version++;
        JsonObject o = new JsonObject();
        o.addProperty("RestaurantID", r.id);
        o.addProperty("Name", r.name);
        o.addProperty("LastVersion", r.lastVersion);
        return Reply.json(200, o);
    }

    Reply updateRestaurant(Req req) {
        Restaurant r = own(req, req.need("ID"));
        if (req.opt("Name") != null)
            r.name = req.opt("Name");
        if (req.params.get("Info") != null)
            r.info = req.params.get("Info");
        r.version = bump(r);
        return Reply.status(200);
    }

    Reply addPhoto(Req req) {
        Restaurant r = own(req, req.need("RestaurantID"));
        byte[] data = req.files.get("UploadFile");
        if (data == null)
            throw new Status(400, "missing UploadFile");
        Photo p = new Photo();
        p.id = newId();
        p.restaurantId = r.id;
        p.data = data;
        p.version = bump(r);
        photos.put(p.id, p);
        return Reply.status(200);
    }

    Reply deletePhoto(Req req) {
        Photo p = own(req, photos, req.need("PhotoID"));
        remove(restaurants.get(p.restaurantId), photos, p.id, 5);
        return Reply.status(200);
    }

    Reply listPaymentChannels(Req req) {
        Restaurant r = restaurants.get(req.need("RestaurantID"));
        if (r == null)
            throw new Status(400, "no restaurant");
        Integer version = req.optInt("Version");
        JsonArray a = new JsonArray();
        if (r.channelsVersion > (version == null ? 0 : version)) {
            for (String name : PAYMENT_CHANNELS) {
                JsonObject o = new JsonObject();
                o.addProperty("name", name);
                a.add(o);
            }
        }
        return Reply.json(200, a);
    }

    // ---------------------------------------------------------------- devices

    Reply registerDevice(Req req) {
        String id = req.need("ID");
        int type = req.needInt("Type");
        Restaurant r = own(req, req.need("RestaurantID"));
        String replace = req.opt("ReplaceKitchenOnExit");
        if (type == 1) {
            List<String> kitchens = new ArrayList<String>();
            for (Device d : devices.values()) {
                if (d.type == 1 && r.id.equals(d.restaurantId) && !d.id.equals(id))
                    kitchens.add(d.id);
            }
            if (!kitchens.isEmpty()) {
                if ("true".equals(replace)) {
                    for (String old : kitchens)
                        remove(r, devices, old, 6);
                } else if (!"falseAndNew".equals(replace)) {
                    return Reply.status(201);
                }
            }
        }
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            d.id = id;
            devices.put(id, d);
        }
        d.restaurantId = r.id;
        d.name = str(req.opt("Name"));
        d.type = type;
        d.billLastVersion = r.orderVersion;
        d.version = bump(r);
        return Reply.status(200);
    }

    Reply updateDevice(Req req) {
        Device d = own(req, devices, req.need("ID"));
        if (req.opt("Name") != null)
            d.name = req.opt("Name");
        if (req.optInt("Type") != null)
            d.type = req.optInt("Type");
        d.version = bump(restaurants.get(d.restaurantId));
        return Reply.status(200);
    }

    /** Unregisters a device; needs no session (the app calls it from a fresh client when signing out). */
    Reply deleteDevice(Req req) {
        Device d = devices.get(req.need("ID"));
        if (d != null)
            remove(restaurants.get(d.restaurantId), devices, d.id, 6);
        return Reply.status(200);
    }

    /** Type 2 lists every device; 0 or 1 only that type. */
    Reply listDevices(Req req) {
        Restaurant r = own(req, req.need("RestaurantID"));
        Integer type = req.optInt("Type");
        JsonArray a = new JsonArray();
        for (Device d : devices.values()) {
            if (!r.id.equals(d.restaurantId) || (type != null && type != 2 && type != d.type))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("RestaurantID", d.restaurantId);
            o.addProperty("ID", d.id);
            o.addProperty("Type", d.type);
            o.addProperty("Name", d.name);
            o.addProperty("Version", d.version);
            o.addProperty("BillLastVersion", d.billLastVersion);
            a.add(o);
        }
        return Reply.json(200, a);
    }

    // ---------------------------------------------------------------- tables

    private boolean tableNameTaken(String restaurantId, String name, String except) {
        for (Table t : tables.values()) {
            if (t.restaurantId.equals(restaurantId) && t.name.equals(name) && !t.id.equals(except))
                return true;
        }
        return false;
    }

    Reply addTable(Req req) {
        Restaurant r = own(req, req.need("RestaurantID"));
        String name = req.need("Name");
        if (tableNameTaken(r.id, name, null))
            return Reply.text(201, "该名称已存在");
        int count = 0;
        for (Table t : tables.values()) {
            if (t.restaurantId.equals(r.id))
                count++;
        }
        if (effectiveLevel(r) == 0 && count >= FREE_TABLES)
            return Reply.text(202, "免费版餐厅最多可添加" + FREE_TABLES + "张餐桌，请升级餐厅等级");
        Table t = new Table();
        t.id = newId();
        t.restaurantId = r.id;
        t.name = name;
        Integer chairs = req.optInt("NumOfChair");
        t.numOfChair = chairs == null ? 0 : chairs;
        t.qrCode = req.opt("QRCode");
        t.version = bump(r);
        tables.put(t.id, t);
        return Reply.text(200, t.id);
    }

    Reply updateTable(Req req) {
        Table t = own(req, tables, req.need("ID"));
        String name = req.opt("Name");
        if (name != null && tableNameTaken(t.restaurantId, name, t.id))
            return Reply.text(201, "该名称已存在");
        if (name != null)
            t.name = name;
        if (req.optInt("NumOfChair") != null)
            t.numOfChair = req.optInt("NumOfChair");
        if (req.opt("QRCode") != null)
            t.qrCode = req.opt("QRCode");
        t.version = bump(restaurants.get(t.restaurantId));
        return Reply.status(200);
    }

    Reply deleteTable(Req req) {
        Table t = own(req, tables, req.need("ID"));
        remove(restaurants.get(t.restaurantId), tables, t.id, 2);
        return Reply.status(200);
    }

    // ---------------------------------------------------------------- categories and menus

    Reply addCategory(Req req) {
        String caption = req.need("Caption");
        Restaurant r = own(req, req.need("RestaurantID"));
        Category c = new Category();
        c.id = newId();
        c.restaurantId = r.id;
        c.caption = caption;
        for (Category o : categories.values()) {
            if (o.restaurantId.equals(r.id))
                c.orderFactor = Math.max(c.orderFactor, o.orderFactor + 1);
        }
        c.version = bump(r);
        categories.put(c.id, c);
        return Reply.status(200);
    }

    Reply updateCategory(Req req) {
        Category c = own(req, categories, req.need("ID"));
        c.caption = req.need("Caption");
        c.version = bump(restaurants.get(c.restaurantId));
        return Reply.status(200);
    }

    /** Deletes the category and its menus (the app drops a deleted category's menus itself). */
    Reply deleteCategory(Req req) {
        Category c = own(req, categories, req.need("ID"));
        for (Iterator<Menu> it = menus.values().iterator(); it.hasNext();) {
            if (c.id.equals(it.next().categoryId))
                it.remove();
        }
        remove(restaurants.get(c.restaurantId), categories, c.id, 3);
        return Reply.status(200);
    }

    Reply orderCategories(Req req) {
        return reorder(req, categories, "categoryID");
    }

    /** OrderFactors = [{idKey, "orderPosition"}]: each record's new place, under one new version. */
    private <T extends Ordered> Reply reorder(Req req, Map<String, T> records, String idKey) {
        JsonArray factors = JsonParser.parseString(req.need("OrderFactors")).getAsJsonArray();
        List<T> changed = new ArrayList<T>();
        for (JsonElement e : factors) {
            T r = own(req, records, e.getAsJsonObject().get(idKey).getAsString());
            r.orderFactor = e.getAsJsonObject().get("orderPosition").getAsInt();
            changed.add(r);
        }
        if (!changed.isEmpty()) {
            int v = bump(restaurants.get(changed.get(0).restaurantId));
            for (T r : changed)
                r.version = v;
        }
        return Reply.status(200);
    }

    Reply addMenu(Req req) {
        Category c = own(req, categories, req.need("CategoryID"));
        String caption = req.need("Caption");
        double price = Double.parseDouble(req.need("Price"));
        Menu m = new Menu();
        m.id = newId();
        m.restaurantId = c.restaurantId;
        m.categoryId = c.id;
        m.caption = caption;
        m.price = price;
        m.summary = req.opt("Summary");
        m.moreInfo = req.opt("MoreInfo");
        Integer state = req.optInt("State");
        m.state = state == null ? 0 : state;
        m.icon = req.files.get("IconFile");
        m.photo = req.files.get("PhotoFile");
        for (Menu o : menus.values()) {
            if (o.categoryId.equals(c.id))
                m.orderFactor = Math.max(m.orderFactor, o.orderFactor + 1);
        }
        m.version = m.photoVersion = bump(restaurants.get(c.restaurantId));
        menus.put(m.id, m);
        return Reply.status(200);
    }

    Reply updateMenu(Req req) {
        Menu m = own(req, menus, req.need("ID"));
        if (req.opt("Caption") != null)
            m.caption = req.opt("Caption");
        if (req.params.get("Summary") != null)
            m.summary = req.params.get("Summary");
        if (req.opt("Price") != null)
            m.price = Double.parseDouble(req.opt("Price"));
        if (req.optInt("State") != null)
            m.state = req.optInt("State");
        if (req.opt("MoreInfo") != null)
            m.moreInfo = req.opt("MoreInfo");
        m.version = bump(restaurants.get(m.restaurantId));
        if (req.files.containsKey("IconFile") || req.files.containsKey("PhotoFile")) {
            if (req.files.containsKey("IconFile"))
                m.icon = req.files.get("IconFile");
            if (req.files.containsKey("PhotoFile"))
                m.photo = req.files.get("PhotoFile");
            m.photoVersion = m.version;
        }
        return Reply.status(200);
    }

    Reply deleteMenu(Req req) {
        Menu m = own(req, menus, req.need("ID"));
        remove(restaurants.get(m.restaurantId), menus, m.id, 4);
        return Reply.status(200);
    }

    /** ID is one menu id or several joined by commas; without ID, RestaurantID names a category or restaurant. */
    Reply updateMenuState(Req req) {
        int state = req.needInt("State");
        List<Menu> targets = new ArrayList<Menu>();
        if (req.opt("ID") != null) {
            for (String id : req.opt("ID").split(","))
                targets.add(own(req, menus, id.trim()));
        } else {
            String scope = req.need("RestaurantID");
            String rid = categories.containsKey(scope) ? own(req, categories, scope).restaurantId : own(req, scope).id;
            for (Menu m : menus.values()) {
                if (m.restaurantId.equals(rid) && (scope.equals(rid) || scope.equals(m.categoryId)))
                    targets.add(m);
            }
        }
        if (!targets.isEmpty()) {
            int v = bump(restaurants.get(targets.get(0).restaurantId));
            for (Menu m : targets) {
                m.state = state;
                m.version = v;
            }
        }
        return Reply.status(200);
    }

    Reply updateMenuCategory(Req req) {
        Category c = own(req, categories, req.need("CategoryID"));
        List<Menu> targets = new ArrayList<Menu>();
        for (String id : req.need("ID").split(","))
            targets.add(own(req, menus, id.trim()));
        int v = bump(restaurants.get(c.restaurantId));
        for (Menu m : targets) {
            m.categoryId = c.id;
            m.version = v;
        }
        return Reply.status(200);
    }

    Reply orderMenus(Req req) {
        return reorder(req, menus, "menuID");
    }

    // ---------------------------------------------------------------- misc records

    /** Adds a record, or replaces the one with the given ID (per-dish remarks use the menu id). */
    Reply addMisc(Req req) {
        String dataJson = req.need("DataJson");
        int type = req.needInt("Type");
        Restaurant r = own(req, req.need("RestaurantID"));
        String id = req.opt("ID") != null ? req.opt("ID") : newId();
        Misc m = miscs.get(id);
        if (m != null && !m.restaurantId.equals(r.id))
            throw new Status(401, "not this restaurant's record");
        if (m == null) {
            m = new Misc();
            m.id = id;
            miscs.put(id, m);
        }
        m.restaurantId = r.id;
        m.dataJson = dataJson;
        m.type = type;
        m.referer = req.opt("Referer");
        m.version = bump(r);
        return Reply.status(200);
    }

    Reply updateMisc(Req req) {
        Misc m = own(req, miscs, req.need("ID"));
        m.dataJson = req.need("DataJson");
        m.version = bump(restaurants.get(m.restaurantId));
        return Reply.status(200);
    }

    Reply deleteMisc(Req req) {
        Misc m = own(req, miscs, req.need("ID"));
        remove(restaurants.get(m.restaurantId), miscs, m.id, 7);
        return Reply.status(200);
    }

    // ---------------------------------------------------------------- restaurant data download

    /**
     * The zip DataImporter reads: data.json with the records changed after Version, DeleteRecords for those
     * removed since, and LastVersion. 202 when Version is already the latest. A Range header resumes at its
     * first byte. Fresh clients without a session may download; a stale or foreign session gets 401.
     */
    Reply download(Req req) throws IOException {
        String rid = req.need("RestaurantID");
        int since = req.needInt("Version");
        User u = sessionUser(req);
        if ((!req.sids.isEmpty() && u == null) || (u != null && !rid.equals(u.restaurantId)))
            throw new Status(401, "session expired or not this restaurant's user");
        Restaurant r = restaurants.get(rid);
        if (r == null)
            throw new Status(400, "no restaurant");
        if (since >= r.lastVersion)
            return Reply.status(202);
        String key = rid + "/" + since + "/" + r.lastVersion;
        byte[] zip = zips.get(key);
        if (zip == null) {
            zip = buildZip(r, since);
            zips.put(key, zip);
        }
        int from = 0, to = zip.length - 1;
        if (req.range != null && req.range.startsWith("bytes=")) {
            String[] range = req.range.substring(6).split("-", -1);
            from = Math.min(zip.length, Integer.parseInt(range[0].trim()));
            // the app sends "bytes=<have>-<have>": an end not past the start means "to the end"
            if (range.length > 1 && !range[1].trim().isEmpty() && Integer.parseInt(range[1].trim()) > from)
                to = Math.min(to, Integer.parseInt(range[1].trim()));
        }
        return Reply.bytes("application/zip", Arrays.copyOfRange(zip, from, Math.max(from, to + 1)))
                .header("FILE_HASH", md5Hex(zip));
    }

    private byte[] buildZip(Restaurant r, int since) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        JsonObject d = new JsonObject();
        if (r.version > since) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", r.id);
            o.addProperty("Name", r.name);
            o.addProperty("Info", r.info);
            o.addProperty("Owner", r.owner);
            o.addProperty("AuthPassword", r.authPassword);
            o.addProperty("Version", r.version);
            o.addProperty("LastVersion", r.lastVersion);
            o.addProperty("Level", r.level);
            o.addProperty("LastLevelTime", r.lastLevelTime);
            o.addProperty("ExpireDate", r.expireDate);
            d.add("Restaurant", o);
        }
        JsonArray a = new JsonArray();
        for (Photo p : changed(photos, r, since)) {
            String entry = "photos/" + p.id + ".jpg";
            entries.put(entry, p.data);
            JsonObject o = rec(p);
            o.addProperty("Photo", entry);
            a.add(o);
        }
        d.add("RestaurantPhotos", a);
        a = new JsonArray();
        for (Table t : changed(tables, r, since)) {
            JsonObject o = rec(t);
            o.addProperty("Name", t.name);
            o.addProperty("NumOfChair", t.numOfChair);
            o.addProperty("QRCode", t.qrCode);
            a.add(o);
        }
        d.add("DinningTables", a);
        a = new JsonArray();
        for (Category c : changed(categories, r, since)) {
            JsonObject o = rec(c);
            o.addProperty("Caption", c.caption);
            o.addProperty("OrderFactor", c.orderFactor);
            a.add(o);
        }
        d.add("MenuCategories", a);
        a = new JsonArray();
        for (Menu m : changed(menus, r, since)) {
            JsonObject o = rec(m);
            o.remove("RestaurantID");
            o.addProperty("CategoryID", m.categoryId);
            o.addProperty("Caption", m.caption);
            o.addProperty("Summary", m.summary);
            o.addProperty("Price", m.price);
            o.addProperty("State", m.state);
            o.addProperty("MoreInfo", m.moreInfo);
            o.addProperty("OrderFactor", m.orderFactor);
            boolean images = m.photoVersion > since;
            o.addProperty("PhotoUpdated", images);
            if (images && m.icon != null) {
                entries.put("icons/" + m.id + ".jpg", m.icon);
                o.addProperty("Icon", "icons/" + m.id + ".jpg");
            }
            if (images && m.photo != null) {
                entries.put("menuphotos/" + m.id + ".jpg", m.photo);
                o.addProperty("Photo", "menuphotos/" + m.id + ".jpg");
            }
            a.add(o);
        }
        d.add("Menus", a);
        a = new JsonArray();
        for (Device v : changed(devices, r, since)) {
            JsonObject o = rec(v);
            o.addProperty("Name", v.name);
            o.addProperty("Type", v.type);
            o.addProperty("BillLastVersion", v.billLastVersion);
            o.addProperty("State", 0);
            a.add(o);
        }
        d.add("Devices", a);
        a = new JsonArray();
        for (Deleted x : deleted) {
            if (x.restaurantId.equals(r.id) && x.version > since) {
                JsonObject o = new JsonObject();
                o.addProperty("RecordID", x.id);
                o.addProperty("Type", x.type);
                o.addProperty("RestaurantID", x.restaurantId);
                o.addProperty("Version", x.version);
                a.add(o);
            }
        }
        d.add("DeleteRecords", a);
        a = new JsonArray();
        for (Misc m : changed(miscs, r, since)) {
            JsonObject o = rec(m);
            o.addProperty("DataJson", m.dataJson);
            o.addProperty("Type", m.type);
            o.addProperty("Referer", m.referer);
            a.add(o);
        }
        d.add("MiscList", a);
        d.addProperty("LastVersion", r.lastVersion);

        zip.putNextEntry(new ZipEntry("data.json"));
        zip.write(GSON.toJson(d).getBytes("UTF-8"));
        zip.closeEntry();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static <T extends Rec> List<T> changed(Map<String, T> records, Restaurant r, int since) {
        List<T> list = new ArrayList<T>();
        for (T t : records.values()) {
            if (t.restaurantId.equals(r.id) && t.version > since)
                list.add(t);
        }
        return list;
    }

    private static JsonObject rec(Rec rec) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", rec.id);
        o.addProperty("RestaurantID", rec.restaurantId);
        o.addProperty("Version", rec.version);
        return o;
    }

    // ---------------------------------------------------------------- bills (order API)

    /** A signed request of the order hosts: Data (JSON) and Sign = Md5Utils.sign([Data, AuthPassword]). */
    private Restaurant verify(Req req, JsonObject data) {
        String sign = req.need("Sign");
        JsonElement rid = data.get("RestaurantID");
        Restaurant r = rid == null || rid.isJsonNull() ? null : restaurants.get(rid.getAsString());
        if (r == null)
            throw new Status(401, "unknown restaurant");
        if (!Md5Utils.sign(new String[] { req.need("Data"), r.authPassword }).equalsIgnoreCase(sign))
            throw new Status(401, "bad signature");
        return r;
    }

    private static JsonElement need(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull())
            throw new Status(400, "missing " + name);
        return e;
    }

    private void changed(Restaurant r, Bill b) {
        b.version = ++r.orderVersion;
        b.lastModifyTime = System.currentTimeMillis();
        server.push.emit(r.id, "ORDER_CHANGE", map("LastOrderVersion", r.orderVersion));
    }

    private static JsonObject findItem(Bill b, String id) {
        JsonElement detail = b.data.get("detail");
        if (detail != null && detail.isJsonArray()) {
            for (JsonElement e : detail.getAsJsonArray()) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")
                        && id.equals(e.getAsJsonObject().get("id").getAsString()))
                    return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static int state(JsonObject item) {
        JsonElement s = item.get("state");
        return s == null || s.isJsonNull() ? 0 : s.getAsInt();
    }

    /**
     * The order calls. Each answers the order reply file: ResultCode (0 ok; 1 no such bill; 2 bill already
     * closed, or for a refund not yet closed; 3 no such item), ErrorInfo, OrderVersion, ServerTime, OrderID and the bills changed after
     * LocalVersion.
     */
    Reply order(String op, Req req) {
        JsonObject data = JsonParser.parseString(req.need("Data")).getAsJsonObject();
        Restaurant r = verify(req, data);
        int local = data.has("LocalVersion") ? data.get("LocalVersion").getAsInt() : 0;
        String serial = data.has("SerialNo") && !data.get("SerialNo").isJsonNull() ? data.get("SerialNo").getAsString()
                : null;
        JsonObject biz = data.has("BizData") ? data.getAsJsonObject("BizData") : null;
        int code = 0;
        String error = "";
        String orderId = "";
        if (!op.equals("updateOrders")) {
            if (op.equals("submit")) {
                String done = serial == null ? null : serials.get(r.id + "/" + serial);
                if (done != null) {
                    orderId = done;
                } else {
                    String tableName = need(biz, "TableName").getAsString();
                    JsonObject order = JsonParser.parseString(need(biz, "Data").getAsString()).getAsJsonObject();
                    Bill b = new Bill();
                    b.id = newId();
                    b.restaurantId = r.id;
                    b.tableName = tableName;
                    b.type = biz.has("Type") ? biz.get("Type").getAsInt() : 0;
                    b.createTime = System.currentTimeMillis();
                    order.addProperty("order_no",
                            new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(b.createTime))
                                    + String.format("%04d", ++r.billSeq));
                    b.data = order;
                    b.remark = order.has("waiter") && !order.get("waiter").isJsonNull()
                            ? order.get("waiter").getAsString() : "";
                    bills.put(b.id, b);
                    changed(r, b);
                    orderId = b.id;
                    if (serial != null)
                        serials.put(r.id + "/" + serial, b.id);
                }
            } else {
                orderId = need(biz, "ID").getAsString();
                Bill b = bills.get(orderId);
                boolean anyState = op.equals("setItemsState") || op.equals("setItemsFlag");
                boolean refund = op.equals("refund");
                if (b == null || !b.restaurantId.equals(r.id)) {
                    code = 1;
                    error = "订单不存在";
                } else if (refund ? b.state != 1 : b.state != 0 && !anyState) {
                    code = 2;
                    error = refund ? "订单未结账" : "订单已结账";
                } else if ((op.equals("addItems") || refund) && serial != null
                        && serials.containsKey(r.id + "/" + serial)) {
                    // this request was carried out already
                } else {
                    String missing = apply(op, b, biz);
                    if (missing != null) {
                        code = 3;
                        error = "菜品不存在: " + missing;
                    } else {
                        changed(r, b);
                        if ((op.equals("addItems") || refund) && serial != null)
                            serials.put(r.id + "/" + serial, b.id);
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ResultCode", code);
        reply.addProperty("ErrorInfo", error);
        reply.addProperty("OrderVersion", r.orderVersion);
        reply.addProperty("ServerTime", System.currentTimeMillis());
        reply.addProperty("OrderID", orderId);
        List<Bill> list = new ArrayList<Bill>();
        for (Bill b : bills.values()) {
            if (b.restaurantId.equals(r.id) && b.version > local)
                list.add(b);
        }
        Collections.sort(list, new Comparator<Bill>() {
            @Override
            public int compare(Bill a, Bill b) {
                return Integer.compare(a.version, b.version);
            }
        });
        JsonArray orders = new JsonArray();
        for (Bill b : list) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", b.id);
            o.addProperty("RestaurantID", b.restaurantId);
            o.addProperty("TableName", b.tableName);
            o.addProperty("Data", GSON.toJson(b.data));
            o.addProperty("Remark", b.remark);
            o.addProperty("CreateTime", b.createTime);
            o.addProperty("LastModifyTime", b.lastModifyTime);
            o.addProperty("State", b.state);
            o.addProperty("Version", b.version);
            o.addProperty("Type", b.type);
            orders.add(o);
        }
        reply.add("Orders", orders);
        return Reply.json(200, reply);
    }

    /** Changes the bill; returns the id of an item not found (nothing changed then), else null. */
    private String apply(String op, Bill b, JsonObject biz) {
        if (op.equals("checkOut")) {
            for (String key : new String[] { "cashier", "total", "discount", "deduction", "paid", "paids" }) {
                if (biz.has(key))
                    b.data.add(key, biz.get(key));
            }
            // The request's paid is the cash part and its paids the other channels; the receipt's paid is
            // all money received and its paids the whole breakdown, cash included (the refund screen lists
            // a bill's paids, so a cash-only bill keeps its cash line).
            double cash = b.data.has("paid") ? b.data.get("paid").getAsDouble() : 0, paid = cash;
            if (!b.data.has("paids"))
                b.data.add("paids", new JsonArray());
            JsonArray paids = b.data.getAsJsonArray("paids");
            for (JsonElement e : paids)
                paid += e.getAsJsonObject().get("paid_money").getAsDouble();
            b.data.addProperty("paid", paid);
            if (cash > 0) {
                JsonObject line = new JsonObject();
                line.addProperty("channel", 0);
                line.addProperty("channel_name", PAYMENT_CHANNELS[0]);
                line.addProperty("paid_money", cash);
                line.add("casher", b.data.get("cashier"));
                paids.add(line);
            }
            // A paid bill's receipt marks with state 1 the lines not charged (cancelled or returned), 0 the rest
            if (b.data.has("detail"))
                for (JsonElement e : b.data.getAsJsonArray("detail"))
                    e.getAsJsonObject().addProperty("state", (state(e.getAsJsonObject()) & 0xffff) >= 5 ? 1 : 0);
            b.state = 1;
            return null;
        }
        if (op.equals("switchTable")) {
            b.tableName = need(biz, "NewTableName").getAsString();
            return null;
        }
        JsonArray items = need(biz, "Items").getAsJsonArray();
        if (op.equals("addItems")) {
            if (!b.data.has("detail"))
                b.data.add("detail", new JsonArray());
            for (JsonElement e : items) {
                String id = need(e.getAsJsonObject(), "id").getAsString();
                if (findItem(b, id) == null)
                    b.data.getAsJsonArray("detail").add(e.deepCopy());
            }
            return null;
        }
        for (JsonElement e : items) {
            String id = need(e.getAsJsonObject(), "id").getAsString();
            if (findItem(b, id) == null)
                return id;
        }
        for (JsonElement e : items) {
            JsonObject change = e.getAsJsonObject();
            JsonObject item = findItem(b, change.get("id").getAsString());
            int old = state(item);
            if (op.equals("setItemsState")) {
                item.addProperty("state", (old & 0xffff0000) | (need(change, "state").getAsInt() & 0xffff));
            } else if (op.equals("setItemsFlag")) {
                int flag = (int) need(change, "flag").getAsLong();
                boolean set = !change.has("operate") || change.get("operate").getAsInt() == 1;
                item.addProperty("state", set ? old | flag : old & ~flag);
            } else {
                // cancelItems: not yet cooking (0 pending, 1 confirmed) -> 5 cancelled; later -> 6 returned.
                // refund of a paid bill: the amount refunded -> 1, with the operator as its waiter (as the
                // paid-bill screens read it)
                int cancelled = op.equals("refund") ? 1 : (old & 0xffff0000) | ((old & 0xffff) <= 1 ? 5 : 6);
                double have = item.get("amount").getAsDouble();
                double amount = Math.min(have, need(change, "amount").getAsDouble());
                JsonObject part = item;
                if (amount >= have) {
                    item.addProperty("state", cancelled);
                } else {
                    part = item.deepCopy();
                    item.addProperty("amount", have - amount);
                    part.addProperty("id", newId());
                    part.addProperty("amount", amount);
                    part.addProperty("state", cancelled);
                    b.data.getAsJsonArray("detail").add(part);
                }
                if (op.equals("refund") && biz.has("Operator") && !biz.get("Operator").isJsonNull())
                    part.add("waiter", biz.get("Operator"));
            }
        }
        if (op.equals("refund")) {
            // the refund itself (operator, cause, items, the money paid back per channel) stays with the bill
            if (!b.data.has("refunds"))
                b.data.add("refunds", new JsonArray());
            b.data.getAsJsonArray("refunds").add(biz.deepCopy());
        }
        return null;
    }

    /** Kitchen notices: Data {RestaurantID, Message (JSON text)}, signed; pushed as CLIENT_CUSTOM. */
    Reply pushMessage(Req req) {
        JsonObject data = JsonParser.parseString(req.need("Data")).getAsJsonObject();
        Restaurant r = verify(req, data);
        JsonObject message = JsonParser.parseString(need(data, "Message").getAsString()).getAsJsonObject();
        server.push.emit(r.id, "CLIENT_CUSTOM", map("Type", need(message, "Type").getAsInt(), "TableName",
                str(message.has("TableName") ? message.get("TableName").getAsString() : null), "ItemName",
                str(message.has("ItemName") ? message.get("ItemName").getAsString() : null), "Message",
                str(message.has("Message") ? message.get("Message").getAsString() : null)));
        JsonObject o = new JsonObject();
        o.addProperty("ResultCode", 0);
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- reports and bill deletion

    private List<Bill> closedBills(String rid, Long from, Long to) {
        List<Bill> list = new ArrayList<Bill>();
        for (Bill b : bills.values()) {
            if (b.restaurantId.equals(rid) && b.state == 1 && (from == null || b.createTime >= from)
                    && (to == null || b.createTime <= to))
                list.add(b);
        }
        Collections.sort(list, new Comparator<Bill>() {
            @Override
            public int compare(Bill a, Bill b) {
                return Long.compare(b.createTime, a.createTime);
            }
        });
        return list;
    }

    /** Closed bills, newest first, in pages numbered from 1. */
    Reply billReport(Req req) throws ParseException {
        Restaurant r = own(req, req.need("RestaurantID"));
        int page = req.needInt("Page"), size = req.needInt("PageSize");
        List<Bill> list = closedBills(r.id, parseTime(req.opt("StartTime")), parseTime(req.opt("EndTime")));
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, (page - 1) * size); i < list.size() && i < page * size; i++) {
            Bill b = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("ID", b.id);
            o.addProperty("RestaurantID", b.restaurantId);
            o.addProperty("TableName", b.tableName);
            o.addProperty("Remark", b.remark);
            o.addProperty("CreateTime", time(b.createTime));
            o.addProperty("State", b.state);
            o.addProperty("Version", b.version);
            o.addProperty("type", b.type);
            o.addProperty("Data", GSON.toJson(b.data));
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalCount", list.size());
        o.add("list", a);
        return Reply.json(200, o);
    }

    /** Per dish: amount and sum over the closed bills in the time range (items in states 1-4). */
    Reply foodSalesReport(Req req) throws ParseException {
        Restaurant r = own(req, req.need("RestaurantID"));
        String start = req.need("StartTime"), end = req.need("EndTime");
        List<Bill> list = closedBills(r.id, parseTime(start), parseTime(end));
        Map<String, double[]> foods = new LinkedHashMap<String, double[]>();
        double total = 0;
        for (Bill b : list) {
            if (b.data.has("paid"))
                total += b.data.get("paid").getAsDouble();
            JsonElement detail = b.data.get("detail");
            if (detail == null || !detail.isJsonArray())
                continue;
            for (JsonElement e : detail.getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                if (state(item) != 0)
                    continue;
                String name = item.get("name").getAsString();
                double amount = item.get("amount").getAsDouble(), price = item.get("price").getAsDouble();
                double[] sum = foods.get(name);
                if (sum == null)
                    foods.put(name, sum = new double[2]);
                sum[0] += amount;
                sum[1] += amount * price;
            }
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, double[]> e : foods.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("Name", e.getKey());
            o.addProperty("Amount", e.getValue()[0]);
            o.addProperty("Sum", e.getValue()[1]);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("StartTime", start);
        o.addProperty("EndTime", end);
        o.addProperty("BillCount", list.size());
        o.addProperty("Total", total);
        o.add("Foods", a);
        return Reply.json(200, o);
    }

    /** Deletes the restaurant's closed bills; Password = md5(UserName+password) of its owner or a manager. */
    Reply deleteBills(Req req) {
        Restaurant r = own(req, req.need("RestaurantID"));
        String password = req.need("Password");
        boolean ok = false;
        for (User u : users.values()) {
            if (r.id.equals(u.restaurantId) && (u.category == 0 || u.category == 4) && u.password.equalsIgnoreCase(password))
                ok = true;
        }
        if (!ok)
            return Reply.status(201);
        for (Bill b : closedBills(r.id, null, null))
            bills.remove(b.id);
        return Reply.status(200);
    }

    // ---------------------------------------------------------------- WeChat (client) orders

    /**
     * The customer side (stand-in for WeChat): RestaurantID, Type (0 eat in, 1 takeaway), TableName, Items
     * [{MenuID, Count}], SetMeals [{ID, Count}] (set meals are misc records of type 5), UserID, Phone, Name,
     * Address, DeliveryTime, Remark, PayState. Prices come from the menu. Answers {ID}.
     */
    Reply clientSubmit(Req req) {
        Restaurant r = restaurants.get(req.need("RestaurantID"));
        if (r == null)
            throw new Status(400, "no restaurant");
        JsonObject data = new JsonObject();
        double sum = 0;
        JsonArray detail = new JsonArray();
        if (req.opt("Items") != null) {
            for (JsonElement e : JsonParser.parseString(req.opt("Items")).getAsJsonArray()) {
                JsonObject item = dish(r, need(e.getAsJsonObject(), "MenuID").getAsString(),
                        need(e.getAsJsonObject(), "Count").getAsDouble());
                sum += item.get("Price").getAsDouble() * item.get("Count").getAsDouble();
                detail.add(item);
            }
        }
        JsonArray meals = new JsonArray();
        if (req.opt("SetMeals") != null) {
            for (JsonElement e : JsonParser.parseString(req.opt("SetMeals")).getAsJsonArray()) {
                Misc m = miscs.get(need(e.getAsJsonObject(), "ID").getAsString());
                if (m == null || m.type != 5 || !m.restaurantId.equals(r.id))
                    throw new Status(400, "no set meal");
                JsonObject meal = JsonParser.parseString(m.dataJson).getAsJsonObject();
                double count = need(e.getAsJsonObject(), "Count").getAsDouble();
                JsonObject o = new JsonObject();
                o.addProperty("ID", m.id);
                o.addProperty("Caption", meal.get("name").getAsString());
                o.addProperty("Price", meal.get("price").getAsDouble());
                o.addProperty("Count", count);
                JsonArray parts = new JsonArray();
                if (meal.has("items")) {
                    for (JsonElement p : meal.getAsJsonArray("items")) {
                        JsonObject part = p.getAsJsonObject();
                        if (part.has("menu_id") && !part.get("menu_id").isJsonNull())
                            parts.add(dish(r, part.get("menu_id").getAsString(),
                                    part.has("amount") ? part.get("amount").getAsDouble() : 1));
                    }
                }
                o.add("Items", parts);
                sum += meal.get("price").getAsDouble() * count;
                meals.add(o);
            }
        }
        if (detail.size() == 0 && meals.size() == 0)
            throw new Status(400, "missing Items");
        int type = req.optInt("Type") == null ? 0 : req.optInt("Type");
        data.addProperty("Sum", sum);
        data.addProperty("TableName", str(req.opt("TableName")));
        // An in-restaurant order placed with no contact carries no AddressInfo.
        if (req.opt("Name") != null || req.opt("Phone") != null || req.opt("Address") != null) {
            JsonObject address = new JsonObject();
            address.addProperty("Name", str(req.opt("Name")));
            address.addProperty("Phone", str(req.opt("Phone")));
            address.addProperty("Address", str(req.opt("Address")));
            data.add("AddressInfo", address);
        }
        data.addProperty("DeliveryTime", str(req.opt("DeliveryTime")));
        data.addProperty("Remark", str(req.opt("Remark")));
        data.add("Detail", detail);
        data.add("SetMealDetail", meals);
        ClientOrder o = new ClientOrder();
        o.id = newId();
        o.restaurantId = r.id;
        o.userId = req.opt("UserID") != null ? req.opt("UserID") : newId();
        o.phone = str(req.opt("Phone"));
        o.data = data;
        o.createTime = System.currentTimeMillis();
        o.type = type;
        o.payState = req.optInt("PayState") == null ? 0 : req.optInt("PayState");
        clientOrders.put(o.id, o);
        String what = type == 0 ? "店内点餐(" + str(req.opt("TableName")) + ")" : "外卖点餐(" + str(req.opt("Name")) + ")";
        server.push.emit(r.id, "WEIXIN_ORDER", map("title", "新的微信订单", "content",
                what + " ¥" + String.format(Locale.US, "%.2f", sum)));
        JsonObject reply = new JsonObject();
        reply.addProperty("ID", o.id);
        return Reply.json(200, reply);
    }

    private JsonObject dish(Restaurant r, String menuId, double count) {
        Menu m = menus.get(menuId);
        if (m == null || !m.restaurantId.equals(r.id))
            throw new Status(400, "no menu " + menuId);
        JsonObject o = new JsonObject();
        o.addProperty("MenuID", m.id);
        o.addProperty("Caption", m.caption);
        o.addProperty("Price", m.price);
        o.addProperty("Count", count);
        String unit = null;
        if (m.moreInfo != null) {
            JsonElement info = JsonParser.parseString(m.moreInfo);
            if (info.isJsonObject() && info.getAsJsonObject().has("Unit"))
                unit = info.getAsJsonObject().get("Unit").getAsString();
        }
        o.addProperty("Unit", unit == null ? "份" : unit);
        return o;
    }

    /** IsHistory=true: processed orders (State given > 0 narrows); else orders in State (default 0, new). */
    Reply listClientOrders(Req req) throws ParseException {
        User u = signedIn(req);
        String rid = req.opt("RestaurantID") != null ? req.opt("RestaurantID") : u.restaurantId;
        if (rid == null)
            throw new Status(400, "missing RestaurantID");
        own(req, rid);
        boolean history = "true".equalsIgnoreCase(req.opt("IsHistory"));
        Integer state = req.optInt("State"), type = req.optInt("Type");
        Long from = parseTime(req.opt("StartTime")), to = parseTime(req.opt("EndTime"));
        String user = req.opt("UserID");
        JsonArray a = new JsonArray();
        for (ClientOrder o : clientOrders.values()) {
            if (!o.restaurantId.equals(rid) || (type != null && o.type != type) || (user != null && !user.equals(o.userId))
                    || (from != null && o.createTime < from) || (to != null && o.createTime > to))
                continue;
            if (history ? o.state == 0 || (state != null && state > 0 && o.state != state)
                    : o.state != (state == null ? 0 : state))
                continue;
            JsonObject j = new JsonObject();
            j.addProperty("ID", o.id);
            j.addProperty("RestaurantID", o.restaurantId);
            j.addProperty("UserID", o.userId);
            j.addProperty("Data", GSON.toJson(o.data));
            j.addProperty("Phone", o.phone);
            j.addProperty("CreateTime", time(o.createTime));
            j.addProperty("State", o.state);
            j.addProperty("PayState", o.payState);
            j.addProperty("Type", o.type);
            a.add(j);
        }
        return Reply.json(200, a);
    }

    /** State 1 accepts, 2 rejects (RejectReason kept in Data); 201 if the order was already handled. */
    Reply updateClientOrder(Req req) {
        ClientOrder o = clientOrders.get(req.need("ID"));
        int state = req.needInt("State");
        if (o == null)
            throw new Status(400, "no order");
        own(req, o.restaurantId);
        if (o.state != 0)
            return Reply.status(201);
        o.state = state;
        if (req.opt("RejectReason") != null)
            o.data.addProperty("RejectReason", req.opt("RejectReason"));
        return Reply.status(200);
    }

    // ---------------------------------------------------------------- app versions

    /**
     * GET /apps?Version&Type&Action=1: 200 {Version} a newer package, 201 {Version} the installed one is too
     * old to keep, 202 up to date. Without Action: the newer package (FILE_HASH = md5 hex), or 202.
     */
    Reply apps(Req req) {
        int version = req.needInt("Version"), type = req.needInt("Type");
        App app = apps.get(type);
        if ("1".equals(req.opt("Action"))) {
            if (app == null || app.version <= version)
                return Reply.status(202);
            JsonObject o = new JsonObject();
            o.addProperty("Version", app.version);
            return Reply.json(version < app.minVersion ? 201 : 200, o);
        }
        if (app == null)
            throw new Status(404, "no package");
        if (app.version <= version)
            return Reply.status(202);
        return Reply.bytes("application/vnd.android.package-archive", app.apk).header("FILE_HASH", md5Hex(app.apk));
    }

    /** Release console stand-in: multipart Type, Version, Forced (true/false), Package (file). */
    Reply publishApp(Req req) {
        int type = req.needInt("Type"), version = req.needInt("Version");
        byte[] apk = req.files.get("Package");
        if (apk == null)
            throw new Status(400, "missing Package");
        App app = new App();
        App old = apps.get(type);
        app.version = version;
        app.apk = apk;
        app.minVersion = "true".equalsIgnoreCase(req.opt("Forced")) ? version : old == null ? 0 : old.minVersion;
        apps.put(type, app);
        return Reply.status(200);
    }
}
