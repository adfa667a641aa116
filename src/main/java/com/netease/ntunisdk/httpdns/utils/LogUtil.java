/*
 * Routes Android log output under one "HttpDNS" tag behind a static isDebug flag, and forwards
 * structured events to the SDK's client log. The flag can be set directly, or by initDebug and
 * setDebug(), which turn it on only when a marker file exists on mounted external storage.
 * saveClientLog takes either one preformatted string or alternating key/value pairs. It builds
 * JSON from the pairs and sends it to SdkBase's client log when the SDK manager instance is an
 * SdkBase, and to the debug log otherwise.
 */
package com.netease.ntunisdk.httpdns.utils;

import android.os.Environment;
import android.util.Log;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;

import org.json.JSONObject;

public class LogUtil {

    /**
     * Each level method drops the message while isDebug is false. The caller still pays for
     * building the message string.
     */
    public static void v(String msg) {
        if(isDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if(isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if(isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if(isDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if(isDebug) {
            Log.e(TAG, msg);
        }
    }




    /**
     * Starts false, so nothing reaches logcat until debugging is enabled. It is public and read
     * without synchronisation.
     */
    public static boolean isDebug = false;

    private static final String TAG = "HttpDNS";

    public static void setDebug(boolean isDebug) {
        LogUtil.isDebug = isDebug;
    }

    /**
     * Probes the marker file only when debugging is off, so an earlier setDebug(true) is never
     * reset to false.
     */
    public static void initDebug(){
        if(!isDebug){
            setDebug();
        }
    }

    public static void setDebug() {
        // Reset first, so a missing file, unmounted storage or an exception all leave debugging
        // off.
        isDebug = false;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Only the existence of this marker file is tested; its contents are never read.
                String DEBUG_LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".data" + File.separator + "ntUniSDK" + File.separator + "base" + File.separator + "debug_log";
                File logFlagFile = new File(DEBUG_LOG_PATH);
                if (logFlagFile.exists()) {
                    Log.d("trace", "LogUtil [setDebug] exist file = " + logFlagFile.getAbsolutePath());
                    isDebug = true;
                }
            }
        }catch (Exception e){
            Log.d("trace", "LogUtil [setDebug] Exception =" + e.toString());
            e.printStackTrace();
        }
        Log.d("trace", "LogUtil [setDebug] mIsDebug =" + isDebug);
    }

    /**
     * For example, ("func","httpdns","step","x") becomes {"func":"httpdns","step":"x"}. An odd
     * count above one, or no arguments, produces "{}". putOpt skips pairs whose key or value is
     * null.
     */
    public static void saveClientLog(String... params){
        if(SdkMgr.getInst() instanceof SdkBase) {

            SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
            // A single argument is passed through as-is, without being wrapped in JSON.
            if (params != null && params.length == 1) {
                sdkBase.saveClientLog(null, params[0]);
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    if (params != null && params.length > 1 && params.length % 2 == 0) {
                        for (int i = 0; i < params.length; i = i + 2) {
                            jsonObject.putOpt(params[i], params[i + 1]);
                        }
                    }
                    sdkBase.saveClientLog(null, jsonObject.toString());
                } catch (Throwable e) {
                    UniSdkUtils.w(TAG, e.getMessage());
                }
            }
        }else{
            // When the SDK manager instance is not an SdkBase, the same payload goes to the debug
            // log instead.
            if (params != null && params.length == 1) {
                UniSdkUtils.d(TAG, params[0]);
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    if (params != null && params.length > 1 && params.length % 2 == 0) {
                        for (int i = 0; i < params.length; i = i + 2) {
                            jsonObject.putOpt(params[i], params[i + 1]);
                        }
                    }

                    UniSdkUtils.d(TAG, jsonObject.toString());
                } catch (Throwable e) {
                    UniSdkUtils.w(TAG, e.getMessage());
                }
            }
        }
    }
}
