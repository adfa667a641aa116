/*
 * Declares native entry points in the RUMPluginManager library, which is loaded when the class
 * initializes. Most are instance methods reached through one lazily created object: setters for
 * identity, versions, file paths, logging, frame and lag-monitor settings, plus start, sleep, wake
 * and stop controls for the lag monitor. The memory queries and hookAppExit are static, so they
 * need no instance. The one method written in Java takes a JSON string describing a captured jank
 * stack and hands the directory it names to PeriodLifeProxy for upload.
 */
package com.netease.rum.rumNative;

import android.text.TextUtils;
import android.util.Log;

import com.netease.rum.periodLife.PeriodLifeProxy;
import com.netease.rum.util.LogUtil;

import java.io.File;

import org.json.JSONObject;

public class RumNativeInterface {
    private static final String TAG = "NativeInterface";
    private static RumNativeInterface sRumNativeInterface = null;

    static {
        // Runs once, at class initialization, so the library is loaded before any native method
        // here can be called; a caught Exception is printed and logged, and initialization
        // continues.
        Log.i("RUM", "load so");
        try {
            System.loadLibrary("RUMPluginManager");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("RUM", "Exception=" + e.toString());
        }
        LogUtil.i("RUM", "load SDKlib so suc");
    }

    private RumNativeInterface() {
    }

    /**
     * Creates the object on the first call and returns the stored one on later calls; the private
     * constructor makes this the only way to get an instance.
     */
    public static RumNativeInterface getInstance() {
        if (sRumNativeInterface == null) {
            sRumNativeInterface = new RumNativeInterface();
        }
        return sRumNativeInterface;
    }

    public native void setTransId(String transId);

    public native void setScene(String scene);

    public native void setUid(String uid);

    public native void setUsername(String username);

    public native void setEngineVersion(String engineVersion);

    public native void setResourceVersion(String resourceVersion);

    public native void setIsOpenLog(int isOpen);

    public native void setLagFilePath(String filePath);

    public native void setPeriodDataDir(String path);

    public native void setOpenFPSMonitor(boolean isOpen);

    public native void setConfigFtimeJsonWriteToFilePeriod(long period);

    public native void setConfigFtimeJsonFileUploadPeriod(long period);

    public native void setFtimeEnable(boolean enable);

    public native void wakeupLagMonitor();

    public native void testFunc(long threadId);

    public static native long getPssMemory();

    public static native void getFullMemoryStatus(int[] ret);

    public native void frameCallbackLikeGame();

    public native void frameCallback();

    public native void setLazyInterval(int interval);

    public native void setUnWIndType(int type);

    public native void setCatchLimit(int count);

    public native void setLagThreshold(long threshold);

    public native void sleepLagMonitor();

    public native void stopLagMonitor();

    public native void startLagMonitor();

    public native void isJank();

    public static native void hookAppExit(String path);

    /**
     * Parses info as JSON and, if it has a non-empty "dirPath", passes that path's absolute form
     * to PeriodLifeProxy for upload; eventType is only logged. Null or empty info does nothing,
     * and malformed JSON is caught and logged. For example, {"dirPath":"lag/1"} is resolved
     * against the process working directory before upload, while {"dirPath":""} uploads nothing.
     */
    public static void handleJankStackBackTrace(int eventType, String info) {
        LogUtil.i("RUM", "RUM [StackNativeInterface] [handleJankStackBackTrace] eventType=" + eventType +
                ", info=" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject json = new JSONObject(info);
                String filePath = "";
                if (json.has("dirPath")) {
                    filePath = json.optString("dirPath");
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        // The parent directory is logged only; the upload uses the full absolute
                        // path.
                        LogUtil.i("RUM", "RUM [StackNativeInterface] [handleJankStackBackTrace] filePath=" + filePath +
                                ", getParent=" + file.getParent());
                        PeriodLifeProxy.getInstance().sendFileToUpload(file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i("RUM", "RUM [StackNativeInterface] [handleJankStackBackTrace] Exception=" + e.toString());
            }
        }
    }
}
