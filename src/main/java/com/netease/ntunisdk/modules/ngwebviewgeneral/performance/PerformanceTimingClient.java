/*
 * After each page finishes, reads the page's Navigation Timing data through JavaScript, derives
 * phase durations from it and logs them in debug builds; nothing is reported as an event. The
 * script result arrives asynchronously in the evaluateJavascript callback, so the parsing and
 * arithmetic run there and not in onPageFinished itself.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance;

import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceTimingClient extends AbstractPerformanceClient implements UniWebViewClient.UniWebViewClientContract {
    private static final String TAG = "PerformanceTimingClient";

    public PerformanceTimingClient(WVTraceEventManager traceEventManager) {
        super(traceEventManager);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 执行 JavaScript 获取页面加载的完整时间数据
        String js = "(function() {"
                + "var timing = window.performance.timing;"
                + "return JSON.stringify(timing);"
                + "})()";

        // evaluateJavascript hands back the script's return value JSON-encoded, so the JSON text
        // arrives as a quoted string with escaped inner quotes.
        view.evaluateJavascript(js, value -> {
            // Stripping the outer quotes and every backslash turns that string back into an object
            // literal: "{\"fetchStart\":5}", with its surrounding quotes, becomes
            // {"fetchStart":5}.
            String jsonRaw = value.replaceAll("^\"|\"$", "").replace("\\", "");
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "Timing: "+ jsonRaw);
            }

            try {
                JSONObject timing = new JSONObject(jsonRaw);

                // 取出每个关键时间字段
                long navigationStart = timing.optLong("navigationStart");
                long redirectStart = timing.optLong("redirectStart");
                long redirectEnd = timing.optLong("redirectEnd");
                long fetchStart = timing.optLong("fetchStart");
                long domainLookupStart = timing.optLong("domainLookupStart");
                long domainLookupEnd = timing.optLong("domainLookupEnd");
                long connectStart = timing.optLong("connectStart");
                long secureConnectionStart = timing.optLong("secureConnectionStart");
                long connectEnd = timing.optLong("connectEnd");
                long requestStart = timing.optLong("requestStart");
                long responseStart = timing.optLong("responseStart");
                long responseEnd = timing.optLong("responseEnd");
                long domLoading = timing.optLong("domLoading");
                long domInteractive = timing.optLong("domInteractive");
                long domContentLoadedEventStart = timing.optLong("domContentLoadedEventStart");
                long domContentLoadedEventEnd = timing.optLong("domContentLoadedEventEnd");
                long domComplete = timing.optLong("domComplete");
                long loadEventStart = timing.optLong("loadEventStart");
                long loadEventEnd = timing.optLong("loadEventEnd");
                long unloadEventStart = timing.optLong("unloadEventStart");
                long unloadEventEnd = timing.optLong("unloadEventEnd");

                // 计算各阶段耗时
                long dnsTime = domainLookupEnd - domainLookupStart;           // DNS 解析时间
                // Each duration is the difference of two millisecond timestamps: domainLookupStart
                // 1000 and domainLookupEnd 1030 give dnsTime 30.
                long tcpTime = connectEnd - connectStart;                      // TCP 连接时间
                // secureConnectionStart is 0 on a connection without TLS, so tlsTime is forced to
                // 0 instead of taking connectEnd minus 0.
                long tlsTime = secureConnectionStart > 0 ? (connectEnd - secureConnectionStart) : 0; // TLS 握手时间
                long ttfb = responseStart - requestStart;                      // TTFB（首字节时间）
                long downloadTime = responseEnd - responseStart;               // 内容下载时间
                long domParseTime = domInteractive - domLoading;        // DOM 解析时间
                // The last three measures run from navigationStart rather than from the preceding
                // phase, so they are cumulative totals, not phase lengths.
                long domReadyTime = domContentLoadedEventEnd - navigationStart;      // 用户可交互时间（DOM 准备完成）
                long loadCompleteTime = loadEventEnd - navigationStart;         // 整体加载完成时间
                long blankTime = domLoading - navigationStart;           // 白屏时间（起点到DOM开始加载）

                if (PerformanceLog.isDebug()) {
                    PerformanceLog.i(TAG, "DNS 解析耗时："+ dnsTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] TCP 连接耗时："+ tcpTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] TLS 握手耗时："+ tlsTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] TTFB 耗时："+ ttfb +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] 内容下载耗时："+ downloadTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] DOM 解析耗时："+ domParseTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] 用户可交互耗时："+ domReadyTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] 页面整体加载耗时："+ loadCompleteTime +"ms");
                    PerformanceLog.i(TAG, "[UniWebViewPerformance] 页面白屏耗时："+ blankTime +"ms");
                }

            } catch (JSONException e) {
                // When the cleaned text is not a valid JSON object, no durations are computed, and
                // the failure is logged even outside debug mode.
                PerformanceLog.e(TAG, "Timing ERROR", e);
            }
        });
    }


}
