/*
 * Formats the current time as text: one method takes any SimpleDateFormat pattern, and the other
 * builds a bracketed timestamp for log lines.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getDateFormat(String formatStr) {
        // This uses the default locale; an invalid pattern makes the constructor throw
        // IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr);
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getCurrentFormattedTimeOfLog() {
        Date date = new Date();
        String dateFormat = "yyyy/MM/dd"; //输入想要的时间格式
        // The date and time parts join into "yyyy/MM/dd HH:mm:ss", a 24-hour clock, so the result
        // looks like "[yyyy/MM/dd HH:mm:ss]".
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat + " HH:mm:ss", Locale.getDefault());
        return "[" + sdf.format(date) + "]";
    }
}
