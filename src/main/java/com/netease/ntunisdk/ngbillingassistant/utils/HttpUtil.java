/*
 * Sends JSON POST requests off the calling thread through a shared cached thread pool. It reads
 * the whole response into a UTF-8 string and delivers it, with the caller's transParam, to an
 * HttpCallback. Apart from the pool, no state is shared between requests. The callback runs once
 * per post, after the connection is closed.
 */
package com.netease.ntunisdk.ngbillingassistant.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Posts JSON bodies for the billing assistant on a worker thread and hands the answer to the
 * callback on that thread.
 */
public class HttpUtil {

    /**
     * Applied separately to connecting and to each read wait, so a whole request can take longer
     * than this as long as data keeps arriving.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent posts do not
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * A status other than 2xx, or a transport error, gives an empty result with throwable set. A
     * gzip answer (the callers ask for it with Accept-Encoding) is unpacked.
     */
    public static void post(final String url, final String body, final String transParam,
                            final Map<String, String> headers, final HttpCallback callback) {
        EXECUTOR.execute(() -> {
            String result = "";
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Set before the caller's headers, so a Content-Type given in headers replaces
                // this one.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Closing the stream completes the body before the status is read. A null body
                // fails at getBytes and is reported through throwable like any other error.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Any status outside 200-299 becomes an exception, so the catch reports it like a
                // transport failure. For example, a 404 gives result "" and throwable "HTTP 404
                // from " followed by the url.
                if (code < 200 || code >= 300) {
                    throw new java.io.IOException("HTTP " + code + " from " + url);
                }
                InputStream in = conn.getInputStream();
                // Only an explicit gzip Content-Encoding triggers unpacking. Other bodies are read
                // as they arrive.
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
                in.close();
                result = data.toString("UTF-8");
            } catch (Throwable e) {
                callback.throwable = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Called outside the try, so an exception thrown by processResult is not caught here.
            callback.processResult(result, transParam);
        });
    }
}
