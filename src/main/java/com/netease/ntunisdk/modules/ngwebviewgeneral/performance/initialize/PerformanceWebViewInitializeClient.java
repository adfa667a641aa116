/*
 * Measures how long a WebView takes from a recordInitStart call to the first onPageStarted after
 * it, and reports wv_init_begin and wv_init_end trace events when each is switched on in the
 * layered performance-monitor config. recordInitStart stores the start time and returns this so it
 * can be chained. Every page start resets the page trans id and sets the current url on the event
 * manager, but only the first page start after recordInitStart computes the cost, bumps the shared
 * counter and clears the start time.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.initialize;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * webview初始化监控
 */

public class PerformanceWebViewInitializeClient extends AbstractPerformanceClient implements UniWebViewClient.UniWebViewClientContract {

    private static final String TAG = PerformanceWebViewInitializeClient.class.getSimpleName();
    /**
     * Boxed so that null means no init is pending; recordInitStart sets it and the first later
     * onPageStarted clears it.
     */
    Long initStartTime;
    /**
     * Static, so the count is shared by every instance; it goes up once per measured init and
     * appears only in the debug log as the WebView's ordinal.
     */
    static int webViewNumber = 0;


    public PerformanceWebViewInitializeClient(WVTraceEventManager eventManager) {
        super(eventManager);
    }


    public PerformanceWebViewInitializeClient recordInitStart() {
        // The time is taken before the config check, so the init cost is still measured when the
        // begin event is switched off.
        initStartTime = System.currentTimeMillis();
        if (WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig().getWvInitBegin().isEnable()) {
            WVTraceEvent wvTraceEvent = createEvent("wv_init_begin");
            if (wvTraceEvent != null) {
                addEventTimestamp(wvTraceEvent,initStartTime);
                report(wvTraceEvent);
            }
        }
        return this;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap icon) {
        final WVTraceEventManager traceEventManager = getEventManager();
        if (traceEventManager != null) {
            traceEventManager.resetUniPageTransId();
            traceEventManager.setCurrentUrl(url);
        }
        // Example: start 1000 ms and page started at 1350 ms gives a cost of 350 ms; later page
        // starts such as redirects or navigation skip this block because the start time is already
        // null.
        if (initStartTime!= null){
            webViewNumber += 1;
            long endTime = System.currentTimeMillis();
            long cost = endTime - initStartTime;
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "WebView Initialize(NO." + webViewNumber + ") cost：" + cost + "ms.");
            }
            if (WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig().getWvInitEnd().isEnable()) {
                WVTraceEvent wvTraceEvent = createEvent("wv_init_end");
                if (wvTraceEvent != null) {
                    addEventTimestamp(wvTraceEvent,endTime);
                    report(wvTraceEvent);
                }
            }
            // Clearing makes each recordInitStart produce at most one cost and one end event.
            initStartTime = null;
        }
    }

    private void addEventTimestamp(WVTraceEvent wvTraceEvent, long time) {
        // Builds a new formatter on each call and uses the default locale and time zone; the two
        // string fields keep only whole seconds, so the exact milliseconds survive only in ts.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formattedTime = sdf.format(new Date(time));
        wvTraceEvent.putRoot("logtime", formattedTime)
                .putRoot("timestamp", formattedTime)
                .putRoot("ts", time);
    }

}
