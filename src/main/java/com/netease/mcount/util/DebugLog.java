/*
 * Every log call is gated on a debug switch that is on when either a system-settings flag or
 * ClientLogConfigs debug mode is set. init must be called with a non-null Context before the
 * settings flag is read; until then only the config mode can turn output on. Messages go to the
 * platform log under a fixed tag, or under a tag built from the last four characters of submodule
 * and module.
 */
package com.netease.mcount.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.netease.mcount.clientlog.ClientLogConfigs;
import com.netease.ntunisdk.core.logs.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class DebugLog {

    private static final Logger logger = new Logger("MCountDebug", "MCountDebugDetail");

    public static void init(Context context) {
        if (context == null) {
            return;
        }

        DebugSettings.init(context);
    }

    public static void logError(String msg) {
        if (!isDebugEnabled()) {
            return;
        }

        Log.e("MCountDebug", msg);
    }

    public static void logDebug(String msg) {
        if (!isDebugEnabled()) {
            return;
        }

        Log.d("MCountDebug", msg);
    }

    public static void logError(String module, String submodule, String msg) {
        if (!isDebugEnabled()) {
            return;
        }

        // The tag puts the submodule tail first and the module tail second.
        Log.e(buildTag(submodule, module), msg);
    }

    public static void logDebug(String module, String submodule, String msg) {
        if (!isDebugEnabled()) {
            return;
        }

        Log.d(buildTag(submodule, module), msg);
    }

    public static boolean isEnabled() {
        return isDebugEnabled();
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        if (!isDebugEnabled()) {
            return;
        }

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // The whole stack trace is rendered into one string and logged at debug level, not at
        // error level.
        throwable.printStackTrace(pw);
        sw.flush();
        Log.d("MCountDebug", sw.toString());
    }

    private static boolean isDebugEnabled() {
        return DebugSettings.getFlag() || ClientLogConfigs.isDebugMode();
    }

    private static String buildTag(String service, String module) {
        // Only the last four characters are kept, so "network" becomes "work"; null becomes empty,
        // which gives tags such as MCountDebug--load.
        if (service != null && service.length() > 4) {
            service = service.substring(service.length() - 4);
        } else if (service == null) {
            service = "";
        }

        if (module != null && module.length() > 4) {
            module = module.substring(module.length() - 4);
        } else if (module == null) {
            module = "";
        }

        return "MCountDebug" + "-" + service + "-" + module;
    }

    private static abstract class DebugSettings {

        /**
         * Null means not yet loaded. The setting is read at most once, so later changes to it are
         * ignored for the life of the process.
         */
        private static Boolean enabled;

        static void init(Context context) {
            loadFlag(context);
        }

        private static void loadFlag(Context context) {
            if (context == null) {
                return;
            }

            if (enabled == null) {
                // Only the exact value 1 turns the flag on, and a missing setting reads as 0.
                final int value = Settings.System.getInt(context.getContentResolver(), "NtUniSdkMCountDebug_key", 0);
                enabled = value == 1;
            }
        }

        private static boolean getFlag() {
            // Before the flag is loaded it reads as off.
            if (enabled == null) {
                return false;
            } else {
                return enabled;
            }
        }
    }

}
