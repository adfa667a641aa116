/*
 * Static gate in front of HttpDnsAgent. Each method first checks CommonUtils.isHttpDnsMissing and,
 * when it reports missing, does nothing and returns false or null. Callers therefore keep working
 * without the DNS component. Only init logs an error in that case.
 */
package com.netease.mcount.net;

import android.content.Context;

import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.ntunisdk.core.httpdns.HttpDnsAgent;
import com.netease.ntunisdk.core.httpdns.HttpDnsKeyData;
import com.netease.ntunisdk.core.network.ResolveDnsResult;

public abstract class HttpDnsHelper {
    public static void init(Context context, final String key) {
        if (CommonUtils.isHttpDnsMissing()) {
            DebugLog.logError("HttpDns is disabled !!!");
            return;
        }

        HttpDnsAgent.initHttpDns(context, key);
    }

    public static boolean switchDnsMode(Context context, final String key) {
        if (CommonUtils.isHttpDnsMissing()) {
            // False tells HttpFacade not to retry, so the original exception is rethrown.
            return false;
        }

        return HttpDnsAgent.switchDnsMode(context, key);
    }

    public static ResolveDnsResult resolve(String url) {
        if (CommonUtils.isHttpDnsMissing()) {
            return null;
        }

        return HttpDnsAgent.resolveDnsResult(url);
    }

    public static void registerKeyData(String prefix, String key, String value) {
        if (CommonUtils.isHttpDnsMissing()) {
            return;
        }

        // The created object is not kept; any registration happens inside its constructor.
        new HttpDnsKeyData(prefix, key, value);
    }
}
