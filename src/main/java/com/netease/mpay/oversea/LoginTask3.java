/*
 * Runs one login request off the UI thread and turns its outcome into a callback on the UI thread.
 * A subclass supplies doRequest, and execute picks either an async task or a plain background
 * runnable. doLogin refreshes profile parameters on a reused RequestContext and calls doRequest;
 * on failure it maps server error codes to local logout or reset actions before wrapping the
 * result in a WebPage. deliverResult then reports success or error, or, for a password-reset
 * error, opens a separate flow whose result re-runs this same task.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.ui.TransmissionData;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LoginTask3 {

    /**
     * Per-instance table from error code to string resource id, built once by initErrorMessages.
     */
    private HashMap mId2MessageMap;

    protected Activity activity;
    protected String appId;
    protected RequestCallback callback;
    protected ProgressController progressCallback;
    /**
     * Created lazily by the first doLogin and reused by later runs of this task, including re-runs
     * after a password-reset retry.
     */
    private LoginTask3.RequestContext requestContext;
    private String mAccountUserName;
    /**
     * Hold the exact pairs last added to the request context so the next run can remove them
     * before adding fresh ones.
     */
    private NameValuePair mIsoCodeParam;
    private NameValuePair mBirthdayParam;
    protected boolean useExecutor;
    protected boolean allowLogoutReset;
    protected boolean allowBindReset;
    protected boolean retryOnError;

    /**
     * username is compared against the stored current login's uid during user logout handling;
     * null or empty turns that handling off.
     */
    protected LoginTask3(Activity activity, String appId, String username, RequestCallback callback) {
        this.activity = activity;
        this.appId = appId;
        this.callback = callback;
        progressCallback = null;
        useExecutor = false;
        mAccountUserName = username;
        retryOnError = true;
        initErrorMessages();
    }

    /**
     * Default path: the request runs in doInBackground and the result is handled in onPostExecute.
     */
    private class LoginAsyncTask extends BackgroundExecutor {
        @Override
        protected Object doInBackground(Object[] params) {
            return loginInBackground((Void[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Progress is dismissed and onFinished runs once the request has completed.
            dismissProgress();
            onLoginDone((WebPage) result);
            onFinished();
        }

        protected WebPage loginInBackground(Void... params) {
            return doLogin();
        }

        /**
         * Calls the base post-execute with the page, then delivers only while the activity is
         * still alive, so a finishing activity gets no callback.
         */
        protected void onLoginDone(WebPage dlgResult) {
            super.onPostExecute(dlgResult);
            if (activity != null && !activity.isFinishing()) {
                hideLoading();
                deliverResult(dlgResult, callback);
            }
        }
    }

    /**
     * Used after runInBackground: the result is posted to the UI thread for hideLoading and
     * delivery; unlike LoginAsyncTask, this path calls neither dismissProgress nor onFinished and
     * checks only that activity is non-null.
     */
    private class BackgroundLoginRunnable implements Runnable {
        @Override
        public void run() {
            final WebPage result = doLogin();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        deliverResult(result, callback);
                    }
                });
            }
        }
    }

    protected LoginTask3 setProgressCallback(ProgressController cb) {
        this.progressCallback = cb;
        return this;
    }

    /**
     * Each call starts a new run; a password-reset retry executes this same instance again,
     * reusing its request context.
     */
    public void execute() {
        if (useExecutor) {
            BackgroundExecutor.execute(new BackgroundLoginRunnable());
        } else {
            new LoginAsyncTask().execute(new Void[0]);
        }
    }

    /**
     * synchronized keeps two runs of the same instance from editing the shared request context's
     * params at once.
     */
    protected synchronized WebPage doLogin() {
        addUserProfileParams();
        try {
            Object data = doRequest(requestContext);
            return new WebPage().withData(data);
        } catch (ActionException e) {
            // fillErrorMessage only fills in a missing message and returns the same object, so the
            // WebPage below carries that message.
            ErrorInfo errorInfo = fillErrorMessage(e.getResult());
            boolean isServerError = e instanceof ServerErrorException;
            // Only a ServerErrorException can trigger the logout handling; other codes fall through
            // to the account-not-exist check.
            int logoutType = isServerError && ServerErrorException.isUserLogout(e.code) ? 1 : 0;
            int deviceLogoutType = isServerError && ServerErrorException.isDeviceLogout(e.code) ? 1 : 0;

            // Each reset flag only takes effect with its matching code: logout reset with a device
            // logout code, bind reset with a user logout code.
            boolean canLogoutReset = allowLogoutReset && deviceLogoutType!=0;
            boolean canBindReset = allowBindReset && logoutType!=0;

            // Branches are exclusive and checked in order. E.g. a device-logout code with
            // allowLogoutReset set changes the code to 10001 and keeps the device; the same code
            // without it clears the device and logs out. A user-logout code with non-empty error
            // items picks GUEST_HAS_BOUND, which takes no local action.
            if(logoutType!=0 && errorInfo.items!=null && errorInfo.items.size()>0) {
                handleLogoutReason(requestContext, LogoutReason.GUEST_HAS_BOUND);
            }else if(canBindReset || canLogoutReset) {
                errorInfo.code = 10001;
            }else if(logoutType!=0) {
                handleLogoutReason(requestContext, LogoutReason.LOGOUT_USER);
            }else if(deviceLogoutType!=0) {
                handleLogoutReason(requestContext, LogoutReason.LOGOUT_DEVICE);
            }else if(ServerErrorException.isAccountNotExist(e.code)){
                LoginInfo lastLogin = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
                if (lastLogin != null) {
                    lastLogin.needRefresh = false;
                    AccountInfoRequest storage = new AccountInfoRequest(activity, appId);
                    storage.getLoginStore().save(lastLogin);
                }
            }

            // Clears the session only when the error is a network error yet the device reports a
            // network as available.
            if (errorInfo.isNetworkError() && SdkUtils.NetworkChecker.isNetworkAvailable(activity)) {
                SdkContext.getInstance().clearSession(activity);
            }
            // Subclass hook; in both execute paths it runs on the background thread, before the
            // error page is returned.
            onLoginResult(errorInfo, requestContext);
            return new WebPage().withError(e.code, errorInfo);
        }
    }

    private void addUserProfileParams() {
        // Creating the context on first use ties it to the activity and appId given at
        // construction.
        if (requestContext == null) {
            requestContext = new LoginTask3.RequestContext(activity, appId);
        }
        // Each call replaces the pairs it added before on the same reused request context.
        String code = SdkContext.getUserStore().getProfile().isoCode;
        String date = SdkContext.getUserStore().getProfile().birthday;
        if (mIsoCodeParam != null) {
            requestContext.extraParams.remove(mIsoCodeParam);
            mIsoCodeParam = null;
        }
        if (mBirthdayParam != null) {
            requestContext.extraParams.remove(mBirthdayParam);
            mBirthdayParam = null;
        }
        // Empty or null profile values add nothing, so a cleared value disappears from the next
        // request; e.g. iso "US" on one run and empty on the next removes the old pair and adds
        // none.
        if (!TextUtils.isEmpty(code)) {
            mIsoCodeParam = new NameValuePair("iso_code", code);
            requestContext.extraParams.add(mIsoCodeParam);
        }
        if (!TextUtils.isEmpty(date)) {
            mBirthdayParam = new NameValuePair("birthday", date);
            requestContext.extraParams.add(mBirthdayParam);
        }
    }

    /**
     * The flags are read by doLogin, so they must be set before execute to affect a run.
     */
    protected void enableLogoutReset(){
        allowLogoutReset = true;
    }

    protected void enableGuestRebind(){
        allowBindReset = true;
    }

    /**
     * Returns this for chaining, e.g. task.runInBackground().execute().
     */
    public LoginTask3 runInBackground() {
        this.useExecutor = true;
        return this;
    }

    public static class RequestContext {
        /**
         * Read by deliverResult to mark the password-reset flow as retryable; a missing context
         * also counts as retryable.
         */
        public boolean allowRetry = true;
        protected Activity activity;
        protected String appId;
        public ArrayList extraParams;
        public AccountInfoRequest deviceStore;
        /**
         * Per-context device record, reused until it lacks a userId or an enc key.
         */
        private SecureBundle cachedDevice;

        protected RequestContext(Activity activity, String appId) {
            this.activity = activity;
            this.appId = appId;
            extraParams = new ArrayList();
            deviceStore = new AccountInfoRequest(activity, appId);
        }

        public SecureBundle fetchDevice() throws ActionException {
            // The lock is on the class, so fetches from all contexts are serialized while each
            // context keeps its own cache.
            synchronized (RequestContext.class) {
                if (cachedDevice == null || TextUtils.isEmpty(cachedDevice.userId) || !cachedDevice.hasEncKey()) {
                    SecureBundle bundle = deviceStore.getDeviceStore().loadDevice();
                    if (bundle == null) {
                        bundle = new SecureBundle();
                    }
                    Logger2.log("fetchDevice--> local devid:" + bundle.userId + ",isFirstOpen:" + SdkContext.getSettings().isFirstOpen());
                    // Network calls are made unless this is the first open and the device is not
                    // yet registered; otherwise the local record, possibly empty, is cached as is
                    // and reloaded on the next call.
                    boolean needRequest = (!SdkContext.getSettings().isFirstOpen() || SdkContext.getUserStore().isDeviceRegistered());
                    if (TextUtils.isEmpty(bundle.userId) && needRequest) {
                        // A failure here propagates as ActionException and nothing is cached, so
                        // the next call tries again.
                        RequestExecutor device = new RequestExecutor(activity, appId, this);
                        NamedBytes result = (NamedBytes) device.execute(new DeviceInitRequest());
                        Logger2.log("fetchDevice--> network devid:" + bundle.userId);
                        bundle.userId = result.name;
                        bundle.encKey = result.data;
                        deviceStore.getDeviceStore().saveDevice(bundle);
                    } else if (!bundle.hasEncKey() && needRequest) {
                        // A failed key fetch is logged and swallowed; the bundle is cached without
                        // a key, so the next call reloads and retries.
                        try {
                            RequestExecutor device = new RequestExecutor(activity, appId, this);
                            NamedBytes result = (NamedBytes) device.execute(new DeviceInfoRequest(bundle.userId));
                            Logger2.log("fetchDevice--> network enckey");
                            bundle.encKey = result.data;
                            deviceStore.getDeviceStore().saveDevice(bundle);
                        } catch (ActionException e) {
                            Logger2.log(e);
                        }
                    }
                    cachedDevice = bundle;
                }
            }
            Logger2.log("fetchDevice--> devid:" + cachedDevice.userId);
            return cachedDevice;
        }
    }

    protected void dismissProgress() {
        if (progressCallback != null && !activity.isFinishing()) {
            progressCallback.dismissSafely();
        }
    }

    protected abstract Object doRequest(RequestContext context) throws ActionException;

    protected void hideLoading() {
        // The shared progress dialog is dismissed only for tasks given a progress callback.
        if(progressCallback != null) {
            ProgressDialogManager.getInstance().dismiss();
        }
    }

    /**
     * A null callback drops the result entirely.
     */
    protected void deliverResult(WebPage loginResult, RequestCallback cb) {
        if (cb == null) {
            return;
        }
        if(loginResult.success) {
            cb.onSuccess(loginResult.data);
        }else {
            ErrorInfo errorInfo = loginResult.errorInfo;
            // A password-reset error with retryOnError set opens a separate page instead of
            // reporting. Its success stores the returned birthday and iso code in the profile and
            // runs this task again, which sends them through addUserProfileParams.
            boolean needRetry = errorInfo != null && errorInfo.isPasswordReset() && retryOnError;
            if (needRetry) {
                TransmissionData.LoginData data = new TransmissionData.LoginData(ActionType.LOGIN_REGISTER_LVU, new LoginCallbackAdapter() {
                    @Override
                    public void onResult(String birthday, String isoCode, MinorStatusInfo statusInfo) {
                        super.onResult(birthday, isoCode, statusInfo);
                        SdkContext.getUserStore().getProfile().isoCode = isoCode;
                        SdkContext.getUserStore().getProfile().birthday = birthday;
                        LoginTask3.this.execute();
                    }

                    @Override
                    public void onFailure(int returnCode, String extra, int categoryId) {
                        // Reports the original login error code together with the code and text
                        // returned by that flow.
                        cb.onError(loginResult.errorCode, new ErrorInfo(returnCode, extra));
                    }
                });
                ActivityNavigator.startServiceNavigate(activity, Nav.fromCode(300), data.setRetryable(requestContext == null || requestContext.allowRetry));
                // The hook gets the password-reset error's code after the page is started.
                onStatus(errorInfo.getCode());
            } else {
                // A subclass returning true from handleErrorCode takes over, and onError is not
                // called.
                if(!handleErrorCode(loginResult.errorCode, loginResult.errorInfo, cb)) {
                    cb.onError(loginResult.errorCode, loginResult.errorInfo);
                }
            }
        }
    }

    protected void onFinished(){}

    protected void onLoginResult(ErrorInfo errorInfo, LoginTask3.RequestContext context){}

    protected boolean handleErrorCode(int errorCode, ErrorInfo errorInfo, RequestCallback cb){
        return false;
    }

    protected void onStatus(int code){}

    private void handleLogoutReason(RequestContext requestContext, LogoutReason logoutReason) {
        // GUEST_HAS_BOUND has no local action.
        switch (logoutReason) {
            case GUEST_HAS_BOUND:
                break;
            case LOGOUT_DEVICE:
                logoutDevice(requestContext);
                break;
            case LOGOUT_USER:
                logoutIfCurrentUser(requestContext);
                break;
            case LOGOUT_ACCOUNT_NOT_EXIST:
                clearMatchingAccount(requestContext);
                break;
        }
    }

    private void clearMatchingAccount(RequestContext context) {
        if (TextUtils.isEmpty(mAccountUserName)) {
            return;
        }
        // When the current login belongs to this username, it is saved back unchanged.
        LoginInfo logininfo = context.deviceStore.getLoginStore().getCurrentLogin();
        if (logininfo != null) {
            if (TextUtils.equals(logininfo.uid, mAccountUserName)) {
                context.deviceStore.getLoginStore().save(logininfo);
            }
        }
    }

    /**
     * Logs out only when the stored current login's uid equals the username given at construction.
     */
    private void logoutIfCurrentUser(RequestContext context) {
        if (TextUtils.isEmpty(mAccountUserName)) {
            return;
        }
        LoginInfo logininfo = context.deviceStore.getLoginStore().getCurrentLogin();
        if (logininfo != null) {
            if (TextUtils.equals(logininfo.uid, mAccountUserName)) {
                Logger2.log("reset: logout:LOGOUT_USER");
                context.deviceStore.getLoginStore().logout();
            }
        }
    }

    /**
     * Clears both the device record and the current login, whatever the username.
     */
    private void logoutDevice(RequestContext context) {
        Logger2.log("reset: logout:device");
        context.deviceStore.getDeviceStore().clearDevice();
        context.deviceStore.getLoginStore().logout();
    }

    private enum LogoutReason {
        LOGOUT_USER,
        LOGOUT_ACCOUNT_NOT_EXIST,
        LOGOUT_DEVICE,
        GUEST_HAS_BOUND,
    }

    protected void initErrorMessages() {
        // Locks on RequestExecutor.class although the map is per instance; the null check makes a
        // second call on the same task a no-op.
        synchronized (RequestExecutor.class) {
            if (mId2MessageMap != null) {
                return;
            }
            mId2MessageMap = new HashMap();
            // Codes 1 to 5, 7 and 9 share the generic network message; 6 and 8 get certificate
            // messages.
            mId2MessageMap.put(4, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            mId2MessageMap.put(5, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            mId2MessageMap.put(2, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            mId2MessageMap.put(3, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            mId2MessageMap.put(1, R.string.netease_mpay_oversea__login_fetch_config_network_error);

            mId2MessageMap.put(6, R.string.netease_mpay_oversea__login_network_err_no_perr_certificate);
            mId2MessageMap.put(8, R.string.netease_mpay_oversea__login_network_err_no_perr_certificate_date_error);
            mId2MessageMap.put(7, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            mId2MessageMap.put(9, R.string.netease_mpay_oversea__login_fetch_config_network_error);
        }
    }


    /**
     * Unknown ids fall back to the generic network message, e.g. 6 gives a certificate string
     * while 42 gives the generic one.
     */
    protected Integer getErrorMessageRes(int id) {
        Integer messageRes = (Integer) mId2MessageMap.get(id);
        if (messageRes == null) {
            messageRes = R.string.netease_mpay_oversea__login_fetch_config_network_error;
        }
        return messageRes;
    }

    protected String getErrorMessage(int id) {
        return PluginHelper.getString(activity, getErrorMessageRes(id));
    }

    /**
     * Keeps a message the error already carries; a null argument is returned as null.
     */
    protected ErrorInfo fillErrorMessage(ErrorInfo errorInfo) {
        if (errorInfo != null && TextUtils.isEmpty(errorInfo.message)) {
            errorInfo.message = getErrorMessage(errorInfo.getCode());
        }
        return errorInfo;
    }
}
