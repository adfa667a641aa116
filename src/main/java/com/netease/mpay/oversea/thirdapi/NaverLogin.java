/*
 * Naver sign-in. login initializes NaverIdLoginSDK with the client id, secret and name from
 * LoginAvailability, then starts its login intent for a result. When the SDK accepts the returned
 * intent, the SDK's own stored access token is reported with a null uid. buildLoginItems sends
 * that token as access_token.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;

import com.navercorp.nid.NaverIdLoginSDK;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Naver login with the game's client id, secret and name (meta-data com.netease.mpay.oversea.naver.*):
 * once Naver's login screen has answered, the SDK's access token goes to the server login; no
 * answer is a cancel.
 */
public class NaverLogin extends BaseThirdPartyLogin {
    private static final int REQUEST_CODE_NAVER_LOGIN = 96;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.NAVER;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        // The SDK is initialized on every login, before getLoginIntent, so the intent is built
        // with the current activity and game credentials.
        NaverIdLoginSDK.INSTANCE.initialize(activity, LoginAvailability.getNaverClientId(activity),
                LoginAvailability.getNaverClientSecret(activity), LoginAvailability.getNaverClientName(activity));
        activity.startActivityForResult(NaverIdLoginSDK.INSTANCE.getLoginIntent(activity), REQUEST_CODE_NAVER_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_NAVER_LOGIN) {
            // A false covers every non-success, so failures show up as cancels. The token is read
            // from the SDK itself, not from data.
            if (NaverIdLoginSDK.INSTANCE.handleLoginResult(data)) {
                resultCallback.onSuccess(null, NaverIdLoginSDK.INSTANCE.getAccessToken(), new HashSet<String>());
            } else {
                resultCallback.onCancel();
            }
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String accessToken) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValuePair("access_token", accessToken));
        return params;
    }
}
