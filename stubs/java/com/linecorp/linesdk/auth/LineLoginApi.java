// Stand-in for the LINE SDK (com.linecorp.linesdk, not served). There is no LINE app or page here: the login intent names LINE's login screen
// (action com.linecorp.linesdk.auth.LOGIN, extras channel_id and scopes), and whoever answers it as that
// screen would returns extras channel_id and user_id; no user means the user cancelled. The access token names that user. A
// successful answer is kept as the channel's session for LineApiClient.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import java.util.HashMap;

import standin.IdToken;

public class LineLoginApi {
    private static final HashMap<String, LineLoginResult> SESSIONS = new HashMap<>();

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent("com.linecorp.linesdk.auth.LOGIN")
                .putExtra("channel_id", channelId)
                .putExtra("scopes", String.valueOf(params.scopes));
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String user = data == null ? null : data.getStringExtra("user_id");
        if (user == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        LineLoginResult result = new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineCredential(new LineAccessToken(IdToken.of(user))), new LineProfile(user));
        synchronized (SESSIONS) {
            SESSIONS.put(data.getStringExtra("channel_id"), result);
        }
        return result;
    }

    /** The session the channel's last sign-in left, or null. */
    public static LineLoginResult session(String channelId) {
        synchronized (SESSIONS) {
            return SESSIONS.get(channelId);
        }
    }
}
