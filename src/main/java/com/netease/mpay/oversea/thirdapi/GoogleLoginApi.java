/*
 * Logs in with Google by sending a request with the web client id to the "google" module of
 * ApiManager. Its idToken and uid, or its error code and message, reach resultCallback on the UI
 * thread. Switch-account and bind-like actions use the "switch" request, and all others use
 * "login". The id token goes to the server as access_token marked as an id_token, and silent login
 * is refused.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.api.ApiCallback;
import com.netease.mpay.oversea.api.ApiManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class GoogleLoginApi extends BaseThirdPartyLogin {

    private static final String TAG = "GoogleCredentialApi";
    /**
     * Read again from LoginAvailability at the start of each login.
     */
    private String clientId;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.GOOGLE;
    }

    @Override
    public BaseThirdPartyLogin initialize(Activity activity, ActionType actionType) {
        return super.initialize(activity, actionType);
    }

    @Override
    public void login(Activity activity, boolean silence) {
        clientId = LoginAvailability.getWebClientId(activity);
        JSONObject params = new JSONObject();
        // put only throws for a null key or a non-finite number, so the exception is ignored. A
        // null clientId simply leaves the key out.
        try {
            params.put("clientId", clientId);
        } catch (Exception ignore) {
        }
        if (ActionType.isSwitchAccount(action) || ActionType.isBindLike(action)) {
            ApiManager.getInstance().getApi("google").exec(activity, "switch", params, onUiThread(activity, new ApiCallback() {
                @Override
                public void onFinish(boolean success, JSONObject data) {
                    if (success) {
                        // Missing fields give empty strings rather than null, and the permission
                        // set is always empty.
                        String idToken = data.optString("idToken");
                        String uid = data.optString("uid");
                        resultCallback.onSuccess(uid, idToken, new HashSet<>());
                    } else {
                        // Unlike the login branch, this has no defaults: a missing code gives 0
                        // and a missing msg gives an empty string.
                        int code = data.optInt("code");
                        String msg = data.optString("msg");
                        resultCallback.onFailed(code, msg);
                    }
                }
            }));
        } else {
            ApiManager.getInstance().getApi("google").exec(activity, "login", params, onUiThread(activity, new ApiCallback() {
                @Override
                public void onFinish(boolean success, JSONObject data) {
                    Logger2.log("onLoginFinish:" + success);
                    if (success) {
                        String idToken = data.optString("idToken");
                        String uid = data.optString("uid");
                        resultCallback.onSuccess(uid, idToken, new HashSet<>());
                    } else {
                        // Missing fields fall back to ErrorCode.ERR_UNKNOWN and "unknown error!".
                        int code = data.optInt("code", ErrorCode.ERR_UNKNOWN);
                        String msg = data.optString("msg", "unknown error!");
                        resultCallback.onFailed(code, msg);
                    }
                }
            }));
        }
    }


    /** The Google module answers on its own thread; the login goes on on the screen's thread. */
    private static ApiCallback onUiThread(final Activity activity, final ApiCallback callback) {
        // runOnUiThread runs the call at once when already on the UI thread and queues it
        // otherwise. The activity must not be null.
        return new ApiCallback() {
            @Override
            public void onFinish(final boolean success, final JSONObject data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(success, data);
                    }
                });
            }
        };
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String at) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        // Only a null token leaves the list empty. An empty string is still sent.
        if (at != null) {
            params.add(new NameValuePair("access_token", at));
            params.add(new NameValuePair("token_type", "id_token"));
        }
        return params;
    }


    @Override
    public void silentLogin(Activity activity) {
        resultCallback.onFailed(-2, "not support silent login");
    }

    public static int getErrorCode(ThirdPartyLoginError error) {
        int errorCode = 10006;
        return errorCode;
    }
}
