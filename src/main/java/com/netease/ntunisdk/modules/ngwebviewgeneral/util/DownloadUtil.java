/*
 * Streams an HTTP response into a file at the given path, reporting whole-percent progress,
 * success or failure to a listener. All three listener methods run on the worker thread, so a
 * listener that touches views must post to the UI thread itself.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file on a thread of its own and reports on that thread.
 */
public class DownloadUtil {

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed(String reason);
    }

    public static void download(final String url, final String path, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    // A 10-second connect timeout and a 30-second limit on each read without data.
                    conn.setReadTimeout(30000);
                    // Any status outside 200-299 is a failure; e.g. 404 is reported as
                    // "java.lang.Exception: HTTP 404".
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new Exception("HTTP " + conn.getResponseCode());
                    }
                    // -1 when the server sends no length; in that case no progress is reported at
                    // all.
                    long total = conn.getContentLengthLong();
                    long done = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // Whole percent of bytes written, e.g. 4096 of 16384 gives 25; the
                                // same value may be reported for several chunks.
                                listener.onDownloading((int) (done * 100 / total));
                            }
                        }
                    }
                    listener.onDownloadSuccess(path);
                } catch (Exception e) {
                    // The partial or empty file is removed on every failure, including those
                    // before any byte was written.
                    file.delete();
                    listener.onDownloadFailed(e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
