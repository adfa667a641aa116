/*
 * Runs the login screen inside an activity. onCreate reads a LoginData parcel and a starting
 * login_type from the launching intent and attaches a PageNavigator. It then either runs automatic
 * login through LoginFlow or shows the channel list page. Pages made by LoginPageFactory report
 * back through the shared channelListener, which moves to another page, starts a channel bind via
 * LoginFlow.bindChannel, or ends the activity through resultHandler with the caller's callback.
 * The loginType field records the active path (0 auto login, 1 default list or token page, 2 full
 * list, 3 quick login, 4 channel bind) and decides how a bind failure is handled. The static
 * buildChannels turns channel config into the button list, cut down with a trailing MORE button
 * when needed.
 */
package com.netease.mpay.oversea.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.ChannelConfig;
import com.netease.mpay.oversea.AccountRecord;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPageFactory;
import com.netease.mpay.oversea.BaseFragment;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.MigrateCodeRequest;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.ProgressDialogManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SecureBundle;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginViewModel;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ui.LoginChannelButtons.ChannelBadge;

import java.util.ArrayList;
import java.util.List;

public class LoginChannelFragment extends LoginHandler {

    private static final ActionType defaultAction = ActionType.LOGIN_BIND;
    /**
     * Request parcel read from the intent in onCreate and null until then. Its callback receives
     * every result, and it is handed to each page the navigator creates.
     */
    protected TransmissionData.LoginData loginData;
    /**
     * Starts as the intent's login_type (0 when absent) and is overwritten by each start method.
     * handleLoginFailure and the bind callback's onUserLogout branch on it.
     */
    private int loginType = 0;
    /**
     * Code of the most recent bind failure, 10003 until one happens. onLogout and onResultReceived
     * put it into the events they send.
     */
    private int lastErrorCode = 10003;
    /**
     * Minor status of the most recent bind failure, 102 until one happens. onResultReceived passes
     * it with its CancelEvent.
     */
    private int lastErrorDetail = 102;

    /**
     * The navigator is created here but is only attached in onCreate, once the content view
     * exists.
     */
    public LoginChannelFragment(FragmentActivity activity) {
        super(activity);
        navigator = PageNavigator.create(activity);
    }

    /**
     * One listener is shared by every page this fragment creates. Each callback either navigates,
     * starts a channel bind, or finishes through resultHandler with loginData's callback, so
     * loginData must already be set when a page calls in.
     */
    private LoginChannelListener channelListener = new LoginChannelListener() {
        @Override
        public void onQuickLoginSelected(AccountRecord account) {
            loginType = 3;
            // Quick login for a chosen account opens the account-auth page directly, with a new
            // LoginData that carries the account id instead of the shared loginData.
            ActivityNavigator.startPageAccountAuthNext(activity, LoginPlatform.QUICK_LOGIN.getCode(), new TransmissionData.LoginData(ActionType.QUICK_LOGIN, account.accountId, null));
        }

        @Override
        public void onLogout() {
            // Logout is reported with the last stored bind error code, so a failure earlier in the
            // flow is carried into the result.
            LoginResultHandler.LogoutEvent logoutEvent = new LoginResultHandler.LogoutEvent(loginData.webType, new ErrorInfo(lastErrorCode, ""));
            resultHandler.finishWithResult(logoutEvent, loginData.getCallback());
        }

        @Override
        public void onFailureResult(int errorCode, ErrorInfo error) {
            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType, error), loginData.getCallback());
        }

        @Override
        public void onAccountSelected(String cookie, LoginInfo2 loginInfo) {
            resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(loginData.webType, cookie, loginInfo), loginData.getCallback());
        }

        @Override
        public void onDefaultLogin() {
            startDefaultLogin();
        }

        @Override
        public void onRestoreAccount() {
            startRestoreAccount();
        }

        @Override
        public void onTokenReceived(String token) {
            loginType = 1;
            // Token login moves to a page built with the received token. With loginType 1, a later
            // bind failure keeps that page up unless the code is 1008.
            navigator.navigate(LoginPageFactory.createWithToken(loginData, token, this));
        }

        @Override
        public void onResultReceived(LoginResultHandler.ResultEvent event) {
            // Cancels with the event's bind type plus the error code and minor status stored by
            // the last bind failure.
            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(event.bindType, new ErrorInfo(lastErrorCode, ""), lastErrorDetail), loginData.getCallback());
        }

        @Override
        public void onChannelSelected(LoginPlatform platform) {
            // QUICK_LOGIN and MORE only switch pages inside this flow. Every other platform starts
            // a real bind with loginType 4.
            if (platform == LoginPlatform.QUICK_LOGIN) {
                startQuickLogin();
            } else if (platform == LoginPlatform.MORE) {
                startMoreLogin();
            } else {
                loginType = 4;
                LoginFlow.bindChannel(
                        activity,
                        navigator,
                        platform,
                        new LoginCallbackAdapter2() {
                            @Override
                            public void onCancel() {
                                // Cancelling a bind goes back to a fresh login page built from the
                                // shared loginData.
                                navigator.navigate(LoginViewModel.newLoginModel(loginData));
                            }

                            @Override
                            public void onDefaultLogin() {
                                startDefaultLogin();
                            }

                            @Override
                            public void onUserLogout() {
                                // loginType 0 shows the account-deleted page, and any other value
                                // passes the logout to the caller's callback. The flow then
                                // finishes either way.
                                if (loginType == 0) {
                                    ActivityNavigator.startPageAccountDeleted(activity, loginData);
                                } else {
                                    if (loginData != null && loginData.getCallback() != null) {
                                        loginData.getCallback().onUserLogout();
                                    }
                                }
                                finishFlow();
                            }

                            @Override
                            public void onLoginSuccess(User user) {
                                loginType = 1;
                                if (loginData != null && loginData.getCallback() != null) {
                                    loginData.getCallback().onLoginSuccess(user);
                                }
                                finishFlow();
                            }

                            @Override
                            public void onScanFinish(int status, String msg) {
                                if (loginData != null && loginData.getCallback() != null) {
                                    loginData.getCallback().onScanFinish(status, msg);
                                }
                                finishFlow();
                            }

                            @Override
                            public void onDialogFinish(User user) {
                                if (loginData != null && loginData.getCallback() != null) {
                                    loginData.getCallback().onDialogFinish(user);
                                }
                                finishFlow();
                            }

                            @Override
                            public void onFailure(int error, String message, int minorStatus) {
                                // The code and minor status are stored before handling, so later
                                // logout or result events report this failure.
                                lastErrorDetail = minorStatus;
                                lastErrorCode = error;
                                handleLoginFailure(error, message, minorStatus);
                            }
                        }
                );
            }
        }
    };

    /**
     * Shows the default channel list (key channel_login). With loginType 1, a later bind failure
     * leaves the current page up unless the code is 1008.
     */
    private void startDefaultLogin() {
        loginType = 1;
        navigator.navigate(LoginPageFactory.create("channel_login", loginData, channelListener));
    }

    /**
     * Shows the full channel list (key channel_login_all), which is reached from the MORE button.
     */
    private void startMoreLogin() {
        loginType = 2;
        navigator.navigate(LoginPageFactory.create("channel_login_all", loginData, channelListener));
    }

    /**
     * Shows the quick_login page and marks the flow as loginType 3.
     */
    private void startQuickLogin() {
        loginType = 3;
        navigator.navigate(LoginPageFactory.create("quick_login", loginData, channelListener));
    }

    /**
     * Picks the first page. Auto login runs when LoginFlow finds a usable stored login or a
     * restorable link, or when the intent asked for type 0; otherwise the default list is shown.
     * Example: with login_type 0 and no stored login, auto login still runs, and
     * LoginFlow.autoLogin reports 1006 and finishes the activity.
     */
    private void tryAutoLogin() {
        if (LoginFlow.hasActiveLogin(activity, SdkContext.getInstance().getGameId()) || loginType == 0) {
            loginType = 0;
            LoginFlow.autoLogin(
                    activity,
                    SdkContext.getInstance().getGameId(),
                    loginData.getCallback()
            );
        } else {
            startDefaultLogin();
        }
    }

    /**
     * Opens the link-transfer page with its own RESTORE_ACCOUNT LoginData. Only a successful login
     * there is forwarded to the caller, and it also finishes this flow.
     */
    private void startRestoreAccount() {
        ActivityNavigator.startPageLinkTransfer(activity, new TransmissionData.LoginData(ActionType.RESTORE_ACCOUNT, new LoginCallbackAdapter2() {
            @Override
            public void onUserLogout() {
            }

            @Override
            public void onLoginSuccess(User user) {
                if (loginData != null && loginData.getCallback() != null) {
                    loginData.getCallback().onLoginSuccess(user);
                }
                finishFlow();
            }

            @Override
            public void onDialogFinish(User user) {

            }

            @Override
            public void onFailure(int error, String message, int minorStatus) {

            }
        }));
    }

    @Override
    public boolean onBackPressed() {
        BaseFragment fragment = navigator.getCurrentFragment();
        // Back is handled only when a page is shown that takes it.
        return fragment != null && fragment.allowsBack();
    }

    /**
     * Same as the six-argument overload with deviceNameReplacement false.
     */
    public static ArrayList<LoginChannelButtons> buildChannels(
            Context ctx,
            String gameId,
            List<ChannelConfig.AccountEntry> supportedChannels,
            boolean hasMore,
            boolean shouldSave) {
        return buildChannels(
                ctx,
                gameId,
                supportedChannels,
                hasMore,
                shouldSave,
                false);
    }

    /**
     * Builds the channel buttons in config order, hiding disabled, forbidden and unavailable channels. When a
     * MORE button is added, the list is cut first; see the limit rules below.
     */
    public static ArrayList<LoginChannelButtons> buildChannels(
            Context ctx,
            String gameId,
            List<ChannelConfig.AccountEntry> supportedChannels,
            boolean hasMore,
            boolean shouldSave,
            boolean deviceNameReplacement) {
        // Both lists grow together, so accountEntries.get(i) is the config entry behind
        // channels.get(i). The setExtras call below relies on that pairing.
        ArrayList<LoginChannelButtons> channels = new ArrayList<>();
        ArrayList<ChannelConfig.AccountEntry> accountEntries = new ArrayList<>();
        // A null context gives an empty list without reading the config.
        if (ctx == null) {
            return channels;
        }
        for (ChannelConfig.AccountEntry entry : supportedChannels) {
            LoginPlatform platform = entry.platform;
            boolean enabled = entry.enabled;
            if (!enabled) {
                continue;
            }
            // A channel is shown only if it is a concrete platform other than GAME_CENTER and
            // SdkContext allows it. WECHAT, TIKTOK and VK must also be available on the device,
            // and GUEST is dropped when guest login is hidden.
            if (LoginPlatform.UNKNOWN != platform &&
                    LoginPlatform.GAME_CENTER != platform &&
                    SdkContext.getInstance().isChannelAllowed(platform.getCode()) &&
                    (LoginPlatform.WECHAT != platform || LoginAvailability.isWechatEnabled(ctx)) &&
                    (LoginPlatform.TIKTOK != platform || LoginAvailability.isTiktokEnabled(ctx)) &&
                    (LoginPlatform.VK != platform || LoginAvailability.isVkEnabled(ctx)) &&
                    (LoginPlatform.GUEST != platform || !SdkContext.getInstance().isGuestHidden())) {

                ChannelBadge badge = null;
                // STEAM, PSN and INHERIT each need a non-empty stored label. Without one the
                // channel is skipped and no button or entry is added.
                if (platform == LoginPlatform.STEAM) {
                    String steamUserName = SdkContext.getUserStore().getSteamTicket();
                    if (!TextUtils.isEmpty(steamUserName)) {
                        badge = new ChannelBadge(
                                LoginChannelButtons.loginChannelInfoWithSize(ctx, platform, true, deviceNameReplacement),
                                steamUserName);
                    } else {
                        continue;
                    }
                } else if (platform == LoginPlatform.PSN) {
                    String psnUserName = SdkContext.getUserStore().getPsnTicket();
                    if (!TextUtils.isEmpty(psnUserName)) {
                        badge = new ChannelBadge(
                                LoginChannelButtons.loginChannelInfoWithSize(ctx, platform, true, deviceNameReplacement),
                                psnUserName);
                    } else {
                        continue;
                    }
                } else if (platform == LoginPlatform.INHERIT) {
                    // The INHERIT label comes from MigrateCodeRequest. It is built from the stored
                    // device user id (an empty string when no device is stored) and the entry's
                    // url.
                    SecureBundle nameBundle = new AccountInfoRequest(ctx, gameId).getDeviceStore().loadDevice();
                    String name = MigrateCodeRequest.buildMigrateUrl(ctx, gameId, nameBundle != null ? nameBundle.userId : "", entry.url);
                    if (!TextUtils.isEmpty(name)) {
                        badge = new ChannelBadge(
                                LoginChannelButtons.loginChannelInfoWithSize(ctx, platform, true, deviceNameReplacement),
                                name);
                    } else {
                        continue;
                    }
                } else if (platform == LoginPlatform.NT_PASSPORT) {
                    // NT_PASSPORT is hidden in the device-name layout. Otherwise it is shown with
                    // the stored passport token as its label, with no emptiness check.
                    if (deviceNameReplacement) {
                        continue;
                    } else {
                        String passportName = SdkContext.getUserStore().getNtPassportToken();
                        badge = new ChannelBadge(
                                LoginChannelButtons.loginChannelInfoWithSize(ctx, platform, true, deviceNameReplacement),
                                passportName);
                    }
                } else {
                    // Every remaining allowed platform gets a badge with no extra label.
                    badge = new ChannelBadge(LoginChannelButtons.loginChannelInfoWithSize(ctx, platform, true, deviceNameReplacement));
                }
                channels.add(new LoginChannelButtons(platform, badge));
                accountEntries.add(entry);
            }
        }

        // Cutting happens only when hasMore is set and there are more than 3 buttons (shouldSave)
        // or more than 2 (otherwise). 3 buttons are kept only when shouldSave is set and either
        // deviceNameReplacement or the link layout is on; in every other case 2 are kept. Example:
        // 5 buttons, hasMore and shouldSave set, link layout off, no device names gives the first
        // 2 plus MORE.
        int limitSize = 3;
        boolean shouldLimitChannels;
        if (shouldSave) {
            shouldLimitChannels = channels.size() > 3 && hasMore;
        } else {
            shouldLimitChannels = channels.size() > 2 && hasMore;
        }
        boolean newLayout = SdkContext.getUserStore().isLinkEnabled();
        if (deviceNameReplacement) {
            if (!shouldSave) {
                limitSize = 2;
            }
            if (shouldLimitChannels) {
                // Only the device-name layout saves the config entries behind the kept buttons to
                // the user store.
                SdkContext.getUserStore().setExtras(accountEntries.subList(0, limitSize));
            }
        } else if (!newLayout || !shouldSave) {
            limitSize = 2;
        }
        if (shouldLimitChannels) {
            // Copies the first limitSize buttons into a new list, so adding MORE below does not go
            // through a subList view into the full list.
            channels = new ArrayList<>(channels.subList(0, limitSize));
        }

        if (shouldLimitChannels) {
            ChannelBadge morebadge = null;
            // The MORE button's style follows the layout: icon style for device names, login style
            // when saving without the link layout, and switch style otherwise.
            if (deviceNameReplacement) {
                morebadge = new ChannelBadge(LoginChannelButtons.switchChannelInfoIcon(ctx, LoginPlatform.MORE, true, true));
            } else if (shouldSave && !newLayout) {
                morebadge = new ChannelBadge(LoginChannelButtons.loginChannelInfo(ctx, LoginPlatform.MORE, true));
            } else {
                morebadge = new ChannelBadge(LoginChannelButtons.switchChannelInfo(ctx, LoginPlatform.MORE, true));
            }
            channels.add(new LoginChannelButtons(LoginPlatform.MORE, morebadge));
        }
        return channels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = activity.getIntent();
        // A missing "data" bundle throws inside this try, is logged, and leaves loginData null,
        // which the next check handles.
        try {
            loginData = data.getBundleExtra("data").getParcelable("data");
            loginType = data.getIntExtra("login_type", 0);
        } catch (Exception e) {
            Logger2.log(e);
        }
        // Without a callback no result could be delivered, so the activity is closed with a
        // CloseViewEvent and a null callback, and no page is shown.
        if (loginData == null || loginData.getCallback() == null) {
            resultHandler.finishWithResult(new LoginResultHandler.CloseViewEvent(), null);
            return;
        }

        setBackground(activity, SdkContext.getSettings().getBackgroundName());
        ProgressDialogManager.getInstance().dismiss();
        View v = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__content, null, false);
        activity.setContentView(v);
        // The navigator is attached after the content view is set and before tryAutoLogin may
        // navigate.
        navigator.attach(activity);

        tryAutoLogin();
    }

    /**
     * The result goes only to the page on top. With no page shown it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (navigator != null && navigator.getCurrentFragment() != null) {
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With auto login (0), the failure is reported and the flow finishes if a stored login or
     * restorable link exists; otherwise the default list is shown. On paths 1 to 4 only error 1008
     * reports and finishes, and any other code leaves the current page up. Any other loginType
     * always reports and finishes. Example: a bind failing with 1003 under type 4 only records the
     * code.
     */
    private void handleLoginFailure(int error, String message, int minorStatus) {
        lastErrorCode = error;
        switch (loginType) {
            case 0:
                if (LoginFlow.hasActiveLogin(activity, SdkContext.getInstance().getGameId())) {
                    if (loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onFailure(error, message, minorStatus);
                    }
                    finishFlow();
                } else {
                    startDefaultLogin();
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (error == 1008) {
                    if (loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onFailure(error, message, minorStatus);
                    }
                    finishFlow();
                }
                break;
            default:
                if (loginData != null && loginData.getCallback() != null) {
                    loginData.getCallback().onFailure(error, message, minorStatus);
                }
                finishFlow();
                break;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Every touch event is passed to the page on top as onTouchDown, and ignored when no page
        // is shown.
        if (navigator != null && navigator.getCurrentFragment() != null) {
            navigator.getCurrentFragment().onTouchDown(event);
        }
    }

    /**
     * Events a page sends back to this fragment. channelListener implements all of them.
     */
    public interface LoginChannelListener {
        void onFailureResult(int errorCode, ErrorInfo error);

        void onChannelSelected(LoginPlatform platform);

        void onQuickLoginSelected(AccountRecord account);

        void onResultReceived(LoginResultHandler.ResultEvent event);

        void onTokenReceived(String token);

        void onAccountSelected(String cookie, LoginInfo2 loginInfo);

        void onRestoreAccount();

        void onDefaultLogin();

        void onLogout();
    }
}
