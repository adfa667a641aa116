/*
 * Classifies WebView traffic into two string-labelled enums: ErrorType from a WebViewClient error
 * code and ResourceType from a request. guessResourceType first asks guessTypeFromAcceptHeader,
 * which returns null when nothing matches so the caller can fall back. Only then does it call
 * guessTypeFromUrl, which always returns a value and is the only source of XHR.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import static android.webkit.WebViewClient.ERROR_AUTHENTICATION;
import static android.webkit.WebViewClient.ERROR_BAD_URL;
import static android.webkit.WebViewClient.ERROR_CONNECT;
import static android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
import static android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND;
import static android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
import static android.webkit.WebViewClient.ERROR_IO;
import static android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION;
import static android.webkit.WebViewClient.ERROR_REDIRECT_LOOP;
import static android.webkit.WebViewClient.ERROR_TIMEOUT;
import static android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME;

import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * WebResource 工具类
 * 提供资源类型判断和错误类型识别功能
 */
public class WebResourceUtil {

    /**
     * 资源类型枚举
     */
    public enum ResourceType {
        DOCUMENT("document"),
        STYLESHEET("stylesheet"),
        SCRIPT("script"),
        IMAGE("image"),
        FONT("font"),
        VIDEO("video"),
        AUDIO("audio"),
        JSON("json"),
        XML("xml"),
        XHR("xhr"),
        OTHER("other");

        /**
         * Lowercase label returned by both getValue and toString, for example "stylesheet" for
         * STYLESHEET; ErrorType uses the same scheme.
         */
        private final String value;

        ResourceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * 错误类型枚举
     */
    public enum ErrorType {
        DNS_ERROR("dns_error"),
        CONNECT_FAILED("connect_failed"),
        TIMEOUT("timeout"),
        SSL_ERROR("ssl_error"),
        AUTH_ERROR("auth_error"),
        PROXY_AUTH_ERROR("proxy_auth_error"),
        IO_ERROR("io_error"),
        FILE_NOT_FOUND("file_not_found"),
        TOO_MANY_REQUESTS("too_many_requests"),
        UNSUPPORTED_SCHEME("unsupported_scheme"),
        UNSUPPORTED_AUTH_SCHEME("unsupported_auth_scheme"),
        BAD_URL("bad_url"),
        UNKNOWN("unknown");

        private final String value;

        ErrorType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private WebResourceUtil() {
        // 工具类不允许实例化
    }

    // ==================== 错误类型转换 ====================

    /**
     * 根据错误码获取错误类型
     *
     * @param errorCode WebView 错误码
     * @return 错误类型枚举
     */
    public static ErrorType getErrorType(int errorCode) {
        // Any value not matched by a case below returns UNKNOWN.
        switch (errorCode) {
            case ERROR_HOST_LOOKUP:
                return ErrorType.DNS_ERROR;

            case ERROR_CONNECT:
                return ErrorType.CONNECT_FAILED;

            case ERROR_TIMEOUT:
                return ErrorType.TIMEOUT;

            case ERROR_FAILED_SSL_HANDSHAKE:
                return ErrorType.SSL_ERROR;

            case ERROR_UNSUPPORTED_SCHEME:
                return ErrorType.UNSUPPORTED_SCHEME;

            case ERROR_UNSUPPORTED_AUTH_SCHEME:
                return ErrorType.UNSUPPORTED_AUTH_SCHEME;

            case ERROR_AUTHENTICATION:
                return ErrorType.AUTH_ERROR;

            case ERROR_PROXY_AUTHENTICATION:
                return ErrorType.PROXY_AUTH_ERROR;

            case ERROR_BAD_URL:
                return ErrorType.BAD_URL;

            // A redirect loop is reported as TOO_MANY_REQUESTS as well, so the two codes cannot be
            // told apart from the result.
            case ERROR_REDIRECT_LOOP:
            case ERROR_TOO_MANY_REQUESTS:
                return ErrorType.TOO_MANY_REQUESTS;

            case ERROR_IO:
                return ErrorType.IO_ERROR;

            case ERROR_FILE_NOT_FOUND:
                return ErrorType.FILE_NOT_FOUND;

            default:
                return ErrorType.UNKNOWN;
        }
    }

    // ==================== 资源类型判断 ====================

    /**
     * 根据请求信息判断资源类型
     *
     * @param request WebResourceRequest
     * @return 资源类型枚举
     */
    public static ResourceType guessResourceType(WebResourceRequest request) {
        // A null request is OTHER without looking at headers or URL.
        if (request == null) {
            return ResourceType.OTHER;
        }

        // 优先通过 Accept 请求头判断
        Map<String, String> headers = request.getRequestHeaders();
        if (headers != null) {
            // Only the exact keys "Accept" and "accept" are looked up, so a map using another
            // capitalisation, such as "ACCEPT", goes straight to the URL check.
            String accept = headers.get("Accept");
            if (accept == null) {
                accept = headers.get("accept");
            }
            if (accept != null) {
                ResourceType type = guessTypeFromAcceptHeader(accept);
                if (type != null) {
                    return type;
                }
            }
        }

        // 通过 URL 扩展名判断
        String url = request.getUrl() != null ? request.getUrl().toString() : "";
        // A missing URL becomes an empty string, which guessTypeFromUrl maps to OTHER.
        return guessTypeFromUrl(url);
    }

    /**
     * 根据 Accept 请求头判断资源类型
     */
    public static ResourceType guessTypeFromAcceptHeader(String accept) {
        // Checks run in a fixed order and the first substring match wins, so
        // "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp" gives DOCUMENT even
        // though it also names XML and images. Returns null, not OTHER, when the value is null,
        // empty or matches no rule; XHR is never returned.
        if (accept == null || accept.isEmpty()) {
            return null;
        }

        // Lowercasing makes matches case-insensitive, so "Text/CSS" gives STYLESHEET.
        String acceptLower = accept.toLowerCase();

        if (acceptLower.contains("text/html") || acceptLower.contains("application/xhtml")) {
            return ResourceType.DOCUMENT;
        }
        if (acceptLower.contains("text/css")) {
            return ResourceType.STYLESHEET;
        }
        // Matches both application/javascript and text/javascript, and any other value that merely
        // contains either word.
        if (acceptLower.contains("javascript") || acceptLower.contains("ecmascript")) {
            return ResourceType.SCRIPT;
        }
        if (acceptLower.contains("image/")) {
            return ResourceType.IMAGE;
        }
        if (acceptLower.contains("font/") || acceptLower.contains("application/font")) {
            return ResourceType.FONT;
        }
        if (acceptLower.contains("video/")) {
            return ResourceType.VIDEO;
        }
        if (acceptLower.contains("audio/")) {
            return ResourceType.AUDIO;
        }
        if (acceptLower.contains("application/json")) {
            return ResourceType.JSON;
        }
        if (acceptLower.contains("application/xml") || acceptLower.contains("text/xml")) {
            return ResourceType.XML;
        }

        return null;
    }

    /**
     * 根据 URL 扩展名判断资源类型
     */
    public static ResourceType guessTypeFromUrl(String url) {
        // Null or empty URLs return OTHER; otherwise a result is always returned, never null.
        if (url == null || url.isEmpty()) {
            return ResourceType.OTHER;
        }

        String urlLower = url.toLowerCase();

        // 移除查询参数和锚点
        int queryIndex = urlLower.indexOf('?');
        if (queryIndex > 0) {
            urlLower = urlLower.substring(0, queryIndex);
        }
        int hashIndex = urlLower.indexOf('#');
        // Handles a fragment with no query, so "page.css#x" becomes "page.css".
        if (hashIndex > 0) {
            urlLower = urlLower.substring(0, hashIndex);
        }

        // 脚本
        if (urlLower.endsWith(".js")) {
            return ResourceType.SCRIPT;
        }

        // 样式表
        if (urlLower.endsWith(".css")) {
            return ResourceType.STYLESHEET;
        }

        // 图片
        if (urlLower.endsWith(".png") || urlLower.endsWith(".jpg") ||
            urlLower.endsWith(".jpeg") || urlLower.endsWith(".gif") ||
            urlLower.endsWith(".webp") || urlLower.endsWith(".svg") ||
            urlLower.endsWith(".ico") || urlLower.endsWith(".bmp")) {
            return ResourceType.IMAGE;
        }

        // 字体
        if (urlLower.endsWith(".woff") || urlLower.endsWith(".woff2") ||
            urlLower.endsWith(".ttf") || urlLower.endsWith(".eot") ||
            urlLower.endsWith(".otf")) {
            return ResourceType.FONT;
        }

        // 视频
        if (urlLower.endsWith(".mp4") || urlLower.endsWith(".webm") ||
            urlLower.endsWith(".m3u8") || urlLower.endsWith(".ts") ||
            urlLower.endsWith(".avi") || urlLower.endsWith(".mov")) {
            // ".ts" is classed as video, not script.
            return ResourceType.VIDEO;
        }

        // 音频
        if (urlLower.endsWith(".mp3") || urlLower.endsWith(".wav") ||
            urlLower.endsWith(".ogg") || urlLower.endsWith(".aac") ||
            urlLower.endsWith(".flac")) {
            return ResourceType.AUDIO;
        }

        // JSON
        if (urlLower.endsWith(".json")) {
            return ResourceType.JSON;
        }

        // XML
        if (urlLower.endsWith(".xml")) {
            return ResourceType.XML;
        }

        // HTML 文档
        if (urlLower.endsWith(".html") || urlLower.endsWith(".htm")) {
            return ResourceType.DOCUMENT;
        }

        // 常见 API 路径
        if (urlLower.contains("/api/") || urlLower.contains("/ajax/") ||
            urlLower.contains("/graphql")) {
            // Reached only when no extension matched, so "/api/user.json" is JSON, while
            // "/api/user" or "/v1/graphql" gives XHR.
            return ResourceType.XHR;
        }

        // Anything else, such as "/" or "/download", is OTHER.
        return ResourceType.OTHER;
    }
}
