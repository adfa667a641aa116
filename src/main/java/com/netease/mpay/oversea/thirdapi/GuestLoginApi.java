/*
 * Logs in as a guest without any third-party token: every path reports success with no uid, token
 * or permissions, and no server form fields are built.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.ui.LoadingPageHandler;

import java.util.ArrayList;

public class GuestLoginApi extends BaseThirdPartyLogin {
    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.GUEST;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        // With no stored guest login, success is reported at once and no permission is asked for.
        LoginInfo stored = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        // Only a stored login whose type is GUEST counts. A stored login of any other platform is
        // treated as no login.
        boolean isStoreLogin = stored != null && stored.type == LoginPlatform.GUEST;
        // 无store直接登录
        if (!isStoreLogin) {
            resultCallback.onSuccess(null, null, null);
            return;
        }
        // With a stored guest login, the storage permission is asked for first, and success is
        // reported only after the permission answer arrives.
        LoadingPageHandler.requestStorage(activity, new LoadingPageHandler.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean success) {
                // Success is reported even when the storage permission is refused.
                resultCallback.onSuccess(null, null, null);
            }
        });
    }

    @Override
    public void silentLogin(Activity activity) {
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String at) {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }
}
