package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor;

/**
 * 异步拦截器接口
 *
 * 每个拦截器独立实现，通过 chain 机制串联。
 *
 * @param <Req> 请求类型
 * @param <Res> 响应类型
 */
public interface AsyncInterceptor<Req, Res> {

    /**
     * 执行拦截逻辑
     *
     * @param chain 拦截器链上下文
     */
    void intercept(Chain<Req, Res> chain);

    /**
     * 获取拦截器名称
     *
     * @return 拦截器名称
     */
    String getName();

    /**
     * 拦截器链接口
     *
     * @param <Req> 请求类型
     * @param <Res> 响应类型
     */
    interface Chain<Req, Res> {
        /** 继续执行链中下一个拦截器 */
        void proceed(Req request);

        /** 获取当前请求 */
        Req getRequest();

        /** 获取原始请求 */
        Req getOriginalRequest();

        /** 终结链，返回最终结果，不再执行后续拦截器 */
        void finish(Res result);

        /** 链是否已终结 */
        boolean isFinished();
    }

    /**
     * 结果回调接口
     *
     * @param <Res> 响应类型
     */
    interface ResultCallback<Res> {
        /** 链执行完成的回调 */
        void onResult(Res result);
    }
}
