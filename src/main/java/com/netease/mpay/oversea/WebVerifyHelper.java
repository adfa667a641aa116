/*
 * Works out from the current login, the cached user info and the bind-verified flag whether a
 * verify page is needed. If it is, the passport management address is built from the device's user
 * id, the configured management URL, and the login's uid and token.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * The address of the verify page that a finished login or bind opens (LoginResultHandler.sendVerifyWebData).
 * There is something to verify while the logged-in account lists a game passport that its user info does not show
 * verified (as SafeMailFragment and LoginFlow.unbindAccount read it) and no verify page has passed a bind in this
 * process (WebVerifyPage sets it): then the passport management page of the login; otherwise null, and the page
 * ends at once.
 */
public class WebVerifyHelper {
    public static final WebVerifyHelper instance = new WebVerifyHelper();

    public String build(Activity activity, String gameId) {
        AccountInfoRequest request = new AccountInfoRequest(activity, gameId);
        LoginInfo info = request.getLoginStore().getCurrentLogin();
        // Returns null when there is no login, the login is invalid, the login has no passport
        // type, or a bind is already verified.
        if (info == null || !info.isValid() || info.typeList == null || !info.typeList.contains(LoginPlatform.NT_PASSPORT)
                || SdkContext.getUserStore().isBindVerified()) {
            return null;
        }
        UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(info.uid);
        // Missing cached user info does not stop the build; only cached info that shows the
        // passport verified does.
        if (userInfo != null && userInfo.isNtPassportVerified()) {
            return null;
        }
        SecureBundle device = request.getDeviceStore().loadDevice();
        // Without a stored device, a null user id is passed.
        return PassportManageRequest.buildPassportManageUrl(activity, gameId, device != null ? device.userId : null,
                SdkContext.getUserStore().getPassportManageUrl(), info.uid, info.token);
    }
}
