// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): videos to share, as content uris.
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class VideoObject {
    public ArrayList<String> mVideoPaths;
}
