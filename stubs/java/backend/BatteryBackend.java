/*
 * Stand-in for the battery-swap operator's server: it signs riders in by SMS code, commands the
 * battery cabinets at the stations, and takes deposits, card purchases and bill payments. That
 * server (and its SMS gateway, its payment side and its Aliyun OSS bucket) cannot be had here, so
 * this local HTTP server (okhttp3 MockWebServer with a Dispatcher) answers every path of the app's
 * BatteryService under PowerUserServer/. Every reply is computed from the request and the state
 * kept in memory, and every call is logged. Written for this project from the app's requests and
 * beans; it is not the operator's code.
 *
 * Nothing here confirms a payment (the payment side is not here either): tests alone may call
 * markPaid.
 */
package backend;

import static backend.BackendData.map;

import backend.BackendData.Bill;
import backend.BackendData.Card;
import backend.BackendData.CardPlan;
import backend.BackendData.Cert;
import backend.BackendData.City;
import backend.BackendData.Coupon;
import backend.BackendData.Deposit;
import backend.BackendData.Msg;
import backend.BackendData.Op;
import backend.BackendData.Order;
import backend.BackendData.Payment;
import backend.BackendData.PowerType;
import backend.BackendData.Station;
import backend.BackendData.Swap;
import backend.BackendData.Txn;
import backend.BackendData.User;
import backend.BackendData.Worker;

import com.amap.standin.PlaceTable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class BatteryBackend {

    public static final String API = "PowerUserServer/";
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("MMddHHmmss");

    private final MockWebServer server = new MockWebServer();
    private final BackendData data = BackendData.load();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();          // phone -> user
    private final Map<String, String> sessions = new HashMap<>();           // session id -> phone
    private final Map<String, String> smsCodes = new HashMap<>();           // phone -> code
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();            // OSS object path -> bytes
    private final Map<String, MockResponse> nextReplies = new HashMap<>();  // endpoint -> the test's reply for its next call
    private int seq;

    /** Kept so the quieter level set on MockWebServer's own logger stays in force. */
    private static final java.util.logging.Logger MWS_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    static {
        MWS_LOG.setLevel(java.util.logging.Level.WARNING);
    }

    private BatteryBackend() {
        for (String phone : data.seedPhones) {
            newUser(phone);
        }
    }

    // ------------------------------------------------------------------ lifecycle and test hooks

    /** Starts a server on 127.0.0.1 on a free port. The app's base URL is url() + "PowerUserServer/". */
    public static BatteryBackend start() {
        BatteryBackend b = new BatteryBackend();
        b.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return b.handle(request);
            }
        });
        try {
            b.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend could not start", e);
        }
        log("started at " + b.url() + " (API base " + b.apiUrl() + ")");
        return b;
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** The base URL the app takes: url() + "PowerUserServer/". */
    public String apiUrl() {
        return url() + API;
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            log("shutdown: " + e);
        }
        log("stopped");
    }

    /** Test hook: the last code the SMS gateway "sent" to this phone (null if none). */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Test hook (session expiry): ends every live session, so the next call with an old cookie answers errorCode 1. */
    public synchronized void expireSessions() {
        log("expiring " + sessions.size() + " session(s)");
        sessions.clear();
    }

    /** Test hook only: the payment side confirms this payment; the purchase is recorded. False if already paid. */
    public synchronized boolean markPaid(String paymentId) {
        Payment p = payments.get(paymentId);
        if (p == null) throw new IllegalArgumentException("no payment " + paymentId);
        if (p.paid) return false;
        p.paid = true;
        applyPayment(p);
        return true;
    }

    /** Test hook: id of the newest payment created for this phone (null if none). */
    public synchronized String lastPaymentId(String phone) {
        String last = null;
        for (Payment p : payments.values()) if (p.phone.equals(phone)) last = p.id;
        return last;
    }

    /**
     * Test hook: the next call to this endpoint (e.g. "CabinetOpeController/queryChangeStatus.do")
     * gets this HTTP code and raw body instead of its computed reply (a non-2xx code is a server failure).
     */
    public synchronized void nextReply(String endpoint, int http, String body) {
        nextReplies.put(endpoint, new MockResponse().setResponseCode(http)
                .setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body));
    }

    /** Test hook: bytes stored by an OSS put at this path (e.g. "bucket/image/x"), or null. */
    public synchronized byte[] ossObject(String path) {
        return objects.get(path.startsWith("/") ? path.substring(1) : path);
    }

    /** Runs the server until killed: java ... backend.BatteryBackend */
    public static void main(String[] args) throws InterruptedException {
        BatteryBackend b = start();
        System.out.println("Backend stand-in running. Base URL for the app: " + b.apiUrl());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        final int code;
        final String message;
        final Object data;

        Reply(int code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    private static Reply ok(String message, Object data) {
        return new Reply(100, message, data);
    }

    private static Reply fail(int code, String message, Object data) {
        return new Reply(code, message, data);
    }

    private static Reply fail(String message) {
        return new Reply(0, message, null);
    }

    private synchronized MockResponse handle(RecordedRequest req) {
        HttpUrl url = req.getRequestUrl();
        List<String> segs = new ArrayList<>();
        for (String s : url.pathSegments()) {
            if (!s.trim().isEmpty()) segs.add(s.trim());
        }
        String path = String.join("/", segs);
        byte[] body = req.getBody().readByteArray();
        String method = req.getMethod();
        try {
            if (path.startsWith(API)) {
                return api(path.substring(API.length()), url, body, req.getHeader("Cookie"));
            }
            if (path.equals(API.substring(0, API.length() - 1))) {
                return api("", url, body, req.getHeader("Cookie"));
            }
            if ("PUT".equals(method)) {
                return ossPut(path, body);
            }
            if ("GET".equals(method) || "HEAD".equals(method)) {
                return file(path);
            }
            log(method + " /" + path + " -> 405");
            return new MockResponse().setResponseCode(405);
        } catch (RuntimeException e) {
            log(method + " /" + path + " -> 500 " + e);
            e.printStackTrace(System.out);
            return json(500, fail(0, "服务器错误：" + e.getMessage(), null));
        }
    }

    private MockResponse json(int http, Reply r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("errorCode", r.code);
        out.put("message", r.message);
        out.put("data", r.data);
        return new MockResponse().setResponseCode(http)
                .setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(gson.toJson(out));
    }

    private static Map<String, String> params(HttpUrl url, byte[] body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 0; i < url.querySize(); i++) {
            String v = url.queryParameterValue(i);
            p.put(url.queryParameterName(i), v == null ? "" : v);
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String sessionOf(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String c = part.trim();
            if (c.startsWith("JSESSIONID=")) return c.substring("JSESSIONID=".length());
        }
        return null;
    }

    private MockResponse api(String endpoint, HttpUrl url, byte[] body, String cookie) {
        MockResponse given = nextReplies.remove(endpoint);
        if (given != null) {
            log("/" + API + endpoint + " -> the test's reply: " + given.getStatus() + " " + given.getBody().clone().readUtf8());
            return given;
        }
        Map<String, String> p = params(url, body);
        Reply r;
        User u = null;
        if (endpoint.equals("loginController/applogin.do")) {
            r = login(p);
        } else if (endpoint.equals("loginController/sendSmsCode.do")) {
            r = sendSmsCode(p);
        } else {
            String sid = sessionOf(cookie);
            String phone = sid == null ? null : sessions.get(sid);
            u = phone == null ? null : users.get(phone);
            r = u == null ? fail(1, "登录已失效，请重新登录", null) : call(endpoint, u, p);
        }
        if (r == null) {
            log("/" + API + endpoint + " " + shorten(p) + " -> 404 no such interface");
            return json(404, fail(0, "接口不存在：" + endpoint, null));
        }
        log("/" + API + endpoint + (u == null ? "" : " [" + u.phone + "]") + " " + shorten(p)
                + " -> " + r.code + " " + r.message);
        return json(200, r);
    }

    private static String shorten(Map<String, String> p) {
        return p.entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue().length() > 40 ? e.getValue().substring(0, 40) + "…" : e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    private Reply call(String endpoint, User u, Map<String, String> p) {
        switch (endpoint) {
            case "loginController/checkAppVersion.do": return checkAppVersion(p);
            case "userMineMenuController/queryUserMineMenu.do": return mineMenu(u);
            case "userMessageController/unreadMessageFlag.do": return unreadFlag(u);
            case "advertController/queryAdvertInfo.do": return adverts(u, p.get("cityId"));
            case "StoreQueryController/queryOpenCitys.do": return openCities();
            case "StoreQueryController/queryCityStoreInfo.do": return cityStores(p.get("cityId"));
            case "StoreQueryController/querySurroundStoreInfo.do": return surroundStores(p);
            case "BorrowPowerOrderController/checkUserInfoForBorrowPower.do": return checkBorrow(u);
            case "BorrowPowerOrderController/userScanWorkerInfo.do": return scan(u, p.get("workerId"));
            case "BorrowPowerOrderController/userBorrowPower.do": return borrow(u, p.get("workerId"), p.get("opeFlag"), p.get("roamCost"));
            case "BorrowPowerOrderController/userCancelBorrowPower.do": return cancel(u, p.get("orderId"));
            case "queryBorrowPowerOrderController/queryUserOrderList.do": return orders(u, p);
            case "queryBorrowPowerOrderController/queryUserOrderDetail.do": return orderDetail(u, p.get("orderId"));
            case "CabinetOpeController/cabinetChangePower.do": return cabinetSwap(u, p.get("devId"));
            case "CabinetOpeController/queryChangeStatus.do": return swapStatus(u);
            case "userMineMenuController/waitPayBillList.do": return bills(u);
            case "userMineMenuController/homePageTipMessage.do": return tips(u);
            case "payController/getBillPayInfo.do": return payBill(u, p.get("billId"), p.get("payWay"));
            case "userCardController/queryMyCardList.do": return myCards(u, p);
            case "userCardController/queryMyCardDetail.do": return cardDetail(u, p.get("cardId"));
            case "userCardController/cardActive.do": return cardActive(u, p.get("cardId"));
            case "userMessageController/queryUserMessage.do": return messages(u, p);
            case "userMessageController/readUserMessage.do": return readMessage(u, p.get("messageId"));
            case "buyCardController/buyCard.do": return buyCard(u, p.get("cardId"), p.get("payWay"));
            case "buyCardController/queryCardInfo.do": return cardInfo(u);
            case "buyCardController/queryDepositAndCard.do": return depositAndCard(u, p.get("powerTypeId"), p.get("storeId"));
            case "buyCardController/buyDeposit.do": return buyDeposit(u, p);
            case "queryUserRealNameController/queryUserRealName.do": return queryRealName(u, p.get("realNameId"));
            case "applyUserRealNameController/applyUserRealName.do": return applyRealName(u, p.get("workerId"), p.get("realNameId"));
            case "applyUserRealNameController/operationUserRealName.do": return submitRealName(u, p);
            case "refundController/queryRefundInfo.do": return refundInfo(u, p.get("queryFlag"), p.get("cardId"));
            case "refundController/refundDeposit.do": return refundDeposit(u, p);
            case "refundController/refundCard.do": return refundCard(u, p);
            case "userCouponController/queryUserCouponList.do": return coupons(u, p);
            case "userCouponController/transCoupon.do": return transCoupon(u, p.get("couponId"), p.get("userPhone"));
            case "userTransactionDetailController/queryMyTransactionList.do": return transactions(u, p);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ sign-in

    private Reply sendSmsCode(Map<String, String> p) {
        String phone = nz(p.get("phone")).trim();
        if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        log("[SMS gateway] to " + phone + ": 您的验证码是 " + code + "，5分钟内有效");
        return ok("验证码已发送", "验证码已发送至" + mask(phone));
    }

    private Reply login(Map<String, String> p) {
        String phone = nz(p.get("phone")).trim();
        String code = nz(p.get("code")).trim();
        if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
        User u = users.get(phone);
        if ("autoLogin".equals(code)) {
            if (u == null || !u.loggedInBefore) return fail("自动登录失败，请使用验证码登录");
        } else {
            String sent = smsCodes.get(phone);
            if (sent == null) return fail("请先获取验证码");
            if (!sent.equals(code)) return fail("验证码错误");
            smsCodes.remove(phone);
            if (u == null) u = newUser(phone);
        }
        u.loggedInBefore = true;
        if (!nz(p.get("areaId")).isEmpty()) u.areaId = p.get("areaId");
        String sid = hex(16).toUpperCase();
        sessions.put(sid, phone);
        Card active = activeCard(u);
        return ok("登录成功", map(
                "depositFlag", depositPaid(u) ? "1" : "0",
                "checkFlag", u.cert != null && "1".equals(u.cert.checkFlag) ? "1" : "0",
                "powerFlag", u.held != null ? "1" : "0",
                "userId", u.userId,
                "sessionId", sid,
                "useCardId", active == null ? "" : active.id,
                "useCardInvalidDate", active == null ? "" : active.endDate));
    }

    private User newUser(String phone) {
        User u = new User();
        u.phone = phone;
        u.userId = String.valueOf(100000 + users.size() + 1);
        LocalDate today = today();
        u.coupons.add(coupon("新用户月卡优惠券", "10", today.plusDays(30), "1"));
        u.coupons.add(coupon("换电体验券", "5", today.plusDays(15), "0"));
        u.coupons.add(coupon("春季骑行券", "8", today.minusDays(3), "1"));
        message(u, "欢迎使用换电服务，您的账号" + mask(phone) + "已注册成功");
        message(u, "新用户专享：已向您的账户发放" + u.coupons.size() + "张优惠券，请在有效期内使用");
        message(u, "借电前请先完成实名认证并缴纳押金");
        users.put(phone, u);
        log("new user " + phone + " (userId " + u.userId + ")");
        return u;
    }

    private Coupon coupon(String name, String cost, LocalDate invalid, String transferFlag) {
        Coupon c = new Coupon();
        c.id = nextId("CP");
        c.name = name;
        c.cost = cost;
        c.invalidDate = invalid.toString();
        c.useStatus = "2000";
        c.transferFlag = transferFlag;
        return c;
    }

    // ------------------------------------------------------------------ menu, messages, tips, adverts, version

    private Reply checkAppVersion(Map<String, String> p) {
        BackendData.AppVersion v = data.appVersion;
        String appCode = nz(p.get("appCode"));
        if (compareVersions(appCode, v.appVer) < 0) {
            return ok("发现新版本", map("result", "1", "appVer", v.appVer, "appDescript", v.appDescript,
                    "appUrl", url() + "download/changebattery-" + v.appVer + ".apk",
                    // a build older than the oldest one still supported must update (upgradeFlag 1)
                    "upgradeFlag", compareVersions(appCode, v.minAppCode) < 0 ? "1" : v.upgradeFlag, "remark", v.remark));
        }
        return ok("已是最新版本", map("result", "0", "appVer", v.appVer, "remark", "当前已是最新版本"));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int yi = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    private Reply mineMenu(User u) {
        Card active = activeCard(u);
        Card usable = usableCard(u);
        String cardInfo = active != null ? active.name + " 有效期至" + active.endDate
                : usable != null ? usable.name + " 未激活" : "暂无月卡";
        return ok("查询成功", map(
                "userPhone", mask(u.phone),
                "userId", u.userId,
                "checkFlag", menuCheckFlag(u),
                "couponCount", String.valueOf(u.coupons.stream().filter(c -> "2000".equals(couponStatus(c))).count()),
                "depositFlag", u.deposit == null ? "0" : u.deposit.status,
                "depositCost", u.deposit == null ? "0" : u.deposit.amount,
                "payBillNum", String.valueOf(unpaidBills(u).size()),
                "cardInfo", cardInfo,
                "cardFlag", usable != null ? "1" : "0",
                "powerFlag", u.held != null ? "1" : "0"));
    }

    /** The menu's coding: 0 not submitted, 1 approved, 2 waiting for review, 3 rejected. */
    private static String menuCheckFlag(User u) {
        if (u.cert == null) return "0";
        switch (u.cert.checkFlag) {
            case "1": return "1";
            case "2": return "3";
            default: return "2";
        }
    }

    private Reply unreadFlag(User u) {
        long n = u.messages.stream().filter(m -> !m.read).count();
        return ok("查询成功", map("unreadMessageFlag", n > 0 ? "1" : "0", "unreadCount", String.valueOf(n)));
    }

    private void message(User u, String text) {
        Msg m = new Msg();
        m.id = hex(16);
        m.text = text;
        m.time = now();
        u.messages.add(0, m);
    }

    private Reply messages(User u, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Msg m : page(u.messages, p)) {
            list.add(map("messageText", m.text, "messageId", m.id, "alreadyKnown", m.read ? "1" : "0", "sendTime", m.time));
        }
        return ok("查询成功", map("messageList", list));
    }

    private Reply readMessage(User u, String id) {
        for (Msg m : u.messages) {
            if (m.id.equals(id)) {
                m.read = true;
                return ok("已读", map("messageId", m.id, "alreadyKnown", "1"));
            }
        }
        return fail("消息不存在");
    }

    private Reply tips(User u) {
        List<Object> tips = new ArrayList<>();
        if (u.cert == null) tips.add(tip("完成实名认证后即可借用电池", "1"));
        else if ("0".equals(u.cert.checkFlag)) tips.add(tip("您的实名认证待审核，请向站点工作人员出示", "1"));
        else if ("2".equals(u.cert.checkFlag)) tips.add(tip("实名认证未通过，请修改后重新提交", "1"));
        if (u.deposit == null) tips.add(tip("缴纳押金后即可购买月卡、借用电池", "2"));
        else if ("2".equals(u.deposit.status)) tips.add(tip("押金退款处理中，将在3-7个工作日内退回", "2"));
        int bills = unpaidBills(u).size();
        if (bills > 0) tips.add(tip("您有" + bills + "笔待支付账单，请及时支付", "3"));
        Card active = activeCard(u);
        if (active != null) {
            long left = ChronoUnit.DAYS.between(today(), LocalDate.parse(active.endDate));
            if (left <= 3) tips.add(tip("您的" + active.name + "将于" + active.endDate + "到期，请及时续卡", "4"));
        } else if (usableCard(u) != null) {
            tips.add(tip("您有未激活的月卡，激活后即可借电", "4"));
        } else if (depositPaid(u)) {
            tips.add(tip("暂无生效中的月卡，购买月卡即享不限次换电", "4"));
        }
        if (u.held != null) tips.add(tip("您正在使用电池" + u.held.powerCode + "，借电时间" + u.held.borrowTime, "5"));
        City city = data.city(u.areaId);
        if (city != null) {
            long n = data.stations.stream().filter(s -> s.cityId.equals(city.id)).count();
            tips.add(tip(city.name + "已开通" + n + "个换电站，扫码即可借电", "6"));
        } else {
            tips.add(tip("已在" + data.cities.size() + "个城市开通" + data.stations.size() + "个换电站", "6"));
        }
        return ok("查询成功", tips);
    }

    private static Map<String, Object> tip(String message, String type) {
        return map("message", message, "type", type);
    }

    /** Each advert of the city (or of every city) is shown to a rider at most once a day. */
    private Reply adverts(User u, String cityId) {
        String today = today().toString();
        List<Object> list = new ArrayList<>();
        for (BackendData.Advert a : data.adverts) {
            if (!a.cityId.isEmpty() && !a.cityId.equals(cityId)) continue;
            if (today.equals(u.advertShownOn.get(a.id))) continue;
            u.advertShownOn.put(a.id, today);
            list.add(map("id", a.id, "touchType", "1", "touchFlag", "1",
                    "imageUrl", url() + "static/advert/" + a.id + ".png", "touchUrl", a.touchUrl));
        }
        return ok(list.isEmpty() ? "暂无广告" : "查询成功", list);
    }

    // ------------------------------------------------------------------ places

    private Reply openCities() {
        List<Object> list = new ArrayList<>();
        for (City c : data.cities) list.add(map("cityId", c.id, "cityName", c.name));
        return ok("查询成功", list);
    }

    private Reply cityStores(String cityId) {
        if (data.city(nz(cityId)) == null) return fail("该城市暂未开通换电服务");
        List<Object> tower = new ArrayList<>();
        List<Object> own = new ArrayList<>();
        for (Station s : data.stations) {
            if (!s.cityId.equals(cityId)) continue;
            ("中国铁塔".equals(s.company) ? tower : own).add(map("storeId", s.id, "storeName", s.name));
        }
        return ok("查询成功", map("中国铁塔", tower, "小毛驴公司", own));
    }

    private Reply surroundStores(Map<String, String> p) {
        double lon;
        double lat;
        try {
            lon = Double.parseDouble(nz(p.get("lon")));
            lat = Double.parseDouble(nz(p.get("lat")));
        } catch (NumberFormatException e) {
            return fail("位置参数错误");
        }
        String cityId = nz(p.get("cityId"));
        List<Station> list = data.stations.stream().filter(s -> s.cityId.equals(cityId)).collect(Collectors.toList());
        if (list.isEmpty()) {
            list = data.stations.stream().filter(s -> PlaceTable.distance(lat, lon, s.lat, s.lon) <= 100_000).collect(Collectors.toList());
        }
        list.sort(Comparator.comparingDouble(s -> PlaceTable.distance(lat, lon, s.lat, s.lon)));
        List<Object> out = new ArrayList<>();
        for (Station s : list) {
            out.add(map("storeId", s.id, "storeName", s.name, "address", s.address, "storeType", s.storeType,
                    "powerNum", s.powerNum, "serviceTel", s.tel, "openStartTime", s.open, "openEndTime", s.close,
                    "roamCost", s.roamCost, "lon", s.lon, "lat", s.lat,
                    "distance", String.valueOf(Math.round(PlaceTable.distance(lat, lon, s.lat, s.lon))), "companyFlag", s.companyFlag));
        }
        return ok("查询成功", out);
    }

    // ------------------------------------------------------------------ borrowing, swapping, returning

    private boolean depositPaid(User u) {
        return u.deposit != null && "1".equals(u.deposit.status);
    }

    /** Card state with expiry applied: an active card past its end date becomes 1802. */
    private String cardStatus(Card c) {
        if ("1801".equals(c.status) && LocalDate.parse(c.endDate).isBefore(today())) c.status = "1802";
        return c.status;
    }

    private Card activeCard(User u) {
        for (Card c : u.cards) if ("1801".equals(cardStatus(c))) return c;
        return null;
    }

    private Card usableCard(User u) {
        Card active = activeCard(u);
        if (active != null) return active;
        for (Card c : u.cards) if ("1800".equals(cardStatus(c))) return c;
        return null;
    }

    private static List<Bill> unpaidBills(User u) {
        return u.bills.stream().filter(b -> !b.paid).collect(Collectors.toList());
    }

    /** Why this rider may not borrow now: {flag, message}, or null. */
    private String[] blockFlag(User u) {
        if (u.cert == null || !"1".equals(u.cert.checkFlag)) return new String[]{"0", "请先完成实名认证"};
        if (!depositPaid(u)) return new String[]{"1", "请先完成缴纳押金"};
        if (!unpaidBills(u).isEmpty()) return new String[]{"3", "请支付完成未支付的账单"};
        if (usableCard(u) == null) return new String[]{"4", "暂无生效中的月卡"};
        if (activeCard(u) == null) return new String[]{"5", "如需借电，请先激活月卡"};
        return null;
    }

    private Reply checkBorrow(User u) {
        String[] block = blockFlag(u);
        if (block != null) return fail(0, block[1], map("flag", block[0]));
        return ok("可以借电", map("flag", "", "powerFlag", u.held != null ? "1" : "0"));
    }

    private Reply scan(User u, String workerId) {
        Worker w = data.worker(workerId);
        if (w == null) return fail(0, "无效二维码", map("flag", "2"));
        Station s = data.station(w.storeId);
        Op op = u.op;
        if (op != null) {                                   // the cabinet side works on it between polls
            Station at = data.station(op.storeId);
            if (op.polls >= 1) {
                u.op = null;
                complete(u, op, at);
                return ok("操作完成", scanInfo(u, op, at, "2"));
            }
            op.polls++;
            return ok("换电柜处理中", scanInfo(u, op, at, "1"));
        }
        String[] block = blockFlag(u);
        if (block != null) return fail(0, block[1], map("flag", block[0]));
        if (u.held == null && s.roaming()) return fail(0, "本换电站为漫游合作站,仅提供换电服务", map("flag", "6"));
        if (u.held == null && s.powerNum <= 0) return fail("当前站点无可用电池");
        Op preview = new Op();
        preview.opeFlag = u.held == null ? "1500" : "1501";
        preview.workerId = w.code;
        preview.storeId = s.id;
        preview.old = u.held;
        return ok("扫码成功", scanInfo(u, preview, s, "0"));
    }

    private Map<String, Object> scanInfo(User u, Op op, Station s, String status) {
        String roam = s.roaming() ? s.roamCost : "0";
        Map<String, Object> m = map("status", status, "userPowerFlag", u.held != null ? "1" : "0",
                "opeFlag", op.opeFlag, "flag", "", "orderId", "", "powerSpec", "", "storeName", "", "cost", "0",
                "powerCode", "", "endTime", "", "borrowEndTime", "", "returnStoreName", "", "returnEndTime", "",
                "powerSpec_old", "", "roamCost", roam, "orderId_old", "", "returnEndTime_old", "",
                "borrowStoreName_old", "", "borrowEndTime_old", "", "returnStoreName_old", "");
        Order o = op.order;
        switch (op.opeFlag) {
            case "1500":
                m.put("orderId", o == null ? "" : o.id);
                m.put("powerSpec", o == null ? spec(u) : o.powerSpec);
                m.put("storeName", s.name);
                m.put("powerCode", o == null ? "" : o.powerCode);
                m.put("endTime", o == null ? "" : nz(o.borrowTime));
                break;
            case "1501":
                Order old = op.old;
                Order shown = o != null ? o : old;
                m.put("orderId", shown.id);
                m.put("powerSpec", shown.powerSpec);
                m.put("powerCode", shown.powerCode);
                m.put("storeName", s.name);
                m.put("cost", roam);
                m.put("endTime", o != null && o.borrowTime != null ? o.borrowTime : nz(old.borrowTime));
                m.put("orderId_old", old.id);
                m.put("powerSpec_old", old.powerSpec);
                m.put("borrowStoreName_old", old.storeName);
                m.put("borrowEndTime_old", nz(old.borrowTime));
                m.put("returnStoreName_old", nz(old.returnStoreName));
                m.put("returnEndTime_old", nz(old.returnTime));
                break;
            default:                                        // 1502: the order being returned
                m.put("orderId", o.id);
                m.put("powerSpec", o.powerSpec);
                m.put("powerCode", o.powerCode);
                m.put("storeName", o.storeName);
                m.put("endTime", nz(o.borrowTime));
                m.put("borrowEndTime", nz(o.borrowTime));
                m.put("returnStoreName", nz(o.returnStoreName));
                m.put("returnEndTime", nz(o.returnTime));
        }
        return m;
    }

    private String spec(User u) {
        PowerType t = u.deposit == null ? null : data.powerType(u.deposit.powerTypeId);
        return t == null ? "" : t.spec;
    }

    private Reply borrow(User u, String workerId, String opeFlag, String roamCost) {
        Worker w = data.worker(workerId);
        if (w == null) return fail("无效二维码");
        Station s = data.station(w.storeId);
        if (u.op != null || (u.swap != null && u.swap.step < 3)) return fail("您有正在进行的操作，请稍候");
        String[] block = blockFlag(u);
        if (block != null) return fail(block[1]);
        Op op = new Op();
        op.opeFlag = nz(opeFlag);
        op.workerId = w.code;
        op.storeId = s.id;
        switch (op.opeFlag) {
            case "1500":
                if (u.held != null) return fail("您已借有电池，请选择换电或还电");
                if (s.roaming()) return fail("本换电站为漫游合作站,仅提供换电服务");
                if (s.powerNum <= 0) return fail("当前站点无可用电池");
                op.order = newOrder(u, s, "1500");
                break;
            case "1501":
                if (u.held == null) return fail("您当前没有租借中的电池");
                if (s.powerNum <= 0) return fail("当前站点无可用电池");
                if (s.roaming() && !sameMoney(roamCost, s.roamCost)) {
                    return fail("漫游费用为" + s.roamCost + "元/次，请重新扫码确认");
                }
                op.old = u.held;
                op.order = newOrder(u, s, "1501");
                break;
            case "1502":
                if (u.held == null) return fail("您当前没有租借中的电池");
                if (s.roaming()) return fail("漫游合作站仅提供换电服务，不能归还电池");
                if (s.storeType == 1) return fail("如需归还电池请前往人工站点");
                op.order = u.held;
                break;
            default:
                return fail("操作类型错误");
        }
        u.op = op;
        log("cabinet " + w.code + ": " + op.opeFlag + " for " + u.phone + ", order " + op.order.id + " waiting for the cabinet");
        return ok("提交成功，请按提示操作换电柜", map("orderId", op.order.id, "opeFlag", op.opeFlag));
    }

    private static boolean sameMoney(String a, String b) {
        try {
            return new BigDecimal(nz(a).trim()).compareTo(new BigDecimal(b)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Order newOrder(User u, Station s, String opeFlag) {
        Order o = new Order();
        o.id = nextId("");
        o.powerSpec = spec(u);
        o.powerCode = "BT" + s.id.substring(s.id.length() - 4) + String.format("%06d", random.nextInt(1_000_000));
        o.storeId = s.id;
        o.storeName = s.name;
        o.createTime = now();
        o.status = "1300";
        o.opeStatus = opeFlag;
        u.orders.add(0, o);
        return o;
    }

    /** What the cabinet has done once the operation is through. */
    private void complete(User u, Op op, Station s) {
        String t = now();
        switch (op.opeFlag) {
            case "1500":
                op.order.status = "1301";
                op.order.borrowTime = t;
                s.powerNum--;
                u.held = op.order;
                message(u, "您已在" + s.name + "借电成功，电池编号" + op.order.powerCode);
                break;
            case "1501":
                op.old.status = "1302";
                op.old.returnStoreName = s.name;
                op.old.returnTime = t;
                op.order.status = "1301";
                op.order.borrowTime = t;
                u.held = op.order;
                if (s.roaming()) {
                    Bill b = new Bill();
                    b.id = nextId("BL");
                    b.type = "1";
                    b.name = "漫游换电费";
                    b.workerId = op.workerId;
                    b.storeName = s.name;
                    b.cost = money(new BigDecimal(s.roamCost));
                    b.time = t;
                    u.bills.add(0, b);
                    message(u, "您在漫游合作站" + s.name + "换电，产生漫游费" + b.cost + "元，请及时支付");
                }
                message(u, "您已在" + s.name + "换电成功，新电池编号" + op.order.powerCode);
                break;
            default:
                op.order.status = "1302";
                op.order.returnStoreName = s.name;
                op.order.returnTime = t;
                s.powerNum++;
                u.held = null;
                message(u, "电池" + op.order.powerCode + "已在" + s.name + "归还成功");
        }
        log("cabinet " + op.workerId + ": " + op.opeFlag + " for " + u.phone + " done, order " + op.order.id
                + ", station stock " + s.powerNum);
    }

    private Reply cancel(User u, String orderId) {
        Op op = u.op;
        if (op == null || !op.order.id.equals(nz(orderId).trim())) return fail("没有可以取消的操作，订单可能已完成");
        u.op = null;
        if (!"1502".equals(op.opeFlag)) op.order.status = "1303";
        log("cabinet " + op.workerId + ": " + op.opeFlag + " for " + u.phone + " cancelled");
        return ok("已取消", map("orderId", op.order.id));
    }

    private Reply cabinetSwap(User u, String devId) {
        Worker w = data.worker(devId);
        if (w == null) return fail("无效的换电柜二维码");
        Station s = data.station(w.storeId);
        String[] block = blockFlag(u);
        if (block != null) return fail(block[1]);
        if (u.held == null) return fail("您当前没有租借中的电池，请先借电");
        if (u.op != null || (u.swap != null && u.swap.step < 3)) return fail("您有正在进行的换电操作");
        if (s.powerNum <= 0) return fail("该换电柜暂无可用电池");
        Op op = new Op();
        op.opeFlag = "1501";
        op.workerId = w.code;
        op.storeId = s.id;
        op.old = u.held;
        op.order = newOrder(u, s, "1501");
        Swap sw = new Swap();
        sw.devId = w.code;
        sw.op = op;
        u.swap = sw;
        log("cabinet " + w.code + ": door opened for " + u.phone + " to swap " + op.old.powerCode);
        return ok("换电柜已打开，请放入电池", map("devId", w.code, "orderId", op.order.id));
    }

    private Reply swapStatus(User u) {
        Swap sw = u.swap;
        if (sw == null) return fail("暂无换电记录");
        if (sw.step < 3) {
            sw.step++;
            if (sw.step == 3) complete(u, sw.op, data.station(sw.op.storeId));
        }
        String text = sw.step == 1 ? "请将电池插入电池舱的电源上，并关闭电池舱门"
                : sw.step == 2 ? "请去取02号柜中电池，并关闭舱门" : "换电成功";
        return ok(text, map("status", String.valueOf(sw.step), "message", text, "devId", sw.devId,
                "orderId", sw.op.order.id));
    }

    private Reply orders(User u, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Order o : page(u.orders, p)) {
            list.add(map("orderId", o.id, "powerSpec", o.powerSpec, "storeName", o.storeName,
                    "time", o.borrowTime != null ? o.borrowTime : o.createTime, "opeStatus", o.opeStatus,
                    "orderStatus", o.status, "statusName", statusName(o.status)));
        }
        return ok("查询成功", list);
    }

    private static String statusName(String status) {
        switch (status) {
            case "1300": return "处理中";
            case "1301": return "使用中";
            case "1302": return "已完成";
            default: return "已取消";
        }
    }

    private Reply orderDetail(User u, String orderId) {
        for (Order o : u.orders) {
            if (o.id.equals(orderId)) {
                return ok("查询成功", map("orderId", o.id, "borrowStoreName", o.storeName, "borrowTime", o.borrowTime,
                        "returnTime", o.returnTime, "powerSpec", o.powerSpec, "returnStoreName", o.returnStoreName));
            }
        }
        return fail("订单不存在");
    }

    // ------------------------------------------------------------------ bills, cards, deposit, payments

    private Reply bills(User u) {
        List<Object> list = new ArrayList<>();
        for (Bill b : unpaidBills(u)) {
            list.add(map("id", b.id, "billType", b.type, "billName", b.name, "workerId", b.workerId,
                    "storeName", b.storeName, "payCost", b.cost, "borrowTime", b.time,
                    "borrowPowerButton", data.worker(b.workerId) != null ? "1" : "0"));
        }
        return ok("查询成功", list);
    }

    private Coupon bestCoupon(User u) {
        Coupon best = null;
        for (Coupon c : u.coupons) {
            if ("2000".equals(couponStatus(c)) && (best == null || new BigDecimal(c.cost).compareTo(new BigDecimal(best.cost)) > 0)) {
                best = c;
            }
        }
        return best;
    }

    private String couponStatus(Coupon c) {
        if ("2000".equals(c.useStatus) && LocalDate.parse(c.invalidDate).isBefore(today())) c.useStatus = "2002";
        return c.useStatus;
    }

    /** Card price less the coupon, never below 0.01 (as the app shows it). */
    private static BigDecimal cardPrice(CardPlan plan, Coupon coupon) {
        BigDecimal price = new BigDecimal(plan.cost);
        if (coupon != null) price = price.subtract(new BigDecimal(coupon.cost));
        return price.compareTo(BigDecimal.ZERO) <= 0 ? new BigDecimal("0.01") : price;
    }

    private Reply cardInfo(User u) {
        if (!depositPaid(u)) return fail("请先缴纳押金");
        Coupon coupon = bestCoupon(u);
        List<Object> list = new ArrayList<>();
        for (CardPlan c : data.cardPlans) {
            if (!c.powerTypeId.equals(u.deposit.powerTypeId)) continue;
            list.add(map("cardId", c.id, "cardName", c.name, "cardCost", c.cost, "cardInvalidDays", c.days,
                    "refundFlag", c.refundFlag, "displayMessage", c.days + "天内不限次数换电，" + c.tip));
        }
        return ok("查询成功", map("couponCost", coupon == null ? "0" : coupon.cost, "cardList", list));
    }

    private Reply depositAndCard(User u, String powerTypeId, String storeId) {
        Station s = data.storeOrWorker(storeId);
        if (s == null) return fail("站点不存在，请重新选择");
        if (depositPaid(u)) return fail("您已缴纳押金");
        if (u.deposit != null) return fail("押金退款处理中，暂不能缴纳");
        PowerType only = data.powerType(nz(powerTypeId));
        Coupon coupon = bestCoupon(u);
        Map<String, Object> out = map("storeId", s.id, "storeName", s.name, "couponCost", coupon == null ? "" : coupon.cost);
        List<Object> types = new ArrayList<>();
        for (PowerType t : data.powerTypes) {
            if (only != null && only != t) continue;
            types.add(map("powerSpecName", t.spec, "powerDepositCost", t.deposit, "powerTypeId", t.id));
            List<Object> cards = new ArrayList<>();
            for (CardPlan c : data.cardPlans) {
                if (c.powerTypeId.equals(t.id)) {
                    cards.add(map("cardId", c.id, "cardName", c.name, "cardCost", c.cost, "cardInvalidDays", c.days,
                            "refundFlag", c.refundFlag, "tipMessage", c.tip));
                }
            }
            out.put(t.id, cards);
        }
        out.put("powerTypeList", types);
        return ok("查询成功", out);
    }

    private static boolean payWayOk(String payWay) {
        return "2103".equals(payWay) || "2104".equals(payWay);
    }

    private Reply buyDeposit(User u, Map<String, String> p) {
        PowerType t = data.powerType(nz(p.get("powerTypeId")));
        Station s = data.storeOrWorker(p.get("storeId"));
        String cardId = nz(p.get("cardId"));
        String payWay = nz(p.get("payWay"));
        if (t == null) return fail("请选择电池类型");
        if (s == null) return fail("请选择站点");
        if (depositPaid(u)) return fail("您已缴纳押金");
        if (u.deposit != null) return fail("押金退款处理中，暂不能缴纳");
        CardPlan plan = cardId.isEmpty() ? null : data.plan(cardId);
        if (!cardId.isEmpty() && (plan == null || !plan.powerTypeId.equals(t.id))) return fail("月卡与电池类型不匹配");
        if (!payWayOk(payWay)) return fail("请选择支付方式");
        Coupon coupon = plan == null ? null : bestCoupon(u);
        BigDecimal amount = new BigDecimal(t.deposit).add(plan == null ? BigDecimal.ZERO : cardPrice(plan, coupon));
        Payment pay = newPayment(u, "DEPOSIT", amount, payWay);
        pay.powerTypeId = t.id;
        pay.storeId = s.id;
        pay.planId = plan == null ? null : plan.id;
        pay.couponId = coupon == null ? null : coupon.id;
        return ok("下单成功", payData(pay, plan == null ? "电池押金" : "电池押金+" + plan.name));
    }

    private Reply buyCard(User u, String cardId, String payWay) {
        CardPlan plan = data.plan(nz(cardId));
        if (plan == null) return fail("月卡不存在");
        if (!depositPaid(u)) return fail("请先缴纳押金");
        if (!plan.powerTypeId.equals(u.deposit.powerTypeId)) return fail("月卡与您的电池类型不匹配");
        if (!payWayOk(nz(payWay))) return fail("请选择支付方式");
        Coupon coupon = bestCoupon(u);
        Payment pay = newPayment(u, "CARD", cardPrice(plan, coupon), payWay);
        pay.planId = plan.id;
        pay.couponId = coupon == null ? null : coupon.id;
        return ok("下单成功", payData(pay, plan.name));
    }

    private Reply payBill(User u, String billId, String payWay) {
        Bill bill = null;
        for (Bill b : u.bills) if (b.id.equals(billId)) bill = b;
        if (bill == null) return fail("账单不存在");
        if (bill.paid) return fail("该账单已支付");
        if (!payWayOk(nz(payWay))) return fail("请选择支付方式");
        Payment pay = newPayment(u, "BILL", new BigDecimal(bill.cost), payWay);
        pay.billId = bill.id;
        return ok("下单成功", payData(pay, bill.name));
    }

    private Payment newPayment(User u, String kind, BigDecimal amount, String payWay) {
        Payment p = new Payment();
        p.id = nextId("P");
        p.phone = u.phone;
        p.kind = kind;
        p.amount = money(amount);
        p.payWay = payWay;
        p.time = now();
        payments.put(p.id, p);
        log("payment " + p.id + " created: " + kind + " " + p.amount + " yuan for " + u.phone
                + " via " + ("2104".equals(payWay) ? "Alipay" : "WeChat") + " (pending; nothing here confirms it)");
        return p;
    }

    /** What the payment SDKs are handed: Alipay's signed order string, or WeChat's PayReq fields. */
    private Map<String, Object> payData(Payment p, String subject) {
        BackendData.Merchant m = data.payment;
        if ("2104".equals(p.payWay)) {
            String biz = gson.toJson(map("out_trade_no", p.id, "total_amount", p.amount, "subject", subject,
                    "product_code", "QUICK_MSECURITY_PAY"));
            String unsigned = "app_id=" + m.alipayAppId + "&biz_content=" + enc(biz) + "&charset=utf-8"
                    + "&method=alipay.trade.app.pay&notify_url=" + enc(apiUrl() + "payController/notify.do")
                    + "&sign_type=RSA2&timestamp=" + enc(p.time) + "&version=1.0";
            String sign = Base64.getEncoder().encodeToString(hmac(m.signKey, unsigned));
            return map("body", unsigned + "&sign=" + enc(sign), "paymentId", p.id, "amount", p.amount);
        }
        String nonce = hex(16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String prepay = "wx" + LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("ddHHmmss")) + p.id;
        String toSign = "appid=" + m.wxAppId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + m.wxPartnerId
                + "&prepayid=" + prepay + "&timestamp=" + timestamp + "&key=" + m.signKey;
        return map("appid", m.wxAppId, "partnerid", m.wxPartnerId, "prepayid", prepay, "noncestr", nonce,
                "timestamp", timestamp, "package", "Sign=WXPay", "sign", md5Hex(toSign.getBytes(StandardCharsets.UTF_8)),
                "paymentId", p.id, "amount", p.amount);
    }

    /** Records the purchase a confirmed payment pays for. */
    private void applyPayment(Payment p) {
        User u = users.get(p.phone);
        String payMsg = "2104".equals(p.payWay) ? "支付宝支付" : "微信支付";
        String t = now();
        BigDecimal rest = new BigDecimal(p.amount);
        Bill bill = null;
        for (Bill b : u.bills) if (b.id.equals(p.billId)) bill = b;
        if ("DEPOSIT".equals(p.kind)) {
            PowerType type = data.powerType(p.powerTypeId);
            Deposit d = new Deposit();
            d.powerTypeId = type.id;
            d.storeId = p.storeId;
            d.amount = type.deposit;
            d.status = "1";
            d.paidTime = t;
            u.deposit = d;
            rest = rest.subtract(new BigDecimal(type.deposit));
            txn(u, "1702", "押金", "-" + money(new BigDecimal(type.deposit)), payMsg);
            message(u, "押金" + type.deposit + "元缴纳成功（" + type.spec + "）");
        }
        if (p.planId != null) {
            CardPlan plan = data.plan(p.planId);
            Card c = new Card();
            c.id = nextId("UC");
            c.planId = plan.id;
            c.name = plan.name;
            c.cost = plan.cost;
            c.days = plan.days;
            c.refundFlag = plan.refundFlag;
            c.status = "1800";
            c.buyTime = t;
            u.cards.add(0, c);
            txn(u, "1701", "月卡", "-" + money(rest), payMsg);
            message(u, plan.name + "购买成功，激活后即可借电");
        }
        if (p.couponId != null) {
            for (Coupon c : u.coupons) {
                if (c.id.equals(p.couponId) && "2000".equals(couponStatus(c))) c.useStatus = "2001";
            }
        }
        if (bill != null) {
            bill.paid = true;
            txn(u, "9".equals(bill.type) ? "1704" : "1703", "9".equals(bill.type) ? "滞纳金" : "使用费", "-" + bill.cost, payMsg);
            message(u, bill.name + bill.cost + "元已支付");
        }
        log("payment " + p.id + " paid: " + p.kind + " " + p.amount + " yuan for " + p.phone);
    }

    private void txn(User u, String type, String name, String cost, String payMsg) {
        Txn x = new Txn();
        x.type = type;
        x.name = name;
        x.cost = cost;
        x.time = now();
        x.payMsg = payMsg;
        x.color = cost.startsWith("+") ? "FF8A00" : "333333";
        u.txns.add(0, x);
    }

    private Reply myCards(User u, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Card c : page(u.cards, p)) {
            list.add(map("cardId", c.id, "cardName", c.name, "cardCost", c.cost, "cardInvaildDays", c.days,
                    "refundFlag", c.refundFlag, "startDate", c.startDate, "endDate", c.endDate, "cardStatus", cardStatus(c)));
        }
        return ok("查询成功", list);
    }

    private Card card(User u, String id) {
        for (Card c : u.cards) if (c.id.equals(id)) return c;
        return null;
    }

    private Reply cardDetail(User u, String cardId) {
        Card c = card(u, cardId);
        if (c == null) return fail("月卡不存在");
        return ok("查询成功", map("cardId", c.id, "cardName", c.name, "cardCost", c.cost, "cardInvalidDays", c.days,
                "refundFlag", c.refundFlag, "startDate", c.startDate, "endDate", c.endDate, "cardStatus", cardStatus(c)));
    }

    private Reply cardActive(User u, String cardId) {
        Card c = card(u, cardId);
        if (c == null) return fail("月卡不存在");
        if (!"1800".equals(cardStatus(c))) return fail("该月卡不是未激活状态");
        if (!depositPaid(u)) return fail("请先缴纳押金");
        if (activeCard(u) != null) return fail("您已有生效中的月卡，请到期后再激活");
        c.status = "1801";
        c.startDate = today().toString();
        c.endDate = today().plusDays(Long.parseLong(c.days) - 1).toString();
        message(u, c.name + "已激活，有效期至" + c.endDate);
        return ok("激活成功", map("cardId", c.id, "startDate", c.startDate, "endDate", c.endDate));
    }

    private Reply refundInfo(User u, String queryFlag, String cardId) {
        if ("1".equals(queryFlag)) {
            if (u.deposit == null) return fail("您尚未缴纳押金");
            if ("2".equals(u.deposit.status)) return ok("押金退款处理中，请耐心等待", refund("0", "2"));
            String reason = depositRefundBlock(u);
            if (reason != null) return ok(reason, refund(u.deposit.amount, "1"));
            return ok("可以退押金", map("refundCost", u.deposit.amount, "message1", "押金将在3-7个工作日内退回原账户",
                    "message2", "，退押金后月卡将被清空", "flag", "0"));
        }
        if ("0".equals(queryFlag)) {
            Card c = card(u, nz(cardId));
            if (c == null) return fail("月卡不存在");
            String status = cardStatus(c);
            if ("1803".equals(status) || "1804".equals(status)) return ok("该月卡已申请退款", refund("0", "2"));
            if (!"1".equals(c.refundFlag)) return ok("该月卡不支持退款", refund("0", "1"));
            if ("1802".equals(status)) return ok("月卡已失效，无法退款", refund("0", "1"));
            return ok("可以退卡", map("refundCost", money(cardRefund(c)), "message1", "退款金额将在3-7个工作日内退回",
                    "message2", "（已激活的月卡按剩余天数退款）", "flag", "0"));
        }
        return fail("参数错误");
    }

    private static Map<String, Object> refund(String cost, String flag) {
        return map("refundCost", cost, "message1", "", "message2", "", "flag", flag);
    }

    private String depositRefundBlock(User u) {
        if (u.held != null) return "请先归还电池后再退押金";
        if (!unpaidBills(u).isEmpty()) return "请先支付未支付的账单";
        return null;
    }

    private BigDecimal cardRefund(Card c) {
        BigDecimal cost = new BigDecimal(c.cost);
        if (!"1801".equals(c.status)) return cost;
        long days = Long.parseLong(c.days);
        long unused = ChronoUnit.DAYS.between(today(), LocalDate.parse(c.endDate));    // days after today
        return cost.multiply(BigDecimal.valueOf(Math.max(0, Math.min(days, unused))))
                .divide(BigDecimal.valueOf(days), 2, RoundingMode.DOWN);
    }

    private static String accountProblem(Map<String, String> p) {
        if (nz(p.get("accountName")).trim().isEmpty() || nz(p.get("bankName")).trim().isEmpty()) {
            return "请填写完整的退款账户信息";
        }
        if (!nz(p.get("accountNum")).replace(" ", "").matches("\\d{12,19}")) return "银行卡号格式不正确";
        return null;
    }

    private Reply refundDeposit(User u, Map<String, String> p) {
        String problem = accountProblem(p);
        if (problem != null) return fail(problem);
        if (!depositPaid(u)) return fail(u.deposit == null ? "您尚未缴纳押金" : "押金退款处理中，请耐心等待");
        String reason = depositRefundBlock(u);
        if (reason != null) return fail(reason);
        u.deposit.status = "2";
        for (Card c : u.cards) {
            String st = cardStatus(c);
            if ("1800".equals(st) || "1801".equals(st)) c.status = "1802";
        }
        txn(u, "1705", "押金退款", "+" + money(new BigDecimal(u.deposit.amount)), "退款处理中");
        message(u, "押金退款申请已提交，" + u.deposit.amount + "元将退回" + p.get("bankName") + "尾号"
                + last4(p.get("accountNum")) + "的账户，月卡已清空");
        return ok("退押金申请已提交", map("refundCost", u.deposit.amount));
    }

    private Reply refundCard(User u, Map<String, String> p) {
        String problem = accountProblem(p);
        if (problem != null) return fail(problem);
        Card c = card(u, nz(p.get("cardId")));
        if (c == null) return fail("月卡不存在");
        String status = cardStatus(c);
        if (!"1".equals(c.refundFlag)) return fail("该月卡不支持退款");
        if (!"1800".equals(status) && !"1801".equals(status)) return fail("该月卡当前状态不能退款");
        String amount = money(cardRefund(c));
        c.status = "1803";
        txn(u, "1706", "月卡退款", "+" + amount, "退款处理中");
        message(u, c.name + "退卡申请已提交，" + amount + "元将退回" + p.get("bankName") + "尾号" + last4(p.get("accountNum")) + "的账户");
        return ok("退卡申请已提交", map("refundCost", amount, "cardId", c.id));
    }

    private static String last4(String s) {
        String d = nz(s).replace(" ", "");
        return d.length() <= 4 ? d : d.substring(d.length() - 4);
    }

    // ------------------------------------------------------------------ certification

    private Reply submitRealName(User u, Map<String, String> p) {
        String id = nz(p.get("idCardNumber")).trim().toUpperCase();
        String name = nz(p.get("realName")).trim();
        if (!id.matches("\\d{17}[\\dX]")) return fail("身份证号码格式不正确");
        if (name.isEmpty()) return fail("请输入真实姓名");
        Cert c = u.cert;
        if ("2".equals(p.get("operationType"))) {
            if (c == null || !c.realNameId.equals(nz(p.get("realNameId")))) return fail("认证记录不存在");
        }
        if (c != null && "1".equals(c.checkFlag)) return fail("实名认证已通过，无需重复提交");
        if (c != null && "0".equals(c.checkFlag) && !"2".equals(p.get("operationType"))) {
            return fail("您已提交实名认证，请向工作人员出示审核");
        }
        if (c == null) {
            c = new Cert();
            c.realNameId = hex(16);
            u.cert = c;
        }
        c.idCardNumber = id;
        c.realName = name;
        c.cityId = nz(p.get("cityId"));
        c.cityName = nz(p.get("cityName"));
        c.inCompany = nz(p.get("inCompany"));
        c.address = nz(p.get("address"));
        c.addressDetail = nz(p.get("addressDetail"));
        c.photo1 = nz(p.get("photo1"));
        c.photo2 = nz(p.get("photo2"));
        c.photo3 = nz(p.get("photo3"));
        c.checkFlag = "0";
        c.checkTime = now();
        c.checkPerson = "";
        return ok("提交成功，请向工作人员出示审核", map("realNameId", c.realNameId));
    }

    /** Staff review at a station: adults (16 or older by the ID's birth date) are approved, others rejected. */
    private Reply applyRealName(User u, String workerId, String realNameId) {
        Worker w = data.worker(workerId);
        if (w == null) return fail("无效的工作人员二维码");
        Cert c = u.cert;
        if (c == null || (!nz(realNameId).isEmpty() && !c.realNameId.equals(realNameId))) return fail("请先提交实名认证信息");
        if ("1".equals(c.checkFlag)) return fail("实名认证已通过");
        if ("2".equals(c.checkFlag)) return fail("实名认证未通过，请修改后重新提交");
        LocalDate birth = LocalDate.parse(c.idCardNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        boolean adult = Period.between(birth, today()).getYears() >= 16;
        c.checkFlag = adult ? "1" : "2";
        c.checkTime = now();
        c.checkPerson = w.name;
        message(u, adult ? "恭喜您，实名认证已通过" : "实名认证未通过：年满16周岁方可租用电池");
        log("certification " + c.realNameId + " of " + u.phone + " reviewed by " + w.code + ": " + (adult ? "approved" : "rejected"));
        return ok(adult ? "审核通过" : "审核未通过", map("realNameId", c.realNameId, "checkFlag", c.checkFlag));
    }

    private Reply queryRealName(User u, String realNameId) {
        Cert c = u.cert;
        if (c == null) return fail("您还未提交实名认证信息");
        if (!nz(realNameId).isEmpty() && !c.realNameId.equals(realNameId)) return fail("认证记录不存在");
        return ok("查询成功", map("CertificationBean", map("userId", u.userId, "realNameId", c.realNameId,
                "realName", c.realName, "cityName", c.cityName, "address", c.address, "checkTime", c.checkTime,
                "checkFlag", c.checkFlag, "checkPerson", c.checkPerson, "photo1", c.photo1, "photo2", c.photo2,
                "inCompany", c.inCompany, "addressDetail", c.addressDetail, "cityId", c.cityId,
                "idCardNumber", c.idCardNumber)));
    }

    // ------------------------------------------------------------------ coupons, transactions

    private Reply coupons(User u, Map<String, String> p) {
        List<Coupon> sorted = new ArrayList<>(u.coupons);
        sorted.sort(Comparator.comparing(c -> "2000".equals(couponStatus(c)) ? 0 : 1));
        List<Object> list = new ArrayList<>();
        for (Coupon c : page(sorted, p)) {
            String st = couponStatus(c);
            list.add(map("couponId", c.id, "couponName", c.name, "couponCost", c.cost, "useStatus", st,
                    "transferFlag", "2000".equals(st) ? c.transferFlag : "0", "invalidDate", c.invalidDate));
        }
        return ok("查询成功", list);
    }

    private Reply transCoupon(User u, String couponId, String userPhone) {
        Coupon c = null;
        for (Coupon x : u.coupons) if (x.id.equals(couponId)) c = x;
        if (c == null) return fail("优惠券不存在");
        if (!"2000".equals(couponStatus(c))) return fail("该优惠券已使用或已过期");
        if (!"1".equals(c.transferFlag)) return fail("该优惠券不可转赠");
        String phone = nz(userPhone).trim();
        if (phone.isEmpty()) return fail("请输入手机号");
        if (phone.equals(u.phone)) return fail("不能转赠给自己");
        User target = users.get(phone);
        if (target == null) return fail("该手机号未注册");
        u.coupons.remove(c);
        c.transferFlag = "0";
        target.coupons.add(0, c);
        message(u, "您已将" + c.name + "转赠给" + mask(phone));
        message(target, mask(u.phone) + "赠送您一张" + c.name + "（" + c.cost + "元）");
        return ok("转赠成功", map("couponId", c.id, "userPhone", mask(phone)));
    }

    private Reply transactions(User u, Map<String, String> p) {
        String type = nz(p.get("type"));
        List<Txn> filtered = new ArrayList<>();
        for (Txn x : u.txns) {
            boolean keep;
            switch (type) {
                case "1": keep = x.type.equals("1701") || x.type.equals("1706"); break;
                case "2": keep = x.type.equals("1702") || x.type.equals("1705"); break;
                case "3": keep = x.type.equals("1703"); break;
                case "4": keep = x.type.equals("1704"); break;
                default: keep = true;
            }
            if (keep) filtered.add(x);
        }
        List<Object> list = new ArrayList<>();
        for (Txn x : page(filtered, p)) {
            list.add(map("transType", x.type, "transTypeName", x.name, "transCost", x.cost, "transTime", x.time,
                    "payMsg", x.payMsg, "color", x.color));
        }
        return ok("查询成功", list);
    }

    /** One page: start is the 1-based page number, pageSize its length (defaults 1 and 10). */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int start = intOr(p.get("start"), 1);
        int size = intOr(p.get("pageSize"), 10);
        if (start < 1) start = 1;
        if (size < 1) size = 10;
        int from = (start - 1) * size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ------------------------------------------------------------------ OSS and files

    /** An Aliyun OSS PutObject (path-style /bucket/object with an IP endpoint, or /object). */
    private MockResponse ossPut(String path, byte[] body) {
        objects.put(path, body);
        String etag = "\"" + md5Hex(body) + "\"";
        log("OSS PUT /" + path + " (" + body.length + " bytes) -> 200 ETag " + etag);
        return new MockResponse().setResponseCode(200)
                .setHeader("ETag", etag)
                .setHeader("x-oss-request-id", hex(12).toUpperCase())
                .setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)))
                .setHeader("Server", "AliyunOSS")
                .setHeader("Content-Length", "0");
    }

    private MockResponse file(String path) {
        byte[] bytes = objects.get(path);
        String type = "application/octet-stream";
        String ver = data.appVersion.appVer;
        if (bytes == null && path.equals("download/changebattery-" + ver + ".apk")) {
            bytes = updatePackage(ver);
            type = "application/vnd.android.package-archive";
        }
        if (bytes == null && path.startsWith("static/advert/") && path.endsWith(".png")) {
            String id = path.substring("static/advert/".length(), path.length() - 4);
            if (data.adverts.stream().anyMatch(a -> a.id.equals(id))) {
                bytes = png(320, 400, 0x5D8AFF ^ (id.hashCode() & 0x3F3F3F));
                type = "image/png";
            }
        }
        if (bytes == null) {
            log("GET /" + path + " -> 404");
            return new MockResponse().setResponseCode(404).setHeader("Content-Type", "application/xml")
                    .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code></Error>");
        }
        log("GET /" + path + " -> 200 (" + bytes.length + " bytes)");
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type)
                .setHeader("ETag", "\"" + md5Hex(bytes) + "\"").setBody(new Buffer().write(bytes));
    }

    /** A small zip standing for the new version's package. */
    private static byte[] updatePackage(String version) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write(("com.xml.changebattery " + version + " update package (served by the backend stand-in)\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain one-colour PNG image. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, all ones in and out). */
    static long crc64(byte[] bytes) {
        long crc = -1L;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
        }
        return ~crc;
    }

    // ------------------------------------------------------------------ small helpers

    private static void log(String s) {
        System.out.println("[backend] " + s);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String now() {
        return LocalDateTime.now(ZONE).format(TIME);
    }

    private static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    private String nextId(String prefix) {
        return prefix + LocalDateTime.now(ZONE).format(ID_TIME) + String.format("%06d", ++seq);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : md5(b)) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static byte[] hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
