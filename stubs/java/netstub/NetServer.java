// Stand-in for the servers behind CommonNet, HTTP-DNS and the fallback lists: a loopback HTTP and HTTPS server whose answers are computed from each request.
package netstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One handler behind an HTTP and an HTTPS port on 127.0.0.1:
 * <ul>
 * <li>/hdserver: the anycast config, naming this server's HTTPS address for both regions;</li>
 * <li>/v2/?domain=: an HTTP-DNS answer from the records given with addRecord;</li>
 * <li>/resolve?name=: the same records as a DNS-over-HTTPS (JSON) answer;</li>
 * <li>/fallback/&lt;game&gt;.list: the fallback domain of every host given with addFallback;</li>
 * <li>any other path: an echo of the request (method, host, path, query, body).</li>
 * </ul>
 * A request whose Host is marked down answers 503. setProperties points the code's settings at
 * this server; trustInThisProcess lets this JVM, which stands for the device, accept its key.
 */
public final class NetServer {

    /** One request as it reached the server. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String host, String path, Map<String, String> query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final String PASS = "standin";
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> records = new HashMap<>();
    private final Map<String, String> fallbacks = new HashMap<>();
    private final Set<String> down = new HashSet<>();
    private HttpServer http;
    private HttpsServer https;
    private File keyStore;
    private File trustStore;

    public synchronized NetServer start() throws Exception {
        HttpHandler handler = this::handle;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", handler);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
        https.createContext("/", handler);
        https.start();
        return this;
    }

    public synchronized void stop() {
        http.stop(0);
        https.stop(0);
        keyStore.delete();
        trustStore.delete();
    }

    /** http://127.0.0.1:port */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** 127.0.0.1:port of the HTTPS side, as the anycast config names it. */
    public String httpsAddress() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** The system properties of the httpdns library's anycast config, anycast IPs and DoH resolver, set to this server. */
    public void setProperties() {
        System.setProperty("ntunisdk.httpdns.config_url", "https://" + httpsAddress() + "/hdserver");
        System.setProperty("ntunisdk.httpdns.mainland_ip", httpsAddress());
        System.setProperty("ntunisdk.httpdns.oversea_ip", httpsAddress());
        System.setProperty("ntunisdk.httpdns.doh_url", "https://" + httpsAddress() + "/resolve");
    }

    /**
     * Trusts this server's key in the default TLS context and checks host names as Android's
     * HttpsURLConnection does (its platform verifier).
     */
    public void trustInThisProcess(HostnameVerifier platformVerifier) {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(platformVerifier);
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

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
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

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            boolean isDown;
            synchronized (this) {
                requests.add(new Request(ex.getRequestMethod(), host, path, query, body));
                isDown = down.contains(host);
            }
            if (isDown) {
                send(ex, 503, new JSONObject().put("error", host + " is down"));
            } else if (path.equals("/hdserver")) {
                JSONArray ips = new JSONArray().put(httpsAddress());
                send(ex, 200, new JSONObject().put("mainland", ips).put("oversea", ips));
            } else if (path.startsWith("/v2")) {
                send(ex, 200, httpDns(query.get("domain")));
            } else if (path.equals("/resolve")) {
                send(ex, 200, doh(query.get("name")));
            } else if (path.startsWith("/fallback/")) {
                send(ex, 200, fallbackList());
            } else {
                send(ex, 200, new JSONObject().put("method", ex.getRequestMethod()).put("host", host)
                        .put("path", path).put("query", new JSONObject(query)).put("body", body));
            }
        } catch (Exception e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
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

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A key made for this run, named for 127.0.0.1 and the HTTP-DNS service names that the code sends as SNI. */
    private SSLContext makeSslContext() throws Exception {
        keyStore = File.createTempFile("netstub", ".p12");
        keyStore.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:httpdns.mainland.example,dns:httpdns.overseas.example",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", ks.getCertificate("standin"));
        trustStore = File.createTempFile("netstub-trust", ".p12");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(trustStore)) {
            trusted.store(out, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
