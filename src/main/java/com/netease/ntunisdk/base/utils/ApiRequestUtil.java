/*
 * Builds the signing headers for a request. Crypto supplies both the signed text and the HMAC, and
 * an optional timestamp and nonce are appended to that text before signing. Request times come
 * from the uptime clock plus a stored offset, which generateTimestampDiff refreshes from the wall
 * clock.
 */
package com.netease.ntunisdk.base.utils;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

/**
 * Secure headers of a signed request: the signature covers the request and, with a timestamp,
 * a time and a nonce so that a captured request cannot be replayed.
 */
public class ApiRequestUtil {
    /** Wall clock minus uptime when last taken, so request times do not follow later clock changes. */
    private static volatile long sTimestampDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    public static void generateTimestampDiff() {
        sTimestampDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    static long timestamp() {
        // Uptime plus the offset gives wall-clock milliseconds as of the last refresh, cut to
        // whole seconds; e.g. uptime 5,000 ms with offset 1,000,000 ms gives 1005.
        return (SystemClock.elapsedRealtime() + sTimestampDiff) / 1000;
    }

    /**
     * Adds X-Client-Sign (HMAC-SHA256 under key); withTimestamp adds X-Client-Timestamp and
     * X-Client-Nonce, which the signature then covers too.
     */
    public static void addSecureHeader(Map<String, String> headers, String key, String method, String url,
                                       String body, boolean withTimestamp) throws Exception {
        String src = Crypto.getSignSrc(method, url, body);
        if (withTimestamp) {
            String ts = String.valueOf(timestamp());
            // Gives a random 64-bit value as 16 zero-padded hex digits; a negative long prints in
            // its two's-complement form.
            String nonce = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
            headers.put("X-Client-Timestamp", ts);
            headers.put("X-Client-Nonce", nonce);
            // Because ts and nonce are part of the signed text, changing either header breaks the
            // signature.
            src = src + ts + nonce;
        }
        headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(key, src));
    }
}
