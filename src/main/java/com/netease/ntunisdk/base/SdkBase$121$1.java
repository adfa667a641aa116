package com.netease.ntunisdk.base;

/**
 * Forwards the second splash's click to the outermost SdkBase.
 */
final class SdkBase$121$1 implements StartupDialog.OnClickSplashFinishListener {
    final /* synthetic */ SdkBase$121 this$1;

    SdkBase$121$1(SdkBase$121 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void onClickSplash() {
        this.this$1.this$0.onClickSplashDone();
    }
}
