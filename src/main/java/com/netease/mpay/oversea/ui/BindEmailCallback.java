/*
 * Receives the outcome of the email-binding screen opened by BindEmailClickListener and turns it
 * into the final login result through the parent's LoginResultHandler. Every branch reads its
 * event, email text, callback and enforced flag from that parent listener. When binding is not
 * enforced, a closed screen, a failure and a success all end the same way: web verification is
 * scheduled, the activity is finished and the login is completed. When binding is enforced, a
 * failure or a missing user ends the login through onLoginError instead.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.User;

class BindEmailCallback extends LoginCallbackAdapter2 {

    final BindEmailClickListener parent;

    BindEmailCallback(BindEmailClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDialogFinish(User user) {
        // When binding is enforced, closing the bind screen counts as success only if a user with
        // a known login type came back.
        if (parent.enforced) {
            if ((user == null || user.loginType == LoginPlatform.UNKNOWN.getOrder())) { // or not logged in

                parent.handler
                        .onLoginError(1000, parent.email, parent.event,
                                parent.callback);
            } else {
                parent.handler.sendVerifyWebData(parent.event.bindType);
                parent.handler.finishActivity(parent.event);
                parent.handler.completeLogin(user, parent.event, parent.callback);
            }
        } else {
            parent.handler.sendVerifyWebData(parent.event.bindType);
            parent.handler.finishActivity(parent.event);
            parent.handler.completeLogin(user, parent.event, parent.callback);
        }

    }

    @Override
    public void onFailure(int exception, String message, int type) {
        if (parent.enforced) {
            parent.handler.onLoginError(exception, message, parent.event, parent.callback);
        } else {
            parent.handler.sendVerifyWebData(parent.event.bindType);
            parent.handler.finishActivity(parent.event);
            // Passing null makes completeLogin build the user from the original login event, so
            // the unbound account still signs in.
            parent.handler.completeLogin(null, parent.event, parent.callback);
        }

    }

    @Override
    public void onLoginSuccess(User user) {
        parent.handler.sendVerifyWebData(parent.event.bindType);
        parent.handler.finishActivity(parent.event);
        parent.handler.completeLogin(user, parent.event, parent.callback);
    }

    @Override
    public void onUserLogout() {
        // A null event finishes the activity only when the handler was built with finishOnCancel
        // set.
        parent.handler.finishActivity((LoginResultHandler.ResultEvent) null);
        if (parent.callback != null) {
            parent.callback.onUserLogout();
        }
    }

}
