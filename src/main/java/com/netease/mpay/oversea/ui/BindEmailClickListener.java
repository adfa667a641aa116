/*
 * Handles a press of the bind button in the bind-email dialog by silently opening the bind tab for
 * the email platform. The tab gets a BindEmailCallback that reads this listener's fields to finish
 * the login. The fields hold the login event, hint text, caller callback and enforced flag as they
 * were when the dialog was built.
 */
package com.netease.mpay.oversea.ui;

import android.content.DialogInterface;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.LoginPlatform;

class BindEmailClickListener implements DialogInterface.OnClickListener {
    final LoginResultHandler.LoginSuccessEvent event;
    final String email;
    final LoginCallbackAdapter2 callback;
    final boolean enforced;
    final LoginResultHandler handler;

    BindEmailClickListener(LoginResultHandler handler, LoginResultHandler.LoginSuccessEvent event, String email, LoginCallbackAdapter2 callback,
                           boolean enforced) {
        this.handler = handler;
        this.event = event;
        this.email = email;
        this.callback = callback;
        this.enforced = enforced;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Quick-login events bind with QUICK_LOGIN_BIND and pass the event's own message. All
        // other events use BIND_USER and the text held in email.
        ActivityNavigator.startBindTab(handler.activity, new TransmissionData.LoginData(
                ActionType.isQuickLogin(event.bindType) ? ActionType.QUICK_LOGIN_BIND
                                                        : ActionType.BIND_USER,
                ActionType.isQuickLogin(event.bindType) ? event.message : email,
                new BindEmailCallback(this)).setLoginType(LoginPlatform.NT_EMAIL).setSilent(true));
    }
}
