package com.netease.ntunisdk.base;

/**
 * Records the time of the device info upload; apply() writes asynchronously, and any failure is
 * ignored.
 */
final class SdkBase$127$1 implements Runnable {
    final /* synthetic */ SdkBase$127 this$1;

    SdkBase$127$1(SdkBase$127 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void run() {
        try {
            this.this$1.val$preferences.edit().putLong("SDC_DEVINFO_UPLOAD_TIME", System.currentTimeMillis()).apply();
        } catch (Exception e) {
        }
    }
}
