/*
 * Parses the canary configuration reply into a code/subcode pair, a text status, and a nested map
 * from each result_set key to its functions' FunctionConfig entries. fromJsonString turns any
 * JSONException into a response with code 501, so isSuccess, which needs code 200 and subcode 1,
 * reports failure. FunctionConfig keeps its flags as nullable Booleans, so an absent key stays
 * distinct from false, while the boolean helpers read null as false.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.JsonUtils;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 响应对象
 */
public class ApiResponse {

    private int code;
    private int subcode;
    private String status;
    /**
     * The outer key is as read from result_set and the inner key is a function name; the field
     * stays null when optJSONObject finds no result_set object.
     */
    private Map<String, Map<String, FunctionConfig>> result_set;

    public ApiResponse() {}

    public ApiResponse(int code, int subcode, String status, Map<String, Map<String, FunctionConfig>> result_set) {
        this.code = code;
        this.subcode = subcode;
        this.status = status;
        this.result_set = result_set;
    }

    /**
     * 从 JSON 字符串构造响应对象
     */
    public static ApiResponse fromJsonString(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            ApiResponse response = new ApiResponse();

            // 0 is the fallback when code is missing, a value isSuccess rejects.
            response.code = JsonUtils.optInt(json, "code", 0);
            response.subcode = JsonUtils.optInt(json, "subcode", 0);
            response.status = JsonUtils.optString(json, "status");

            JSONObject resultSetJson = JsonUtils.optJSONObject(json, "result_set");
            if (resultSetJson != null) {
                response.result_set = parseResultSet(resultSetJson);
            }

            return response;
        } catch (JSONException e) {
            LogHelper.e("Failed to parse ApiResponse from JSON: " + e.getMessage());
            // Any JSONException discards the whole reply, including one from a result_set entry
            // that is not an object; for example {"code":200,"subcode":1,"result_set":{"x":5}}
            // becomes code 501 with a null result_set.
            return new ApiResponse(501, 0, "Parse error: " + e.getMessage(), null);
        }
    }

    /**
     * 解析 result_set
     */
    private static Map<String, Map<String, FunctionConfig>> parseResultSet(JSONObject jsonObject) throws JSONException {
        Map<String, Map<String, FunctionConfig>> result = new HashMap<>();

        // Both levels are copied into HashMaps, so the server's key order is not kept.
        Iterator<String> sdkKeys = jsonObject.keys();
        while (sdkKeys.hasNext()) {
            String sdkName = sdkKeys.next();
            // getJSONObject throws when a value is not an object, which aborts parsing for every
            // SDK, not just this one.
            JSONObject functionsJson = jsonObject.getJSONObject(sdkName);

            Map<String, FunctionConfig> functions = new HashMap<>();
            Iterator<String> funcKeys = functionsJson.keys();
            while (funcKeys.hasNext()) {
                String functionName = funcKeys.next();
                JSONObject functionJson = functionsJson.getJSONObject(functionName);
                functions.put(functionName, FunctionConfig.fromJson(functionJson));
            }
            result.put(sdkName, functions);
        }

        return result;
    }

    /**
     * 判断请求是否成功
     */
    public boolean isSuccess() {
        // Both values must match, so code 200 with subcode 0, or the 501 parse-error response,
        // counts as failure.
        return code == 200 && subcode == 1;
    }

    // Getter and Setter methods
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubcode() {
        return subcode;
    }

    public void setSubcode(int subcode) {
        this.subcode = subcode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Map<String, FunctionConfig>> getResult_set() {
        return result_set;
    }

    public void setResult_set(Map<String, Map<String, FunctionConfig>> result_set) {
        this.result_set = result_set;
    }

    /**
     * 功能配置
     */
    public static class FunctionConfig {
        private String extra;
        private Boolean overlay;
        private Boolean is_selected_for_gray_release;
        private Boolean enabled;

        public FunctionConfig() {}

        public FunctionConfig(String extra, Boolean overlay, Boolean is_selected_for_gray_release, Boolean enabled) {
            this.extra = extra;
            this.overlay = overlay;
            this.is_selected_for_gray_release = is_selected_for_gray_release;
            this.enabled = enabled;
        }

        /**
         * 从 JSON 构造对象
         */
        public static FunctionConfig fromJson(JSONObject json) {
            FunctionConfig config = new FunctionConfig();
            config.extra = JsonUtils.optString(json, "extra");
            // A present key takes optBoolean's value while an absent key leaves null, so
            // hasEnabled can tell "not sent" from false.
            config.overlay = json.has("overlay") ? json.optBoolean("overlay") : null;
            config.is_selected_for_gray_release = json.has("is_selected_for_gray_release") ? json.optBoolean("is_selected_for_gray_release") : null;
            config.enabled = json.has("enabled") ? json.optBoolean("enabled") : null;
            return config;
        }

        // Getter and Setter methods
        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public Boolean getOverlay() {
            return overlay;
        }

        public void setOverlay(Boolean overlay) {
            this.overlay = overlay;
        }

        public Boolean getIs_selected_for_gray_release() {
            return is_selected_for_gray_release;
        }

        public void setIs_selected_for_gray_release(Boolean is_selected_for_gray_release) {
            this.is_selected_for_gray_release = is_selected_for_gray_release;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * 判断是否选中灰度
         */
        public boolean isSelectedForGrayRelease() {
            // null and false both mean not selected.
            return Boolean.TRUE.equals(is_selected_for_gray_release);
        }

        public boolean isEnabled() {
            return Boolean.TRUE.equals(enabled);
        }

        /**
         * Only this check separates a missing enabled flag from an explicit false; isEnabled
         * treats both as false.
         */
        public boolean hasEnabled() {
            return enabled != null;
        }

        public boolean shouldOverrideProductSwitch() {
            // Reads the overlay flag; null counts as false.
            return Boolean.TRUE.equals(overlay);
        }
    }
}
