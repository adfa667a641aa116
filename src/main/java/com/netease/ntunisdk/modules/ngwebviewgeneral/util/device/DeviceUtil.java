/*
 * Reads the app's target SDK level and package name from the given context.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util.device;

import android.content.Context;

public class DeviceUtil {
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
