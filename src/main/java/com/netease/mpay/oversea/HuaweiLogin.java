/*
 * Signs in to a Huawei account to get an ID token: login first tries silentSignIn, and a failure
 * with an ApiException opens the sign-in screen, whose result comes back through onActivityResult
 * under request code 1001. Both paths end in handleAccount, which reports the union id and ID
 * token to resultCallback, or fails when the token is missing. buildLoginItems then turns the
 * token into the id_token login item.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Direct Huawei account sign-in (HuaweiLoginChannel when the config's Huawei api_type is "code"):
 * it asks for an ID token, silently where the account is signed in, else on the sign-in screen,
 * and passes the token on as id_token.
 */
public class HuaweiLogin extends BaseThirdPartyLogin {
    private static final int SIGN_IN_REQUEST_CODE = 1001;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.HUAWEI;
    }

    @Override
    public void login(final Activity activity, final boolean silence) {
        AccountAuthParams params = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
        final AccountAuthService service = AccountAuthManager.getService(activity, params);
        Task<AuthAccount> task = service.silentSignIn();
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
                    // The sign-in screen is started on the given activity, so that activity must
                    // forward its results to onActivityResult for the login to finish.
                    activity.startActivityForResult(service.getSignInIntent(), SIGN_IN_REQUEST_CODE);
                } else {
                    resultCallback.onFailed(e instanceof ApiException ? ((ApiException) e).getStatusCode() : -2, e == null ? "" : e.getMessage());
                }
            }
        });
    }

    private void handleAccount(AuthAccount account) {
        if (account == null || TextUtils.isEmpty(account.getIdToken())) {
            resultCallback.onFailed(-3, "Token is null");
        } else {
            // The third argument is always a new, empty set.
            resultCallback.onSuccess(account.getUnionId(), account.getIdToken(), new HashSet<String>());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under other request codes belong to other callers and are ignored.
        if (requestCode != SIGN_IN_REQUEST_CODE) {
            return;
        }
        Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
        // The sign-in screen's account goes through the same check as a silent one, so a result
        // with no ID token still fails with -3.
        if (task.isSuccessful()) {
            handleAccount(task.getResult());
        } else if (task.isCanceled()) {
            resultCallback.onCancel();
        } else {
            // Any other outcome reports the task exception's status code and message.
            ApiException error = (ApiException) task.getException();
            resultCallback.onFailed(error.getStatusCode(), error.getStatusMessage());
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String idToken) {
        ArrayList<NameValue> ret = new ArrayList<>();
        // A null token gives an empty list, so no id_token item is sent.
        if (idToken != null) {
            ret.add(new NameValuePair("id_token", idToken));
        }
        return ret;
    }
}
