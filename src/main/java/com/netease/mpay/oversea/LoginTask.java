/*
 * Performs one login request in a mode chosen by a builder method and then refreshes the stored
 * current login. Each with* call sets account, secret and a numeric mode, and the last call made
 * before the task runs wins. doRequest sends LoginRequest with the device user id, and
 * handleResult then reloads the current login, may fetch binding info, and saves a rebuilt
 * LoginInfo. The new token from the response replaces the old one when the response has one.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

public class LoginTask extends LoginTask3 {
    /**
     * The constructor's oversea argument, also given to the superclass; handleResult compares it
     * with the stored uid.
     */
    private String expectedUserId2;
    /**
     * The constructor's autoMock argument, forwarded to LoginRequest.
     */
    private String channel;

    /**
     * Numeric login mode sent with the request; it stays 0 if no with* method is called.
     */
    private int mode;
    private String account;
    private String secret;

    public LoginTask(Activity activity, String gameId, String oversea, String autoMock, BaseLoginTask baseLoginTask) {
        super(activity, gameId, oversea, baseLoginTask);
        this.expectedUserId2 = oversea;
        this.channel = autoMock;
    }

    public LoginTask withCredentials(String account, String password) {
        this.account = account;
        this.secret = password;
        this.mode = 1;
        return this;
    }

    public LoginTask withToken(String token) {
        // The token and ticket modes send an empty account and carry the credential in secret.
        this.account = "";
        this.secret = token;
        this.mode = 3;
        return this;
    }

    public LoginTask withPassword(String account, String password) {
        this.account = account;
        this.secret = password;
        this.mode = 10;
        return this;
    }

    public LoginTask withCode(String account, String code) {
        this.account = account;
        this.secret = code;
        this.mode = 9;
        return this;
    }

    public LoginTask withEmailCode(String account, String code) {
        this.account = account;
        this.secret = code;
        this.mode = 11;
        return this;
    }

    public LoginTask withPasswordHash(String account, String passwordHash) {
        this.account = account;
        this.secret = passwordHash;
        this.mode = 2;
        return this;
    }

    public LoginTask withTicket(String ticket) {
        this.account = "";
        this.secret = ticket;
        this.mode = 5;
        return this;
    }

    public LoginTask withEmail(String email, String code) {
        this.account = email;
        this.secret = code;
        this.mode = 8;
        return this;
    }

    @Override
    protected StatusInfo doRequest(RequestContext context) throws ActionException {
        // The device user id comes from the request context, while mode, account and secret come
        // from the builder call.
        StatusInfo statusInfo = (StatusInfo) new RequestExecutor(activity, appId, context).execute(
                new LoginRequest(mode, account, secret, context.fetchDevice().userId, expectedUserId2, channel)
        );
        // If handleResult throws ActionException, the status is never returned and the task fails.
        handleResult(context, statusInfo);
        return statusInfo;
    }

    private void handleResult(RequestContext context, StatusInfo statusInfo) throws ActionException {
        AccountInfoRequest request = new AccountInfoRequest(activity, appId);
        LoginInfo loginInfo = request.getLoginStore().getCurrentLogin();
        if (loginInfo == null) {
            // When no current login exists after the request, the task fails with error code
            // 10018.
            throw new ActionException(new ErrorInfo(10018, null));
        }
        // Only refresh the stored user when it is the expected one or a new token was returned
        if (!loginInfo.uid.equals(expectedUserId2) && TextUtils.isEmpty(statusInfo.detail)) {
            return;
        }

        // Binding lists and the security email are refreshed only when a token is stored. Any
        // failure of that lookup is swallowed, and the previous values are kept.
        if (!TextUtils.isEmpty(loginInfo.token)) {
            try {
                String deviceId = context.fetchDevice().userId;
                UserInfoRequest request2 = new UserInfoRequest(deviceId, loginInfo.uid, loginInfo.token);
                UserInfoResult baseResponse = (UserInfoResult) new RequestExecutor(activity, appId, context).execute(request2);
                loginInfo.bindIdList = baseResponse.bindingJson;
                loginInfo.typeList = baseResponse.boundChannels;
                loginInfo.securityEmail = baseResponse.securityEmail;
            } catch (Throwable ignored) {
            }
        }

        // A non-empty statusInfo.detail replaces the stored token; otherwise the old token is
        // kept.
        LoginInfo.LoginInfoBuilder builder = new LoginInfo.LoginInfoBuilder(
                loginInfo.uid,
                TextUtils.isEmpty(statusInfo.detail) ? loginInfo.token : statusInfo.detail,
                loginInfo.thirdPartyId,
                loginInfo.account,
                loginInfo.type,
                loginInfo.bindIdList,
                loginInfo.typeList,
                loginInfo.quickLoginEnable);

        // Every other field is copied from the loaded LoginInfo, so only the token and the
        // refreshed binding data can differ in what is saved.
        loginInfo = builder.setSecurityEmail(loginInfo.securityEmail).setHydra(loginInfo.hydra).setAgeStatus(loginInfo.ageStatus).setDeviceStatus(loginInfo.deviceStatus).setMinorStatus(loginInfo.minorStatus).setIsoCode(loginInfo.isoCode).setBaseInfo(loginInfo).build();
        context.deviceStore.getLoginStore().save(loginInfo);
    }

}
