/*
 * Holds the single shared HttpDns returned by HttpDns.getInstance.
 */
package com.netease.ntunisdk.core.httpdns.dns;

public abstract class HttpDnsHolder {
    public static final HttpDns INSTANCE = new HttpDns();
}
