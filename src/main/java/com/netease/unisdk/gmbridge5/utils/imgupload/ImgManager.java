/*
 * Prepares an image for the GM page and uploads it. uploadImg runs on TaskExecutor's pool, where
 * createSuitableImgFile decodes the Uri or path, re-encodes it as JPEG at falling quality until it
 * fits 2 MiB and writes it under the cache directory. post then sends that file as a single
 * multipart part named "file". The response body, or "" on any failure, is handed back on the main
 * thread along with the page's callback name.
 */
package com.netease.unisdk.gmbridge5.utils.imgupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.task.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Images the GM page uploads: made small enough (JPEG, quality lowered until the file fits) and
 * posted to the page's upload address as multipart form data.
 */
public class ImgManager {
    private static final String TAG = "gm_bridge";
    private static final String BOUNDARY = "gmbridge-upload-boundary";

    /** A JPEG copy of the image (a content Uri or a file path) of at most maxBytes; null if it cannot be read. */
    public static String createSuitableImgFile(Context context, Object image, int maxBytes) {
        try {
            Bitmap bitmap;
            if (image instanceof Uri) {
                try (InputStream in = context.getContentResolver().openInputStream((Uri) image)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                // Anything that is not a Uri is read as a path via String.valueOf, so a null image
                // becomes the path "null", which fails to decode and returns null.
                bitmap = BitmapFactory.decodeFile(String.valueOf(image));
            }
            if (bitmap == null) {
                return null;
            }
            byte[] data;
            // Qualities tried are 95, 85, … 15, at most nine encodings. After the pass at 15,
            // quality drops to 5 and the loop stops, and that last result is written even if it is
            // still over maxBytes.
            int quality = 95;
            do {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                data = out.toByteArray();
                quality -= 10;
            } while (data.length > maxBytes && quality > 5);
            // Each call writes a new cache file named by the current time in milliseconds.
            File file = new File(context.getCacheDir(), "gm_upload_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return file.getPath();
        } catch (Exception e) {
            NgLog.e(TAG, "createSuitableImgFile: " + e.getMessage());
            return null;
        }
    }

    /** Uploads the image (a content Uri or a file path) on a worker; the listener hears on the main thread. */
    public static void uploadImg(final Context context, final UploadInfo info, final Object image, final IUploadFinishListener listener) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                String result = "";
                // The limit is 2 × 1024 × 1024 = 2,097,152 bytes.
                String path = createSuitableImgFile(context, image, 1024 * 1024 * 2);
                // An unreadable image or a missing url parameter skips the network entirely and
                // reports "".
                if (path != null && info.uploadUrl != null) {
                    result = post(info.uploadUrl, new File(path));
                }
                final String answer = result;
                // The listener is called on every path, success or not, and always on the main
                // thread.
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(answer, info.callback);
                    }
                });
            }
        });
    }

    private static String post(String url, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = conn.getOutputStream()) {
                // The body is laid out as a boundary line, the part headers, a blank line, the raw
                // JPEG bytes and then the closing boundary ending in "--". The boundary text must
                // match the one in the Content-Type header.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(java.nio.file.Files.readAllBytes(file.toPath()));
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Only 2xx counts as success: 200 / 100 = 2 passes, while 302 / 100 = 3 or 404 / 100 =
            // 4 returns "" without reading a body.
            if (conn.getResponseCode() / 100 != 2) {
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            NgLog.e(TAG, "upload " + url + ": " + e.getMessage());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
