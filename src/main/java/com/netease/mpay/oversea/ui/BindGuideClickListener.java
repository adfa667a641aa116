/*
 * Handles a press of the bind button in the guest bind-guide dialog by silently opening the bind
 * tab. The tab gets a BindGuideCallback that reads this listener's fields. Unlike the email
 * variant, it keeps the original event's bind type and sets no login platform.
 */
package com.netease.mpay.oversea.ui;

import android.content.DialogInterface;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.LoginCallbackAdapter2;

class BindGuideClickListener implements DialogInterface.OnClickListener {
    final LoginResultHandler.LoginSuccessEvent event;
    final String message;
    final LoginCallbackAdapter2 callback;
    final boolean enforced;
    final LoginResultHandler handler;

    BindGuideClickListener(LoginResultHandler handler, LoginResultHandler.LoginSuccessEvent event, String message, LoginCallbackAdapter2 callback,
                           boolean enforced) {
        this.handler = handler;
        this.event = event;
        this.message = message;
        this.callback = callback;
        this.enforced = enforced;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Quick-login events switch to QUICK_LOGIN_BIND and pass the event's message. Other events
        // pass their own bind type and the dialog's hint text.
        ActivityNavigator.startBindTab(handler.activity, new TransmissionData.LoginData(
                ActionType.isQuickLogin(event.bindType) ? ActionType.QUICK_LOGIN_BIND
                                                        : event.bindType,
                ActionType.isQuickLogin(event.bindType) ? event.message : message,
                new BindGuideCallback(this)).setSilent(true));
    }
}
