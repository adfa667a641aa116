/*
 * Lists the eight HTTP methods. Each carries its upper-case name for building requests and a
 * display form, and fromString parses names without regard to case.
 */
package com.netease.ntunisdk.evonet;

import java.util.Locale;

/**
 * SDKWWW 支持的请求方法安全枚举
 */
public enum NetMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE"),
    HEAD("HEAD"),
    OPTIONS("OPTIONS"),
    TRACE("TRACE"),
    CONNECT("CONNECT");

    public String value;
    public final String display;

    /**
     * @param value 将请求方法的字符串也作为值传递，方便构建请求串
     */
    NetMethod(String value) {
        this.value = value;
        // Keeps the first character and lower-cases the rest, so "OPTIONS" displays as "Options".
        this.display = value.charAt(0)+ value.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * 从字符串转换为 NetMethod 枚举
     * @param method 方法字符串（不区分大小写）
     * @return 对应的 NetMethod 枚举值，如果不匹配返回 null
     */
    public static NetMethod fromString(String method) {
        if (method == null || method.isEmpty()) {
            return null;
        }

        // 转换为大写进行匹配
        String upperMethod = method.trim().toUpperCase();
        for (NetMethod value : values()) {
            if (value.value.equals(upperMethod)) {
                return value;
            }
        }

        // 如果没有找到匹配的值，返回null
        return null;
    }
}
