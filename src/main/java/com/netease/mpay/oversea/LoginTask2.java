/*
 * Runs an account login for one AuthInfo on top of LoginTask3 and reports the outcome to a
 * LoginCallback. doRequest records the device user id, then fetchLoginResult traces the start,
 * sends a LoginQuest and derives bindRequired and the cached account before the result is
 * delivered. deliverResult hands the result to a LoginResultHandler, which may detour through the
 * age page, detects account switches, saves the account and calls callback2. handleErrorCode
 * intercepts relogin, verify and locked errors to show email or passport bind dialogs. Their
 * outcomes go either to the given callback or to a fresh SessionRequest.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.LoadingPageHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import org.json.JSONObject;

public class LoginTask2 extends LoginTask3 {

    /**
     * Login parameters this task was built from; their label, keys, token and items are reused
     * when building fallback bind sessions.
     */
    protected AuthInfo request;
    /**
     * Login type of the request; its scene value is copied into every BIND_WITH_TICKET action this
     * task starts.
     */
    protected ActionType scene;

    protected LoginCallback callback2;
    /**
     * Device user id read in doRequest; it names the user in LoginQuest and is the first argument
     * of callback2.onSuccess.
     */
    protected String loginName;
    /**
     * Set by saveLoginResult; when true, the account is saved to the login store before success is
     * reported.
     */
    protected boolean bindRequired;
    protected boolean silentLogin;
    /**
     * Built once by updateAccountState from the first result it sees; later calls reuse it
     * unchanged.
     */
    protected LoginInfo account;
    /**
     * Stored account matched to this login, from the record store for quick logins or the current
     * login otherwise; null when none is found.
     */
    LoginInfo existingAccount = null;

    public LoginTask2(Activity activity, String appId, AuthInfo authInfo, boolean showProgressBar, LoginCallback callback) {
        // The server token goes to the base and no base callback is given; results reach callback2
        // through the LoginResultHandler made in deliverResult.
        super(activity, appId, authInfo.serverToken, null);
        this.silentLogin = authInfo.hasCredentials;

        this.request = authInfo;
        this.scene = authInfo.loginType;
        this.callback2 = callback;

        // Records the chosen channel in the shared user store as soon as the task is built, before
        // any request runs.
        SdkContext.getUserStore().setSelectedChannel(authInfo.channel);
        if (showProgressBar) {
            progressCallback = ProgressDialogManager.getInstance().getDialog(activity);
        }
        Logger2.log("Event:LoginTask:" + callback);
    }

    /**
     * Both passport and proxy would trigger this guide dialog.
     */
    private void showPassportBindGuide(final ErrorInfo errInfo, final RequestCallback callback) {
        final String loginName = LoginAvailability.getNtPassportTitle(activity);

        String force_bind_hint;
        final String go_bind = PluginHelper.getString(activity, R.string.netease_mpay_oversea__go_bind);
        final String cancel_bind = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
        // A locked account gets the proxy-guide text naming the passport title; any other case
        // gets the plain bind hint.
        if (errInfo.isAccountLocked()) {
            force_bind_hint = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__passport_proxy_guide, loginName);
        } else {
            force_bind_hint = PluginHelper.getString(activity, R.string.netease_mpay_oversea__bind_passport_hint);
        }
        OverseaTracker.getInstance().logPageSwitch(activity, "passport_bind");
        ConfirmDialog.DialogBuilder.create(activity, force_bind_hint, go_bind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                OverseaTracker.getInstance().logClick(activity,"passport_bind", "passport_bind_confirm");

                // The locked flag picks the tab: a locked account binds through
                // NT_PASSPORT_PROXY_BIND, and any other case through NT_PASSPORT.
                loginWithBindTicket(errInfo.isAccountLocked(), callback);
            }
        }, cancel_bind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OverseaTracker.getInstance().logClick(activity,"passport_bind", "passport_bind_cancel");

                // Declining still goes on: a passport login is rebuilt from the same label, keys,
                // token and items with a BIND_WITH_TICKET action in the original scene. Its result
                // goes straight to callback2, not to this dialog's callback.
                AuthInfo info = AuthInfo.create(LoginPlatform.NT_PASSPORT, request.label
                        , request.userKey, request.userSecret, request.serverToken, true
                        , ActionType.BIND_WITH_TICKET.setScene(scene.scene), request.items);
                new SessionRequest(activity, appId, info, true
                        , callback2).execute();
            }
        }).setTrackEvents("login_bind_passport_guide_optional", "confirm", "cancel").show();
    }

    @Override
    protected void onStatus(int status) {
        // Only plain actions are traced, reported as a get-token done with the fixed value 10 and
        // the given status.
        if (ActionType.isPlainAction(this.request.loginType)) {
            Monitor.getInstance().traceGetTokenDone(this.request.loginType.name(), this.request.channel.getTypeName(), "", 10
                    , status, false);
        }
    }

    /**
     * Order matters: saveLoginResult fills bindRequired and account before the result is
     * delivered, and LoginResultHandler reads both.
     */
    protected LoginInfo2 fetchLoginResult(RequestContext requestContext) throws ActionException {
        traceLoginStart(request, requestContext);
        LoginInfo2 result = requestLogin(requestContext);
        saveLoginResult(requestContext, result);
        return result;
    }

    /**
     * Runs the LoginQuest through RequestExecutor with the given context and casts the reply to
     * LoginInfo2.
     */
    protected LoginInfo2 requestLogin(RequestContext requestContext) throws ActionException {
        LoginQuest quest = new LoginQuest(loginName, request);
        return (LoginInfo2) new RequestExecutor(activity, appId, requestContext).execute(quest);
    }

    @Override
    protected final LoginInfo2 doRequest(RequestContext requestContext) throws ActionException {
        // Must be set before fetchLoginResult, because requestLogin passes it into LoginQuest.
        loginName = requestContext.fetchDevice().userId;

        return fetchLoginResult(requestContext);
    }

    protected void traceLoginStart(AuthInfo loginRequest, RequestContext requestContext) {
        // Token logins trace a verify start; other plain logins trace a get-token start tagged
        // with the channel name.
        if (ActionType.isPlainAction(loginRequest.loginType)) {
            if (LoginPlatform.TOKEN == loginRequest.channel) {
                Monitor.getInstance().traceTokenVerifyStart(loginRequest.loginType.name());
            } else {
                Monitor.getInstance().traceGetTokenStart(loginRequest.loginType.name(), loginRequest.channel.getTypeName(), false);
            }
        }
    }

    private void saveLoginResult(RequestContext requestContext, LoginInfo2 loginInfo) {
        // Example: needsPrompt true with server loginType 1 gives true; loginType 2, or
        // needsPrompt false, gives false.
        bindRequired = request.needsPrompt && (loginInfo.loginType != 2);
        // Builds the cached account first, since the branch below reads its type, uid and
        // nickname.
        updateAccountState(loginInfo);

        ProtocolHelper.getInstance().applyRegion(activity, loginInfo);

        if (bindRequired) {
            try {
                String displayName = null;
                loginInfo.state = account.type;
                displayName = account.nickname;
                // Falls back to the nickname cached in the user store for this uid and type.
                if (TextUtils.isEmpty(displayName)) {
                    displayName = SdkContext.getUserStore().getNickName(account.uid, account.type);
                }
                // Fetches fresh user info when priority is 1 or no name is known, caches it and
                // takes its nickname. On any failure the nickname stays as it was, including with
                // the null context passed from onLoginSuccess, where fetchDevice throws.
                if (loginInfo.loginType == 2 || loginInfo.priority == 1 || TextUtils.isEmpty(displayName)) {
                    try {
                        UserInfoResult ret = (UserInfoResult) new RequestExecutor(activity, appId, requestContext)
                                .execute(new UserInfoRequest(requestContext.fetchDevice().userId, loginInfo.id,
                                        loginInfo.url));
                        SdkContext.getUserStore().putCachedItem(account.uid, ret);
                        // upgrade display name with what we get
                        account.nickname = ret.getNickname(account.type);
                    } catch (Exception e) {
                        //fetch user info failed, just ignore
                    }
                } else {
                    account.nickname = displayName;
                }
            } catch (Throwable all) {
                // failures while resolving the display name are ignored
            }
        }
    }

    /**
     * Shows the email bind dialog for a relogin error; confirming opens the silent NT_EMAIL bind
     * tab, and each outcome reaches callback with its own error mapping.
     */
    private void showEmailBindGuide(final int errCode, final ErrorInfo errInfo, final RequestCallback callback) {
        final String go_bind = PluginHelper.getString(activity, R.string.netease_mpay_oversea__go_bind);
        final String cancel_bind = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
        final String force_bind_hint = PluginHelper.getString(activity, R.string.netease_mpay_oversea__force_bind_email_account_hint);
        // Stores the error's bind_ticket, or null when the payload lacks one, in the account store
        // before the dialog shows.
        if (errInfo.toJSONObject() != null) {
            String bindTicket = errInfo.toJSONObject().optString("bind_ticket", null);
            SdkContext.getUserStore().getAccountStore().setBindTicket(bindTicket);
        }

        ConfirmDialog.DialogBuilder.create(activity, force_bind_hint, go_bind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TransmissionData.LoginData data = new TransmissionData.LoginData(
                        ActionType.BIND_WITH_TICKET.setScene(scene.scene)
                        , force_bind_hint, new LoginCallbackAdapter2() {
                    @Override
                    public void onShareResult(LoginInfo2 info) {
                        callback.onSuccess(info);
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (user == null) {
                            callback.onError(10003, new ErrorInfo(10003, ""));
                        }
                    }

                    @Override
                    public void onLoginSuccess(User user) {

                    }

                    @Override
                    public void onFailure(int errCode, String errMsg, int subErrCode) {
                        // Code 1000 becomes 10003 with no message; any other code becomes 10001
                        // carrying the message, e.g. 2001 with "bad" gives ErrorInfo(10001,
                        // "bad").
                        callback.onError(errCode, new ErrorInfo(errCode == 1000 ? 10003 : 10001, errCode == 1000 ? "" : errMsg));
                    }

                    @Override
                    public void onUserLogout() {
                        // Logout here reports code 100 with ErrorInfo 10005.
                        callback.onError(100, new ErrorInfo(10005, ""));
                    }
                }.setAutoClose(true));
                data.setLoginType(LoginPlatform.NT_EMAIL).setSilent(true);
                ActivityNavigator.startBindTab(activity, data);
            }
        }, cancel_bind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining ends the flow with the original error code and ErrorInfo 10003.
                callback.onError(errCode, new ErrorInfo(10003, ""));
            }
        }).setTrackEvents("login_bind_email_guide", "confirm", "cancel").show();
    }

    /**
     * Receives the delivered result for this task and turns it into callback2 calls, sharing the
     * task's account, bindRequired and loginName through outer.
     */
    class LoginResultHandler extends BaseLoginTask {

        final LoginTask2 outer;
        final WebPage webPage;

        LoginResultHandler(LoginTask2 self, Activity activity, String appId, ActionType scene, WebPage webPage) {
            super(activity, appId, scene);
            this.outer = self;
            this.webPage = webPage;
        }

        public void handleResult(final LoginInfo2 loginInfo) {
            // Registers the result with the user store before either branch runs.
            SdkContext.getUserStore().setListener(loginInfo);
            // Minor status 300 opens the age page (birthday, region) first; AccountCallback resumes
            // applyLoginResult after that page returns.
            if (loginInfo.minorStatus == 300) {
                TransmissionData.LoginData data = new TransmissionData.LoginData(ActionType.LOGIN_REGISTER_LVU, new AccountCallback(this, loginInfo));
                data.setRetryable(true);
                ActivityNavigator.startServiceNavigate(activity, Nav.fromCode(300), data);
            } else {
                applyLoginResult(loginInfo);
            }
        }

        @Override
        public void onSuccess(Object success) {
            // The delivered object is cast to LoginInfo2, so deliverResult must only pass login
            // results here.
            handleResult((LoginInfo2) success);
        }

        private void applyLoginResult(final LoginInfo2 loginInfo) {
            // Plain actions trace success with code 0: token logins as a verify, others as a
            // get-token with the channel name.
            if (ActionType.isPlainAction(this.outer.request.loginType)) {
                if (LoginPlatform.TOKEN == this.outer.request.channel) {
                    Monitor.getInstance().traceTokenVerifyDone(this.outer.request.loginType.name(), loginInfo.id, 0);
                } else {
                    Monitor.getInstance().traceGetTokenDone(this.outer.request.loginType.name(), this.outer.request.channel.getTypeName(), loginInfo.id, 0
                            , 0, false);
                }
            }
            // Bind-like actions other than password reset mark the user store busy; the switch
            // branch below clears it again.
            if (ActionType.isBindLike(this.outer.request.loginType)
                    && this.outer.request.loginType != ActionType.BIND_RESET_PWD) {
                SdkContext.getUserStore().setBusy(true);
            }
            SdkContext.getUserStore().getAccountStore().release();

            //先检查是否出现了账号切换的情况
            this.outer.updateAccountState(loginInfo);
            if (loginInfo.isSwitchMode()) {
                Logger2.log("LoginTask", "Account switch detected, saving new user and triggering logout callback");
                // On a switch, the built account is saved with the latest minor status, the
                // pending account is cleared and busy is reset. callback2 then sees an expired
                // login with no error instead of success.
                if (outer.account != null) {
                    outer.account.minorStatus = loginInfo.minorStatus;
                    AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, outer.appId);
                    accountInfoRequest.getLoginStore().save(outer.account);
                }
                SdkContext.getUserStore().getAccountStore().clearAccount();
                SdkContext.getUserStore().setBusy(false);
                if (outer.callback2 != null) {
                    outer.callback2.onLoginExpired(null);
                }
                return;
            }

            if (this.outer.callback2 != null) {
                boolean isGuest = false;
                // Only a result whose login types are exactly the single GUEST entry counts as a
                // guest; a set with GUEST plus any other type does not.
                if (loginInfo.loginTypes != null && loginInfo.loginTypes.size() == 1
                        && loginInfo.loginTypes.contains(LoginPlatform.GUEST)) {
                    loginInfo.state = LoginPlatform.GUEST;
                    isGuest = true;
                }
                // Both branches report success; bindRequired first also saves the account with the
                // result's minor status.
                if (outer.bindRequired) {
                    if (outer.account != null) {
                        outer.account.minorStatus = loginInfo.minorStatus;
                        AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, outer.appId);
                        accountInfoRequest.getLoginStore().save(outer.account);
                    }
                    this.outer.callback2.onSuccess(outer.loginName, loginInfo, isGuest);
                } else {
                    this.outer.callback2.onSuccess(outer.loginName, loginInfo, isGuest);
                }
            }
        }

        @Override
        public void onError(int errCode, ErrorInfo errInfo) {
            // A login the server ended is BaseLoginTask's to sort: it ends in onFailure, the expired login.
            if (ServerErrorException.isUserLogout(errCode)) {
                super.onError(errCode, errInfo);
                return;
            }
            // Other errors trace with the error code, discard the pending account state and reach
            // callback2.onFailure.
            if (ActionType.isPlainAction(this.outer.request.loginType)) {
                Monitor.getInstance().traceGetTokenDone(this.outer.request.loginType.name(), this.outer.request.channel.getTypeName(), "", 10
                        , errCode, false);
            }
            SdkContext.getUserStore().getAccountStore().discard();
            if (this.outer.callback2 != null) {
                this.outer.callback2.onFailure(errCode, errInfo);
            }
        }

        @Override
        public void onLoginSuccess(String token, final LoginInfo2 loginInfo) {
            if (ActionType.isPlainAction(this.outer.request.loginType)) {
                // This path traces with the GUEST type name whatever the request channel, and it
                // always reports isGuest true.
                Monitor.getInstance().traceGetTokenDone(this.outer.request.loginType.name(), LoginPlatform.GUEST.getTypeName(), loginInfo.id, 0
                        , 0, false);
            }
            if (ActionType.isBindLike(this.outer.request.loginType)
                    && this.outer.request.loginType != ActionType.BIND_RESET_PWD) {
                SdkContext.getUserStore().setBusy(true);
            }
            SdkContext.getUserStore().getAccountStore().release();
            // A null request context is passed, so the user-info fetch in saveLoginResult cannot
            // succeed from here.
            this.outer.saveLoginResult(null, loginInfo);
            if (this.outer.callback2 != null) {
                if (this.outer.bindRequired) {
                    // When bindRequired, the account is saved before success; if storage
                    // permission is still needed, ConfirmCallback does the save and the report
                    // after the permission request.
                    if (!SdkContext.getUserStore().needsStoragePermission(activity)) {
                        AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, outer.appId);
                        accountInfoRequest.getLoginStore().save(outer.account);
                        this.outer.callback2.onSuccess(outer.loginName, loginInfo, true);
                    } else {
                        LoadingPageHandler.requestStorage(activity, new ConfirmCallback(this, loginInfo));
                    }
                } else {
                    this.outer.callback2.onSuccess(outer.loginName, loginInfo, true);
                }
            }
        }

        @Override
        public void onError(ErrorInfo errInfo) {
            // A null errInfo is traced with code 10.
            if (ActionType.isPlainAction(this.outer.request.loginType)) {
                Monitor.getInstance().traceGetTokenDone(this.outer.request.loginType.name(), this.outer.request.channel.getTypeName(), "", 10
                        , errInfo != null ? errInfo.code : 10, false);
            }
            SdkContext.getUserStore().getAccountStore().discard();
            if (this.outer.callback2 != null) {
                this.outer.callback2.onError(errInfo);
            }
        }

        @Override
        public void onFailure(ErrorInfo errInfo) {
            // An expired login is traced with code 100, clears the account store and is reported
            // through onLoginExpired.
            if (ActionType.isPlainAction(this.outer.request.loginType)) {
                Monitor.getInstance().traceGetTokenDone(this.outer.request.loginType.name(), this.outer.request.channel.getTypeName(), "", 10
                        , 100, false);
            }
            SdkContext.getUserStore().getAccountStore().clearAccount();
            if (this.outer.callback2 != null) {
                this.outer.callback2.onLoginExpired(errInfo);
            }
        }

        /**
         * Finishes onLoginSuccess after the storage permission request returns.
         */
        class ConfirmCallback implements LoadingPageHandler.PermissionCallback {
            final LoginResultHandler outer;
            final LoginInfo2 loginInfo;

            ConfirmCallback(LoginResultHandler self, LoginInfo2 loginInfo) {
                this.outer = self;
                this.loginInfo = loginInfo;
            }

            @Override
            public void onPermissionResult(boolean success) {
                // Saves and reports success whether or not permission was granted.
                AccountInfoRequest accountInfoRequest = new AccountInfoRequest(outer.activity, outer.outer.appId);
                accountInfoRequest.getLoginStore().save(outer.outer.account);
                outer.outer.callback2.onSuccess(outer.outer.loginName, loginInfo, true);
            }
        }

        /**
         * Resumes a login after the age page returns birthday, region and minor status.
         */
        class AccountCallback extends LoginCallbackAdapter {
            final LoginResultHandler outer;
            final LoginInfo2 loginInfo;

            AccountCallback(LoginResultHandler self, LoginInfo2 accountInfo) {
                this.outer = self;
                loginInfo = accountInfo;
            }

            @Override
            public void onResult(String birthday, String isoCode, MinorStatusInfo status) {
                // Birthday and region are stored in the profile even when no status came back.
                SdkContext.getUserStore().getProfile().birthday = birthday;
                SdkContext.getUserStore().getProfile().isoCode = isoCode;
                // No status means the age step failed: the handler gets the web page's error code
                // with ErrorInfo 10001.
                if (status == null) {
                    outer.onError(outer.webPage.errorCode, new ErrorInfo(10001, ""));
                } else {
                    loginInfo.minorStatus = status.minorStatus;
                    // The returned iso code goes into the result's style field before the result
                    // is applied.
                    loginInfo.style = status.isoCode;
                    outer.applyLoginResult(loginInfo);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int index) {
                // Failures keep the web page's error code but carry the age page's own code and
                // message.
                outer.onError(outer.webPage.errorCode, new ErrorInfo(errorCode, errorMsg));
            }
        }
    }

    /**
     * Builds the account from the login result.
     */
    private void updateAccountState(final LoginInfo2 loginInfo) {

        // Only the first call builds the account, so later results cannot change it.
        if (this.account != null) {
            //already calculated.
            return;
        }

        existingAccount = null;

        // Quick logins look up the stored record by server token; all other types take the current
        // login.
        if (ActionType.isQuickLogin(this.request.loginType)) {
            AccountInfoRequest localAccountRequest = new AccountInfoRequest(activity, appId);
            AccountRecord la = localAccountRequest.getRecordStore().getAccount(this.request.serverToken);
            if (la != null) {
                existingAccount = la.toLoginInfo();
            }
        } else {
            existingAccount = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
        }

        LoginPlatform type = this.request.channel;
        // For the same uid, a token login keeps the stored platform type instead of TOKEN, and an
        // empty subtitle is filled from the stored hydra value.
        if (existingAccount != null && loginInfo.id.equals(existingAccount.uid)) {
            if (LoginPlatform.TOKEN == this.request.channel) {
                type = existingAccount.type;
            }
            if (TextUtils.isEmpty(loginInfo.subtitle)) {
                loginInfo.subtitle = existingAccount.hydra;
            }
        }

        // Built from the result's fields, with the stored account passed as base info and the
        // request type as action type.
        this.account = new LoginInfo.LoginInfoBuilder(loginInfo.id, loginInfo.url, loginInfo.icon,
                loginInfo.name, type, loginInfo.region, loginInfo.loginTypes, loginInfo.quickLoginEnabled)
                .setBaseInfo(existingAccount)
                .setHydra(loginInfo.subtitle)
                .setActionType(this.scene)
                .setSecurityEmail(loginInfo.email)
                .setAgeStatus(loginInfo.level)
                .setMinorStatus(loginInfo.minorStatus)
                .setIsoCode(loginInfo.style)
                .setDeviceStatus(loginInfo.rank)
                .build();

        // In a bind-like scene where the stored account has a different uid, the stored account is
        // saved to the login store; e.g. stored uid A with login id B saves A.
        if (ActionType.isBindLike(this.scene) && (existingAccount != null)
                && !TextUtils.isEmpty(existingAccount.uid)
                && !existingAccount.uid.equals(loginInfo.id)) {
            AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, appId);
            accountInfoRequest.getLoginStore().save(existingAccount);
        }
    }

    @Override
    protected void onLoginResult(ErrorInfo errorInfo, RequestContext requestContext) {
        // Only error 10013 is handled; the request's user_id item is looked up, and every item
        // must be a NameValue or the cast throws.
        if (10013 == errorInfo.code) {
            LoginInfo current = requestContext.deviceStore.getLoginStore().getCurrentLogin();

            String userId = null;
            for (Object item : this.request.items) {
                NameValue nv = (NameValue) item;
                if ("user_id".equals(nv.getName())) {
                    userId = nv.getValue();
                    break;
                }
            }
            if (!TextUtils.isEmpty(userId)) {
                // If the current login belongs to that user id, it is saved again and nothing else
                // is done.
                if (current != null && TextUtils.equals(current.uid, userId)) {
                    requestContext.deviceStore.getLoginStore().save(current);
                    return;
                }
            }

            // For guest requests, a current guest login with the label as its account is saved;
            // otherwise the record for the label is deleted, e.g. label g1 with a current
            // non-guest login deletes g1.
            if (this.request.channel == LoginPlatform.GUEST) {
                if ((current != null) && (current.type == LoginPlatform.GUEST)
                        && TextUtils.equals(current.account, this.request.label)) {
                    requestContext.deviceStore.getLoginStore().save(current);
                } else {
                    requestContext.deviceStore.getLoginStore().deleteAccount(this.request.label);
                }
            }
        }
    }

    @Override
    final protected void deliverResult(WebPage webPage, RequestCallback callback) {
        // Results always go to a LoginResultHandler for this task, which reports to callback2.
        LoginResultHandler c = new LoginResultHandler(this, this.activity, this.appId, this.scene, webPage);
        super.deliverResult(webPage, c);
    }

    @Override
    protected boolean handleErrorCode(int errCode, ErrorInfo errInfo, RequestCallback callback) {
        boolean handled;
        // Relogin errors show the email guide; verify-required or locked errors show a passport
        // guide only when the payload has a bind ticket, otherwise the base handles them.
        if (errInfo.isRelogin()) {
            showEmailBindGuide(errCode, errInfo, callback);
            handled = true;
        } else if (errInfo.isVerifyRequired() || errInfo.isAccountLocked()) {
            JSONObject obj = errInfo.toJSONObject();
            boolean isForce = false;
            String bindTicket = null;
            if (obj != null) {
                isForce = obj.optBoolean("force_bind", false);
                bindTicket = obj.optString("bind_ticket", null);
                // The ticket is stored even when it is null.
                SdkContext.getUserStore().getAccountStore().setBindTicket(bindTicket);
            }
            if (TextUtils.isEmpty(bindTicket)) {
                handled = super.handleErrorCode(errCode, errInfo, callback);
            } else {
                // force_bind picks the dialog with no cancel button; otherwise the optional guide,
                // whose cancel starts a passport session.
                if (isForce) {
                    showPassportForceBindGuide(errInfo, callback);
                } else {
                    showPassportBindGuide(errInfo, callback);
                }
                handled = true;
            }
        } else {
            handled = super.handleErrorCode(errCode, errInfo, callback);
        }
        return handled;
    }

    /**
     * Opens the silent bind tab with a ticket-bind action in this scene; proxy selects
     * NT_PASSPORT_PROXY_BIND tagged 3, otherwise NT_PASSPORT.
     */
    public void loginWithBindTicket(boolean proxy, final RequestCallback callback) {
        TransmissionData.LoginData data = new TransmissionData.LoginData(
                ActionType.BIND_WITH_TICKET.setScene(this.scene.scene)
                , null, new BindCallback(this, callback, proxy).setAutoClose(true));
        data.setLoginType(proxy ? LoginPlatform.NT_PASSPORT_PROXY_BIND.setTag(3) : LoginPlatform.NT_PASSPORT).setSilent(true);
        ActivityNavigator.startBindTab(activity, data);
    }

    /**
     * Routes bind tab outcomes: shared results, closed tabs and logouts go to callback, while a
     * failure either falls back to a passport session or offers a retry.
     */
    class BindCallback extends LoginCallbackAdapter2 {
        final LoginTask2 outer;
        final RequestCallback callback;
        final boolean proxyBind;

        BindCallback(LoginTask2 self, RequestCallback callback, boolean proxyBind) {
            this.outer = self;
            this.callback = callback;
            this.proxyBind = proxyBind;
        }

        @Override
        public void onShareResult(LoginInfo2 info) {
            callback.onSuccess(info);
        }

        @Override
        public void onDialogFinish(User user) {
            if (user == null) {
                // Closing the tab with no user reports 10003.
                callback.onError(10003, new ErrorInfo(10003, ""));
            }
        }

        @Override
        public void onUserLogout() {
            callback.onError(10005, new ErrorInfo(10005, ""));
        }

        @Override
        public void onLoginSuccess(User user) {

        }

        @Override
        public void onFailure(int errCode, String errMsg, int subErrCode) {
            // A failure without a message falls straight back to a ticket-bind passport session
            // reported to callback2; one with a message shows it with retry and cancel buttons.
            if (TextUtils.isEmpty(errMsg)) {
                AuthInfo info = AuthInfo.create(LoginPlatform.NT_PASSPORT, outer.request.label
                        , outer.request.userKey, outer.request.userSecret, outer.request.serverToken, true
                        , ActionType.BIND_WITH_TICKET.setScene(outer.scene.scene), outer.request.items);
                new SessionRequest(outer.activity, outer.appId, info, true
                        , outer.callback2).execute();
            } else {
                final String go_bind = PluginHelper.getString(outer.activity, R.string.netease_mpay_oversea__go_bind);
                final String cancel_bind = PluginHelper.getString(outer.activity, R.string.netease_mpay_oversea__confirm_cancel);
                ConfirmDialog dlg = ConfirmDialog.DialogBuilder.create(outer.activity, errMsg, go_bind
                        , new RetryBindListener(this), cancel_bind, new CancelBindListener(this));
                dlg.show();
            }
        }

        class RetryBindListener implements DialogInterface.OnClickListener {

            final BindCallback outer;

            RetryBindListener(BindCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry reopens the bind tab with the same proxy flag and callback.
                outer.outer.loginWithBindTicket(outer.proxyBind, outer.callback);
            }
        }

        class CancelBindListener implements DialogInterface.OnClickListener {

            final BindCallback outer;

            CancelBindListener(BindCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel takes the same passport fallback as a failure with no message.
                AuthInfo info = AuthInfo.create(LoginPlatform.NT_PASSPORT, outer.outer.request.label
                        , outer.outer.request.userKey, outer.outer.request.userSecret, outer.outer.request.serverToken, true
                        , ActionType.BIND_WITH_TICKET.setScene(outer.outer.scene.scene), outer.outer.request.items);
                new SessionRequest(outer.outer.activity, outer.outer.appId, info, true
                        , outer.outer.callback2).execute();
            }
        }
    }

    /**
     * Forced passport guide: it has only a confirm button, so the user's one way on is the bind
     * tab, whose failures pass the original code and message through unchanged.
     */
    private void showPassportForceBindGuide(final ErrorInfo errInfo, final RequestCallback callback) {
        final String go_bind = PluginHelper.getString(activity, R.string.netease_mpay_oversea__go_bind);
        String force_bind_hint;
        final String loginName = LoginAvailability.getNtPassportTitle(activity);
        if (errInfo.isAccountLocked()) {
            force_bind_hint = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__passport_proxy_guide, loginName);
        } else {
            force_bind_hint = PluginHelper.getString(activity, R.string.netease_mpay_oversea__bind_passport_hint);
        }
        // Stores the bind ticket from the error payload again before the dialog shows.
        if (errInfo.toJSONObject() != null) {
            String bindTicket = errInfo.toJSONObject().optString("bind_ticket", null);
            SdkContext.getUserStore().getAccountStore().setBindTicket(bindTicket);
        }
        OverseaTracker.getInstance().logPageSwitch(activity, "passport_bind");
        ConfirmDialog.DialogBuilder.create(activity, force_bind_hint, go_bind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                OverseaTracker.getInstance().logClick(activity, "passport_bind", "passport_bind_confirm");

                TransmissionData.LoginData data = new TransmissionData.LoginData(
                        ActionType.BIND_WITH_TICKET.setScene(scene.scene)
                        , null, new LoginCallbackAdapter2() {
                    @Override
                    public void onShareResult(LoginInfo2 info) {
                        callback.onSuccess(info);
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (user == null) {
                            callback.onError(10003, new ErrorInfo(10003, ""));
                        }
                    }

                    @Override
                    public void onLoginSuccess(User user) {

                    }

                    @Override
                    public void onFailure(int errCode, String errMsg, int subErrCode) {
                        callback.onError(errCode, new ErrorInfo(errCode, errMsg));
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onError(10005, new ErrorInfo(10005, ""));
                    }
                }.setAutoClose(true));
                // Locked accounts bind through the proxy tab tagged 3; other cases bind through
                // NT_PASSPORT.
                data.setLoginType(errInfo.isAccountLocked() ? LoginPlatform.NT_PASSPORT_PROXY_BIND.setTag(3) : LoginPlatform.NT_PASSPORT).setSilent(true);
                ActivityNavigator.startBindTab(activity, data);
            }
        }, null, null).setTrackEvents("login_bind_passport_guide_force", "confirm", "cancel").show();
    }
}
