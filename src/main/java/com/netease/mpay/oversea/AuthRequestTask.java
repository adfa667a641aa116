/*
 * Sends an account bind or unbind request as a LoginTask3 step. The caller picks the action and
 * its JSON payload with bindAccount or unbindAccount, which chain, before the task runs. doRequest
 * then builds the request from these and the stored user id and token.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class AuthRequestTask extends LoginTask3 {
    private int actionType;
    private String userId;
    private String token;
    private String payload;

    public AuthRequestTask(Activity activity, String channelCode, String userId, String token, BaseLoginTask nextTask) {
        super(activity, channelCode, userId, nextTask);
        this.userId = userId;
        this.token = token;
    }

    public AuthRequestTask bindAccount(String authJson) {
        this.payload = authJson;
        this.actionType = 1;
        return this;
    }

    public AuthRequestTask unbindAccount(String authJson) {
        this.payload = authJson;
        this.actionType = 2;
        return this;
    }

    @Override
    protected StringResult doRequest(RequestContext context) throws ActionException {
        RequestExecutor executor = new RequestExecutor(activity, appId, context);
        // The device's user id comes from the request context, while userId and token are the ones
        // given to the constructor.
        SendCodeRequest request = new SendCodeRequest(actionType, payload, context.fetchDevice().userId, userId, token);
        return (StringResult) executor.execute(request);
    }
}
