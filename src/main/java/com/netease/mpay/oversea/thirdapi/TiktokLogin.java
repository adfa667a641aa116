/*
 * TikTok sign-in. login configures TikTokOpenApiFactory with the client key, keeps the created
 * TikTokOpenApi in api and starts its authorize intent for a result. onActivityResult hands the
 * returned intent back to that same api, whose handler reports an auth code with a null uid, a
 * cancel or a failure. buildLoginItems sends the code to the server under the name code.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.authorize.Authorization;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * TikTok login with the game's client key (meta-data com.netease.mpay.oversea.tiktok.CLIENT_KEY):
 * TikTok's authorize screen answers with an auth code, which the server login takes as code. Its
 * -2 or no answer is a cancel, another error code a failure.
 */
public class TiktokLogin extends BaseThirdPartyLogin {
    private static final int REQUEST_CODE_TIKTOK_LOGIN = 95;
    /**
     * Set only by login. onActivityResult ignores results while it is null, that is, before any
     * login has run on this instance.
     */
    private TikTokOpenApi api;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.TIKTOK;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        // init runs before create on every login, so the api is built with the current client key.
        TikTokOpenApiFactory.init(new TikTokOpenConfig(LoginAvailability.getTiktokClientKey(activity)));
        api = TikTokOpenApiFactory.create(activity);
        Authorization.Request request = new Authorization.Request();
        // user.info.basic is the only scope asked for; the server receives only the resulting
        // code.
        request.scope = "user.info.basic";
        activity.startActivityForResult(api.getAuthorizeIntent(request), REQUEST_CODE_TIKTOK_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_TIKTOK_LOGIN || api == null) {
            return;
        }
        api.handleIntent(data, new IApiEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                String authCode = ((Authorization.Response) resp).authCode;
                // Success needs both errorCode 0 and a non-empty code. A response with 0 and an
                // empty code skips both of the first branches and becomes onFailed(0, errorMsg).
                if (resp.errorCode == 0 && !TextUtils.isEmpty(authCode)) {
                    resultCallback.onSuccess(null, authCode, new HashSet<String>());
                } else if (resp.errorCode == -2) {
                    resultCallback.onCancel();
                } else {
                    resultCallback.onFailed(resp.errorCode, resp.errorMsg);
                }
            }

            @Override
            public void onErrorIntent(Intent intent) {
                // An intent the SDK cannot handle is also reported as a cancel.
                resultCallback.onCancel();
            }
        });
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String authCode) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValuePair("code", authCode));
        return params;
    }
}
