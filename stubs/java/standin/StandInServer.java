// Stand-in for the servers the jobs talk to (HTTP-DNS, DoH and anycast config, fallback lists, canary config, client-log config and logs, DRPF hub, crash reports, download CDN, device-info records, billing assistant, order guide, text review, account server, Facebook's deferred app links): one loopback HTTP and HTTPS server whose answers are computed from each request; billing answers unpaid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One handler behind an HTTP and an HTTPS listener on 127.0.0.1, on the ports that the build
 * reserves (system properties standin.http.port and standin.https.port; any free port without
 * them). The code finds it through its settings (system properties set by the build) and the props
 * that the tests give the plug-ins.
 * <ul>
 * <li>/hdserver: the anycast config, naming the HTTPS side for both regions; /core/hdserver: the
 * same, Base64, as the core HTTP-DNS reads it;</li>
 * <li>/v2?domain=: an HTTP-DNS answer from the records given with addRecord; /resolve?name=: the
 * same records as a DNS-over-HTTPS (JSON) answer;</li>
 * <li>/fallback/&lt;game&gt;.list: the fallback domain of every host given with addFallback;</li>
 * <li>POST .../sdk/get_sdk_config_info: the canary config: a feature is selected when the device's
 * seed d_s is below its rollout percent (setRollout); no sdk_set or d_s gets code 400;</li>
 * <li>GET /config: the client-log config of the asking app_key and device_id; POST
 * /client/sdk/clientlog[_batch]: logs, taken when signed with the key given with setLogKey;</li>
 * <li>POST /drpf...: a JSON array of DRPF events; POST /crash...: a zipped crash report; GET
 * /files/&lt;name&gt;?size=n: n bytes made from the name (fileContent);</li>
 * <li>billing assistant, by the last path segment: query_preference_hostid, get_sdk_aas_config,
 * query_limited_product (unpaid), create_order (an unpaid JF order), create_ticket, get_role and query_max_grade_role (the account's
 * roles given with addRole);</li>
 * <li>order guide: .../api/config (hash and address of the game's copywriting) and
 * .../api/copywriting (setCopywriting); text review: .../initbox_android_&lt;channel&gt;[test].html (setPatterns);</li>
 * <li>account server (a user's bound ids: type to a list of ids): GET /api/games/config (guest, e-mail, QR-code and the game's third-party channels, each with the settings setChannel gave it, such as its web-login switch force_webview; quick login and security e-mail on), /api/games/user_center/tab_config (the user centre's tabs); POST /api/devices (a new kept device id and key),
 * /api/devices/info (a kept device's key, else code 1303); POST /api/users/login/guest (the device's guest, else or with
 * scene switch_account a new kept user), /api/games/user/info (the logged-in user's security e-mail and bound accounts),
 * /api/users/login/v2/sdk_token (the kept user of user_id and token, else code 1302), /api/users/verify/gen_ticket_by_token
 * (that user's ticket, else 1302),
 * /api/users/login/v2/login_code/generate (a login code and its sign-in page /login_code/page, which
 * signs in when visited), /api/users/login/v2/&lt;platform&gt; (the user of the platform credential, new
 * or kept: the platform user is the one the credential names (IdToken), else the credential; userOf tells whom it found; an e-mail address keeps the password of its first login, or with bind_user_id and bind_user_token bound to that user; login_code/get_info answers
 * 4013 until the code's page was visited), /qrcode/create, /qrcode/query and /qrcode/scan (scan-login codes, which a
 * visit of scan confirms as a new kept user) and /api/users/login/v2/qrcode (that user),
 * /user_center/migrate_code/login (the migrate code of the user that user_id and token name, made once and kept), the migrate-code login
 * (account type 100: its code's page signs in only with a known migrate_code=, as that code's user, get_info answers that user; endLogin
 * ends a user's login, whose token is then refused), /api/users/roles (a role sync: the user's role, kept as with addRole), /api/users/unbind (the user loses that account type),
 * /api/users/info/email (the feedback page's text or uploadEmail's address, kept as the sending device's e-mail;
 * infoEmail), /api/users/login/v2/pn/migrate_account (the device's kept guest gets a PN identity, type 30, and logs in),
 * /api/orders/universal/create (an unpaid order of a logged-in user, its page /pay/&lt;id&gt;;
 * markPaid), /api/kid_protect/configs, pre_register and update_birthday (the age pages: a user's kept birthday, region
 * and minor status; kidProtect; askAge: the next new guest answers minor status 300 until then); the e-mail pages' .../nt_passport/send_code and /api/users/security_email/send_code (a new code kept per
 * address, read with sentCode), /api/users/login/v2/email/verify (a ticket for the address's code, else 1000; op_type 1
 * with a password makes the e-mail account), /api/users/security_email/ticket (a logged-in user's ticket for an address),
 * /api/users/login/v2/email/update_password (the ticket's address gets the new password),
 * /api/users/migrate/v2/guest_generate_code (a guest's migrate code, the one its migrate-code page shows), and an e-mail login with scene bind_user keeps the
 * bound address as the user's security_email;
 * a path marked with requireVerify answers its next request 4000 with a verify page
 * (/verify/page?ticket=), whose /verify/pass runs the held request and answers as its path would;
 * /user_center/spwd (the second-password page) and /user_center/spwd/set (the user's second password, kept),
 * /user_center/age_info (updateUserProfile's age page, which keeps the birthday at update_birthday);</li>
 * <li>Facebook's Graph API, /v&lt;version&gt;/&lt;app id&gt;/activities: the app's deferred app link (setAppLink), {} for none;
 * a batch POST to /: the token refresh answered from the request's token;</li>
 * <li>any other path: an echo of the request (method, host, path, query, body).</li>
 * </ul>
 * A request whose Host is marked down (setDown) answers 503; one marked gone (setGone) gets its
 * connection closed unanswered. JSON answers are gzipped for a client
 * that asks with Accept-Encoding: gzip; a body sent with X-Content-Encoding: gzip is unpacked.
 */
public final class StandInServer {

    /** One request as it reached the server. */
    public static final class Request {
        public final String method;
        /** The Host header without its port. */
        public final String host;
        /** The path with its raw query, as the client wrote it. */
        public final String uri;
        public final String path;
        public final Map<String, String> query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final byte[] bytes;
        public final String body;

        Request(String method, String host, String uri, String path, Map<String, String> query,
                Map<String, String> headers, byte[] bytes) {
            this.method = method;
            this.host = host;
            this.uri = uri;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static final String PASS = "standin";
    private static final String KEYSTORE = "standin.keystore";
    private static StandInServer server;

    private final List<Request> requests = new ArrayList<>();
    private final List<Request> awaited = new ArrayList<>();
    private final Map<String, String> records = new HashMap<>();
    private final Map<String, String> fallbacks = new HashMap<>();
    private final Set<String> down = new HashSet<>();
    private final Set<String> gone = new HashSet<>();
    private final Map<String, Integer> rollout = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private String logKey = "";
    private final Map<String, JSONObject> copywriting = new HashMap<>();
    /** Account server: users by id ({"id","account","token","bound_account_types","bound_account_ids"}) and orders by id. */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    /** Devices the account server registered: id to encryption key (hex). */
    private final Map<String, String> devices = new HashMap<>();
    private int nextId = 100001;
    private JSONObject patterns = new JSONObject();
    private final Map<String, List<JSONObject>> roles = new HashMap<>();
    private final Map<String, JSONObject> appLinks = new HashMap<>();
    private String replacement = "***";
    private HttpServer http;
    private HttpsServer https;

    private StandInServer() {
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized StandInServer get() throws Exception {
        if (server == null) {
            trustKey();
            server = new StandInServer();
            server.http = HttpServer.create(address("standin.http.port"), 0);
            server.https = HttpsServer.create(address("standin.https.port"), 0);
            server.https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            for (HttpServer s : new HttpServer[]{server.http, server.https}) {
                s.createContext("/", server::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        }
        return server;
    }

    private static InetSocketAddress address(String portProperty) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger(portProperty, 0));
    }

    /**
     * Makes this run's key once per JVM, with the JDK's keytool, for 127.0.0.1, localhost and the
     * HTTP-DNS service names that the code sends as SNI, and makes this JVM, which stands for the
     * device, trust it (the default trust store) and check host names as Android's
     * HttpsURLConnection does. The test run calls it before any test opens a connection.
     */
    public static synchronized void trustKey() throws Exception {
        if (System.getProperty(KEYSTORE) != null) {
            return;
        }
        File dir = Files.createTempDirectory("standin").toFile();
        File keys = new File(dir, "key.p12");
        File trust = new File(dir, "trust.p12");
        dir.deleteOnExit();
        keys.deleteOnExit();
        trust.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:httpdns.mainland.example,dns:httpdns.overseas.example,dns:graph.standin.test",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", loadKeys(keys.getPath()).getCertificate("standin"));
        try (OutputStream out = new FileOutputStream(trust)) {
            trusted.store(out, PASS.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        System.setProperty(KEYSTORE, keys.getPath());
    }

    private static KeyStore loadKeys(String path) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeys(System.getProperty(KEYSTORE)), PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** http://127.0.0.1:port */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** 127.0.0.1:port of the HTTPS side, for settings that take a host. */
    public String httpsAddress() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** The HTTP-DNS record of a domain. */
    public synchronized void addRecord(String domain, String ip) {
        records.put(domain, ip);
    }

    /** The fallback domain that the fallback list names for host. */
    public synchronized void addFallback(String host, String fallbackDomain) {
        fallbacks.put(host, fallbackDomain);
    }

    /** Requests for this host name answer 503 until setDown(host, false). */
    public synchronized void setDown(String host, boolean isDown) {
        if (isDown) {
            down.add(host);
        } else {
            down.remove(host);
        }
    }

    /**
     * Requests for this host name get no answer, their connection is closed as if no server were
     * there, until setGone(host, false).
     */
    public synchronized void setGone(String host, boolean isGone) {
        if (isGone) {
            gone.add(host);
        } else {
            gone.remove(host);
        }
    }

    /** The canary console's setting: devices with a seed below percent get the feature, with extra. */
    public synchronized void setRollout(String sdk, String feature, int percent, String extra) {
        rollout.put(sdk + "/" + feature, percent);
        extras.put(sdk + "/" + feature, extra);
    }

    /** The JF_LOG_KEY that client logs must be signed with. */
    public synchronized void setLogKey(String key) {
        logKey = key;
    }

    /** The order guide's copywriting of a game (app_id): language code to key to text. */
    public synchronized void setCopywriting(String appId, JSONObject texts) {
        copywriting.put(appId, texts);
    }

    /**
     * The role sync's side: a game role of the account aid, with its roleid, hostid and grade; it
     * replaces the account's role of the same roleid.
     */
    public synchronized void addRole(String aid, JSONObject role) {
        List<JSONObject> list = roles.computeIfAbsent(aid, k -> new ArrayList<>());
        list.removeIf(old -> old.optString("roleid").equals(role.optString("roleid")));
        list.add(role);
    }

    /** The deferred app link that Facebook's Graph API holds for an install of the app appId. */
    public synchronized void setAppLink(String appId, JSONObject link) {
        appLinks.put(appId, link);
    }

    /** The review patterns the init box hands out (key to regular expression) and the mask text. */
    public synchronized void setPatterns(JSONObject patterns, String replacement) {
        this.patterns = patterns;
        this.replacement = replacement;
    }

    /** A test's own call: the order is paid from now on. */
    public synchronized void markPaid(String orderId) throws Exception {
        orders.get(orderId).put("paid", true);
    }

    /** The account server's answer for a user: code 0 and the user, with a new login token for the game's server. */
    private static JSONObject userAnswer(JSONObject user) throws Exception {
        return new JSONObject().put("code", 0).put("user", new JSONObject(user.put("quick_login_enable", true).toString())
                .put("login_token", UUID.randomUUID().toString()));
    }

    /** A new guest: a user with a fresh id and token, kept; its device is its bound guest identity. */
    private synchronized JSONObject guestLogin(Map<String, String> form) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject user = new JSONObject().put("id", id).put("account", "guest" + id).put("token", UUID.randomUUID().toString())
                .put("bound_account_types", new JSONArray().put(1)).put("bound_account_ids", new JSONObject().put("1", new JSONArray().put(form.get("device_id"))));
        users.put(id, user);
        if (askAge) {
            askAge = false;
            user.put("minor_status", 300);
        }
        return userAnswer(user);
    }

    /**
     * A guest login: the device's guest, or a new one where the device has none or the request asks for another
     * (scene switch_account, the new-guest path).
     */
    private synchronized JSONObject deviceGuestLogin(Map<String, String> form) throws Exception {
        JSONObject guest = "switch_account".equals(form.get("scene")) ? null : lastGuestOf(form.get("device_id"));
        return guest == null ? guestLogin(form) : userAnswer(guest);
    }

    /** A new device: a fresh id and key, kept. */
    private synchronized JSONObject registerDevice() throws Exception {
        String id = "device" + nextId++;
        devices.put(id, hex(UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8)).substring(0, 32));
        return new JSONObject().put("code", 0).put("device", new JSONObject().put("id", id).put("enc_key", devices.get(id)));
    }

    /** A kept device's key, or 1303 (device unknown, the client's ServerErrorException.DEVICE_INVALID). */
    private synchronized JSONObject deviceInfo(Map<String, String> form) throws Exception {
        String key = devices.get(form.get("device_id"));
        return key == null ? new JSONObject().put("code", 1303).put("msg", "device unknown")
                : new JSONObject().put("code", 0).put("device", new JSONObject().put("uuid", form.get("device_id")).put("enc_key", key));
    }

    /** The kept user whose id and token the form names, or null. */
    private synchronized JSONObject userOf(Map<String, String> form) throws Exception {
        JSONObject user = users.get(form.get("user_id"));
        return user != null && user.getString("token").equals(form.get("token")) ? user : null;
    }

    /** A token login: the user, or 1302 (token invalid, the client's ServerErrorException.LOGIN_INVALID). */
    private JSONObject tokenLogin(Map<String, String> form) throws Exception {
        JSONObject user = userOf(form);
        return user != null ? userAnswer(user) : new JSONObject().put("code", 1302).put("msg", "token invalid");
    }

    /** A role sync: the logged-in user's game role (role_info), kept as one of its roles (addRole), or 1302. */
    private JSONObject uploadRole(Map<String, String> form) throws Exception {
        if (userOf(form) == null) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        }
        JSONObject info = new JSONObject(form.get("role_info"));
        addRole(form.get("user_id"), new JSONObject().put("roleid", form.get("role_id")).put("hostid", info.optInt("host_id"))
                .put("grade", info.optInt("grade")).put("name", info.optString("nickname")));
        return new JSONObject().put("code", 0).put("role", info.toString());
    }

    /** The user info of the logged-in user (user_id and token): its security e-mail and bound accounts by type, or 1302. */
    private synchronized JSONObject userInfo(Map<String, String> form) throws Exception {
        JSONObject user = userOf(form);
        if (user == null) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        }
        JSONObject bound = new JSONObject();
        JSONObject ids = user.getJSONObject("bound_account_ids");
        for (Iterator<String> types = ids.keys(); types.hasNext(); ) {
            String type = types.next();
            bound.put(type, new JSONObject().put("ids", ids.getJSONArray(type)).put("nickname", user.getString("account")));
        }
        return new JSONObject().put("code", 0).put("user", new JSONObject().put("id", user.getString("id"))
                .put("security_email", user.opt("security_email")).put("bound_accounts", bound));
    }

    /** An unbind: the logged-in user loses its identity of the given account type, or 1302. */
    private synchronized JSONObject unbind(Map<String, String> form) throws Exception {
        JSONObject user = userOf(form);
        if (user == null) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        }
        String type = form.get("type");
        JSONArray ids = (JSONArray) user.getJSONObject("bound_account_ids").remove(type);
        identities.remove(type + ":" + (ids == null ? null : ids.optString(0)));
        JSONArray types = user.getJSONArray("bound_account_types");
        for (int i = types.length() - 1; i >= 0; i--) {
            if (String.valueOf(types.get(i)).equals(type)) {
                types.remove(i);
            }
        }
        return userAnswer(user);
    }

    /** An order of a logged-in user, kept unpaid; its payment page is /pay/<id>. */
    private synchronized JSONObject createOrder(Map<String, String> form, String base) throws Exception {
        if (userOf(form) == null) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        }
        String id = "order" + nextId++;
        orders.put(id, new JSONObject(form).put("paid", false));
        return new JSONObject().put("code", 0).put("redirect_url", base + "/pay/" + id);
    }

    private synchronized byte[] payPage(String orderId) throws Exception {
        JSONObject order = orders.get(orderId);
        String state = order == null ? "unknown order" : order.getBoolean("paid") ? "paid" : "unpaid";
        return ("<html><body><p id=\"state\">" + state + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Account server: third-party identities ("<account type>:<id>") to user ids, and login codes to their page's sign-in. */
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, JSONObject> loginCodes = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, Integer> PLATFORMS = new HashMap<>();

    static {
        String[] names = {"email/login", "google", "facebook", "twitter", "dmm", "amazon", "line", "nintendo", "wechat", "vk", "huawei", "kakao", "naver", "tiktok"};
        int[] codes = {22, 3, 4, 5, 6, 8, 9, 13, 14, 17, 18, 19, 20, 23};
        for (int i = 0; i < names.length; i++) {
            PLATFORMS.put(names[i], codes[i]);
        }
    }

    /** The game config's settings of a channel, by its key (setChannel). */
    private final Map<String, JSONObject> channelSettings = new HashMap<>();

    /** The game config's entry of the channel key takes these settings (force_webview, api_type) from now on; null drops them. */
    public synchronized void setChannel(String key, JSONObject settings) {
        if (settings == null) {
            channelSettings.remove(key);
        } else {
            channelSettings.put(key, settings);
        }
    }

    /** The kept user (its id) whom the platform user of account type type finds, or null. */
    public synchronized String userOf(int type, String platformUser) {
        return identities.get(type + ":" + platformUser);
    }

    /** A login code for a platform's sign-in page (/login_code/page?code=...), kept until the page is visited. */
    private synchronized JSONObject loginCode(Map<String, String> form, String base) throws Exception {
        String code = "lc" + nextId++;
        loginCodes.put(code, new JSONObject().put("account_type", form.get("account_type")));
        return new JSONObject().put("code", 0).put("login_code", code).put("login_url", base + "/login_code/page?code=" + code);
    }

    /** The platform's sign-in page: visiting it signs in (as the query's user, else a user of the code's own). */
    private synchronized byte[] loginCodePage(Map<String, String> query) throws Exception {
        JSONObject pending = loginCodes.get(query.get("code"));
        if (pending != null) {
            pending.put("user", query.containsKey("user") ? query.get("user") : query.get("code"));
        }
        return ("<html><body><p id=\"state\">" + (pending == null ? "unknown code" : "signed in")
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A login with a platform's credential (/api/users/login/v2/<platform>): the kept user of that
     * identity, else a new one; with bind_user_id and bind_user_token, the identity is bound to that
     * user (1302 if the token is wrong). A login code whose page was not visited answers 4013.
     */
    private synchronized JSONObject platformLogin(String platform, Map<String, String> form) throws Exception {
        Integer type = PLATFORMS.get(platform);
        // a sign-in's credential names its platform user (IdToken), so one user finds one account
        String id = firstOf(form, "account", "code", "access_token", "id_token", "dmm_token", "dmm_games_id", "email");
        id = id == null ? null : IdToken.subject(id);
        if (platform.equals("login_code/get_info")) {
            JSONObject pending = loginCodes.get(form.get("login_code"));
            if (pending == null || !pending.has("user")) {
                return new JSONObject().put("code", 4013).put("msg", "login not finished");
            }
            type = Integer.valueOf(pending.getString("account_type"));
            id = pending.getString("user");
        }
        if (type == null || id == null) {
            return new JSONObject().put("code", 1000).put("msg", "unknown platform or credential");
        }
        String identity = type + ":" + id;
        // an e-mail address keeps the password of its first login
        if (form.containsKey("password") && !form.get("password").equals(passwords.computeIfAbsent(identity, k -> form.get("password")))) {
            return new JSONObject().put("code", 1000).put("msg", "wrong password");
        }
        JSONObject user;
        if (form.containsKey("bind_user_id")) {
            user = users.get(form.get("bind_user_id"));
            if (user == null || !user.getString("token").equals(form.get("bind_user_token"))) {
                return new JSONObject().put("code", 1302).put("msg", "token invalid");
            }
        } else {
            user = users.get(identities.get(identity));
            if (user == null) {
                String userId = String.valueOf(nextId++);
                user = new JSONObject().put("id", userId).put("account", platform.replace('/', '_') + userId)
                        .put("token", UUID.randomUUID().toString()).put("bound_account_types", new JSONArray())
                        .put("bound_account_ids", new JSONObject());
                users.put(userId, user);
            }
        }
        if (!user.getJSONObject("bound_account_ids").has(String.valueOf(type))) {
            user.getJSONArray("bound_account_types").put(type);
        }
        user.getJSONObject("bound_account_ids").put(String.valueOf(type), new JSONArray().put(id));
        identities.put(identity, user.getString("id"));
        return userAnswer(user);
    }

    /** Scan-login codes by uuid: their status (0 waiting, 2 confirmed) and the confirming account's data. */
    private final Map<String, JSONObject> qrCodes = new HashMap<>();

    /**
     * Scan login: create (a new waiting code), query (its status, held up to a second while it is the
     * asker's curr_status), scan?uuid= (the phone app that reads the code confirms it as a new kept user of its own)
     * and the game's login with the confirmed user_id and login_token.
     */
    private synchronized JSONObject qrCode(String name, Map<String, String> form) throws Exception {
        JSONObject code = qrCodes.get(form.get("uuid"));
        if (name.equals("create")) {
            String uuid = "qr" + nextId++;
            qrCodes.put(uuid, new JSONObject().put("status", 0));
            return new JSONObject().put("code", 0).put("qrcode", new JSONObject().put("uuid", uuid).put("status", 0));
        } else if (name.equals("qrcode")) {
            return tokenLogin(Map.of("user_id", form.get("user_id"), "token", form.get("login_token")));
        } else if (code == null) {
            return new JSONObject().put("code", 1000).put("msg", "unknown code");
        } else if (name.equals("scan")) {
            JSONObject user = guestLogin(Map.of("device_id", "scanner")).getJSONObject("user");
            code.put("status", 2).put("confirm_data", new JSONObject().put("login_channel", "netease_global")
                    .put("user_id", user.getString("id")).put("session", user.getString("token")).put("platform", "android"));
            notifyAll();
        } else if (String.valueOf(code.getInt("status")).equals(form.get("curr_status"))) {
            wait(1000);
        }
        return new JSONObject().put("code", 0).put("qrcode", code);
    }

    private static String firstOf(Map<String, String> form, String... keys) {
        for (String key : keys) {
            String value = form.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /** E-mail pages: the verification code last sent to each address, and tickets to the address they prove. */
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, String> emailTickets = new HashMap<>();

    /** The verification code the last mail to address carried (as the player reads it), or null. */
    public synchronized String sentCode(String address) {
        return sentCodes.get(address);
    }

    /** A code mail (nt_passport or security_email send_code): a new code for the address, or the logged-in user's security e-mail. */
    private synchronized JSONObject sendCode(Map<String, String> form) throws Exception {
        JSONObject user = userOf(form);
        String address = firstOf(form, "email");
        if (address == null && user != null) {
            address = firstOf(Map.of("email", user.optString("security_email")), "email");
        }
        if (address == null) {
            return new JSONObject().put("code", 1000).put("msg", "no address");
        }
        sentCodes.put(address, String.format("%06d", new Random().nextInt(1000000)));
        return new JSONObject().put("code", 0).put("msg", "code sent");
    }

    /**
     * A code check (email/verify): a ticket for the address, or 1000 for a wrong code. With op_type 1 and a password, the
     * address's e-mail account gets that password and, outside a bind, is made.
     */
    private synchronized JSONObject emailTicket(Map<String, String> form) throws Exception {
        String address = form.get("email");
        String sent = sentCodes.get(address);
        if (sent == null || !sent.equals(form.get("verify_code"))) {
            return new JSONObject().put("code", 1000).put("msg", "wrong verification code");
        }
        sentCodes.remove(address);
        if ("1".equals(form.get("op_type")) && form.containsKey("password")) {
            passwords.put(PLATFORMS.get("email/login") + ":" + address, form.get("password"));
            if (!"bind_user".equals(form.get("scene"))) {
                platformLogin("email/login", Map.of("email", address, "password", form.get("password")));
            }
        }
        String ticket = "et" + nextId++;
        emailTickets.put(ticket, address);
        return new JSONObject().put("code", 0).put("ticket", ticket);
    }

    /** A logged-in user's ticket for an address it gives (security_email/ticket, before the address's code), or 1302. */
    private synchronized JSONObject securityEmailTicket(Map<String, String> form) throws Exception {
        if (userOf(form) == null || firstOf(form, "email") == null) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        }
        String ticket = "et" + nextId++;
        emailTickets.put(ticket, form.get("email"));
        return new JSONObject().put("code", 0).put("ticket", ticket);
    }

    /** A new password for the e-mail account of the ticket's address (a ticket serves once), or 1000. */
    private synchronized JSONObject updatePassword(Map<String, String> form) throws Exception {
        String address = emailTickets.remove(form.get("ticket"));
        if (address == null) {
            return new JSONObject().put("code", 1000).put("msg", "ticket invalid");
        }
        passwords.put(PLATFORMS.get("email/login") + ":" + address, form.get("password"));
        return new JSONObject().put("code", 0).put("msg", "password updated");
    }

    /** A guest's migrate code (account and the MD5 of its token as passwd), or 1302. */
    private synchronized JSONObject guestMigrateCode(Map<String, String> form) throws Exception {
        JSONObject user = users.get(form.get("account"));
        if (user == null || !md5(user.getString("token")).equals(form.get("passwd"))) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        }
        return new JSONObject().put("code", 0).put("migrate_code", migrateCodeOf(user.getString("id")));
    }

    /** The e-mail login of a security e-mail bind: the address is bound to the user and kept as its security e-mail. */
    private synchronized JSONObject bindSecurityEmail(Map<String, String> form) throws Exception {
        JSONObject answer = platformLogin("email/login", form);
        if (answer.getInt("code") == 0) {
            users.get(answer.getJSONObject("user").getString("id")).put("security_email", form.get("email"));
            answer.getJSONObject("user").put("security_email", form.get("email"));
        }
        return answer;
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The bytes served for a file name: a stream seeded with the name, size bytes long. */
    public static byte[] fileContent(String name, int size) {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    /** The requests whose path starts with the prefix. */
    public synchronized List<Request> requests(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The last request whose path ends with the suffix, or null. */
    public synchronized Request last(String pathSuffix) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.endsWith(pathSuffix)) {
                return requests.get(i);
            }
        }
        return null;
    }

    /**
     * Waits up to timeoutMs for the first request whose path, with its query, starts with prefix and
     * that no await has returned yet (tests share the server); null if none.
     */
    public synchronized Request await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Request r : requests) {
                if (r.uri.startsWith(prefix) && !awaited.contains(r)) {
                    awaited.add(r);
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = read(ex);
            boolean isDown;
            boolean isGone;
            synchronized (this) {
                requests.add(r);
                isDown = down.contains(r.host);
                isGone = gone.contains(r.host);
                notifyAll();
            }
            if (isGone) {
                return;
            } else if (isDown) {
                // no body: the JDK would drain one on its keep-alive cleaner thread, which fails on Conscrypt's TLS sockets
                send(ex, 503, new byte[0], null);
            } else {
                route(ex, r);
            }
        } catch (Exception e) {
            send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Request r) throws Exception {
        String path = r.path;
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/hdserver") || path.equals("/core/hdserver")) {
            JSONArray ips = new JSONArray().put(httpsAddress());
            String config = new JSONObject().put("mainland", ips).put("oversea", ips).toString();
            send(ex, 200, (path.equals("/hdserver") ? config : Base64.getEncoder().encodeToString(
                    config.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (path.startsWith("/v2")) {
            send(ex, r, 200, httpDns(r.query.get("domain")));
        } else if (path.equals("/resolve")) {
            send(ex, r, 200, doh(r.query.get("name")));
        } else if (path.startsWith("/fallback/")) {
            send(ex, r, 200, fallbackList());
        } else if (path.endsWith("/sdk/get_sdk_config_info") && r.method.equals("POST")) {
            send(ex, r, 200, canary(r));
        } else if (path.equals("/config")) {
            send(ex, r, 200, clientLogConfig(r));
        } else if (path.startsWith("/client/sdk/clientlog")) {
            send(ex, r, 200, clientLog(r));
        } else if (path.startsWith("/drpf")) {
            send(ex, r, 200, new JSONObject().put("code", 0).put("count", new JSONArray(r.body).length()));
        } else if (path.startsWith("/crash")) {
            JSONArray entries = new JSONArray();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    entries.put(e.getName());
                }
            }
            send(ex, r, entries.length() > 0 ? 200 : 400, new JSONObject().put("type", r.query.get("type")).put("entries", entries));
        } else if (path.startsWith("/files/") && r.method.equals("GET")) {
            String size = r.query.get("size");
            send(ex, 200, fileContent(name, size == null ? 1024 : Integer.parseInt(size)), "application/octet-stream");
        } else if (path.startsWith("/web/")) {
            send(ex, 200, webFile(name, r.query), name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                    : name.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8");
        } else if (path.endsWith("/api/config")) {
            // a game without copywriting gets no update
            JSONObject texts = copywriting(r.query.get("app_id"));
            send(ex, r, 200, texts == null ? new JSONObject().put("code", 200) : new JSONObject().put("code", 200)
                    .put("data", new JSONObject().put("hash", sha256(texts.toString())).put("url", base + path.replace("/api/config",
                            "/api/copywriting?project=" + r.query.get("project") + "&app_id=" + r.query.get("app_id")))));
        } else if (path.endsWith("/api/copywriting")) {
            JSONObject texts = copywriting(r.query.get("app_id"));
            send(ex, r, 200, texts == null ? new JSONObject() : texts);
        } else if (holdsForVerify(r.path)) {
            send(ex, r, 200, askVerify(r, base));
        } else if (path.equals("/verify/page")) {
            send(ex, 200, verifyPage(r.query), "text/html; charset=utf-8");
        } else if (path.equals("/verify/pass")) {
            send(ex, r, 200, passVerify(r.query));
        } else if (path.equals("/user_center/spwd")) {
            send(ex, 200, spwdPage(r.query), "text/html; charset=utf-8");
        } else if (path.equals("/user_center/spwd/set")) {
            send(ex, r, 200, setSpwd(parseQuery(r.body)));
        } else if (path.equals("/user_center/age_info")) {
            send(ex, 200, ageInfoPage(r.query), "text/html; charset=utf-8");
        } else if (path.equals("/api/games/config")) {
            // guest, e-mail, QR-code and every third-party channel of the game, in this order (the client shows those whose
            // sign-in it can run); quick login of stored accounts and security e-mail on
            JSONObject types = new JSONObject();
            String[] keys = {"guest", "nt_email", "qrcode", "facebook", "google", "line", "vk", "wechat", "huawei", "dmm", "tiktok", "apple",
                    "discord", "epic", "xbox", "nintendo", "amazon", "psn", "kakao", "naver"};
            for (int i = 0; i < keys.length; i++) {
                types.put(keys[i], new JSONObject().put("enable", true).put("priority", i + 1));
                // a channel's settings given with setChannel (force_webview: its web login; api_type)
                JSONObject settings = channelSettings.getOrDefault(keys[i], new JSONObject());
                for (Iterator<String> set = settings.keys(); set.hasNext(); ) {
                    String setting = set.next();
                    types.getJSONObject(keys[i]).put(setting, settings.get(setting));
                }
            }
            // the migrate-code login runs as a web login (its code's page takes the migrate code)
            types.put("migrate_code", new JSONObject().put("enable", true).put("force_webview", true));
            send(ex, r, 200, new JSONObject().put("code", 0).put("version", 1).put("game_config", new JSONObject().put("account_type", types)
                    .put("quick_login", new JSONObject().put("enable", true)).put("security_email", new JSONObject().put("enable", true))
                    .put("qrcode_config", new JSONObject().put("login", new JSONObject().put("name", "Stand-in app").put("url", base))
                            .put("qrcode_server_list", new JSONObject().put("domains", new JSONArray().put(base))))));
        } else if (path.equals("/api/games/user_center/tab_config")) {
            JSONArray tabs = new JSONArray();
            for (String tab : new String[]{"home", "switch", "bind", "security_email"}) {
                tabs.put(new JSONObject().put("key", tab).put("text", tab).put("status", 1));
            }
            send(ex, r, 200, new JSONObject().put("code", 0).put("user_center", new JSONObject().put("tab", tabs)));
        } else if (path.equals("/api/devices")) {
            send(ex, r, 200, registerDevice());
        } else if (path.equals("/api/devices/info")) {
            send(ex, r, 200, deviceInfo(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/guest")) {
            send(ex, r, 200, deviceGuestLogin(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/v2/sdk_token")) {
            send(ex, r, 200, tokenLogin(parseQuery(r.body)));
        } else if (path.equals("/api/users/verify/gen_ticket_by_token")) {
            JSONObject user = userOf(parseQuery(r.body));
            send(ex, r, 200, user == null ? new JSONObject().put("code", 1302).put("msg", "token invalid") : new JSONObject().put("code", 0)
                    .put("user", Integer.parseInt(user.getString("id"))).put("ticket", sha256(user.getString("token") + "|ticket").substring(0, 32)));
        } else if (path.equals("/user_center/migrate_code/login")) {
            send(ex, 200, migrateCodePage(r.query), "text/html");
        } else if (path.equals("/login_code/page") && (r.query.containsKey("migrate_code") || isMigrateLoginCode(r.query.get("code")))) {
            send(ex, 200, migrateCodeSignIn(r.query), "text/html");
        } else if (path.equals("/api/users/login/v2/login_code/get_info") && "100".equals(parseQuery(r.body).get("account_type"))) {
            send(ex, r, 200, migrateLogin(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/v2/login_code/generate")) {
            send(ex, r, 200, loginCode(parseQuery(r.body), base));
        } else if (path.equals("/login_code/page")) {
            send(ex, 200, loginCodePage(r.query), "text/html");
        } else if (path.startsWith("/qrcode/") || path.equals("/api/users/login/v2/qrcode")) {
            send(ex, r, 200, qrCode(name, r.method.equals("GET") ? r.query : parseQuery(r.body)));
        } else if (path.endsWith("/send_code") && (path.contains("/nt_passport/") || path.contains("/security_email/"))) {
            send(ex, r, 200, sendCode(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/v2/email/verify")) {
            send(ex, r, 200, emailTicket(parseQuery(r.body)));
        } else if (path.equals("/api/users/security_email/ticket")) {
            send(ex, r, 200, securityEmailTicket(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/v2/email/update_password")) {
            send(ex, r, 200, updatePassword(parseQuery(r.body)));
        } else if (path.equals("/api/users/migrate/v2/guest_generate_code")) {
            send(ex, r, 200, guestMigrateCode(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/v2/email/login") && "bind_user".equals(parseQuery(r.body).get("scene"))) {
            send(ex, r, 200, bindSecurityEmail(parseQuery(r.body)));
        } else if (path.equals("/api/users/login/v2/pn/migrate_account")) {
            send(ex, r, 200, migratePnGuest(parseQuery(r.body)));
        } else if (path.startsWith("/api/users/login/v2/")) {
            send(ex, r, 200, platformLogin(path.substring("/api/users/login/v2/".length()), parseQuery(r.body)));
        } else if (path.equals("/api/games/user/info")) {
            send(ex, r, 200, userInfo(r.method.equals("GET") ? r.query : parseQuery(r.body)));
        } else if (path.equals("/api/users/roles")) {
            send(ex, r, 200, uploadRole(parseQuery(r.body)));
        } else if (path.equals("/api/users/unbind")) {
            send(ex, r, 200, unbind(parseQuery(r.body)));
        } else if (path.equals("/api/users/info/email")) {
            send(ex, r, 200, infoEmail(parseQuery(r.body)));
        } else if (path.equals("/api/orders/universal/create")) {
            send(ex, r, 200, createOrder(parseQuery(r.body), base));
        } else if (path.startsWith("/pay/")) {
            send(ex, 200, payPage(name), "text/html");
        } else if (path.startsWith("/api/kid_protect/")) {
            send(ex, r, 200, kidProtect(name, r.method.equals("GET") ? r.query : parseQuery(r.body)));
        } else if (r.host.startsWith("graph.") && path.equals("/") && r.method.equals("POST")) {
            send(ex, 200, graphBatch(r).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (path.matches("/v[0-9.]+/[^/]+/activities")) {
            synchronized (this) {
                // Any method and any query get the app's one link, where the real Graph API
                // answers per device and event.
                send(ex, r, 200, appLinks.getOrDefault(path.split("/")[2], new JSONObject()));
            }
        } else if (name.startsWith("initbox_android_")) {
            send(ex, r, 200, initBox(r));
        } else {
            JSONObject billing = billing(name, r);
            send(ex, r, 200, billing != null ? billing : new JSONObject().put("method", r.method).put("host", r.host)
                    .put("path", path).put("query", new JSONObject(r.query)).put("body", r.body));
        }
    }

    /**
     * Facebook's Graph API batch (batch=[{method, relative_url}, ...], its body gzipped), each request answered in turn:
     * the token refresh (oauth/access_token) gives the request's access token a new expiry of 60 days; me/permissions a
     * Graph error (the stand-in keeps no grants, so the library keeps the token's own); any other request its echo.
     */
    private static JSONArray graphBatch(Request r) throws Exception {
        byte[] body = "gzip".equals(r.headers.get("content-encoding")) ? new GZIPInputStream(new ByteArrayInputStream(r.bytes)).readAllBytes() : r.bytes;
        JSONArray batch = new JSONArray(parseQuery(new String(body, StandardCharsets.UTF_8)).get("batch"));
        JSONArray answers = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            String[] url = batch.getJSONObject(i).getString("relative_url").split("\\?", 2);
            Map<String, String> query = parseQuery(url.length > 1 ? url[1] : null);
            JSONObject answer;
            if (url[0].endsWith("/oauth/access_token")) {
                long expires = System.currentTimeMillis() / 1000 + 60L * 24 * 3600;
                // The request's token comes back unchanged, with an expiry that is always 60 days
                // from now; the real Graph API first checks the token it is asked to refresh.
                answer = new JSONObject().put("access_token", query.get("access_token")).put("expires_at", expires)
                        .put("data_access_expiration_time", expires);
            } else if (url[0].endsWith("/me/permissions")) {
                // The real Graph API lists the token's granted and declined permissions here; this
                // always answers error code 100.
                answer = new JSONObject().put("error", new JSONObject().put("code", 100).put("type", "GraphMethodException")
                        .put("message", "no permission record for this token"));
            } else {
                answer = new JSONObject().put("method", batch.getJSONObject(i).optString("method")).put("host", r.host)
                        .put("path", url[0]).put("query", new JSONObject(query));
            }
            // Each item carries only code and body, without the headers array that each item of a
            // real Graph batch response has.
            answers.put(new JSONObject().put("code", answer.has("error") ? 400 : 200).put("body", answer.toString()));
        }
        return answers;
    }

    /**
     * A web page's files: "W x H.png" an image of that size, "Npages.pdf" a PDF of N pages, "name.mp4" a video's bytes,
     * any other name a page that greets its name and reports its load through the app's JS bridge.
     */
    private static byte[] webFile(String name, Map<String, String> query) throws Exception {
        if (name.endsWith(".png")) {
            String[] wh = name.substring(0, name.length() - 4).split("x");
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        if (name.endsWith(".mp4")) {
            return fileContent(name, 4096);
        }
        if (name.endsWith(".pdf")) {
            int pages = Integer.parseInt(name.replaceAll("^(\\d+).*", "$1"));
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
            for (int i = 0; i < pages; i++) {
                pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
            }
            return pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        return ("<html><body><h1>" + name + "</h1><script>AndroidJSBridge.postMsgToNative(JSON.stringify({methodId:"
                + "'ngwebview_notify_native',identifier:'load',reqData:{page:'" + name + "'}}));</script></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private synchronized JSONObject httpDns(String domain) throws Exception {
        String ip = domain == null ? null : records.get(domain);
        JSONObject answer = new JSONObject().put("domain", domain).put("ttl", 60);
        if (ip == null) {
            return answer.put("status", 404).put("addrs", new JSONArray());
        }
        return answer.put("addrs", new JSONArray().put(ip));
    }

    private synchronized JSONObject doh(String name) throws Exception {
        String ip = name == null ? null : records.get(name);
        if (ip == null) {
            return new JSONObject().put("Status", 3);
        }
        // Whatever type the query asks for, the answer is one A record (type 1) with a TTL of 60
        // and only the Status and Answer fields, where a JSON DoH resolver answers the type asked
        // for and adds Question and flag fields.
        JSONObject a = new JSONObject().put("name", name + ".").put("type", 1).put("TTL", 60).put("data", ip);
        return new JSONObject().put("Status", 0).put("Answer", new JSONArray().put(a));
    }

    private synchronized JSONObject fallbackList() throws Exception {
        JSONObject list = new JSONObject();
        for (Map.Entry<String, String> f : fallbacks.entrySet()) {
            list.put(f.getKey(), new JSONObject().put("fallback_domain", new JSONArray().put(f.getValue())));
        }
        return list;
    }

    /**
     * The body {"udid", "platform", "app_channel", "packagename", "sdk_set": {sdk: {"sdk_version",
     * "function": [feature, ...]}}} with the seed d_s in the query; the answer {"code": 200,
     * "subcode": 1, "status": "ok", "result_set": {sdk: {feature: {"is_selected_for_gray_release",
     * "overlay": false, "extra"}}}}.
     */
    private synchronized JSONObject canary(Request r) throws Exception {
        try {
            int seed = Integer.parseInt(r.query.get("d_s"));
            JSONObject sdkSet = new JSONObject(r.body).getJSONObject("sdk_set");
            JSONObject resultSet = new JSONObject();
            for (Iterator<String> sdks = sdkSet.keys(); sdks.hasNext(); ) {
                String sdk = sdks.next();
                JSONArray functions = sdkSet.getJSONObject(sdk).optJSONArray("function");
                JSONObject features = new JSONObject();
                for (int i = 0; functions != null && i < functions.length(); i++) {
                    String feature = functions.getString(i);
                    Integer percent = rollout.get(sdk + "/" + feature);
                    JSONObject config = new JSONObject()
                            .put("is_selected_for_gray_release", percent != null && seed < percent)
                            .put("overlay", false);
                    if (extras.get(sdk + "/" + feature) != null) {
                        config.put("extra", extras.get(sdk + "/" + feature));
                    }
                    features.put(feature, config);
                }
                resultSet.put(sdk, features);
            }
            return new JSONObject().put("code", 200).put("subcode", 1).put("status", "ok").put("result_set", resultSet);
        } catch (Exception e) {
            return new JSONObject().put("code", 400).put("subcode", 0).put("status", String.valueOf(e.getMessage()));
        }
    }

    /** Enabled, uploading every second, with a base transaction id made from app_key and device_id. */
    private static JSONObject clientLogConfig(Request r) throws Exception {
        String base = sha256(r.query.get("app_key") + "|" + r.query.get("device_id")).substring(0, 12);
        JSONObject config = new JSONObject()
                .put("enabled", true).put("upload_interval", 1).put("upload_only_wifi", false)
                .put("upload_batch", 50).put("max_cache_items", 1000).put("max_items_one_round", 100)
                .put("expire_time", 86400).put("compress", false).put("exclude_keys", new JSONArray())
                .put("base_transaction_id", base).put("timestamp", System.currentTimeMillis() / 1000);
        JSONObject drpf = new JSONObject()
                .put("enabled", true).put("upload_interval", 1).put("upload_batch", 50).put("max_cache_items", 1000)
                .put("max_items_one_round", 100).put("expire_time", 86400).put("compress", false);
        return new JSONObject().put("code", 0).put("config", config).put("drpf_config", drpf);
    }

    /** Takes logs whose signature matches the body; the answer counts them. */
    private JSONObject clientLog(Request r) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        synchronized (this) {
            mac.init(new SecretKeySpec(logKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        }
        if (!hex(mac.doFinal(r.bytes)).equals(r.headers.get("gas3-clientlog-signature"))) {
            return new JSONObject().put("code", 403).put("status", "bad signature");
        }
        JSONArray batch = new JSONObject(r.body).optJSONArray("data");
        return new JSONObject().put("code", 200).put("status", "ok").put("count", batch == null ? 1 : batch.length());
    }

    private synchronized JSONObject copywriting(String appId) {
        return copywriting.get(appId);
    }

    private synchronized JSONObject initBox(Request r) throws Exception {
        String version = sha256(patterns.toString() + replacement).substring(0, 8);
        JSONObject box = new JSONObject().put("version", version)
                .put("settings", new JSONObject().put("un", true).put("rstr", replacement));
        // a client that already has this version gets the settings only
        if (!version.equals(parseQuery(r.body).get("version"))) {
            box.put("patterns", patterns);
        }
        return box;
    }

    /** The billing assistant's answers, or null for a name that is none of its methods. */
    private synchronized JSONObject billing(String name, Request r) throws Exception {
        Map<String, String> query = r.query;
        switch (name) {
            case "query_preference_hostid":
                // the account's preferred server: one of 1..100, fixed per account
                return new JSONObject().put("code", 200).put("gameid", query.get("gameid"))
                        .put("hostid", Math.floorMod(query.get("aid").hashCode(), 100) + 1);
            case "get_sdk_aas_config":
                return new JSONObject().put("code", 200).put("subcode", 1).put("status", "ok")
                        .put("config", new JSONObject().put("aas", new JSONObject().put("pay_rules_detail",
                                "Purchases in " + query.get("gameid") + " on " + query.get("app_channel")
                                        + " are limited per month.")));
            case "query_limited_product": {
                // unpaid: nothing bought yet, each limited product is still open
                JSONObject req = new JSONObject(r.body);
                JSONArray asked = req.optJSONArray("product_list");
                JSONArray products = new JSONArray();
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    products.put(new JSONObject().put("product_id", asked.get(i)).put("paid_count", 0).put("limited", false));
                }
                return new JSONObject().put("code", 200).put("roleid", req.optString("roleid")).put("products", products);
            }
            case "create_order": {
                // a JF order of a logged-in account: a serial number, kept unpaid
                JSONObject req = new JSONObject(r.body);
                if (req.optString("aid").isEmpty()) {
                    return new JSONObject().put("code", 401).put("msg", "not logged in");
                }
                String sn = "jf" + nextId++;
                orders.put(sn, req.put("paid", false));
                return new JSONObject().put("code", 200).put("sn", sn);
            }
            case "create_ticket":
                return new JSONObject().put("code", 200).put("ticket",
                        sha256(query.get("aid") + "|" + query.get("sessionid") + "|" + query.get("deviceid")).substring(0, 32));
            case "get_role":
            case "query_max_grade_role": {
                // the account's roles on the asked server, or its one role of the highest grade
                JSONObject req = new JSONObject(r.body);
                JSONArray found = new JSONArray();
                JSONObject best = null;
                for (JSONObject role : roles.getOrDefault(req.optString("aid"), new ArrayList<>())) {
                    if (name.equals("get_role") && role.optInt("hostid") == req.optInt("hostid")) {
                        found.put(role);
                    } else if (name.equals("query_max_grade_role") && (best == null || role.optInt("grade") > best.optInt("grade"))) {
                        best = role;
                    }
                }
                return new JSONObject().put("code", 200).put("aid", req.opt("aid")).put("roles", best == null ? found : found.put(best));
            }
            default:
                return null;
        }
    }

    /** Kid protection (the age pages): the regions offered, iso code, name and age limit. */
    private static final String[][] AGE_REGIONS = {{"JP", "Japan", "17"}, {"US", "United States", "12"}};

    /**
     * Kid protection, for the logged-in user (else 1302): configs, the birthday page (birth_mode 1) with the regions
     * (country_codes) and their age limits (minor_mapping; a birthday at or under it is refused, ban_minor_update) and the
     * user's kept birthday (ddMMyyyy) as the default; pre_register, status 1 once the user has a birthday;
     * update_birthday, the birthday and region kept and the user's minor status answered (1 under 18, else 0), or 4008
     * when a birthday is kept already.
     */
    private synchronized JSONObject kidProtect(String name, Map<String, String> form) throws Exception {
        JSONObject user = userOf(form);
        if (user == null) {
            return new JSONObject().put("code", 1302).put("msg", "token invalid");
        } else if (name.equals("configs")) {
            JSONArray codes = new JSONArray();
            JSONObject limits = new JSONObject();
            for (String[] region : AGE_REGIONS) {
                codes.put(new JSONArray().put(region[0]).put(region[1]));
                limits.put(region[0], Integer.parseInt(region[2]));
            }
            return new JSONObject().put("code", 0).put("country_codes", codes).put("minor_mapping", limits).put("ban_minor_update", 1)
                    .put("config", new JSONObject().put("birth_mode", 1).put("default_birthday", user.optString("birthday"))
                            .put("privacy_guide_text_v2", "Your birthday is kept for the age rules of your region."));
        } else if (name.equals("pre_register")) {
            return new JSONObject().put("code", 0).put("status", user.has("birthday") ? 1 : 0);
        } else if (name.equals("update_birthday")) {
            if (user.has("birthday")) {
                return new JSONObject().put("code", 4008).put("msg", "birthday registered already");
            }
            String birthday = form.get("birthday");
            int age = java.time.Period.between(java.time.LocalDate.of(Integer.parseInt(birthday.substring(4)),
                    Integer.parseInt(birthday.substring(2, 4)), Integer.parseInt(birthday.substring(0, 2))), java.time.LocalDate.now()).getYears();
            user.put("birthday", birthday).put("iso_code", form.get("iso_code")).put("minor_status", age < 18 ? 1 : 0);
            return new JSONObject().put("code", 0).put("user", new JSONObject().put("id", user.getString("id"))
                    .put("minor_status", user.getInt("minor_status")).put("iso_code", user.getString("iso_code")));
        }
        return new JSONObject().put("code", 1000).put("msg", "unknown kid_protect path");
    }

    // The age page at a login (the minor-status tests).

    private boolean askAge;

    /** A test's own call: the next new guest has no birthday yet and its logins answer minor status 300 (the age page) until update_birthday keeps one. */
    public synchronized void askAge() {
        askAge = true;
    }

    /** Security verify: account paths whose next request needs verification (requireVerify), and held requests by ticket. */
    private final Set<String> verifyPaths = new HashSet<>();
    private final Map<String, Request> heldForVerify = new HashMap<>();

    /** A test's own call: the next request to this account path answers 4000 with a verify page, and runs once verified. */
    public synchronized void requireVerify(String path) {
        verifyPaths.add(path);
    }

    private synchronized boolean holdsForVerify(String path) {
        return verifyPaths.contains(path);
    }

    /** Holds the request under a new ticket: 4000 (security check required) with the ticket's verify page. */
    private synchronized JSONObject askVerify(Request r, String base) throws Exception {
        verifyPaths.remove(r.path);
        String ticket = "v" + nextId++;
        heldForVerify.put(ticket, r);
        return new JSONObject().put("code", 4000).put("msg", "security check required").put("verify_url", base + "/verify/page?ticket=" + ticket);
    }

    /** The verify page: its script passes the check at /verify/pass and hands the answer to the app's bridge (onVerify). */
    private static byte[] verifyPage(Map<String, String> query) {
        return ("<html><body><p id=\"state\">security check</p><script>fetch('/verify/pass?ticket=" + query.get("ticket")
                + "').then(r => r.text()).then(t => alert(JSON.stringify({method: 'onVerify', data: t})));</script></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A passed check: the held request runs now and this is its answer; an unknown or used ticket gets 1000. */
    private synchronized JSONObject passVerify(Map<String, String> query) throws Exception {
        Request held = heldForVerify.remove(query.get("ticket"));
        if (held == null) {
            return new JSONObject().put("code", 1000).put("msg", "unknown ticket");
        }
        Map<String, String> form = parseQuery(held.body);
        if (held.path.equals("/api/users/login/guest")) {
            return deviceGuestLogin(form);
        } else if (held.path.equals("/api/users/login/v2/sdk_token")) {
            return tokenLogin(form);
        }
        return platformLogin(held.path.substring("/api/users/login/v2/".length()), form);
    }

    /** The second-password page: its script posts the typed password with the query's user to /user_center/spwd/set and hands the answer to the app's bridge (onSetSpwd). */
    private static byte[] spwdPage(Map<String, String> query) {
        return ("<html><body><input id=\"spwd\" type=\"password\"/><button onclick=\"fetch('/user_center/spwd/set', {method: 'POST', body: "
                + "'user_id=" + query.get("user_id") + "&token=" + query.get("token") + "&spwd=' + encodeURIComponent(spwd.value)})"
                + ".then(r => r.text()).then(t => alert(JSON.stringify({method: 'onSetSpwd', data: t})))\">OK</button></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The age page of updateUserProfile: its script posts the typed birthday (ddMMyyyy) and region with the query's user to
     * /api/kid_protect/update_birthday and hands the answer to the app's bridge (onSetSpwd) as the UpdateAgeInfo result.
     */
    private static byte[] ageInfoPage(Map<String, String> query) {
        return ("<html><body><input id=\"birthday\"/><input id=\"region\"/><button onclick=\"fetch('/api/kid_protect/update_birthday', "
                + "{method: 'POST', body: 'user_id=" + query.get("user_id") + "&token=" + query.get("token") + "&birthday=' + birthday.value"
                + " + '&iso_code=' + region.value}).then(r => r.json()).then(a => alert(JSON.stringify({method: 'onSetSpwd', "
                + "data: JSON.stringify({methodId: 'UpdateAgeInfo', code: a.code})})))\">OK</button></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A logged-in user's second password, kept (as its hash); the answer is the game's setSpwd result, false for a wrong token. */
    private synchronized JSONObject setSpwd(Map<String, String> form) throws Exception {
        JSONObject user = userOf(form);
        if (user != null && !form.getOrDefault("spwd", "").isEmpty()) {
            user.put("spwd", sha256(form.get("spwd")));
        }
        return new JSONObject().put("methodId", "setSpwd").put("result", user != null && user.has("spwd"));
    }

    /** E-mails sent with /api/users/info/email (the feedback page's text): the sending device's id to what it sent last. */
    private final Map<String, String> infoEmails = new HashMap<>();

    /** /api/users/info/email: the form's email kept for its registered device (device_id), or 1303 for an unknown device. */
    private synchronized JSONObject infoEmail(Map<String, String> form) throws Exception {
        if (!devices.containsKey(form.get("device_id"))) {
            return new JSONObject().put("code", 1303).put("msg", "device unknown");
        }
        infoEmails.put(form.get("device_id"), form.get("email"));
        return new JSONObject().put("code", 0);
    }

    /** The e-mail a device last sent with /api/users/info/email, or null. */
    public synchronized String infoEmail(String deviceId) {
        return infoEmails.get(deviceId);
    }

    // Ended logins and migrate codes (the session tests).

    /** Migrate codes: the code to the id of the user it logs in. */
    private final Map<String, String> migrateCodes = new HashMap<>();

    /** A test's own call: the server ends the user's login (as an expiry does): its token is refused (1302) from now on. */
    public synchronized void endLogin(String userId) throws Exception {
        users.get(userId).put("token", UUID.randomUUID().toString());
    }

    /** The user centre's migrate-code page of the user the address names (user_id and token): its migrate code, made once and kept. */
    private synchronized byte[] migrateCodePage(Map<String, String> query) throws Exception {
        JSONObject user = userOf(query);
        String code = user == null ? null : migrateCodeOf(user.getString("id"));
        return ("<html><body><p id=\"migrate_code\">" + (code == null ? "no account" : code) + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The user's migrate code, made once and kept. */
    private String migrateCodeOf(String userId) {
        for (Map.Entry<String, String> kept : migrateCodes.entrySet()) {
            if (kept.getValue().equals(userId)) {
                return kept.getKey();
            }
        }
        String code = "MC" + nextId++;
        migrateCodes.put(code, userId);
        return code;
    }

    /** The device's last guest: the newest user whose guest identity is the device, or null. */
    private JSONObject lastGuestOf(String device) throws Exception {
        JSONObject last = null;
        for (JSONObject user : users.values()) {
            JSONArray guest = user.getJSONObject("bound_account_ids").optJSONArray("1");
            if (guest != null && guest.toString().contains(JSONObject.quote(device))
                    && (last == null || Long.parseLong(user.getString("id")) > Long.parseLong(last.getString("id")))) {
                last = user;
            }
        }
        return last;
    }

    /** Whether the login code is a migrate-code login's (account type 100). */
    private synchronized boolean isMigrateLoginCode(String code) {
        JSONObject pending = loginCodes.get(code);
        return pending != null && "100".equals(pending.optString("account_type"));
    }

    /**
     * The migrate-code login's page (a login code's page, with the migrate code typed in): only a known code signs it in
     * as its user; before a code is typed, or with a wrong one, the login stays unfinished.
     */
    private synchronized byte[] migrateCodeSignIn(Map<String, String> query) throws Exception {
        JSONObject pending = loginCodes.get(query.get("code"));
        String userId = migrateCodes.get(query.get("migrate_code"));
        if (pending != null && userId != null) {
            pending.put("user", userId);
        }
        return ("<html><body><p id=\"state\">" + (pending == null || userId == null ? "unknown code" : "signed in")
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The migrate-code login (login_code/get_info of account type 100): the user its page signed in, else 4013. */
    private synchronized JSONObject migrateLogin(Map<String, String> form) throws Exception {
        JSONObject pending = loginCodes.get(form.get("login_code"));
        if (pending == null || !pending.has("user")) {
            return new JSONObject().put("code", 4013).put("msg", "login not finished");
        }
        return userAnswer(users.get(pending.getString("user")));
    }

    /**
     * A guest kept on the device moves into a PN account: the device's last guest (else a new one) gets the PN
     * identity (type 30) of the device, and logs in.
     */
    private synchronized JSONObject migratePnGuest(Map<String, String> form) throws Exception {
        String device = form.get("device_id");
        JSONObject user = lastGuestOf(device);
        if (user == null) {
            user = users.get(guestLogin(form).getJSONObject("user").getString("id"));
        }
        if (!user.getJSONObject("bound_account_ids").has("30")) {
            user.getJSONArray("bound_account_types").put(30);
        }
        user.getJSONObject("bound_account_ids").put("30", new JSONArray().put(device));
        identities.put("30:" + device, user.getString("id"));
        return userAnswer(user);
    }

    private static Request read(HttpExchange ex) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(headers.get("x-content-encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        String host = headers.get("host") == null ? "" : headers.get("host").replaceFirst(":\\d+$", "");
        String rawQuery = ex.getRequestURI().getRawQuery();
        return new Request(ex.getRequestMethod(), host, ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery),
                ex.getRequestURI().getPath(), parseQuery(rawQuery), headers, body);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static void send(HttpExchange ex, Request r, int status, JSONObject answer) throws IOException {
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        // Only a header that is exactly gzip, in any case, gets a packed answer; a list such as
        // "gzip, deflate", which HTTP servers accept, gets the answer plain.
        if ("gzip".equalsIgnoreCase(r.headers.get("accept-encoding"))) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                out.write(data);
            }
            data = packed.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, status, data, "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    private static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
