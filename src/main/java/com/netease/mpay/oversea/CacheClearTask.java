/*
 * Fetches the tab login config for the current device and login, then tries to load each pending
 * image URL from the user store and clears the store's pending list.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import java.util.ArrayList;

public class CacheClearTask extends LoginTask3 {

    private LoginInfo loginInfo;

    public CacheClearTask(Activity activity, String gameId, LoginInfo loginInfo, RequestCallback callback) {
        super(activity, gameId, loginInfo != null ? loginInfo.uid : null, callback);
        this.loginInfo = loginInfo;
    }

    @Override
    protected LoginConfig doRequest(RequestContext ReqContext) throws ActionException {
        LoginConfig loginInfos = (LoginConfig) new RequestExecutor(activity, appId, ReqContext).execute(new TabConfigRequest(ReqContext.fetchDevice().userId, loginInfo));
        for (String url : (ArrayList<String>) SdkContext.getUserStore().getPendingImageUrls()) {
            try {
                // A failure on one URL is swallowed so the remaining URLs are still tried and the
                // list is still cleared afterwards.
                ImageLoader.getInstance().load(url);
            }
            catch (Throwable e) {
            }
        }
        SdkContext.getUserStore().getPendingImageUrls().clear();
        return loginInfos;
    }
}
