/*
 * Runs the SDK login flow. login checks its inputs. If the user store is not initialized,
 * InitLoginTask runs; its LoginCallback stores the session, asks for storage permission when
 * missing, then starts DeviceInitLoginTask. The DataRestoreCallback of that task runs a restore
 * gated on first open, then an optional linked-account query, then the caller's runnable, and
 * finally starts syncAccount. An error in either task shows a ConfirmDialog, and cancelling that
 * dialog reports a mapped code to the FailureCallback. The nested callbacks carry the manager,
 * activity, runnable and callback from step to step.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.oversea.ui.LoadingPageHandler;
import com.netease.mpay.oversea.widget.ConfirmDialog;

public class LoginManager4 {

    public LoginManager4() {
    }

    /**
     * When already initialized, starts BoltrendManager and runs the runnable. Without a runnable
     * it reports failure -1 instead. callback is non-null here because login checks it.
     */
    private void checkAndLogin(final Activity activity, final SdkContext.FailureCallback callback, final Runnable runnable) {
        //如果已经登录
        if (!SdkContext.getUserStore().isInitialized()) {
            startLoginCheck(activity, runnable, callback);
        } else {
            BoltrendManager.getInstance().start();
            if (runnable != null) {
                runnable.run();
            } else {
                callback.onFailure(-1, "Doing Nothing!!!");
            }
        }
    }

    /**
     * callback must not be null. For a null or finishing activity the failure is reported and
     * checkAndLogin does not run.
     */
    public void login(final Activity activity, final SdkContext.FailureCallback callback, final Runnable runnable) throws Exception {
        if (callback == null) {
            throw new Exception("AppCallback is null");
        }
        if (activity == null || activity.isFinishing()) {
            callback.onFailure(-1, "Activity is null or Activity is finishing");
            return;
        }

        checkAndLogin(activity, callback, runnable);
    }

    /**
     * Runs InitLoginTask for the SDK game id; the result comes back through LoginCallback.
     */
    private void startLoginCheck(final Activity activity, final Runnable runnable, final SdkContext.FailureCallback callback) {
        new InitLoginTask(activity,
                SdkContext.getInstance().getGameId(),
                true,
                new LoginCallback(this, activity, runnable, callback)).execute();
    }

    /**
     * Loads the channel for the game id before the device init task starts; the result arrives in
     * DataRestoreCallback.
     */
    private void startDataRestore(Activity activity, final Runnable runnable, final SdkContext.FailureCallback callback) {
        final String gameId = SdkContext.getInstance().getGameId();
        ChannelUtils.loadChannel(activity, SdkContext.getInstance().getGameId());

        new DeviceInitLoginTask(activity, gameId,
                new DataRestoreCallback(this, activity, gameId, runnable, callback)).execute();
    }

    /**
     * Starts HostSpeedTester only when the user store is initialized and the stored login record
     * is missing, has a cursor that differs from the device data, or has expired. For example,
     * with expireTime 1000 and a current time of 1500, the tester starts.
     */
    public void syncAccount(Context context){
        AccountInfoRequest accountInfoRequest = new AccountInfoRequest(context, SdkContext.getInstance().getGameId());
        LoginRecord loginRecord = accountInfoRequest.getLoginRecordStore().load();
        if (SdkContext.getUserStore().isInitialized() && (loginRecord == null || !loginRecord.cursor.equals(SdkContext.getUserStore().getDeviceData().cursor)
                || System.currentTimeMillis() > loginRecord.expireTime)) {
            new HostSpeedTester(context, SdkContext.getInstance().getGameId(), SdkContext.getUserStore().getDeviceData()).start();
        }
    }

    /**
     * bindState.passwordLogin marks that first open has passed. It is saved as true before the
     * recovery check and before the request, so later opens skip this step even if the request
     * fails. The runnable runs on every path: skip, success or error.
     */
    private void restoreDataIfNeeded(Activity activity, String gameId, final Runnable runnable) {
        //首次打开，启动数据恢复
        SettingsStore settings = new AccountInfoRequest(activity, gameId).getSettingsStore();
        AccountBindState bindState = settings.load();

        if (bindState.passwordLogin) {
            Logger2.log("DataRestore: not first open, ignore.");
            runnable.run();
            return;
        }

        bindState.passwordLogin = true;
        settings.save(bindState);

        if (!SdkContext.getUserStore().needDeviceRecovery()) {
            Logger2.log("DataRestore: need_device_recovery false, ignore.");
            runnable.run();
            return;
        }

        new ActivityLoginHandler(activity, gameId,
                new RequestCallback() {
                    public void handleResult(ExtraRecord retActionResultBean) {
                        Logger2.log("DataRestorerestore onSuccess: " + retActionResultBean);
                        runnable.run();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        handleResult((ExtraRecord) result);
                    }

                    @Override
                    public void onError(int errorCode, ErrorInfo info) {
                        Logger2.log("DataRestorerestore onFailure: " + errorCode + " " + (info == null ? null : info.message));
                        runnable.run();
                    }
                })
                .execute();
    }

    /**
     * 10004 maps to 1001, 10023 to 1011 and 10024 to 1012; any other source code maps to 1002.
     */
    private int mapErrorCode(int src) {
        switch (src) {
            case 10004:
                return 1001;
            case 10023:
                return 1011;
            case 10024:
                return 1012;
            default:
                return 1002;
        }
    }

    /**
     * Receives the InitLoginTask result and moves on to storage permission and data restore.
     */
    static class LoginCallback implements RequestCallback {
        final LoginManager4 loginManager;
        final Activity activity;
        final Runnable runnable;
        final SdkContext.FailureCallback callback;

        LoginCallback(LoginManager4 loginManager, final Activity activity, final Runnable runnable, final SdkContext.FailureCallback callback) {
            this.loginManager = loginManager;
            this.activity = activity;
            this.runnable = runnable;
            this.callback = callback;
        }

        static class LoginErrorHandler implements ConfirmDialog.DialogCancelListener {
            final LoginCallback loginCallback;
            final int errorCode;
            final ErrorInfo errorInfo;

            LoginErrorHandler(LoginCallback loginCallback, int errorCode, ErrorInfo errorInfo) {
                this.loginCallback = loginCallback;
                this.errorCode = errorCode;
                this.errorInfo = errorInfo;
            }

            @Override
            public void onCancel() {
                // Failure is reported only when the error dialog is cancelled, using the mapped
                // code and errorInfo's message.
                loginCallback.callback.onFailure(loginCallback.loginManager.mapErrorCode(errorCode), errorInfo.message);
            }
        }

        /**
         * BoltrendManager starts and the host URL is set before the session is stored. The
         * agreement-pending flag is cleared before data restore on both paths: permission already
         * held, or requested first.
         */
        public void handleLogin(ChannelConfig channelConfig) {
            BoltrendManager.getInstance().start();
            SdkContext.getInstance().setHostUrl(channelConfig.hostUrl);

            SdkContext.getUserStore().setSession(channelConfig);
            if (SdkContext.getUserStore().hasStoragePermission(activity)) {
                SdkContext.getSettings().setAgreementPending(false);
                loginManager.startDataRestore(activity, runnable, callback);
                return;
            }
            LoadingPageHandler.requestStorage(activity, new ConfirmAgreementListener(this));
        }

        @Override
        public void onSuccess(Object result) {
            handleLogin((ChannelConfig) result);
        }

        @Override
        public void onError(int errorCode, ErrorInfo errorInfo) {
            // The session is cleared only while the network is available, so an offline failure
            // keeps it. The caller hears nothing until the dialog is cancelled.
            if(SdkUtils.NetworkChecker.isNetworkAvailable(activity)) {
                SdkContext.getInstance().clearSession(activity);
            }
            ConfirmDialog.DialogBuilder.create(activity, errorInfo, new LoginErrorHandler(this, errorCode, errorInfo)).show();
        }

        static class ConfirmAgreementListener implements LoadingPageHandler.PermissionCallback {
            final LoginCallback loginCallback;

            ConfirmAgreementListener(LoginCallback loginCallback) {
                this.loginCallback = loginCallback;
            }

            /**
             * The grant result is ignored: data restore continues whether permission was granted
             * or denied.
             */
            @Override
            public void onPermissionResult(boolean success) {
                SdkContext.getSettings().setAgreementPending(false);

                loginCallback.loginManager.startDataRestore(loginCallback.activity, loginCallback.runnable, loginCallback.callback);
            }
        }
    }

    /**
     * Receives the DeviceInitLoginTask result and drives the first-open restore, the
     * linked-account query and the final runnable.
     */
    static class DataRestoreCallback implements RequestCallback {
        final LoginManager4 loginManager;
        final Activity activity;
        final String appId;
        final Runnable runnable;
        final SdkContext.FailureCallback callback;

        DataRestoreCallback(LoginManager4 loginManager, final Activity activity, String appId, final Runnable runnable, final SdkContext.FailureCallback callback) {
            this.loginManager = loginManager;
            this.activity = activity;
            this.appId = appId;
            this.runnable = runnable;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object result) {
            onRestoreData((NamedBytes) result);
        }

        /**
         * Continues with restoreDataIfNeeded. Its RestoreRunnable leads to finishRestore once that
         * step ends on any path.
         */
        public void onRestoreData(NamedBytes restoreData) {
            loginManager.restoreDataIfNeeded(activity, appId, new RestoreRunnable(this));
        }

        static class RestoreRunnable implements Runnable {
            final DataRestoreCallback dataRestoreCallback;

            RestoreRunnable(DataRestoreCallback dataRestoreCallback) {
                this.dataRestoreCallback = dataRestoreCallback;
            }

            @Override
            public void run() {
                dataRestoreCallback.finishRestore();
            }
        }

        static class RestoreErrorHandler implements ConfirmDialog.DialogCancelListener {
            final DataRestoreCallback dataRestoreCallback;
            final int errorCode;
            final ErrorInfo errorInfo;

            RestoreErrorHandler(DataRestoreCallback dataRestoreCallback, int errorCode, ErrorInfo errorInfo) {
                this.dataRestoreCallback = dataRestoreCallback;
                this.errorCode = errorCode;
                this.errorInfo = errorInfo;
            }

            @Override
            public void onCancel() {
                dataRestoreCallback.callback.onFailure(dataRestoreCallback.loginManager.mapErrorCode(errorCode), errorInfo.message);
            }
        }

        /**
         * When the linked account can be restored, the runnable runs later from RestoreListener;
         * otherwise it runs right away. syncAccount is started straight after either one and does
         * not wait for the query.
         */
        final void finishRestore() {
            if (LinkAccountManager.getInstance().isCanRestore()) {
                LinkAccountManager.getInstance().queryAccount(activity, new RestoreListener(this));
            } else {
                if (runnable != null) {
                    runnable.run();
                }
            }

            loginManager.syncAccount(activity);
        }

        /**
         * Restored, cancel and failed outcomes each run the caller's runnable, so login finishes
         * whatever the query result.
         */
        static class RestoreListener implements LinkLoginCallback {
            final DataRestoreCallback dataRestoreCallback;

            RestoreListener(DataRestoreCallback dataRestoreCallback) {
                this.dataRestoreCallback = dataRestoreCallback;
            }

            public void onRestored(LinkAccount accountInfo) {
                if (dataRestoreCallback.runnable != null) {
                    dataRestoreCallback.runnable.run();
                }
            }

            @Override
            public void onCancel() {
                if (dataRestoreCallback.runnable != null) {
                    dataRestoreCallback.runnable.run();
                }
            }

            @Override
            public void onFailed(int type, String msg) {
                if (dataRestoreCallback.runnable != null) {
                    dataRestoreCallback.runnable.run();
                }
            }

            @Override
            public void onSuccess(Object accountInfo) {
                this.onRestored((LinkAccount) accountInfo);
            }
        }

        @Override
        public void onError(int errorCode, ErrorInfo errorInfo) {
            // As with login errors, failure reaches the callback only through the dialog's cancel
            // handler.
            ConfirmDialog.DialogBuilder.create(activity, errorInfo, new RestoreErrorHandler(this, errorCode, errorInfo)).show();
        }
    }
}
