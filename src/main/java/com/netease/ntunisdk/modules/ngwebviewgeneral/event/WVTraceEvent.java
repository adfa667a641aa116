package com.netease.ntunisdk.modules.ngwebviewgeneral.event;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView 性能追踪事件
 * <p>
 * 封装单个性能追踪事件的数据结构
 * 支持链式调用添加自定义字段
 * </p>
 *
 * <pre>
 * 使用示例：
 * WVTraceEvent event = manager.createEvent("pageLoadStart");
 * event.put("extraKey", "extraValue");
 * manager.report(event);
 * </pre>
 */
public class WVTraceEvent {

    private static final String TAG = "WVTraceEvent";
    
    /**
     * wv_extra 字段名
     */
    private static final String KEY_WV_EXTRA = "wv_extra";
    
    /**
     * 事件数据
     */
    private final JSONObject mData = new JSONObject();

    /**
     * wv_extra 数据
     */
    private final JSONObject mWvExtra = new JSONObject();

    /**
     * 设置 url
     *
     * @param url 当前 URL
     * @return this
     */
    public WVTraceEvent setUrl(String url) {
        return this.put("url", url);
    }

    /**
     * 设置 uniWebviewTransId
     * 同一个 WebView 的 uniWebviewTransId 相同
     *
     * @param transId WebView 事务 ID
     * @return this
     */
    public WVTraceEvent setUniWebviewTransId(String transId) {
        return this.put("uni_webview_trans_id", transId);
    }

    /**
     * 设置 uniPageTransId
     * 页面加载事务 ID，用于关联该页面的所有埋点事件
     *
     * @param transId 页面加载事务 ID
     * @return this
     */
    public WVTraceEvent setUniPageTransId(String transId) {
        return this.put("uni_page_trans_id", transId);
    }

    /**
     * 设置 step（步骤标识）
     *
     * @param step 步骤标签
     * @return this
     */
    public WVTraceEvent setStep(String step) {
        // step 是根级别字段，直接添加到 mData
        return this.putRoot("step", step);
    }

    /**
     * 添加 String 类型字段到 wv_extra
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent put(String key, String value) {
        try {
            mWvExtra.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "put error", e);
        }
        return this;
    }

    /**
     * 添加 int 类型字段到 wv_extra
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent put(String key, int value) {
        try {
            mWvExtra.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "put error", e);
        }
        return this;
    }

    /**
     * 添加 long 类型字段到 wv_extra
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent put(String key, long value) {
        try {
            mWvExtra.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "put error", e);
        }
        return this;
    }

    /**
     * 添加 double 类型字段到 wv_extra
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent put(String key, double value) {
        // org.json rejects NaN and infinite numbers; the error is only logged and the field is
        // dropped.
        try {
            mWvExtra.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "put error", e);
        }
        return this;
    }

    /**
     * 添加 boolean 类型字段到 wv_extra
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent put(String key, boolean value) {
        try {
            mWvExtra.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "put error", e);
        }
        return this;
    }

    /**
     * 添加 Object 类型字段到 wv_extra
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent put(String key, Object value) {
        // A null value removes the key from wv_extra instead of storing a JSON null, which is the
        // org.json behaviour.
        try {
            mWvExtra.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "put error", e);
        }
        return this;
    }

    /**
     * 添加根级别字段（直接添加到 mData，不经过 wv_extra）
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent putRoot(String key, String value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "putRoot error", e);
        }
        return this;
    }

    /**
     * 添加根级别 int 字段
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent putRoot(String key, int value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "putRoot error", e);
        }
        return this;
    }

    /**
     * 添加根级别 long 字段
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent putRoot(String key, long value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "putRoot error", e);
        }
        return this;
    }

    /**
     * 添加根级别 Object 字段
     *
     * @param key   字段名
     * @param value 字段值
     * @return this
     */
    public WVTraceEvent putRoot(String key, Object value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "putRoot error", e);
        }
        return this;
    }

    /**
     * 获取事件数据 JSONObject
     *
     * @return JSONObject
     */
    public JSONObject getData() {
        // 将 wv_extra 添加到 mData 中
        try {
            // An event with no extra fields has no wv_extra key at all, rather than an empty
            // object.
            if (mWvExtra.length() > 0) {
                mData.put(KEY_WV_EXTRA, mWvExtra);
            }
        } catch (JSONException e) {
            PerformanceLog.e(TAG, "getData error", e);
        }
        return mData;
    }

    /**
     * 获取 JSON 字符串
     *
     * @return JSON 字符串
     */
    public String toJson() {
        // Each call serializes again, so the output reflects every put made up to that moment.
        return getData().toString();
    }

    @Override
    public String toString() {
        return "WVTraceEvent{" + toJson() + "}";
    }
}
