/*
 * Huawei account login channel built on the HMS account kit: it requests an authorization code,
 * tries silent sign-in first, and reports each outcome to the inherited resultCallback. login
 * falls back to the interactive sign-in activity when silent sign-in fails with an ApiException.
 * The answer to that activity is handled in onActivityResult under SIGN_IN_REQUEST_CODE.
 * silentLogin never opens any UI and reports every failure. Successful accounts go through
 * handleAccount, and buildLoginItems later turns the code into the "code" request parameter.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.entity.auth.Scope;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class HuaweiLoginChannel extends BaseThirdPartyLogin{

    private static final String LOG_TAG = "HUAWEI_LOGIN";
    /**
     * Request code that onActivityResult matches to recognise the interactive sign-in result.
     */
    private static final int SIGN_IN_REQUEST_CODE = 1000;

    private Activity activity;
    private AccountAuthParams authParams;
    private AccountAuthService accountService;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.HUAWEI;
    }

    @Override
    public BaseThirdPartyLogin initialize(Activity activity, ActionType action) {
        this.action = action;
        this.activity = activity;
        return this;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        // The parameters request an authorization code, which handleAccount requires. The service
        // is kept in a field so the failure listener can build the sign-in intent from it.
        authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAuthorizationCode()
                .createParams();
        this.accountService = AccountAuthManager.getService(activity, authParams);
        Task<AuthAccount> task = this.accountService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount account) {
                handleAccount(account);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    // silent sign-in unavailable, fall back to the interactive sign-in page
                    Intent signInIntent = accountService.getSignInIntent();
                    // Started on the activity passed to login; the result is handled when
                    // onActivityResult is called with this request code.
                    activity.startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE);
                } else {
                    // Operation failed.
                    handleError(e);
                }
            }
        });
    }

    @Override
    public void silentLogin(Activity activity) {
        this.authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAuthorizationCode()
                .createParams();
        this.accountService = AccountAuthManager.getService(activity, authParams);
        Task<AuthAccount> task = this.accountService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount account) {
                handleAccount(account);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Unlike login, a failed silent attempt is reported straight away with no
                // interactive fallback.
                handleError(e);
            }
        });
    }

    /**
     * An ApiException passes on its own status code and message. Any other exception, including
     * null, becomes code -2 with its message, or an empty string when e is null.
     */
    private void handleError(Exception e) {
        if (e instanceof ApiException) {
            int statusCode = ((ApiException) e).getStatusCode();
            String message = ((ApiException) e).getMessage();
            Logger2.log(String.format(Locale.ROOT, "HUAWEI Login failed: %d, message:%s", statusCode, message));
            resultCallback.onFailed(statusCode, message);
        } else {
            String msg = "";
            if (e != null) {
                msg = e.getMessage();
            }
            resultCallback.onFailed(-2, msg);
        }
    }

    /**
     * A null account or an empty authorization code both fail with -3 "Token is null". Otherwise
     * the union ID is sent as the uid together with the code and the granted scope URIs, collected
     * in a HashSet so duplicates collapse.
     */
    private void handleAccount(AuthAccount authAccount) {
        if (authAccount != null) {
            Log.i(LOG_TAG, "authorization code received");

            String authorizationCode = authAccount.getAuthorizationCode();
            String openId = authAccount.getUnionId();
            if (TextUtils.isEmpty(authorizationCode)) {
                resultCallback.onFailed(-3, "Token is null");
            } else {
                Set<String> scope = new HashSet<>();
                Set<Scope> scopes = authAccount.getAuthorizedScopes();
                for(Scope s: scopes) {
                    scope.add(s.getScopeUri());
                }
                Logger2.log(String.format("HUAWEI Login Success: \ncode:%s, \nuid:%s",
                        authorizationCode, openId));
                resultCallback.onSuccess(openId, authorizationCode, scope);
            }
        }
        else {
            resultCallback.onFailed(-3, "Token is null");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request is handled here; other request codes reach only the superclass.
        if (requestCode == SIGN_IN_REQUEST_CODE) {
            Log.i(LOG_TAG, "onActivitResult of sigInInIntent, request code: " + SIGN_IN_REQUEST_CODE);
            Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
            if (authAccountTask.isSuccessful()) {
                AuthAccount authAccount = authAccountTask.getResult();
                handleAccount(authAccount);
                Log.i(LOG_TAG, "onActivitResult of sigInInIntent, request code: " + SIGN_IN_REQUEST_CODE);
            } else if(authAccountTask.isCanceled()) {
                if (authAccountTask.getException() instanceof ApiException) {
                    Log.e(LOG_TAG, "sign in failed : " + ((ApiException) authAccountTask.getException()).getStatusCode());

                    int statusCode = ((ApiException) authAccountTask.getException()).getStatusCode();
                    Logger2.log(String.format(Locale.ROOT, "HUAWEI Login failed: %d", statusCode));
                }
                resultCallback.onCancel();
            } else {
                // Any other outcome reports the status code and status message of the task's
                // ApiException.
                int statusCode = ((ApiException) authAccountTask.getException()).getStatusCode();
                String message = ((ApiException) authAccountTask.getException()).getStatusMessage();
                Logger2.log(String.format(Locale.ROOT, "HUAWEI Login failed: %d, message:%s", statusCode, message));
                resultCallback.onFailed(statusCode, message);
            }
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String code) {
        ArrayList<NameValue> ret = new ArrayList<>();
        if(code != null) {
            ret.add(new NameValuePair("code", code));
        }
        return ret;
    }
}
