/*
 * Concrete SdkBase in which each overridden method does nothing or returns null, so it can be
 * created wherever an SdkBase is needed while adding no channel behaviour.
 */
package com.netease.ntunisdk.netease_mcount;

import android.content.Context;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

public class StubSdkBase extends SdkBase {
    public StubSdkBase(Context ctx) {
        super(ctx);
    }

    /**
     * The listener is never called, so anything waiting for init to finish gets no signal.
     */
    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        /* nothing */
    }

    @Override
    public void login() {
        /* nothing */
    }

    @Override
    public void logout() {
        /* nothing */
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        /* nothing */
    }

    @Override
    public void upLoadUserInfo() {
        /* nothing */
    }

    @Override
    public void openManager() {
        /* nothing */
    }

    @Override
    public String getChannel() {
        // This method and the two that follow return null, so callers must handle a missing
        // channel, uid and session.
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }
}
