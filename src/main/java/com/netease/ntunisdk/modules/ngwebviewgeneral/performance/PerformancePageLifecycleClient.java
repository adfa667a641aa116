/*
 * Turns WebView client callbacks into trace events for page start, first visible commit, finish,
 * load errors and SSL errors. Page start records a timestamp and checks the URL against the
 * whitelist in the layered performance config; the result decides whether the current page may
 * report at all. Every later callback reads that flag, so it holds until the next page start. An
 * event is sent only when the flag and that event's own switch in the config are both on, and only
 * when createEvent returns a non-null event. The config is fetched afresh in each callback, so
 * switch changes apply from the next callback on, and HTTP errors and render-process loss are
 * ignored.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.PerformanceMonitorConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.WebResourceUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * PerformancePageLifecycleClient 负责页面生命周期的性能埋点
 * <p>
 * 监控以下生命周期：
 * 1. WebViewClient.onPageStarted - 页面开始加载
 * 2. WebViewClient.onPageCommitVisible - DOM开始渲染（API>=23）
 * 3. WebViewClient.onPageFinished - 页面加载完成
 * 4. WebViewClient.onReceivedError - 资源加载错误
 */
public class PerformancePageLifecycleClient extends AbstractPerformanceClient implements UniWebViewClient.UniWebViewClientContract {

    private static final String TAG = "PerformancePageLifecycleClient";

    /**
     * 页面开始加载的时间戳
     */
    private long pageStartTime;

    /**
     * 当前页面是否在白名单中
     */
    private boolean mIsCurrentPageWhitelisted = true;

    public PerformancePageLifecycleClient(WVTraceEventManager traceEventManager) {
        super(traceEventManager);
    }

    /**
     * 页面开始加载时调用
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Kept for onPageFinished, which subtracts it from the finish time to log the load
        // duration.
        pageStartTime = System.currentTimeMillis();
        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();
        // The flag set here gates every other callback until the next page start. Before any page
        // start it is still true, so only the per-event switches apply.
        mIsCurrentPageWhitelisted = config.isUrlMatchWhitelist(url);

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "onPageStarted url=" + url + ", whitelisted=" + mIsCurrentPageWhitelisted);
        }

        // 页面开始加载（基于开关按钮来决定是否上报）
        if (mIsCurrentPageWhitelisted && config.getWvPageStarted().isEnable()) {
            WVTraceEvent event = this.createEvent("wv_pageStarted");
            if (event != null) {
                report(event);
            }
        }
    }

    /**
     * API >= 23 才有这个方法，DOM开始渲染
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {

        // Nothing beyond the event name is attached here, unlike the error callbacks.
        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();

        // DOM开始渲染（基于开关按钮来决定是否上报）
        if (mIsCurrentPageWhitelisted && config.getWvPageCommitVisible().isEnable()) {
            WVTraceEvent event = this.createEvent("wv_pageCommitVisible");
            if (event != null) {
                report(event);
            }
        }
    }

    /**
     * 页面加载完成时调用
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Elapsed time since the last onPageStarted: a start at 1,000 ms and a finish at 1,850 ms
        // log 850 ms. The value is only logged and never put into the event.
        long quitTime = System.currentTimeMillis();
        long startUpTime = quitTime - pageStartTime;

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "页面(" + url + ")加载耗时：" + startUpTime + "ms");
        }

        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();

        // 页面加载完成（基于开关按钮来决定是否上报）
        if (mIsCurrentPageWhitelisted && config.getWvPageFinished().isEnable()) {
            WVTraceEvent event = this.createEvent("wv_pageFinished");
            if (event != null) {
                report(event);
            }
        }
    }

    /**
     * 兼容方法，支持API < 23
     * 评估**页面加载失败**的情况
     * 资源访问失败上报
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Unlike the newer overload, this one has no main-frame filter and reports every failure
        // the WebView passes in.
        final boolean isDebug = PerformanceLog.isDebug();
        if (isDebug) {
            PerformanceLog.e(TAG, "onReceivedError(API < 23) error code: " + errorCode + ", error description: " + description);
        }

        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();

        // 页面资源加载错误（基于开关按钮来决定是否上报）
        if (mIsCurrentPageWhitelisted && config.getWvReceivedError().isEnable()) {
            WVTraceEvent event = this.createEvent("wv_receivedError");
            if (event != null) {
                // 使用错误码对应的错误类型
                String errorType = WebResourceUtil.getErrorType(errorCode).getValue();
                // The error fields go under the same event name and keys that the newer overload
                // uses, so both paths report in one shape.
                event.put("errorCode", errorCode)
                        .put("errorType", errorType)
                        .put("errorDesc", description)
                        .put("failUrl", failingUrl);
                report(event);
            }
        }
    }

    /**
     * 支持API >= 23
     * 只关心 WebView 发起请求失败的情况
     * 能够拿到`errorCode`
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Requests and WebResourceError getters used below need API 23, so older systems return
        // here and leave reporting to the older overload.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // Without a request URL there is no failing address to report, so the callback is dropped.
        if (request == null || request.getUrl() == null) {
            return;
        }

        final boolean isDebug = PerformanceLog.isDebug();
        if (isDebug) {
            PerformanceLog.e(TAG, "onReceivedError(API >= 23) error code: " + error.getErrorCode() + ", error description: " + error.getDescription());
        }

        String failUrl = request.getUrl().toString();
        // A null error still produces a report, with code -1 and an empty description.
        int errorCode = error != null ? error.getErrorCode() : -1;
        String errorDesc = error != null && error.getDescription() != null ? error.getDescription().toString() : "";

        // Only main-frame failures are reported. A failing subframe request is logged in debug
        // builds but not sent.
        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();

        // 上报规则: isForMainFrame=true 是主框架请求
        if (mIsCurrentPageWhitelisted && request.isForMainFrame() && config.getWvReceivedError().isEnable()) {
            WVTraceEvent event = this.createEvent("wv_receivedError");
            if (event != null) {
                // 使用错误码对应的错误类型
                String errorType = WebResourceUtil.getErrorType(errorCode).getValue();
                event.put("errorCode", errorCode)
                        .put("errorType", errorType)
                        .put("errorDesc", errorDesc)
                        .put("failUrl", failUrl);
                report(event);
            }
        }

    }

    /**
     * 处理 SSL 证书错误
     * <p>
     * 当 WebView 遇到 SSL 证书验证失败时调用此方法。
     * 根据配置开关决定是否上报此事件，用于网络安全监控。
     *
     * @param view    发生错误的 WebView
     * @param handler SSL 错误处理器，用于决定是否继续加载
     * @param error   SSL 错误信息
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 获取错误详细信息
        int errorCode = error != null ? error.getPrimaryError() : -1;
        // requestUrl and certInfo default to empty strings and errorCode to -1 when the error or
        // certificate is missing, so the event is built from whatever is present.
        String errorDesc = "";
        String requestUrl = error != null ? error.getUrl() : "";
        String certInfo = "";

        // 解析错误类型描述
        if (error != null) {
            // Known primary error codes map to fixed descriptions, and any other code keeps its
            // number in the text after the "SSL错误: " prefix.
            switch (errorCode) {
                case SslError.SSL_NOTYETVALID:
                    errorDesc = "证书尚未生效";
                    break;
                case SslError.SSL_EXPIRED:
                    errorDesc = "证书过期";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorDesc = "主机名不匹配";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorDesc = "证书不受信任";
                    break;
                case SslError.SSL_DATE_INVALID:
                    errorDesc = "证书日期无效";
                    break;
                case SslError.SSL_INVALID:
                    errorDesc = "证书无效";
                    break;
                default:
                    errorDesc = "SSL错误: " + errorCode;
                    break;
            }
        }

        // 获取证书信息（如果可用）
        if (error != null && error.getCertificate() != null) {
            // Any exception from reading the certificate is swallowed so the event is still
            // reported, with empty certInfo.
            try {
                SslCertificate cert = error.getCertificate();
                // 获取证书序列号
                // API 29+ 新增 getX509Certificate() 方法
                X509Certificate x509 = null;
                // The X509 accessor exists from API 29. Below that x509 stays null and certInfo
                // stays empty.
                if (Build.VERSION.SDK_INT >= 29) {
                    x509 = cert.getX509Certificate();
                }
                if (x509 != null) {
                    // The serial number is written in hexadecimal, so serial 255 becomes "ff".
                    certInfo = x509.getSerialNumber().toString(16);
                }
            } catch (Exception e) {
                // 忽略证书解析错误
            }
        }

        // 构建设备信息（用于排查问题）
        JSONObject deviceInfo = new JSONObject();
        // A failure while filling this object is ignored, and whatever was put so far is still
        // attached to the event.
        try {
            deviceInfo.put("systemVersion", "Android " + Build.VERSION.RELEASE);
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("brand", Build.BRAND);
        } catch (Exception e) {
            // 忽略设备信息构建错误
        }

        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();

        // 统一SSL错误事件上报
        if (mIsCurrentPageWhitelisted && config.getWvReceivedSslError().isEnable()) {
            // Sent under the same whitelist flag and per-event switch rule as every other event
            // here.
            WVTraceEvent event = this.createEvent("wv_receivedSslError");
            if (event != null) {
                event.put("errorCode", errorCode)
                        .put("errorDesc", errorDesc)
                        .put("requestUrl", requestUrl)
                        .put("certInfo", certInfo)
                        .put("deviceInfo", deviceInfo);
                report(event);
            }
        }
    }

    /**
     * HTTP 错误不做处理
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    /**
     * 渲染进程结束不做处理
     */
    @Override
    public void onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    }
}
