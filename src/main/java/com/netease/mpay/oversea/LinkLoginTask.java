/*
 * Login task that fetches user info for a linked account, merges it into the current stored login
 * and caches the result under the account id. doRequest first decides cacheValid from the restore
 * account; the flag adds auth to the request, resets the saved device status in
 * processLoginResult, and lets deliverResult send a successful result straight to a
 * LinkLoginCallback's onLoginResult. LinkLoginCallback leaves its other callbacks empty so a
 * subclass only implements onLoginResult.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;

public class LinkLoginTask extends LoginTask3 {
    private String accountId;
    private String loginToken;
    private LoginPlatform accountType;
    private ActionType loginAction;
    private LinkAccount restoreAccount;

    /**
     * Set at the start of each doRequest and read later by processLoginResult and deliverResult,
     * so it must be computed before either.
     */
    boolean cacheValid = false;

    public LinkLoginTask(Activity activity,
                         String appId,
                         ActionType loginAction,
                         String accountId,
                         String loginToken,
                         LoginPlatform accountType,
                         boolean isSilent,
                         BaseLoginTask webCallback) {
        this(activity, appId, loginAction, accountId, loginToken, accountType, null, isSilent, webCallback);
    }

    public LinkLoginTask(Activity activity,
                         String appId,
                         ActionType loginAction,
                         String accountId,
                         String loginToken,
                         LoginPlatform accountType,
                         LinkAccount restore,
                         boolean isSilent,
                         BaseLoginTask webCallback) {
        super(activity, appId, accountId, webCallback);

        // A true isSilent attaches the shared progress dialog as progress callback; false runs the
        // task in the background.
        if (isSilent) {
            this.setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        } else {
            this.runInBackground();
        }

        // A null platform becomes UNKNOWN so the bound-channel check compares against a non-null
        // value.
        this.accountType = (null == accountType) ? LoginPlatform.UNKNOWN : accountType;
        this.accountId = accountId;
        this.loginToken = loginToken;
        this.loginAction = loginAction;
        this.restoreAccount = restore;
    }

    private LoginInfo processLoginResult(RequestContext c, UserInfoResult r) throws ActionException {
        LoginInfo loginInfo = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
        // With no stored login, quick-login actions return null and any other action fails with
        // error 10001.
        if (loginInfo == null) {
            if (!ActionType.isQuickLogin(loginAction)) {
                throw new ActionException(new ErrorInfo(10001, null));
            }
        } else if (loginInfo.uid.equals(accountId)) {
            // When the server result lacks the platform being linked, the channels are rebuilt
            // from the user store's platforms that r reports as bound: store [A, B] with only B
            // bound gives [B], and none bound gives [UNKNOWN].
            if (r.boundChannels.isEmpty() || !r.boundChannels.contains(accountType)) {
                ArrayList<LoginPlatform> vipBoundChannels = new ArrayList<>();
                for (LoginPlatform temp : (ArrayList<LoginPlatform>) SdkContext.getUserStore().getBoundPlatforms()) {
                    if (r.isBound(temp)) {
                        vipBoundChannels.add(temp);
                    }
                }
                if (vipBoundChannels.isEmpty()) {
                    vipBoundChannels.add(LoginPlatform.UNKNOWN);
                }
                r.boundChannels = vipBoundChannels;
            }
            String displayName = loginInfo.account;

            // process user name if account is guest
            if (SdkContext.getUserStore().isGuestAllowed() && 1 == r.boundChannels.size() && r.boundChannels.get(0) == LoginPlatform.GUEST) {
                String elementName = (String) r.accountIds.get(0);
                if (!TextUtils.isEmpty(elementName)) {
                    displayName = elementName;
                }
            }

            // hasLogout is read before the rebuild and written back afterwards so the new object
            // keeps the old logout flag.
            boolean bLogout = loginInfo.hasLogout;
            // Fields come from the stored login except display name, binding JSON, channels and
            // email from r; device status is 0 when cacheValid, else the stored value.
            loginInfo = new LoginInfo.LoginInfoBuilder(loginInfo.uid, loginInfo.token, loginInfo.thirdPartyId, displayName, loginInfo.type,
                    r.bindingJson, r.boundChannels, loginInfo.quickLoginEnable)
                    .setSecurityEmail(r.securityEmail)
                    .setAgeStatus(loginInfo.ageStatus)
                    .setHydra(loginInfo.hydra)
                    .setMinorStatus(loginInfo.minorStatus)
                    .setIsoCode(loginInfo.isoCode)
                    .setDeviceStatus(cacheValid ? 0 : loginInfo.deviceStatus)
                    .setBaseInfo(loginInfo)
                    .build();
            loginInfo.hasLogout = bLogout;
            loginInfo.nickname = r.getNickname(loginInfo.type);
            c.deviceStore.getLoginStore().save(loginInfo);
        }
        return loginInfo;
    }

    @Override
    protected UserInfoResult doRequest(RequestContext c) throws ActionException {
        // The authenticated path is used only with a visible restore account that has a non-null
        // account and non-empty phone and userId.
        cacheValid = restoreAccount != null && restoreAccount.visible &&
                restoreAccount.account != null &&
                !TextUtils.isEmpty(restoreAccount.phone) &&
                !TextUtils.isEmpty(restoreAccount.userId);
        UserInfoRequest request = new UserInfoRequest(c.fetchDevice().userId, accountId, loginToken);
        if (cacheValid) {
            request.withAuth(restoreAccount);
        }
        UserInfoResult userInfoResult = (UserInfoResult) new RequestExecutor(activity, appId, c).execute(request);
        // Runs before caching, so a missing login for a non-quick action throws and nothing is
        // cached.
        processLoginResult(c, userInfoResult);
        SdkContext.getUserStore().putCachedItem(accountId, userInfoResult);
        return userInfoResult;
    }

    @Override
    protected void deliverResult(WebPage results, RequestCallback callback) {
        // Only a successful cached-auth result bypasses the base delivery; failures and other
        // callback types take the normal route.
        if (cacheValid && callback instanceof LinkLoginCallback && results.success) {
            ((LinkLoginCallback) callback).onLoginResult((UserInfoResult) results.data);
        } else {
            super.deliverResult(results, callback);
        }
    }

    public static abstract class LinkLoginCallback extends BaseLoginTask {


        protected LinkLoginCallback(Activity activity, String appId, ActionType loginAction) {
            super(activity, appId, loginAction);
        }

        /**
         * Receives the UserInfoResult on the cached-auth path instead of the base task callbacks.
         */
        public abstract void onLoginResult(UserInfoResult r);

        @Override
        public void onError(ErrorInfo errorInfo) {
        }

        @Override
        public void onLoginSuccess(String key, LoginInfo2 linkInfo) {
        }

        @Override
        public void onError(int code, ErrorInfo errorInfo) {
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
        }
    }

}
