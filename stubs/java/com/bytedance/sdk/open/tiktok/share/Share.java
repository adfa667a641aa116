// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): the share request and the TikTok app's answer (type 4).
package com.bytedance.sdk.open.tiktok.share;

import com.bytedance.sdk.open.tiktok.base.MediaContent;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

import java.util.ArrayList;

public final class Share {
    public static final int TYPE = 4;

    private Share() {
    }

    public static class Request extends BaseReq {
        /** The activity of the caller that the TikTok app answers. */
        public String callerLocalEntry;
        public MediaContent mMediaContent;
        public String mState;
        public ArrayList<String> mHashTagList;
    }

    public static class Response extends BaseResp {
        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
