/*
 * Drives the login and user-center screen hosted by an Activity. onCreate reads the launch intent
 * and loads the matching account, and it may stop early for a missing bundle, an uninitialized
 * store, an age restriction or a pending guest account deletion. initView then lays out the
 * navigator's containers, shows a first login page and calls requestUserInfo. That task's callback
 * stores the loaded config, rebuilds the navigator's pages and has selectInitialPage either show a
 * page or go straight to bindAccount. Events from the pages reach handleEvent, which closes the
 * screen, shows another page or hands platform requests to handleResult, and each exit goes
 * through resultHandler with the callback carried in loginData.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.BaseLoginTask;
import com.netease.mpay.oversea.CacheClearTask;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.FlaggedResult;
import com.netease.mpay.oversea.ActionHandler;
import com.netease.mpay.oversea.LinkLoginTask;
import com.netease.mpay.oversea.AccountRecord;
import com.netease.mpay.oversea.BaseResult;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.LoginConfig;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.LoginRequest2;
import com.netease.mpay.oversea.LoginRequestConfig;
import com.netease.mpay.oversea.LoginViewEvent;
import com.netease.mpay.oversea.LoginViewModel;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.NavigationState;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.ProgressDialogManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SecurityFlowFactory;
import com.netease.mpay.oversea.UserInfoResult;
import com.netease.mpay.oversea.widget.ConfirmDialog;

public class LoginPage extends LoginHandler {
    private boolean enabled = true;
    /**
     * Page name and tab come from the NAV_CONTENT and NAV_TAB extras. requestUserInfo later adds
     * the loaded config and pages, and selectInitialPage may rewrite the name and tab to home or
     * switch.
     */
    private NavigationState navigationState;
    /**
     * True only when an account was found with both a uid and a token. selectInitialPage uses it
     * to decide whether the requested page can proceed and which fallback page to pick.
     */
    private boolean hasAccount;
    /**
     * Read from the data bundle of the intent in onCreate; result and close events in this class
     * are sent to its callback.
     */
    protected TransmissionData.LoginData loginData;
    /**
     * For quick login this is the stored record named by loginData.account, otherwise the current
     * login; it is null when neither exists.
     */
    private LoginInfo account;
    /**
     * Taken from the OPEN_TYPE extra with a default of 0, and passed to the account page and to
     * the requested page in selectInitialPage.
     */
    private int openType ;
    /**
     * Copied from the account in onCreate; an empty uid makes onBackPressed flag the close as an
     * account change.
     */
    private String uid;
    private String accessToken;

    public LoginPage(Activity activity) {
        super(activity);
        openType = 0;
        hasAccount = false;
        // The navigator is built here, before onCreate runs, but its page map is filled only after
        // requestUserInfo loads the config.
        this.navigator = PageNavigator.create(activity);
    }

    // Refreshes the current account's info, then selects the page to show
    private void requestUserInfo() {
        // The CacheClearTask gets the account and a BaseLoginTask whose callbacks receive the
        // outcome. onSuccess casts its result to LoginConfig, a completed login arrives as a
        // LoginInfo2, and every error or failure callback ends the screen.
        final String gameId = SdkContext.getInstance().getGameId();

        new CacheClearTask(activity, gameId, account,
                new BaseLoginTask(activity, gameId, loginData.webType) {

                    @Override
                    public void onSuccess(Object result) {
                        onConfigLoaded((LoginConfig) result);
                    }

                    public void onConfigLoaded(LoginConfig loginConfig) {
                        // The config is saved before the activity check, so it is stored even when
                        // the screen is already finishing.
                        SdkContext.getUserStore().saveConfig(loginConfig);
                        // Each callback here checks this, so nothing is shown on, or finished for,
                        // an activity that is gone or closing.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        navigator.update(loginConfig,loginData);
                        // A restore_account page is added only alongside security_email, and an
                        // existing one is kept, so a rebuilt page set never replaces it.
                        if (navigator.getPages().containsKey("security_email") && !navigator.getPages().containsKey("restore_account")) {
                            navigator.getPages().put("restore_account", SecurityFlowFactory.createRestoreFlow(activity, loginData, null));
                        }
                        navigationState.setConfig(loginConfig);
                        navigationState.setExtras(navigator.getPages());
                        // The initial page is chosen only after navigationState holds the new config and
                        // pages, because selectInitialPage reads them.
                        selectInitialPage();
                        // The client event gets navigationState after selection, so it carries the
                        // page name and tab actually chosen, including a fallback.
                        clientEvent.sendEvent(navigationState);
                    }

                    // This error and onFailure report a logout for SWITCH_ACCOUNT, while the coded
                    // onError below reports a cancel for USER_CENTER.
                    @Override
                    public void onError(ErrorInfo error) {

                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        resultHandler.finishWithResult(new LoginResultHandler.LogoutEvent(ActionType.SWITCH_ACCOUNT, error),
                               loginData.getCallback());
                    }

                    @Override
                    public void onError(int code, ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(ActionType.USER_CENTER, error),
                                loginData.getCallback());
                    }

                    @Override
                    public void onLoginSuccess(String originToken, LoginInfo2 loginInfo) {
                        // The listener is set before the activity check, so the store learns of
                        // the login even if the screen is closing.
                        SdkContext.getUserStore().setListener(loginInfo);
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // The login is reported with its state set to GUEST, as a SWITCH_ACCOUNT
                        // success.
                        loginInfo.state = LoginPlatform.GUEST;
                        resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(
                                ActionType.SWITCH_ACCOUNT, originToken, loginInfo), loginData.getCallback());
                    }

                    @Override
                    public void onFailure(ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        resultHandler.finishWithResult(new LoginResultHandler.LogoutEvent(ActionType.SWITCH_ACCOUNT, error),
                                loginData.getCallback());
                    }
                }).execute();
    }

    @Override
    public boolean onBackPressed() {
        // If the current page allows back, the press is consumed and the screen stays open;
        // otherwise the screen closes.
        if(navigator != null
                && navigator.getCurrentFragment() != null
                && navigator.getCurrentFragment().allowsBack()) {
            return true;
        }
        // The close is flagged as an account change when the store reports a change or no uid was
        // loaded. For example, a launch with no current login gives true.
        resultHandler.handleCloseView(new LoginResultHandler.CloseViewEvent(
                        SdkContext.getUserStore().isAccountChanged() || TextUtils.isEmpty(uid)),
                loginData.getCallback());
        // Both paths return true, so a back press is always reported as handled here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The navigator is released after the superclass has done its own teardown.
        if(navigator != null) {
            navigator.release();
        }
    }

    protected void selectInitialPage() {
        // With a login type that supports login and no dialog, no page is shown at all.
        // bindAccount then decides between closing, an embedded flow or another screen.
        if(loginData.getLoginType().supportsLogin() && !loginData.dialogEnabled) {
            // go straight to the platform instead of selecting a page
            bindAccount(loginData.getLoginType());
        }
        else {
            // The requested page is looked up by the page name from the intent; a name with no
            // page gives null.
            LoginViewModel targetPage = ((LoginViewModel) navigator.getPages().get(
                    navigationState.getPageName()));
            if(targetPage != null) {
                // Only a requested page that exists gets the open type here; a fallback page
                // chosen below does not.
                targetPage.setOpenType(openType);
            }
            // fall back to the home or switch page when the requested page cannot be shown
            if (targetPage == null
                    || !targetPage.canProceed(hasAccount)
                    || targetPage.isDefaultState() || !targetPage.loginEnabled) {
                boolean isSwitchAccountPageExists = navigator.getPages().containsKey("switch");
                // Home is used when an account exists, for quick-login or bind-like actions, or
                // when no switch page was built. For example, no account, a plain login action and
                // a switch page present give switch.
                if(hasAccount || ActionType.isQuickLogin(loginData.webType) || ActionType.isBindLike(loginData.webType)
                        || !isSwitchAccountPageExists) {
                    navigationState.setPageName("home");
                    navigationState.setTab("home");
                }
                else {
                    navigationState.setPageName("switch");
                    navigationState.setTab("switch");
                }
                targetPage = (LoginViewModel) navigator.getPages().get(navigationState.getPageName());
            }
            else {
                // A requested page that passes every check keeps its page name, and the tab is set
                // to that page's own name.
                navigationState.setTab(targetPage.pageName);
            }
            // The page is shown before the linked check, so a linked page is replaced by home
            // right after it is shown.
            navigator.showPage(targetPage);
            // A linked page, whether requested or the fallback, is swapped for home, which is then
            // shown a second time.
            if(targetPage != null && targetPage.isLinked()){
                navigationState.setPageName("home");
                navigationState.setTab("home");
                targetPage = (LoginViewModel) navigator.getPages().get(navigationState.getPageName());
                navigator.showPage(targetPage);
            }
        }
    }

    /**
     * Needs loginData and account set by onCreate, because the branch below and requestUserInfo
     * both read them. It is called from onCreate, or from the deletion dialog's confirm.
     */
    protected void initView() {
        Logger2.log("screen orientation:" + activity.getResources().getConfiguration().orientation);
        // The layout must be set before attach and the findViewById calls, which look up its two
        // containers.
        activity.setContentView(R.layout.netease_mpay_oversea__content);
        navigator.attach(activity);
        View ucEntry = activity.findViewById(R.id.netease_mpay_oversea__uc);
        View fullEntry = activity.findViewById(R.id.netease_mpay_oversea__full_content);
        navigator.setContainers(ucEntry, fullEntry);
        // A bind to a passport-group or NT email platform shows only the standalone login model,
        // with no account page registered.
        if (ActionType.isBindAction(loginData.webType) && (loginData.getLoginType().isPassportGroup() || loginData.getLoginType().isNtEmail())){
            LoginViewModel gustPageModel = LoginViewModel.newLoginModel(loginData);
            gustPageModel.setStandalone(true);
            navigator.showPage(gustPageModel);
        }else{
            LoginViewModel loginPageModel = LoginViewModel.newLoginModel(loginData);
            loginPageModel.setStandalone(false);
            // It only shows: the tabs replace it, and a bind's login runs on the platform's own screen (bindAccount: launch 27).
            loginPageModel.setFinished(true);
            // The account page is registered with the open type before the non-standalone login
            // model is shown.
            navigator.setAccountPage(openType, LoginViewModel.newAccountModel(loginData));
            navigator.showPage(loginPageModel);
        }
        // Both branches end here, so the config and the final page choice always come from
        // requestUserInfo's callback.
        requestUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Any progress dialog still shown is dismissed before the page is built.
        ProgressDialogManager.getInstance().dismiss();
        //初始化导航栏
        navigationState = new NavigationState();
        //取出intent的内容
        Intent intent = activity.getIntent();

        // A failure while reading the intent is only logged. A missing data bundle throws before
        // loginData is set, so the check below then closes the screen.
        try {
            openType = intent.getIntExtra("OPEN_TYPE", 0);
            final Bundle bundle = intent.getBundleExtra("data");
            loginData = (TransmissionData.LoginData) bundle.getParcelable("data");
            navigationState.setTab(intent.getStringExtra("NAV_TAB"));
            navigationState.setPageName(intent.getStringExtra("NAV_CONTENT"));
        } catch (Exception exception) {
            Logger2.log(exception);
        }

        if (loginData == null) {
            // With no data there is no callback, so the close event is sent with null.
            resultHandler.handleCloseView(new LoginResultHandler.CloseViewEvent(), null);
            return;
        }

        // A security page cannot open before the user store is initialized, so the request is
        // cancelled with code 1007.
        if(navigationState.isSecurityPage() && !SdkContext.getUserStore().isInitialized()) {
            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType, new ErrorInfo(1007, "")),
                    loginData.getCallback());
            return;
        }

        // Quick login looks up the stored record for the account named in loginData rather than
        // the current login; a missing record leaves account null.
        if (ActionType.isQuickLogin(loginData.webType)) {
            AccountRecord local = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getRecordStore().getAccount(loginData.account);
            if (local == null) {
                account = null;
            } else {
                account = local.toLoginInfo();
            }
        } else {
            account = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        }

        // The page is refused only when the store reports a restriction and the account itself is
        // age restricted. A message dialog is then shown and the request is cancelled with code
        // 1008.
        if (!SdkContext.getUserStore().isNotRestricted()) {
            if (account != null && account.isAgeRestricted()) {
                ConfirmDialog.DialogBuilder.message(activity, PluginHelper.getString(activity, R.string.netease_mpay_oversea__forbidden_open_usercenter)).show();
                resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType, new ErrorInfo(1008, "")),
                        loginData.getCallback());
                return;
            }
        }

        uid = (account != null ? account.uid : null);
        accessToken = (account != null ? account.token : null);
        // All three must be present: for example, an account whose token is null gives false,
        // which can steer selectInitialPage to the switch page.
        hasAccount = account != null && accessToken != null && uid != null;
        // Opening restore_account with a guest account first asks for deletion; any other account
        // or page goes straight to initView.
        if (navigationState.getPageName().equals("restore_account")) {
            // The type matches by identity or by code, so any type whose code equals the guest
            // code also counts.
            if (account != null && (LoginPlatform.GUEST == account.type
                    || LoginPlatform.GUEST.getCode() == account.type.getCode())) {
                // onCreate returns once the dialog is shown, and the page is built only from
                // onConfirm. An error shows a message and leaves the page unbuilt, and a cancel
                // ends the request with code 1004.
                new AccountDeleteDialog().show(activity, SdkContext.getInstance().getGameId(), loginData.webType,
                        account, new AccountDeleteDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                ProgressDialogManager.getInstance().dismiss();
                                initView();
                            }

                            @Override
                            public void onError(ErrorInfo error) {
                                ProgressDialogManager.getInstance().dismiss();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                // The error dialog's cancel listener does nothing, so dismissing
                                // it triggers no further step.
                                ConfirmDialog.DialogBuilder.create(activity, error, new ConfirmDialog.DialogCancelListener() {

                                    @Override
                                    public void onCancel() {

                                    }
                                }).show();
                            }

                            @Override
                            public void onCancel() {
                                ProgressDialogManager.getInstance().dismiss();
                                resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType, new ErrorInfo(1004, "")),
                                        loginData.getCallback());
                            }
                        });
                return;
            }
        }
        initView();
    }

    @Override
    public boolean handleEvent(ActionHandler invoker, BaseResult event) {
        // The superclass sees every event first; the value returned depends only on the cases
        // below.
        super.handleEvent(invoker, event);

        if (event instanceof FlaggedResult) {
            ActionType actionType = loginData.webType;
            // A ticket bind or a silent request ends as a cancel; any other action only closes the
            // view, flagged with whether the account changed.
            if (actionType == ActionType.BIND_WITH_TICKET
                    || loginData.silent) {
                resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(actionType),
                                loginData.getCallback());
            }
            else {
                resultHandler.handleCloseView(new LoginResultHandler.CloseViewEvent(
                                SdkContext.getUserStore().isAccountChanged()),
                        loginData.getCallback());
            }
            return true;
        }
        else if(event instanceof LoginRequest2) {
            // A LoginRequest2 is forwarded as JSON for USER_CENTER, then falls through to return
            // false.
            resultHandler.handleEventResult(new LoginResultHandler.EventResultEvent(
                                    event.toJson().toString(), ActionType.USER_CENTER),
                            loginData.getCallback());
        }
        else if(event instanceof LoginViewEvent) {
            navigator.showPage(((LoginViewEvent) event).getPage());
            return true;
        }
        else if(event instanceof LoginRequestConfig) {
            handleResult((LoginRequestConfig) event);
            return true;
        }
        // Any other event type returns false.
        return false;
    }

    /**
     * Routes a platform request from a page: codes 27 and 28 use the requested platform, code 30
     * may switch to an override or open the bind tab, and any other code does nothing.
     */
    private void handleResult(final LoginRequestConfig loginRequestConfig) {
        // update original loginData with corresponding logintype
        final LoginPlatform platform = loginRequestConfig.getLoginType();
        // This local loginData shadows the field and is the request's own data. Setting the type
        // changes that object, which is what the auth screen receives below.
        final TransmissionData.LoginData loginData = loginRequestConfig.getLoginData();
        loginData.setLoginType(platform);
        int opcode = loginRequestConfig.getRequestType();
        // For example, a QR code request with code 27 from an MpayActivity runs embedded, while
        // the same request from another activity opens the account auth screen.
        if (opcode == 27
                || opcode == 28) {
            // if it can embed into current page
            if (activity instanceof MpayActivity
                    && (SdkContext.getUserStore().useWebLogin(platform) || platform.isPassportGroup() || platform.isNtEmail()
                    || platform == LoginPlatform.QR_CODE)) {
                // The embedded flow gets a fresh LoginData built from the request's action and
                // account but carrying this page's callback, so results reach the callback this
                // page received.
                TransmissionData.LoginData data = new TransmissionData.LoginData(
                        loginData.webType, loginData.account,
                        this.loginData.getCallback()).setLoginType(platform);
                LoginFlowFactory.createWithHandler(
                        activity,
                        platform,
                        navigator,
                        data,
                        new LoginResultHandler(activity, false)).start();
            }
            else {
                ActivityNavigator.startPageAccountAuthNext(activity, platform.getCode(), loginData);
            }
        }
        else if(opcode == 30) {
            // With an override, the override platform replaces the requested one. Embedding here
            // needs only web login, passport group or NT email, with no MpayActivity or QR code
            // condition.
            if (loginRequestConfig.isOverridden()) {
                LoginPlatform realPlatform = loginRequestConfig.getOverrideType();
                loginData.setLoginType(realPlatform);
                // if it can embed into current page
                if (SdkContext.getUserStore().useWebLogin(realPlatform) || realPlatform.isPassportGroup() || realPlatform.isNtEmail()) {
                    TransmissionData.LoginData data = new TransmissionData.LoginData(
                            loginData.webType, loginData.account,
                            this.loginData.getCallback());
                    data.setLoginType(realPlatform);
                    LoginFlowFactory.createWithHandler(
                            activity,
                            realPlatform,
                            navigator,
                            data,
                            new LoginResultHandler(activity, false)).start();
                }
                else {
                    ActivityNavigator.startPageAccountAuthNext(
                            activity,
                            realPlatform.getCode(), loginData);
                }
            }
            else {
                // Without an override, the bind tab opens with the request's data.
                ActivityNavigator.startBindTab(activity, loginData);
            }
        }
    }

    /**
     * Called only from selectInitialPage. A ticket bind goes straight to the platform; any other
     * action first checks the current account through LinkLoginTask.
     */
    private void bindAccount(final LoginPlatform platform) {
        // Embedding needs a platform that is not single-channel and that uses web login, passport
        // group or NT email; otherwise the account auth screen opens with the field loginData.
        if (this.loginData.webType == ActionType.BIND_WITH_TICKET) {
            // if it could be embedded in current page
            if (!SdkContext.getUserStore().isChannelSingle(platform) && (SdkContext.getUserStore().useWebLogin(platform) || platform.isPassportGroup() || platform.isNtEmail())) {
                // Only this ticket-bind flow gets a LoginResultHandler created with true; every
                // other flow in this class passes false.
                LoginFlowFactory.createWithHandler(
                        activity,
                        platform,
                        navigator,
                        loginData,
                        new LoginResultHandler(activity, true)).start();
            } else {
                ActivityNavigator.startPageAccountAuthNext(activity, platform.getCode(), loginData);
            }
        } else {
            // This fresh LoginData keeps the account only for quick login, copies the silent flag
            // and carries this page's callback.
            final TransmissionData.LoginData loginData = new TransmissionData.LoginData(this.loginData.webType,
                    ActionType.isQuickLogin(this.loginData.webType) ? this.loginData.account
                            : null,
                    this.loginData.getCallback());
            loginData.setSilent(this.loginData.silent);
            loginData.setLoginType(platform);
            // Without a valid account the screen just closes; with one, LinkLoginTask receives its
            // uid, token and type.
            if (account != null && account.isValid()) {
                new LinkLoginTask(activity, SdkContext.getInstance().getGameId(), this.loginData.webType, account.uid, account.token, account.type, false,
                        new BaseLoginTask(activity, SdkContext.getInstance().getGameId(), this.loginData.webType) {
                            @Override
                            public void onLoginSuccess(String originToken, LoginInfo2 loginInfo) {
                                // As in requestUserInfo, the listener is set first, then a
                                // GUEST-state SWITCH_ACCOUNT success is reported.
                                SdkContext.getUserStore().setListener(loginInfo);
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                loginInfo.state = LoginPlatform.GUEST;
                                resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(
                                        ActionType.SWITCH_ACCOUNT, originToken, loginInfo), LoginPage.this.loginData.getCallback());
                            }

                            // Failures here report a logout for the page's own action, whereas
                            // requestUserInfo uses SWITCH_ACCOUNT.
                            @Override
                            public void onFailure(ErrorInfo error) {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                resultHandler.finishWithResult(new LoginResultHandler.LogoutEvent(LoginPage.this .loginData.webType, error),
                                        LoginPage.this.loginData.getCallback());
                            }

                            @Override
                            public void onError(ErrorInfo error) {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                resultHandler.finishWithResult(new LoginResultHandler.LogoutEvent(LoginPage.this .loginData.webType, error),
                                        LoginPage.this.loginData.getCallback());
                            }

                            @Override
                            public void onError(int code, ErrorInfo error) {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                // The coded error only closes the view, with the no-argument close
                                // event.
                                resultHandler.handleCloseView(new LoginResultHandler.CloseViewEvent(),
                                        LoginPage.this.loginData.getCallback());
                            }

                            @Override
                            public void onSuccess(Object result) {
                                // The result is cast to UserInfoResult, which decides whether the
                                // platform is already bound.
                                onUserInfoLoaded((UserInfoResult) result);
                            }

                            public void onUserInfoLoaded(UserInfoResult result) {
                                // A platform already bound closes the view flagged true; a null
                                // result counts as not bound.
                                if (result != null && result.isBound(platform)) {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    resultHandler.handleCloseView(new LoginResultHandler.CloseViewEvent(true),
                                            LoginPage.this.loginData.getCallback());
                                } else {
                                    // if it could be embedded in current page
                                    if (!SdkContext.getUserStore().isChannelSingle(platform) && (SdkContext.getUserStore().useWebLogin(platform) || platform.isPassportGroup() || platform.isNtEmail())) {
                                        // The embedded flow receives the field loginData rather
                                        // than the fresh one built above, while the auth screen
                                        // below receives the fresh one.
                                        LoginFlowFactory.createWithHandler(
                                                activity,
                                                platform,
                                                navigator,
                                                LoginPage.this.loginData,
                                                new LoginResultHandler(activity, false)).start();
                                    } else {
                                        ActivityNavigator.startPageAccountAuthNext(activity, platform.getCode(), loginData);
                                    }
                                }
                            }
                        }).execute();
            } else {
                // The screen closes only while the activity is still alive, using the no-argument
                // close event.
                if (activity != null && !activity.isFinishing()) {
                    resultHandler.handleCloseView(new LoginResultHandler.CloseViewEvent(), this.loginData.getCallback());
                }
            }
        }
    }

    /**
     * Results go to the superclass first, then to the current page if there is one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(navigator != null
                && navigator.getCurrentFragment() != null) {
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        // Focus changes reach the current page as visibility changes.
        if(navigator != null
                && navigator.getCurrentFragment() != null) {
            navigator.getCurrentFragment().onUserVisibleChanged(hasFocus);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        // Every touch event is passed to the current page's onTouchDown, whatever its action.
        if(navigator!= null
                && navigator.getCurrentFragment() != null) {
            navigator.getCurrentFragment().onTouchDown(ev);
        }
    }
}
