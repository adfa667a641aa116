// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk, not served). There is no WeChat app here:
// sendReq answers a sign-in request as WeChat would once the user agrees, by starting the app's
// <package>.wxapi.WXEntryActivity with a code made from the app id and the request's state and scope.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private static final String CODE = "wx_code", STATE = "wx_state";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = id != null && !id.isEmpty();
                return registered;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                SendAuth.Req auth = (SendAuth.Req) req;
                Intent answer = new Intent()
                        .setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"))
                        .putExtra(CODE, "wx-" + Integer.toHexString((appId + "/" + auth.scope + "/" + auth.state).hashCode()))
                        .putExtra(STATE, auth.state)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(STATE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra(CODE);
                resp.state = intent.getStringExtra(STATE);
                resp.errCode = resp.code == null ? SendAuth.Resp.ErrCode.ERR_USER_CANCEL : SendAuth.Resp.ErrCode.ERR_OK;
                handler.onResp(resp);
                return true;
            }
        };
    }
}
