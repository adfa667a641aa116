// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): the media of a share (an ImageObject or a VideoObject).
package com.bytedance.sdk.open.tiktok.base;

public class MediaContent {
    public Object mMediaObject;
}
