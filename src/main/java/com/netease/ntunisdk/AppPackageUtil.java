/*
 * Keeps a shared set of installed package names under the class lock; init fills it from the
 * package manager, and each later successful lookup adds to it.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Which share apps the device has; the list read at init is checked first, then the system. */
final class AppPackageUtil {
    /**
     * Only positive answers are cached, so a removed app still counts as installed until the next
     * init, while a missing one is asked of the system each time.
     */
    private static final Set<String> installed = new HashSet<>();

    private AppPackageUtil() {
    }

    static synchronized void init(Context context) {
        installed.clear();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            installed.add(info.packageName);
        }
    }

    /** Apps installed since init are found by asking the system. */
    static synchronized boolean hasPackageInstalled(Context context, String packageName) {
        if (installed.contains(packageName)) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed.add(packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** platform: a lower-case platform name such as "weixin" or "tiktok" (PackageTable.channelOf). */
    static boolean hasPlatformInstalled(Context context, String platform) {
        // Example: "tiktok" maps to 305, whose two packages are tried in order, and the first one
        // found returns true; an unknown name maps to 0, which has no packages, so the answer is
        // false.
        List<String> packages = PackageTable.getPackageSet(PackageTable.channelOf(platform));
        if (packages != null) {
            for (String p : packages) {
                if (hasPackageInstalled(context, p)) {
                    return true;
                }
            }
        }
        return false;
    }
}
