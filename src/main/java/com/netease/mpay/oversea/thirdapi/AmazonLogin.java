/*
 * Opens Amazon's authorize screen for the "profile" scope with request code 93. The returned
 * intent's access token is then reported through resultCallback. buildLoginItems turns that token
 * into the access_token parameter of the server login.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Login with Amazon: Amazon's sign-in screen answers with the user's access token, which the
 * server login takes. No answer is a cancel; -4 when the screen cannot be started.
 */
public class AmazonLogin extends BaseThirdPartyLogin {
    private static final int REQUEST_CODE_AMAZON_LOGIN = 93;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.AMAZON;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        try {
            // A failure to build or start the intent is reported with the exception's message.
            activity.startActivityForResult(AuthorizationManager.getAuthorizeIntent(activity, "profile"), REQUEST_CODE_AMAZON_LOGIN);
        } catch (Exception e) {
            resultCallback.onFailed(-4, e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left alone.
        if (requestCode == REQUEST_CODE_AMAZON_LOGIN) {
            String accessToken = AuthorizationManager.getAccessToken(data);
            // A null token counts as a cancel, and that includes a result with no data.
            if (accessToken == null) {
                resultCallback.onCancel();
            } else {
                // No uid is known here and no permissions are granted, so the uid is null and the
                // set is empty.
                resultCallback.onSuccess(null, accessToken, new HashSet<String>());
            }
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String accessToken) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        // Without a token, the parameter list stays empty.
        if (accessToken != null) {
            params.add(new NameValuePair("access_token", accessToken));
        }
        return params;
    }
}
