/*
 * Performs a single GET, optionally through an HTTP DNS resolution, and returns status, body and
 * headers in an HttpResponse. fetch picks the base address, appends encoded query parameters,
 * opens the connection via openConnection2, reads the body with readStream and maps network
 * failures to HttpDnsException codes, releasing the stream and connection in every case.
 */
package com.netease.mpay.httpdns;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import com.netease.mpay.oversea.HttpResponse;
import com.netease.ntunisdk.core.network.ResolveDnsResult;

public final class HttpDnsRequest {
    /**
     * Builds a query string from non-empty values, URL-encoding keys and values as UTF-8 and
     * joining pairs with "&"; pair order follows HashMap iteration, not insertion.
     */
    public static String encodeParams(HashMap<String,String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (TextUtils.isEmpty(value)) {continue;}
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    public static HttpResponse fetch(String addr, HashMap<String,String> headers, HashMap<String,String> params, ResolveDnsResult resolveDnsResult) throws HttpDnsException {
        HttpURLConnection conn = null;
        InputStream in = null;
        // An empty address fails with code 4 before any resolution or connection.
        if (TextUtils.isEmpty(addr)) {
            throw new HttpDnsException(4);
        }
        // Resolution runs only when the caller passed no result and HTTP DNS mode is on; the
        // resolved url replaces addr only when it is non-empty.
        if (resolveDnsResult == null && HttpDns.getInstance().isHttpDnsMode()) {
            if (!TextUtils.isEmpty(addr)) {
                resolveDnsResult = HttpDns.getInstance().resolve(addr);
            }
        }
        String baseaddr = (resolveDnsResult == null || TextUtils.isEmpty(resolveDnsResult.url)) ? addr : resolveDnsResult.url;
        StringBuilder sb = new StringBuilder(baseaddr);

        HashMap<String, String> localParams = new HashMap<String, String>();
        localParams.putAll(params);

        String paramStr = localParams.isEmpty() ? "" : null;
        if (paramStr == null) {
            try {
                paramStr = encodeParams(localParams);
            }catch (UnsupportedEncodingException e) {}
        }

        if (!TextUtils.isEmpty(paramStr)) {
            sb.append(baseaddr.contains("?") ? "&" : "?").append(paramStr);
        }
        long t1 = System.currentTimeMillis();
        final String url = sb.toString();
        HttpResponse hr;
        try {
            Log.d("fetchUrlRaw", "url:" + url);
            conn = openConnection2(url);
            // The resolve result is handed the connection before the method and headers are set.
            if (resolveDnsResult != null) {
                resolveDnsResult.wrap(conn);
            }
            conn.setRequestMethod("GET");
            if (headers.size() > 0) {
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
            hr = new HttpResponse();
            // getResponseCode sends the request; a -1 code is turned into an IOException, which
            // the catch below maps to code 3.
            hr.code = conn.getResponseCode();
            if (hr.code == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            // fall back to the error body when the input stream cannot be opened
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                in = conn.getErrorStream();
            }
            if (in != null) {
                hr.body = readStream(in);
            }
            hr.headers = new HashMap<String, String>();
            // Each header name keeps a single value from getHeaderField rather than its full list.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                hr.headers.put(entry.getKey(), conn.getHeaderField(entry.getKey()));
            }
        } catch (SSLException e) {
            // SSL failures map to 8. These IOException subclasses must be caught ahead of
            // IOException itself; ConnectException and IllegalStateException both give 2.
            throw new HttpDnsException(8);
        } catch (ConnectException e) {
            throw new HttpDnsException(2);
        } catch (UnsupportedEncodingException e) {
            throw new HttpDnsException(1);
        } catch (IllegalAccessError e) {
            throw new HttpDnsException(3);
        } catch (ProtocolException e) {
            throw new HttpDnsException(4);
        } catch (NullPointerException e) {
            throw new HttpDnsException(9);
        } catch (IllegalStateException e) {
            throw new HttpDnsException(2);
        }  catch (IOException e) {
            throw new HttpDnsException(3);
        } finally {
            // Runs on success and failure alike, so the stream is closed and the connection
            // released even when an HttpDnsException is thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        url.contains("?");
        // Elapsed time covers connecting, reading and cleanup.
        String str = "cost:" + (System.currentTimeMillis() - t1);
        // hr.body stays null when neither stream could be opened, and is then logged as an empty
        // string.
        HttpDnsLogger.debug(url + " \n " + hr.code + " : " + (hr.body == null ? "" : new String(hr.body)) + "\n" + str);
        return hr;
    }

    public static HttpURLConnection openConnection2(String url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        // Both connect and read give up after 3000 ms, and responses are not cached.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        return conn;
    }

    /**
     * Copies the stream to memory in 16 KB chunks until read returns -1, leaving the stream open
     * for the caller to close.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[16384];
        int len = 0;
        while ((len = in.read(tmp, 0, tmp.length)) != -1) {
            out.write(tmp, 0, len);
        }
        out.flush();
        return out.toByteArray();
    }
}
