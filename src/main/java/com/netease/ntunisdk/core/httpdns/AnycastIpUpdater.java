/*
 * A Runnable that refreshes the anycast IP through HttpDns with the stored context;
 * HttpDnsAgent.initHttpDns submits it to a single-thread executor.
 */
package com.netease.ntunisdk.core.httpdns;

import android.content.Context;

import com.netease.ntunisdk.core.httpdns.dns.HttpDns;

public final class AnycastIpUpdater implements Runnable {

    public final Context context;

    public AnycastIpUpdater(final Context context) {
        this.context = context;
    }

    public final void run() {
        HttpDns.getInstance().updateAnycastIp(context);
    }
}
