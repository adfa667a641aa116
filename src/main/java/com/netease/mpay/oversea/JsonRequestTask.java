/*
 * Login task that sends caller-supplied JSON params as a QrcodeLoginRequest for the device's user
 * id, using the SDK context's game id, and returns the response cast to LoginInfo2.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import org.json.JSONObject;

public class JsonRequestTask extends LoginTask2 {

    private JSONObject params;

    public JsonRequestTask(Activity activity, AuthInfo auth, JSONObject params, LoginCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), auth, true, callback);
        this.params = params;
    }

    @Override
    protected LoginInfo2 requestLogin(RequestContext rc) throws ActionException {
        return (LoginInfo2) new RequestExecutor(activity, appId,rc).execute(new QrcodeLoginRequest(rc.fetchDevice().userId, params));
    }

}
