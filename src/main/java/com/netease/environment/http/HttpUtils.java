/*
 * Sends a form-encoded HTTP POST and returns the response body as one string, or null when the URL
 * fails validation or a failure occurs before the response stream is opened. The short overload
 * passes fixed timeouts of 15000 ms to connect and 30000 ms to read into the full method.
 * Exceptions are printed, logged and reported, never rethrown, and the connection is disconnected
 * in the finally block.
 */
package com.netease.environment.http;

import com.netease.environment.settings.ExceptionReporter;
import com.netease.environment.util.UrlUtils;
import com.netease.environment.utils.Log2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils {
    private static final String TAG = "OIIO0O0";

    public static String post(String url, String requestParam) {
        return post(url, requestParam, 15000, 30000);
    }

    public static String post(String url, String requestParam,
                              int connectTimeout, int readTimeout) {
        boolean urlVaild = UrlUtils.isValid(url);
        if (!urlVaild) {
            return null;
        }

        HttpURLConnection conn = null;
        StringBuilder response = null;
        try {
            URL urlPost = new URL(url);
            conn = (HttpURLConnection) urlPost.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");

            // send post-data with request headers
            if (requestParam != null && requestParam.length() > 0) {
                // The body is encoded with the platform default charset, and the byte count, not
                // the character count, is what fixed-length streaming needs; for example, "a=é" is
                // 3 characters but 4 bytes under UTF-8.
                byte[] requestBody = requestParam.getBytes();
                conn.setFixedLengthStreamingMode(requestBody.length);
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(requestBody);
                out.flush();
                out.close();
            }

            // Opening the output stream already connects, and connect() is then ignored, so this
            // only opens the connection when there is no body.
            conn.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String lines;
            // a failure while reading keeps the part of the response read so far
            response = new StringBuilder();
            // readLine drops line terminators, so the lines of a multi-line body are joined with
            // no separator.
            while ((lines = reader.readLine()) != null) {
                response.append(lines);
            }
            reader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log2.debug(TAG, e.toString());
            ExceptionReporter.report(e);
        } catch (IOException e) {
            e.printStackTrace();
            Log2.debug(TAG, e.toString());
            ExceptionReporter.report(e);
        } catch (Exception e) {
            e.printStackTrace();
            Log2.debug(TAG, e.toString());
            ExceptionReporter.report(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // The response is still null here when the failure came before the builder was made, for
        // example a refused connection or an error status that makes getInputStream throw.
        if (response == null) {
            return null;
        }
        return response.toString();
    }
}
