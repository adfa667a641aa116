/*
 * Public entry point a game calls to drive the SDK's account, binding, payment, user-center and
 * role-sync features. The constructor sets up a chain of shared singletons from a GameConfig, and
 * later calls read the `activity` and `gameId` fields held here. Most flow methods have the same
 * shape: they reject a null callback and a busy CallGuard, log the entry to the trackers, wrap the
 * caller's callback in an adapter, put it in a TransmissionData.LoginData tagged with an
 * ActionType, and open a page through ActivityNavigator. Results come back later through the
 * wrapped callbacks. Many success paths run handleLoginTypeResult before calling the game back,
 * which starts the link-account check for the login now stored.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.httpdns.HttpDns;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.LoadingPageHandler;
import com.netease.mpay.oversea.ui.LoginFlow;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;
import com.netease.mpay.oversea.widget.OnSpanClickListener;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MpayOverseaApi {
    /**
     * Activity used for every page launch, store lookup and dialog. The constructor dereferences
     * it, so it is non-null once construction succeeds, and updateActivity never sets it back to
     * null.
     */
    private Activity activity;

    /**
     * Application context taken once in the constructor. The tracker and config updates use it, so
     * it stays valid when the game's Activity is replaced through updateActivity.
     */
    private Context appContext;

    /**
     * Game id from the config, used as the key for each AccountInfoRequest store lookup;
     * updateConfig overwrites it.
     */
    private String gameId;

    /**
     * Page names that presentUserCenterFromViewController handles itself; any other name is opened
     * as a custom tab with tab mode 2.
     */
    public static final String PAGE_BIND = "bind";
    public static final String PAGE_SWITCH_ACCOUNT = "switch";
    public static final String PAGE_RESTORE_ACCOUNT = "restore_account";
    public static final String PAGE_USER_CENTER = "user_center";
    public static final String PAGE_SECURITY_EMAIL = "security_email";

    /**
     * Sets up the shared singletons in a fixed order: SdkContext's helper first, then
     * LinkAccountManager, then SdkContext with the ptag and config, and the image loader, plugin
     * resources, networking, Boltrend manager and resource cleaner after that. The networking
     * setup reads SdkContext.isDebug(), so it must follow SdkContext.init. Both `activity` and
     * `config` must be non-null, because each is dereferenced here.
     */
    public MpayOverseaApi(Activity activity, String ptag, GameConfig config) {

        Logger2.log("MpayOverseaApi", "enter");
        // This assert only runs when assertions are enabled; otherwise a null activity is ignored
        // by updateActivity and then fails at getApplicationContext below.
        assert (activity != null);

        // Goes through updateActivity so the same null rule applies. The field must be set before
        // the init calls below, which read this.activity.
        updateActivity(activity);

        this.appContext = activity.getApplicationContext();
        // Only gameId is copied into a field. The jfGameId, a separate id, is passed straight to
        // the plugin and networking setup below.
        this.gameId = config.gameId;

        SdkContext.getInstance().initHelper(activity);
        LinkAccountManager.getInstance().init(activity);
        SdkContext.getInstance().init(this.activity, ptag, config);

        ImageLoader.getInstance().init(activity, gameId);

        PluginHelper.initPluginWithLanguage(config.jfGameId, this.activity, this.activity.getResources(), config.debug);

        // The SDK host is registered with HttpDns before HttpDns.init runs. The init call gets the
        // jfGameId, a mode value of 1 (setCustomHttpDns passes the same 1) and the debug flag.
        HttpDns.getInstance().registerUrl("https://sdk-os.mpsdk.example");
        HttpDns.getInstance().init(activity, config.jfGameId, 1, SdkContext.getInstance().isDebug());
        CommonNetGate.init(activity, config.jfGameId, SdkContext.getInstance().isDebug());

        BoltrendManager.getInstance().init(this.activity);

        // Registers the Activity with the resource cleaner under the constructor's gameId as the
        // last setup step.
        ResourceCleaner.getInstance().register(this.activity, gameId);
    }

    /**
     * Static, so it can run before any instance exists. The gray key is set on CommonNetGate
     * before the try block, so it still applies if canary registration fails. One feature named
     * "common_net" is registered, with two lambdas that both return null, under SDK version
     * "3.19.1". Any Throwable, errors included, is logged and swallowed.
     */
    public static void registerCanary(String ptag) {
        CommonNetGate.setGrayKey(ptag);
        try {
            List<Feature> features = new ArrayList<>();

            features.add(new Feature("common_net", context -> null, context -> null,"mpay http 请求统一走 commonNet"));
            CanaryControl.getInstance().registerSDK(new SDKInfo(ptag, "3.19.1", features));
            Logger2.log("registerCanary", "registerCanary success, channel=" + ptag);
        } catch (Throwable e) {
            Logger2.log("registerCanary", "registerCanary failed: " + e);
        }
    }

    /**
     * Adds a trace callback to the shared Monitor and returns this instance, so calls can be
     * chained onto the constructor.
     */
    public MpayOverseaApi addTraceCallback(Monitor.Callback callback) {
        Monitor.getInstance().addTraceCallback(callback);
        return this;
    }

    /**
     * A null Activity is ignored and the previous one is kept. Every flow started after this call
     * uses the new Activity, and flows already running keep the one they captured.
     */
    public void updateActivity(Activity activity) {

        if (activity == null) {
            return;
        }

        this.activity = activity;
    }

    /**
     * Does nothing and always returns false.
     */
    public boolean reset() {
        return false;
    }

    /**
     * Channel login with the LOGIN_BIND action. The internal method rethrows through sneakyThrow,
     * so a null callback reaches the caller as the checked Exception that this method declares.
     */
    public void channelLogin(int loginType, MpayLoginCallback callback) throws Exception {
        channelLoginInternal(loginType, ActionType.LOGIN_BIND, callback);
    }

    /**
     * Shared body of channelLogin and loginNewGuest. The order of checks is: null callback
     * (thrown), busy guard (failure 1000, reason 102), then unknown platform (failure 1003 with a
     * localized message). Only after these does it open the account-auth page, with the platform
     * attached to the LoginData. The tracker start and monitor start are logged after the busy
     * check but before the platform check.
     */
    private void channelLoginInternal(final int loginType, final ActionType actionType, final MpayLoginCallback callback) {
        try {
            Logger2.log("channelLogin", "enter");
            OverseaTracker.getInstance().logApiEntry("channelLogin");

            if (callback == null) {
                throw new Exception("LoginCallback is null");
            }
            if (CallGuard.isBusy()) {
                callback.onFailure(1000, "you have already called channelLogin().", 102);
                return;
            }

            // Resets the selected channel so the monitor reports from the adapter below read the
            // channel picked during this flow, not one left over from an earlier flow.
            SdkContext.getUserStore().setSelectedChannel(LoginPlatform.UNKNOWN);

            OverseaTracker.getInstance().logLoginStart();
            Monitor.getInstance().traceLoginStart(actionType.name());

            // Maps the game's integer login type to a platform; a code with no mapping gives
            // UNKNOWN. For example, loginNewGuest passes 1.
            final LoginPlatform platform = LoginPlatform.fromCode(loginType);
            if (LoginPlatform.UNKNOWN == platform) {
                callback.onFailure(1003, PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support), 102);
                return;
            }
            TransmissionData.LoginData loginData = new TransmissionData.LoginData(actionType, new LoginCallbackAdapter2() {

                @Override
                public void onFailure(int errorCode, String errorMsg, int failReason){
                    // The tracker gets the platform code requested by the game. The monitor
                    // instead gets a label built from the stored selected channel: an empty string
                    // when none is stored, "unknown" when that channel does not support login,
                    // otherwise its type name. Status 10 is sent with the error code.
                    OverseaTracker.getInstance().logLoginFinish(platform.getCode(), "fail");
                    callback.onFailure(errorCode, errorMsg, failReason);

                    LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                    Monitor.getInstance().traceLoginDone(ActionType.LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, errorCode);
                }

                @Override
                public void onDialogFinish(User user) {
                    OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                    callback.onDialogFinish(user);
                }

                @Override
                public void onLoginSuccess(User user) {
                    OverseaTracker.getInstance().setAppUniqueId(user.uid);
                    OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                    // The link-account check runs before the game's success callback, always with
                    // the LOGIN_BIND action, whatever actionType this flow was started with.
                    handleLoginTypeResult(ActionType.LOGIN_BIND);
                    callback.onLoginSuccess(user);

                    LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                    Monitor.getInstance().traceLoginDone(actionType.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", user.uid, 0, 0);
                }

                @Override
                public void onScanFinish(int statCode, String desc) {
                    callback.onScanFinish(statCode, desc);
                }

                @Override
                public void onOrderResult(LoginInfo order2) {
                    // An order result refreshes the stored account with the given LoginInfo
                    // through AccountRefresher; the game's callback is not called here.
                    new AccountRefresher(activity, gameId, order2).refreshAccount();
                }

                @Override
                public void onError(int code, String msg, int shouldLoadingPageSetGone) {
                    // Reopens the same account-auth page with a new LoginData that wraps this same
                    // adapter, so the retry keeps reporting to the game's callback.
                    TransmissionData.LoginData loginData = new TransmissionData.LoginData(actionType, this);
                    ActivityNavigator.startPageAccountAuthNext(activity, loginType, loginData);

                }

                @Override
                public void onUserLogout() {
                    // Logs a "cancel" finish for the selected channel before the game hears about
                    // the logout. The monitor then records status 10 with code 100.
                    reportLoginCancel();
                    callback.onUserLogout();

                    LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                    Monitor.getInstance().traceLoginDone(actionType.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, 100);
                }

                @Override
                public void onAccountSwitched(String message,User user){
                    OverseaTracker.getInstance().setAppUniqueId(user.uid);
                    OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                    // If the dialog fails to show, the error is swallowed so the game still
                    // receives onLoginSuccess below.
                    try {
                        ConfirmDialog.DialogBuilder.message(activity, message).show();
                    }catch (Throwable e){

                    }
                    // A switched account is reported to the game as an ordinary login success. The
                    // message is only shown in the dialog above.
                    callback.onLoginSuccess(user);

                    LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                    Monitor.getInstance().traceLoginDone(actionType.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", user.uid, 0, 0);
                }
            });
            ActivityNavigator.startPageAccountAuthNext(activity, loginType, loginData.setLoginType(platform));
        } catch (Throwable err) {
            // Rethrows the caught Throwable unchanged. Because this method declares no checked
            // exceptions, sneakyThrow lets a checked Exception pass through anyway.
            throw sneakyThrow(err);
        }
    }

    /**
     * General login with the LOGIN action, opened through
     * ActivityNavigator.startPageAccountDeleted. Unlike channelLogin there is no platform check,
     * and a null callback is thrown directly. The selected channel is reset first so the adapter's
     * reports reflect the channel the user picks on the page.
     */
    public void login(MpayLoginCallback callback) throws Exception {

        Logger2.log("login", "enter");
        OverseaTracker.getInstance().logApiEntry("login");

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have already called login().", 102);
            return;
        }

        SdkContext.getUserStore().setSelectedChannel(LoginPlatform.UNKNOWN);

        OverseaTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(ActionType.LOGIN.name());
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.LOGIN, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                // Failures are logged to the tracker as "cancel", with the selected channel's code
                // or null when no channel is stored.
                OverseaTracker.getInstance().logLoginFinish(selectedChannel != null ? selectedChannel.getCode() : null, "cancel");
                callback.onFailure(errorCode, errorMsg, failReason);

                Monitor.getInstance().traceLoginDone(ActionType.LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, errorCode);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
            OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                // The link-account check runs with the LOGIN action before the game's success
                // callback.
                handleLoginTypeResult(ActionType.LOGIN);
                callback.onLoginSuccess(user);

                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                Monitor.getInstance().traceLoginDone(ActionType.LOGIN.name(), selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown", user.uid, 0, 0);
            }

            @Override
            public void onAccountSwitched(String message,User user){
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                try {
                    ConfirmDialog.DialogBuilder.message(activity, message).show();
                }catch (Throwable e){

                }
                callback.onLoginSuccess(user);

                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                Monitor.getInstance().traceLoginDone(ActionType.LOGIN.name(), selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown", user.uid, 0, 0);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onOrderResult(LoginInfo order2) {
                // The anonymous adapter reaches the instance fields through MpayOverseaApi.this,
                // which reads their values when the order result arrives, not when login started.
                new AccountRefresher(MpayOverseaApi.this.activity, MpayOverseaApi.this.gameId, order2).refreshAccount();
            }

            @Override
            public void onError(int code, String msg, int shouldLoadingPageSetGone) {
                TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.LOGIN, this);
                // Reopens the same page with a fresh LoginData that wraps this adapter, so later
                // results still reach the game's callback.
                ActivityNavigator.startPageAccountDeleted(activity, loginData);
            }

            @Override
            public void onUserLogout() {
                // The channel is read before reportLoginCancel, which reads it again for the
                // tracker. The monitor gets status 10 with code 100.
                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                reportLoginCancel();
                callback.onUserLogout();
                Monitor.getInstance().traceLoginDone(ActionType.LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, 100);
            }
        });

        ActivityNavigator.startPageAccountDeleted(activity, loginData);
    }

    /**
     * Login by inheriting an account through a migration code, using the INHERIT_LOGIN action and
     * the inherit page. The guards match login: null callback thrown, busy gives 1000 with reason
     * 102.
     */
    public void migrateCodeLogin(MpayLoginCallback callback) throws Exception {
        Logger2.log("migrateCodeLogin", "enter");
        OverseaTracker.getInstance().logApiEntry("migrateCodeLogin");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have already called migrateCodeLogin().", 102);
            return;
        }

        SdkContext.getUserStore().setSelectedChannel(LoginPlatform.UNKNOWN);

        OverseaTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(ActionType.INHERIT_LOGIN.name());
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.INHERIT_LOGIN, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                // No channel code is known in this flow, so the tracker finish is logged with a
                // null code.
                OverseaTracker.getInstance().logLoginFinish((Integer) null, "fail");
                callback.onFailure(errorCode, errorMsg, failReason);

                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                Monitor.getInstance().traceLoginDone(ActionType.INHERIT_LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, errorCode);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                // In this flow the monitor trace is recorded before the link-account check and
                // before the game's success callback.
                Monitor.getInstance().traceLoginDone(ActionType.INHERIT_LOGIN.name(), selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown", user.uid, 0, 0);
                handleLoginTypeResult(ActionType.INHERIT_LOGIN);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                // The tracker gets no cancel entry here; only the monitor records status 10 with
                // code 100.
                callback.onUserLogout();

                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                Monitor.getInstance().traceLoginDone(ActionType.INHERIT_LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, 100);
            }
        });
        ActivityNavigator.startPageInherit(activity, loginData);
    }

    /**
     * Opens a web page that shows a migration code for the current account. It requires a stored
     * device bundle with a non-empty userId and a valid current login; otherwise it fails with
     * 1006 and an empty message. Apart from logout, every outcome reaches the game as
     * onDialogFinish(null), so failure and success look the same to the caller.
     */
    public void generateMigrateCode(final MpayLoginCallback callback) throws Exception {
        Logger2.log("generateMigrateCode", "enter");
        OverseaTracker.getInstance().logApiEntry("generateMigrateCode");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have already called generateMigrateCode().", 102);
            return;
        }
        // Device data and login data come from two separate AccountInfoRequest instances built
        // with the same activity and gameId.
        SecureBundle secureData = new AccountInfoRequest(activity, gameId).getDeviceStore().loadDevice();
        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (secureData == null || TextUtils.isEmpty(secureData.userId) || loginInfo == null || !loginInfo.isValid()) {
            callback.onFailure(1006, "", 102);
            return;
        }
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.DYNAMIC_WEB, new LoginCallbackAdapter2() {

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(null);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                // A page failure is reported as a finished dialog, not as onFailure; the error
                // code and message are dropped.
                callback.onDialogFinish(null);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                // A successful login on this page runs the link-account check with the
                // INHERIT_LOGIN action before the game is told the dialog finished.
                handleLoginTypeResult(ActionType.INHERIT_LOGIN);
                callback.onDialogFinish(null);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }
        });
        // The migrate-code parameters are built from the device userId and the current login,
        // attached as the game parameter, and shown on the guest page with the DYNAMIC_WEB action.
        ActivityNavigator.startPageAccountGuest(activity, loginData.setGameParam((new ParamBuilders.MigrateCode()).build(activity, gameId, secureData.userId, loginInfo)));
    }

    /**
     * Reports whether the user store is in secondary mode.
     */
    public boolean isProtocolSilentMode() {
        return SdkContext.getUserStore().isSecondaryMode();
    }

    /**
     * Returns null when the Activity is missing or finishing, when there is no current login, when
     * it is marked logged out, or when the device bundle or its userId is null. Note the userId is
     * only checked for null here, not for emptiness. Otherwise it builds a User from the login,
     * with the login type's order number and the linked types converted to codes.
     */
    public User getCurrentUser() {
        Logger2.log("getCurrentUser", "enter");
        OverseaTracker.getInstance().logApiEntry("getCurrentUser");
        User user = null;
        if (activity != null && !activity.isFinishing()) {
            SecureBundle secureBundle = (new AccountInfoRequest(activity, gameId)).getDeviceStore().loadDevice();
            LoginInfo loginInfo = (new AccountInfoRequest(activity, gameId)).getLoginStore().getCurrentLogin();
            if (loginInfo != null && !loginInfo.hasLogout && secureBundle != null && secureBundle.userId != null) {
                user = new User(loginInfo.uid, loginInfo.thirdPartyId, loginInfo.nickname, loginInfo.type.getOrder(), secureBundle.userId, loginInfo.securityEmail, loginInfo.minorStatus, loginInfo.isoCode, LoginPlatform.toCodes(loginInfo.typeList), loginInfo.bindIdList);
            }
        }
        return user;
    }

    /**
     * Returns 0 when the game config is invalid; otherwise returns the order number of the stored
     * login type.
     */
    public int getLastLoginType() {
        Logger2.log("getLastLoginType", "enter");
        OverseaTracker.getInstance().logApiEntry("getLastLoginType");
        if (!SdkContext.getInstance().isGameConfigValid()) {
            return 0;
        }
        return (new AccountInfoRequest(activity, gameId)).getLoginStore().getLoginType().getOrder();
    }

    /**
     * The checks run in order: null callback (thrown), busy guard (1005), missing or finishing
     * Activity (thrown), then invalid game config (1006 with a null message). The game's callback
     * is wrapped so that a bind success first runs the link-account check with API_BIND.
     */
    public void bind(final int loginType, final MpayBindCallback callback) throws Exception {
        Logger2.log("bind", "enter");
        OverseaTracker.getInstance().logApiEntry("bind");

        if (callback == null) {
            throw new Exception("MpayBindCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1005, "you have already called bind().");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }
        if (!SdkContext.getInstance().isGameConfigValid()) {
            callback.onFailure(1006, null);
            return;
        }
        final MpayBindCallback bindCallback = new MpayBindCallback() {
            @Override
            public void onBindSuccess(User user) {
                handleLoginTypeResult(ActionType.API_BIND);
                callback.onBindSuccess(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }
        };
        // With storage permission already held, the bind starts at once; otherwise the permission
        // is requested first.
        if (SdkContext.getUserStore().hasStoragePermission(this.activity)) {
            LoginFlow.bindApiAccount(activity, null, gameId, loginType, bindCallback);
        } else {
            LoadingPageHandler.requestStorage(activity, new LoadingPageHandler.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean confirmed) {
                    // The `confirmed` flag is not read, so the bind runs whether or not the
                    // permission was granted.
                    LoginFlow.bindApiAccount(activity, null, gameId, loginType, bindCallback);
                }
            });
        }
    }

    /**
     * A busy guard is answered with the no-argument onFailure. The refresh needs the user store to
     * report refreshable and a stored current login; this only checks that the login is non-null,
     * not that it is valid. A successful refresh runs the link-account check with REFRESH before
     * the game's onSuccess.
     */
    public void refresh(final RefreshCallback callback) throws Exception {
        Logger2.log("refresh", "enter");
        OverseaTracker.getInstance().logApiEntry("refresh");

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure();
            return;
        }
        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }
        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (SdkContext.getUserStore().isRefreshable() && loginInfo != null) {
            new UserRefresher(activity).refresh(new RefreshCallback() {
                @Override
                public void onFailure() {
                    callback.onFailure();
                }

                @Override
                public void onLogout() {
                    callback.onLogout();
                }

                @Override
                public void onSuccess(User user) {
                    handleLoginTypeResult(ActionType.REFRESH);
                    callback.onSuccess(user);
                }
            });
            return;
        }
        // Reached when the store is not refreshable or no current login is stored.
        callback.onFailure();
    }

    /**
     * Uses LoginManager4.login as a gate. Its failure callback is empty, so failures are silent.
     * On success it clears the tracker's app id, logs an "api" logout and revokes third-party
     * authorization for the current gameId. Exceptions are ignored, and the game gets no callback
     * either way.
     */
    public void logout() {
        Logger2.log("logout", "enter");
        OverseaTracker.getInstance().logApiEntry("logout");

        try {
            new LoginManager4().login(activity, new SdkContext.FailureCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                }
            }, new Runnable() {
                @Override
                public void run() {
                    OverseaTracker.getInstance().setAppUniqueId(null);
                    OverseaTracker.getInstance().logLogout("api");
                    LoginFlow.revokeThirdPartyAuth(MpayOverseaApi.this.activity, MpayOverseaApi.this.gameId);

                }
            });
        } catch (Exception e) {
            //ignore
        }

    }

    /**
     * Opens a user-center tab with the USER_CENTER action. The entry log and tracker name are
     * "openUserCenter" for every tab, and the busy message names presentAccountSwitch. `withTab`
     * and `pageName` are passed through unchanged to startHomeTab.
     */
    public void openCustomTab(final String pageName, final int withTab, final MpayLoginCallback callback) throws Exception
    {
        Logger2.log("openUserCenter", "enter:" + pageName);
        OverseaTracker.getInstance().logApiEntry("openUserCenter");

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have called presentAccountSwitch().", 102);
            return;
        }
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.USER_CENTER, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                callback.onFailure(errorCode, errorMsg, failReason);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                // No login start was logged when the tab opened, so a login finished inside the
                // user center logs its start and its finish back to back.
                OverseaTracker.getInstance().logLoginStart();
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
            OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                // The link-account check uses the LOGIN action. The app id is set again after the
                // game's callback has run.
                handleLoginTypeResult(ActionType.LOGIN);
                callback.onLoginSuccess(user);
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
            }

            @Override
            public void onFinish(String jsonResult) {
                // The JSON result from the page is forwarded as is.
                callback.onFinish(jsonResult);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }
        });

        ActivityNavigator.startHomeTab(activity, withTab, pageName, loginData);
    }

    /**
     * The home tab, opened with tab mode 0.
     */
    public void openUserCenter(MpayLoginCallback callback) throws Exception {
        openCustomTab("home", 0, callback);
    }

    /**
     * Dispatches on the page name. A null pageName makes the string switch throw
     * NullPointerException. The null-callback check here runs before dispatch, and each target
     * repeats its own checks. Names not listed open a custom tab with mode 2, while the user
     * center uses mode 0.
     */
    public void presentUserCenterFromViewController(String pageName, MpayLoginCallback callback) throws Exception
    {
        Logger2.log("presentUserCenterFromViewController", "enter");
        OverseaTracker.getInstance().logApiEntry("presentUserCenterFromViewController");

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        switch (pageName) {
            case PAGE_RESTORE_ACCOUNT:
                openRestoreAccount2(callback);
                break;
            case PAGE_SECURITY_EMAIL:
                openSecurityEmail2(callback);
                break;
            case PAGE_BIND:
                openBindCenter(callback);
                break;
            case PAGE_USER_CENTER:
                openUserCenter(callback);
                break;
            case PAGE_SWITCH_ACCOUNT:
                presentAccountSwitch(callback);
                break;
            default:
                openCustomTab(pageName, 2, callback);
                break;
        }
    }

    /**
     * Opens the account switch page with the SWITCH_ACCOUNT action. The guards are the same as
     * login's. A completed switch logs a tracker start and finish together and runs the
     * link-account check with SWITCH_ACCOUNT before the game's callback.
     */
    public void presentAccountSwitch(final MpayLoginCallback callback) throws Exception {
        Logger2.log("presentAccountSwitch", "enter");
        OverseaTracker.getInstance().logApiEntry("presentAccountSwitch");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have already called presentAccountSwitch().", 102);
            return;
        }
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.SWITCH_ACCOUNT, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                callback.onFailure(errorCode, errorMsg, failReason);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().logLoginStart();
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                handleLoginTypeResult(ActionType.SWITCH_ACCOUNT);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }
        });
        ActivityNavigator.startPageSwitchAccount(this.activity, loginData);
    }

    /**
     * Private target of the restore_account page name. Errors are rethrown through sneakyThrow so
     * a null callback still reaches the caller as an exception. The login start is logged only
     * after the busy check passes, and the flow opens the link-transfer page with the
     * RESTORE_ACCOUNT action.
     */
    private void openRestoreAccount2(final MpayLoginCallback callback) {
        try {
            if (callback == null) {
                throw new Exception("LoginCallback is null");
            }
            if (CallGuard.isBusy()) {
                callback.onFailure(1000, "you have called openRestoreAccount().", 102);
                return;
            }
            OverseaTracker.getInstance().logLoginStart();
            TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.RESTORE_ACCOUNT, new LoginCallbackAdapter2() {

                @Override
                public void onFailure(int errorCode, String errorMsg, int failReason){
                    callback.onFailure(errorCode, errorMsg, failReason);
                    // On failure the game is called back first and the tracker finish is logged
                    // afterwards, with a null code.
                    OverseaTracker.getInstance().logLoginFinish((Integer) null, "fail");
                }

                @Override
                public void onDialogFinish(User user) {
                    callback.onDialogFinish(user);
                }

                @Override
                public void onLoginSuccess(User user) {
                    OverseaTracker.getInstance().setAppUniqueId(user.uid);
                    OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                    handleLoginTypeResult(ActionType.RESTORE_ACCOUNT);
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onScanFinish(int statCode, String desc) {
                    callback.onScanFinish(statCode, desc);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                }
            });

            ActivityNavigator.startPageLinkTransfer(activity, loginData);
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    /**
     * The checks run in order: null callback (thrown), busy guard (2003), invalid request (2001),
     * then no valid login (2004). Only then is a RoleRequestTask built from the request's order
     * fields and run. Every later outcome is reported through onPaymentFinish with a numeric code.
     */
    public void pay(final PaymentRequest request, final PaymentCallback callback) throws Exception {
        Logger2.log("pay", "enter");
        OverseaTracker.getInstance().logApiEntry("pay");
        if (callback == null) {
            throw new Exception("PaymentCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onPaymentFinish(2003);
            return;
        }
        // The request must pass its own isValid() check; otherwise the payment fails with 2001
        // and nothing is sent.
        if ((request != null) && (request.isValid())) {

            LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
            if (loginInfo == null || !loginInfo.isValid()) {
                callback.onPaymentFinish(2004);
                return;
            }

            // The device bundle may be missing; in that case an empty string is sent as the
            // userId.
            SecureBundle secureData = new AccountInfoRequest(activity, gameId).getDeviceStore().loadDevice();
            LoginTask3 task = new RoleRequestTask(activity, gameId, secureData != null ? secureData.userId : "", loginInfo,
                    request.payMethod, request.currency, request.orderId, request.goodsId, request.goodsName, request.goodsCount, request.price, request.orderInfo, new BaseLoginTask(activity, gameId, ActionType.PAYMENT) {

                // A result with a non-empty value is passed to ActivityNavigator.startServcie
                // together with the game's callback, which then gets the final payment outcome. A
                // null or empty result gives 2001.
                public void handlePayment(StringResult result) {
                    if ((result == null) || (TextUtils.isEmpty(result.value))) {
                        callback.onPaymentFinish(2001);
                        return;
                    }
                    ActivityNavigator.startServcie(activity, result.value, callback);
                }

                @Override
                public void onSuccess(Object result) {
                    this.handlePayment((StringResult) result);
                }

                // Codes reported back: the two-argument onError gives 2001, while onFailure and
                // the single-argument onError give 2004.
                @Override
                public void onError(int errorResult, ErrorInfo error2) {
                    callback.onPaymentFinish(2001);
                }

                @Override
                public void onFailure(ErrorInfo error) {
                    callback.onPaymentFinish(2004);
                }

                @Override
                public void onError(ErrorInfo error) {
                    callback.onPaymentFinish(2004);
                }

                // The returned login info is stored through the user store's setListener, and the
                // payment is then reported with 2004.
                @Override
                public void onLoginSuccess(String uid, LoginInfo2 loginInfo) {
                    SdkContext.getUserStore().setListener(loginInfo);
                    callback.onPaymentFinish(2004);
                }
            });

            task.execute();
        } else {
            callback.onPaymentFinish(2001);
        }
    }

    /**
     * Stores the value through the settings' setGuestName, the same setter setLvuPayRegion uses.
     */
    @Deprecated
    public void setGameRegion(String region) {
        SdkContext.getSettings().setGuestName(region);
    }

    public void setGameRegionISOCode(String isoCode) {
        SdkContext.getSettings().setGameRegionIsoCode(isoCode);
    }

    public void setIpRegion(String ipInfo) {
        // The raw string is handed to ProtocolHelper.setIpRegion2.
        ProtocolHelper.getInstance().setIpRegion2(ipInfo);
    }

    public void setAcceptLinkAccount(boolean accept) {
        // Passed to LinkAccountManager.setRestoreOnLogin.
        LinkAccountManager.getInstance().setRestoreOnLogin(accept);
    }

    public void setCustomHttpDns(String first, String second, String third) {
        // Three custom resolver values, passed with the same mode value 1 used at HttpDns init.
        HttpDns.getInstance().setCustomHttpDns(first, second, third, 1);
    }

    /**
     * Starts a login through SessionManager with the USER_CENTER action, using the `activity`
     * parameter rather than the field. The adapter's link-account check still reads the field.
     * There is no busy or null-callback check. Failures are logged under the guest platform's
     * code, and a logout is passed to the game before the cancel is logged.
     */
    public void transferPNGuest(Activity activity, MpayLoginCallback callback) {
        Logger2.log("transferPNGuest", "enter");
        OverseaTracker.getInstance().logLoginStart();
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.USER_CENTER, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                OverseaTracker.getInstance().logLoginFinish(LoginPlatform.GUEST.getCode(), "fail");
                callback.onFailure(errorCode, errorMsg, failReason);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                handleLoginTypeResult(ActionType.LOGIN);
                callback.onLoginSuccess(user);
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
                reportLoginCancel();
            }
        });

        SessionManager.getInstance().startLogin(activity, loginData);
    }

    /**
     * Asks SessionManager for the login state and passes the result data to the callback, cast to
     * String. A null callback means the result is dropped.
     */
    public void needTransferPNGuest(Activity activity, final Callback<String> callback) {
        Logger2.log("needTransferPNGuest", "enter");
        SessionManager.getInstance().fetchLoginState(activity, new DataCallback() {
            @Override
            public void onResult(Result result) {
                if (callback != null) {
                    callback.onFinish((String) result.getData());
                }
            }
        });
    }

    /**
     * Opens the bind center with the BIND_USER action. Without a valid login it shows an error
     * dialog with code 1003 and reports failure 1003 only when that dialog is cancelled through
     * its cancel listener. A bind success runs the link-account check with BIND_USER before the
     * game's callback.
     */
    public void openBindCenter(MpayLoginCallback callback) throws Exception {
        Logger2.log("openBindCenter", "enter");
        OverseaTracker.getInstance().logApiEntry("openBindCenter");

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have called openBindCenter().", 102);
            return;
        }
        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null || !loginInfo.isValid()) {
            final ErrorInfo errorInfo = new ErrorInfo(1003, PluginHelper.getString(activity, R.string.netease_mpay_oversea__bind_error_required_login));
            ConfirmDialog.DialogBuilder.create(activity, errorInfo, new ConfirmDialog.DialogCancelListener() {
                @Override
                public void onCancel() {
                    callback.onFailure(1003, errorInfo.message, 102);
                }
            }).show();
            return;
        }
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.BIND_USER, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                callback.onFailure(errorCode, errorMsg, failReason);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                handleLoginTypeResult(ActionType.BIND_USER);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }
        });
        ActivityNavigator.startPageAccountBind(activity, loginData);
    }

    /**
     * Private target of the security_email page name, rethrowing through sneakyThrow. Without a
     * valid login it shows a dialog built with code 10018, but the game receives 1006 with the
     * same message when the dialog is cancelled. A success logs a tracker start and finish
     * together and runs the link-account check with SECURITY_EMAIL.
     */
    private void openSecurityEmail2(final MpayLoginCallback callback) {
        try {
            Logger2.log("openSecurityEmail", "enter");

            if (callback == null) {
                throw new Exception("LoginCallback is null");
            }
            if (CallGuard.isBusy()) {
                callback.onFailure(1000, "you have called openSecurityEmail().", 102);
                return;
            }

            LoginInfo loginInfo = (new AccountInfoRequest(activity, gameId)).getLoginStore().getCurrentLogin();
            if (loginInfo == null || !loginInfo.isValid()) {
                final ErrorInfo errorInfo = new ErrorInfo(10018, PluginHelper.getString(activity, R.string.netease_mpay_oversea__no_account));
                ConfirmDialog.DialogBuilder.create(activity, errorInfo, new ConfirmDialog.DialogCancelListener() {
                    @Override
                    public void onCancel() {
                        callback.onFailure(1006, errorInfo.message, 102);
                    }
                }).show();
                return;
            }
            TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.SECURITY_EMAIL, new LoginCallbackAdapter2() {

                @Override
                public void onFailure(int errorCode, String errorMsg, int failReason){
                    callback.onFailure(errorCode, errorMsg, failReason);
                }

                @Override
                public void onDialogFinish(User user) {
                    callback.onDialogFinish(user);
                }

                @Override
                public void onLoginSuccess(User user) {
                    OverseaTracker.getInstance().logLoginStart();
                    OverseaTracker.getInstance().setAppUniqueId(user.uid);
                    OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                    handleLoginTypeResult(ActionType.SECURITY_EMAIL);
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onScanFinish(int statCode, String desc) {
                    callback.onScanFinish(statCode, desc);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                }
            });

            ActivityNavigator.startPageSecurityEmail(activity, loginData);

        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    /**
     * Requires a valid login; otherwise it reports ERR_REQUIRE_LOGIN with an empty message when a
     * callback is given. It opens navigation target 300 with the PAY_REGISTER_LVU action, and
     * forwards only userCode and userAge on success, dropping the minor-status info.
     */
    @Deprecated
    public void openLVU(final OnLVUCallback callback) {
        Logger2.log("openLVU", "enter");
        OverseaTracker.getInstance().logApiEntry("openLVU");

        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null || !loginInfo.isValid()) {
            if (callback != null) {
                callback.onFailed(ErrorCode.ERR_REQUIRE_LOGIN, "");
            }
            return;
        }

        TransmissionData.LoginData data = new TransmissionData.LoginData(ActionType.PAY_REGISTER_LVU, new LoginCallbackAdapter() {

            @Override
            public void onResult(String userCode, String userAge, MinorStatusInfo minorStatusInfo) {
                Logger2.log("openLVU", "success!");
                callback.onSuccess(userCode, userAge);
            }

            @Override
            public void onFailure(int errorResult, String errorMsg, int failReason) {
                Logger2.log("openLVU", "failed");
                callback.onFailed(errorResult, errorMsg);
            }
        });
        ActivityNavigator.startServiceNavigate(activity, Nav.fromCode(300), data);

    }

    /**
     * Same flow as openCPTByPay but with the CALL_REGISTER_LVU action.
     */
    public void openCPT(final OnCPTCallback callback) {
        openCPTInternal(ActionType.CALL_REGISTER_LVU, callback);
    }

    /**
     * Uses PAY_PRE_REGISTER_LVU, which makes a successful result also produce onSuccess(1).
     */
    public void openCPTByPay(final OnCPTCallback callback) {
        openCPTInternal(ActionType.PAY_PRE_REGISTER_LVU, callback);
    }

    /**
     * Shared body of both openCPT variants. It logs its tracker entry as "openLVU", needs a valid
     * login, and opens navigation target 300. The minor-status info is forwarded as its toString()
     * text, or "" when null. With PAY_PRE_REGISTER_LVU a result produces two calls: onSuccess with
     * the user data, then onSuccess(1). An onIndex event forwards its index through the same
     * one-argument onSuccess.
     */
    private void openCPTInternal(final ActionType actionType, final OnCPTCallback callback) {
        Logger2.log("openCPT", "enter");
        OverseaTracker.getInstance().logApiEntry("openLVU");

        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null || !loginInfo.isValid()) {
            if (callback != null) {
                callback.onFailed(ErrorCode.ERR_REQUIRE_LOGIN, "");
            }
            return;
        }

        TransmissionData.LoginData data = new TransmissionData.LoginData(actionType, new LoginCallbackAdapter() {

            @Override
            public void onResult(String userCode, String userAge, MinorStatusInfo minorStatusInfo) {
                Logger2.log("openCPT", "success!");
                callback.onSuccess(userCode, userAge, minorStatusInfo != null ? minorStatusInfo.toString() : "");
                if (ActionType.PAY_PRE_REGISTER_LVU == actionType) {
                    callback.onSuccess(1);
                }
            }

            @Override
            public void onIndex(int index) {
                callback.onSuccess(index);
            }

            @Override
            public void onFailure(int errorResult, String errorMsg, int failReason) {
                Logger2.log("openCPT", "failed");
                callback.onFailed(errorResult, errorMsg);
            }
        });
        ActivityNavigator.startServiceNavigate(activity, Nav.fromCode(300), data);

    }


    /**
     * Needs an Activity; without one it only logs a warning. The tracker is set up with the
     * application context, the device userId (or "" without a device bundle) and gameId, then
     * given the fixed version string "a3.19.1" and the context's udid.
     */
    public void initMCountTracker() {
        if (activity == null) {
            Logger2.warn("initMCountTracker ignore");
            return;
        }
        Logger2.log("initMCountTracker", "enter");
        String udid = SdkContext.getInstance().getUdid();
        SecureBundle secureBundle = (new AccountInfoRequest(activity, gameId)).getDeviceStore().loadDevice();
        OverseaTracker.getInstance().init(appContext, (secureBundle != null) ? secureBundle.userId : "", gameId);
        OverseaTracker.getInstance().setBasicInfo("a3.19.1", gameId, udid);
    }

    /**
     * True when there is no Activity or the current one is finishing.
     */
    public boolean isNeedInit() {
        return (activity == null) || (activity.isFinishing());
    }

    /**
     * Sets SdkContext's debug flag. The constructor's networking setup read that flag, so a later
     * change only affects code that reads it afterwards.
     */
    public void enableDebugMode(boolean enable) {
        Logger2.log("enableDebugMode", "" + enable);
        SdkContext.getInstance().setDebug(enable);
    }

    /**
     * Stored through SdkContext.setNotifyEnabled.
     */
    public void enablePermissionRetry(boolean enable) {
        Logger2.log("enablePermissionRetry", "" + enable);
        OverseaTracker.getInstance().logApiEntry("enablePermissionRetry");
        SdkContext.getInstance().setNotifyEnabled(enable);
    }

    /**
     * Stored through SdkContext.setPendingFlag.
     */
    @Deprecated
    public void enableSaveImageData(boolean enable) {
        Logger2.log("enableSaveImageData", "" + enable);
        OverseaTracker.getInstance().logApiEntry("enableSaveImageData");
        SdkContext.getInstance().setPendingFlag(enable);
    }

    /**
     * Stored through SdkContext.setAutoLogin.
     */
    public void enableRequestSdcardPermission(boolean enable) {
        Logger2.log("enableRequestSdcardPermission", "" + enable);
        OverseaTracker.getInstance().logApiEntry("enableRequestSdcardPermission");
        SdkContext.getInstance().setAutoLogin(enable);
    }

    public void changeGameLanguage(Activity activity) {
        // Applies the SDK locale to the given Activity, not to the field.
        SdkUtils.applyLocale(activity);
    }

    public void resetGameLanguage(Activity activity) {
        // Re-syncs the given Activity's locale from the stored config.
        SdkUtils.syncLocaleFromConfig(activity);
    }

    public void setLanguage(GameLanguage lang) {
        Logger2.log("setLanguage", "enter");
        OverseaTracker.getInstance().logApiEntry("setLanguage");
        // Stored on SdkContext for later page and resource lookups.
        SdkContext.getInstance().setLanguage(lang);
    }

    public void setSkinPath(String skinPath) {
        Logger2.log("setSkinPath", skinPath);
        OverseaTracker.getInstance().logApiEntry("setSkinPath");
        // The path is stored through SdkContext.setAccountName.
        SdkContext.getInstance().setAccountName(skinPath);
    }

    public void setSoundVolume(float volume) {
        Logger2.log("setSoundVolume", "enter");
        OverseaTracker.getInstance().logApiEntry("setSoundVolume");
        // The volume is stored through setScale, then the plugin's sounds are reloaded.
        SdkContext.getInstance().setScale(volume);
        PluginHelper.loadSounds2();
    }

    public void setSDKBackground(String background) {
        // Stored in the shared settings with no validation.
        SdkContext.getSettings().setBackground(background);
    }

    public void setOrientation(int orientation) {
        // The integer is stored as is in the shared settings.
        SdkContext.getSettings().setOrientation(orientation);
    }

    /**
     * A null config is ignored. Only the gameId field and SdkContext's config are updated; parts
     * set up in the constructor, such as the image loader and resource cleaner, keep the id they
     * were given then.
     */
    public void updateConfig(GameConfig config) {

        Logger2.log("updateConfig", "enter");
        OverseaTracker.getInstance().logApiEntry("updateConfig");

        if (config != null) {
            this.gameId = config.gameId;
            SdkContext.getInstance().setGameConfig(this.appContext, config);
        }
    }

    public void setAASHostRegion(String region) {
        Logger2.log("setAASHostRegion", "enter");
        OverseaTracker.getInstance().logApiEntry("setAASHostRegion");
        // The region is stored through SdkContext.setUserTag.
        SdkContext.getInstance().setUserTag(region);
    }

    public void setGasUrl(String url) {
        Logger2.log("setGasUrl", "enter");
        OverseaTracker.getInstance().logApiEntry("setGasUrl");
        // Stored through SdkContext.setHostUrl.
        SdkContext.getInstance().setHostUrl(url);
    }

    /**
     * These four methods are thin wrappers over LoginFlow that use the current Activity and gameId
     * and return LoginFlow's result unchanged.
     */
    public boolean getThirdPartyCredentials(int loginType, SyncApiAuthCallback callback) {
        Logger2.log("getThirdPartyCredentials", "" + loginType);
        OverseaTracker.getInstance().logApiEntry("getThirdPartyCredentials");
        return LoginFlow.checkApiAuthSync(activity, gameId, loginType, callback);
    }

    public boolean isThirdPartyAuthValid(int loginType, CheckApiAuthCallback callback) {
        Logger2.log("isThirdPartyAuthValid", "" + loginType);
        OverseaTracker.getInstance().logApiEntry("isThirdPartyAuthValid");
        return LoginFlow.checkApiAuth(activity, gameId, loginType, callback);
    }

    public String getThirdPartyCredentialsInfo(int loginType) {
        Logger2.log("getThirdPartyCredentialsInfo", "" + loginType);
        OverseaTracker.getInstance().logApiEntry("getThirdPartyCredentialsInfo");
        return LoginFlow.getThirdApiInfo(activity, gameId, loginType);
    }

    public boolean loginThirdApi(int loginType, SyncApiAuthCallback callback) {
        Logger2.log("loginThirdApi", "" + loginType);
        OverseaTracker.getInstance().logApiEntry("loginThirdApi");
        return LoginFlow.queryThirdApiAuth(activity, gameId, loginType, callback);
    }

    /**
     * Shows the message in a ConfirmDialog on the current Activity.
     */
    public void showWelcomeToast(String message) {
        ConfirmDialog.DialogBuilder.message(activity, message).show();
    }

    public void updateMinorStatus(int minorStatus) {
        // Stored through the user store's setFlowType.
        SdkContext.getUserStore().setFlowType(minorStatus);
    }

    /**
     * Opens the age-info web page with the DYNAMIC_WEB action. It needs a device userId and a
     * valid login. Without them it answers at once through onFinish with
     * {"methodId":"UpdateAgeInfo","result":false} instead of onFailure. Only logout and finish are
     * forwarded from the page.
     */
    public void updateAgeInfo(final MpayLoginCallback callback) throws Exception {
        Logger2.log("updateAgeInfo", "enter");
        OverseaTracker.getInstance().logApiEntry("updateAgeInfo");

        if (callback == null) {
            throw new Exception("Callback is null");
        }
        SecureBundle secureData = new AccountInfoRequest(activity, gameId).getDeviceStore().loadDevice();
        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (secureData == null || TextUtils.isEmpty(secureData.userId) || loginInfo == null || !loginInfo.isValid()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("methodId", "UpdateAgeInfo");
                obj.put("result", false);
            } catch (JSONException js) {
                // JSONObject.put declares a checked JSONException; it is wrapped in an unchecked
                // one so it does not reach the caller's contract.
                throw new RuntimeException(js);
            }
            callback.onFinish(obj.toString());
            return;
        }
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.DYNAMIC_WEB, new LoginCallbackAdapter2() {

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }

            @Override
            public void onFinish(String result) {
                callback.onFinish(result);
            }
        });
        // The page URL is the settings host plus "/user_center/age_info", combined with the device
        // userId and the login's uid and token.
        ActivityNavigator.startPageChangeMail(activity, loginData.setGameParam(PassportManageRequest.buildPassportManageUrl(activity, gameId,
                secureData.userId, SdkContext.getSettings().host + "/user_center/age_info", loginInfo.uid, loginInfo.token)));
    }

    /**
     * Logs a "cancel" login finish for the selected channel, or a null code when none is stored.
     */
    private void reportLoginCancel() {

        LoginPlatform platform = SdkContext.getUserStore().getSelectedChannel();
        OverseaTracker.getInstance().logLoginFinish(platform != null ? platform.getCode(): null, "cancel");
    }

    /**
     * Same guards as bind, except the busy guard reports 3005. The game's callback is passed
     * straight to LoginFlow.unbindAccount, so no link-account check runs after an unbind. As in
     * bind, the unbind runs after the permission request whatever its result.
     */
    public void unBind(int loginType, UnBindCallback callback) throws Exception {

        Logger2.log("unBind", "enter");
        OverseaTracker.getInstance().logApiEntry("unBind");

        if (callback == null) {
            throw new Exception("UnBindCallback is null");
        }

        if (CallGuard.isBusy()) {
            callback.onFailure(3005, "you have already called unbind().");
            return;
        }

        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        if (!SdkContext.getInstance().isGameConfigValid()) {
            callback.onFailure(1006, null);
            return;
        }

        if (SdkContext.getUserStore().hasStoragePermission(this.activity)) {
            LoginFlow.unbindAccount(activity, gameId, loginType, callback);
        } else {
            LoadingPageHandler.requestStorage(activity, new LoadingPageHandler.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean confirmed) {
                    LoginFlow.unbindAccount(activity, gameId, loginType, callback);
                }
            });
        }
    }

    /**
     * Auto login with the AUTO_LOGIN action, opened through startPageMobileVerify. The guards and
     * tracker and monitor setup match login. Unlike login, onError does not reopen the page: it
     * logs a cancel and reports failure to the game.
     */
    public void autoLogin(final MpayLoginCallback callback) throws Exception {
        Logger2.log("autoLogin", "enter");
        OverseaTracker.getInstance().logApiEntry("autoLogin");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (CallGuard.isBusy()) {
            callback.onFailure(1000, "you have already called autoLogin().", 102);
            return;
        }

        SdkContext.getUserStore().setSelectedChannel(LoginPlatform.UNKNOWN);

        OverseaTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(ActionType.AUTO_LOGIN.name());
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.AUTO_LOGIN, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                // Failures are logged to the tracker as "fail" for the selected channel; errors
                // use "cancel".
                OverseaTracker.getInstance().logLoginFinish(selectedChannel != null ? selectedChannel.getCode() : null, "fail");
                callback.onFailure(errorCode, errorMsg, failReason);

                Monitor.getInstance().traceLoginDone(ActionType.AUTO_LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, errorCode);
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                handleLoginTypeResult(ActionType.AUTO_LOGIN);
                callback.onLoginSuccess(user);

                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                Monitor.getInstance().traceLoginDone(ActionType.AUTO_LOGIN.name(), selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown", user.uid, 0, 0);
            }

            @Override
            public void onOrderResult(LoginInfo order2) {
                new AccountRefresher(MpayOverseaApi.this.activity, MpayOverseaApi.this.gameId, order2).refreshAccount();
            }

            @Override
            public void onError(int code, String msg, int shouldLoadingPageSetGone) {
                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                OverseaTracker.getInstance().logLoginFinish(selectedChannel != null ? selectedChannel.getCode() : null, "cancel");
                // The error's third argument is passed to the game as the failure reason.
                callback.onFailure(code, msg, shouldLoadingPageSetGone);

                Monitor.getInstance().traceLoginDone(ActionType.AUTO_LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, code);
            }

            @Override
            public void onAccountSwitched(String message,User user){
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                try {
                    ConfirmDialog.DialogBuilder.message(activity, message).show();
                }catch (Throwable e){

                }
                callback.onLoginSuccess(user);

                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                Monitor.getInstance().traceLoginDone(ActionType.AUTO_LOGIN.name(), selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown", user.uid, 0, 0);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                LoginPlatform selectedChannel = SdkContext.getUserStore().getSelectedChannel();
                reportLoginCancel();
                callback.onUserLogout();
                Monitor.getInstance().traceLoginDone(ActionType.AUTO_LOGIN.name(), selectedChannel != null ? (selectedChannel.supportsLogin() ? selectedChannel.getTypeName() : "unknown") : "", "", 10, 100);
            }
        });

        // Only one page launch is made; every later step comes through the adapter above.
        ActivityNavigator.startPageMobileVerify(activity, loginData);
    }

    /**
     * Shows a progress dialog, then gates on LoginManager4.login. Each path dismisses the dialog
     * before answering: a gate failure or an exception answers false, and a success answers with
     * LoginFlow.hasActiveLogin. If storage permission is missing, that check runs after the
     * permission request, whatever its outcome.
     */
    public void shouldAutoLogin(final CheckAutoLoginCallback callback) throws Exception {
        Logger2.log("shouldAutoLogin", "enter");
        OverseaTracker.getInstance().logApiEntry("shouldAutoLogin");

        if (callback == null) {
            throw new Exception("CheckAutoLoginCallback is null");
        }

        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }
        try{

            ProgressDialogManager.getInstance().getDialog(activity);
            new LoginManager4().login(activity, new SdkContext.FailureCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    ProgressDialogManager.getInstance().dismiss();
                    callback.shouldAutoLogin(false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (SdkContext.getUserStore().hasStoragePermission(activity)) {
                        ProgressDialogManager.getInstance().dismiss();
                        boolean shouldLogin = LoginFlow.hasActiveLogin(activity, gameId);
                        callback.shouldAutoLogin(shouldLogin);
                    } else {
                        LoadingPageHandler.requestStorage(activity, new LoadingPageHandler.PermissionCallback() {
                            @Override
                            public void onPermissionResult(boolean confirmed) {
                                ProgressDialogManager.getInstance().dismiss();
                                boolean shouldLogin = LoginFlow.hasActiveLogin(activity, gameId);
                                callback.shouldAutoLogin(shouldLogin);
                            }
                        });
                    }
                }
            });

        }catch (Exception e){
            ProgressDialogManager.getInstance().dismiss();
            callback.shouldAutoLogin(false);
        }

    }

    public String getRegion() {
        // Returns the user store's support URL.
        return SdkContext.getUserStore().getSupportUrl();
    }

    /**
     * Shows the span dialog with the given texts and listeners and always returns true.
     */
    public boolean showAASDialog(String title, String subtitle, OnSpanClickListener listener, String buttonText, DialogInterface.OnClickListener clickListener, String cancelButtonText, DialogInterface.OnClickListener cancelClickListener) {
      ConfirmDialog.DialogBuilder.createSpanDialog(activity, title, subtitle, listener, buttonText, clickListener, cancelButtonText, cancelClickListener).show();
        return  true;
    }

    /**
     * Submits the feedback synchronously through FeedbackLoginTask and returns its result
     * directly.
     */
    public MpayFeedbackResult uploadEmail(String email, String message) {

        Logger2.log("uploadEmail", "enter");
        OverseaTracker.getInstance().logApiEntry("uploadEmail");

        return FeedbackLoginTask.submitFeedback(activity, gameId, email, message);
    }

    /**
     * A null callback makes the call return silently. A missing or invalid login, or an empty uid
     * or token, gives 1002. Otherwise an AdLoginTask fetches the ticket and passes userId and
     * ticket to the callback.
     */
    public void getUserTicket(final GetTicketCallback callback) {
        Logger2.log("getUserTicket", "enter");
        OverseaTracker.getInstance().logApiEntry("getUserTicket");

        if (callback == null) {
            return;
        }

        LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null || !loginInfo.isValid() || TextUtils.isEmpty(loginInfo.uid) || TextUtils.isEmpty(loginInfo.token)) {
            callback.onFailure(1002, "");
            return;
        }
        String uid = loginInfo.uid;
        String token = loginInfo.token;
        new AdLoginTask(activity, gameId, uid, token, new RequestCallback<TicketResult>() {

            @Override
            public void onSuccess(TicketResult result) {
                callback.onSuccess(result.userId, result.ticket);
            }

            @Override
            public void onError(int status, ErrorInfo error) {
                // A network error gives 1001; any other error, or a null error, gives 1003. The
                // message is "" when the error is null.
                int errorCode = (null != error && error.isNetworkError()) ? 1001 : 1003;
                callback.onFailure(errorCode, (null != error) ? error.message : "");
            }
        }).execute();
    }

    public void setQrParams(String userId, String token) {
        Logger2.log("setQrParams", "enter");
        OverseaTracker.getInstance().logApiEntry("setQrParams");
        // Both values are stored in the user store with no checks.
        SdkContext.getUserStore().setUserId(userId);
        SdkContext.getUserStore().setUserToken(token);
    }

    public void setDmmGamesParams(String params) {
        SdkContext.getSettings().setDmmParams(params);
        // Only a fixed text is logged, not the params themselves.
        Logger2.debug("dmmApiKey updated");
    }


    /**
     * Without a usable Activity nothing happens and the callback is never called. Without a valid
     * login the callback gets onFailure; otherwise the feedback page opens with the callback.
     */
    public void openFeedback(final FeedbackCallback callback) {
        Logger2.log("openFeedback", "enter");
        if ((activity != null) && (!activity.isFinishing())) {

            LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
            if (loginInfo == null || !loginInfo.isValid()) {
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
            TransmissionData.FeedbackData data = new TransmissionData.FeedbackData(callback);
            ActivityNavigator.startFeedback(activity, data);
        }
    }

    /**
     * Opens the second-password page with the SET_SECOND_PWD action. Without a device userId and a
     * valid login, and also on any page failure, the game gets onFinish with
     * {"methodId":"setSpwd","result":false} instead of onFailure. A login finished on the page
     * logs a tracker start and finish together and runs the link-account check with LOGIN.
     */
    public void setSecondPwd(final MpayLoginCallback callback) throws Exception{
        Logger2.log("openSecondPwd", "enter");
        OverseaTracker.getInstance().logApiEntry("openSecondPwd");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        SecureBundle secureData = (new AccountInfoRequest(activity, gameId)).getDeviceStore().loadDevice();
        LoginInfo loginInfo = (new AccountInfoRequest(activity, gameId)).getLoginStore().getCurrentLogin();
        if (secureData == null || TextUtils.isEmpty(secureData.userId) || loginInfo == null || !loginInfo.isValid()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("methodId", "setSpwd");
                obj.put("result", false);
            } catch (JSONException js) {
                throw new RuntimeException(js);
            }
            callback.onFinish(obj.toString());
            return;
        }
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(ActionType.SET_SECOND_PWD, new LoginCallbackAdapter2() {

            @Override
            public void onFailure(int errorCode, String errorMsg, int failReason){
                JSONObject obj = new JSONObject();
                try {
                    obj.put("methodId", "setSpwd");
                    obj.put("result", false);
                } catch (JSONException js) {
                    throw new RuntimeException(js);
                }
                callback.onFinish(obj.toString());
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onLoginSuccess(User user) {
                OverseaTracker.getInstance().logLoginStart();
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
                OverseaTracker.getInstance().logLoginFinish(user.loginType, "success");
                handleLoginTypeResult(ActionType.LOGIN);
                callback.onLoginSuccess(user);
                OverseaTracker.getInstance().setAppUniqueId(user.uid);
            }

            @Override
            public void onFinish(String jsonResult) {
                callback.onFinish(jsonResult);
            }

            @Override
            public void onScanFinish(int statCode, String desc) {
                callback.onScanFinish(statCode, desc);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }
        });

        // The URL is the settings host plus "/user_center/spwd", built with the device userId and
        // the login's uid and token.
        ActivityNavigator.startPageAccountBindMail(activity, loginData.setGameParam(PassportManageRequest.buildPassportManageUrl(activity,
                gameId, secureData.userId, SdkContext.getSettings().host + "/user_center/spwd", loginInfo.uid, loginInfo.token)));
    }

    /**
     * Needs an Activity, a non-empty uid and a non-empty role map; otherwise it does nothing. The
     * map is turned into JSON, hashed with MD5 to hex, and skipped when the hash matches the last
     * one cached. It then needs the stored login's uid to match `uid`, updates the stored account
     * record, and uploads the role JSON together with role_id.
     */
    public void syncRoleInfo(String uid, HashMap<String, String> roleInfo) {
        Logger2.log("syncRoleInfo", "enter");
        OverseaTracker.getInstance().logApiEntry("syncRoleInfo");
        if (this.activity != null && !TextUtils.isEmpty(uid) && roleInfo != null && !roleInfo.isEmpty()) {
            String roleInfoText = "";
            try {
                // Debug text for logs and dialogs; any exception here leaves it as "".
                roleInfoText = RoleInfoKeys.getRoleInfo(roleInfo);
            } catch (Exception e) {
            }
            Logger2.debug("Enter syncRoleInfo \n" + roleInfoText);
            String roleId = roleInfo.get("role_id");
            String roleJson;
            try {
                roleJson = new JSONObject(roleInfo).toString();
                String digest = DigestUtils.bytesToHex(DigestUtils.md5(roleJson.getBytes()));
                // skip the upload when the role info has not changed since the last sync
                if (RoleInfoCache.lastDigest.equals(digest)) {
                    return;
                }
                // The cache is updated before the login and uid checks below, so a call that stops
                // there still blocks a later call with the same role data. An empty digest is
                // stored as "NONE".
                RoleInfoCache.lastDigest = TextUtils.isEmpty(digest) ? "NONE" : digest;
            } catch (Exception e) {
                Logger2.log(e);
                return;
            } catch (OutOfMemoryError e) {
                Logger2.log(e);
                return;
            } catch (Throwable e) {
                return;
            }
            LoginInfo loginInfo = new AccountInfoRequest(this.activity, gameId).getLoginStore().getCurrentLogin();
            if (loginInfo != null && loginInfo.isValid()) {
                // Role data for a uid other than the logged-in one is dropped.
                if (!loginInfo.uid.equals(uid)) {
                    return;
                }
                AccountRecord record = new AccountInfoRequest(this.activity, gameId).getRecordStore().getAccount(loginInfo.uid);
                if (record != null) {
                    // The stored account record takes host_name and nickname from the map before
                    // the upload starts; a missing record is skipped.
                    record.setRoleInfo(roleInfo.get("host_name"), roleInfo.get("nickname"));
                    new AccountInfoRequest(this.activity, gameId).getRecordStore().saveAccount(record);
                }
                final String roleDetail = roleInfoText;
                new RoleInfoUploadTask(this.activity, gameId, loginInfo, roleId, roleJson, new RoleInfoUploadTask.RoleInfoCallback() {
                    @Override
                    public void onSuccess(MapResult result, String message) {
                        // A success is shown only when the result is non-null, with the server
                        // message as the title and the role text as the detail. A failure shows
                        // its title over its message.
                        if (result != null) {
                            showResult(message, roleDetail);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message, String title) {
                        showResult(title, message);
                    }

                    private void showResult(final String title, final String detail) {
                        Logger2.debug("*****************");
                        if (MpayOverseaApi.this.activity != null && !MpayOverseaApi.this.activity.isFinishing()) {
                            // Dialogs appear only in debug mode, only while the Activity is alive,
                            // and are posted to the UI thread.
                            if (SdkContext.getInstance().isDebug()) {
                                MpayOverseaApi.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConfirmDialog.DialogBuilder.create(MpayOverseaApi.this.activity, title + "\n" + detail,
                                                PluginHelper.getString(MpayOverseaApi.this.activity, R.string.netease_mpay_oversea__confirm_sure),
                                                null).show();
                                    }
                                });
                            }
                            Logger2.debug("*****************");
                        }
                    }
                }).execute();
                return;
            }
            Logger2.debug("Enter syncRoleInfo, user has logout");
        }
    }

    /**
     * Does nothing without a valid current login. Otherwise it asks LinkAccountManager about
     * linked accounts for the given action. On success the LinkAccount it returns is passed to a
     * LinkLoginTask, and any link status message is shown. On failure or cancel a LinkLoginTask
     * runs without a target account and with a null callback. The tasks use SdkContext's game id,
     * not the gameId field.
     */
    private void handleLoginTypeResult(final ActionType actionType) {
        final LoginInfo loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        if (loginInfo == null || !loginInfo.isValid()) {
            return;
        }
        LinkAccountManager.getInstance().login(activity, actionType, loginInfo, new LinkLoginCallback() {

            @Override
            public void onSuccess(Object result) {
                LinkAccount targetAccount = (LinkAccount) result;
                // onLoginResult and onSuccess both show the result's linkAccountStatus message
                // when present, and swallow dialog errors.
                new LinkLoginTask(activity, SdkContext.getInstance().getGameId(), actionType, loginInfo.uid, loginInfo.token, loginInfo.type, targetAccount, false, new LinkLoginTask.LinkLoginCallback(activity, SdkContext.getInstance().getGameId(), actionType) {
                    @Override
                    public void onLoginResult(UserInfoResult userInfoResult) {
                        if (null != userInfoResult) {
                            UserInfoResult.LinkAccountStatus linkAccountStatus = userInfoResult.linkAccountStatus;
                            if (null != linkAccountStatus) {
                                try{
                                    ConfirmDialog.DialogBuilder.message(activity, linkAccountStatus.msg).show();
                                }catch (Throwable e){

                                }
                            }
                        }
                    }

                    public void showError(UserInfoResult userInfoResult) {
                        if (null != userInfoResult) {
                            UserInfoResult.LinkAccountStatus linkAccountStatus = userInfoResult.linkAccountStatus;
                            if (null != linkAccountStatus) {
                                try{
                                    ConfirmDialog.DialogBuilder.message(activity, linkAccountStatus.msg).show();
                                }catch (Throwable e){

                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object userInfoResult) {
                        showError((UserInfoResult) userInfoResult);
                    }
                }).execute();
            }

            @Override
            public void onFailed(int code, String error) {
                new LinkLoginTask(activity, SdkContext.getInstance().getGameId(), actionType, loginInfo.uid, loginInfo.token, loginInfo.type, false, null).execute();
            }

            @Override
            public void onCancel() {
                new LinkLoginTask(activity, SdkContext.getInstance().getGameId(), actionType, loginInfo.uid, loginInfo.token, loginInfo.type, false, null).execute();
            }
        });
    }

    public void setRLTLayout(boolean enable) {
        // Stored as the forced right-to-left layout flag in the settings.
        SdkContext.getSettings().setRtlForced(enable);
    }

    /**
     * Gated on LoginManager4.login: a failure answers with an empty TreeSet, a success with the
     * user store's ordered set. A null callback is skipped, and an exception from the gate is
     * ignored with no answer.
     */
    public void getSupportChannels(Callback<TreeSet<Integer>> callback) {
        Logger2.log("getSupportChannels", "enter");
        OverseaTracker.getInstance().logApiEntry("getSupportChannels");
        try {
            new LoginManager4().login(activity, new SdkContext.FailureCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onFinish(new TreeSet<Integer>());
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFinish(SdkContext.getUserStore().getOrderedSet());
                    }
                }
            });
        } catch (Exception e) {
            //ignore
        }
    }

    public void setLvuPayRegion(String region) {
        // Uses the same settings setter as setGameRegion.
        SdkContext.getSettings().setGuestName(region);
    }

    /**
     * Channel login with type 1 and the START_NEW_GAME_WITHOUT_GUIDE action, through the same
     * checks as channelLogin.
     */
    public void loginNewGuest(MpayLoginCallback callback) throws Exception{
        channelLoginInternal(1, ActionType.START_NEW_GAME_WITHOUT_GUIDE, callback);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(err)", but the method
        // never returns.
        throw (T) thrown;
    }
}
