/*
 * Turns one ad-logging event into a separate parameter object for each ad channel.
 * transformLogAdsEventJson splits the semicolon-separated adChannels string. It takes the
 * top-level fields of eventParameters, except extra_data, as common values. For each channel it
 * calls mergePlatformParams with that channel's extra_data entry, the shared extra_data.all entry
 * and the common values. A channel's own keys win over all, and all wins over the common fields;
 * every merge builds a new object, so channels never share one.
 */
package com.netease.ntunisdk.google;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class ADStrUtils {

    private static final String TAG = "UniSDK StrUtils";

    /**
     * Returns null when rawEventJson or its eventParameters is missing, because the resulting
     * exception is caught before result is assigned. Otherwise it returns the asynchronous string
     * plus one key per non-blank channel. For example adChannels "fb; ;gg" yields keys "fb" and
     * "gg", and a repeated channel only overwrites its own key with an identical merge.
     */
    public static JSONObject transformLogAdsEventJson(JSONObject rawEventJson) {
        JSONObject result = null;
        try {
            String adChannelsStr = rawEventJson.optString("adChannels");
            String[] adChannelsList = adChannelsStr.split(";");
            JSONObject eventParameters = rawEventJson.optJSONObject("eventParameters");

            JSONObject outerCommonParams = extractOuterCommonParams(eventParameters);
            if (outerCommonParams != null) {
                UniSdkUtils.d(TAG, "outerCommonParams: " + outerCommonParams.toString());
            }

            // 先获取 extra_data
            JSONObject extra_data = eventParameters.optJSONObject("extra_data");
            // 再获取 extra_data 中的 all
            JSONObject all = extra_data != null ? extra_data.optJSONObject("all") : new JSONObject();

            result = new JSONObject();
            result.put("asynchronous", rawEventJson.optString("asynchronous"));

            // 遍历每个 adChannel，整合参数
            for (String adChannel : adChannelsList) {
                String platformName = adChannel == null ? "" : adChannel.trim();
                if (platformName.isEmpty()) {
                    continue;
                }
                // A channel with no object under its name in extra_data gets an empty one, so its
                // result is just all plus the common fields.
                JSONObject platformParam = (extra_data != null && extra_data.optJSONObject(platformName) != null) ? extra_data.optJSONObject(platformName) : new JSONObject();
                // all is null when extra_data has no all object, and an empty object when
                // extra_data itself is absent; mergePlatformParams accepts either.
                JSONObject mergedParams = mergePlatformParams(platformParam, all, outerCommonParams);
                // 将每个平台的参数放入结果 JSON 中
                result.put(platformName, mergedParams);
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "transformLogAdsEventJson Exception: " + e.getMessage());
        }
        if (result != null) {
            UniSdkUtils.d(TAG, "outerCommonParams: " + result.toString());
        }
        return result;
    }

    // 提取外层某些公共字段
    private static JSONObject extractOuterCommonParams(JSONObject eventParameters) {
        UniSdkUtils.d(TAG, "extractOuterCommonParams....");
        if (eventParameters != null) {
            UniSdkUtils.d(TAG, "eventParameters: " + eventParameters);
        }
        // The object is created before the loop, so a null eventParameters, whose keys() call
        // throws, still yields an empty object rather than null.
        JSONObject outerCommonParams = null;
        try {
            outerCommonParams = new JSONObject();
            Iterator<String> keys = eventParameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // 排除 extra_data 字段, extra_data 在上一级处理
                if (!"extra_data".equals(key)) {
                    outerCommonParams.put(key, eventParameters.get(key));
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "mergePlatformParams Exception: " + e.getMessage());
        }
        return outerCommonParams;
    }

    // 合并某个平台的参数，注意优先级: platformSpecific > all > outerCommon
    private static JSONObject mergePlatformParams(JSONObject platformSpecific, JSONObject all, JSONObject outerCommon) {
        UniSdkUtils.d(TAG, "mergePlatformParams....");
        if (platformSpecific != null) {
            UniSdkUtils.d(TAG, "platformSpecific: " + platformSpecific.toString());
        }
        if (all != null) {
            UniSdkUtils.d(TAG, "extraAll: " + all.toString());
        }
        if (outerCommon != null) {
            UniSdkUtils.d(TAG, "outerCommon: " + outerCommon.toString());
        }
        JSONObject merged = null;
        try {
            // Each call starts from a fresh object, so none of the inputs is modified. Example:
            // all {a:1}, outerCommon {a:0,b:2} and platformSpecific {b:3} give {a:1,b:3}. An
            // exception midway returns the partly filled object rather than null.
            merged = new JSONObject();
            // 先添加 all 的所有字段
            if (all != null) {
                Iterator<String> keys = all.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, all.get(key));
                }
            }
            // 再添加 outerCommon 的字段（最低优先级）
            if (outerCommon != null) {
                Iterator<String> keys = outerCommon.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // 只有当 merged 中不存在该 key 时才使用 outerCommon 中的值
                    if (!merged.has(key)) {
                        merged.put(key, outerCommon.get(key));
                    }
                }
            }
            // 最后添加 platformSpecific 的字段，会覆盖相同的键（最高优先级）
            if (platformSpecific != null) {
                Iterator<String> keys = platformSpecific.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, platformSpecific.get(key));
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "mergePlatformParams Exception: " + e.getMessage());
        }

        return merged;
    }
}
