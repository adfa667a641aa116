/*
 * Login task that sends an UpdateBirthdayRequest with the session, login id, token, server id,
 * game id and the device user id, and returns the resulting MinorStatusInfo. The constructor
 * clears the inherited retryOnError flag. The gameId field goes into the request, while the SDK
 * game id is passed to the superclass as the app id.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class SecondConfirmTask extends LoginTask3{
    private String loginId;

    private String token;
    private ActionType session;

    private String gameId;
    private String serverId;

    public SecondConfirmTask(Activity activity, ActionType session, String loginId, String token, String gameId, String serverId,
                             RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
        this.retryOnError = false;
        this.loginId = loginId;
        this.token = token;
        this.gameId = gameId;
        this.serverId = serverId;
        this.session = session;
    }

    @Override
    protected MinorStatusInfo doRequest(RequestContext requestContext) throws ActionException {

        final RequestExecutor requestExecutor = new RequestExecutor(activity, appId, requestContext);
        MinorStatusInfo info = (MinorStatusInfo) requestExecutor.execute(new UpdateBirthdayRequest(session, loginId, token,
                serverId, gameId, requestContext.fetchDevice().userId));
        return  info;

    }
}
