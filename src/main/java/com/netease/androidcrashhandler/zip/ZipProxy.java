/*
 * Turns report folders into posted zips. zipAndUploadTypeFile packs a folder, on the caller's
 * thread, into a zip in the upload folder, removes the folder, and queues the post; uploadZipFiles
 * queues leftover zips. All posts run one at a time on a single executor thread, in the order
 * queued, through upload, which deletes a zip only on HTTP 200.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a report folder into a zip in the upload folder and posts it to the kit's URL. A zip that
 * cannot be posted stays in the upload folder and is posted again when hunting next starts.
 */
public class ZipProxy {
    private static final String TAG = "trace";
    private static final ZipProxy sInstance = new ZipProxy();
    /**
     * One thread, so posts never overlap; a slow post delays those queued after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private ZipProxy() {
    }

    public static ZipProxy getInstance() {
        return sInstance;
    }

    /**
     * Zips the folder as <type>_<name>.zip into uploadFilePath, deletes the folder and posts the
     * zip on the upload thread; the future tells whether the post succeeded.
     */
    public Future<Boolean> zipAndUploadTypeFile(final String type, String dirPath, String uploadFilePath) {
        File dir = new File(dirPath);
        final File zip = new File(uploadFilePath, dir.getName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    out.putNextEntry(new ZipEntry(f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        CUtil.copy(in, out);
                    }
                    out.closeEntry();
                    // Each file is deleted once its entry is written, which leaves the folder
                    // empty so the delete below can remove it.
                    f.delete();
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "ZipProxy [zipAndUploadTypeFile] " + e);
            // A half-written zip is removed, so the queued task finds no file and the future gives
            // false.
            zip.delete();
        }
        dir.delete();
        return mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zip.exists() && upload(type, zip);
            }
        });
    }

    /** Posts the zips that earlier runs left in the upload folder. */
    public void uploadZipFiles(String uploadFilePath) {
        File[] zips = new File(uploadFilePath).listFiles();
        if (zips == null) {
            return;
        }
        for (final File zip : zips) {
            final String name = zip.getName();
            // Skips anything not shaped like a report zip, such as the device file or a report
            // folder.
            if (!name.endsWith(".zip") || name.indexOf('_') < 0) {
                continue;
            }
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // The type is the name up to the last underscore: JAVA_CRASH_1234.zip posts as
                    // JAVA_CRASH, since a type may itself hold underscores.
                    upload(name.substring(0, name.lastIndexOf('_')), zip);
                }
            });
        }
    }

    /** The zip is deleted once the server answers 200. */
    private boolean upload(String type, File zip) {
        HttpURLConnection conn = null;
        try {
            String url = NTCrashHunterKit.sharedKit().getUrl();
            // Adds the type as a query parameter: a URL with no ? gains ?type=ANR, and one that
            // already has a query gains &type=ANR.
            url += (url.contains("?") ? "&" : "?") + "type=" + URLEncoder.encode(type, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/zip");
            // Fixed-length mode sends the zip's size up front and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(zip.length());
            try (InputStream in = new FileInputStream(zip); OutputStream out = conn.getOutputStream()) {
                CUtil.copy(in, out);
            }
            int code = conn.getResponseCode();
            LogUtils.i(TAG, "ZipProxy [upload] " + zip.getName() + " -> " + code);
            // Any other answer, or an IOException, keeps the zip for the next startHuntingCrash.
            if (code == HttpURLConnection.HTTP_OK) {
                zip.delete();
                return true;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "ZipProxy [upload] " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
