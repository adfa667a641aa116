/*
 * Third-party login for DMM. prepareLogin logs out of the DMM SDK first, and login starts
 * DMMLoginActivity. onActivityResult turns that activity's result into a call on the inherited
 * resultCallback. An OK result with a non-empty token succeeds with that token and a null uid. An
 * OK result without a token fails with -3. A cancelled result fails with -2 and the activity's
 * error message. buildLoginItems sends the token as dmm_token only when it is non-null.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dmm.android.sdk.olgid.DmmOlgId;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.DMMLoginActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class DmmLoginProvider extends BaseThirdPartyLogin {
    private void handleError(String message) {
        resultCallback.onFailed(-2, message);
    }

    private void handleToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            resultCallback.onSuccess(null, token, new HashSet());
        } else {
            resultCallback.onFailed(-3, "Token is null");
        }
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.DMM;
    }

    @Override
    public void onCancel(Activity activity) {
    }

    @Override
    public void prepareLogin(Activity activity, Runnable done) {
        // Logs out of any earlier DMM session before every login, then runs done at once if it is
        // given.
        DmmOlgId.getInstance().logout();
        if (done != null) {
            done.run();
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String token) {
        ArrayList<NameValue> params = new ArrayList<>();
        if (token != null) {
            params.add(new NameValuePair("dmm_token", token));
        }
        return params;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        DMMLoginActivity.login(activity, silence);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                handleError(DMMLoginActivity.getErrorMsg(data));
                return;
            }
            return;
        }
        handleToken(DMMLoginActivity.getLoginToken(data));
    }
}
