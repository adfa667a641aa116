/*
 * Static entry points for login, bind and unbind, built on the current login stored through
 * AccountInfoRequest. startLogin is the shared dispatcher: it wraps the platform, action and
 * callback in LoginData, then runs an in-place flow, opens an auth page, or opens the bind tab.
 * autoLogin, bindChannel and bindApiAccount all go through it or through the auth page. Unbinding
 * checks the stored login, may show a bind prompt first, then runs an AccountLoginTask whose
 * results UnbindFlowTask turns into UnBindCallback calls. The third-party checks pass straight
 * through to ThirdApiManager.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.AccountBindPrompt;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.AccountLoginTask;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.DataCallback;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LinkAccountManager;
import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.Result;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.UserInfoResult;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.thirdapi.ThirdApiManager;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.util.ArrayList;

public abstract class LoginFlow {
    /**
     * Returns true when a restorable linked account exists. It also returns true for a valid, not
     * logged-out stored login while auto login is enabled in the user store. A missing or invalid
     * login falls back to the restore check alone.
     */
    public static boolean hasActiveLogin(Activity activity, String gameId) {
        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null || loginInfo.isLoggedOut() || !loginInfo.isValid()) {
            return LinkAccountManager.getInstance().isCanRestore();
        }
        return SdkContext.getUserStore().autoLoginEnabled.get() ||
                LinkAccountManager.getInstance().isCanRestore();
    }

    public static void autoLogin(final Activity activity, final String gameId, final LoginCallbackAdapter2 callback) {
        final LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        // With no stored login, or a logged-out one, the callback gets 1006 with the login's minor
        // status (102 when there is no login), and the activity finishes.
        if (loginInfo == null || loginInfo.isLoggedOut()) {
            callback.onFailure(1006, "", loginInfo != null ? loginInfo.minorStatus : 102);
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        } else {
            // With no token, the stored channel is replayed through startLogin as AUTO_LOGIN when
            // a uid is stored, or as plain LOGIN otherwise.
            if (TextUtils.isEmpty(loginInfo.token)) {
                loginInfo.updatePriority();
                Logger2.log("new LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + loginInfo.token + "\ntype:" + loginInfo.type.name() + "\naccount:" + loginInfo.account);
                try {
                    // startLogin throws IllegalArgumentException for the UNKNOWN platform. That
                    // case skips the finish below and shows the expiry dialog instead.
                    startLogin(activity, null, loginInfo.type, TextUtils.isEmpty(loginInfo.uid) ? ActionType.LOGIN : ActionType.AUTO_LOGIN, callback);
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                } catch (IllegalArgumentException e) {
                    final ErrorInfo error = new ErrorInfo(10018, PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_expired));
                    ConfirmDialog.DialogBuilder.create(activity, error, new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            // Closing the dialog turns auto login off in the user store, so
                            // hasActiveLogin then rests only on the restore check. It also reports
                            // 1006 with the dialog's message.
                            SdkContext.getUserStore().autoLoginEnabled.set(false);
                            callback.onFailure(1006, error.message, loginInfo.minorStatus);
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }).setTrackEvents("login_guide_token_invalid", "login", "close").show();
                }
            } else {
                // With a token stored, login goes to the TOKEN auth page. The token is masked in
                // this log line.
                Logger2.log("LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:***" + "\ntype:" + loginInfo.type.name() + "\naccount:" + loginInfo.account);
                ActivityNavigator.startPageAccountAuthNext(activity, LoginPlatform.TOKEN.getCode(), new TransmissionData.LoginData(ActionType.AUTO_LOGIN, callback));
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * GUEST, UNKNOWN and NT_EMAIL cannot be unbound and fail with 3004 before any request is sent.
     * Any other channel runs an AccountLoginTask with the stored uid and token, and UnbindFlowTask
     * turns its results into calls on the unbind callback.
     */
    private static void unbindInternal(final Activity activity, final String gameId, int unbindPlatform, final LoginInfo loginInfo, final UnBindCallback callback) {
        LoginPlatform channel = LoginPlatform.fromCode(unbindPlatform);

        if (LoginPlatform.GUEST == channel ||
                LoginPlatform.UNKNOWN == channel ||
                LoginPlatform.NT_EMAIL == channel) {
            callback.onFailure(3004, PluginHelper.getString(activity, R.string.netease_mpay_oversea__unbind_not_support));
            return;
        }

        new AccountLoginTask(
                activity,
                gameId,
                loginInfo.uid,
                loginInfo.token,
                channel,
                new UnbindFlowTask(activity,
                        gameId,
                        ActionType.BIND_USER,
                        callback,
                        activity,
                        gameId)
        ).execute();
    }

    /**
     * Binds from the login page with LOGIN_BIND. An UNKNOWN platform becomes onFailure 1003 with
     * minor status 102 instead of a thrown exception.
     */
    public static void bindChannel(final Activity activity, PageNavigator navigator, LoginPlatform platform, final LoginCallbackAdapter2 callback) {
        try {
            LoginFlow.startLogin(activity, navigator, platform, ActionType.LOGIN_BIND, callback);
        } catch (IllegalArgumentException e) {
            callback.onFailure(1003, PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support), 102);
        }
    }

    /**
     * 为已登录的账号再绑定一个支持的第三方登录方式。
     *
     * @param activity 当前Activity
     */
    public static void bindApiAccount(final Activity activity, PageNavigator navigator, final String gameId, int loginPlatform, final MpayBindCallback callback) {
        // Binding needs a valid stored login with a type and at least one bound channel. Otherwise
        // it fails with 1006 and no message.
        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null
                || !loginInfo.isValid()
                || loginInfo.type == null
                || loginInfo.typeList == null
                || loginInfo.typeList.isEmpty()) {
            callback.onFailure(1006, null);
            return;
        }

        LoginPlatform channel = LoginPlatform.fromCode(loginPlatform);

        // GUEST and UNKNOWN cannot be bound and fail with 1007. They are rejected here, before
        // startLogin could throw for UNKNOWN.
        if (LoginPlatform.GUEST == channel ||
                LoginPlatform.UNKNOWN == channel) {
            callback.onFailure(1007, null);
            return;
        }

        // API_BIND makes startLogin mark the data silent. No exception handler is needed here
        // because UNKNOWN was already rejected.
        LoginFlow.startLogin(
                activity,
                navigator,
                channel,
                ActionType.API_BIND,
                new LoginCallbackAdapter2() {
                    @Override
                    public void onLoginSuccess(User user) {
                        if (callback != null) {
                            callback.onBindSuccess(user);
                        }
                    }

                    @Override
                    public void onFailure(int error, String message, int minorStatus) {
                        // Login errors are translated into bind errors. 1006 stays 1006, 1000
                        // becomes 1004, 1001 stays 1001, 1002 and 1003 become 1003, and anything
                        // else becomes 1005. Example: a login failing with 1002 reaches the caller
                        // as 1003.
                        int bindError = 1006;
                        if (error != 1006) {
                            switch (error) {
                                case 1000:
                                    bindError = 1004;
                                    break;
                                case 1001:
                                    bindError = 1001;
                                    break;
                                case 1002:
                                case 1003:
                                    bindError = 1003;
                                    break;
                                default:
                                    bindError = 1005;
                                    break;
                            }
                        }
                        if (callback != null) {
                            callback.onFailure(bindError, message);
                        }
                    }

                    @Override
                    public void onUserLogout() {
                        if (callback != null) {
                            callback.onUserLogout();
                        }
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (callback == null) {
                            return;
                        }
                        // A dialog that finishes without a user counts as bind failure 1004.
                        if (user != null) {
                            callback.onBindSuccess(user);
                        } else {
                            callback.onFailure(1004, null);
                        }
                    }
                }
        );
    }

    /**
     * Throws IllegalArgumentException for UNKNOWN, which autoLogin and bindChannel catch;
     * otherwise it returns true.
     */
    public static boolean startLogin(Activity activity, PageNavigator navigator, LoginPlatform platform, ActionType type, final LoginCallbackAdapter2 callback) {
        if (platform == LoginPlatform.UNKNOWN) {
            throw new IllegalArgumentException();
        }

        TransmissionData.LoginData data = new TransmissionData.LoginData(type, callback).setLoginType(platform);
        if (ActionType.API_BIND == type || ActionType.API_BIND_VERIFY == type) {
            data.setSilent(true);
        }
        // Inside an MpayActivity, unbound NT email, passport-group and QR code channels are routed
        // in place by their login flow; every other channel opens its own page. Any other activity
        // opens the bind tab instead.
        if (activity instanceof MpayActivity) {
            if (!SdkContext.getUserStore().isChannelSingle(platform) && (platform.isNtEmail() || platform.isPassportGroup() || (LoginPlatform.QR_CODE == platform))) {
                LoginFlowFactory.create(activity, platform, navigator, data).start();
            } else {
                ActivityNavigator.startPageAccountAuthNext(activity, platform.getCode(), data);
            }
        } else {
            ActivityNavigator.startBindTab(activity, data);
        }
        return true;
    }

    public static boolean queryThirdApiAuth(Activity activity, final String gameId, int thirdApiType, SyncApiAuthCallback callback) {
        return ThirdApiManager.checkLoginStateSync(activity, gameId, thirdApiType, callback);
    }

    /**
     * Requires the same valid stored login as bindApiAccount, and fails with 3003 otherwise.
     */
    public static void unbindAccount(final Activity activity, final String gameId, final int unbindPlatform, final UnBindCallback callback) {
        final LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null
                || !loginInfo.isValid()
                || loginInfo.type == null
                || loginInfo.typeList == null
                || loginInfo.typeList.isEmpty()) {
            callback.onFailure(3003, null);
            return;
        }

        UserInfoResult binding = SdkContext.getUserStore().getCachedItem(loginInfo.uid);
        boolean isBound = binding != null && binding.isNtPassportVerified();
        boolean unbindToNtPassport = loginInfo.typeList.contains(LoginPlatform.NT_PASSPORT) && !isBound; //非绑定账号情况下如果支持游戏通行证，必须先绑定通行证

        // Unbinds at once when the prompt is off. It also does so when no passport bind is needed
        // and either the email rule is off or no security email is stored; otherwise the bind
        // prompt comes first. Example: prompt on, email required, email stored evaluates to false,
        // so the prompt is shown.
        if (!SdkContext.getUserStore().isUnbindPromptEnabled() || (!SdkContext.getUserStore().isUnbindEmailRequired() || TextUtils.isEmpty(loginInfo.securityEmail)) && !unbindToNtPassport) {
            unbindInternal(activity, gameId, unbindPlatform, loginInfo, callback);
        } else {
            AccountBindPrompt.show(activity, ActionType.BIND_FOR_UNBIND, new DataCallback() {
                @Override
                public void onResult(Result result) {
                    // The unbind goes ahead only when the prompt reports success. Otherwise the
                    // unbind callback is not called.
                    if (result.isSuccess()) {
                        unbindInternal(activity, gameId, unbindPlatform, loginInfo, callback);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the config flag is off. Otherwise it logs out the stored login and
     * refreshes the third-party login state for each of its channels whose flags match the login's
     * accounts.
     */
    public static void revokeThirdPartyAuth(Activity activity, final String gameId) {
        if (!SdkContext.getUserStore().isConfigEnabled()) {
            return;
        }
        final LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().logout();
        if (loginInfo == null) {
            return;
        }
        for (LoginPlatform loginPlatform : (ArrayList<LoginPlatform>) loginInfo.typeList) {
            if (loginPlatform.matchesFlags(loginInfo.loginAccounts)) {
                ThirdApiManager.refreshLoginState(activity, loginPlatform.getCode());
            }
        }
    }

    public static boolean checkApiAuth(Activity activity, final String gameId, int thirdApiType, CheckApiAuthCallback callback) {
        return ThirdApiManager.verifyApiAuth(activity, gameId, thirdApiType, callback);
    }

    public static boolean checkApiAuthSync(Activity activity, final String gameId, int thirdApiType, SyncApiAuthCallback callback) {
        return ThirdApiManager.verifyApiAuthSync(activity, gameId, thirdApiType, callback);
    }

    public static String getThirdApiInfo(Activity activity, final String gameId, int thirdApiType) {
        return ThirdApiManager.getApiAuthId(activity, gameId, thirdApiType);
    }
}
