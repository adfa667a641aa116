// Stand-in for the Kakao SDK (com.kakao.sdk, not served). There is no KakaoTalk app here: the login intent names KakaoTalk's login
// screen (action com.kakao.sdk.auth.LOGIN, extra app_key), and whoever answers it as that screen would returns extra user_id; no user
// means the user cancelled. The access token names that user.
package com.kakao.sdk.auth;

import android.content.Context;
import android.content.Intent;

import standin.IdToken;

public final class AuthCodeClient {
    private static final AuthCodeClient INSTANCE = new AuthCodeClient();

    public static AuthCodeClient getInstance() {
        return INSTANCE;
    }

    public Intent getLoginIntent(Context context, String appKey) {
        return new Intent("com.kakao.sdk.auth.LOGIN").putExtra("app_key", appKey);
    }

    /** The login screen's answer: the user's access token, or null when the user cancelled. */
    public String getAccessToken(Intent data) {
        String user = data == null ? null : data.getStringExtra("user_id");
        return user == null ? null : IdToken.of(user);
    }
}
