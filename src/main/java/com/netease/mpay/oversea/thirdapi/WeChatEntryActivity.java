/*
 * Receives WeChat's answer to a sign-in. On create and on each new intent it builds an IWXAPI with
 * WechatAuthClient's app id and lets it dispatch the intent to onReq or onResp. If the intent is
 * not WeChat's, the activity finishes at once. onResp reports to the shared WechatAuthClient and
 * then always finishes, so the activity never stays open after an answer.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.thirdapi.WechatLogin.StateGenerator;
import com.netease.mpay.oversea.thirdapi.WechatLogin.WechatAuthClient;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat starts with its answer to a sign-in request (the app's wxapi.WXEntryActivity
 * extends it). A code with a state this process signed goes to WechatAuthClient; anything else is a
 * failure with WeChat's error code, or -2 for a foreign state.
 */
public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest answer instead of the one the activity was
        // first started with.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        String appId = WechatAuthClient.getInstance().getAppId();
        if (!WXAPIFactory.createWXAPI(this, appId).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The checks run in order. A response that is not an auth response, even one with ERR_OK,
        // or any error reports WeChat's errCode unchanged.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            WechatAuthClient.getInstance().onFailed(resp.errCode);
        } else if (!new StateGenerator(this).isValidState(((SendAuth.Resp) resp).state)) {
            WechatAuthClient.getInstance().onFailed(-2);
        } else {
            WechatAuthClient.getInstance().onSuccess(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
