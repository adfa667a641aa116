package com.netease.ntunisdk.base;

/**
 * Same as the splash variant but shows no second splash.
 */
final class SdkBase$122 implements OnFinishInitListener {
    final /* synthetic */ OnFinishInitListener val$callback;
    final /* synthetic */ SdkBase this$0;

    SdkBase$122(SdkBase this$0, OnFinishInitListener onFinishInitListener) {
        this.this$0 = this$0;
        this.val$callback = onFinishInitListener;
    }

    @Override
    public final void finishInit(int retCode) {
        SdkBase.access$61800(this.this$0, System.currentTimeMillis());
        UniSdkUtils.d("UniSDK Base", this.this$0.getChannel() + " ntInit code: " + retCode);
        // 0 and 2 are success codes reported as event 37; all others as 7.
        if (retCode == 0 || retCode == 2) {
            SdkBase.access$61100(this.this$0.getDetectData(37, retCode, ""));
        } else {
            SdkBase.access$61100(this.this$0.getDetectData(7, retCode, ""));
        }
        this.this$0.hasInit = true;
        // -1 delivers now, -2 stores retCode for later, other values ignore it.
        if (SdkBase.access$63300(this.this$0).get() == -1) {
            SdkBase.access$57700(this.this$0, this.val$callback, retCode);
        } else if (SdkBase.access$63300(this.this$0).get() == -2) {
            SdkBase.access$63300(this.this$0).set(retCode);
        }
    }
}
