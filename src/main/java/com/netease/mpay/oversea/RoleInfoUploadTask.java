/*
 * Uploads a role's info for a logged-in account as a UserRolesRequest and reports the outcome to a
 * RoleInfoCallback. The constructor turns retryOnError off and enables background running, guest
 * rebind and logout reset on the LoginTask3 base. doRequest checks the inputs and sends the
 * request. deliverResult wraps delivery so the listener gets the result together with a
 * user-facing message.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

public class RoleInfoUploadTask extends LoginTask3 {

    private String roleInfo;
    private RoleInfoUploadTask.RoleInfoCallback listener;
    private LoginInfo account;
    private String resultMessage;
    private String roleId;

    public RoleInfoUploadTask(Activity activity, String appId, LoginInfo account, String roleId, String roleInfo, RoleInfoUploadTask.RoleInfoCallback listener) {
        // A null account passes a null uid here. doRequest then reads account.uid inside its try
        // block, so that case ends as a generic ErrorInfo failure.
        super(activity, appId, account != null ? account.uid : null, null);
        this.retryOnError = false;
        this.roleInfo = roleInfo;
        this.listener = listener;
        this.account = account;
        this.roleId = roleId;
        // resultMessage starts as the warning string and changes to the uploaded string only after
        // the request returns, so onFailure reports the warning.
        this.resultMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__warnning);
        super.runInBackground();
        super.enableGuestRebind();
        super.enableLogoutReset();
    }

    @Override
    protected MapResult doRequest(LoginTask3.RequestContext rc) throws ActionException {
        // roleInfo may be empty but not null, while roleId must be non-empty; each check fails
        // with its own localized message.
        if (roleInfo == null) {
            throw new ActionException(new ErrorInfo(PluginHelper.getString(activity, R.string.netease_mpay_oversea__role_info_empty)));
        }

        if (TextUtils.isEmpty(roleId)) {
            throw new ActionException(new ErrorInfo(PluginHelper.getString(activity, R.string.netease_mpay_oversea__role_id_empty)));
        }

        try {
            MapResult result = (MapResult) new RequestExecutor(activity, appId, rc).execute(
                    new UserRolesRequest(rc.fetchDevice().userId, this.account.uid, this.account.token, this.roleId, roleInfo));
            this.resultMessage = PluginHelper.getString(activity, R.string.netease_mpay_oversea__role_uploaded);
            return result;
        } catch (ActionException e) {
            // An ActionException is rewrapped with its own result, and any other exception becomes
            // an ActionException with a default ErrorInfo.
            throw new ActionException(e.getResult());
        } catch (Exception e) {
            throw new ActionException(new ErrorInfo());
        }
    }


    @Override
    protected void deliverResult(WebPage webPage, RequestCallback callback) {
        // The base class gets this wrapper instead of the given callback. Both branches forward
        // only to listener and do nothing when it is null.
        super.deliverResult(webPage, new RequestCallback() {
            public void onSuccess2(MapResult mapResult) {
                if (listener != null) {
                    listener.onSuccess(mapResult, resultMessage);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onSuccess2((MapResult) result);
            }

            @Override
            public void onError(int errorCode, ErrorInfo errorInfo) {
                if (listener != null) {
                    listener.onFailure(errorCode, errorInfo.message, resultMessage);
                }
            }
        });
    }

    public interface RoleInfoCallback {
        void onSuccess(MapResult mapResult, String resultMessage);

        void onFailure(int errorCode, String errorMessage, String resultMessage);
    }
}
