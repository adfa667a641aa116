/*
 * Holds the integer result codes the SDK reports. The 1xxx codes cover network, cancel, login and
 * flow events such as closing the user center or entering green mode, and 1100 covers logout. The
 * 2xxx codes are payment outcomes, 3xxx are API calls that need a bound or logged-in account, 4xxx
 * concern account linking, and 9999 is the unknown case.
 */
package com.netease.mpay.oversea;

/**
 * Callers compare codes by value. Neighbouring codes still mean different events; for example,
 * 1002 is a login failure while 1003 is a login API failure.
 */
public final class ErrorCode {

    /**
     * 网络错误
     */
    public static int ERR_NETWORK = 1001;
    /**
     * 网络超时
     */
    public static int ERR_NETWORK_TIMEOUT = 1011;
    /**
     * 网络异常
     */
    public static int ERR_NETWORK_UNAVAILABLE = 1012;
    /**
     * 用户终止
     */
    public static int ERR_CANCEL = 1000;
    /**
     * 登录API失败
     */
    public static int ERR_LOGIN_API_FAILED = 1003;
    /**
     * 登录失败
     */
    public static int ERR_LOGIN_FAILED = 1002;
    /**
     * 未知错误
     */
    public static int ERR_UNKNOWN = 9999;
    /**
     *  需要登录
     */
    public static int ERR_REQUIRE_LOGIN = 1006;
    /**
     * 不支持的登陆类型
     */
    public static int ERR_NOT_SUPPORT_TYPE = 1007;
    /**
     * 不支持关联账号
     */
    public static int ERR_NOT_SUPPORT_LINK = 4001;
    /**
     * 没有账号
     */
    public static int ERR_NO_ACCOUNTS = 4002;
    /**
     * 进入绿色模式
     */
    public static int ENTER_GREEN_GAME = 1008;
    /**
     * 客户端返回，关闭用户中心
     */
    public static int CLOSE_USER_CENTER = 1004;
    /**
     * 支付成功
     */
    public static int PAY_SUCCESS = 2000;
    /**
     * 支付失败
     */
    public static int PAY_FAILED = 2001;
    /**
     * 支付取消
     */
    public static int PAY_CANCEL = 2002;

    /**
     * 支付未知原因
     */
    public static int PAY_UNKNOWN = 2003;
    /**
     * 当前账号已变更，请重新登录
     */
    public static int ERR_API_ACCOUNT_CHANGED = 3003;
    /**
     * 等登录中,请登录后试用
     */
    public static int ERR_API_NOT_LOGIN = 3001;
    /**
     * 没绑定帐号,请绑定后试用
     */
    public static int ERR_API_NOT_BOUND = 3002;
    /**
     * 绑定后登录失败
     */
    public static int ERR_API_LOGIN_FAILED = 3004;
    /**
     * 未绑定后不支持调用接口
     */
    public static int ERR_API_NOT_SUPPORT = 3005;

    /**
     * 当前LVU无法正常通行，请稍后重试
     */
    public static int ERROR_LVU = 1009;

    /**
     * LVU在上游没有注册
     */
    public static int ERROR_LVU_REGISTERED = 1010;

    /**
     * 登出，异常
     * @hide
     */
    public static int ERR_LOGOUT = 1100;

}
