package com.netease.ntunisdk.base;

/**
 * Fills the map with app and device info; every flag is stored as the string "1" or "0".
 */
final class SdkBase$91 implements Runnable {
    final /* synthetic */ SdkBase this$0;

    SdkBase$91(SdkBase this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        SdkBase.access$52000(this.this$0).put("APP_PACKAGE_NAME", UniSdkUtils.getAppPackageName(this.this$0.myCtx));
        // The version code is prefixed with "" so it is stored as a string.
        SdkBase.access$52000(this.this$0).put("APP_VERSION_CODE", "" + UniSdkUtils.getAppVersionCode(this.this$0.myCtx));
        SdkBase.access$52000(this.this$0).put("APP_VERSION_NAME", UniSdkUtils.getAppVersionName(this.this$0.myCtx));
        SdkBase.access$52000(this.this$0).put("IS_EMULATOR", UniSdkUtils.isEmulator(this.this$0.myCtx) ? "1" : "0");
        SdkBase.access$52000(this.this$0).put("IS_MUMU", UniSdkUtils.isMuMu() ? "1" : "0");
        SdkBase.access$52000(this.this$0).put("IS_DSEMULATOR", UniSdkUtils.isDsEmulator() ? "1" : "0");
        SdkBase.access$52000(this.this$0).put("IS_DEVICE_ROOTED", UniSdkUtils.isDeviceRooted() ? "1" : "0");
    }
}
