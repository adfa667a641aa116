/*
 * Downloads media files on a shared pool of 64 threads and records each local file path on its
 * item. downloadItem and download each submit one task. Inside it, images go through
 * downloadImage, which decodes them and saves them again as JPEG, while video and audio go through
 * downloadVideo, which copies the raw bytes. Both write into the app's external files directory
 * and return an empty string on failure instead of throwing, so callers must check path. The
 * callback then runs on the pool thread.
 */
package com.netease.ntunisdk.tiktok;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载任务管理器
 */
public class DownLoadTask {

    private static ExecutorService sDownloadPool = Executors.newFixedThreadPool(64);

    /**
     * Starts at zero and is shared by image and video downloads, so the first file name ends in _1
     * before its suffix.
     */
    private static final AtomicInteger sFileCounter = new AtomicInteger();

    /**
     * 下载单个媒体文件
     */
    public static void downloadItem(final Activity activity, final DownloadItem item,
            final DownloadCallback<DownloadItem> callback) {
        sDownloadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Sets path on the caller's own item object; that same object is then passed to
                // the callback.
                switch (item.type) {
                    case Image:
                        item.path = downloadImage(activity, item);
                        break;
                    case Video:
                    case Audio:
                        item.path = downloadVideo(activity, item);
                        break;
                }
                // Runs on the pool thread, not the caller's thread; an empty path here means the
                // download failed.
                if (callback != null) {
                    callback.onFinish(item);
                }
            }
        });
    }

    /**
     * 批量下载媒体文件
     */
    public static void download(final Activity activity, final ArrayList<DownloadItem> items,
            final DownloadCallback<ArrayList<DownloadItem>> callback) {
        sDownloadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Items are fetched one after another in this single task, and failed ones are
                // still added, with an empty path, in input order.
                ArrayList<DownloadItem> finishItems = new ArrayList<>();
                for (DownloadItem item : items) {
                    switch (item.type) {
                        case Image:
                            item.path = downloadImage(activity, item);
                            break;
                        case Video:
                        case Audio:
                            item.path = downloadVideo(activity, item);
                            break;
                    }
                    finishItems.add(item);
                }
                if (callback != null) {
                    callback.onFinish(finishItems);
                }
            }
        });
    }

    /**
     * 获取文件后缀名
     */
    private static String getSuffix(DownloadItem item) {
        String suffix = item.defaultSuffix;
        int index = item.url.lastIndexOf(".");
        if (index > 0 && index < item.url.length()) {
            String candidate = item.url.substring(index);
            if (candidate.indexOf('/') < 0 && candidate.indexOf('\\') < 0) {
                suffix = candidate;
            }
        }
        return suffix;
    }

    /**
     * 下载视频/音频
     */
    private static String downloadVideo(Activity activity, DownloadItem item) {
        File fileDir = activity.getExternalFilesDir(null);
        // The name combines the current second with a per-process counter, so each download gets
        // its own file.
        File file = new File(fileDir, "unitk_" + (System.currentTimeMillis() / 1000) + "_" + sFileCounter.incrementAndGet() + getSuffix(item));
        try {
            URL url = new URL(item.url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length = 0;
            // read returns -1 at end of stream; a blocking read into this non-empty buffer never
            // returns 0 before then.
            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            is.close();
            return file.getPath();
        } catch (IOException e) {
            // An HTTP error status also ends up here, because getInputStream throws IOException
            // for it.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 下载图片文件
     */
    private static String downloadImage(Activity activity, DownloadItem item) {
        File fileDir = activity.getExternalFilesDir(null);
        File file = new File(fileDir, "unitk_" + (System.currentTimeMillis() / 1000) + "_" + sFileCounter.incrementAndGet() + getSuffix(item));
        try {
            URL url = new URL(item.url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the data cannot be decoded; the download then fails.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                is.close();
                return "";
            }
            FileOutputStream fos = new FileOutputStream(file);
            // Saves as JPEG at quality 80 whatever the source format was, while the name still
            // uses the suffix from getSuffix.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            // Frees the pixel memory once it is written, so the bitmap must not be used after
            // this.
            bitmap.recycle();
            is.close();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
