package com.netease.ntunisdk.httpdns;

import netstub.NetServer;

/**
 * The one stand-in server of the network tests: the httpdns settings are read once per process,
 * so every test talks to the same server.
 */
public final class NetStandIn {
    private static NetServer server;

    public static synchronized NetServer get() throws Exception {
        if (server == null) {
            server = new NetServer().start();
            server.setProperties();
            server.trustInThisProcess(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        }
        return server;
    }
}
