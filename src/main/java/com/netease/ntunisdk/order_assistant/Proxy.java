package com.netease.ntunisdk.order_assistant;

/**
 * 同步代理接口
 * 接收参数并返回结果
 *
 * @param <T> 返回结果类型
 * @param <R> 参数类型
 */
public interface Proxy<T, R> {
    /**
     * 执行代理操作并返回结果
     *
     * @param r 参数
     * @return 结果
     */
    T exec(R r);
}
