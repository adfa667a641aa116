// Stand-in for the client-log and config server, the DRPF hub, the crash-report endpoint and the download CDN: a loopback HTTP server whose answers are computed from each request.
package telemetrystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paths served on 127.0.0.1:
 * <ul>
 * <li>GET /config: the client-log config of the asking app_key and device_id</li>
 * <li>POST /client/sdk/clientlog_batch and /client/sdk/clientlog: a batch of client logs or one,
 * signed with the log key</li>
 * <li>POST /drpf...: a JSON array of DRPF events</li>
 * <li>POST /crash...: a zipped crash report</li>
 * <li>GET /files/&lt;name&gt;?size=n: n bytes made from the name (see fileContent)</li>
 * </ul>
 */
public final class TelemetryServer {

    /** One request as it reached the server; the body is un-gzipped when the client said gzip. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final String logKey;
    private final List<Request> requests = new ArrayList<>();
    private final List<Request> awaited = new ArrayList<>();
    private HttpServer server;

    /** logKey: the JF_LOG_KEY that client-log batches must be signed with. */
    public TelemetryServer(String logKey) {
        this.logKey = logKey;
    }

    public synchronized TelemetryServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Waits up to timeoutMs for the first request whose path starts with prefix and that no await
     * has returned yet (tests share a server); null if none.
     */
    public synchronized Request await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Request r : requests) {
                if (r.path.startsWith(prefix) && !awaited.contains(r)) {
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

    /** The bytes served for a file name: a stream seeded with the name, size bytes long. */
    public static byte[] fileContent(String name, int size) {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            synchronized (this) {
                requests.add(request);
                notifyAll();
            }
            String path = request.path;
            if (path.equals("/config")) {
                respond(exchange, 200, config(request).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/client/sdk/clientlog")) {
                respond(exchange, 200, clientLog(request).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/drpf")) {
                int count = new JSONArray(request.text()).length();
                respond(exchange, 200, new JSONObject().put("code", 0).put("count", count).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/crash")) {
                JSONArray entries = new JSONArray();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request.body))) {
                    ZipEntry e;
                    while ((e = zip.getNextEntry()) != null) {
                        entries.put(e.getName());
                    }
                }
                int code = entries.length() > 0 ? 200 : 400;
                respond(exchange, code, new JSONObject().put("type", request.query.get("type")).put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && request.method.equals("GET")) {
                String size = request.query.get("size");
                respond(exchange, 200, fileContent(path.substring("/files/".length()), size == null ? 1024 : Integer.parseInt(size)));
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Enabled, uploading every second, with a base transaction id made from app_key and device_id. */
    private static JSONObject config(Request request) throws Exception {
        String seed = request.query.get("app_key") + "|" + request.query.get("device_id");
        byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
        StringBuilder base = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            base.append(String.format("%02x", digest[i] & 0xff));
        }
        JSONObject config = new JSONObject()
                .put("enabled", true).put("upload_interval", 1).put("upload_only_wifi", false)
                .put("upload_batch", 50).put("max_cache_items", 1000).put("max_items_one_round", 100)
                .put("expire_time", 86400).put("compress", false).put("exclude_keys", new JSONArray())
                .put("base_transaction_id", base.toString()).put("timestamp", System.currentTimeMillis() / 1000);
        JSONObject drpf = new JSONObject()
                .put("enabled", true).put("upload_interval", 1).put("upload_batch", 50).put("max_cache_items", 1000)
                .put("max_items_one_round", 100).put("expire_time", 86400).put("compress", false);
        return new JSONObject().put("code", 0).put("config", config).put("drpf_config", drpf);
    }

    /** Accepts logs whose signature matches the body; the answer counts them. */
    private JSONObject clientLog(Request request) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(logKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(request.body)) {
            expected.append(String.format("%02x", b & 0xff));
        }
        if (!expected.toString().equals(request.headers.get("gas3-clientlog-signature"))) {
            return new JSONObject().put("code", 403).put("status", "bad signature");
        }
        JSONArray batch = new JSONObject(request.text()).optJSONArray("data");
        int count = batch == null ? 1 : batch.length();
        return new JSONObject().put("code", 200).put("status", "ok").put("count", count);
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(headers.get("x-content-encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, headers, body.toByteArray());
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
