/*
 * Implements VK login through the legacy VK SDK, whose session is global SDK state read through
 * VKSdk and VKAccessToken.currentToken. initialize configures the SDK once from the app's integer
 * and string resources, and login, silentLogin and the api-auth checks call it first. login then
 * either reports the existing token at once or opens VK's login screen with the permission list.
 * onActivityResult hands that screen's result to a callback that ends in deliverToken.
 * checkApiAuth and syncApiAuth compare the current session's user ID and scopes with an expected
 * id.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.ui.ApiLoginHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * vk登陆，用于获取AccessToken
 */

public class VkLogin extends BaseThirdPartyLogin {

    /**
     * Resource names looked up with getIdentifier in the app's own package: the app ID is an
     * integer resource and the API version is a string resource.
     */
    private static final String VK_APP_ID_KEY = "com_vk_sdk_AppId";
    private static final String VK_API_VERSION_KEY = "com_vk_sdk_ApiVersion";

    /**
     * Used when the version string resource is missing or empty.
     */
    private static final String DEFAULT_API_VERSION = "5.21";

    /**
     * Set only after VKSdk.customInitialize has run. Together with the synchronized initialize, it
     * keeps the SDK from being configured twice.
     */
    private boolean initialized = false;

    /**
     * Built on the first interactive login and reused afterwards; while it is null,
     * onActivityResult ignores results.
     */
    private VKCallback loginCallback;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.VK;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        return LoginAvailability.isVkInstalled(activity);
    }

    @Override
    public synchronized BaseThirdPartyLogin initialize(Activity activity, ActionType action) {
        // A null activity or an SDK that is already configured goes straight to the base
        // initialization.
        if (activity != null && !initialized) {
            Context context = activity.getApplicationContext();
            if (context != null &&
                    LoginAvailability.isVkSdkPresent()) {
                Integer appId = getIntegerResource(context, VK_APP_ID_KEY);
                // getIntegerResource returns 0 when the resource is missing, so 0 means no app ID;
                // initialized stays false and login later fails with -4.
                if (appId == 0) {
                    return super.initialize(activity, action);
                }
                String apiVersion = getStringResource(context, VK_API_VERSION_KEY, DEFAULT_API_VERSION);
                VKSdk.customInitialize(context, appId, apiVersion);
                initialized = true;
            }
            return super.initialize(activity, action);
        }
        return super.initialize(activity, action);
    }

    private void deliverToken() {
        VKAccessToken token = VKAccessToken.currentToken();

        // Success needs both a logged-in SDK and a non-empty access token; anything else is
        // reported as -3.
        if (VKSdk.isLoggedIn() && !TextUtils.isEmpty(token.accessToken)) {
            try {
                // The empty catch keeps an error while building this log line from stopping
                // delivery.
                Logger2.log("vk login success {uid:" + token.userId + ", email:" + token.email );
            } catch (Exception e) {
            }

            // The permissions passed on are the requested list from getPermissions, including
            // offline.
            Set<String> permissions = new HashSet<String>(getPermissions());

            if (VKSdk.isLoggedIn()) {
                for (String permission : getPermissions()) {
                    Logger2.log("permission:" + permission);
                    if (!token.hasScope(permission)) {
                        break;
                    }
                }
            }
            resultCallback.onSuccess(String.valueOf(token.userId), token.accessToken, permissions);
        } else {
            resultCallback.onFailed(-3, "Token is null");
        }
    }

    /**
     * Combines the channel's stored VK entries with offline, which is always appended; a null
     * store result becomes an empty list, so the result is never empty. Example: stored [email]
     * gives [email, offline].
     */
    private static List<String> getPermissions() {
        List<String> permissions = (List<String>) SdkContext.getUserStore().getChannelEntries(LoginPlatform.VK);
        if (permissions == null) {
            permissions = new ArrayList<String>();
        }
        permissions.add("offline");
        return permissions;
    }

    @Override
    public void login(Activity activity, boolean inactiveIfNeeded) {
        // Tries a late initialization with the action held by the base class; if it still fails
        // (no app ID, SDK absent or null activity), the caller gets -4.
        if (!initialized) {
            initialize(activity, this.action);
        }
        if (!initialized) {
            resultCallback.onFailed(-4, null);
            return;
        }

        // inactiveIfNeeded skips VK's screen and reports the current session, which succeeds only
        // if a token already exists.
        if (inactiveIfNeeded) {
            deliverToken();
            return;
        }

        if (null == loginCallback) {
            loginCallback = new VKCallback() {
                public void onTokenReceived(VKAccessToken token) {
                    deliverToken();
                }

                @Override
                public void onError(VKError vkError) {
                    resultCallback.onFailed(vkError.errorCode, vkError.errorMessage);
                }

                @Override
                public void onResult(Object o) {
                    // Forwards to onTokenReceived, which ignores the passed token and rereads the
                    // current one in deliverToken.
                    onTokenReceived((VKAccessToken) o);
                }
            };
        }
        List<String> permissions = getPermissions();
        String[] permissionsArray = new String[permissions.size()];
        permissions.toArray(permissionsArray);
        // Opens VK's login UI; its result comes back through onActivityResult.
        VKSdk.login(activity, permissionsArray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When VKSdk.onActivityResult returns false for this result, the login is reported as -1.
        if (null != loginCallback && !VKSdk.onActivityResult(requestCode, resultCode, data, loginCallback)) {
            resultCallback.onFailed(-1, null);
        }
    }

    private static Integer getIntegerResource(Context context, String key) {
        // getIdentifier returns 0 for an unknown name and getInteger then throws, so a missing
        // resource ends in the catch and returns 0.
        int id = context.getResources().getIdentifier(key, "integer", context.getPackageName());
        Integer default_value = Integer.valueOf(0);
        try {
            return context.getResources().getInteger(id);
        } catch (Exception e) {
            return default_value;
        }
    }

    private static String getStringResource(Context context, String key, String default_value) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        try {
            // An empty value falls through to the default, the same as a missing resource.
            String val = context.getString(id);
            if (!TextUtils.isEmpty(val)) {
                return val;
            }
        } catch (Exception e) {
        }
        return default_value;
    }

    @Override
    public void silentLogin(Activity activity) {
        // Reports the existing session, if any, without showing UI.
        initialize(activity, this.action);
        deliverToken();
    }

    @Override
    public void resetSession(Activity activity, Runnable callback) {
        // Logout is skipped on an SDK that was never configured; the callback runs in either case.
        if (initialized) {
            VKSdk.logout();
        }
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void checkApiAuth(Activity activity, String id, CheckApiAuthCallback callback) {
        initialize(activity, this.action);
        boolean authorized = VKSdk.isLoggedIn();
        if (authorized) {
            VKAccessToken token = VKAccessToken.currentToken();
            // Matching uses contains, so id only needs to include the token's user ID as a
            // substring. Example: id "vk_123" matches userId "123".
            authorized = !TextUtils.isEmpty(id) && id.contains(String.valueOf(token.userId));

            if (authorized) {
                // Every requested permission, including offline, must be in the token's scope for
                // the session to count as valid.
                for (String permission : getPermissions()) {
                    Logger2.log("permission:" + permission);
                    if (!token.hasScope(permission)) {
                        authorized = false;
                        break;
                    }
                }
            } else {
                // A session for a different user is logged out; a session that only lacks a scope
                // is kept.
                VKSdk.logout();
            }
        }
        if (callback != null) {
            // 300 means the session is valid for id, and 301 that it is not.
            callback.isAuthValid(authorized ? 300 : 301, authorized);
        }
    }

    @Override
    public void syncApiAuth(Activity activity, final String id, final SyncApiAuthCallback callback) {
        // A missing or finishing activity fails with 204 before the SDK is touched.
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onFailure(204);
            }
            return;
        }
        initialize(activity, this.action);

        // Wraps the caller's callback so that every failure also logs VK out, and a session whose
        // user ID is not contained in id fails with 203.
        SyncApiAuthCallback internalCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String serverId, String token, Set<String> grantedPermissions) {
                // A missing user ID or token gives 204.
                if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(token)) {
                    VKSdk.logout();
                    onFailure(204);
                } else if (id == null || !id.contains(serverId)) {
                    VKSdk.logout();
                    onFailure(203);
                } else {
                    if (callback != null) {
                        callback.onSuccess(serverId, token, grantedPermissions);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                VKSdk.logout();
                if (callback != null) {
                    callback.onFailure(code);
                }
            }
        };

        // An empty expected id fails with 205 before the session is inspected.
        if (TextUtils.isEmpty(id)) {
            internalCallback.onFailure(205);
            return;
        }

        VKAccessToken token = VKAccessToken.currentToken();

        // The current session is reused only if it exists and holds every requested scope; a null
        // token counts as not logged in.
        boolean alreadyLoggedIn = VKSdk.isLoggedIn();
        Set<String> grantedPermissions = new HashSet<String>(getPermissions());

        if (VKSdk.isLoggedIn()) {
            for (String permission : getPermissions()) {
                Logger2.log("permission:" + permission);
                if (token == null || !token.hasScope(permission)) {
                    alreadyLoggedIn = false;
                    break;
                }
            }
        }
        if (alreadyLoggedIn) {
            internalCallback.onSuccess(String.valueOf(token.userId), token.accessToken, grantedPermissions);
        } else {
            // Otherwise an interactive login is started through ApiLoginHandler, with
            // internalCallback carried in its transmission data.
            ApiLoginHandler.start(activity, LoginPlatform.VK.getCode(), new TransmissionData.ApiLoginData(internalCallback));
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String id, String token) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();

        if (token != null) {
            params.add(new NameValuePair("access_token", token));
            // Email is added only when it is among the requested permissions and the current
            // session has a non-empty one.
            if (getPermissions().contains("email")) {
                VKAccessToken accessToken = VKAccessToken.currentToken();
                if (VKSdk.isLoggedIn() && !TextUtils.isEmpty(accessToken.email)) {
                    params.add(new NameValuePair("email", accessToken.email));
                }
            }
        }
        return params;
    }
}
