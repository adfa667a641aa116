/*
 * Saves the server list as JSON in a private preferences file and reads it back. Both calls do
 * nothing when the context is null.
 */
package com.netease.mpay.httpdns;

import android.content.Context;
import android.content.SharedPreferences;

/** The HTTP-DNS servers last set, kept in preferences so a later start finds them. */
final class HttpDnsCache {
    private static final String PREFS = "mpay_httpdns";
    private static final String KEY = "servers";

    private HttpDnsCache() {
    }

    static HttpDnsEntry2 load(Context context) {
        if (context == null) {
            return null;
        }
        String json = prefs(context).getString(KEY, null);
        // Returns null when nothing was saved; otherwise it returns whatever fromJson makes of the
        // stored text.
        return json == null ? null : HttpDnsEntry2.fromJson(json);
    }

    static void save(Context context, HttpDnsEntry2 entry) {
        if (context != null) {
            // apply writes to disk in the background, so a crash right after this call may lose
            // the save.
            prefs(context).edit().putString(KEY, entry.toJson()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
