package com.netease.ntunisdk.modules.canary.http;

/**
 * HTTP 方法枚举 - 定义支持的 HTTP 请求方法
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS
}
