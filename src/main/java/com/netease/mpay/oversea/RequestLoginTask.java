/*
 * Logs in with the phone and login type held in a LinkAccount, through LoginTask3's request flow;
 * it passes no username, so the base class's user-matched logout and account handling return
 * early.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import java.util.ArrayList;

public class RequestLoginTask extends LoginTask3 {

    private LinkAccount params;
    public RequestLoginTask(Activity activity, String productId, LinkAccount params, RequestCallback callback) {
        super(activity, productId, null, callback);
        this.params = params;
    }

    @Override
    protected ArrayList doRequest(LoginTask3.RequestContext context) throws ActionException {
        final RequestExecutor executor = new RequestExecutor(activity, appId, context);
        LinkAccount p = this.params;
        // fetchDevice may first register or complete the device record over the network before the
        // login request is sent with its id.
        return (ArrayList) executor.execute(new LoginRequest(context.fetchDevice().userId, p.phone, p.loginType));
    }
}
