/*
 * Makes sure the device has a server-issued id and key. A stored device record with a user id is
 * reused without any request. Otherwise a new id and key are fetched, stored with the app id as
 * token, and logged once as a first init. Either way the id goes to the tracker, the user store
 * marks the device registered, and the id and key are returned.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;

import java.util.HashMap;

public class DeviceInitLoginTask extends LoginTask3 {

    protected DeviceInitLoginTask(Activity activity, String appId, RequestCallback callback) {
        super(activity, appId, null, callback);
    }

    private void saveInitDeviceLog() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("step", "init_device");
        ClientLogAgent.getInst().saveClientLog(this.activity, data);
    }

    @Override protected NamedBytes doRequest(RequestContext context) throws ActionException {
        AccountInfoRequest accountStoreUtils = new AccountInfoRequest(activity, this.appId);
        SecureBundle currentSecureBundle = accountStoreUtils.getDeviceStore().loadDevice();
        boolean isNewUser = false;

        // A missing record or an empty user id both count as an unregistered device.
        if (currentSecureBundle == null || TextUtils.isEmpty(currentSecureBundle.userId)) {
            NamedBytes deviceIdInfo = (NamedBytes) new RequestExecutor(activity, this.appId, context)
                    .execute(new DeviceInitRequest());
            currentSecureBundle = new SecureBundle();
            currentSecureBundle.token = this.appId;

            currentSecureBundle.userId = deviceIdInfo.name;
            currentSecureBundle.encKey = deviceIdInfo.data;

            // Saving before returning means later runs take the reuse branch and make no request.
            accountStoreUtils.getDeviceStore().saveDevice(currentSecureBundle);
            isNewUser = true;
        }

        OverseaTracker.getInstance().setAppUniqueId(currentSecureBundle.userId);
        SdkContext.getUserStore().setDeviceRegistered(true);
        // The init log is written only when a new id was fetched, not on reuse.
        if (isNewUser) {
            saveInitDeviceLog();
        }
        return new NamedBytes(currentSecureBundle.userId, currentSecureBundle.encKey);
    }
}
