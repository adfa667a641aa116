/*
 * Background task that uploads the given ExLoginData through DeviceAccountUploadRequest using the
 * current device's SecureBundle; it returns null, so no response data reaches the callback.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class DeviceUploadTask extends LoginTask3 {

    private final ExLoginData loginInfo;

    public DeviceUploadTask(Activity activity, String gameId, ExLoginData loginInfo, RequestCallback callback){
        super(activity, gameId, null , callback);
        this.loginInfo = loginInfo;
    }

    @Override
    protected Void doRequest(RequestContext ctx) throws ActionException {
        DeviceAccountUploadRequest request = new DeviceAccountUploadRequest(ctx.fetchDevice(), loginInfo);
        new RequestExecutor(activity, appId, ctx).execute(request);
        return null;
    }
}
