// Stand-in for the billing-assistant, order-guide and text-review servers: a loopback HTTP(S) server whose answers are computed from each request; billing answers unpaid.
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One instance serves every path below on 127.0.0.1; start(true) serves HTTPS with a key made for
 * this run (the text-review init box is an https URL), and trustInThisProcess lets this JVM's
 * HttpsURLConnection accept it.
 * <ul>
 * <li>billing assistant: query_preference_hostid, get_sdk_aas_config, query_limited_product,
 * create_ticket, get_role, query_max_grade_role</li>
 * <li>order guide: /api/config (hash and address of the copywriting) and /api/copywriting</li>
 * <li>text review: /initbox_android_&lt;channel&gt;[test].html (settings and patterns)</li>
 * </ul>
 */
public final class ServicesServer {

    /** One request as it reached the server. */
    public static final class Request {
        public final String method;
        /** The path with its raw query, as the client wrote it. */
        public final String uri;
        public final String path;
        public final Map<String, String> query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String uri, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final char[] PASS = "standin".toCharArray();

    private final List<Request> requests = new ArrayList<>();
    private volatile JSONObject copywriting = new JSONObject();
    private volatile JSONObject patterns = new JSONObject();
    private volatile String replacement = "***";
    private HttpServer server;
    private SSLContext ssl;
    private TrustManagerFactory trust;

    public synchronized ServicesServer start(boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            KeyStore ks = makeKeyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(ks);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "127.0.0.1:port", for settings that take a host. */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return (ssl != null ? "https://" : "http://") + hostPort();
    }

    /**
     * Makes HttpsURLConnection in this JVM trust this server's key, besides what the process
     * trusts already (the store that javax.net.ssl.trustStore names when a certificate is checked,
     * else the JDK's), so other stand-ins of the same run keep working.
     */
    public void trustInThisProcess() throws Exception {
        final X509TrustManager own = (X509TrustManager) trust.getTrustManagers()[0];
        X509TrustManager either = new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    own.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    processTrust().checkServerTrusted(chain, authType);
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                own.checkClientTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return own.getAcceptedIssuers();
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{either}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static X509TrustManager processTrust() throws CertificateException {
        try {
            KeyStore ks = null;
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path != null) {
                ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
                String pass = System.getProperty("javax.net.ssl.trustStorePassword");
                try (FileInputStream in = new FileInputStream(path)) {
                    ks.load(in, pass == null ? null : pass.toCharArray());
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }

    /** The order guide's copywriting: language code to key to text. */
    public void setCopywriting(JSONObject copywriting) {
        this.copywriting = copywriting;
    }

    /** The review patterns the init box hands out (key to regular expression) and the mask text. */
    public void setPatterns(JSONObject patterns, String replacement) {
        this.patterns = patterns;
        this.replacement = replacement;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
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

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(java.util.Locale.ROOT), h.getValue().get(0));
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath()
                        + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()), path, query, headers, body));
            }
            JSONObject answer = answer(path, query, body);
            if (answer == null) {
                send(ex, 404, "{\"code\":404}", false);
            } else {
                send(ex, 200, answer.toString(), "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Accept-Encoding")));
            }
        } catch (Exception e) {
            send(ex, 500, "{\"code\":500}", false);
        }
    }

    private JSONObject answer(String path, Map<String, String> query, String body) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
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
                JSONObject req = new JSONObject(body);
                JSONArray asked = req.optJSONArray("product_list");
                JSONArray products = new JSONArray();
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    products.put(new JSONObject().put("product_id", asked.get(i)).put("paid_count", 0).put("limited", false));
                }
                return new JSONObject().put("code", 200).put("roleid", req.optString("roleid")).put("products", products);
            }
            case "create_ticket":
                return new JSONObject().put("code", 200).put("ticket",
                        sha256(query.get("aid") + "|" + query.get("sessionid") + "|" + query.get("deviceid")).substring(0, 32));
            case "get_role":
            case "query_max_grade_role": {
                // the stand-in keeps no game roles: every account has none
                JSONObject req = new JSONObject(body);
                return new JSONObject().put("code", 200).put("aid", req.opt("aid")).put("roles", new JSONArray());
            }
            case "config":
                return new JSONObject().put("code", 200).put("data", new JSONObject()
                        .put("hash", sha256(copywriting.toString()))
                        .put("url", baseUrl() + "/api/copywriting?project=" + query.get("project")));
            case "copywriting":
                return copywriting;
            default:
                if (name.startsWith("initbox_android_")) {
                    Map<String, String> form = parseForm(body);
                    String version = sha256(patterns.toString() + replacement).substring(0, 8);
                    JSONObject box = new JSONObject().put("version", version)
                            .put("settings", new JSONObject().put("un", true).put("rstr", replacement));
                    // a client that already has this version gets the settings only
                    if (!version.equals(form.get("version"))) {
                        box.put("patterns", patterns);
                    }
                    return box;
                }
                return null;
        }
    }

    private static void send(HttpExchange ex, int status, String text, boolean gzip) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                out.write(data);
            }
            data = packed.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A key pair for 127.0.0.1 made by the JDK's keytool for this run only. */
    private static KeyStore makeKeyStore() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("services-stub").toFile();
        File store = new File(dir, "key.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS),
                "-keypass", new String(PASS)).redirectErrorStream(true).start();
        readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, PASS);
        }
        store.delete();
        dir.delete();
        return ks;
    }
}
