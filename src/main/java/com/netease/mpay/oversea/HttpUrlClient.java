/*
 * Performs one HTTP exchange with HttpURLConnection: it applies a resolved DNS result when one is
 * given, sets the method, timeouts and headers, writes the body if there is one, then reads the
 * status, body and headers into an HttpResponse. SSL errors are mapped by fromSslException, other
 * I/O errors become a RequestException coded by CommonNetTransport.errorCodeOf, and the connection
 * is always disconnected.
 */
package com.netease.mpay.oversea;

import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/** Sends a request with HttpURLConnection, when CommonNet is not ready. */
public class HttpUrlClient extends HttpClientBase {

    @Override
    protected HttpResponse doRequest(int method, String url, HashMap headers, byte[] body,
                                     ResolveDnsResult resolveDnsResult, int connectionTimeout,
                                     int soTimeout) throws HttpRequestHelper.RequestException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (resolveDnsResult != null) {
                resolveDnsResult.wrap(conn);
            }
            conn.setRequestMethod(HttpRequestHelper.HttpMethod2.toMethodName(method));
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Object e : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) e;
                    conn.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            if (body != null) {
                // Output is enabled only when there is a body, so a request without one sends no
                // content.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            HttpResponse response = new HttpResponse();
            response.code = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, since getInputStream
            // throws for them; a null stream gives an empty body, never null.
            InputStream in = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.body = in == null ? new byte[0] : readAll(in);
            response.headers = new HashMap();
            for (String name : conn.getHeaderFields().keySet()) {
                // getHeaderFields lists the status line under a null key, so it is skipped; for a
                // repeated header, getHeaderField keeps only the last value.
                if (name != null) {
                    response.headers.put(name, conn.getHeaderField(name));
                }
            }
            return response;
        } catch (SSLException e) {
            throw fromSslException(e);
        } catch (IOException e) {
            throw new HttpRequestHelper.RequestException(CommonNetTransport.errorCodeOf(e), e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and closes the stream, even on error.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = input.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
