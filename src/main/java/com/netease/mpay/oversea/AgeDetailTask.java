/*
 * LoginTask3 runs the request and calls doRequest with its RequestContext, and the answer goes
 * back to the RequestCallback given to the constructor. The minor mode is read from the user store
 * each time a request runs, not when the task is built. A change of mode between building and
 * running the task therefore picks the other request.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * Sends the user's age details without retrying on error. It uses the age-stage request in age
 * mode 2 and the update request otherwise.
 */
public class AgeDetailTask extends LoginTask3 {
    private String userId;
    private String token;
    private String isoCode;
    private String ageDetailKey;
    private ActionType actionType;
    public AgeDetailTask(Activity activity, ActionType actionType, String userId, String token, String isoCode,String ageDetailKey, RequestCallback callback){
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
        this.retryOnError = false;
        this.userId = userId;
        this.token = token;
        this.isoCode = isoCode;
        this.ageDetailKey = ageDetailKey;
        this.actionType = actionType;
    }

    @Override
    protected MinorStatusInfo doRequest(LoginTask3.RequestContext context) throws ActionException {
        // Both branches send the same fields and differ only in the request type.
        if (SdkContext.getUserStore().getMinorConfig().mode == 2) {
            // The last argument is the device's user id from the context, which is separate from
            // the account userId passed to the constructor.
            AgeStageRequest request = new AgeStageRequest(actionType, userId, token, ageDetailKey, isoCode, context.fetchDevice().userId);
            // The executor's answer is cast to MinorStatusInfo, so an answer of any other type
            // throws ClassCastException here.
            return (MinorStatusInfo) new RequestExecutor(activity, appId, context).execute(request);
        }
        else{
            UpdateAgeDetailRequest request = new UpdateAgeDetailRequest(actionType,  userId, token, ageDetailKey, isoCode, context.fetchDevice().userId);
            return (MinorStatusInfo) new RequestExecutor(activity, appId, context).execute(request);
        }
    }

}
