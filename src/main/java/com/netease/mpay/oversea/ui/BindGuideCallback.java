/*
 * Receives the result of the binding screen opened by BindGuideClickListener and finishes the
 * guest login through the parent's LoginResultHandler. When binding is not enforced, a closed
 * screen, a failure and a success each schedule web verification, finish the activity and complete
 * the login. When binding is enforced, a close or a failure becomes a CancelEvent passed to
 * handleFailure. Quick-login events are the exception: they are left untouched, so no callback
 * fires.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.User;

class BindGuideCallback extends LoginCallbackAdapter2 {

    final BindGuideClickListener parent;

    BindGuideCallback(BindGuideClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDialogFinish(User user) {
        if (parent.enforced) {
            // Quick-login bind types return without finishing anything or notifying the callback.
            if (ActionType.isQuickLogin(parent.event.bindType)) {
                return;
            }
            // Code 10003 with the dialog's hint text becomes the failure. handleFailure maps 10003
            // to 1000 before calling onFailure with source 102.
            LoginResultHandler.CancelEvent ce = new LoginResultHandler.CancelEvent(parent.event.bindType,
                    new ErrorInfo(10003, parent.message));
            parent.handler.finishActivity(ce);
            parent.handler.handleFailure(ce, 102, parent.callback);
        } else {
            parent.handler.sendVerifyWebData(parent.event.bindType);
            parent.handler.finishActivity(parent.event);
            parent.handler.completeLogin(user, parent.event, parent.callback);
        }

    }

    @Override
    public void onFailure(int exception, String message, int type) {
        if (parent.enforced) {
            if (ActionType.isQuickLogin(parent.event.bindType)) {
                return;
            }
            LoginResultHandler.CancelEvent ce = new LoginResultHandler.CancelEvent(parent.event.bindType,
                    new ErrorInfo(exception, message));
            parent.handler.finishActivity(ce);
            // The failure's own type is forwarded as the error source, unlike the fixed 102 used
            // when the screen closes.
            parent.handler.handleFailure(ce, type, parent.callback);
        } else {
            parent.handler.sendVerifyWebData(parent.event.bindType);
            parent.handler.finishActivity(parent.event);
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
        if (parent.enforced && ActionType.isQuickLogin(parent.event.bindType)) {
            return;
        }

        // finish() passes a null event, so the activity closes only if the handler was built with
        // finishOnCancel set.
        parent.handler.finish();
        if (parent.callback != null) {
            parent.callback.onUserLogout();
        }
    }

}
