package com.netease.mpay.oversea;

/**
 * 解绑结果回调接口。
 */
public interface UnBindCallback {
        /**未知错误*/
        int ERR_UNKNOWN = 3005;
        /**网络错误*/
        int ERR_NETWORK = 3001;
        /**解绑失败*/
        int ERR_UNBIND_FAILED = 3002;
        /**登录失效*/
        int ERR_REQUIRE_LOGIN = 3003;
        /**不支持的登录渠道*/
        int ERR_NOT_SUPPORT_TYPE = 3004;
        /**网络超时*/
        int ERR_NETWORK_TIMEOUT = 3011;
        /** 用户没有连接网络 */
        int ERR_NETWORK_UNAVAILABLE = 3012;

        /**
         * 用户解绑成功
         */
        void onSuccess(User user);

        /**
         * 用户退出登录
         */
        void onLogout();

        /**
         * 解绑失败
         * @param code 失败原因
         * {@link UnBindCallback#ERR_NETWORK} 网络错误
         * {@link UnBindCallback#ERR_NETWORK_TIMEOUT} 网络超时
         * {@link UnBindCallback#ERR_NETWORK_UNAVAILABLE} 网络未连接
         * {@link UnBindCallback#ERR_UNBIND_FAILED} 游客解绑失败
         * {@link UnBindCallback#ERR_REQUIRE_LOGIN} 用户登录状态已失效，需要重新登录
         * {@link UnBindCallback#ERR_NOT_SUPPORT_TYPE} 不支持的登录渠道
         * {@link UnBindCallback#ERR_UNKNOWN} 未知错误
         * @param message 失败信息
         */
        void onFailure(int code, String message);
}
