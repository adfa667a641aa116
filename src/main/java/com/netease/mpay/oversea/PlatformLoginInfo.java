/*
 * Result holding a channel login's user id, access token and platform; the constructor also sets
 * the inherited code to 11.
 */
package com.netease.mpay.oversea;

/**
 * 渠道登录信息
 */
public class PlatformLoginInfo extends BaseResult {

    /**
     * 渠道用户id
     */
    public String userId;

    /**
     * 渠道登录token
     */
    public String accessToken;

    /**
     * 渠道平台类型
     * @see LoginPlatform
     */
    public LoginPlatform platform;

    public PlatformLoginInfo(String uid, String token, LoginPlatform lp) {
        this.code = 11;
        this.userId = uid;
        this.accessToken = token;
        this.platform = lp;
    }
}
