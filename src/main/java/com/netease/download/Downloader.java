/*
 * Downloads a batch of files described by a JSON request. extendFunc parses the request, checks
 * the Wi-Fi rule once for the whole batch, and queues one fetch per file entry on a fixed thread
 * pool made for this request. fetch streams each file to a .part file or to memory while hashing
 * it with MD5, then checks the hash and renames the file. progress sends copies of a file's report
 * to the listener, and finish sends the completed report; setContext is needed for the Wi-Fi
 * check.
 */
package com.netease.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.netease.download.listener.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download manager behind SdkMgr.getDLInst(): fetches the files of a "download" request from
 * the URLs it names and reports progress and the end of each file to the listener.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    /**
     * Result codes put in each finished report under code, beside msg.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_IO_ERROR = 1;
    public static final int CODE_HTTP_ERROR = 2;
    public static final int CODE_MD5_MISMATCH = 3;
    public static final int CODE_NO_WIFI = 4;

    private Context context;
    private DownloadListener listener;

    /**
     * Only the application context is kept; without setContext isWifi answers false, so a wifionly
     * request fails every file with CODE_NO_WIFI.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDownloadCallback(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a request such as {"methodId":"download","downloadid":...,"threadnum":"3",
     * "wifionly":false,"downfile":[{"targeturl","filepath","size","md5"}]}; the files are
     * fetched on up to threadnum threads.
     */
    public void extendFunc(String json) {
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "extendFunc: not json: " + json);
            return;
        }
        String methodId = request.optString("methodId");
        // Only download is handled; other methods, bad JSON and a missing downfile array are
        // logged and dropped without any listener call.
        if (!"download".equals(methodId)) {
            Log.w(TAG, "extendFunc: unknown methodId " + methodId);
            return;
        }
        final JSONArray files = request.optJSONArray("downfile");
        if (files == null) {
            Log.w(TAG, "extendFunc: no downfile");
            return;
        }
        // Checked once before queuing: with wifionly true and no Wi-Fi, every file finishes at
        // once with CODE_NO_WIFI and nothing is fetched.
        final boolean noWifi = request.optBoolean("wifionly", false) && !isWifi();
        // A threadnum of 0, a negative number or a missing value gives one thread; a string such
        // as "3" is read as 3.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, request.optInt("threadnum", 1)));
        for (int i = 0; i < files.length(); i++) {
            final JSONObject file = files.optJSONObject(i);
            if (file == null) {
                continue;
            }
            final JSONObject report = new JSONObject();
            try {
                report.put("downloadid", request.optString("downloadid"));
                report.put("projectid", request.optString("projectid"));
                report.put("targeturl", file.optString("targeturl"));
                report.put("filepath", file.optString("filepath"));
            } catch (JSONException e) {
                // A file whose report cannot be built is skipped without a listener call.
                continue;
            }
            if (noWifi) {
                finish(report, CODE_NO_WIFI, "wifi only");
                continue;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(file, report);
                }
            });
        }
        // shutdown lets queued fetches run but accepts no new ones, and extendFunc returns without
        // waiting; the pool's threads end once the queue is done.
        executor.shutdown();
    }

    private boolean isWifi() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Writes to filepath + ".part" and renames it when the md5 (if given) matches; without a
     * filepath the bytes stay in memory and go to the listener.
     */
    private void fetch(JSONObject file, JSONObject report) {
        String path = file.optString("filepath");
        long total = file.optLong("size", -1L);
        HttpURLConnection conn = null;
        File part = null;
        try {
            conn = (HttpURLConnection) new URL(file.optString("targeturl")).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int status = conn.getResponseCode();
            // Any status other than 200 ends the file with CODE_HTTP_ERROR before a .part file is
            // created.
            if (status != HttpURLConnection.HTTP_OK) {
                finish(report, CODE_HTTP_ERROR, "http status " + status);
                return;
            }
            // The server's Content-Length, when known, replaces the declared size; with neither,
            // total becomes -1 and is reported as unknown.
            if (conn.getContentLengthLong() > 0) {
                total = conn.getContentLengthLong();
            }
            if (total <= 0) {
                total = -1L;
            }
            ByteArrayOutputStream memory = null;
            OutputStream out;
            if (TextUtils.isEmpty(path)) {
                out = memory = new ByteArrayOutputStream();
            } else {
                part = new File(path + ".part");
                File dir = part.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                out = new FileOutputStream(part);
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long done = 0;
            long lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    o.write(buffer, 0, n);
                    md5.update(buffer, 0, n);
                    done += n;
                    // One report per whole percent; with an unknown size, one per read.
                    long percent = total > 0 ? done * 100 / total : done;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(report, done, total);
                    }
                }
            }
            String expected = file.optString("md5");
            // The digest is lower-case hex and the comparison ignores case; on a mismatch the
            // .part file is still set, so finally deletes it and any old file at filepath is kept.
            if (!TextUtils.isEmpty(expected) && !expected.equalsIgnoreCase(toHex(md5.digest()))) {
                finish(report, CODE_MD5_MISMATCH, "md5 mismatch");
                return;
            }
            if (part != null) {
                File target = new File(path);
                // An older file at filepath is removed before the rename; if the rename fails,
                // finally deletes the .part file.
                target.delete();
                if (!part.renameTo(target)) {
                    finish(report, CODE_IO_ERROR, "cannot rename " + part);
                    return;
                }
                // Marks the rename as done so the finally block does not try to delete the .part
                // path.
                part = null;
            } else {
                // Without a filepath the whole file is held in memory and handed to the listener
                // in the report under filebytes.
                report.put("filebytes", memory.toByteArray());
            }
            report.put("downloaded", done);
            finish(report, CODE_SUCCESS, "success");
        } catch (IOException | JSONException | NoSuchAlgorithmException | RuntimeException e) {
            Log.e(TAG, "fetch: " + e);
            finish(report, CODE_IO_ERROR, String.valueOf(e));
        } finally {
            if (part != null) {
                part.delete();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void progress(JSONObject report, long done, long total) {
        if (listener == null) {
            return;
        }
        try {
            // Each progress call sends a fresh copy of the report, so the listener never sees
            // progress fields on the report that finish later completes.
            JSONObject data = new JSONObject(report.toString());
            data.put("downloaded", done);
            data.put("total", total);
            listener.onProgress(data);
        } catch (JSONException e) {
            Log.e(TAG, "progress: " + e);
        }
    }

    private void finish(JSONObject report, int code, String msg) {
        Log.d(TAG, "finish " + report.optString("targeturl") + ": " + code + " " + msg);
        // With no listener the result is only logged at debug level.
        if (listener == null) {
            return;
        }
        try {
            report.put("code", code);
            report.put("msg", msg);
        } catch (JSONException e) {
            return;
        }
        // The report passed is the same object built in extendFunc, now holding code and msg, and
        // on success downloaded and possibly filebytes.
        listener.onFinish(report);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lower-case hex digits, so 10 becomes 0a and -1 becomes ff; an
            // MD5 digest gives 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
