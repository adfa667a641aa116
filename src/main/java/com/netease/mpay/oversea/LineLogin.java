/*
 * Logs in through the Line SDK and reports to resultCallback. Success passes the Line user id, the
 * access token and an empty set. Failure passes -2 for a cancelled or failed Line result, -3 for
 * an empty token, and -4 when the login screen cannot be started. buildLoginItems turns a token
 * into the access_token field, next to the fixed line_ver value.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class LineLogin extends BaseThirdPartyLogin {
    public static final String LINE_VERSION = "v2.1";
    /**
     * Links startActivityForResult to onActivityResult, so only results with this code are handled
     * as Line logins.
     */
    private static final int REQUEST_CODE_LINE_LOGIN = 91;

    private void notifyCanceled() {
        resultCallback.onFailed(-2, null);
    }

    /**
     * With fakeLoginUi, a token already held by the Line SDK is reused and no login screen is
     * shown. Otherwise, or when reading that token throws, the interactive Line login is launched.
     */
    @Override
    public void login(Activity activity, boolean fakeLoginUi) {
        if (fakeLoginUi) {
            LineApiClient client = new LineApiClientBuilder(activity.getApplicationContext(), LoginAvailability.getLineChannelId(activity)).build();
            try {
                String userId = null;
                // The user id is optional; only the token decides success.
                if (client.getProfile() != null && client.getProfile().getResponseData() != null) {
                    userId = client.getProfile().getResponseData().getUserId();
                }
                String accessToken = client.getCurrentAccessToken().getResponseData().getTokenString();
                if (!TextUtils.isEmpty(accessToken)) {
                    Logger2.debug("uid=" + userId);
                    handleToken(userId, accessToken);
                    return;
                } else {
                    // no usable token: report it and stop here
                    resultCallback.onFailed(-3, "Token is null");
                    return;
                }
            } catch (Exception e) {
            }
        }

        // Asks only for the PROFILE scope; the outcome arrives in onActivityResult under
        // REQUEST_CODE_LINE_LOGIN.
        try {
            LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                    .scopes(Collections.singletonList(Scope.PROFILE))
                    .build();
            Intent loginIntent = LineLoginApi.getLoginIntent(activity,
                    LoginAvailability.getLineChannelId(activity),
                    params);
            activity.startActivityForResult(loginIntent, REQUEST_CODE_LINE_LOGIN);
        } catch (Exception e) {
            // Any failure to build or start the intent is reported as -4 with the exception's
            // message.
            resultCallback.onFailed(-4, e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs for every request code before this code checks for 91.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LINE_LOGIN) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            // A null result, a user cancel or any other non-SUCCESS code all report -2 with no
            // message.
            if (result == null || result.getResponseCode() != LineApiResponseCode.SUCCESS) {
                this.notifyCanceled();
                return;
            }
            try {
                // A missing credential or token throws here and is reported the same way as a
                // cancel.
                String token = result.getLineCredential().getAccessToken().getTokenString();
                String userId = null;
                if (result.getLineProfile() != null) {
                    userId = result.getLineProfile().getUserId();
                }
                handleToken(userId, token);
            } catch (Exception e) {
                this.notifyCanceled();
            }
        }
    }

    private void handleToken(String userId, String accessToken) {
        // Null and empty tokens both fail with -3.
        if (TextUtils.isEmpty(accessToken)) {
            resultCallback.onFailed(-3, "Token is null");
        } else {
            resultCallback.onSuccess(userId, accessToken, new HashSet<>());
        }
    }

    @Override
    public void silentLogin(Activity activity) {
        // No login screen is ever shown here: any exception while reading the profile or token
        // ends in notifyCanceled, which reports -2.
        LineApiClient client = new LineApiClientBuilder(activity.getApplicationContext(), LoginAvailability.getLineChannelId(activity)).build();
        if (client != null) {
            try {
                String userId = null;
                if (client.getProfile() != null && client.getProfile().getResponseData() != null) {
                    userId = client.getProfile().getResponseData().getUserId();
                }
                String accessToken = client.getCurrentAccessToken().getResponseData()
                        .getTokenString();
                // An empty stored token reaches handleToken and fails with -3, not -2.
                handleToken(userId, accessToken);
                return;
            } catch (Exception e) {
            }
        }

        this.notifyCanceled();
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String userId, String token) {
        ArrayList<NameValue> ret = new ArrayList<>();
        ret.add(new NameValuePair("line_ver", LINE_VERSION));
        // access_token is left out when token is null, while line_ver is always sent.
        if (token != null) {
            ret.add(new NameValuePair("access_token", token));
        }
        return ret;
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.LINE;
    }
}
