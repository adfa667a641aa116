/*
 * Process-wide singleton holding a map of device facts. collectDeviceInfo fills the map from
 * Build, the runtime and the locale, and adds memory and screen data only when a context has been
 * set. getDeviceInfo collects lazily and returns a copy, and getDeviceInfoStr takes the activity
 * as context if none is set and serialises the map as JSON.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device facts for crash reports: collected once from Build, memory and display, then handed out
 * as a map or as one JSON string.
 */
public class DeviceInfo {
    private static DeviceInfo instance = null;

    /**
     * Without a context the map lacks total_mem, screen and dpi; setting one later does not add
     * them unless collectDeviceInfo runs again, which getDeviceInfo does only while the map is
     * empty.
     */
    private Context mCtx = null;
    private final Map<String, String> mInfo = new HashMap<String, String>();

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void setCtx(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Overwrites keys already present, so a second call refreshes values; it never removes keys.
     */
    public synchronized void collectDeviceInfo() {
        mInfo.put("brand", Build.BRAND);
        mInfo.put("manufacturer", Build.MANUFACTURER);
        mInfo.put("model", Build.MODEL);
        mInfo.put("os_version", Build.VERSION.RELEASE);
        mInfo.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        // Primary ABI, or an empty string when the list is empty.
        mInfo.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        mInfo.put("cpu_cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
        mInfo.put("locale", Locale.getDefault().toString());
        if (mCtx != null) {
            ActivityManager am = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            mInfo.put("total_mem", String.valueOf(mi.totalMem));
            DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
            // Example: a 1080 by 2400 display gives "1080x2400".
            mInfo.put("screen", dm.widthPixels + "x" + dm.heightPixels);
            mInfo.put("dpi", String.valueOf(dm.densityDpi));
        }
    }

    /** A copy of the collected facts; they are collected first when nothing has been yet. */
    public synchronized Map<String, String> getDeviceInfo() {
        // Empty means never collected, because collection always adds the Build keys.
        if (mInfo.isEmpty()) {
            collectDeviceInfo();
        }
        return new HashMap<String, String>(mInfo);
    }

    public String getDeviceInfoStr(Activity activity) {
        if (mCtx == null) {
            setCtx(activity);
        }
        return new JSONObject(getDeviceInfo()).toString();
    }

    /** Proportional set size of this process, in kB. */
    public int getPss() {
        // Debug.getPss returns a long; the cast keeps an int.
        return (int) Debug.getPss();
    }
}
