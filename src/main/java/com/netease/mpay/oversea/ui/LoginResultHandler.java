/*
 * Turns the ResultEvent returned by the SDK's login activities into calls on the caller's
 * LoginCallbackAdapter2, and decides when the hosting activity finishes. parseResult pulls the
 * serialized event out of an Intent, and finishWithResult then routes it by EventType. A
 * successful login may first show a bind dialog, failures go through finishWithGuard and
 * handleFailure, and close, result and scan events have their own handlers. finishActivity is the
 * single place that closes the activity. It is gated by the finishOnCancel and finishOnLogin
 * flags, acts only on the SDK's own activity classes, and attaches the event as the activity
 * result.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.AlertType;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SecureBundle;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.WebVerifyHelper;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginResultHandler {

    /**
     * When false, finishActivity leaves the activity open for every event except logins, logouts
     * and scans, including a null event.
     */
    private boolean finishOnCancel;
    /**
     * When false, login success events leave the activity open.
     */
    private boolean finishOnLogin;
    /**
     * Protected and read directly by the bind listeners in this package to open the bind tab.
     */
    protected Activity activity;
    /**
     * Optional. finishWithResult reaches it through notifyUserLogout for a logout event that
     * arrives with no callback.
     */
    private LogoutListener logoutListener;

    /**
     * Defaults to finishing on cancel and on login.
     */
    public LoginResultHandler(Activity activity) {
        this(activity, true);
    }

    public void notifyUserLogout() {
        if (logoutListener != null) {
            logoutListener.onUserLogout();
        }
    }

    public LoginResultHandler(Activity activity, boolean finishOnCancel) {
        this(activity, finishOnCancel, true);
    }

    public LoginResultHandler(Activity activity, boolean finishOnCancel, boolean finishOnLogin) {
        this.activity = activity;
        this.finishOnCancel = finishOnCancel;
        this.finishOnLogin = finishOnLogin;
    }

    /**
     * The cast relies on finishWithResult calling this only for LOGIN_SUCCESS. A non-zero status
     * shows the guest bind guide, enforced when status is 2. Otherwise a non-zero bindState shows
     * the bind-email dialog, enforced when bindState is 1. Only when both are 0 does the login
     * complete at once. For example, status 0 with bindState 2 gives an optional email dialog.
     */
    private void handleLoginResult(ResultEvent result, LoginCallbackAdapter2 callback) {
        LoginSuccessEvent loginSuccessEvent = (LoginSuccessEvent) result;

        if (loginSuccessEvent.status != 0) {
            Logger2.log("Event:finishWithResult showBindGuide");

            // The caller gets onCancel before the dialog appears. The dialog's listeners later
            // call completeLogin or the failure paths.
            if (callback != null) {
                callback.onCancel();
            }

            showGuestBindDialog(loginSuccessEvent.status == 2, loginSuccessEvent, callback);
        } else if (loginSuccessEvent.bindState != 0) {
            if (callback != null) {
                callback.onCancel();
            }

            Logger2.log("Event:finishWithResult needBindEmail");

            showBindEmailDialog(loginSuccessEvent.bindState == 1, loginSuccessEvent, callback);
        } else {
            Logger2.log("Event:finishWithResult -- finish");

            sendVerifyWebData(result.bindType);
            finishActivity(loginSuccessEvent);
            // A null user makes completeLogin build the User from the event's fields.
            completeLogin(null, loginSuccessEvent, callback);
        }
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public LoginResultHandler setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;

        return this;
    }

    public void finish() {
        finishActivity((ResultEvent) null);
    }

    /**
     * Does nothing for a null result or for a missing or finishing activity. Without a callback it
     * only notifies the logout listener for logouts and then finishes the activity.
     */
    public void finishWithResult(ResultEvent result, final LoginCallbackAdapter2 callback) {
        Logger2.log("Event:finishWithResult");
        if (result == null || activity == null || activity.isFinishing()) {
            Logger2.log("Event:finishWithResult activity is null");
            return;
        }

        if (callback == null) {
            Logger2.log("Event:finishWithResult callback is null");

            if (result.type == EventType.LOGOUT) {
                notifyUserLogout();
            }

            finishActivity(result);
            return;
        }

        switch (result.type) {
            case LOGIN_SUCCESS: {
                        Logger2.log("Event:finishWithResult LOGIN_SUCCESS");
                handleLoginResult(result, callback);
                        break;
            }
            case CANCEL: {
                CancelEvent event = (CancelEvent) result;
                // Cancel events carry their own error source, while logout and restore-failed
                // events use the fixed source 102.
                finishWithGuard(event, event.errorCode, callback);
                break;
            }
            case LOGOUT: {
                Logger2.log("Event:finishWithResult LOGOUT");
                finishWithGuard((LogoutEvent) result, 102, callback);
                        break;
            }
            case RESTORE_FAILED: {
                finishWithGuard((RestoreFailedEvent) result, 102, callback);
                break;
            }
            case CLOSE_VIEW: {
                CloseViewEvent event = (CloseViewEvent) result;
                handleCloseView(event, callback);
                break;
            }
            case EVENT_RESULT: {
                        handleEventResult((EventResultEvent) result, callback);
                break;
            }
            case EVENT_SCAN: {
                handleEventScan((EventScanEvent) result, callback);
                break;
            }
            // Restore success and unlisted types are ignored, leaving the activity open.
            case RESTORE_SUCCESS:
            default:
                break;
        }
    }

    /**
     * Both buttons end the pending login. The bind button opens the bind tab through
     * BindGuideClickListener. The other button cancels when enforced, or completes the unbound
     * login when not. Enforced mode swaps both the ignore label and the hint, and the hint doubles
     * as the error message of the enforced cancel.
     */
    private void showGuestBindDialog(final boolean enforced, final LoginSuccessEvent event,
            final LoginCallbackAdapter2 callback) {
        final String btnBind = PluginHelper.getString(activity,
                R.string.netease_mpay_oversea__go_bind);
        final String btnIgnore = enforced
                ? PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__confirm_cancel)
                : PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__login_guest_bind_tips_ignore);
        final String msgHint = enforced
                ? PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__login_guest_bind_tips_enforced)
                : PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__login_guest_bind_tips);

        ConfirmDialog.DialogBuilder.create(activity, msgHint, btnBind, new BindGuideClickListener(this, event, msgHint, callback, enforced),
                        btnIgnore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (enforced) {
                        // Quick-login events in enforced mode do nothing on ignore, matching
                        // BindGuideCallback.
                        if (ActionType.isQuickLogin(event.bindType)) {
                            return;
                        }
                        CancelEvent ce = new CancelEvent(event.bindType,
                                new ErrorInfo(10003, msgHint));
                        finishActivity(ce);
                        handleFailure(ce, 102, callback);
                    } else {
                        sendVerifyWebData(event.bindType);
                        finishActivity(event);
                        completeLogin(null, event, callback);
                    }
                }
        }).setTrackEvents("login_guest_bind_guide", "confirm", "cancel").show();
    }

    /**
     * Same shape as the guest dialog, but one hint serves both modes. The enforced ignore goes
     * through onLoginError with code 1000, which also logs the stored login out.
     */
    private void showBindEmailDialog(final boolean enforced, final LoginSuccessEvent event,
            final LoginCallbackAdapter2 callback) {
        final String btnBind = PluginHelper.getString(activity, R.string.netease_mpay_oversea__go_bind);
        final String btnIgnore = enforced
                ? PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__confirm_cancel)
                : PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__login_guest_bind_tips_ignore);
        final String msgHint = PluginHelper.getString(activity,
                R.string.netease_mpay_oversea__force_bind_email_account);

        ConfirmDialog.DialogBuilder.create(activity, msgHint, btnBind,
                        new BindEmailClickListener(this, event, msgHint, callback, enforced), btnIgnore,
                        new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (enforced) {
                        onLoginError(1000, msgHint, event, callback);
                    } else {
                        sendVerifyWebData(event.bindType);
                        finishActivity(event);
                        completeLogin(null, event, callback);
                    }
                }
        }).setTrackEvents("login_bind_email_guide", "confirm", "cancel").show();
    }

    /**
     * Does nothing without a callback. It builds the code, message and source handed to the
     * callback from the event, using code 10001 when the event or its error is missing, which maps
     * to 1002.
     */
    void handleFailure(FailureEvent failureEvent, int errorSource,
            LoginCallbackAdapter2 callback) {
        final String defaultErrorMessage;

        if (callback == null) {
            return;
        }

        // A logout whose bind type is not LOGIN_BIND and whose error code is not 101 becomes a
        // plain onUserLogout with no code or message. Code 101 falls through to the normal
        // mapping.
        if (failureEvent != null && EventType.LOGOUT == failureEvent.type
                && failureEvent.bindType != ActionType.LOGIN_BIND && failureEvent.error != null) {
            final ErrorInfo errInfo = failureEvent.error;

            if (errInfo.code != 101) {
                callback.onUserLogout();
                return;
            }
        }

        int errorCode = failureEvent != null && failureEvent.error != null ? failureEvent.error.code
                : 10001;
        int errCode = mapErrorCode(errorCode);

        String errorMessage = failureEvent != null && failureEvent.error != null ? failureEvent.error.message : "";

        // An empty message gets a default cancel text: a bind text for BIND_USER and API_BIND, a
        // login text otherwise. BIND_FOR_MIGRATE keeps the empty message.
        if (TextUtils.isEmpty(errorMessage) && failureEvent != null
                && ActionType.BIND_FOR_MIGRATE != failureEvent.bindType) {

            if (ActionType.BIND_USER == failureEvent.bindType
                    || ActionType.API_BIND == failureEvent.bindType) {
                defaultErrorMessage = PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__bind_error_cancel);
            } else {
                defaultErrorMessage = PluginHelper.getString(activity,
                        R.string.netease_mpay_oversea__login_error_cancel);
            }

            errorMessage = defaultErrorMessage;
        }

        // NO_ALERTER clears the message even when one was set or defaulted above.
        if (failureEvent != null && failureEvent.error != null
                && failureEvent.error.alertType == AlertType.NO_ALERTER) {
            errorMessage = "";
        }

        // Restore failures go to onError, logouts to onUserLogout, and everything else to
        // onFailure with the mapped code.
        if (failureEvent instanceof RestoreFailedEvent) {
            callback.onError(errCode, errorMessage, errorSource);
        } else if (failureEvent instanceof LogoutEvent) {
            callback.onUserLogout();
        } else {
            callback.onFailure(errCode, errorMessage, errorSource);
        }
    }

    /**
     * Clears the resumable-login flag before the callback runs. Quick logins get no callback and keep
     * the activity open.
     */
    final void onLoginError(int errorCode, String errorMessage, ResultEvent event,
            LoginCallbackAdapter2 callback) {
        SdkContext.getUserStore().autoLoginEnabled.set(false);
        // The current stored login is logged out before either callback branch runs.
        new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().logout();

        // Bind types that need the account page report a logout instead of a failure. For
        // failures, the error source is the event's errorCode for login events and 102 otherwise.
        if (ActionType.needsAccountPage(event.bindType)) {
            callback.onUserLogout();
            finishActivity((ResultEvent) null);
        } else if (!ActionType.isQuickLogin(event.bindType)) {
            callback.onFailure(errorCode, errorMessage, event instanceof LoginSuccessEvent
                    ? ((LoginSuccessEvent) event).errorCode
                    : 102);
            finishActivity((ResultEvent) null);
        }
    }

    /**
     * Skipped for ticket, unbind and migrate binds and while a login is pending. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    void sendVerifyWebData(final ActionType bindType) {
        if (ActionType.BIND_WITH_TICKET == bindType || ActionType.BIND_FOR_UNBIND == bindType
                || ActionType.BIND_FOR_MIGRATE == bindType
                || SdkContext.getUserStore().isLoginPending()) {
            return;
        }

        // open the web verification page after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The game id and verify data are read when the runnable fires, not when it is
                // posted.
                String gameId = SdkContext.getInstance().getGameId();
                WebVerifyPage.launch(activity, new TransmissionData.VerifyWebData(
                        WebVerifyHelper.instance.build(activity, gameId), bindType, null));
            }
        }, 400);
    }

    /**
     * Sets the resumable-login flag and builds the User from the event unless one is passed in. The
     * event is dereferenced here when inputUser is null, so the later null checks only help when a
     * user is given.
     */
    void completeLogin(User inputUser, LoginSuccessEvent event,
            LoginCallbackAdapter2 callback) {
        SdkContext.getUserStore().autoLoginEnabled.set(true);
        LoginInfo info = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId())
                .getLoginStore().getCurrentLogin();
        User finalUser = inputUser != null ? inputUser : new User(
                event.message, event.uid, info != null ? info.nickname : null,
                event.accountType.getOrder(), event.account, event.nickname, event.errorCode, event.ticket, LoginPlatform.toCodes(event.tags),
                event.channel
        );

        if (callback != null) {
            // Auto-close callbacks first receive the raw LoginInfo2 before the login result.
            if (callback.isAutoClose() && event != null) {
                callback.onShareResult(event.loginResult);
            }

            // Link-restore events report an account switch, with the event's extra message,
            // instead of a login success.
            if (event != null && event.linkRestore) {
                callback.onAccountSwitched(event.extraMessage, finalUser);
            } else {
                callback.onLoginSuccess(finalUser);
            }
        }
        // The busy flag is cleared even when there is no callback.
        SdkContext.getUserStore().setBusy(false);
    }

    /**
     * Checks the intent's serializable extra first, then the extras bundle. Any exception, such as
     * a failed cast, is logged and yields null, as does a null intent.
     */
    public ResultEvent parseResult(Intent data) {
        if (data == null)
            return null;
        ResultEvent event = null;
        try {
            Bundle bundle = data.getExtras();
            event = (ResultEvent) data.getSerializableExtra(ResultKey.RESULT.name());
            if (bundle != null && event == null) {
                event = (ResultEvent) bundle.getSerializable(ResultKey.RESULT.name());
            }
        } catch (Exception e) {
            Logger2.log(e);
        }
        return event;
    }

    public void handleCloseView(CloseViewEvent event, LoginCallbackAdapter2 callback) {
        User user = null;

        // Only with clearSession and a pending restore is the flag cleared and a User rebuilt from
        // the stored login and device. This needs a valid login and a non-empty device user id,
        // otherwise onDialogFinish gets null.
        if (event.clearSession && SdkContext.getUserStore().hasPendingRestore()) {
            SdkContext.getUserStore().setPendingRestore(false);
            String gameId = SdkContext.getInstance().getGameId();
            LoginInfo info = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
            SecureBundle bundle = new AccountInfoRequest(activity, gameId).getDeviceStore().loadDevice();
            if (info != null && info.isValid() && bundle != null
                    && !TextUtils.isEmpty(bundle.userId)) {
                user = new User(info.uid, info.thirdPartyId, info.nickname, info.type.getOrder(),
                        bundle.userId, info.securityEmail, info.minorStatus, info.isoCode, LoginPlatform.toCodes(info.typeList), info.bindIdList);
            }
        }
        // The activity finishes before the callback runs, as in the other handlers.
        finishActivity(event);
        callback.onDialogFinish(user);

        // A pending URL is handed to onFinish once and then cleared.
        if (!TextUtils.isEmpty(SdkContext.getUserStore().getPendingUrl())) {
            callback.onFinish(SdkContext.getUserStore().getPendingUrl());
            SdkContext.getUserStore().setPendingUrl((String) null);
        }
    }

    public void handleEventResult(EventResultEvent event, LoginCallbackAdapter2 callback) {
        finishActivity(event);
        callback.onFinish(event.result);
    }

    private void handleEventScan(EventScanEvent event, LoginCallbackAdapter2 callback) {
        finishActivity(event);
        callback.onScanFinish(event.scanType, event.scanResult);
    }

    /**
     * Auto-handled events, and ticket, unbind, migrate and anonymous-update binds, finish and
     * report at once. Other events shown in the SDK's activities first display an error dialog and
     * only finish and report when it is dismissed. A null event shows a new ErrorInfo().
     */
    private void finishWithGuard(final FailureEvent errEvent, final int errSource,
            final LoginCallbackAdapter2 callback) {
        if (errEvent != null) {
            if (errEvent.autoHandled) {
                finishActivity(errEvent);
                handleFailure(errEvent, errSource, callback);
                return;
            }
            if (ActionType.BIND_WITH_TICKET == errEvent.bindType
                    || ActionType.BIND_FOR_UNBIND == errEvent.bindType
                            || ActionType.BIND_FOR_MIGRATE == errEvent.bindType
                            || ActionType.PASSPORT_ANONYMOUS_UPDATE == errEvent.bindType) {
                finishActivity(errEvent);
                handleFailure(errEvent, errSource, callback);
                return;
            }
        }

        // Other activities skip the dialog and report at once, and finishActivity leaves them
        // open.
        if (activity instanceof MpayActivityStub || activity instanceof MpayActivity) {
            ConfirmDialog.DialogBuilder.create(activity, errEvent != null ? errEvent.error
                    : new ErrorInfo(), new ConfirmDialog.DialogCancelListener() {

                @Override
                public void onCancel() {
                    finishActivity(errEvent);
                    handleFailure(errEvent, errSource, callback);
                }
            }).show();
        } else {
            finishActivity(errEvent);
            handleFailure(errEvent, errSource, callback);
        }
    }

    /**
     * Closes the activity only when it is one of the SDK's activity classes and still running. The
     * event type's ordinal becomes the result code, so for example a LOGOUT event gives 2.
     */
    protected void finishActivity(ResultEvent event) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        boolean isLogin = event instanceof LoginSuccessEvent;
        if (!isLogin && !(event instanceof LogoutEvent) && !(event instanceof EventScanEvent) && !finishOnCancel) {
            return;
        }

        if (isLogin && !finishOnLogin) {
            return;
        }

        if (!(activity instanceof MpayActivityStub) && !(activity instanceof MpayActivity)) {
            return;
        }

        // A null event finishes the activity without setting a result.
        if (event != null) {
            Intent intent = new Intent();
            intent.putExtra(ResultKey.RESULT.name(), event);
            activity.setResult(event.type.ordinal(), intent);
        }

        Logger2.log("activity finish");

        activity.finish();

    }

    /**
     * Codes 101 and 100 map to 1008 and 1007, other codes below 10000 (negatives included) pass
     * through, and codes from 10000 up go through the table, with unlisted ones becoming 1005. For
     * example, 10016 gives 1009, 500 stays 500 and 20000 gives 1005.
     */
    private int mapErrorCode(int code) {
        if (code == 101) {
            return 1008;
        }

        if (code == 100) {
            return 1007;
        }

        if (code < 10000) {
            return code;
        }

        switch (code) {
            case 10015:
            case 10016:
                return 1009;
            case 10023:
                return 1011;
            case 10024:
                return 1012;
            case 10001:
            case 10002:
            case 10005:
            case 10011:
            case 10012:
                return 1002;
            case 10003:
            case 10010:
                return 1000;
            case 10004:
                return 1001;
            case 10006:
            case 10007:
            case 10008:
            case 10009:
                return 1003;
            default:
                return 1005;
        }
    }

    /**
     * Ordinals serve as activity result codes in finishActivity, so reordering the constants
     * changes the codes callers receive.
     */
    public enum EventType {
        CANCEL, LOGIN_SUCCESS, LOGOUT, CLOSE_VIEW, RESTORE_FAILED, RESTORE_SUCCESS, EVENT_RESULT, EVENT_SCAN
    }

    /**
     * Its name() is the Intent extra key for the serialized event, used by both finishActivity and
     * parseResult.
     */
    public enum ResultKey {
        RESULT
    }

    public interface LogoutListener {
        void onUserLogout();
    }

    /**
     * Serializable because finishActivity stores it as an Intent extra and parseResult reads it
     * back.
     */
    public static abstract class ResultEvent implements Serializable {
        public EventType type;
        public ActionType bindType;
        public String message;

        ResultEvent(EventType type, ActionType bindType) {
            this(type, bindType, null);
        }

        ResultEvent(EventType type, ActionType bindType, String message) {
            this.type = type;
            this.bindType = bindType;
            this.message = message;
        }
    }

    /**
     * Copies fields from LoginInfo2 under different names, such as uid from icon, status from
     * loginType, errorCode from minorStatus and bindState from priority. handleLoginResult reads
     * status and bindState to pick a dialog. A null state becomes UNKNOWN, and loginResult must
     * not be null.
     */
    public static class LoginSuccessEvent extends ResultEvent {
        public final String account;
        public final LoginPlatform loginType;
        public final String uid;
        public final String nickname;
        public final int status;
        public final String token;
        public final int errorCode;
        public final String ticket;
        public final int bindState;
        public final LoginPlatform accountType;
        public final ArrayList tags;
        public LoginInfo2 loginResult;
        public boolean linkRestore = false;
        public String extraMessage = null;
        public String channel;

        public LoginSuccessEvent(ActionType bindType, String account, LoginInfo2 loginResult) {
            super(EventType.LOGIN_SUCCESS, bindType, loginResult.id);
            this.loginResult = loginResult;
            this.account = account;
            this.token = loginResult.url;
            this.loginType = loginResult.previousState;
            this.uid = loginResult.icon;
            this.nickname = loginResult.email;
            this.tags = loginResult.loginTypes;
            this.accountType = loginResult.state != null ? loginResult.state : LoginPlatform.UNKNOWN;
            this.status = loginResult.loginType;
            this.errorCode = loginResult.minorStatus;
            this.ticket = loginResult.style;
            this.bindState = loginResult.priority;
            // Only LINK_RESTORE_ACCOUNT binds set linkRestore, which makes completeLogin call
            // onAccountSwitched.
            this.linkRestore = bindType == ActionType.LINK_RESTORE_ACCOUNT;
            this.extraMessage = loginResult.channelTag;
            this.channel = loginResult.region;
        }
    }

    /**
     * autoHandled is private but set by RestoreFailedEvent through super. When it is true,
     * finishWithGuard skips the error dialog.
     */
    public static abstract class FailureEvent extends ResultEvent {
        public ErrorInfo error;
        private boolean autoHandled;

        FailureEvent(String message, EventType type, ActionType bindType, ErrorInfo error) {
            super(type, bindType, message);

            this.error = error;
            this.autoHandled = false;
        }
    }

    /**
     * The private errorCode is the error source finishWithResult passes for cancels, and it is 102
     * unless given. The one-argument form uses error code 10003 with an empty message.
     */
    public static class CancelEvent extends FailureEvent {
        private int errorCode;

        public CancelEvent(ActionType bindType) {
            this(bindType, new ErrorInfo(10003, ""), 102);
        }

        public CancelEvent(ActionType bindType, ErrorInfo errorInfo) {
            this(null, EventType.CANCEL, bindType, errorInfo, 102);
        }

        public CancelEvent(ActionType bindType, ErrorInfo errorInfo, int errorCode) {
            this(null, EventType.CANCEL, bindType, errorInfo, errorCode);
        }

        public CancelEvent(String message, EventType type, ActionType bindType,
                ErrorInfo errorInfo, int errorCode) {
            super(message, type, bindType, errorInfo);

            this.errorCode = errorCode;
        }
    }

    /**
     * errorCode stays 0 unless the four-argument constructor sets it. finishWithResult uses 102
     * for logouts either way.
     */
    public static class LogoutEvent extends FailureEvent {
        public int errorCode;

        public LogoutEvent(ActionType bindType, ErrorInfo errorInfo) {
            super(null, EventType.LOGOUT, bindType, errorInfo);
        }

        public LogoutEvent(int errorCode, String message, ActionType bindType, ErrorInfo error) {
            super(message, EventType.LOGOUT, bindType, error);
            this.errorCode = errorCode;
        }
    }

    /**
     * Both constructors mark it autoHandled, so restore failures finish without the error dialog
     * and reach onError.
     */
    public static class RestoreFailedEvent extends FailureEvent {
        public RestoreFailedEvent(ActionType bindType, ErrorInfo errorInfo) {
            this(null, EventType.RESTORE_FAILED, bindType, errorInfo);
        }

        RestoreFailedEvent(String message, EventType type, ActionType bindType, ErrorInfo error) {
            super(message, type, bindType, error);

            super.autoHandled = true;
        }
    }

    /**
     * clearSession asks handleCloseView to rebuild a user from a pending restore. The bind type is
     * always null.
     */
    public static class CloseViewEvent extends ResultEvent {
        public boolean clearSession = false;

        public CloseViewEvent() {
            super(EventType.CLOSE_VIEW, null);
        }

        public CloseViewEvent(boolean clear) {
            this();
            this.clearSession = clear;
        }
    }

    /**
     * handleEventResult hands result to onFinish.
     */
    public static class EventResultEvent extends ResultEvent {
        private String result;

        public EventResultEvent(String result, ActionType bindType) {
            super(EventType.EVENT_RESULT, bindType);
            this.result = result;
        }

    }

    /**
     * handleEventScan passes scanType and scanResult to onScanFinish. Scan events finish the
     * activity even when finishOnCancel is false.
     */
    public static class EventScanEvent extends ResultEvent {
        private String scanResult;
        private int scanType;

        public EventScanEvent(int scanType, String code, ActionType bindType) {
            super(EventType.EVENT_SCAN, bindType);
            this.scanResult = code;
            this.scanType = scanType;
        }

    }
}
