/*
 * Kakao sign-in. login starts AuthCodeClient's login intent for a result, and onActivityResult
 * reads the access token from the returned intent and reports it with a null uid and no
 * permissions. buildLoginItems then sends that token alone to the server login.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;

import com.kakao.sdk.auth.AuthCodeClient;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Kakao login with the game's app key (meta-data com.netease.mpay.oversea.kakao.AppKey): KakaoTalk's
 * login screen answers with the user's access token, which the server login takes; no answer is a
 * cancel.
 */
public class KakaoLogin extends BaseThirdPartyLogin {
    /**
     * onActivityResult receives every result the screen gets, so this code filters out the others.
     */
    private static final int REQUEST_CODE_KAKAO_LOGIN = 94;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.KAKAO;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        activity.startActivityForResult(AuthCodeClient.getInstance().getLoginIntent(activity, LoginAvailability.getKakaoAppKey(activity)),
                REQUEST_CODE_KAKAO_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_KAKAO_LOGIN) {
            return;
        }
        // Any missing token is reported as a cancel, never through onFailed, whether the user
        // backed out or the screen failed.
        String accessToken = AuthCodeClient.getInstance().getAccessToken(data);
        if (accessToken != null) {
            // The uid is null; LoginFlowHandler passes it back as the uid argument of
            // buildLoginItems, which does not read it.
            resultCallback.onSuccess(null, accessToken, new HashSet<String>());
        } else {
            resultCallback.onCancel();
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String token) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValuePair("access_token", token));
        return params;
    }
}
