/*
 * Runs a device-list request for LoginTask3: it fetches the device bundle from the request
 * context, executes a DeviceListRequest with it, passes the result to ResourceCleaner, then
 * returns it.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class ActivityLoginHandler extends LoginTask3 {
    public ActivityLoginHandler(Activity activity, String appId, RequestCallback callback) {
        super(activity, appId, null, callback);
    }

    @Override
    protected ExtraRecord doRequest(RequestContext context) throws ActionException {
        SecureBundle device = context.fetchDevice();
        ExtraRecord result = (ExtraRecord) new RequestExecutor(activity, appId, context).execute(new DeviceListRequest(device));
        ResourceCleaner.getInstance().clean(result);
        return result;
    }
}
