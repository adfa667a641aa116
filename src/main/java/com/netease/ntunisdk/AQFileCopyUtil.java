/*
 * Copies the bytes behind a content uri into a fixed cache subfolder and returns the copy's file
 * path.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * From Android Q on, a screenshot is read through its content uri only: this copies it into the
 * app's cache under its display name, where the watermark and compression steps can work on it.
 */
final class AQFileCopyUtil {
    private AQFileCopyUtil() {
    }

    /** The copy's path, or null when the uri cannot be read. */
    static String getPathFromInputStreamUri(Context context, Uri uri, String displayName) {
        File dir = new File(context.getCacheDir(), "catch_screenshot");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // getName drops any directories in the display name, so "a/b.png" becomes b.png inside the
        // folder; a null name becomes screenshot.png, and an existing copy with the same name is
        // overwritten.
        File copy = new File(dir, new File(displayName == null ? "screenshot.png" : displayName).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
