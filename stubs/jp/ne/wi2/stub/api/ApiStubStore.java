// Stand-in for the app's backend (the API that ApiAccessorImpl calls; not served): the in-memory
// data of ApiStubServer. Devices, tokens, accounts, pending registrations, notices, products,
// purchases, one-time grants, web sessions and sent mail live here; every access holds the store's
// monitor (the server locks it around each request).
package jp.ne.wi2.stub.api;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ApiStubStore {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.US);
    static final DateTimeFormatter DAY_DASH = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    static final DateTimeFormatter MINUTE_DASH = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    /** Account states as the app reads them (Consts.AccountStatus). */
    static final String NOT_MEMBER = "0";
    static final String TEMP_REGIST = "1";
    static final String FREE_TRIAL = "2";
    static final String FREE_PLAN = "3";
    static final String PAID_MEMBER = "4";
    static final String NOT_BILLING = "5";

    /** Payment types (Consts.PaymentType). */
    static final String PAY_FREE = "0";
    static final String PAY_ITUNES = "11";
    static final String PAY_GOOGLE = "12";
    static final String PAY_CARD = "21";

    /** Plan types (Consts.PlanType). */
    static final int PLAN_FREE = 0;
    static final int PLAN_STANDARD = 1;
    static final int PLAN_ECONNECT = 11;

    /** Service ids (Consts.ServiceId). */
    static final int SERVICE_WI2 = 0;
    static final int SERVICE_JCOM = 1;
    static final int SERVICE_ECONNECT = 8;
    static final int SERVICE_GAKUNIN = 9;

    /** A device (one install of the app), known by the UUID it sent as token username. */
    static final class Device {
        String deviceId;
        int number;
        boolean client;
        boolean registered;
        Map<String, String> info = new LinkedHashMap<>();
        Account account;
        String tms = "off";
        String vpn = "off";
        String tmsIp;
        String tmsConnection;
        List<String[]> traffic = new ArrayList<>();
        List<String> probes = new ArrayList<>();
    }

    /** An issued access or refresh token. */
    static final class Token {
        String value;
        Device device;
        boolean refresh;
        long expiresAt;
    }

    /** A member account. */
    static final class Account {
        String userId;
        String email;
        String password;
        String status;
        int serviceId;
        int planType;
        int menuId;
        String paymentType = PAY_FREE;
        String period = "";
        String agreementStart = "";
        String cancellationPayment = "";
        String birthday = "";
        String gender = "";
        int advertisement = 1;
        int analysis = 1;
        int emailPermission = 1;
        int requestPay;
        /** External identities: key "kind:id", e.g. "line:token", "auid:x", "gakunin:eppn". */
        Set<String> identities = new LinkedHashSet<>();
        List<String> snsTypes = new ArrayList<>();
        boolean deleted;
        Integer revivableServiceId;
        String pendingEmail;
        String pendingEmailCode;
        String eapPassword;
        int failedLogins;
        Set<Device> devices = new LinkedHashSet<>();
        List<Purchase> purchases = new ArrayList<>();
        boolean reviewed;
        List<Map<String, String>> contacts = new ArrayList<>();
        LocalDate created = LocalDate.now();
    }

    /** A registration started with a mail address (account/user PUT with temp_email). */
    static final class PendingRegistration {
        String email;
        String hash;
        Device device;
        int serviceId;
        int menuId;
        int requestPay;
        long createdAt;
    }

    /** A notice; userId null means every member and device sees it. */
    static final class Notice {
        long id;
        int type;
        String title;
        String message;
        String deliveryDate;
        String actionType;
        String url;
        String userId;
        boolean guide;
        Set<String> readBy = new HashSet<>();
    }

    /** A product the account may buy (store subscription, ticket or credit card). */
    static final class Product {
        String productId;
        String kind;
        int requestPay;
        int price;
        int priceWithTax;
    }

    /** A purchase applied to an account. */
    static final class Purchase {
        String productId;
        String type;
        String orderId;
        String purchaseToken;
        String paymentType;
        String purchaseDate;
    }

    /** A one-time value handed out for a login: Gakunin token, eConnect state, au ID state/code. */
    static final class Grant {
        String kind;
        String value;
        String subject;
        String redirectUri;
        long expiresAt;
        boolean used;
    }

    /** A logged-in web session behind a session URL. */
    static final class WebSession {
        String id;
        Account account;
        Device device;
        long expiresAt;
    }

    /** A mail the backend would have sent. */
    static final class Mail {
        String to;
        String kind;
        Map<String, String> params = new LinkedHashMap<>();

        @Override
        public String toString() {
            return kind + " to " + to + " " + params;
        }
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, PendingRegistration> pending = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final Map<String, Grant> grants = new HashMap<>();
    /** Yahoo IDs the YConnect stand-in's sign-in page knows: ID -> password. */
    final Map<String, String> yahooUsers = new HashMap<>();
    final Map<String, WebSession> sessions = new HashMap<>();
    final List<Mail> mails = new ArrayList<>();
    /** Master messages: key "serviceId/productId/messageId" -> {title, body, intended_use}. */
    final Map<String, String[]> messages = new LinkedHashMap<>();
    /** Roles per service: serviceId -> {tms_init_value, tms, vpn, secure_wifi, open_roaming}. */
    final Map<Integer, Object[]> roles = new LinkedHashMap<>();
    final Map<String, String> resetTokens = new HashMap<>();
    final Map<String, Long> resetExpiry = new HashMap<>();
    final Map<String, Object> fringe = new LinkedHashMap<>();
    final List<String[]> freeWifi = new ArrayList<>();
    String freeWifiUpdateDate;
    String requiredVersion = "1.0.0";
    String updateType = "optional";
    String clientSuffix;
    int accessTokenSeconds = 3600;
    int refreshTokenSeconds = 30 * 24 * 3600;
    int deviceLimit = 5;
    int macAddressMax = 3;
    int nextDeviceNumber = 1;
    int nextUserNumber = 1;
    long nextNoticeId = 1;
    long nextOrder = 1;

    ApiStubStore() {
        // Fringe (network) settings answered by feature/fringe_setting.
        fringe.put("signal_check_switch", Boolean.TRUE);
        fringe.put("5ghz_priority_switch", Boolean.FALSE);
        fringe.put("default_level_android", 3);
        int[] connect = {-80, -75, -70, -65, -60};
        int[] disconnect = {-85, -80, -75, -70, -65};
        for (int i = 0; i < 5; i++) {
            fringe.put("rssi_connect_level" + (i + 1), connect[i]);
            fringe.put("rssi_disconnect_level" + (i + 1), disconnect[i]);
        }
        fringe.put("connect_control_time", 30);

        // Free Wi-Fi master (SSIDs logged in through the Web API), answered by feature/update.
        String[][] free = {{"TOKYO_FREE_Wi-Fi", "false"}, {"Itami_Free_Wi-Fi", "false"},
                {"OKINAWA_01", "false"}, {"KYOTO Wi-Fi", "false"}, {"Aichi_Free_Wi-Fi", "false"},
                {"HIDA_CITY_FREE_Wi-Fi", "false"}, {"OGAKI_FREE_Wi-Fi", "false"},
                {"Ehime_Free_Wi-Fi", "false"}, {"SENDAI_free_Wi-Fi", "false"}};
        for (String[] f : free) {
            freeWifi.add(f);
        }
        freeWifiUpdateDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss", Locale.US));

        // Roles: {tms initial value, tms, vpn, secure wifi, open roaming} per service.
        roles.put(SERVICE_WI2, new Object[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, "2", "2"});
        roles.put(SERVICE_JCOM, new Object[]{Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, "2", "1"});
        roles.put(2, new Object[]{Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, "2", "1"});
        roles.put(3, new Object[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, "2", "2"});
        roles.put(4, new Object[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, "2", "2"});
        roles.put(7, new Object[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, "2", "2"});
        roles.put(SERVICE_ECONNECT, new Object[]{Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, "1", "0"});
        roles.put(SERVICE_GAKUNIN, new Object[]{Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, "2", "2"});

        // Master messages per service (product 0): 0 paid registration, 1 status change,
        // 2 service change, 3 plan name at sign-up, 5 business revival, 6-8 trial reminders.
        for (Integer serviceId : roles.keySet()) {
            String name = serviceName(serviceId);
            putMessage(serviceId, 0, "0", name, name + ": \u6709\u6599\u4f1a\u54e1\u767b\u9332\u3092\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u307e\u3059\u3002");
            putMessage(serviceId, 0, "1", name, name + ": \u30a2\u30ab\u30a6\u30f3\u30c8\u306e\u72b6\u614b\u304c\u5909\u308f\u308a\u307e\u3057\u305f\u3002");
            putMessage(serviceId, 0, "2", name, name + ": \u3054\u5229\u7528\u306e\u30b5\u30fc\u30d3\u30b9\u304c\u5909\u308f\u308a\u307e\u3057\u305f\u3002");
            putMessage(serviceId, 0, "3", name, name + " \u3092\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u307e\u3059\u3002");
            putMessage(serviceId, 0, "5", name, name + " \u306e\u3054\u5229\u7528\u3092\u518d\u958b\u3057\u307e\u3057\u305f\u3002");
            for (int d : new int[]{6, 7, 8}) {
                putMessage(serviceId, 0, String.valueOf(d), name, name + ": \u7121\u6599\u671f\u9593\u306e\u7d42\u4e86\u304c\u8fd1\u3065\u3044\u3066\u3044\u307e\u3059\u3002");
            }
        }

        // Products: a store subscription and a credit card plan for request_pay 1.
        addProduct("subscription", "psa_standard_monthly", 1, 362, 398);
        addProduct("creditcard", "psa_standard_card_monthly", 1, 362, 398);
    }

    static String serviceName(int serviceId) {
        switch (serviceId) {
            case SERVICE_WI2: return "Wi2 300";
            case SERVICE_JCOM: return "J:COM";
            case 2: return "BIC SIM";
            case 3: return "KONICA MINOLTA";
            case 4: return "UQ mobile";
            case 7: return "CTC commufa";
            case SERVICE_ECONNECT: return "eConnect";
            case SERVICE_GAKUNIN: return "Gakunin";
            default: return "Service " + serviceId;
        }
    }

    static String planName(int planType) {
        switch (planType) {
            case PLAN_FREE: return "\u7121\u6599\u30d7\u30e9\u30f3";
            case PLAN_STANDARD: return "\u30b9\u30bf\u30f3\u30c0\u30fc\u30c9\u30d7\u30e9\u30f3";
            case 2: return "\u30ed\u30f3\u30b0\u30bf\u30fc\u30e0\u30d7\u30e9\u30f3";
            case 7: return "\u5b9a\u984d\u30b9\u30bf\u30f3\u30c0\u30fc\u30c9";
            case 8: return "\u30b9\u30de\u30fc\u30c8\u30d5\u30a9\u30f3\u30d7\u30e9\u30f3";
            case PLAN_ECONNECT: return "\u30a8\u30b3\u30cd\u30af\u30c8\u30d7\u30e9\u30f3";
            default: return "Plan " + planType;
        }
    }

    void putMessage(int serviceId, int productId, String messageId, String title, String body) {
        messages.put(serviceId + "/" + productId + "/" + messageId, new String[]{title, body, "dialog"});
    }

    Product addProduct(String kind, String productId, int requestPay, int price, int priceWithTax) {
        Product p = new Product();
        p.kind = kind;
        p.productId = productId;
        p.requestPay = requestPay;
        p.price = price;
        p.priceWithTax = priceWithTax;
        products.add(p);
        return p;
    }

    String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    Device newDevice(String deviceId) {
        Device d = new Device();
        d.deviceId = deviceId;
        d.number = nextDeviceNumber++;
        devices.put(deviceId, d);
        return d;
    }

    Account newAccount(String email, String password, String status, int serviceId, int planType) {
        Account a = new Account();
        a.userId = String.format(Locale.US, "psa%07d", nextUserNumber++);
        a.email = email;
        a.password = password;
        a.status = status;
        a.serviceId = serviceId;
        a.planType = planType;
        a.eapPassword = randomToken(8);
        a.agreementStart = LocalDate.now().format(DAY);
        accounts.add(a);
        return a;
    }

    Account accountByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts) {
            if (!a.deleted && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    Account accountByUserId(String userId) {
        for (Account a : accounts) {
            if (!a.deleted && a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    Account accountByIdentity(String kind, String id) {
        String key = kind + ":" + id;
        for (Account a : accounts) {
            if (!a.deleted && a.identities.contains(key)) {
                return a;
            }
        }
        return null;
    }

    Token issueToken(Device device, boolean refresh) {
        Token t = new Token();
        t.value = randomToken(20);
        t.device = device;
        t.refresh = refresh;
        t.expiresAt = System.currentTimeMillis() + 1000L * (refresh ? refreshTokenSeconds : accessTokenSeconds);
        tokens.put(t.value, t);
        return t;
    }

    Grant newGrant(String kind, String subject, long ttlMillis) {
        Grant g = new Grant();
        g.kind = kind;
        g.value = randomToken(16);
        g.subject = subject;
        g.expiresAt = System.currentTimeMillis() + ttlMillis;
        grants.put(kind + ":" + g.value, g);
        return g;
    }

    Grant grant(String kind, String value) {
        return value == null ? null : grants.get(kind + ":" + value);
    }

    Mail mail(String to, String kind) {
        Mail m = new Mail();
        m.to = to;
        m.kind = kind;
        mails.add(m);
        return m;
    }

    /** Links a device to an account, leaving any account it was linked to before. */
    void link(Device device, Account account) {
        if (device.account != null) {
            device.account.devices.remove(device);
        }
        device.account = account;
        account.devices.add(device);
    }

    /** Ends a plan whose cancellation date has passed: the account falls back to unpaid. */
    void settle(Account a) {
        if (a == null || a.cancellationPayment.isEmpty()) {
            return;
        }
        LocalDate end = LocalDate.parse(a.cancellationPayment, DAY);
        if (LocalDate.now().isAfter(end)) {
            a.status = a.requestPay == 1 ? NOT_BILLING : FREE_PLAN;
            a.planType = PLAN_FREE;
            a.paymentType = PAY_FREE;
            a.period = "";
            a.cancellationPayment = "";
        }
    }

    /** Reader key for notice read flags: the account, or the device before sign-up. */
    static String readerKey(Device d) {
        return d.account != null ? "u:" + d.account.userId : "d:" + d.deviceId;
    }

    List<Notice> visibleNotices(Device d) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices) {
            if (n.userId == null || (d.account != null && n.userId.equals(d.account.userId))) {
                list.add(n);
            }
        }
        return list;
    }

    int unread(Device d) {
        int count = 0;
        String key = readerKey(d);
        for (Notice n : visibleNotices(d)) {
            if (!n.readBy.contains(key)) {
                count++;
            }
        }
        return count;
    }
}
