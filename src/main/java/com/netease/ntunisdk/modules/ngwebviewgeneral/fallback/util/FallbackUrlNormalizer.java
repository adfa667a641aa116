package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.util;

import android.net.Uri;

import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support.FallbackLog;

/**
 * URL 标准化工具类
 * <p>
 * 公共 URL 处理逻辑。
 */
public final class FallbackUrlNormalizer {

    private static final String TAG = "FallbackUrlNormalizer";

    private FallbackUrlNormalizer() {
        // 工具类，禁止实例化
    }

    /**
     * 提取 URL 的 path 用于匹配（忽略 query 和 fragment）
     *
     * @param url 原始 URL
     * @return scheme://host + path
     */
    public static String normalize(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();

            if (scheme != null && host != null) {
                path = path != null ? path : "";
                return scheme + "://" + host + path;
            }
        } catch (Exception e) {
            FallbackLog.e(TAG, "normalize error: " + url, e);
        }
        return url;
    }

    /**
     * 提取域名
     *
     * @param url 原始 URL
     * @return scheme://host
     */
    public static String normalizeToHost(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            if (scheme != null && host != null) {
                return scheme + "://" + host;
            }
        } catch (Exception e) {
            FallbackLog.e(TAG, "normalizeToHost error: " + url, e);
        }
        return url;
    }
}
