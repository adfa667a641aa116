package com.netease.ntunisdk.core.httpdns;

import android.util.Base64;

public class Consts {
    public static final String HEADER_HOST = "host";

    /**
     * Base64-decoded at class load; the field is not final, so callers may replace it. System
     * properties ntunisdk.core.httpdns.service_host, ntunisdk.core.httpdns.entry_url and
     * ntunisdk.core.httpdns.anycast_ip set this host, the entry URL and the fallback anycast IP,
     * for instance to a local stand-in server.
     */
    public static String DNS_SERVICE_HOST = System.getProperty("ntunisdk.core.httpdns.service_host", new String(Base64.decode("aHR0cGRucy5uaWUuZWFzZWJhci5jb20=", Base64.DEFAULT)));
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    public static String HTTP_DNS_ENTRY_URL = System.getProperty("ntunisdk.core.httpdns.entry_url", new String(Base64.decode("aHR0cHM6Ly9kbnMudXBkYXRlLmVhc2ViYXIuY29tL2hkc2VydmVy", Base64.DEFAULT)));
    /**
     * Fallback address used when no anycast address has been fetched; mutable like the other
     * non-final fields.
     */
    public static String DEFAULT_ANYCAST_IP = System.getProperty("ntunisdk.core.httpdns.anycast_ip", "203.0.113.62");

    public static final String AUTH_PROJECT = "YOUR_AUTH_PROJECT";
    public static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";

    /**
     * SDK版本号
     */
    public final static String SDK_VERSION = "1.6.1";

    /**
     * Timeouts in milliseconds for resolver socket reads and connections.
     */
    public final static int HTTP_DNS_PARSE_SOCKET = 3000;
    public final static int HTTP_DNS_PARSE_CONNECTION = 3000;
}
