/*
 * Guards the removal of a guest account. show runs a GuestCodeTask with the account's uid and
 * token. On success it shows a confirm dialog whose message is the inherit-code warning, followed
 * by the code on a new line. The two buttons call the caller's onConfirm or onCancel. A failed
 * request skips the dialog and passes its ErrorInfo to onError.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.GuestCodeTask;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.RequestCallback;
import com.netease.mpay.oversea.StringResult;
import com.netease.mpay.oversea.widget.ConfirmDialog;

/**
 * Before a guest account is removed from the device, fetches its inherit code and shows it, so the
 * player can still take the guest over later; continue confirms the removal, cancel keeps it.
 */
public class AccountDeleteDialog {
    public interface Callback {
        void onError(ErrorInfo error);

        void onCancel();

        void onConfirm();
    }

    public void show(final Activity activity, String gameId, ActionType action, LoginInfo info, final Callback callback) {
        // info must not be null, because its uid and token are read before the request; the uid
        // fills both of the task's id arguments.
        new GuestCodeTask(activity, gameId, info.uid, info.uid, info.token, new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                String message = PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_warning)
                        + "\n" + ((StringResult) result).value;
                ConfirmDialog.DialogBuilder.create(activity, message,
                        PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_continue),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This only reports the choice; the removal itself is left to the
                                // caller's onConfirm.
                                callback.onConfirm();
                            }
                        },
                        PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCancel();
                            }
                        }).show();
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                // Only the ErrorInfo reaches the caller; the numeric code is not passed on.
                callback.onError(error);
            }
        }).execute();
    }
}
