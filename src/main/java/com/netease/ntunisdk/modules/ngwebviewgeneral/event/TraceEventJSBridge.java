/*
 * Exposes trace reporting to page JavaScript under the name TraceEventJSBridge and hands each
 * report to a WVTraceEventManager. reportEvent parses a JSON string, asks the manager for an event
 * that already carries the common fields and the step, copies every other key into the event's
 * wv_extra object and reports it; reportStep does the same with only a step. getN2jConfig reads
 * the layered-config singleton and returns its enable flag and threshold as JSON. register builds
 * a bridge and attaches it to a WebView, after which pages can call these methods.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.event;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 性能追踪事件 JavaScript 桥接类
 * 用于小游戏通过 JavaScript 接口上报性能追踪事件
 */
public class TraceEventJSBridge {

    private static final String TAG = "TraceEventJSBridge";
    
    /**
     * JavaScript 接口名称
     */
    public static final String JS_INTERFACE_NAME = "TraceEventJSBridge";
    
    /**
     * May be null, as the constructor does not check it; both report methods test it and return
     * without reporting.
     */
    private final WVTraceEventManager mEventManager;

    /**
     * 构造函数
     *
     * @param eventManager 事件管理器
     */
    public TraceEventJSBridge(WVTraceEventManager eventManager) {
        this.mEventManager = eventManager;
    }

    /**
     * JavaScript 调用接口：上报性能追踪事件
     * <p>
     * 小游戏调用示例：
     * </p>
     * <pre>
     * com.netease.ntunisdk.modules.ngwebviewgeneral.event.TraceEventJSBridge.reportEvent(JSON.stringify({
     *     step: 'gameStart',       // 必填，步骤名称
     *     userId: '12345',         // 自定义字段
     *     level: 10,               // 自定义字段
     *     score: 9999.5,           // 自定义字段
     *     isFirstTime: true        // 自定义字段
     * }));
     * </pre>
     *
     * @param jsonData JSON 格式的事件数据，必须包含 step 字段
     */
    @JavascriptInterface
    public void reportEvent(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            Log.w(TAG, "reportEvent: jsonData is empty");
            return;
        }

        try {
            // Malformed JSON throws here and is logged by the catch below, so nothing is reported.
            JSONObject jsonObject = new JSONObject(jsonData);
            
            // 获取 step（必填）
            String step = jsonObject.optString("step");
            // optString returns an empty string for a missing step and converts other types, so
            // {"step":5} reports step "5" while {} is rejected.
            if (TextUtils.isEmpty(step)) {
                Log.w(TAG, "reportEvent: step is required but not provided");
                return;
            }

            if (mEventManager == null) {
                Log.w(TAG, "reportEvent: eventManager is null");
                return;
            }
            
            // 创建事件
            WVTraceEvent event = mEventManager.createEvent(step);
            
            // 遍历 JSON 字段，添加到 wv_extra
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                
                // 跳过 step 字段（已单独处理）
                if ("step".equals(key)) {
                    continue;
                }
                
                // opt returns null only for absent keys; a JSON null arrives as JSONObject.NULL
                // and is stored, and the Object overload of put places every value, nested objects
                // included, under wv_extra.
                Object value = jsonObject.opt(key);
                if (value != null) {
                    event.put(key, value);
                }
            }
            
            // 上报事件
            mEventManager.report(event);
            
            Log.d(TAG, "reportEvent success: " + step);
        } catch (Exception e) {
            // Any failure, including a parse error or an exception from the manager, is only
            // logged, so the JavaScript caller sees no error.
            Log.e(TAG, "reportEvent error " + e.getMessage());
        }
    }

    /**
     * JavaScript 调用接口：快捷上报简单事件
     * <p>
     * 适用于只需要一个步骤名称的场景
     * </p>
     *
     * @param step 步骤名称
     */
    @JavascriptInterface
    public void reportStep(String step) {
        if (TextUtils.isEmpty(step)) {
            Log.w(TAG, "reportStep: step is empty");
            return;
        }
        
        if (mEventManager == null) {
            Log.w(TAG, "reportStep: eventManager is null");
            return;
        }
        
        try {
            WVTraceEvent event = mEventManager.createEvent(step);
            mEventManager.report(event);
            Log.d(TAG, "reportStep success: " + step);
        } catch (Exception e) {
            Log.e(TAG, "reportStep error " + e.getMessage());
        }
    }

    /**
     * JavaScript 调用接口：获取 N2J 配置
     *
     * @return JSON 格式的配置字符串，包含 enable 和 reportThresholdMs 字段
     */
    @JavascriptInterface
    public String getN2jConfig() {
        try {
            // If the singleton or its N2J config throws, for example on a null config, the catch
            // returns a fixed disabled configuration with a 100 ms threshold.
            WebViewLayeredConfigJsonManager manager = WebViewLayeredConfigJsonManager.getInstance();
            
            JSONObject config = new JSONObject();
            config.put("enable", manager.isN2jEffectiveEnabled());
            config.put("reportThresholdMs", manager.getN2jConfig().getReportThresholdMs());
            
            return config.toString();
        } catch (Exception e) {
            Log.e(TAG, "getN2jConfig error: " + e.getMessage());
            // 发生错误时返回默认配置
            return "{\"enable\":false,\"reportThresholdMs\":100}";
        }
    }

    /**
     * 注册到 WebView
     * <p>
     * 在 WebView 初始化后调用此方法注册接口
     * </p>
     *
     * @param webView WebView 实例
     * @param eventManager 事件管理器
     */
    public static void register(WebView webView, WVTraceEventManager eventManager) {
        // Each call creates a new bridge bound to the given manager; a null webView throws on the
        // next line.
        TraceEventJSBridge bridge = new TraceEventJSBridge(eventManager);
        webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
        Log.d(TAG, "PerformanceTraceEventJSBridge registered to WebView");
    }
}
