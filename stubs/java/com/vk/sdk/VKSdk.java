// Stand-in for the VK Android SDK (com.vk.sdk, not served). There is no VK app or page here: login starts VK's sign-in screen
// (action com.vk.sdk.LOGIN, extras app_id and scope) for a result, and whoever answers it as that screen
// would returns extras access_token, user_id and email; the token is granted the scopes asked for. No
// token means the user cancelled.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.Arrays;
import java.util.HashSet;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0xf228;

    private static int appId;
    private static String[] requested = new String[0];

    public static void customInitialize(Context context, int id, String apiVersion) {
        // Only the app id is kept; the context and API version are ignored, unlike the real SDK.
        appId = id;
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void login(Activity activity, String... scope) {
        requested = scope;
        activity.startActivityForResult(new Intent("com.vk.sdk.LOGIN").putExtra("app_id", appId).putExtra("scope", scope),
                VK_SDK_REQUEST_CODE);
    }

    public static void logout() {
        VKAccessToken.setCurrent(null);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        // Any failure becomes VK_CANCELED, where the real SDK also reports other errors.
        String token = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("access_token") : null;
        if (token == null) {
            callback.onError(new VKError(VKError.VK_CANCELED, "canceled"));
            return true;
        }
        VKAccessToken accessToken = new VKAccessToken(token, data.getStringExtra("user_id"), data.getStringExtra("email"),
                new HashSet<>(Arrays.asList(requested)));
        VKAccessToken.setCurrent(accessToken);
        callback.onResult(accessToken);
        return true;
    }
}
