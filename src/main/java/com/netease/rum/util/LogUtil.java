/*
 * Turns the SDK's Android logging on or off based on debug marker files. checkIsLogOpen looks for
 * two marker files under the app's external files directory and sets the static flags. The
 * v/d/i/w/e methods then write under the "RUM" tag only while mIsRumLogOpen is true. These flags
 * are shared mutable statics, so logging stays silent until checkIsLogOpen has run with
 * Rum.sContext set and has found the rum marker.
 */
package com.netease.rum.util;

import android.os.Environment;
import android.util.Log;

import com.netease.rum.Rum;

import java.io.File;

public class LogUtil {
    public static final String TAG = "RUM";
    /**
     * Only checkIsLogOpen sets this, and every log method reads it on each call.
     */
    public static boolean mIsRumLogOpen = false;
    /**
     * Set true when the jank marker file exists; nothing in this class reads it.
     */
    public static boolean mIsJankLogOpen = false;

    /**
     * The one-argument overloads pass a tag that the two-argument versions then discard.
     */
    public static void d(String msg) {
        d("RUM", msg);
    }

    public static void v(String msg) {
        v("RUM", msg);
    }

    public static void i(String msg) {
        i("RUM", msg);
    }

    public static void w(String msg) {
        w("RUM", msg);
    }

    public static void e(String msg) {
        e("RUM", msg);
    }

    // the tag parameter is ignored, every message is written with the 'RUM' tag
    public static void v(String tag, String msg) {
        if (mIsRumLogOpen) {
            Log.v("RUM", msg);
        }
    }

    public static void d(String tag, String msg) {
        if (mIsRumLogOpen) {
            Log.d("RUM", msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mIsRumLogOpen) {
            Log.i("RUM", msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mIsRumLogOpen) {
            Log.w("RUM", msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mIsRumLogOpen) {
            Log.e("RUM", msg);
        }
    }

    /**
     * Its own trace goes straight to android.util.Log, so it shows even while RUM logging is off.
     */
    public static void checkIsLogOpen() {
        Log.i(TAG, "LogUtils [checkIsDebug] start");

        // Cleared first so the rum flag reflects only this check; the jank flag is not cleared
        // here.
        mIsRumLogOpen = false;
        try {
            // Storage is checked when it is mounted or is built in and not removable.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                // Without a context, neither marker is looked up and the rum flag stays false.
                if (Rum.sContext != null) {
                    // /Sdcard/Android/data/<application name>/files/ntUniSDK/base/rum_debug_log
                    String filePath = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();

                    String rumLogFilePath = filePath + File.separator + "ntUniSDK" + File.separator
                            + "base" + File.separator + "rum_debug_log";
                    Log.i(TAG, "LogUtils [checkIsDebug] rumLogFilePath = " + rumLogFilePath);

                    // 判断文件采集日志信息是否存在
                    File rumLogFile = new File(rumLogFilePath);
                    // Only the file's presence matters; its content is never read.
                    if (rumLogFile.exists()) {
                        Log.i(TAG, "LogUtils [checkIsDebug] exist rumLogFile");
                        mIsRumLogOpen = true;
                    }

                    String jankLogFilePath = filePath + File.separator + "ntUniSDK" + File.separator
                            + "base" + File.separator + "jank_debug_log";
                    Log.i(TAG, "LogUtils [checkIsDebug] jankLogFilePath = " + jankLogFilePath);

                    // 判断文件采集日志信息是否存在
                    File jankLogFile = new File(jankLogFilePath);
                    if (jankLogFile.exists()) {
                        Log.i(TAG, "LogUtils [checkIsDebug] exist jankLogFile");
                        mIsJankLogOpen = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "LogUtils [checkIsDebug] Exception =" + e.toString());
            e.printStackTrace();
        }
        Log.i(TAG, "LogUtils [checkIsDebug] mIsRumLogOpen=" + mIsRumLogOpen + ", mIsJankLogOpen=" + mIsJankLogOpen);
    }
}
