/*
 * Holds one analytics event as an id plus string parameters and renders it as a compact JSON
 * string. orderFailGuideShow fills the standard guide parameters from a GuideResult, and addParam
 * silently drops null keys and values. toJsonString builds the JSON by hand, escaping only
 * backslash, quote, newline, carriage return and tab.
 */
package com.netease.ntunisdk.order_assistant;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点事件
 */
public class TrackEvent {

    /** 事件ID：下单失败引导弹出 */
    public static final String EVENT_ORDER_FAIL_GUIDE_SHOW = "order_fail_guide_show";

    /** 参数：引导key */
    public static final String PARAM_GUIDE_KEY = "guide_key";

    /** 参数：UI类型 */
    public static final String PARAM_UI_TYPE = "ui_type";

    /** 参数：语言 */
    public static final String PARAM_LANG = "lang";

    /** 参数：原始错误码 */
    public static final String PARAM_RAW_CODE = "raw_code";

    /** 参数：是否精确匹配 */
    public static final String PARAM_TEXT_MATCH = "text_match";

    /** 事件ID */
    private String eventId;

    /** 事件参数 */
    private Map<String, String> params;

    public TrackEvent() {
        this.params = new HashMap<>();
    }

    public TrackEvent(String eventId) {
        this.eventId = eventId;
        this.params = new HashMap<>();
    }

    /**
     * 创建下单失败引导弹出的埋点事件
     * @param guideResult 引导结果
     * @return 埋点事件
     */
    public static TrackEvent orderFailGuideShow(GuideResult guideResult) {
        TrackEvent event = new TrackEvent(EVENT_ORDER_FAIL_GUIDE_SHOW);
        event.addParam(PARAM_GUIDE_KEY, guideResult.getGuideKey());
        // A null UI type is reported as dialog.
        event.addParam(PARAM_UI_TYPE, guideResult.getUiType() != null ? guideResult.getUiType().getValue() : "dialog");
        // A null language or raw code is dropped by addParam, so those keys can be absent from
        // params.
        event.addParam(PARAM_LANG, guideResult.getLanguage());
        event.addParam(PARAM_RAW_CODE, guideResult.getRawCode());
        // Recorded as the string true or false.
        event.addParam(PARAM_TEXT_MATCH, String.valueOf(guideResult.isExactMatch()));
        return event;
    }

    /**
     * 添加参数
     * @param key 参数key
     * @param value 参数value
     * @return 当前对象（链式调用）
     */
    public TrackEvent addParam(String key, String value) {
        // Null pairs are skipped rather than stored, and an existing key is overwritten by the new
        // value.
        if (key != null && value != null) {
            params.put(key, value);
        }
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns the live map, so changes made through it show up in toJsonString.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Replaces the map outright; addParam and toJsonString then work on the given map.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * 转JSON字符串
     * @return JSON字符串
     */
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"event_id\":\"").append(escapeJson(eventId)).append("\",");
        sb.append("\"params\":{");

        boolean first = true;
        // Parameter order follows HashMap iteration and is not fixed. Example output:
        // {"event_id":"order_fail_guide_show","params":{"guide_key":"k1","text_match":"true"}}.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) sb.append(",");
            sb.append("\"").append(escapeJson(entry.getKey())).append("\":\"")
                    .append(escapeJson(entry.getValue())).append("\"");
            first = false;
        }

        sb.append("}}");
        return sb.toString();
    }

    /**
     * 转义JSON字符串中的特殊字符
     */
    private String escapeJson(String input) {
        if (input == null) return "";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled; a null input becomes an empty string.
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    @Override
    public String toString() {
        return "TrackEvent{" +
                "eventId='" + eventId + '\'' +
                ", params=" + params +
                '}';
    }
}
