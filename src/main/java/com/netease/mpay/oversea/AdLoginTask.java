/*
 * Login task that generates an ad ticket. doRequest takes the user id of the context's device and
 * sends a GenTicketRequest with the second app id, the app key and the type "ad". A shared
 * progress dialog is attached at construction.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class AdLoginTask extends LoginTask3 {

    private final String appId2;
    private final String appKey;

    public AdLoginTask(Activity activity, String gameId, String appId2, String appKey, RequestCallback callback) {
        super(activity, gameId, appId2, callback);
        setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        this.appId2 = appId2;
        this.appKey = appKey;
    }

    @Override
    protected TicketResult doRequest(RequestContext context) throws ActionException {
        String deviceId = context.fetchDevice().userId;
        return (TicketResult) new RequestExecutor(activity, appId, context)
                .execute(new GenTicketRequest(deviceId, this.appId2, this.appKey, "ad"));
    }

}
