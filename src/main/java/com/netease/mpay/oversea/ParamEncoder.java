/*
 * Static helpers for UTF-8 form encoding of name-value lists, a network check through the SDK's
 * app context, and strict calendar validation.
 */
package com.netease.mpay.oversea;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

/** Form encoding of request parameters (NameValue pairs), and the network check of requests. */
public final class ParamEncoder {
    private ParamEncoder() {
    }

    /** "a=1&b=2" in UTF-8; a null list or a pair without a value adds nothing. */
    public static String buildQuery(List<? extends NameValue> params) {
        try {
            // Every Java platform must support the UTF-8 charset, so the empty fallback is not
            // expected to be reached.
            return encodeParams(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String encodeParams(List<? extends NameValue> params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (NameValue p : params) {
            // Example: the pairs a=1, b=null and c="x y" give "a=1&c=x+y"; the separator goes only
            // between written pairs, so a skipped pair leaves no stray '&'.
            if (p.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getName(), charset)).append('=').append(URLEncoder.encode(p.getValue(), charset));
        }
        return sb.toString();
    }

    public static boolean isNetworkAvailable() {
        return SdkUtils.NetworkChecker.isNetworkAvailable(SdkContext.getInstance().getAppContext());
    }

    /** Whether year, month (1 to 12) and day name a day of the calendar, e.g. not 31 April. */
    public static boolean isValidDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Strict mode makes getTimeInMillis throw for out-of-range fields instead of rolling them
        // over. clear drops the current time, so only the three given fields count, and month - 1
        // is needed because Calendar months start at 0. Month 2 with day 30 fails in every year.
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year, month - 1, day);
        try {
            calendar.getTimeInMillis();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
