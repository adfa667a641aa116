/*
 * Downloads an image over HTTP on the calling thread and decodes it, so the caller blocks for up
 * to the 10-second connect and 10-second read timeouts.
 */
package com.netease.unisdk.gmbridge5.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.netease.unisdk.gmbridge5.log.NgLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    /** The image at url, or null when it cannot be fetched or decoded. */
    public static Bitmap returnNetworkImageBitMap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                // decodeStream returns null for data that is not an image, so a non-image response
                // also yields null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            NgLog.e("gm_bridge", "returnNetworkImageBitMap " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // The connection is released on success and on failure alike.
                conn.disconnect();
            }
        }
    }
}
