/*
 * Small URL and path checks that accept null or empty input and return false, null or "" for it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class UriUtil {
    public static boolean isHttpOrHttps(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The query parameter of the url, or null when the url has none or does not parse. */
    public static String getQueryParameter(String url, String key) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception e) {
            return null;
        }
    }

    /** A path that names an existing file, rather than an asset. */
    public static boolean isLocalFile(String path) {
        // Only absolute paths to an existing regular file pass; a directory or a relative path
        // gives false.
        return !TextUtils.isEmpty(path) && path.startsWith("/") && new File(path).isFile();
    }

    /** "png" of "data:image/png;base64,...", else "". */
    public static String extractImageFormat(String dataUrl) {
        if (dataUrl == null || !dataUrl.startsWith("data:image/")) {
            return "";
        }
        int end = dataUrl.indexOf(';');
        // Returns the text between the prefix and the first ';', e.g.
        // "data:image/svg+xml;base64,..." gives "svg+xml".
        return end < 0 ? "" : dataUrl.substring("data:image/".length(), end);
    }
}
