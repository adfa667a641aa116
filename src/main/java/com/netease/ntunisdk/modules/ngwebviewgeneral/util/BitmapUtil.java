/*
 * Turns base64 text, image files and downloaded data into Bitmaps, optionally scaled to an exact
 * size. Bad image data gives null rather than an exception; only the download, whose network
 * errors propagate, and scaling to a non-positive size throw.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

    /**
     * Pairs the decoded image with the response's Content-Type header, which is null when the
     * server sends none.
     */
    public static class RemoteBitmapResult {
        public final Bitmap bitmap;
        public final String contentType;

        RemoteBitmapResult(Bitmap bitmap, String contentType) {
            this.bitmap = bitmap;
            this.contentType = contentType;
        }
    }

    /** Decodes base64 image data, with or without a "data:image/...;base64," prefix. */
    public static Bitmap base64ToBitmap(String data) {
        byte[] bytes = decode(data);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scaling ignores aspect ratio and needs positive width and height; a failed decode stays
     * null.
     */
    public static Bitmap base64ToBitmap(String data, int width, int height) {
        return scale(base64ToBitmap(data), width, height);
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeFile(String path, int width, int height) {
        return scale(decodeFile(path), width, height);
    }

    /** Downloads an image; its bitmap is null when the answer is no image. */
    public static RemoteBitmapResult getRemoteBitmapWithContentType(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return new RemoteBitmapResult(BitmapFactory.decodeStream(in), conn.getContentType());
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] decode(String data) {
        if (data == null) {
            return null;
        }
        int comma = data.indexOf(',');
        // The prefix is cut at the first comma only when the text starts with "data:", so
        // "data:image/png;base64,AAAA" decodes "AAAA" while plain base64 is decoded whole.
        if (data.startsWith("data:") && comma > 0) {
            data = data.substring(comma + 1);
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
