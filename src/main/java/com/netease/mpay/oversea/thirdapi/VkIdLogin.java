/*
 * Implements VK login through the VKID SDK: initialize builds a VKID client from the application
 * context, and login runs VKID authorization on the given activity. The authorization callback
 * reports either the user ID and access token to resultCallback or a negative error code. A
 * successful login also stores the account email, and buildLoginItems later adds it beside the
 * token as request parameters. initialize must run before login, because login calls the vkId
 * field that initialize sets.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.VKIDAuthParams;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 基于新版Vk接口(VkId) 的登录实现
 */
public class VkIdLogin extends BaseThirdPartyLogin {

    /**
     * Created in initialize and used by login, so calling login before initialize leaves no client
     * to call.
     */
    private VKID vkId;

    /**
     * Email from the last successful authorization, read by buildLoginItems. A later failed or
     * empty-token login leaves it unchanged.
     */
    private String email;


    @Override
    public boolean isInstalled(Activity activity) {
        return LoginAvailability.isVkInstalled(activity);
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.VK;
    }


    @Override
    public BaseThirdPartyLogin initialize(Activity activity, ActionType action) {
        vkId = new VKID(activity.getApplicationContext());

        return super.initialize(activity, action);
    }


    @Override
    public void login(Activity activity, boolean inactiveIfNeeded) {
        final VKIDAuthParams authParams = new VKIDAuthParams.Builder().build();

        VKID.AuthCallback authCallback = new VKID.AuthCallback() {
            @Override
            public void onFail(VKIDAuthFail fail) {
                Logger2.log("VKID onFail: " + fail.getDescription());

                // Cancellation maps to -1 and any other failure to -2, so callers can tell a user
                // backing out from an error.
                if (fail instanceof VKIDAuthFail.Canceled) {
                    resultCallback.onFailed(-1, fail.getDescription());
                } else {
                    resultCallback.onFailed(-2, fail.getDescription());
                }
            }

            @Override
            public void onSuccess(AccessToken token) {
                Logger2.log("VKID onSuccess: " + token.getUserID() + " " + token.getUserData().getEmail());
                String tk = token.getToken();
                // An empty token is reported as -3 before email is touched, so a failed login
                // never replaces the stored email.
                if (TextUtils.isEmpty(tk)) {
                    resultCallback.onFailed(-3, "Token is null");
                    return;
                }
                email = token.getUserData().getEmail();

                // The numeric user ID becomes the string id, and the permission set passed on is
                // always empty here.
                resultCallback.onSuccess(String.valueOf(token.getUserID()), token.getToken(), new HashSet<String>());
            }

        };

        // The cast requires the activity to also implement LifecycleOwner; otherwise it throws
        // ClassCastException.
        vkId.authorize((LifecycleOwner) activity, authCallback, authParams);
    }

    @Override
    public void silentLogin(Activity activity) {
        // Restores no session; it just reports success with all-null values.
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String id, String token) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();

        if (token != null) {
            params.add(new NameValuePair("access_token", token));
        }
        // Email is sent only when an earlier onSuccess stored a non-empty one.
        if (!TextUtils.isEmpty(email)) {
            params.add(new NameValuePair("email", email));
        }
        return params;
    }
}
