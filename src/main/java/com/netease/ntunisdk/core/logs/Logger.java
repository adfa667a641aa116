/*
 * Tagged wrapper over Android logging whose output depends on one level shared by all instances.
 * Errors print at level -1 and above, warnings at 0 and above, info above 0, and debug and detail
 * messages only at 2. init checks once for a companion debug package whose signature and dated
 * version make it valid; if found it raises the level to debug, may also enable detail logging,
 * and from then on the public setters can't change either. Long messages are split into chunks
 * before printing.
 */
package com.netease.ntunisdk.core.logs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {

    }

    /**
     * 0
     */
    public static final int TYPE_WARN = 0;

    /**
     * 1
     */
    public static final int TYPE_INFO = 1;
    /**
     * 2
     */
    public static final int TYPE_DEBUG = 2;
    /**
     * -1
     */
    public static final int TYPE_ERROR = -1;


    /**
     * Holds what getAppDebugConfig reads from the debug package: the hex MD5 of its first
     * signature, its versionName read as a release date, and its debug_level and validity_hours
     * meta-data.
     */
    static final class AppDebugConfig {

        String signature;
        String versionName;
        String debugLevel;

        long validityHours;


        AppDebugConfig(String signature, String versionName, String debugLevel, long validityHours) {
            this.signature = signature;
            this.versionName = versionName;
            this.debugLevel = debugLevel;
            this.validityHours = validityHours;
        }

        /**
         * True only when the signature equals the fixed hex string and fewer than validityHours
         * hours have passed since the versionName date; with 48 hours the window is 48*60*60*1000
         * = 172,800,000 ms. A null or non-yyyy-MM-dd versionName, or any other exception, gives
         * false.
         */
        final boolean isValid() {
            try {
                long currentTs = new Date().getTime();
                long releasedTs = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(versionName).getTime();
                return TextUtils.equals(signature, "277FC6468566CA8C4495D13310441DFA") && currentTs - releasedTs < validityHours * 60 * 60 * 1000;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * default log config
     */
    private static LogConfig config = LogConfig.getDefault();


    /**
     * debugEnabled and detailEnabled record what init found; once either is true, setDebugMode and
     * setDebugDetailMode are ignored.
     */
    private static boolean debugEnabled;
    private static boolean detailEnabled;
    /**
     * Gates the detail methods; kept apart from detailEnabled because setDebugDetailMode can turn
     * it on without the debug package.
     */
    private static boolean detailLogEnabled;
    /**
     * Checked and set under the Logger.class lock in init, so only one caller goes on to read the
     * debug package.
     */
    private static volatile boolean initialized = false;

    /**
     * default log tag
     */
    private final String tag;
    /**
     * Used for the first chunk of detail output only; printLog switches to tag for later chunks,
     * and logObject always uses tag.
     */
    private final String detailTag;

    public Logger(String tag, String detailTag) {
        this.tag = tag;
        this.detailTag = detailTag;
    }

    /**
     * The flag is set before the lookup, so a failed lookup is never retried. The package name is
     * the app's own plus ".ps.tools.debug"; a valid config enables debug mode, and debug_level
     * "detail" also enables detail logging. Without a valid config nothing changes, leaving the
     * default config or whatever setDebugMode set earlier.
     */
    public static void init(Context context) {
        synchronized (Logger.class) {
            if (initialized) {
                return;
            }

            initialized = true;
        }

        AppDebugConfig debugConfig = getAppDebugConfig(context, context.getPackageName() + ".ps.tools.debug");

        debugEnabled = debugConfig != null && debugConfig.isValid();
        // debugEnabled is tested first, so debugConfig is never dereferenced when null.
        detailEnabled = debugEnabled && TextUtils.equals(debugConfig.debugLevel, "detail");

        Log.d("NoahCoreLogger", "init: " + debugEnabled + " " + detailEnabled);

        if (detailEnabled) {
            setDetailMode(true);
        } else if (debugEnabled) {
            applyDebugMode(true);
        }
    }

    /**
     * Turning detail on also raises the level to debug; turning it off clears only the detail flag
     * and leaves the level as it was.
     */
    public static void setDebugDetailMode(boolean debug) {
        // 当Logger初始化过并且识别为debug模式或detail模式后，就不允许开发者强制修改所谓的"debug开关"。
        Log.d("NoahCoreLogger", "setDebugDetailMode: " + debug);
        if (detailEnabled || debugEnabled) {
            Log.d("NoahCoreLogger", "setDebugDetailMode ignore: " + debug);
            return;
        }
        setDetailMode(debug);
    }

    /**
     * false drops the level to TYPE_ERROR, after which only e() prints; true raises it to
     * TYPE_DEBUG, where every method prints.
     */
    public static void setDebugMode(boolean debug) {
        // 当Logger初始化过并且识别为debug模式或detail模式后，就不允许开发者强制修改所谓的"debug开关"。
        Log.d("NoahCoreLogger", "setDebugMode: " + debug);
        if (detailEnabled || debugEnabled) {
            Log.d("NoahCoreLogger", "setDebugMode ignore: " + debug);
            return;
        }
        applyDebugMode(debug);
    }

    public void d(final String msg) {
        logMessage(msg, false);
    }

    public void d(final String head, final Object... objs) {
        logSection(false, head, objs);
    }

    public void d(final String... msgs) {
        logConcat(false, msgs);
    }

    /**
     * Needs both detailLogEnabled and, inside logMessage, a level of at least TYPE_DEBUG; output
     * goes under detailTag.
     */
    public void detail(final String msg) {
        if (detailLogEnabled) {
            logMessage(msg, true);
        }
    }

    public void detail(final String head, final Object... objs) {
        if (detailLogEnabled) {
            logSection(true, head, objs);
        }
    }

    public void detail(final String... msgs) {
        if (detailLogEnabled) {
            logConcat(true, msgs);
        }
    }

    /**
     * applyDebugMode never sets a level below TYPE_ERROR, so once it has run, e() always prints.
     */
    public void e(final String msg) {
        if (config.level < TYPE_ERROR) {
            return;
        }

        printLog(TYPE_ERROR, formatLog(TYPE_ERROR, msg), false);
    }

    /**
     * Needs TYPE_INFO (1) or higher, one step above what w() needs.
     */
    public void i(final String msg) {
        if (config.level <= TYPE_WARN) {
            return;
        }
        printLog(TYPE_INFO, formatLog(TYPE_INFO, msg), false);
    }

    /**
     * The argument is only prefixed to the text as "tag: msg"; the Android tag is still this.tag.
     */
    public void i(String tag, final String msg) {
        i(tag + ": " + msg);
    }

    /**
     * Null is ignored; the printed trace goes through w(), so it's dropped when the level is below
     * TYPE_WARN.
     */
    public void logStackTrace(Throwable e) {
        if (e == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        writer.flush();

        final String stacktrace = writer.toString();

        this.w(stacktrace);
    }

    public void w(final String msg) {
        if (config.level < TYPE_WARN) {
            return;
        }
        printLog(TYPE_WARN, formatLog(TYPE_WARN, msg), false);
    }

    // privates

    private static AppDebugConfig getAppDebugConfig(Context context, String appDebugProviderName) {
        // Any failure, such as the package being absent or having no meta-data, is logged and
        // yields null; otherwise the config is built from the first signature's MD5 and the
        // package's version name and meta-data.
        try {

            PackageManager pm = context.getPackageManager();

            PackageInfo packageInfo = pm.getPackageInfo(appDebugProviderName, PackageManager.GET_SIGNATURES);
            byte[] signature = packageInfo.signatures[0].toByteArray();

            String signatureMD5 = null;

            MessageDigest msgDigest = MessageDigest.getInstance("Md5");
            msgDigest.update(signature);
            byte[] bytes = msgDigest.digest();
            // Each digest byte becomes two characters, high nibble then low nibble, each used as
            // an index into this table, so a 16-byte MD5 gives the 32-character string that
            // isValid compares.
            final char HEX_DIGITS[] = {'F', 'E', 'D', 'C', 'B', 'A', '9', '8', '7', '6', '5', '4', '3', '2', '1', '0'};
            StringBuilder hexString = new StringBuilder(bytes.length * 2);
            for (int j = 0; j < bytes.length; j++) {
                hexString.append(HEX_DIGITS[(bytes[j] & 0xf0) >>> 4]);
                hexString.append((HEX_DIGITS[bytes[j] & 0x0f]));
            }
            signatureMD5 = hexString.toString();

            ApplicationInfo applicationInfo = pm.getApplicationInfo(appDebugProviderName, PackageManager.GET_META_DATA);
            // Missing keys read as null and 0; with validity_hours 0, isValid fails unless the
            // release date is in the future.
            return new AppDebugConfig(signatureMD5, packageInfo.versionName, applicationInfo.metaData.getString("debug_level"), applicationInfo.metaData.getInt("validity_hours"));
        } catch (Throwable e) {
            Log.d("NoahCoreLogger", e.getMessage());
        }

        return null;
    }

    private static void applyDebugMode(boolean debug) {
        // -1 equals TYPE_ERROR, the lowest level any method checks, so disabling debug keeps
        // errors only.
        final int logLevel = debug ? TYPE_DEBUG : -1;

        // Replaces the shared config for all instances; the pattern and middle argument are
        // interpreted by LogConfig.wrapperLog.
        config = new LogConfig(logLevel, 0, "[%p-%l-%c]-#%t:%m");
    }

    private static String formatLog(int logLevel, String logContent) {
        return config.wrapperLog(logLevel, logContent);
    }

    private void logConcat(boolean detail, final String... msgs) {
        if (config.level < TYPE_DEBUG) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // Joined with no separator, so ("a=", "1") logs "a=1".
        for (String msg : msgs) {
            builder.append(msg);
        }

        printLog(TYPE_DEBUG, formatLog(TYPE_DEBUG, builder.toString()), detail);
    }

    /**
     * @param msg 日志信息
     */
    private void logMessage(String msg, boolean detail) {
        if (config.level < TYPE_DEBUG) {
            return;
        }
        printLog(TYPE_DEBUG, formatLog(TYPE_DEBUG, msg), detail);
    }

    /**
     * Null prints as "null" and strings as they are; other objects print their class name, then
     * each public field, inherited ones included, as "name: value" separated by tabs. This output
     * skips formatLog and always uses the normal tag; reflection errors are logged as a stack
     * trace instead.
     */
    private void logObject(final Object extraobj) {
        if (config.level < TYPE_DEBUG) {
            return;
        }
        if (extraobj == null) {
            printLog(TYPE_DEBUG, String.valueOf("null"), false);
            return;
        }
        if (extraobj instanceof String) {
            printLog(TYPE_DEBUG, String.valueOf(extraobj), false);
            return;
        }
        StringBuffer param = new StringBuffer();
        Class cls = extraobj.getClass();
        param.append(extraobj.getClass().getName() + "\n");
        try {
            Field[] field = cls.getFields();
            for (Field f : field) {
                String key = f.getName() + ": ";
                String value = f.get(extraobj) + "";
                param.append(key + value + "\t");
            }
            String paramString = param.toString();
            printLog(TYPE_DEBUG, paramString, false);
        } catch (SecurityException e) {
            logStackTrace(e);
        } catch (IllegalArgumentException e) {
            logStackTrace(e);
        } catch (IllegalAccessException e) {
            logStackTrace(e);
        }
    }

    private void logSection(boolean detail, final String summary, final Object... objs) {
        if (config.level < TYPE_DEBUG) {
            return;
        }
        // Three blank lines set the banner apart; only this header can go to the detail tag, since
        // logObject prints the objects under the normal tag.
        final String head = "\n\n\n=========== " + summary + " ===========\n";

        printLog(TYPE_DEBUG, head, detail);
        for (Object o : objs) {
            logObject(o);
        }
    }

    /**
     * Splits content into chunks of at most 3072 characters, one per loop pass. The tail is what
     * remains after removing the first chunk's text, so a 7000-character message whose first 3072
     * characters don't recur prints as 3072, 3072 and 856 characters.
     */
    private void printLog(int logLevel, String logContent, boolean detail) {
        String log;

        do {
            String tailLog;
            if ((logContent != null ? logContent.length() : 0) > 3072) {
                log = logContent.substring(0, 3072);
                tailLog = logContent.replace(log, "");
            } else {
                log = logContent;
                tailLog = null;
            }

            // detail is reset to false at the end of each pass, so only the first chunk can use
            // detailTag.
            String tag = detail ? detailTag : this.tag;

            switch (logLevel) {
                case TYPE_WARN:
                    Log.w(tag, log);
                    break;
                case TYPE_DEBUG:
                    Log.d(tag, log);
                    break;
                case TYPE_ERROR:
                    Log.e(tag, log);
                    break;
                case TYPE_INFO:
                // Any level not listed above is printed as info.
                default:
                    Log.i(tag, log);
            }

            if (tailLog == null) {
                return;
            }

            logContent = tailLog;
            detail = false;

        } while (true);
    }

    /**
     * Enabling raises the level to debug first so detail messages pass the TYPE_DEBUG check;
     * disabling leaves the level unchanged.
     */
    private static void setDetailMode(boolean enabled) {
        if (enabled) {
            applyDebugMode(true);
        }
        detailLogEnabled = enabled;
    }
}
