/*
 * Turns a page-relative path into an absolute URL, and guesses a WebView request's resource type
 * from its URL suffix and Accept header. pathToTotalUrl borrows the scheme, host and port from an
 * okhttp HttpUrl origin. Each guess method returns true on the first matching signal. guessHtml
 * lowercases the URL itself, while guessImage and guessMedia expect the caller to pass an already
 * lowercased URL alongside the request.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support;

import android.webkit.WebResourceRequest;

import okhttp3.HttpUrl;

import java.util.Map;

/**
 * Web 工具类
 * <p>
 * 提供 Web 相关的通用工具方法，包括 URL 处理、资源类型判断等。
 * </p>
 *
 */
public final class WebUtil {

    /**
     * 将路径转换为完整 URL
     *
     * @param origin 原始 URL
     * @param path   路径或完整 URL
     * @return 完整的 URL 字符串，如果 path 已经是完整 URL 则直接返回
     */
    public static String pathToTotalUrl(HttpUrl origin, String path) {
        // If either input is null, the path comes back unchanged, which may be null.
        if (origin == null || path == null) {
            return path;
        }

        // Anything beginning with "http" is treated as already absolute and returned as is.
        if (path.startsWith("http")) {
            return path;
        }

        if (path.startsWith("//")) {
            return origin.scheme() + ":" + path;
        }

        String query = null;
        int queryIndex = path.indexOf('?');
        if (queryIndex != -1) {
            query = path.substring(queryIndex + 1);
            path = path.substring(0, queryIndex);
        }

        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(origin.scheme());
        builder.host(origin.host());
        builder.port(origin.port());
        // A leading slash is added because HttpUrl.Builder rejects an encoded path that does not
        // start with '/'.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        builder.encodedPath(path);
        if (query != null) {
            builder.encodedQuery(query);
        }
        HttpUrl u = builder.build();
        return u.toString();
    }

    /**
     * 判断请求是否为 HTML 资源
     *
     * @param request WebView 资源请求
     * @return 如果是 HTML 资源返回 true
     */
    public static boolean guessHtml(WebResourceRequest request) {
        String url = request.getUrl().toString().toLowerCase();
        if (url.endsWith(".html") || url.endsWith(".htm")) {
            return true;
        }
        Map<String, String> headers = request.getRequestHeaders();
        String accept = headers.get("Accept");
        if (accept != null && accept.contains("text/html")) {
            return true;
        }

        if (url.endsWith("/")) {
            return true;
        }

        return false;
    }

    /**
     * 判断请求是否为图片资源
     *
     * @param request WebView 资源请求
     * @param url     URL 字符串（已转小写）
     * @return 如果是图片资源返回 true
     */
    public static boolean guessImage(WebResourceRequest request, String url) {
        Map<String, String> headers = request.getRequestHeaders();
        String accept = headers.get("Accept");
        if (accept != null && accept.contains("image/")) {
            return true;
        }

        // Extension checks test only the end of the string, so a URL with a query such as
        // "a.png?v=1" can match only through the Accept header.
        if (guessResource(url, "jpg") ||
                guessResource(url, "jpeg") ||
                guessResource(url, "png") ||
                guessResource(url, "webp") ||
                guessResource(url, "gif") ||
                guessResource(url, "svg") ||
                guessResource(url, "ico")) {
            return true;
        }
        return false;
    }

    /**
     * 判断请求是否为媒体资源
     *
     * @param request WebView 资源请求
     * @param url     URL 字符串（已转小写）
     * @return 如果是媒体资源返回 true
     */
    public static boolean guessMedia(WebResourceRequest request, String url) {
        Map<String, String> headers = request.getRequestHeaders();
        String accept = headers.get("Accept");
        if (accept != null && (accept.contains("audio/") || accept.contains("video/"))) {
            return true;
        }

        return guessResource(url, "mp3") ||
                guessResource(url, "mp4") ||
                guessResource(url, "webm") ||
                guessResource(url, "ogg") ||
                guessResource(url, "aac");
    }

    /**
     * Besides the extension, this overload also accepts a "/type/" path segment. For example, ext
     * "png" with type "image" matches both "x.png" and "/image/123".
     */
    public static boolean guessResource(String url, String ext, String type) {
        if (url.endsWith("." + ext)) {
            return true;
        }
        if (url.contains("/" + type + "/")) {
            return true;
        }
        return false;
    }

    public static boolean guessResource(String url, String ext) {
        if (url.endsWith("." + ext)) {
            return true;
        }
        return false;
    }
}
