// Stand-in for the LINE SDK (com.linecorp.linesdk, not served). There is no LINE app or page here: the login intent names LINE's login screen
// (action com.linecorp.linesdk.auth.LOGIN, extras channel_id and scopes), and whoever answers it as that
// screen would returns extras channel_id and user_id; no user means the user cancelled. The access token names that user. A
// successful answer is kept as the channel's session for LineApiClient, in the app's storage (as the SDK keeps it).
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import standin.IdToken;

public class LineLoginApi {
    /** The app that last asked for LINE's login screen: the answer's session is kept in its storage. */
    private static Context app;

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        app = context.getApplicationContext();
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
        if (app != null) {
            app.getSharedPreferences("linesdk", Context.MODE_PRIVATE).edit().putString(data.getStringExtra("channel_id") + ".user", user)
                    .putString(data.getStringExtra("channel_id") + ".token", result.getLineCredential().getAccessToken().getTokenString()).apply();
        }
        return result;
    }

    /** The session the channel's last sign-in left in the app's storage, or null. */
    public static LineLoginResult session(Context context, String channelId) {
        SharedPreferences store = context.getSharedPreferences("linesdk", Context.MODE_PRIVATE);
        String user = store.getString(channelId + ".user", null);
        return user == null ? null : new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineCredential(new LineAccessToken(store.getString(channelId + ".token", null))), new LineProfile(user));
    }
}
