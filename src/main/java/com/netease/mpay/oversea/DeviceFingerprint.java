/*
 * Builds two device identifiers. The fingerprint joins screen size, core count, total memory in
 * MiB and several Build fields with '|' and hashes the joined text with SHA-256. It stays the same
 * across runs unless one of those traits changes. The CI code packs the emulator and root results
 * of UniSdkUtils into a number. With a null context the methods return an empty string, "0" or 0
 * and do not throw.
 */
package com.netease.mpay.oversea;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Locale;

public abstract class DeviceFingerprint {
    private static final char DIV = '|';

    public static String getDeviceFingerprint(Context context) {
        if (context == null) {
            return "";
        }
        String screenResolution = getScreenResolution(context);
        int processorCount = Runtime.getRuntime().availableProcessors();
        long totalMemSize = getTotalMemoryMb(context);

        // Eight fields give seven separators, shaped like
        // 1080*2340|8|3584|model|maker|serial|abi|hardware before hashing.
        final String deviceFingerprint = String.format(Locale.CHINA, "%s" + DIV + "%s" + DIV +
                        "%s" + DIV + "%s" + DIV + "%s" + DIV + "%s" +
                        DIV + "%s" + DIV + "%s",
                screenResolution,
                processorCount,
                totalMemSize,
                Build.MODEL, Build.MANUFACTURER, Build.SERIAL,
                Build.CPU_ABI, Build.HARDWARE
        );

        // The unhashed string is logged before the hash is taken.
        Logger2.log("genDeviceSha256", "deviceFingerprint: " + deviceFingerprint);
        final String deviceFingerprintSHA256 = DigestUtils.sha256Hex(deviceFingerprint);
        // A null digest becomes an empty string, so callers always receive a String.
        if (deviceFingerprintSHA256 == null) {
            return "";
        } else {
            return deviceFingerprintSHA256;
        }
    }

    public static String getDeviceCiCode(Context context) {
        if (context == null) {
            return "0";
        }

        // Without this class the UniSdkUtils calls below would fail with NoClassDefFoundError, so
        // "0" is returned in its place.
        if (!isClassAvailable("com.netease.ntunisdk.base.UniSdkUtils")) {
            return "0";
        }

        final boolean deviceRootedPerUniSdk = UniSdkUtils.isDeviceRooted();
        final boolean isEmulatorPerUniSdk = UniSdkUtils.isEmulator(context);
        // For example, an emulator that is not rooted gives binary 10, returned as "2"; a rooted
        // emulator gives "3" and a rooted phone gives "1".
        Logger2.log("getDeviceCICode", String.format("%s, %s", deviceRootedPerUniSdk, isEmulatorPerUniSdk));
        /* 模拟器为高位，root 为低位，按二进制转为十进制 */
        return String.valueOf(
                Integer.parseInt((isEmulatorPerUniSdk ? "1" : "0") + (deviceRootedPerUniSdk ? "1" : "0"), 2));
    }

    public static String getScreenResolution(Context context) {
        if (context == null) {
            return "";
        }

        final DisplayMetrics fullMetrics = new DisplayMetrics();
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (wm == null) {
            return "";
        }
        wm.getDefaultDisplay().getMetrics(fullMetrics);

        StringBuilder strBuilder = new StringBuilder();

        /* 统一为短边在前 */
        if (fullMetrics.widthPixels > fullMetrics.heightPixels) {
            // Swapping width and height makes the value the same in portrait and landscape.
            final int tmp = fullMetrics.widthPixels;
            fullMetrics.widthPixels = fullMetrics.heightPixels;
            fullMetrics.heightPixels = tmp;
        }

        // A landscape 2340x1080 display yields "1080*2340", the same as in portrait.
        strBuilder.append(fullMetrics.widthPixels).append("*").append(fullMetrics.heightPixels);
        return strBuilder.toString();
    }

    public static long getTotalMemoryMb(Context context) {
        if (context == null) {
            return 0;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Integer division turns bytes into MiB, so a total of 3.5 GiB gives 3584 and any
        // remainder is dropped.
        return memoryInfo.totalMem / (1024 * 1024);
    }

    public static boolean isClassAvailable(final String className) {
        // Class.forName also initializes the class, and Throwable is caught, so a failing static
        // initializer or a linkage error reports the class as absent, just as a missing class
        // does.
        try {
            Class.forName(className);
            return true;
        } catch (Throwable error) {
            error.printStackTrace();
            return false;
        }
    }
}
