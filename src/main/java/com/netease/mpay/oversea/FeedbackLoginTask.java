/*
 * Sends player feedback content to the server through a BindEmailRequest in two ways. The first is
 * a task run by the LoginTask3 machinery through doRequest. The second is the static
 * submitFeedback, which calls RequestExecutor directly. The task form takes the device user id
 * from the request context and shows the shared progress dialog. The static form validates its
 * arguments and checks that the stored device and current login match the given user id. It then
 * turns every outcome into an MpayFeedbackResult code instead of throwing.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

public class FeedbackLoginTask extends LoginTask3 {
    /**
     * gameId, roleId and content are read only by doRequest, which passes them with the device
     * user id to BindEmailRequest.
     */
    String gameId;
    String roleId;
    String content;

    public FeedbackLoginTask(Activity activity, String appId, String gameId, String roleId, String content, RequestCallback callback) {
        // The base gets no server token, and a dialog from the shared progress manager is attached
        // as the progress callback.
        super(activity, appId, null, callback);
        setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        this.gameId = gameId;
        this.roleId = roleId;
        this.content = content;
    }

    @Override
    protected Void doRequest(RequestContext requestContext) throws ActionException {
        try {
            new RequestExecutor(activity, appId, requestContext).execute(
                    new BindEmailRequest(requestContext.fetchDevice().userId, gameId, roleId, content));
            return null;
        } catch(ActionException e) {
            // Rewrapping keeps only the ErrorInfo, so callers see a plain ActionException whatever
            // subclass was thrown.
            throw new ActionException(e.getResult());
        }
    }

    public static MpayFeedbackResult submitFeedback(final Activity activity, final String appId, String userId, final String content) {
        // Checks run in order: a missing or finishing activity or empty content gives
        // ERR_INVALID_PARAMS before any login check is made.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(content)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_INVALID_PARAMS, "");
        } else {
            if (TextUtils.isEmpty(userId)) {
                return new MpayFeedbackResult(MpayFeedbackResult.ERR_REQUIRE_LOGIN, "");
            } else {

                AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, appId);
                LoginInfo loginInfo = accountInfoRequest.getLoginStore().getCurrentLogin();
                SecureBundle bundle = accountInfoRequest.getDeviceStore().loadDevice();
                // Login is required unless the device record has a user id and the current login
                // is valid and belongs to userId; e.g. userId "u1" against a stored uid "u2" gives
                // ERR_REQUIRE_LOGIN.
                if (bundle == null || TextUtils.isEmpty(bundle.userId)
                        || loginInfo == null || !loginInfo.isValid() || !TextUtils.equals(userId, loginInfo.uid)) {
                    return new MpayFeedbackResult(MpayFeedbackResult.ERR_REQUIRE_LOGIN, "");
                }

                try {
                    new RequestExecutor(activity, appId, null).execute(
                            new BindEmailRequest(bundle.userId, loginInfo.uid, loginInfo.token, content));

                    return new MpayFeedbackResult(MpayFeedbackResult.SUCCESS, "");
                } catch(ActionException e) {
                    // Errors map in priority order: network errors give ERR_NETWORK, server codes
                    // for an expired or invalid login give ERR_LOGIN_FAILED, and anything else
                    // gives ERR_SERVER_ERROR with the server message when there is one.
                    ErrorInfo errInfo = e.getResult();
                    if (errInfo != null && errInfo.isNetworkError()) {
                        return new MpayFeedbackResult(MpayFeedbackResult.ERR_NETWORK, "");
                    } else if (e instanceof ServerErrorException && (ServerErrorException.isLoginExpired(e.code) || ServerErrorException.isLoginInvalid(e.code))) {
                        return new MpayFeedbackResult(MpayFeedbackResult.ERR_LOGIN_FAILED, "");
                    } else {
                        return new MpayFeedbackResult(MpayFeedbackResult.ERR_SERVER_ERROR, errInfo != null ? errInfo.message : "");
                    }
                }
            }
        }
    }
}
