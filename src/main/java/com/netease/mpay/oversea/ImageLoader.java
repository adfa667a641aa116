/*
 * Loads bitmaps by URL through a disk cache and a small in-memory cache, downloading them one at a
 * time in the background. Each URL maps to the hex MD5 of its bytes, which names the cache file
 * and keys the memory cache. loadAsync queues a download whose result is kept in memory when small
 * or remembered as failed, then posted to the main thread. getBitmap tries memory first, then
 * decodes the cached file, scaled down when a size is given and turned by its EXIF rotation. init
 * must run before loadAsync, since it creates the download queue.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Created by init and null until then.
     */
    private DownloadQueue downloader;
    private String cacheDir = null;
    private boolean initialized = false;
    /**
     * Set false when no cache directory could be made; tasks then skip writing downloads to disk.
     */
    private boolean cacheAvailable = true;
    /**
     * Access-ordered map of weak bitmap references keyed by URL hash; nothing here removes
     * entries, and a collected bitmap is treated as a miss by getBitmap.
     */
    private LinkedHashMap<String, Reference<Bitmap>> memoryCache = new LinkedHashMap<>(15, 1.5f, true);
    /**
     * URLs whose download failed; loadAsync refuses them for the life of the instance.
     */
    private ArrayList<String> failedUrls = new ArrayList<>();

    public interface LoadCallback {

        /**
         * 下载完成
         */
        void onLoaded(boolean succeed, String key, Bitmap bitmap);
    }

    /**
     * Runs once; later calls keep the first cache directory. An empty directory path turns disk
     * caching off.
     */
    public synchronized void init(Context context, String cacheDirName) {
        if (initialized) {
            return;
        }
        cacheDir = getCacheDirectory(context, cacheDirName);
        if (TextUtils.isEmpty(cacheDir)) {
            cacheAvailable = false;
        }
        downloader = new DownloadQueue(cacheDir, cacheAvailable);
        initialized = true;
    }

    public static ImageLoader getInstance() {
        synchronized (ImageLoader.class) {
            if (instance == null) {
                instance = new ImageLoader();
            }
        }
        return instance;
    }

    private ImageLoader() {
    }

    /**
     * Decodes the cached file for the URL, sampled when both sizes are positive, and keeps the
     * result in memory only if it takes under 20480 bytes.
     */
    private Bitmap loadBitmap(String url, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String hash = DigestUtils.bytesToHex(DigestUtils.md5(url.getBytes()));
        File file = new File(cacheDir, hash);
        Bitmap result = null;
        if (reqHeight > 0 && reqWidth > 0) {
            result = decodeSampledFile(file, reqWidth, reqHeight);
        } else {
            result = decodeFile(file);
        }
        if (result != null) {
            long bytes = getBitmapSize(result);
            System.out.println("bitmap size :" + bytes);
            if(bytes < 20480L){
                synchronized (memoryCache) {
                    memoryCache.put(hash, new WeakReference<>(result));
                }
            }
        }
        return result;
    }

    /**
     * Returns false for an empty URL, a URL that failed before, or one already waiting in the
     * queue; true means a download was queued.
     */
    public boolean loadAsync(final String url, final LoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        synchronized (failedUrls) {
            if (failedUrls.contains(url)) {
                return false;
            }
        }
        boolean requested = downloader.enqueue(url, new LoadCallback() {
            @Override
            public void onLoaded(final boolean succeed,final String key,final Bitmap bitmap) {
                // Small successful bitmaps are memory-cached under the hash; a failure adds the
                // URL to failedUrls so it is not tried again.
                if (succeed) {
                    long bytes = getBitmapSize(bitmap);
                    System.out.println("bitmap size :" + bytes);
                    if(bytes < 20480L){
                        synchronized (memoryCache) {
                            memoryCache.put(key, new WeakReference<>(bitmap));
                        }
                    }
                } else {
                    synchronized (failedUrls) {
                        failedUrls.add(url);
                    }
                }
                if( callback != null ){
                    // The callback runs on the main thread, while the caching above runs on the
                    // download thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(succeed, key, bitmap);
                        }
                    });
                }
            }
        });
        return requested;
    }

    /**
     * Queues a download only to fill the caches, with no callback.
     */
    public boolean load(String url) {
        return loadAsync(url, null);
    }

    /**
     * A memory hit skips the disk, but the requested size is then ignored, so the returned bitmap
     * may not match reqWidth and reqHeight.
     */
    public Bitmap getBitmap(String url, int reqWidth, int reqHeight) {
        String hash = DigestUtils.bytesToHex(DigestUtils.md5(url.getBytes()));
        Reference<Bitmap> reference;
        synchronized (memoryCache) {
            reference = memoryCache.get(hash);
        }
        if (reference != null && reference.get() != null) {
            return reference.get();
        }
        return loadBitmap(url, reqWidth, reqHeight);
    }

    private Bitmap decodeFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] fileBytes = DigestUtils.readAll(inputStream);
            if( fileBytes == null ){
                return null;
            }
            // The rotation comes from the file's EXIF data and is applied with a matrix; unrotated
            // or undecodable images are returned as decoded.
            int rotation = ExifHelper.getRotation(fileBytes);
            Bitmap origin = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
            if( rotation == 0 || origin == null ){	// 不需要矫正
                return origin;
            }
            Matrix m = new Matrix();
            m.setRotate(rotation);
            Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), m, true);
            return newBM;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size.
     */
    private Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream inputStream = null;
        FileInputStream dec = null;
        try {

            int rotation = ExifHelper.getRotation(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = 1;
            // Halves while both halves still exceed the request: 1000x800 with 200x200 gives
            // 500x400 and scale 2, then 250 > 200 but 200 is not > 200, so scale stays 2 and the
            // bitmap decodes at about 500x400.
            while (true) {
                if (width / 2 > reqWidth && height / 2 > reqHeight) {
                    width /= 2;
                    height /= 2;
                    scale *= 2;
                } else {
                    break;
                }
            }
            BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
            sampledOptions.inSampleSize = scale;

            dec = new FileInputStream(file);
            Bitmap origin = BitmapFactory.decodeStream(dec, null, sampledOptions);

            if( origin == null ){
                return null;
            }

            Matrix m = new Matrix();
            m.setRotate(rotation);
            if( rotation != 0 ) {
                origin = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), m, true);
            }
            return origin;
        } catch (Exception exception) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dec != null) {
                try {
                    dec.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prefers the external cache directory and falls back to the internal one; returns null if the
     * mpay/<name> folder cannot be created.
     */
    private String getCacheDirectory(Context context, String cacheDirName) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File directory = new File(base, "mpay" + File.separator + cacheDirName);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return null;
            }
        }
        return directory.getAbsolutePath();
    }

    // 计算bitmap所占用的内存大小
    private int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    /**
     * Runs at most one DownloadTask at a time on a single thread; currentTask is the running task,
     * and each task's finish callback starts the next queued one.
     */
    private static class DownloadQueue {

        private String cacheDir;
        private boolean cacheEnabled;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final ArrayDeque<DownloadTask> taskQueue = new ArrayDeque<>();
        private DownloadTask currentTask;

        public DownloadQueue(String cacheDir, boolean cacheEnabled) {
            this.cacheDir = cacheDir;
            this.cacheEnabled = cacheEnabled;
        }

        /**
         * Rejects a URL already waiting in taskQueue; the running task has been polled out, so its
         * URL can be queued again.
         */
        public synchronized boolean enqueue(String url, final LoadCallback callback) {
            for (DownloadTask task : taskQueue) {
                if (task.url.equals(url)) {
                    return false;
                }
            }
            // The wrapper first calls the caller's callback, then under the queue lock moves on to
            // the next task, leaving currentTask null when the queue is empty so the next enqueue
            // starts it.
            taskQueue.offer(new DownloadTask(cacheDir, url, cacheEnabled, new LoadCallback() {
                @Override
                public void onLoaded(boolean succeed, String key, Bitmap bitmap) {
                    if (callback != null) {
                        callback.onLoaded(succeed, key, bitmap);
                    }
                    // Runs on the executor thread under the queue lock, as enqueue may change
                    // the same deque and currentTask.
                    synchronized (DownloadQueue.this) {
                        currentTask = taskQueue.poll();
                        if (currentTask != null) {
                            executor.submit(currentTask);
                        }
                    }
                }
            }));
            // Starts the new task directly only when nothing is running; otherwise the running
            // task's callback picks it up.
            if (currentTask == null) {
                currentTask = taskQueue.poll();
                if (currentTask != null) {
                    executor.submit(currentTask);
                }
            }
            return true;
        }
    }

    /**
     * Downloads one URL into the cache file named by its hash and reports success or failure to
     * its callback from run.
     */
    private static class DownloadTask implements Runnable {

        private String cacheDir;
        private String url;
        private boolean cacheEnabled;
        private LoadCallback callback;

        public DownloadTask(String cacheDir, String url, boolean cacheEnabled, LoadCallback callback) {
            this.cacheDir = cacheDir;
            this.url = url;
            this.cacheEnabled = cacheEnabled;
            this.callback = callback;
        }

        /**
         * Maps the response content type to the format used to re-encode the file; any other type
         * gives null and the download is dropped.
         */
        Bitmap.CompressFormat getCompressFormat(String contentType) {
            if (contentType.contains("image/jpeg")) {
                return Bitmap.CompressFormat.JPEG;
            } else if (contentType.contains("image/png")) {
                return Bitmap.CompressFormat.PNG;
            } else if (contentType.contains("image/webp")) {
                return Bitmap.CompressFormat.WEBP;
            } else {
                return null;
            }
        }

        @Override
        public void run() {
            String hash = DigestUtils.bytesToHex(DigestUtils.md5(url.getBytes()));
            Bitmap result = download(url, hash);
            if (result != null) {
                callback.onLoaded(true, hash, result);
            } else {
                callback.onLoaded(false, hash, null);
            }
        }

        public Bitmap download(String url, String key) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            File cache = new File(cacheDir, key);
            // An existing cache file is decoded and returned instead of downloading again.
            if (cache.exists()) {
                // already loaded
                return BitmapFactory.decodeFile(cache.getAbsolutePath());
            }
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                conn.setRequestMethod("GET");
                // Reading uses the same timeout as connecting.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                inputStream = conn.getInputStream();
                // A null content type throws inside getCompressFormat and is caught below, giving
                // null.
                String contentType = conn.getContentType();
                Bitmap.CompressFormat format = getCompressFormat(contentType);
                if (format == null) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (bitmap == null) {
                    return null;
                }
                if (cacheEnabled) {
                    // The decoded bitmap is re-encoded at quality 100 rather than saving the raw
                    // bytes, so the cache file holds the chosen format's encoding.
                    outputStream = new FileOutputStream(cache);
                    bitmap.compress(format, 100, outputStream);
                    outputStream.flush();
                }
                return bitmap;
            } catch (Exception e) {
                Logger2.log(e);
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
