// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): the login request and the TikTok app's answer (type 2).
package com.bytedance.sdk.open.tiktok.authorize;

import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

public final class Authorization {
    public static final int TYPE = 2;

    private Authorization() {
    }

    public static class Request extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Response extends BaseResp {
        /** The code of the user who agreed, which names that user. */
        public String authCode;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
