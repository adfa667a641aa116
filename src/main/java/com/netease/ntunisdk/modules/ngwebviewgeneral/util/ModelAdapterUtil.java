/*
 * Decides whether the running device needs layout workarounds, using two system properties,
 * Build.MODEL, screen size and the emulator flags in WebviewParams. init reads the properties
 * through reflection and keeps them and the params in static fields. isProblemDeviceOrMulator and
 * isImmersiveLayoutProblemModelOfActivity depend on that state, so before init the property fields
 * are null and the params flags count as false. The cut-out checks and isTablet read only Build or
 * the Configuration.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.lang.reflect.Method;

public class ModelAdapterUtil {
    private static final String TAG = "NgWebView ModelAdapterUtil";
    /**
     * Holds "none" when the property is missing, empty or unreadable, and null before init.
     */
    private static String mumuVersion;
    private static String mumuModel;
    private static WebviewParams mWebviewParams;

    public static void init(WebviewParams webviewParams) {
        NgWebviewLog.d(TAG, "init...");
        // 获取MuMu模拟器版本和安卓版本
        mumuVersion = getSystemProperty("nemud.player_version", "none");
        // Despite its name, this holds the Android release string; the checks below match it by
        // prefix.
        mumuModel = getSystemProperty("ro.build.version.release", "none");
        mWebviewParams = webviewParams;
        NgWebviewLog.d(TAG, "mumuVersion: " + mumuVersion);
        NgWebviewLog.d(TAG, "mumuModel: " + mumuModel);
        if (mWebviewParams != null) {
            NgWebviewLog.d(TAG, "isMuMuMulator: " + mWebviewParams.isMuMuMulator());
            NgWebviewLog.d(TAG, "isCommonMulator: " + mWebviewParams.isCommonMulator());
        }
        NgWebviewLog.d(TAG, "device Model: " + Build.MODEL);
        NgWebviewLog.d(TAG, "device Fingerprint: " + Build.FINGERPRINT);
        NgWebviewLog.d(TAG, "device Manufacturer: " + Build.MANUFACTURER);
        NgWebviewLog.d(TAG, "device Brand: " + Build.BRAND);
        NgWebviewLog.d(TAG, "device Device: " + Build.DEVICE);
        NgWebviewLog.d(TAG, "device Product: " + Build.PRODUCT);
        NgWebviewLog.d(TAG, "device Hardware: " + Build.HARDWARE);
    }

    /**
     * Calls the non-public android.os.SystemProperties.get(String) by reflection. An empty result
     * or any reflection failure returns defaultValue, so a missing key gives "none" from init.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "Unable to read system properties");
        }
        return defaultValue;
    }

    /**
     * Returns true in three cases: the MuMu flag with a low version on Android 12 or with Android
     * 6; the common-emulator flag without the MuMu flag; or one of two fixed models. For example,
     * with the MuMu flag set, mumuVersion "3.5.9" and mumuModel "12", compareVersion sees 9 < 17
     * and returns -1, so the method returns true.
     */
    public static boolean isProblemDeviceOrMulator() {
        final boolean isMuMuMulator = mWebviewParams != null && mWebviewParams.isMuMuMulator();
        final boolean isCommonMulatorByParams = mWebviewParams != null && mWebviewParams.isCommonMulator();
        final boolean hasMumuVersion = !TextUtils.isEmpty(mumuVersion) && !"none".equals(mumuVersion);
        final boolean hasMumuModel = !TextUtils.isEmpty(mumuModel) && !"none".equals(mumuModel);
        final boolean isLowVersionMuMuAndroid12 = hasMumuVersion
                && hasMumuModel
                && compareVersion(mumuVersion, "3.5.17") < 0
                && mumuModel.startsWith("12");
        // Prefix match only, so releases such as "6.0" and "6.0.1" both count; "none" never starts
        // with "6".
        final boolean isMuMuAndroid6 = !TextUtils.isEmpty(mumuModel) && mumuModel.startsWith("6");
        final boolean isSpecificProblemModel = "OPPO R9s".equals(Build.MODEL)
                || "MX6".equals(Build.MODEL);

        NgWebviewLog.d(TAG, "isProblemDeviceOrMulator check: isMuMuMulator=" + isMuMuMulator
                + ", isCommonMulator=" + isCommonMulatorByParams
                + ", mumuVersion=" + mumuVersion
                + ", mumuModel=" + mumuModel
                + ", isLowVersionMuMuAndroid12=" + isLowVersionMuMuAndroid12
                + ", isMuMuAndroid6=" + isMuMuAndroid6
                + ", isSpecificProblemModel=" + isSpecificProblemModel
                + ", buildModel=" + Build.MODEL);

        if (isMuMuMulator && (isLowVersionMuMuAndroid12 || isMuMuAndroid6)) {
            NgWebviewLog.d(TAG, "isProblemDeviceOrMulator hit MuMu branch");
            return true;
        }
        // The params' common-emulator flag counts only when the MuMu flag is off, so MuMu devices
        // are judged by the version rules alone.
        if (!isMuMuMulator && isCommonMulatorByParams) {
            NgWebviewLog.d(TAG, "isProblemDeviceOrMulator hit common emulator branch");
            return true;
        }
        if (isSpecificProblemModel) {
            NgWebviewLog.d(TAG, "isProblemDeviceOrMulator hit specific model branch");
            return true;
        }
        NgWebviewLog.d(TAG, "isProblemDeviceOrMulator miss all branches");
        return false;
    }

    /**
     * An exact Build.MODEL match against two fixed values; nothing else is checked.
     */
    public static boolean isCutOutProblemModel() {
        NgWebviewLog.d(TAG, "isCutOutProblemModel...");
        return "V1829A".equals(Build.MODEL)
                || "Redmi K20 Pro".equals(Build.MODEL)
                ;
    }

    public static boolean isCutOutProblemModel2() {
        NgWebviewLog.d(TAG, "isCutOutProblemModel2...");
        if ("MRX-W09".equals(Build.MODEL)) {
            return true;
        }
        return false;
    }

    /**
     * True for a fixed list of Build.MODEL values, for the MuMu flag, or for large screens. With
     * null params, the flag is treated as false, so only the model list and isTablet decide.
     */
    public static boolean isImmersiveLayoutProblemModelOfActivity(Context context) {
        NgWebviewLog.d(TAG, "isImmersiveLayoutProblemModelOfActivity...");
        boolean isMuMuMulator = false;
        if (mWebviewParams != null) {
            isMuMuMulator = mWebviewParams.isMuMuMulator();
        } else {
            NgWebviewLog.w(TAG, "isImmersiveLayoutProblemModelOfActivity mWebviewParams is null, skip mumu check");
        }
        return "M2006J10C".equals(Build.MODEL)
                || "NX769J".equals(Build.MODEL)
                || "LSA-AN00".equals(Build.MODEL)
                || "V1818T".equals(Build.MODEL)
                || "MRX-W09".equals(Build.MODEL)
                || "DUB-AL00".equals(Build.MODEL)
                || "21051182C".equals(Build.MODEL)
                || "V1829A".equals(Build.MODEL)
                || "vivo X20".equals(Build.MODEL)
                || "SM-F9260".equals(Build.MODEL)
                || "iPA2375".equals(Build.MODEL)
                || "M2105K81AC".equals(Build.MODEL)
                || "GM1910".equals(Build.MODEL)
                || "SKW-A0".equals(Build.MODEL)
                || "MI 5".equals(Build.MODEL)
                || "V1838A".equals(Build.MODEL)
                || "Redmi K20 Pro".equals(Build.MODEL)
                || "Pixel XL".equals(Build.MODEL)
                || "MI 5X".equals(Build.MODEL)
                || "SM-J810M".equals(Build.MODEL)
                || "V1818A".equals(Build.MODEL)
                || "PBAM00".equals(Build.MODEL)
                || "PBAT00".equals(Build.MODEL)
                || "NX789J".equals(Build.MODEL)
                || isMuMuMulator
                || isTablet(context)
                ;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout; both the LARGE and XLARGE size classes are at or
        // above LARGE, so either one counts as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Compares dot-separated numeric parts from left to right and returns the sign of the first
     * difference. A null input counts as equal, and missing parts count as 0, so "3.5" equals
     * "3.5.0". For example, "3.5.17-beta" against "3.5.17" parses its last part as 0, giving 0 <
     * 17 and -1.
     */
    private static int compareVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return 0;
        }
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");
        int length = Math.max(v1.length, v2.length);
        for (int i = 0; i < length; i++) {
            int part1 = i < v1.length ? parseVersionPart(v1[i]) : 0;
            int part2 = i < v2.length ? parseVersionPart(v2[i]) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }

    /**
     * Any non-integer part, including an empty string, is read as 0 instead of throwing.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
