package com.netease.ntunisdk.evonet.core;

/**
 * MAX_RETRY and CAPACITY are plain numeric limits; their units and use are set by the code that
 * reads them.
 */
public class Consts {
    public static final int MAX_RETRY = 5;

    /**
     * The default socket timeout in milliseconds
     */
    public static final int READ_TIMEOUT = 5 * 1000;

    /**
     * The default connect timeout in milliseconds
     */
    public static final int CONNECT_TIMEOUT = 5 * 1000;

    public static final int CAPACITY = 256;
    public static final String TAG = "CommonNet";

    /** 内置 Fallback 地址 */
    public static final String FALLBACK_URL_MAINLAND = "https://update-mainland.example/";
    /**
     * There is one built-in fallback base URL per region; both end in "/" so a relative path can
     * be appended directly.
     */
    public static final String FALLBACK_URL_OVERSEA = "https://update-oversea.example/";

    /** The default content encoding */
    protected static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    /** HTTP methods */
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";

    /** Separator between parts of a content header */
    protected static final String CONTENT_HEADER_SEPARATOR = ";";

    /** Accept-Encoding header and gzip value */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_ENCODING_GZIP = "gzip";

    /** Accept-Charset header */
    protected static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";

    /**
     ** 缓存相关HTTP头部常量
     **
     **/
    // 协商缓存头部
    public static final String ETAG = "ETag";
    /**
     * These are the validator pairs for conditional requests: an ETag value is sent back as
     * If-None-Match, and a Last-Modified value as If-Modified-Since.
     */
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    /**
     ** HTTP DNS 相关常量
     **
     **/
    // HTTP DNS 连接超时设置
    public static final int HTTP_DNS_PARSE_SOCKET = 3000;

    public static final int HTTP_DNS_PARSE_CONNECTION = 3000;

    // 协议常量
    public static final String HTTP_PROTOCOL = "http";

    public static final String HTTPS_PROTOCOL = "https";

    /**
     * The header name is lower case; HTTP header names are case-insensitive.
     */
    public static final String HEADER_HOST = "host";

    /**
     * These prefixes are used to build URLs that carry a bare IP in place of a host name, as in
     * buildSpeedTestUrl.
     */
    public static final String HTTP_URL_PRE = "http://";

    public static final String HTTPS_URL_PRE = "https://";
}
