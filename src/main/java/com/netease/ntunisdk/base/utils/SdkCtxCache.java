/*
 * Lazily computes and caches four values derived from a Context: an APK channel, a device-info
 * channel, a JSON config read from the asset ntunisdk_common_data, and a distro id read from an
 * asset JSON file. Each value pairs a volatile field with a computed flag, so a null result is
 * cached too and each lookup runs at most once until reset clears every pair. The getters and
 * reset are all synchronized on the class, so a computation and a reset never interleave. Failures
 * to read or parse assets yield null rather than exceptions.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SdkCtxCache {
    private static final String TAG = "UniSDK SdkCtxCache";
    /**
     * The Computed flags, not null checks, mark whether a value is cached, because each cached
     * value may legitimately be null.
     */
    private static volatile boolean sApkChannelComputed;
    private static volatile String sApkChannel;
    private static volatile boolean sDeviceInfoChannelComputed;
    private static volatile String sDeviceInfoChannel;
    private static volatile boolean sCommonConfigComputed;
    private static volatile JSONObject sCommonConfigJson;
    private static volatile boolean sDistroIdComputed;
    private static volatile String sDistroId;

    private SdkCtxCache() {
        /* this utility holds only static members */
    }

    /**
     * Clears every flag, so the next call to each getter recomputes using the Context passed on
     * that call.
     */
    public static synchronized void reset() {
        sApkChannelComputed = false;
        sApkChannel = null;
        sDeviceInfoChannelComputed = false;
        sDeviceInfoChannel = null;
        sCommonConfigComputed = false;
        sCommonConfigJson = null;
        sDistroIdComputed = false;
        sDistroId = null;
    }

    public static synchronized String getApkChannel(Context context) {
        if (!sApkChannelComputed) {
            // Whatever a_2.a returns, null included, is stored and reused, and the context passed
            // on later calls is ignored.
            sApkChannel = a_2.a(context);
            sApkChannelComputed = true;
        }
        return sApkChannel;
    }

    public static synchronized String getDeviceInfoChannel(Context context) {
        if (!sDeviceInfoChannelComputed) {
            sDeviceInfoChannel = UniSdkUtils.getAppChannel(context);
            sDeviceInfoChannelComputed = true;
        }
        return sDeviceInfoChannel;
    }

    public static synchronized JSONObject getCommonConfigJson(Context context) {
        if (!sCommonConfigComputed) {
            sCommonConfigJson = computeCommonConfigJson(context);
            sCommonConfigComputed = true;
        }
        return sCommonConfigJson;
    }

    /**
     * Returns the "distro_id" value read from the asset com.netease.apk_distro/config.json,
     * or null when the asset is missing or cannot be parsed. The result is cached.
     */
    public static synchronized String getDistroId(Context context) {
        if (!sDistroIdComputed) {
            sDistroId = computeDistroId(context);
            sDistroIdComputed = true;
        }
        return sDistroId;
    }

    private static JSONObject computeCommonConfigJson(Context context) {
        InputStream input = null;
        String config = null;
        try {
            // ACCESS_BUFFER asks the asset manager to load the whole file into memory, which suits
            // the single read below.
            input = context.getAssets().open("ntunisdk_common_data", AssetManager.ACCESS_BUFFER);
            if (input == null) {
                UniSdkUtils.d(TAG, "ntunisdk_common_data null");
                return null;
            }
            // available() sizes the buffer, and an empty asset returns null without logging,
            // unlike the missing-asset path.
            int fileSize = input.available();
            if (fileSize == 0) {
                return null;
            }
            byte[] bytes = new byte[fileSize];
            input.read(bytes);
            config = new String(bytes, "UTF-8");
        } catch (IOException e) {
            UniSdkUtils.i(TAG, "ntunisdk_common_data config not found");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (config == null) {
            UniSdkUtils.d(TAG, "ntunisdk_common_data is null");
            return null;
        }

        UniSdkUtils.d(TAG, config);
        // Logs an error without rejecting the text when it holds any of three listed non-ASCII
        // punctuation characters, and parsing still proceeds.
        if (config.contains("\uff1a") || config.contains("\u201c") || config.contains("\u201d")) {
            UniSdkUtils.e(TAG, "ntunisdk_common_data\u5305\u542b\u4e2d\u6587\u7279\u6b8a\u5b57\u7b26");
        }
        JSONTokener tokener = new JSONTokener(config);
        try {
            // nextValue may return a non-object, for example a JSONArray for the input "[1]", and
            // the cast then throws ClassCastException, which the catch turns into null.
            return (JSONObject) tokener.nextValue();
        } catch (Exception e) {
            UniSdkUtils.i(TAG, "ntunisdk_common_data config parse to json error");
            return null;
        }
    }

    private static String computeDistroId(Context context) {
        try {
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("com.netease.apk_distro/config.json")));
            StringBuilder jsonString = new StringBuilder();
            String line;
            // Lines are joined without separators, which is harmless for JSON because line breaks
            // between tokens are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                jsonString.append(line);
            }
            // getString throws JSONException when distro_id is absent, so a file without that key
            // also yields null.
            return new JSONObject(jsonString.toString()).getString("distro_id");
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
