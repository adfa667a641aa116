/*
 * Serves WebView resource loads through CommonNet, always as GET. callRequest copies the request
 * headers, adds the WebView's cookies, fetches a StreamResponse through the overridable httpStream
 * and writes any Set-Cookie values back into CookieManager. A main-frame 3xx is then answered with
 * a small HTML page that navigates to the Location. Failures and statuses of 300 or more return
 * null so the WebView loads normally; otherwise the open body stream is wrapped in a
 * WebResourceResponse. Outcomes go to the optional OnFallbackResultListener through notifyResult,
 * and the stream is closed on every path except success, where the WebView takes over reading it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.StreamResponse;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.IWebResourceRequestExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.FallbackConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support.FallbackLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于 CommonNet 的 WebView 资源请求执行器，能够拦截 <b>`HTTP(s) GET`</b> 请求。
 * <p>核心方法是 {@link #callRequest(WebView, WebResourceRequest)}；子类可覆盖 {@link #httpStream} 替换底层网络实现。</p>
 */
public class CommonNetWebResourceRequestExecutor implements IWebResourceRequestExecutor {

    private static final String TAG = "WebviewFallback";

    /**
     * Used when the response has no Content-Type.
     */
    private static final String DEFAULT_MIME_TYPE = "text/plain";
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * 无法获得有效响应或发生异常时上报的错误码。
     *
     * <p>其具体语义由同时传入的 {@code message} 字段说明；
     * 不应以此值作为常规 HTTP 请求错误的判定依据。</p>
     */
    private static final int UNKNOWN_ERROR_CODE = -99;

    /**
     * {@code message} 字段允许的最大长度。
     */
    private static final int MAX_ERROR_MSG_LENGTH = 200;

    /**
     * Kept instead of a prebuilt NetConfig because callRequest builds a fresh config per request
     * and then changes it for main frames; one shared config would carry that change into other
     * requests.
     */
    private final FallbackConfig fallbackConfig;

    private OnWebViewRequestInterceptListener onWebViewRequestInterceptListener;

    /**
     * Volatile so a listener set on one thread is seen by the threads that run callRequest.
     */
    private volatile OnFallbackResultListener mOnFallbackResultListener;
    /**
     * 构建一个新的 {@link CommonNetWebResourceRequestExecutor} 的实例。
     *
     * <p>每次请求时根据 {@link FallbackConfig} 构建新的 {@link NetConfig}。</p>
     *
     * @param fallbackConfig WebView 兜底功能的各项配置参数
     */
    public CommonNetWebResourceRequestExecutor(FallbackConfig fallbackConfig) {
        this.fallbackConfig = fallbackConfig;
    }

    private static NetConfig buildNetConfig(FallbackConfig fallbackConfig) {
        NetConfig netConfig = new NetConfig(
                (int) fallbackConfig.getConnectTimeoutMillis(),
                (int) fallbackConfig.getReadTimeoutMillis());
        netConfig.setRetryTimes(fallbackConfig.getRetryCount());
        return netConfig;
    }

    @Override
    public void setOnWebViewRequestInterceptListener(OnWebViewRequestInterceptListener onWebViewRequestInterceptListener) {
        this.onWebViewRequestInterceptListener = onWebViewRequestInterceptListener;
    }

    @Override
    public void setOnFallbackResultListener(OnFallbackResultListener listener) {
        this.mOnFallbackResultListener = listener;
    }

    /**
     * 使用 CommonNet 发起请求，并将响应转换为 {@link android.webkit.WebResourceResponse}。
     *
     * @param webView WebView 实例
     * @param request 资源请求对象
     * @return 请求成功返回 WebResourceResponse；失败返回 null
     */
    @Override
    public WebResourceResponse callRequest(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Copied so the Cookie header can be added without changing the request's own map. The
        // WebView's stored cookies for this URL replace any entry under the exact key "Cookie".
        Map<String, String> requestHeaders = new HashMap<>(request.getRequestHeaders());
        String webViewCookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(webViewCookie)) {
            requestHeaders.put("Cookie", webViewCookie);
        }
        boolean isForMainFrame = request.isForMainFrame();
        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "callRequest url: " + url + ", isForMainFrame: " + isForMainFrame);
        }

        StreamResponse streamResponse = null;
        try {
            // Built fresh on each call because the main-frame branch below turns off redirect
            // following on it.
            NetConfig netConfig = buildNetConfig(this.fallbackConfig);
            // 对于主框架请求，禁用自动跟随重定向，以便手动处理重定向
            if (isForMainFrame) {
                // With following off, a main-frame 3xx reaches the redirect branch and becomes a
                // client-side navigation, so the WebView itself moves to the new URL.
                netConfig.setFollowRedirects(false);
            }

            // 使用 httpStream 获取流式响应
            streamResponse = this.httpStream(NetMethod.GET, url, requestHeaders, null, netConfig);

            if (streamResponse == null) {
                FallbackLog.w(TAG, "CommonNet returned null StreamResponse, url: " + url);
                notifyResult(url, false, UNKNOWN_ERROR_CODE, "null response");
                return null;
            }
            // A negative httpCode is treated as a failure with no HTTP answer. The listener gets
            // CommonNet's own code and message instead of an HTTP status.
            if (streamResponse.httpCode < 0) {
                FallbackLog.w(TAG, "StreamResponse httpCode: " + streamResponse.httpCode + ", url: " + url);
                notifyResult(url, false, streamResponse.code, streamResponse.message);
                closeQuietly(streamResponse);
                return null;
            }

            // 同步 Cookie（从响应头中提取 Set-Cookie 并写入 WebView CookieManager）
            syncCookies(url, streamResponse.headers);

            // 主框架请求的重定向处理：通过返回 HTML 重定向页面实现
            if (isForMainFrame && isRedirectHttpCode(streamResponse.httpCode)) {
                // Cookies were already synced above, so any Set-Cookie sent with the redirect is
                // stored before the page navigates away. handleRedirectResponse can return null
                // when there is no Location or it resolves to this same URL; null is then
                // returned, although the listener is still told success with the 3xx code.
                WebResourceResponse redirectResponse = handleRedirectResponse(url, streamResponse);
                // 重定向是合法的 HTTP 交互，标记为成功
                notifyResult(url, true, streamResponse.httpCode, null);
                // 注意：重定向时返回的 HTML 脚本会导航到新 URL，WebView 会发起新的请求，
                // 因此这里关闭当前流。
                closeQuietly(streamResponse);
                return redirectResponse;
            }

            // 状态码 >= 300（未处理的 3xx 及错误码）：记录告警并返回 null，交给 WebView 默认处理。
            // message 字段携带 reason phrase，code 字段保留真实 HTTP 状态码。
            if (streamResponse.httpCode >= 300) {
                // Reached for 4xx and 5xx, for 3xx codes outside isRedirectHttpCode such as 304,
                // and for 3xx responses on requests that are not the main frame. Example: 404 is
                // reported with "Not Found", while 418 is reported with "Unknown".
                FallbackLog.w(TAG, "HTTP error httpCode: " + streamResponse.httpCode + ", url: " + url);
                notifyResult(url, false, streamResponse.httpCode, getReasonPhrase(streamResponse.httpCode));
                closeQuietly(streamResponse);
                return null;
            }

            // 请求成功
            notifyResult(url, true, streamResponse.httpCode, null);
            // 构建 WebResourceResponse（流式，不预读）
            return buildWebResourceResponse(url, streamResponse);
        } catch (Exception e) {
            // Covers failures anywhere from config building to response building. Whatever stream
            // was opened is closed here because no caller will own it. Example: an IOException
            // with message "timeout" is reported as "exception: IOException: timeout".
            FallbackLog.e(TAG, "callRequest exception, url: " + url, e);
            notifyResult(url, false, UNKNOWN_ERROR_CODE, "exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            closeQuietly(streamResponse);
            return null;
        }
    }

    /**
     * 从 {@link StreamResponse} 构建 {@link WebResourceResponse}，
     * 从 Content-Type 提取 MIME 类型和字符编码，从响应头中过滤不支持的 Header。
     *
     * <p>使用流式响应（bodyStream），直接传递给 WebResourceResponse，
     * 不预读整个 body，由 WebView 内部处理流的读取。</p>
     */
    private WebResourceResponse buildWebResourceResponse(String url, StreamResponse streamResponse) {
        // 提取 MIME 类型和编码
        String mimeType = DEFAULT_MIME_TYPE;
        // Default encoding when Content-Type has no charset parameter; DEFAULT_ENCODING is not
        // used here.
        String encoding = "utf-8";
        String contentType = null;

        if (!TextUtils.isEmpty(streamResponse.contentType)) {
            // Example: "text/html; charset=GBK" gives MIME "text/html" and encoding "GBK".
            // "application/json" has no ';', so the whole trimmed value becomes the MIME type and
            // the encoding stays utf-8.
            int semicolonIndex = streamResponse.contentType.indexOf(';');
            if (semicolonIndex >= 0) {
                mimeType = streamResponse.contentType.substring(0, semicolonIndex).trim();
                contentType = streamResponse.contentType.substring(semicolonIndex + 1);
                if (contentType.toLowerCase().contains("charset=")) {
                    String[] params = contentType.split(";");
                    for (String param : params) {
                        if (param.trim().toLowerCase().startsWith("charset=")) {
                            // Only the first charset parameter is used. It is matched
                            // case-insensitively, but its value keeps its original case.
                            encoding = param.trim().split("=")[1].trim();
                            break;
                        }
                    }
                }
            } else {
                mimeType = streamResponse.contentType.trim();
            }
        }

        // 构造符合系统限制的响应头
        Map<String, String> filteredHeaders = convertHeaders(streamResponse.headers);

        // 流式 InputStream 直接传递给 WebResourceResponse
        InputStream bodyInputStream = streamResponse.bodyStream;
        // A missing body becomes an empty stream, so the WebView always gets something to read.
        if (bodyInputStream == null) {
            bodyInputStream = new ByteArrayInputStream(new byte[0]);
        }

        // Codes missing from getReasonPhrase's table, such as 206, get "Unknown".
        String reasonPhrase = getReasonPhrase(streamResponse.httpCode);
        WebResourceResponse response = new WebResourceResponse(mimeType,
                encoding,
                bodyInputStream);
        // Set after construction because the three-argument constructor takes only the MIME type,
        // encoding and stream.
        response.setStatusCodeAndReasonPhrase(streamResponse.httpCode,
                reasonPhrase);
        response.setResponseHeaders(filteredHeaders);

        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "Request Successfully. url: " + url + ", MIME: " + mimeType + ", Encoding: " + encoding);
        }
        return response;
    }

    /**
     * 将 {@code Map<String, List<String>>} 格式的 headers 转换为
     * {@code WebResourceResponse.setResponseHeaders()} 可接受的
     * {@code Map<String, String>} 格式。
     *
     * <p>过滤规则：</p>
     * <ul>
     *     <li>黑名单 Header（Set-Cookie / Set-Cookie2）直接跳过，
     *     由 {@link #syncCookies} 单独处理</li>
     *     <li>多值 Header 用逗号拼接</li>
     *     <li>空值 Header 跳过</li>
     * </ul>
     */
    private Map<String, String> convertHeaders(Map<String, List<String>> headers) {
        // Multiple values are joined, not cut to the first. Example: {"Vary": ["Accept", null,
        // "Origin"]} gives "Accept, Origin". A list holding only nulls gives an empty string,
        // which is still put.
        Map<String, String> filteredHeaders = new HashMap<>();
        if (headers == null) {
            return filteredHeaders;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            if (headerName == null) {
                continue;
            }

            // 黑名单检查：不向 WebResourceResponse 传递 Set-Cookie
            if ("Set-Cookie".equalsIgnoreCase(headerName)
                    || "Set-Cookie2".equalsIgnoreCase(headerName)) {
                continue;
            }

            List<String> values = entry.getValue();
            if (values != null && !values.isEmpty()) {
                filteredHeaders.put(headerName, joinHeaderValues(values));
            }
        }
        return filteredHeaders;
    }

    /**
     * 将多值 Header 的值列表用逗号拼接为单个字符串值。
     */
    private String joinHeaderValues(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * 处理主框架 HTTP 重定向响应。
     *
     * <p>返回一个含有跳转脚本的 HTML 页面，脚本跳转至重定向响应中 Location 头的第一个值。</p>
     *
     * @param url            原始 URL
     * @param streamResponse 流式响应对象（用于获取 Location 头）
     * @return 返回重定向 HTML 页面的 WebResourceResponse；无法处理时返回 null
     */
    private WebResourceResponse handleRedirectResponse(String url, StreamResponse streamResponse) {
        // 1. 提取重定向地址
        String location = getFirstHeaderValue(streamResponse.headers, "Location");

        // A redirect without a usable Location cannot be followed here, so null is returned and
        // the WebView loads the original URL itself.
        if (TextUtils.isEmpty(location)) {
            FallbackLog.w(TAG, "Redirect without Location header, url: " + url);
            return null;
        }

        // 2. 解析相对路径
        if (location.startsWith("/")) {
            location = getBaseUrl(url) + location;
        } else if (!location.startsWith("http")) {
            // 相对于当前 path 的重定向
            int lastSlashIndex = url.lastIndexOf('/');
            // Any Location that does not start with "http" is joined to the current directory.
            // Example: .../x/y with Location z becomes .../x/z.
            if (lastSlashIndex > 0) {
                location = url.substring(0, lastSlashIndex + 1) + location;
            }
            // 找不到路径分隔符时保持 location 原值
        }

        // 3. 防止循环重定向（即重定向到相同的 URL）
        if (url.equals(location)) {
            // The check runs after resolution, so a relative Location that points back to this URL
            // is also caught.
            FallbackLog.w(TAG, "Redirect to same URL, abort: " + url);
            return null;
        }

        if (FallbackLog.isDebug()) {
            FallbackLog.i(TAG, "Main Frame redirect: " + url + " -> " + location);
        }

        // 4. 构造重定向 HTML 脚本代替页面内容（转义后嵌入 JS 字符串字面量）
        String escapedLocation = location.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
        // The backslash is escaped first so the later escapes are not doubled. Quotes are escaped
        // to keep the value inside the single-quoted JS string, and '<' becomes \x3c so
        // "</script>" cannot close the script block. location.replace also adds no history entry
        // for the page being left.
        String redirectHtml = "<html><head><script>window.location.replace('" + escapedLocation + "');</script></head><body></body></html>";

        Map<String, String> headers = new HashMap<>();
        // Served as a 200 OK page with no headers, so the original 3xx status never reaches the
        // WebView.
        return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, new ByteArrayInputStream(redirectHtml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 通过 CommonNet 发起流式网络请求。
     * <p>子类可覆盖此方法以替换底层网络实现（如自建网络库），
     * 覆盖后不再依赖 {@link CommonNet}。</p>
     *
     * @param method 请求方法
     * @param url    请求 URL
     * @param headers 请求头
     * @param body   请求体
     * @param config 网络配置
     * @return 流式响应，可能为 {@code null}
     */
    protected StreamResponse httpStream(NetMethod method, String url, Map<String, String> headers,
                                        byte[] body, NetConfig config) {
        // Any replacement must return a StreamResponse whose close() releases the body, because
        // callRequest closes it on every path except success.
        return CommonNet.getInstance().httpStream(method, url, headers, body, config);
    }

    /**
     * 从响应头中读取指定名称的第一个值。
     * 头名称匹配大小写不敏感。
     *
     * @param headers 响应头 Map
     * @param name    响应头名称（大小写不敏感）
     * @return 第一个匹配的响应头值，未找到返回 null
     */
    private String getFirstHeaderValue(Map<String, List<String>> headers, String name) {
        // Scans every entry so that key case does not matter. If keys differ only in case, the
        // first one in the map's iteration order wins, and an entry with an empty list is skipped
        // while the search goes on.
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key != null && name.equalsIgnoreCase(key)) {
                List<String> values = entry.getValue();
                if (values != null && !values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return null;
    }

    /**
     * 从响应头 Map 中提取 {@code Set-Cookie} / {@code Set-Cookie2} 并同步到 WebView 的 CookieManager。
     *
     * @param requestUrl     请求 URL（用于 CookieManager 的域/路径匹配）
     * @param responseHeaders 响应头 Map（可为 null）
     */
    private void syncCookies(String requestUrl, Map<String, List<String>> responseHeaders) {
        if (responseHeaders == null) {
            return;
        }
        // Failures are logged and swallowed, so a cookie problem never stops the response. Each
        // value is passed unchanged to setCookie, attributes included.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // 遍历响应头，收集所有 Set-Cookie / Set-Cookie2 的值并设置到 CookieManager
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                String key = entry.getKey();
                if (key == null) {
                    continue;
                }
                if (!"Set-Cookie".equalsIgnoreCase(key) && !"Set-Cookie2".equalsIgnoreCase(key)) {
                    continue;
                }
                List<String> values = entry.getValue();
                if (values == null) {
                    continue;
                }
                for (String cookie : values) {
                    cookieManager.setCookie(requestUrl, cookie);
                }
            }
        } catch (Exception e) {
            FallbackLog.e(TAG, "syncCookies error, url: " + requestUrl, e);
        }
    }

    private boolean isRedirectHttpCode(int httpCode) {
        // 301, 302, 303, 307 and 308 count as redirects. 300 and 304 do not, so they fall into the
        // failure branch for codes of 300 or more.
        return httpCode == HttpURLConnection.HTTP_MOVED_PERM
                || httpCode == HttpURLConnection.HTTP_MOVED_TEMP
                || httpCode == HttpURLConnection.HTTP_SEE_OTHER
                || httpCode == 307 // HTTP_TEMP_REDIRECT
                || httpCode == 308; // HTTP_PERM_REDIRECT
    }

    /**
     * 提取 URL 的 base 部分（协议 + host + 端口）。
     * 用于解析 Location header 中的相对路径。
     *
     * @param url 原始 URL
     * @return base URL，如 "https://example.com:8080"
     */
    private String getBaseUrl(String url) {
        // Keeps only the protocol, the host and an explicit port; getPort() is -1 when no port is
        // written. If parsing throws, the whole URL is returned and the Location path is appended
        // to it.
        try {
            URL parsedUrl = new URL(url);
            StringBuilder base = new StringBuilder();
            base.append(parsedUrl.getProtocol()).append("://").append(parsedUrl.getHost());
            if (parsedUrl.getPort() != -1) {
                base.append(':').append(parsedUrl.getPort());
            }
            return base.toString();
        } catch (Exception e) {
            // 如果 URL 解析失败，返回原 URL
            return url;
        }
    }

    /**
     * 关闭流式响应（允许为 null）。
     */
    private void closeQuietly(StreamResponse streamResponse) {
        if (streamResponse != null) {
            streamResponse.close();
        }
    }

    /**
     * 根据 HTTP 状态码返回对应的 reason phrase。
     */
    private String getReasonPhrase(int httpCode) {
        // Only the listed codes have phrases; every other code, including 307 and 308, maps to
        // "Unknown".
        switch (httpCode) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 204:
                return "No Content";
            case 301:
                return "Moved Permanently";
            case 302:
                return "Found";
            case 304:
                return "Not Modified";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 500:
                return "Internal Server Error";
            case 502:
                return "Bad Gateway";
            case 503:
                return "Service Unavailable";
            default:
                return "Unknown";
        }
    }
    /**
     * 通知兜底业务侧本次兜底结果。
     *
     * <ul>
     *   <li>{@code success == true}：{@code code} 为 HTTP 状态码，{@code message} 为 null。</li>
     *   <li>{@code success == false}：{@code code} 为 HTTP 错误状态码、网络层错误码或
     *       {@link #UNKNOWN_ERROR_CODE}，{@code message} 为错误说明。</li>
     * </ul>
     *
     * <p>{@code message} 超过 {@value #MAX_ERROR_MSG_LENGTH} 字符会被截断。</p>
     *
     * @param url     本次触发的 resource URL
     * @param success 本次兜底是否成功
     * @param code    状态码或错误码
     * @param message 错误说明，成功时为 null
     */
    private void notifyResult(String url, boolean success, int code, String message) {
        // Read once into a local so a concurrent reset to null between the check and the call
        // cannot cause a NullPointerException.
        OnFallbackResultListener listener = mOnFallbackResultListener;
        if (listener == null) {
            return;
        }
        String safeMessage = truncate(message, MAX_ERROR_MSG_LENGTH);
        // 用户回调可能抛异常，这里 try/catch 防止回调把 WebView 请求链路带崩。
        try {
            listener.onFallbackResult(url, success, code, safeMessage);
        } catch (Throwable error) {
            FallbackLog.e(TAG, "onFallbackResult callback threw, url: " + url, error);
        }
    }

    /**
     * Counts UTF-16 chars: a 250-char message keeps its first 200 chars, and null stays null.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) {
            return null;
        }
        if (value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen);
    }
}
