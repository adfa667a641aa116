// Stand-in for the canary (gray release) config service: a loopback HTTPS server that answers get_sdk_config_info from the request and its rollout table.
package canarystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /{gameId}/sdk/get_sdk_config_info?fingerprint=..&d_s=..&platform=..&app_channel=..&packagename=..
 * with the body {"udid", "platform", "app_channel", "packagename", "sdk_set": {sdk: {"sdk_version",
 * "function": [feature, ...]}}}. For every feature the device is selected for the gray release when
 * its seed d_s is below the feature's rollout percentage; the answer is
 * {"code": 200, "subcode": 1, "status": "ok", "result_set": {sdk: {feature: {"is_selected_for_gray_release",
 * "overlay": false, "extra"}}}}. A request without sdk_set or d_s gets code 400.
 * The certificate is made at start with the JDK's keytool for 127.0.0.1; start() makes
 * HttpsURLConnection trust it.
 */
public final class CanaryServer {

    private static final String PASSWORD = "canarystub";

    private final HttpsServer server;
    private final Map<String, Integer> rollout = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private CanaryServer(HttpsServer server) {
        this.server = server;
    }

    public static CanaryServer start() throws Exception {
        File dir = Files.createTempDirectory("canarystub").toFile();
        File keystore = new File(dir, "canary.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "canary", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CanaryServer canary = new CanaryServer(https);
        https.createContext("/", canary::handle);
        https.start();
        return canary;
    }

    /** host:port, the value for the "host" key of the UNISDK_CANARY_CONTROL override file. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The console's setting: devices with a seed below percent get the feature, with extra. */
    public synchronized void setRollout(String sdk, String feature, int percent, String extra) {
        rollout.put(sdk + "/" + feature, percent);
        extras.put(sdk + "/" + feature, extra);
    }

    /** "path?query body" of each request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(exchange.getRequestURI() + " " + body);
        }
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/sdk/get_sdk_config_info")) {
                status = 404;
                answer = "{\"code\":404}";
            } else {
                answer = configFor(queryParams(query), new JSONObject(body)).toString();
            }
        } catch (Exception e) {
            answer = "{\"code\":400,\"subcode\":0,\"status\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject configFor(Map<String, String> query, JSONObject request) throws Exception {
        int seed = Integer.parseInt(query.get("d_s"));
        JSONObject sdkSet = request.getJSONObject("sdk_set");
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
    }

    private static Map<String, String> queryParams(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
