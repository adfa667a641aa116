package com.netease.ntunisdk.base;

/**
 * Init callback that also shows the second startup splash on success.
 */
final class SdkBase$121 implements OnFinishInitListener {
    final /* synthetic */ OnFinishInitListener val$callback;
    final /* synthetic */ SdkBase this$0;

    SdkBase$121(SdkBase this$0, OnFinishInitListener onFinishInitListener) {
        this.this$0 = this$0;
        this.val$callback = onFinishInitListener;
    }

    @Override
    public final void finishInit(int retCode) {
        SdkBase.access$61800(this.this$0, System.currentTimeMillis());
        UniSdkUtils.d("UniSDK Base", this.this$0.getChannel() + " ntInit code: " + retCode);
        // Codes 0 and 2 both count as success here and report detect event 37; any other code
        // reports 7.
        if (retCode == 0 || retCode == 2) {
            UniSdkUtils.d("UniSDK Base", "StartupDialog.popStartupSecond");
            StartupDialog.popStartupSecond(this.this$0.myCtx, new SdkBase$121$1(this));
            SdkBase.access$61100(this.this$0.getDetectData(37, retCode, ""));
        } else {
            SdkBase.access$61100(this.this$0.getDetectData(7, retCode, ""));
        }
        // hasInit is set before the state check so a deferred delivery already sees init done.
        this.this$0.hasInit = true;
        // -1 means deliver the code to the caller now; -2 means park the code in the counter for
        // later delivery. Any other value drops this result.
        if (SdkBase.access$63300(this.this$0).get() == -1) {
            SdkBase.access$57700(this.this$0, this.val$callback, retCode);
        } else if (SdkBase.access$63300(this.this$0).get() == -2) {
            SdkBase.access$63300(this.this$0).set(retCode);
        }
    }
}
