/*
 * Static helpers used by the network code: detecting optional libraries by class name, choosing
 * between text and byte bodies, reading and writing whole files, building query strings, hashing,
 * and converting between maps and JSON. Every method is stateless. The file helpers log and return
 * false or null on failure instead of throwing; readAll and jsonToMapSet are the exceptions and
 * pass their exceptions to the caller. Across a round trip through mapToJson and jsonToMapSet,
 * only one level of nested map comes back as a map.
 */
package com.netease.ntunisdk.evonet.base;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Helpers shared by CommonNet: which optional libraries are packaged, text/binary content, files,
 * query strings and the JSON form of queued requests.
 */
public class Utils {

    /**
     * Class.forName also runs the class's static initializer. Throwable is caught because a
     * missing or broken class can raise linkage errors as well as ClassNotFoundException, and any
     * of them counts as absent.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when the httpdns library is packaged.
     */
    public static boolean isSupportHttpDns() {
        return hasClass("com.netease.ntunisdk.httpdns.HttpDNSProxy");
    }

    /**
     * True when the Pharos diagnose library is packaged.
     */
    public static boolean isSupportDiagnose() {
        return hasClass("com.netease.pharos.diagnose.PharosDiagnose");
    }

    /**
     * True when UniSDK's base library is packaged, so logs go through UniSdkUtils.
     */
    public static boolean hasUseUniSDK() {
        return hasClass("com.netease.ntunisdk.base.UniSdkUtils");
    }

    /**
     * Text bodies are kept as strings, anything else as bytes. A missing content type counts as
     * text.
     */
    public static boolean isTextContent(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return true;
        }
        // Matching ignores case and works by substring. So application/json; charset=utf-8 and
        // application/problem+json are text, while image/png is kept as bytes.
        String type = contentType.toLowerCase(Locale.ROOT);
        return type.startsWith("text/") || type.contains("json") || type.contains("xml")
                || type.contains("javascript") || type.contains("x-www-form-urlencoded");
    }

    public static boolean writeFile(String path, String content) {
        if (TextUtils.isEmpty(path) || content == null) {
            return false;
        }
        // String.getBytes() with no argument encodes with the platform default charset.
        return writeFile(path, content.getBytes());
    }

    public static boolean writeFile(String path, byte[] content) {
        OutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            // Missing parent directories are created first. If that fails, opening the stream
            // throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // append is false, so an existing file is replaced, not extended.
            out = new FileOutputStream(file, false);
            out.write(content);
            return true;
        } catch (Exception e) {
            Logger.logStackTrace(e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public static String readFile(String path, String charset) {
        // A missing path or a directory returns null without logging. Read or charset errors are
        // logged and also give null.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return new String(readAll(in), charset);
        } catch (Exception e) {
            Logger.logStackTrace(e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Reads to end of stream; the caller owns the stream and must close it.
     */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Null is ignored and close errors are dropped, so this can run in finally blocks without
     * hiding the first exception.
     */
    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The parameters as a URL-encoded query string, "a=1&b=x+y".
     */
    public static String encodeQs(Map<String, String> params) {
        // Unsorted and encoded, so key order follows the map's own iteration order.
        return createLinkString(params, false, true);
    }

    /**
     * Joins the parameters as key=value with "&", sorted by key when sort is set, URL-encoded
     * (UTF-8) when encode is set; a null value is written as empty.
     */
    public static String createLinkString(Map<String, String> params, boolean sort, boolean encode) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        // The keys are copied into a list so they can be sorted without changing the map.
        List<String> keys = new ArrayList<>(params.keySet());
        if (sort) {
            java.util.Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // Example: with sort and encode on, {b="x y", a=null} gives a=&b=x+y.
            String value = params.get(key) == null ? "" : params.get(key);
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(encode ? URLEncoder.encode(key, "UTF-8") : key).append('=')
                        .append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (Exception e) {
                sb.append(key).append('=').append(value);
            }
        }
        return sb.toString();
    }

    /**
     * The host of a URL, or null.
     */
    public static String parseDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Only the host is returned, without port or path. A string with no authority part
            // gives null.
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, null on failure.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            // %02x prints a byte as two unsigned hex digits, for example -1 as ff and 10 as 0a, so
            // the result is always 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A map as JSON; nested maps become nested objects and null values are left out.
     */
    public static JSONObject mapToJson(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            try {
                if (value instanceof Map) {
                    // Nested maps recurse to any depth; the cast to Map<String, ?> is unchecked.
                    json.put(entry.getKey(), mapToJson((Map<String, ?>) value));
                } else if (value != null) {
                    json.put(entry.getKey(), value);
                }
            } catch (Exception e) {
                // An entry that JSONObject rejects is logged and skipped, and the remaining
                // entries are still added.
                Logger.logStackTrace(e);
            }
        }
        return json;
    }

    /**
     * Reverses mapToJson: numbers, booleans and strings keep their types, nested objects become
     * TreeMap&lt;String, String&gt;, JSON null becomes null.
     */
    public static Map<String, Object> jsonToMapSet(String jsonStr) throws org.json.JSONException {
        // A TreeMap hands back keys in sorted order, whatever order the JSON had.
        Map<String, Object> map = new TreeMap<>();
        JSONObject json = new JSONObject(jsonStr);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                JSONObject inner = (JSONObject) value;
                TreeMap<String, String> innerMap = new TreeMap<>();
                Iterator<String> innerKeys = inner.keys();
                while (innerKeys.hasNext()) {
                    String innerKey = innerKeys.next();
                    // optString turns every nested value into text. A nested 5 comes back as "5",
                    // and a map two levels deep comes back as its JSON string.
                    innerMap.put(innerKey, inner.optString(innerKey));
                }
                map.put(key, innerMap);
            } else {
                // JSONObject.NULL is mapped to Java null, which TreeMap accepts as a value.
                map.put(key, value == JSONObject.NULL ? null : value);
            }
        }
        return map;
    }
}
