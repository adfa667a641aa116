/*
 * Sends HTTP requests over HttpURLConnection on a thread pool and gives each result to the
 * caller's callback on the worker thread. request() URL-encodes the params map, then either
 * appends it to the URL or sends it as a form body. Both paths end in requestWithBody, which
 * queues execute(). execute() opens the connection, applies headers and body, and reads the status
 * and text into a Response. It returns null on any exception, so callbacks must handle a null
 * Response.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 默认 HttpClient：HttpURLConnection 实现，请求在后台线程执行，结果在该线程回调。
 * 连接失败或超时时回调 null。
 */
public class AndroidHttpClient implements HttpClient {

    private static final String TAG = "CanaryHttpClient";
    /**
     * Applied separately to connecting and to each read; when one expires, the exception path
     * returns a null result.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Cached pool: each queued request takes an idle thread or a new one, so requests run
     * concurrently and callbacks may arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void request(HttpMethod method, String url, Map<String, String> headers, Map<String, String> params, HttpCallback cb) {
        String query = encodeParams(params);
        // GET-like methods carry the params in the query, the others as a form body.
        if (method == HttpMethod.GET || method == HttpMethod.HEAD || method == HttpMethod.DELETE || method == HttpMethod.OPTIONS) {
            String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
            requestWithBody(method, fullUrl, headers, null, cb);
        } else {
            // The headers are copied, so adding Content-Type leaves the caller's map unchanged; a
            // Content-Type the caller set is kept.
            Map<String, String> formHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
            if (!formHeaders.containsKey("Content-Type")) {
                formHeaders.put("Content-Type", "application/x-www-form-urlencoded");
            }
            // The query is passed as the body even when it is empty, so these methods always write
            // a body, possibly of zero bytes.
            requestWithBody(method, url, formHeaders, query, cb);
        }
    }

    @Override
    public void requestWithBody(final HttpMethod method, final String url, final Map<String, String> headers, final String body, final HttpCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The blocking network work runs here, off the calling thread; when cb is null the
                // request still runs and its result is dropped.
                Response response = execute(method, url, headers, body);
                if (cb != null) {
                    cb.onFinish(response);
                }
            }
        });
    }

    private Response execute(HttpMethod method, String url, Map<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // Defaults to JSON only for bodies given to requestWithBody without a
                // Content-Type; request() always sets its form type first.
                if (headers == null || !headers.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, which may be null when the server sent
            // no body; the Response then has a null body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, in == null ? null : readAll(in));
        } catch (Exception e) {
            LogHelper.e(TAG, "Request failed: " + method + " " + url, e);
            return null;
        } finally {
            // Runs on success and on failure; by the time it runs, the body has already been read
            // completely.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, decodes the whole of it as UTF-8, and
     * always closes the stream, even when a read fails.
     */
    private static String readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Builds "k1=v1&k2=v2" in the map's iteration order, URL-encoding both sides as UTF-8. A null
     * value becomes "", and a null or empty map gives "". Example: {q: "a b"} gives "q=a+b".
     */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                try {
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // UTF-8 is always supported.
                }
            }
        }
        return sb.toString();
    }
}
