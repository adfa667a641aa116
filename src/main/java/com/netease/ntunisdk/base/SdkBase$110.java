package com.netease.ntunisdk.base;

import com.netease.ntunisdk.base.canary.api.HTTPQueueConfig;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.ICanaryControl;

/**
 * One-shot listener: on either outcome it runs the HTTP queue init check and then unregisters
 * itself, so a later config update never repeats it.
 */
final class SdkBase$110 implements ICanaryControl.ConfigUpdateListener {
    final /* synthetic */ SdkBase this$0;

    SdkBase$110(SdkBase this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onConfigUpdated() {
        UniSdkUtils.d("UniSDK Base", "initCanaryControl onConfigUpdated");
        HTTPQueueConfig.checkIfInit();
        CanaryControl.getInstance().removeConfigUpdateListener(this);
    }

    @Override
    public final void onConfigUpdateFailed(String errorMessage) {
        UniSdkUtils.d("UniSDK Base", "initCanaryControl onConfigUpdateFailed:" + errorMessage);
        // Failure takes the same path as success, so the queue is initialised even without fresh
        // config.
        HTTPQueueConfig.checkIfInit();
        CanaryControl.getInstance().removeConfigUpdateListener(this);
    }
}
