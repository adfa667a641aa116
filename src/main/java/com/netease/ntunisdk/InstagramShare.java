/*
 * Builds an Instagram "add to story" intent from a ShareInfo and launches it for a result. The
 * intent combines an optional sticker (title), top and bottom background colours (text and desc),
 * a link, and an image or video background. Remote sticker, image or video URLs and an in-memory
 * bitmap are first turned into local files by async helpers. Their callbacks call share again, so
 * one request can pass through share several times, each pass returning early until its inputs are
 * local. The bgMode bit flags record what was attached: with nothing attached the share fails, and
 * with only a sticker a local image or video is still added as background if one exists. Each
 * failure path, including any exception, reports through sdk.shareFinished(false).
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;

class InstagramShare
{
    private static final String    TAG         = "InstagramShare";

    /**
     * Request code for the Instagram launch. Masking with 0xffff keeps it in 0..65535 even when
     * Math.abs returns a negative value for Integer.MIN_VALUE, so it fits a 16-bit request code.
     */
    static final int CODE = Math.abs(TAG.hashCode()) & 0xffff;
    
    //bit flags: foreground sticker and background media
    private static final int TYPE_NONE          = 0;
    /**
     * Set by plain assignment when a local sticker is attached; the background flags are OR-ed in
     * later, so bgMode equals this value only when a sticker but no background was found.
     */
    private static final int TYPE_FT_ONLY       = 1;
    private static final int TYPE_BG_IMAGE      = 2;
    private static final int TYPE_BG_VIDEO      = 4;
    
    private static final String MEDIA_TYPE_IMAGE = "image/*";
    private static final String MEDIA_TYPE_VIDEO = "video/*";

    
    static void share(final Activity activity, final ShareInfo shareInfo, final SdkFacebook sdk)
    {
        // Instagram fields reuse generic ShareInfo slots: title carries the sticker path or URL,
        // and text and desc carry the two background colours.
        final String type = shareInfo.getType();
        final String image = shareInfo.getImage();
        final String video = shareInfo.getVideoUrl();
        final String stickerInfo = shareInfo.getTitle();
        final String fillColorInfo = shareInfo.getText();
        final String edgeColorInfo = shareInfo.getDesc();
        final String linkurl = shareInfo.getLink();
        
        final Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        
        String facebookID = SdkMgr.getInst().getPropStr("FACEBOOK_APPID");
        // The app id comes from the FACEBOOK_APPID property and falls back to the facebook_app_id
        // string resource when that property is null or empty.
        intent.putExtra("source_application", TextUtils.isEmpty(facebookID) ? activity.getString(R.string.facebook_app_id) : facebookID);
        // setFlags replaces any existing flags, so it must come before addFlags; swapping the two
        // calls would drop FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        if (!TextUtils.isEmpty(linkurl))
        {
            intent.putExtra("content_url", linkurl);
        }
        
        try {
            int bgMode = TYPE_NONE;
            
            //sticker
            if (!TextUtils.isEmpty(stickerInfo))
            {
                // The "http" check also matches "https" URLs. The download callback stores the
                // local path as the title and restarts share, which then takes the local-file
                // branch below; a sticker that is neither a URL nor an existing file is ignored.
                if (stickerInfo.startsWith("http") || stickerInfo.startsWith("ftp"))
                {
                    UniSdkUtils.i(TAG, "download it firstly");
                    DownloadImageFileAsyncTask.download(activity, stickerInfo, new FbMediaProcessCallback()
                    {
                        @Override
                        public void done(boolean ok, String result)
                        {
                            if (ok)
                            {
                                shareInfo.setTitle(result);
                                share(activity, shareInfo, sdk);
                            }
                            else
                            {
                                sdk.shareFinished(false);
                            }
                        }
                    });
                    return;
                }
                else if (new File(stickerInfo).exists())
                {
                    Uri uri = sdk.getUriForFile(stickerInfo);
                    intent.putExtra("interactive_asset_uri", uri);
                    intent.setType(MEDIA_TYPE_IMAGE);
                    // Read access is granted explicitly to the Instagram package for each attached
                    // URI, on top of FLAG_GRANT_READ_URI_PERMISSION on the intent.
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    bgMode = TYPE_FT_ONLY;
                }
            }
            
            // Colours are passed on only when they start with "#", e.g. "#FF0000"; any other value
            // is dropped without error.
            if (!TextUtils.isEmpty(fillColorInfo) && fillColorInfo.startsWith("#"))
            {
                intent.putExtra("top_background_color", fillColorInfo);
            }
            if (!TextUtils.isEmpty(edgeColorInfo) && edgeColorInfo.startsWith("#"))
            {
                intent.putExtra("bottom_background_color", edgeColorInfo);
            }
            
            if ("TYPE_IMAGE".equals(type))
            {
                // An empty image with a bitmap takes priority: the bitmap is saved and share is
                // re-entered. This callback does not itself change shareInfo.
                if (TextUtils.isEmpty(image) && shareInfo.getShareBitmap() != null)
                {
                    SaveBitmapAsyncTask.save(activity, shareInfo, new FbMediaProcessCallback()
                    {
                        @Override
                        public void done(boolean ok, String result)
                        {
                            if(ok)
                            {
                                share(activity, shareInfo, sdk);
                            }
                            else
                            {
                                sdk.shareFinished(false);
                            }
                        }
                    });
                    return;
                }
                else if (!TextUtils.isEmpty(image) && (image.startsWith("http") || image.startsWith("ftp")))
                {
                    UniSdkUtils.i(TAG, "not found share bitmap, but found a image uri");
                    UniSdkUtils.i(TAG, "download it firstly");
                    DownloadImageFileAsyncTask.download(activity, image, new FbMediaProcessCallback()
                    {
                        @Override
                        public void done(boolean ok, String result)
                        {
                            if (ok)
                            {
                                shareInfo.setImage(result);
                                share(activity, shareInfo, sdk);
                            }
                            else
                            {
                                sdk.shareFinished(false);
                            }
                        }
                    });
                    return;
                }
                else if (!TextUtils.isEmpty(image) && new File(image).exists())
                {
                    Uri uri;
                    // A value containing "://" is parsed as a URI as given; a plain path goes
                    // through sdk.getUriForFile to get a shareable URI.
                    if (image.contains("://")) uri = Uri.parse(image);
                    else  uri = sdk.getUriForFile(image);
                    intent.setDataAndType(uri, MEDIA_TYPE_IMAGE);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    bgMode |= TYPE_BG_IMAGE;
                }
            }
            else if ("TYPE_VIDEO".equals(type) && !TextUtils.isEmpty(video))
            {
                if (video.startsWith("http") || video.startsWith("ftp"))
                {
                    // The downloaded file's path replaces the video URL before share is
                    // re-entered, so the next pass takes the local-file branch.
                    DownloadVideoAsyncTask.downloadVideo(activity, "", video, new FbMediaProcessCallback()
                    {
                        @Override
                        public void done(boolean ok, String result)
                        {
                            if (ok)
                            {
                                shareInfo.setVideoUrl(result);
                                share(activity, shareInfo, sdk);
                            }
                            else
                            {
                                sdk.shareFinished(false);
                            }
                        }
                    });
                    return;
                }
                else if (!TextUtils.isEmpty(video) && new File(video).exists())
                {
                    Uri uri = sdk.getUriForFile(video);
                    intent.setDataAndType(uri, MEDIA_TYPE_VIDEO);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    bgMode |= TYPE_BG_VIDEO;
                }
            }
            
            // Nothing usable was attached, e.g. a TYPE_IMAGE share with no sticker whose image
            // path does not exist.
            if (bgMode == TYPE_NONE)
            {
                UniSdkUtils.e(TAG, "parameters not ready, please check your ShareInfo: "+shareInfo);
                sdk.shareFinished(false);
                return;
            }
            // With only a sticker, a local image or video is still used as background even when
            // the type did not select it, e.g. TYPE_VIDEO with an empty video but an existing
            // image file. The image is checked first.
            if (bgMode == TYPE_FT_ONLY)
            {
                if (!TextUtils.isEmpty(image) && new File(image).exists())
                {
                    Uri uri = sdk.getUriForFile(image);
                    intent.setDataAndType(uri, MEDIA_TYPE_IMAGE);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else if(!TextUtils.isEmpty(video) && new File(video).exists())
                {
                    Uri uri = sdk.getUriForFile(video);
                    intent.setDataAndType(uri, MEDIA_TYPE_VIDEO);
                    activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            
            // A null resolve result only fails the share below API level 30; from 30 on, the
            // intent is started regardless of the lookup.
            if (activity.getPackageManager().resolveActivity(intent, 0) == null && Build.VERSION.SDK_INT < 30)
            {
                UniSdkUtils.e(TAG, "can not handle this intent: "+intent);
                sdk.shareFinished(false);
            }
            else
            {
                // CODE lets the activity's result handling tell this launch apart from other
                // requests.
                activity.startActivityForResult(intent, CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sdk.shareFinished(false);
        }
    }
}
