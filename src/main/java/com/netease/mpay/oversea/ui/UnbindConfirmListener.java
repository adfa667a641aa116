/*
 * Button handler for a failed-unbind dialog: a click maps the task's stored error code through
 * UnbindFlowTask.mapUnbindError and sends it, with the error message, to the task's callback if
 * there is one.
 */
package com.netease.mpay.oversea.ui;

import android.content.DialogInterface;

import com.netease.mpay.oversea.ErrorInfo;

class UnbindConfirmListener implements DialogInterface.OnClickListener {
    final UnbindFlowTask owner;
    final int errorCode;
    final ErrorInfo error;
    UnbindConfirmListener(UnbindFlowTask owner, int errorCode, ErrorInfo error) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.error = error;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.callback != null) {
            int errorCode = owner.mapUnbindError(this.errorCode);
            owner.callback.onFailure(errorCode, error.message);
        }
    }
}
