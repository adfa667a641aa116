// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): the app's client key.
package com.bytedance.sdk.open.tiktok;

public class TikTokOpenConfig {
    public final String clientKey;

    public TikTokOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
