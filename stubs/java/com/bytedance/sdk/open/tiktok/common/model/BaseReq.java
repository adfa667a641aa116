// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): a request to the TikTok app.
package com.bytedance.sdk.open.tiktok.common.model;

public abstract class BaseReq {
}
