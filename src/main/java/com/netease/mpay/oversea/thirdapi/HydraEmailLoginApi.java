/*
 * Runs the email login for one account. It picks a login or bind page from loginData.webType and
 * the current login's security email, then pushes that page onto pageNavigator with
 * resultCallback. resultCallback, built in the constructor, logs each start, cancel, failure and
 * success to OverseaTracker and forwards the outcome to loginCallback when one is set.
 * buildLoginItems sends uid as email and token as password, together with the account type and,
 * for ticket binds, the stored bind ticket. Silent login fails with -2.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.LoginSessionBuilder;
import com.netease.mpay.oversea.LoginViewModel;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.OverseaTracker;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.PlatformEntry;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.ProgressDialogManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ResultCallback2;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.ui.TransmissionData;

import java.util.ArrayList;
import java.util.Set;

public class HydraEmailLoginApi extends BaseThirdPartyLogin {

    private PageNavigator pageNavigator;
    private LoginPlatform loginType;
    private String account;
    /**
     * Shared with the pages created here. login sets the enabled flag of its webType before most
     * navigations.
     */
    private TransmissionData.LoginData loginData;

    public HydraEmailLoginApi(PageNavigator pageNavigator, LoginPlatform loginType, String account, TransmissionData.LoginData loginData) {
        this.pageNavigator = pageNavigator;
        this.loginType = loginType;
        this.account = account;
        this.loginData = loginData;
        // createCallback reads action and loginCallback only when a callback fires, so those
        // fields may still be set after construction.
        resultCallback = createCallback();
    }

    /**
     * Opens a plain login session for account, passing it as both account and name.
     * startBindLoginTask below does the same for a bind session.
     */
    public static LoginViewModel startLoginTask(Context context, String account, LoginPlatform loginType, TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return LoginSessionBuilder.newLogin(context, account, account, loginType, loginData, callback);
    }

    public static LoginViewModel startBindLoginTask(Context context, String account, LoginPlatform loginType, TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return LoginSessionBuilder.newBindLogin(context, account, account, loginType, loginData, callback);
    }

    @Override
    public ResultCallback2 createCallback() {
        return new ResultCallback2() {
            @Override
            public void onStart() {
                OverseaTracker.getInstance().logThirdAppRequest(action.scene, getAuthType());
            }

            @Override
            public void onCancel() {
                OverseaTracker.getInstance().logThirdAppFail(action.scene, getAuthType(), null, "cancel");
                if (loginCallback != null) {
                    loginCallback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_CANCEL));
                }
            }

            @Override
            public void onFailed(int code, String reason) {
                // Code -4 is tracked as an error and every other code as a failure. loginCallback
                // is told of the failure either way.
                if ( code != -4 ) {
                    OverseaTracker.getInstance().logThirdAppFail(action.scene, getAuthType(), code, reason);
                } else {
                    OverseaTracker.getInstance().logThirdAppError(action.scene, getAuthType(), code, reason);
                }
                if (loginCallback != null) {
                    loginCallback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED, code).setErrorMessage(reason));
                }
            }

            @Override
            public void onSuccess(String uid, String token, Set permissions) {
                Logger2.log("Api Login Success:" + uid);
                OverseaTracker.getInstance().logThirdAppSuccess(action.scene, getAuthType());
                if (loginCallback != null) {
                    loginCallback.onSuccess(uid, token, permissions);
                }
            }
        };
    }

    @Override
    public LoginPlatform getAuthType() {
        return loginType;
    }

    public static LoginViewModel startEntryLoginTask(Context context, String userId, String accountName, TransmissionData.LoginData loginData, PlatformEntry platformEntry) {
        return LoginSessionBuilder.newLoginWithKey(context, userId, accountName, loginData, platformEntry);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String token) {
        Logger2.log("hydraEmail Login Success:" + uid);
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        // account_type always comes first. The bind ticket is added only for BIND_WITH_TICKET and
        // only when a non-empty ticket is stored.
        params.add(new NameValuePair("account_type", "" + loginType.getCode()));
        String userBindTicket = SdkContext.getUserStore().getAccountStore().getBindTicket();
        if (ActionType.BIND_WITH_TICKET == loginData.webType && !TextUtils.isEmpty(userBindTicket)) {
            params.add(new NameValuePair("bind_ticket", userBindTicket));
        }
        params.add(new NameValuePair("email", uid));
        params.add(new NameValuePair("password", token));
        return params;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        ProgressDialogManager.getInstance().dismiss();
        ActionType actionType = loginData.webType;
        // For bind actions, NT_EMAIL chooses between three pages, while other email types always
        // get the plain login page.
        if (ActionType.isBindAction(actionType)) {
            if (loginType == LoginPlatform.NT_EMAIL) {
                // A ticket bind opens the bind page with webType disabled.
                if (ActionType.BIND_WITH_TICKET == actionType) {
                    //WebLogin - - > WebBind
                    loginData.webType.setEnabled(false);
                    pageNavigator.navigate(startBindLoginTask(activity, account, loginType, loginData, resultCallback));
                } else if (TextUtils.isEmpty(currentSecurityEmail())) {
                    // 无安全邮箱
                    loginData.webType.setEnabled(true);
                    pageNavigator.navigate(startLoginTask(activity, account, loginType, loginData, resultCallback));
                } else {
                    // 有安全邮箱
                    loginData.webType.setEnabled(false);
                    // When the current login already has a security email, the login page is built
                    // through the overload that takes the localized hydra email account string.
                    pageNavigator.navigate(LoginSessionBuilder.newLogin(account, account, loginType, PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_account), loginData, resultCallback));
                }
            } else {
                pageNavigator.navigate(startLoginTask(activity, account, loginType, loginData, resultCallback));
            }
        } else if (ActionType.isSecurityEmail(actionType)) {
            // Reads the current login through the SDK's shared context rather than the given
            // activity.
            LoginInfo loginInfo = new AccountInfoRequest(SdkContext.getInstance().getActivityHelper().getContext(), SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
            if (loginInfo == null || !TextUtils.isEmpty(loginInfo.securityEmail)) {
                // 无账号信息或已有安全邮箱
                loginData.webType.setEnabled(false);
                pageNavigator.navigate(startBindLoginTask(activity, account, loginType, loginData, resultCallback));
            } else {
                // 无安全邮箱
                loginData.webType.setEnabled(true);
                pageNavigator.navigate(startLoginTask(activity, account, loginType, loginData, resultCallback));
            }
        } else {
            // Any other action opens the bind page without touching the enabled flag.
            pageNavigator.navigate(startBindLoginTask(activity, account, loginType, loginData, resultCallback));
        }
    }

    private static String currentSecurityEmail() {
        // Reads the stored current login on each call and yields null when none is stored.
        LoginInfo loginInfo = new AccountInfoRequest(SdkContext.getInstance().getActivityHelper().getContext(), SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        return loginInfo == null ? null : loginInfo.securityEmail;
    }

    public void loginWithCallback(Activity activity, String uid, TransmissionData.LoginData loginData, ErrorInfo error) {
        // The entry comes from the current page's config, which must be a PlatformEntry or the
        // cast throws.
        PlatformEntry entry = (PlatformEntry) pageNavigator.getCurrentPage().getConfig();
        loginWithEntry(activity, entry);
    }

    public void loginWithData(Activity activity, String uid, TransmissionData.LoginData loginData) {
        // Opens a bind session for the given uid and data instead of the stored account and
        // loginData.
        pageNavigator.navigate(LoginSessionBuilder.newBindLogin(activity, uid, uid, loginType, loginData, resultCallback));
    }

    public void loginWithEntry(Activity activity, PlatformEntry platformEntry) {
        ProgressDialogManager.getInstance().dismiss();
        // Uses the stored account and loginData with the given entry. This session is built
        // without resultCallback.
        pageNavigator.navigate(startEntryLoginTask(activity, account, account, loginData, platformEntry));
    }

    @Override
    public void silentLogin(Activity activity) {
        String gameId = SdkContext.getInstance().getGameId();
        new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        resultCallback.onFailed(-2, "");
    }
}
