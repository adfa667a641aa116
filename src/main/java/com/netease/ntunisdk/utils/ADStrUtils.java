package com.netease.ntunisdk.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class ADStrUtils {

    private static final String TAG = "UniSDK StrUtils";

    /**
     * Transform a log-ads event JSONObject into one merged parameter object per ad channel
     */
    public static JSONObject transformLogAdsEventJson(JSONObject original) {

        // Stays null if an exception is thrown before line 40, such as a missing eventParameters
        // object. If the exception comes inside the channel loop, the partly filled object is
        // returned.
        JSONObject transformedData = null;
        try {
            // Extract ad channels
            String[] adChannels = original.optString("adChannels").split(";");

            // Extract event parameters
            JSONObject eventParameters = original.optJSONObject("eventParameters");

            // Extract all common fields outside the "extra_data" parsing
            JSONObject outerCommonParams = extractOuterCommonParams(eventParameters);
            if (null != outerCommonParams){
                UniSdkUtils.d(TAG, "outerCommonParams: " + outerCommonParams.toString());
            }

            // extract extra_data
            JSONObject extraData = eventParameters.optJSONObject("extra_data");

            // Extract the "all" object from "extra_data"; if "extra_data" doesn't exist, use an empty JSONObject
            JSONObject allParams = extraData != null ? extraData.optJSONObject("all") : new JSONObject();

            // Create a new JSONObject for transformed data
            transformedData = new JSONObject();
            // optString yields an empty string when the key is absent, so the output always
            // carries this key.
            transformedData.put("asynchronous", original.optString("asynchronous"));

            // Loop through each platform from adChannels
            for (String platform : adChannels) {

                // Splitting "a; ;b" gives a blank middle entry, which the isEmpty check drops. An
                // absent adChannels splits to [""], so no channel is added.
                String formattedPlatformName = platform != null ? platform.trim() : "";

                if (!formattedPlatformName.isEmpty()) {
                    // Get data for each platform
                    JSONObject platformSpecific = (extraData != null && extraData.optJSONObject(formattedPlatformName) != null)
                            ? extraData.optJSONObject(formattedPlatformName)
                            : new JSONObject(); // Create an empty object if platform doesn't exist

                    // Merge platform-specific data with common data
                    JSONObject config = mergePlatformParams(platformSpecific, allParams, outerCommonParams);

                    // Add the merged data to the transformed output
                    transformedData.put(formattedPlatformName, config);
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "transformLogAdsEventJson Exception: " + e.getMessage());
        }

        if (null != transformedData) {
            UniSdkUtils.d(TAG, "outerCommonParams: " + transformedData.toString());
        }

        return transformedData;
    }


    /**
     * Extract outer common fields: all fields that aren't "extra_data".
     */
    private static JSONObject extractOuterCommonParams(JSONObject eventParameters) {
        UniSdkUtils.d(TAG, "extractOuterCommonParams....");

        if (null != eventParameters)
            UniSdkUtils.d(TAG, "eventParameters: " + eventParameters);

        JSONObject outerCommonParams = null;
        try {
            // Created before iterating, so a failure partway still returns the keys copied so far.
            // A null eventParameters yields an empty object.
            outerCommonParams = new JSONObject();

            // Capture all fields except for "extra_data"
            Iterator<String> commonKeys = eventParameters.keys();
            while (commonKeys.hasNext()) {
                String key = commonKeys.next();
                if (!"extra_data".equals(key)) {  // Exclude the "extra_data" from common parameters
                    outerCommonParams.put(key, eventParameters.get(key));
                }
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "mergePlatformParams Exception: " + e.getMessage());
        }

        return outerCommonParams;
    }


    /**
     * Merge platform-specific data with common data from "all", and add global common fields.
     */
    private static JSONObject mergePlatformParams(JSONObject platformSpecific, JSONObject allParams, JSONObject outerCommonParams) {
        UniSdkUtils.d(TAG, "mergePlatformParams....");

        if (null != platformSpecific)
            UniSdkUtils.d(TAG, "platformSpecific: " + platformSpecific.toString());

        if (null != allParams)
            UniSdkUtils.d(TAG, "extraAll: " + allParams.toString());

        if (null != outerCommonParams)
            UniSdkUtils.d(TAG, "outerCommon: " + outerCommonParams.toString());

        JSONObject mergedConfig = null;
        try {
            // Precedence is "all", then outer fields only where missing, then the platform block
            // overwriting both. For example, all {a:1}, outer {a:2,b:3} and platform {b:4} give
            // {a:1,b:4}.
            mergedConfig = new JSONObject();

            // Merge common parameters from "all"
            if (allParams != null) {
                Iterator<String> keys = allParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    mergedConfig.put(key, allParams.get(key));
                }
            }

            // Merge all global common parameters (outside extra_data)
            if (outerCommonParams != null) {
                Iterator<String> commonKeys = outerCommonParams.keys();
                while (commonKeys.hasNext()) {
                    String key = commonKeys.next();
                    // Outer fields never replace a key already taken from "all".
                    if (!mergedConfig.has(key)) {  // Avoid overwriting if "all" has the same key
                        mergedConfig.put(key, outerCommonParams.get(key));
                    }
                }
            }

            // Finally, overwrite any values with platform-specific data
            if (platformSpecific != null) {
                Iterator<String> platformKeys = platformSpecific.keys();
                while (platformKeys.hasNext()) {
                    String key = platformKeys.next();
                    // Added last, so a platform value wins over both common sources.
                    mergedConfig.put(key, platformSpecific.get(key)); // Platform-specific data overwrites common data
                }
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "mergePlatformParams Exception: " + e.getMessage());
        }
        return mergedConfig;
    }
}
