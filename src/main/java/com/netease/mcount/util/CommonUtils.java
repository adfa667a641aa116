/*
 * Static helpers used across the logging code: clock correction, probes for classes and
 * permissions, URL splitting, MD5 and HMAC-SHA256 hex digests, Base64 wrappers, date formatting,
 * and conversions between maps, key/value arrays and JSON objects. The time helpers read the
 * shared ClientLogConfigs fields, so formatCurrentTime follows whatever offset those fields hold.
 * signHmacSha256 turns both strings into UTF-8 bytes and passes them to the private hmacSha256,
 * which renders the MAC through toHexBytes and the HEX digit table. Most failures are logged
 * through DebugLog and become a null, false, empty or partial result instead of being thrown.
 */
package com.netease.mcount.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;
import com.netease.mcount.clientlog.ClientLogConfigs;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonUtils {

    public static long getCorrectedTimeMillis() {
        // A non-positive lastWriteTime means no offset is known, so the wall clock is used as is.
        if (ClientLogConfigs.lastWriteTime <= 0L) {
            return System.currentTimeMillis();
        } else {
            // Otherwise the time is rebuilt from the monotonic elapsed clock plus lastWriteTime
            // minus invalidTime. For example, lastWriteTime 1000, invalidTime 400 and
            // elapsedRealtime 50 give 650, and this value does not move when the wall clock is
            // changed.
            return SystemClock.elapsedRealtime() + ClientLogConfigs.lastWriteTime - ClientLogConfigs.invalidTime;
        }
    }

    public static boolean isHttpDnsMissing() {
        return !CommonUtils.isClassPresent("com.netease.ntunisdk.core.httpdns.HttpDnsAgent");
    }

    public static String getUrlOrigin(String url) {
        final Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public static boolean isClassPresent(String cls) {
        try {
            // Class.forName also runs the class's static initializers.
            Class.forName(cls);
            return true;
        } catch (Exception ignored) {
        } catch (Throwable e) {
            // Ordinary exceptions such as ClassNotFoundException are swallowed silently, while
            // errors such as linkage failures are logged; both return false.
            DebugLog.logException(e);
        }

        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int result = pm.checkPermission(permission, packageName);
            // The check is made against this app's own package, and any failure counts as not
            // granted.
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return false;
    }

    public static byte[] md5(byte[] bytes) {
        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // This returns null instead of throwing, so callers must check for it.
            return null;
        }

        md5.update(bytes);

        return md5.digest();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            // Masking removes sign extension, so byte -1 becomes 255 and prints as ff.
            int value = b & 0xFF;

            // Single-digit values get a leading zero so that each byte yields exactly two
            // characters; for example, 10 becomes 0a.
            if (Integer.toHexString(value).length() == 1) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(value));
        }

        return sb.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatCurrentTime() {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads; the text uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(getCorrectedTimeMillis()));
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTime(final long msUTC) {
        // msUTC is epoch milliseconds, but the text is rendered in the device's default time zone,
        // not in UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(msUTC));
    }

    public static String getUrlLastSegment(String url) {
        Uri uri = Uri.parse(url);
        // The result is null when the URL has no path segments.
        return uri.getLastPathSegment();
    }

    public static JSONObject mapToJson(Map properties) {
        if (properties == null) {
            return null;
        }

        final JSONObject segmentationJson = new JSONObject();

        // Keys are cast to String and trimmed, so keys that differ only by surrounding spaces
        // collapse and the last one iterated wins; a put that fails is logged and that entry is
        // skipped.
        for (Object o : properties.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;

            try {
                segmentationJson.put(((String) entry.getKey()).trim(), entry.getValue());
            } catch (JSONException e) {
                DebugLog.logException(e);
            }
        }

        return segmentationJson;
    }

    public static String encodeBase64(final String text) {
        if (text == null) {
            return null;
        }

        return Base64Codec.encode(text.getBytes(), 2);
    }

    public static String decodeBase64(final String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64Codec.decode(encoded, 2));
    }

    public static String joinKeys(String key, String remainingKeys) {
        return key + "_" + remainingKeys;
    }

    public static String signHmacSha256(String key, String body) {

        try {
            // Both strings are encoded as UTF-8, which every Java runtime supports, so the
            // signature does not depend on the default charset.
            return hmacSha256(key.getBytes("UTF-8"), body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException(e);
        }

        return "";
    }

    public static boolean isWifiConnected(Context context) {
        return "wifi".equals(DeviceInfoCache.getNetworkType());
    }

    // encoded as hex string
    private static String hmacSha256(byte[] key, byte[] content) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            
            byte[] b = mac.doFinal(content);
            // The 32-byte MAC is expanded into 64 lowercase hex characters.
            b = toHexBytes(b);
            return new String(b);
        } catch (Exception e) {
            // Crypto failures are rethrown unchecked, so signHmacSha256 only shields its callers
            // from encoding errors.
            throw new RuntimeException(e);
        }
    }

    private static byte[] toHexBytes(byte[] x) {
        byte[] h = new byte[x.length*2];
        // Masking with 0xFF before the shift stops a negative byte from sign-extending into an
        // out-of-range index. For example, byte 0xA7 gives HEX[10] 'a' and then HEX[7] '7'.
        for (int i = 0; i < x.length; ++i) {
            // pick upper 4 bits and lower 4 bits
            h[i*2] = HEX[(x[i] & 0xFF) >>> 4];
            h[i*2+1] = HEX[x[i] & 0x0F];
        }
        return h;
    }

    /**
     * This table holds the lowercase hex digits, indexed by nibble values 0 to 15.
     */
    private static final byte[] HEX = new byte[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static JSONObject buildStepEvent(String step, String key, Map sgmHash) {
        JSONObject stepEvent = new JSONObject();

        try {
            // A JSONException leaves the object partly filled, and it is still returned.
            stepEvent.put("step", step);
            //  "raw_info":{"key":"xxx","segmentation":{"key1":"value1","key2":18}}}
            JSONObject rawInfo = new JSONObject();
            rawInfo.put("key", key);
            JSONObject sgm = new JSONObject(sgmHash);
            rawInfo.put("segmentation", sgm);
            stepEvent.put("raw_info", rawInfo);
        } catch (JSONException e) {
            DebugLog.logException(e);
        }
        return stepEvent;
    }

    public static void addTaskIdHeader(HashMap headers) {
        String transId = ClientLogAgent.getInst().getTransId();
        String uniTransId = ClientLogAgent.getInst().getUniTransactionId();
        if (!TextUtils.isEmpty(transId)) {
            // The header is added only when transId is non-empty; a null uniTransId is formatted
            // as the text null.
            headers.put("X-TASK-ID", String.format("transid=%s,uni_transaction_id=%s", transId, uniTransId));
        }
    }

    public static Map toMap(Object[] objects) {
        Map map = new HashMap();

        // The array is read as key, value pairs, and a null or odd-length array gives an empty
        // map. For example, {"a",1,"b",2} gives a=1 and b=2; keys go through String.valueOf, and a
        // repeated key keeps its last value.
        if (objects != null && objects.length % 2 == 0) {
            for (int i = 0; i < objects.length; i += 2) {
                Object key = objects[i];
                Object value = objects[i + 1];
                map.put(String.valueOf(key), value);
            }
        }
        return map;
    }

    public static void putAll(JSONObject jsonObject, Map map) {
        if (map == null) {
            return;
        }

        Set set = map.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                // putOpt skips null values, so those keys are left out; a key that is not a String
                // makes the cast throw.
                jsonObject.putOpt(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isSuccessCode(int httpcode) {
        // Only 200 and 201 count as success, so other 2xx codes such as 204 do not.
        return httpcode == HttpURLConnection.HTTP_OK
                || httpcode == HttpURLConnection.HTTP_CREATED;
    }
}
