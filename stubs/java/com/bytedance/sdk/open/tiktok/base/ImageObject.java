// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): images to share, as content uris.
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class ImageObject {
    public ArrayList<String> mImagePaths;
}
