/*
 * Joins every input that decides the canary result into one pipe-separated string. It returns the
 * MD5 of that string as lowercase hex, so equal inputs always give equal fingerprints.
 */
package com.netease.ntunisdk.modules.canary.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 设备指纹：对决定灰度结果的全部输入（游戏、平台、包名、渠道、debug、设备种子、各 SDK 版本）
 * 取 MD5，输入相同则指纹相同。SDK 按名称排序，与注册顺序无关。
 */
public final class FingerprintGenerator {

    private FingerprintGenerator() {}

    public static String generate(String gameId, String platform, String packageName, String appChannel,
                                  boolean isDebug, int deviceSeed, Map<String, String> sdkVersions) {
        StringBuilder sb = new StringBuilder();
        sb.append(gameId).append('|').append(platform).append('|').append(packageName).append('|')
                .append(appChannel).append('|').append(isDebug ? 1 : 0).append('|').append(deviceSeed);
        if (sdkVersions != null) {
            // Example: gameId g1, platform ad, package p, channel c, debug true, seed 7 and
            // versions {b:2, a:1} give "g1|ad|p|c|1|7|a:1|b:2"; the TreeMap sorts the keys.
            for (Map.Entry<String, String> sdk : new TreeMap<>(sdkVersions).entrySet()) {
                sb.append('|').append(sdk.getKey()).append(':').append(sdk.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogHelper.e("Fingerprint digest failed: " + e.getMessage());
            // Callers get "" instead of a hash when the digest cannot be computed.
            return "";
        }
    }
}
