package com.netease.ntunisdk.modules.canary;

/**
 * 通用代理接口，提供依赖注入。
 * T 表示执行后的返回类型。
 * R 表示业务功能方法的参数类型。
 */
public interface Proxy<T, R> {
    /**
     * Implementations receive the parameter of type R and return T; the log upload channel uses
     * Void, so its return value carries nothing.
     */
    T exec(R param);
}
