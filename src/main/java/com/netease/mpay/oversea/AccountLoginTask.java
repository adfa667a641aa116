/*
 * Runs an account request for a chosen login platform and merges the reply into the device's
 * current login record before it is saved. doRequest sends an UnbindAccountRequest built from the
 * device user id, the stored account and password, and the platform code. applyLoginInfo then
 * builds a new LoginInfo from the current login plus the returned name, uid and account list, and
 * fills the nickname from the user cache or a follow-up UserInfoRequest. deliverResult saves that
 * record on success, asking for storage permission first when needed, and then hands the page to
 * the parent class.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.ui.LoadingPageHandler;

import java.util.ArrayList;

public class AccountLoginTask extends LoginTask3 {

    private LoginPlatform loginType;
    private String account;
    private String password;
    /**
     * Merged record built by applyLoginInfo; it stays null when no login was current, and
     * deliverResult reads it after the request finishes.
     */
    private LoginInfo loginInfo;

    public AccountLoginTask(Activity activity, String appId, String baseUrl, String merchantId, LoginPlatform loginType, BaseLoginTask callback) {
        super(activity, appId, baseUrl, callback);
        // The shared progress dialog becomes this task's progress callback.
        setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        this.account = baseUrl;
        this.password = merchantId;
        this.loginType = loginType;
    }

    private AccountsInfo requestLoginInfo(RequestContext context) throws ActionException {
        RequestExecutor requestExecutor = new RequestExecutor(activity, appId, context);
        UnbindAccountRequest accountRequest = new UnbindAccountRequest( context.fetchDevice().userId, account, password, loginType.getCode() );
        return (AccountsInfo) requestExecutor.execute(accountRequest);
    }

    /**
     * The account request runs before the merge, so the merge always sees the server's reply; an
     * ActionException from the request skips the merge.
     */
    @Override
    protected AccountsInfo doRequest(RequestContext context) throws ActionException {
        AccountsInfo accountsInfo = requestLoginInfo(context);
        applyLoginInfo(context, accountsInfo );
        return accountsInfo;
    }

    private boolean applyLoginInfo(RequestContext context, AccountsInfo accountsInfo) {
        LoginInfo existingLoginInfo = context.deviceStore.getLoginStore().getCurrentLogin();
        // With no current login there is nothing to merge into, so loginInfo is left unset and
        // true is returned; every other path returns false.
        if (existingLoginInfo == null) { // 未登陆
            return true;
        }

        ArrayList existingAccounts = accountsInfo.getAccounts();

        // Keeps the current uid, token and third-party id but takes the name, uid and accounts
        // from the reply; if the current type equals the requested platform the type becomes
        // UNKNOWN, otherwise the old type is kept, while the target type is always the requested
        // platform.
        loginInfo = new LoginInfo.LoginInfoBuilder(
                existingLoginInfo.uid,
                existingLoginInfo.token,
                existingLoginInfo.thirdPartyId,
                accountsInfo.getName(),
                existingLoginInfo.type == loginType ? LoginPlatform.UNKNOWN : existingLoginInfo.type,
                accountsInfo.getUid(),
                existingAccounts,
                existingLoginInfo.quickLoginEnable
        )
        .setBaseInfo(existingLoginInfo)
        .setAgeStatus(existingLoginInfo.ageStatus)
        .setMinorStatus(existingLoginInfo.minorStatus)
        .setHydra(existingLoginInfo.hydra)
        .setSecurityEmail(existingLoginInfo.securityEmail)
        .setIsoCode(existingLoginInfo.isoCode)
        .setDeviceStatus(existingLoginInfo.deviceStatus)
        .setTargetType(loginType)
        .build();

        // The nickname is filled only when the current uid has a cached user entry; without one it
        // stays as the builder left it.
        UserInfoResult existingUserInfo = SdkContext.getUserStore().getCachedItem(existingLoginInfo.uid);
        if (existingUserInfo != null) {
            this.loginInfo.nickname = existingUserInfo.getNickname(this.loginInfo.type);
            // On a miss for this login type a fresh user info request is made and its reply
            // cached; any exception in it is swallowed, so a failed request leaves the nickname
            // null.
            if( loginInfo.nickname == null ) { // try to fetch nickname
                try {
                    RequestExecutor requestExecutor = new RequestExecutor(activity, appId, context);
                    UserInfoRequest request = new UserInfoRequest(context.fetchDevice().userId, existingLoginInfo.uid, existingLoginInfo.token);
                    UserInfoResult userInfoResult = (UserInfoResult) requestExecutor.execute(request);
                    if( userInfoResult != null ){
                        SdkContext.getUserStore().putCachedItem(existingLoginInfo.uid, userInfoResult);
                        this.loginInfo.nickname = userInfoResult.getNickname(loginInfo.type);
                        // When guests are allowed and the only bound channel is GUEST, the account
                        // is replaced with the first account id from the reply.
                        if( SdkContext.getUserStore().isGuestAllowed() && userInfoResult.boundChannels.size() == 1 && userInfoResult.boundChannels.get(0) == LoginPlatform.GUEST ){ // 仅绑定游客时使用其账号
                            loginInfo.account = (String) userInfoResult.accountIds.get(0);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    @Override
    protected void deliverResult(WebPage page, RequestCallback callback) {
        if( page.success ){
            // Saved at once for a non-guest record or when storage permission is not needed; a
            // null or guest record with permission needed waits for the permission prompt.
            if( (loginInfo != null && loginInfo.type != LoginPlatform.GUEST) || !SdkContext.getUserStore().needsStoragePermission(activity) ){
                new AccountInfoRequest(activity, appId).getLoginStore().save(loginInfo);
            } else {
                LoadingPageHandler.requestStorage(activity, new LoadingPageHandler.PermissionCallback() {
                    @Override
                    public void onPermissionResult(boolean success) {
                        // Saves whatever the permission outcome is.
                        new AccountInfoRequest(activity, appId).getLoginStore().save(loginInfo);
                    }
                });
            }
        }
        // Runs on success and failure alike, after the save is done or scheduled.
        super.deliverResult(page, callback);
    }
}
