/*
 * Fetches config JSON with an HTTP GET on a background HandlerThread owned by each instance, so
 * fetch returns at once and the callback later runs on that worker thread. A fetch succeeds only
 * when the HTTP status is 200 and the body is a JSON envelope whose "code" field is 200 and whose
 * "data" field is an object; only that inner object is passed to onSuccess. Other statuses,
 * envelope codes, a missing data object and thrown exceptions are reported through onFailure.
 * destroy stops the worker looper.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigFetcher;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpRemoteConfigFetcher implements IRemoteConfigFetcher {
    private static final String TAG = HttpRemoteConfigFetcher.class.getSimpleName();

    /**
     * Compared with the "code" field inside the response body, not with the HTTP status.
     */
    private static final int RESPONSE_CODE_SUCCESS = 200;
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10_000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 15_000;

    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    private final Handler workerHandler;

    public HttpRemoteConfigFetcher() {
        this(DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    public HttpRemoteConfigFetcher(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;

        // The thread starts here and runs until destroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("HttpConfigFetcher", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void fetch(String url, FetchCallback callback) {
        // A single looper runs requests one at a time in the order they were posted.
        workerHandler.post(() -> doFetch(url, callback));
    }

    private void doFetch(String url, FetchCallback callback) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");

            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, fails before the
            // body is read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                callback.onFailure(new IOException("HTTP error code: " + responseCode));
                return;
            }

            inputStream = connection.getInputStream();
            reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separator. This is
            // harmless for JSON, where line breaks between tokens are only whitespace.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            String responseStr = response.toString();

            JSONObject jsonObject = new JSONObject(responseStr);
            // A missing or non-numeric code gives -1 and takes the failure branch. For example,
            // {"code":200,"data":{...}} succeeds, while {"code":500,"msg":"busy"} fails with
            // "Response code: 500, msg: busy".
            int code = jsonObject.optInt("code", -1);
            if (code == RESPONSE_CODE_SUCCESS) {
                JSONObject dataJson = jsonObject.optJSONObject("data");
                if (dataJson != null) {
                    callback.onSuccess(dataJson);
                } else {
                    callback.onFailure(new IOException("Response data is null"));
                }
            } else {
                String msg = jsonObject.optString("msg", "Unknown error");
                callback.onFailure(new IOException("Response code: " + code + ", msg: " + msg));
            }
        } catch (Exception e) {
            // This catches malformed URLs, connection or read timeouts, and a JSONException from a
            // body that is not a JSON object.
            callback.onFailure(e);
        } finally {
            // Each resource is released in its own block, so a failed close is logged without
            // skipping the remaining cleanup.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    NgWebviewLog.e(TAG, "[RemoteConfig]doFetch, Failed to close reader", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    NgWebviewLog.e(TAG, "[RemoteConfig]doFetch, Failed to close inputStream", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Once the looper has quit, later fetch posts are dropped and their callbacks never run.
     */
    public void destroy() {
        workerHandler.getLooper().quitSafely();
    }
}
