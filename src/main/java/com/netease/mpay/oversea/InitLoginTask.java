/*
 * Runs the startup request that loads the game's channel configuration. It restores the last
 * recorded host, initializes HttpDns, executes GameConfigApi, lets the config set itself up and
 * passes its link-account flags to LinkAccountManager. The constructor turns off retry on error
 * and either runs in the background or uses the shared progress dialog as its progress callback.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.httpdns.HttpDns;

public class InitLoginTask extends LoginTask3 {

    public InitLoginTask(Activity activity, String jfGameId, boolean runInBackground, RequestCallback onInitFinish) {
        super(activity, jfGameId, null, onInitFinish);
        retryOnError = false;

        if (runInBackground) {
            runInBackground();
        } else {
            setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        }
    }

    @Override
    protected ChannelConfig doRequest(RequestContext requestContext) throws ActionException {
        final AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, appId);
        LoginRecord record = accountInfoRequest.getLoginRecordStore().load();
        // The host of the last speed test is used only when non-empty, so the current host is
        // kept otherwise.
        if (record != null && !TextUtils.isEmpty(record.host)) {
            SdkContext.getSettings().host = record.host;
        }

        // HttpDns is initialized after any host override and before the config request runs.
        HttpDns.getInstance().init(activity, SdkContext.getInstance().getJfGameId(), 1, SdkContext.getInstance().isDebug());

        RequestExecutor executor = new RequestExecutor(activity, appId, requestContext);
        final ChannelConfig config = (ChannelConfig) executor.execute(new GameConfigApi(activity));

        config.setup(activity, appId);

        LinkAccountManager.getInstance().setRestoreState(config.linkAccountEnable, config.linkAccountMode);

        return config;
    }
}
