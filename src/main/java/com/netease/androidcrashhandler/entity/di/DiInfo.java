/*
 * Writes the device and app details as JSON into the upload folder under sCurFileName.
 * CUtil.newReportDir copies that file into each report folder by the same name, so write must run
 * before reports are made.
 */
package com.netease.androidcrashhandler.entity.di;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

/**
 * The device information file that goes into every report, kept in the upload folder.
 */
public class DiInfo {
    public static String sCurFileName = "di.json";

    /** Writes the device and app information into the upload folder. */
    public static void write(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os_ver", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            // The first listed ABI is the device's preferred one; an empty list gives an empty
            // string.
            info.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            info.put("package", context.getPackageName());
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("app_version", pi.versionName);
        } catch (Exception e) {
            LogUtils.e("trace", "DiInfo [write] " + e);
        }
        CUtil.str2File(info.toString(), InitProxy.sUploadFilePath, sCurFileName);
    }
}
