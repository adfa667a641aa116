package com.netease.ntunisdk.base;

final class SdkBase$119 implements Runnable {
    final /* synthetic */ SdkBase this$0;

    SdkBase$119(SdkBase this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Passes 0 to the enclosing instance; the meaning of the value lives in SdkBase.
        SdkBase.access$62000(this.this$0, 0);
    }
}
