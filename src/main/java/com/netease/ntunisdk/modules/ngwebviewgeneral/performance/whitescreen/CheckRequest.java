/*
 * Holds the inputs for one white-screen check: the WebView, url, page version and page start time,
 * plus a check start time taken at construction. Check steps add named JSON traces with
 * appendTrace, and getTracesJo hands back that same object.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen;

import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 白屏检测请求对象, 汇聚检测算法的入参
 */
public class CheckRequest {

    private static final String TAG = CheckRequest.class.getSimpleName();

    private final WebView view;
    private final String url;
    private final long pageVersion;
    private final long pageStartTime;
    private final long checkStartTime;
    /**
     * Mutable and returned as is by getTracesJo, so changes through either path show up in both.
     */
    private final JSONObject tracesJo = new JSONObject();

    public CheckRequest(final WebView view, final String url, final long pageVersion, final long pageStartTime) {
        this.view = view;
        this.url = url;
        this.pageVersion = pageVersion;
        this.pageStartTime = pageStartTime;
        // Stamped at construction, separate from pageStartTime, so the time from page start to
        // check start can be derived.
        this.checkStartTime = System.currentTimeMillis();
    }

    public WebView getView() {
        return view;
    }

    public String getUrl() {
        return url;
    }

    public long getPageVersion() {
        return pageVersion;
    }

    public long getPageStartTime() {
        return pageStartTime;
    }

    public long getCheckStartTime() {
        return checkStartTime;
    }

    public void appendTrace(String name, JSONObject trace) {
        try {
            // A trace under a name that already exists replaces the earlier one; a JSONException
            // is logged whatever the debug flag, and the trace is dropped.
            tracesJo.put(name, trace);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "appendTrace error", e);
        }
    }

    public JSONObject getTracesJo() {
        return tracesJo;
    }
}
