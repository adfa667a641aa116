package com.netease.ntunisdk.base;

import com.netease.ntunisdk.base.canary.api.HTTPQueueConfig;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.ICanaryControl;

/**
 * One-shot login listener: rechecks the HTTP queue and uploads the client log, then unregisters.
 */
final class SdkBase$135 implements ICanaryControl.ConfigUpdateListener {
    final /* synthetic */ SdkBase this$0;

    SdkBase$135(SdkBase this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onConfigUpdated() {
        UniSdkUtils.d("UniSDK Base", "ntlogin onConfigUpdated");
        HTTPQueueConfig.recheckAfterLogin();
        uploadClientLog();
        CanaryControl.getInstance().removeConfigUpdateListener(this);
    }

    @Override
    public final void onConfigUpdateFailed(String errorMessage) {
        // Failure runs the same steps, so the log upload does not depend on the config arriving.
        UniSdkUtils.d("UniSDK Base", "ntlogin onConfigUpdateFailed:" + errorMessage);
        HTTPQueueConfig.recheckAfterLogin();
        uploadClientLog();
        CanaryControl.getInstance().removeConfigUpdateListener(this);
    }

    private void uploadClientLog() {
        CanaryControl.getInstance().uploadLogProxy(new SdkBase$135$1(this));
    }
}
