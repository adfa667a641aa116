package com.netease.ntunisdk.order_assistant;

/**
 * 异步网络代理接口，由宿主实现
 *
 * @param <T> 响应类型
 * @param <R> 请求类型
 */
public interface AsyncProxy<T, R> {

    /**
     * 执行异步请求
     *
     * @param req      请求参数
     * @param callback 回调
     */
    void exec(R req, Callback<T> callback);

    /**
     * 回调接口
     *
     * @param <T> 响应类型
     */
    interface Callback<T> {
        /**
         * 成功回调
         *
         * @param result 响应结果
         */
        void onSuccess(T result);

        /**
         * 失败回调
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onError(int code, String msg);
    }
}
