package com.netease.ntunisdk.base;

/**
 * Forwards a splash click to the enclosing SdkBase.
 */
final class SdkBase$120 implements StartupDialog.OnClickSplashFinishListener {
    final /* synthetic */ SdkBase this$0;

    SdkBase$120(SdkBase this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClickSplash() {
        this.this$0.onClickSplashDone();
    }
}
