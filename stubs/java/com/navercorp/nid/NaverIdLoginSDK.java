// Stand-in for the Naver login SDK (com.navercorp.nid, not served). There is no Naver app or page here: the login intent names Naver's
// login screen (action com.navercorp.nid.LOGIN, extras client_id and client_name), and whoever answers it as that screen would returns
// extra user_id; no user means the user cancelled. The signed-in user's access token names that user and is kept for getAccessToken.
package com.navercorp.nid;

import android.content.Context;
import android.content.Intent;

import standin.IdToken;

public final class NaverIdLoginSDK {
    public static final NaverIdLoginSDK INSTANCE = new NaverIdLoginSDK();

    private String clientId;
    private String clientName;
    private String accessToken;

    /**
     * The client secret is ignored here, while the real Naver SDK sends it when it exchanges a
     * login for a token.
     */
    public synchronized void initialize(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientName = clientName;
    }

    public synchronized Intent getLoginIntent(Context context) {
        return new Intent("com.navercorp.nid.LOGIN").putExtra("client_id", clientId).putExtra("client_name", clientName);
    }

    /** Takes the login screen's answer; false when the user cancelled. */
    public synchronized boolean handleLoginResult(Intent data) {
        String user = data == null ? null : data.getStringExtra("user_id");
        if (user == null) {
            return false;
        }
        accessToken = IdToken.of(user);
        return true;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }
}
