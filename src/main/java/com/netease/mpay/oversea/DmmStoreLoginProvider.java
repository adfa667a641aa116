/*
 * Login channel for DMM on top of BaseThirdPartyLogin. login calls the "login" action of the
 * "dmmstore" API through ApiManager and passes the answer's id and signature to resultCallback.
 * buildLoginItems turns an open id and token back into the request parameters dmm_games_id and
 * dmm_games_id_sign. All results, success or failure, reach the caller only through
 * resultCallback.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.api.ApiCallback;
import com.netease.mpay.oversea.api.ApiManager;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class DmmStoreLoginProvider extends BaseThirdPartyLogin {
    @Override
    public LoginPlatform getAuthType() {
        // Ties this provider to LoginPlatform.DMM.
        return LoginPlatform.DMM;
    }

    @Override
    public void login(Activity activity, boolean isSilentLogin) {

        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onFinish(boolean success, JSONObject jsonRet) {
                if (success) {
                    try {
                        // The response's gamesId becomes the union id and its signature the token.
                        String gameId = jsonRet.optString("gamesId");
                        String gamesIdSignature = jsonRet.optString("signature");
                        Logger2.log("gamesId:" + gameId);
                        // The id goes in as the union id and the signature as the token;
                        // notifySuccess still checks the signature before reporting success.
                        notifySuccess(gameId, gamesIdSignature);
                    } catch (Exception e) {
                        notifyFailure("dmm connect failed");
                    }
                } else {
                    // Both a failed call and a parse error report code -2.
                    notifyFailure("dmm connect failed");
                }
            }
        };
        // login itself returns nothing; the outcome arrives only in apiCallback.
        ApiManager.getInstance().getApi("dmmstore").exec("login", apiCallback);
    }

    @Override
    public void onCancel(Activity activity) {
    }

    @Override
    public void prepareLogin(Activity activity, Runnable onPrepareCallback) {
        super.prepareLogin(activity,onPrepareCallback);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String openId, String token) {
        ArrayList<NameValue> nameValues = new ArrayList<>();
        // Without a token no parameters are sent, not even the games id.
        if (token != null) {
            nameValues.add(new NameValuePair("dmm_games_id_sign", token));
            nameValues.add(new NameValuePair("dmm_games_id", openId));
        }

        // An empty list is returned when token is null, never null itself.
        return nameValues;
    }

    private void notifySuccess(String unionId, String token) {
        // An empty or null signature counts as failure with code -3.
        if (!TextUtils.isEmpty(token)) {
            // A success carries an empty permission set.
            resultCallback.onSuccess(unionId, token, new HashSet<String>());
        } else {
            resultCallback.onFailed(-3, "Token is null");
        }
    }

    private void notifyFailure(String message) {
        resultCallback.onFailed(-2, message);
    }
}
