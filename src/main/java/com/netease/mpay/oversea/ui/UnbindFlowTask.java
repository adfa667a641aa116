/*
 * Receives the outcome of the unbind request started by LoginFlow and turns it into UnBindCallback
 * calls. An error with a code shows a confirm dialog, and its button reports a mapped code through
 * UnbindConfirmListener. An error without a code is reported at once as 10001. A success entry or
 * a login result is turned into a User for onSuccess, and a failure becomes onLogout.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.AccountsInfo;
import com.netease.mpay.oversea.BaseLoginTask;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SecureBundle;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.widget.ConfirmDialog;

class UnbindFlowTask extends BaseLoginTask {

    final UnBindCallback callback;
    final Activity activity;
    final String gameId;

    /**
     * The activity and gameId are passed twice: once to the base task, and once into these fields,
     * which the dialog and notifyLoginSuccess read.
     */
    UnbindFlowTask(Activity context,
                   String gameId,
                   ActionType actionType,
                   UnBindCallback callback,
                   Activity activity,
                   String gameId1) {
        super(context, gameId, actionType);
        this.callback = callback;
        this.activity = activity;
        this.gameId = gameId1;
    }

    @Override
    public void onError(int errorCode, ErrorInfo info) {
        // The callback is not called until the user presses the dialog's confirm button.
        ConfirmDialog.DialogBuilder.create(
                activity,
                info.message,
                PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure),
                new UnbindConfirmListener(this, errorCode, info)).show();
    }

    @Override
    public void onSuccess(Object entry) {
        // The entry is cast to AccountsInfo, but its contents are not read. notifyLoginSuccess
        // builds the user from the stored login instead.
        notifyLoginSuccess((AccountsInfo) entry);
    }

    @Override
    public void onLoginSuccess(String account, LoginInfo2 loginInfo) {
        if (callback != null) {
            User resultUser = new User(
                    loginInfo.id,
                    loginInfo.icon,
                    null,
                    loginInfo.state.getCode(),
                    account,
                    loginInfo.email,
                    loginInfo.minorStatus,
                    loginInfo.style,
                    LoginPlatform.toCodes(loginInfo.loginTypes),
                    loginInfo.region
            );
            callback.onSuccess(resultUser);
        }
    }

    @Override
    public void onFailure(ErrorInfo error) {
        if (callback != null) {
            callback.onLogout();
        }
    }

    public void notifyLoginSuccess(AccountsInfo info) {
        if (callback != null) {
            // Reads the current stored login and device again. The device's userId becomes the
            // account, or an empty string when no device is stored.
            LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
            SecureBundle accountInfo = new AccountInfoRequest(activity, gameId).getDeviceStore().loadDevice();
            String account = accountInfo == null ? "" : accountInfo.userId;

            User resultUser = new User(
                    loginInfo.uid,
                    loginInfo.thirdPartyId,
                    SdkContext.getUserStore().getNickName(loginInfo.uid, loginInfo.type),
                    loginInfo.type.getCode(),
                    account,
                    loginInfo.securityEmail,
                    loginInfo.minorStatus,
                    loginInfo.isoCode,
                    LoginPlatform.toCodes(loginInfo.typeList),
                    loginInfo.bindIdList
            );
            callback.onSuccess(resultUser);
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        if (callback != null) {
            // Errors without a code get no dialog and are reported as 10001 with their message.
            callback.onFailure(10001, error.message);
        }
    }

    /**
     * Maps task error codes to unbind codes. 10002, 10003 and 10007 become 3002, 10004 becomes
     * 3001, 10023 becomes 3011, 10024 becomes 3012, and any other code, for example 10005, becomes
     * 3005.
     */
    int mapUnbindError(int origError) {
        switch (origError) {
            case 10002:
            case 10003:
            case 10007:
                return 3002;
            case 10004:
                return 3001;
            case 10023:
                return 3011;
            case 10024:
                return 3012;
            default:
                return 3005;
        }
    }
}
