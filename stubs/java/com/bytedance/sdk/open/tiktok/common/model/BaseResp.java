// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): the TikTok app's answer (0 done, -1 failed, -2 cancelled).
package com.bytedance.sdk.open.tiktok.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public abstract int getType();
}
