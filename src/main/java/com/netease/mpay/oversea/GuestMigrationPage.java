package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.LoginHandler;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import org.json.JSONObject;

/**
 * Loading screen that offers to move a local guest into a PN login, and always ends through
 * resultHandler.finishWithResult.
 */
public class GuestMigrationPage extends LoginHandler {
    protected TransmissionData.LoginData loginData;

    public GuestMigrationPage(Activity hostActivity, TransmissionData.LoginData loginData) {
        super(hostActivity);
        // The loading layout is set in the constructor so a spinner shows while the login state is
        // fetched.
        hostActivity.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        this.loginData = loginData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guest check starts as soon as the handler is created; nothing else on this screen
        // waits for user input first.
        checkLocalGuest();
    }

    /**
     * Asks SessionManager for the login state, then either offers migration or finishes with
     * ERR_NOT_SUPPORT_TYPE.
     */
    public void checkLocalGuest() {
        SessionManager.getInstance().fetchLoginState(activity, new DataCallback() {

            @Override
            public void onResult(Result info) {
                // The result data is expected to be a JSON string. A parse failure leaves
                // checkResult false, which takes the same path as having no local guest.
                String str = (String) info.getData();

                boolean checkResult = false;
                try {
                    JSONObject json = new JSONObject(str);
                    checkResult = json.optBoolean("hasLocalGuest", false);
                } catch (Exception e) {

                }
                if (checkResult) {
                    // The confirm-labelled text goes to the first button, which runs the
                    // migration. The cancel-labelled text goes to the second, which ends with
                    // ERR_CANCEL.
                    String negativeText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String positiveText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
                    String tips = PluginHelper.getString(activity, R.string.netease_mpay_oversea__pn_guest_migrate_tips) + "\n" + PluginHelper.getString(activity, R.string.netease_mpay_oversea__pn_migrate_protocol);
                    ConfirmDialog.DialogBuilder.create(activity, tips, negativeText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stored login is logged out before the PN login request,
                                    // so the new account does not sit on top of the old session.
                                    new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().logout();
                                    new AccountRequest(activity, AuthInfo.create(LoginPlatform.PN, null, null, null, null, true, ActionType.LOGIN, null), new LoginCallback() {
                                        @Override
                                        public void onSuccess(String accountData, LoginInfo2 login, boolean anonymous) {
                                            // The user session is cleared on success, before any
                                            // result is delivered.
                                            UserSession.get(activity).clear();
                                            // Non-empty bindIds are shown to the user first, and
                                            // the result is delivered only when they press the
                                            // dialog's confirm button.
                                            if (!TextUtils.isEmpty(login.bindIds)) {
                                                Logger2.log("Event:ApiStateImpl\uff1aonSuccess");
                                                try {
                                                    ConfirmDialog.DialogBuilder.create(activity, login.bindIds, PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            SecureBundle accountInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getDeviceStore().loadDevice();
                                                            // The user id comes from the saved device record and
                                                            // falls back to an empty string when none is stored.
                                                            // Unlike the cancel paths, webType is passed
                                                            // unchanged here.
                                                            resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(loginData.webType, accountInfo != null ? accountInfo.userId : "", login), loginData.getCallback());
                                                        }
                                                    }).show();
                                                } catch (Throwable e) {

                                                }
                                            } else {
                                                SecureBundle accountInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getDeviceStore().loadDevice();
                                                resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(loginData.webType, accountInfo != null ? accountInfo.userId : "", login), loginData.getCallback());
                                            }
                                        }

                                        @Override
                                        public void onLoginExpired(ErrorInfo info) {
                                            // Expiry, error and failure all end the same way: a
                                            // CancelEvent with the request's error info and
                                            // webType defaulting to LOGIN.
                                            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType, info), loginData.getCallback());
                                        }

                                        @Override
                                        public void onError(ErrorInfo info) {
                                            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType, info), loginData.getCallback());
                                        }

                                        @Override
                                        public void onFailure(int id, ErrorInfo info) {
                                            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType, info), loginData.getCallback());
                                        }
                                    }).execute();
                                }
                            }, positiveText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType, new ErrorInfo(ErrorCode.ERR_CANCEL, "")), loginData.getCallback());
                                }
                            }).show();
                } else {
                    // No local guest, or an unreadable state, ends with ERR_NOT_SUPPORT_TYPE and
                    // no dialog.
                    resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType, new ErrorInfo(ErrorCode.ERR_NOT_SUPPORT_TYPE, "")), loginData.getCallback());
                }

            }
        });
    }
}
