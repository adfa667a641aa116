// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served). There is no HMS Core here: the sign-in screen's intent is action
// com.huawei.hms.account.SIGN_IN (extras auth_code and id_token: whether a code or an ID token is asked for), and whoever answers it
// as that screen would returns extra union_id; no union id means the user cancelled. The authorization code and the ID token
// name that user. The last account signed in is kept in the app's storage, so a silent sign-in answers with it (a fresh code or token
// each time, as asked) and fails with status 2002 (sign-in required) before the first one.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.Collections;

import standin.IdToken;

public class AccountAuthManager {
    /** The app that last asked for the service: the account signed in is kept in its storage. */
    private static Context app;

    public static AccountAuthService getService(final Activity activity, final AccountAuthParams params) {
        app = activity.getApplicationContext();
        return new AccountAuthService() {
            @Override
            public Task<AuthAccount> silentSignIn() {
                String signedIn = activity.getSharedPreferences("hms_account", Context.MODE_PRIVATE).getString("union_id", null);
                if (signedIn == null) {
                    return new Task<>(null, new ApiException(2002, "sign in required"), false);
                }
                return new Task<>(account(signedIn, params.wantsAuthorizationCode(), params.wantsIdToken()), null, false);
            }

            @Override
            public Intent getSignInIntent() {
                return new Intent("com.huawei.hms.account.SIGN_IN").putExtra("auth_code", params.wantsAuthorizationCode())
                        .putExtra("id_token", params.wantsIdToken());
            }
        };
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String unionId = data == null ? null : data.getStringExtra("union_id");
        if (unionId == null) {
            return new Task<>(null, new ApiException(2012, "sign in cancelled"), true);
        }
        if (app != null) {
            app.getSharedPreferences("hms_account", Context.MODE_PRIVATE).edit().putString("union_id", unionId).apply();
        }
        // Both the code and the ID token are always filled here, whatever the sign-in asked for;
        // Account Kit returns only those the params requested.
        return new Task<>(account(unionId, true, true), null, false);
    }

    private static AuthAccount account(String unionId, boolean withCode, boolean withIdToken) {
        return new AuthAccount(unionId, withCode ? IdToken.of(unionId) : null, withIdToken ? IdToken.of(unionId) : null,
                Collections.singleton(new Scope("https://www.huawei.com/auth/account/base.profile")));
    }
}
