/*
 * Routes log calls to android.util.Log for each level, with one overload for a plain message and
 * one for a format string with arguments. Nothing is logged at any level unless isDebug is true.
 * When isIndependentWebview is also true and NgWebView has an instance with a callback, the
 * message is additionally sent to that callback as a timestamped line before it goes to logcat.
 * Both flags are public static fields that any caller can change.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.log;

import android.util.Log;

import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.DateUtil;

public final class NgWebviewLog {

    private static final String TAG = "UniSDK NgWebviewLog";

    /**
     * Defaults to false, so every level, error included, is silent until this is set directly or
     * through setIsDebug.
     */
    public static boolean isDebug = false;

    /**
     * Only controls whether messages are also forwarded to the NgWebView callback; logcat output
     * depends on isDebug alone.
     */
    public static boolean isIndependentWebview = false;

    public static void d(final String tag, final String msg) {
        if (isDebug) {
            // The chained checks skip forwarding when there is no instance or no callback, and the
            // logcat write below still happens.
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("d", msg));
            }
            Log.d(tag, msg);
        }
    }

    /**
     * Formatting happens only when args is non-empty. So d(tag, "100%") with no args logs the text
     * as is, while d(tag, "n=%d", 3) logs "n=3".
     */
    public static void d(final String tag, final String format, Object... args) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("d", format, args));
            }
            Log.d(tag, createMsg(format, args));
        }
    }

    public static void w(final String tag, final String msg) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("w", msg));
            }
            Log.w(tag, msg);
        }
    }

    public static void w(final String tag, final String format, Object... args) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("w", format, args));
            }
            Log.w(tag, createMsg(format, args));
        }
    }

    public static void e(final String tag, final String msg) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("e", msg));
            }
            Log.e(tag, msg);
        }
    }

    /**
     * A call such as e(TAG, "toJson failed", ex) resolves to this overload. Because the text has
     * no format specifiers, String.format ignores the exception argument, and only the text is
     * logged.
     */
    public static void e(final String tag, final String format, Object... args) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("e", format, args));
            }
            Log.e(tag, createMsg(format, args));
        }
    }

    public static void i(final String tag, final String format, Object... args) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("i", format, args));
            }
            Log.i(tag, createMsg(format, args));
        }
    }

    public static void i(final String tag, final String msg) {
        if (isDebug) {
            if (isIndependentWebview && NgWebView.getInst() != null && NgWebView.getInst().getWebViewCallback() != null) {
                NgWebView.getInst().getWebViewCallback().log(createIWMsg("i", msg));
            }
            Log.i(tag, msg);
        }
    }

    /**
     * Returns format unchanged when there are no args. For example, createMsg("id=%d", 5) gives
     * "id=5", and createMsg("id=%d") gives "id=%d".
     */
    private static String createMsg(final String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    /**
     * Builds the text as timestamp, then "[UniSDK]", then a level marker, a space and the message.
     * For example, level "w" with "x" gives "<time>[UniSDK][WARNING] x".
     */
    private static String createIWMsg(final String level, final String format, Object... args) {
        final StringBuffer sb = new StringBuffer();
        sb.append(DateUtil.getCurrentFormattedTimeOfLog());


        sb.append("[UniSDK]");
        // Only "e" and "w" get a marker; "d" and "i" lines carry none.
        if ("e".equals(level)) {
            sb.append("[ERROR]");
        } else if ("w".equals(level)) {
            sb.append("[WARNING]");
        }


        sb.append(" ");
        // Unlike createMsg, this also accepts a null args array and uses format verbatim in that
        // case.
        sb.append(args == null || args.length == 0 ? format : String.format(format, args));

        return sb.toString();
    }


    public static boolean isIsDebug() {
        return isDebug;
    }

    /**
     * Has the same effect as assigning the public field directly.
     */
    public static void setIsDebug(boolean isDebug) {
        NgWebviewLog.isDebug = isDebug;
    }
}
