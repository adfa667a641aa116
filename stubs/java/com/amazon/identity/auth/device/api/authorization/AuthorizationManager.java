// Stand-in for Login with Amazon (com.amazon.identity.auth.device, not served). There is no Amazon app or page here: the authorize intent
// names Amazon's sign-in screen (action com.amazon.identity.auth.device.AUTHORIZE, extras api_key, the app's api_key.txt asset, and
// scopes), and whoever answers it as that screen would returns extra user_id; no user means the user cancelled. The access token
// names that user.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import standin.IdToken;

public final class AuthorizationManager {
    private AuthorizationManager() {
    }

    public static Intent getAuthorizeIntent(Context context, String... scopes) throws IOException {
        try (InputStream key = context.getAssets().open("api_key.txt")) {
            return new Intent("com.amazon.identity.auth.device.AUTHORIZE")
                    .putExtra("api_key", new String(key.readAllBytes(), StandardCharsets.UTF_8).trim())
                    .putExtra("scopes", scopes);
        }
    }

    /** The sign-in screen's answer: the user's access token, or null when the user cancelled. */
    public static String getAccessToken(Intent data) {
        String user = data == null ? null : data.getStringExtra("user_id");
        return user == null ? null : IdToken.of(user);
    }
}
