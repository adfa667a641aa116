/*
 * Connects the unified SDK base to the TikTok open SDK, mainly to share images and videos, with
 * login faked locally and payment turned off. init must run first: it builds the static
 * TikTokOpenApi from the configured client key, and share, hasPlatform and extendFunc all use that
 * object. share downloads remote http or ftp media, then calls itself again on the UI thread with
 * the local path. Local files are turned into content URIs that the TikTok app is allowed to read
 * before the request goes to the API. login stores fixed uid and session strings, which
 * getLoginUid and getLoginSession read back.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.base.ImageObject;
import com.bytedance.sdk.open.tiktok.base.MediaContent;
import com.bytedance.sdk.open.tiktok.base.VideoObject;
import com.bytedance.sdk.open.tiktok.share.Share;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.tiktok.DownLoadTask;
import com.netease.ntunisdk.tiktok.DownloadCallback;
import com.netease.ntunisdk.tiktok.DownloadItem;
import com.netease.ntunisdk.tiktok.DownloadType;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SdkTikTok extends SdkBase {

    private static final String TAG = "SdkTikTok";
    private static final String SDK_VERSION = "0.2.0.2";

    /**
     * Static and shared by all instances; it stays null until init runs, which is why hasPlatform
     * checks it for null.
     */
    public static TikTokOpenApi tiktokOpenApi;

    /**
     * Marks this channel as a second channel with no billing, so checkOrder is left empty.
     */
    public SdkTikTok(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1); // 二渠道
        setPropInt("INNER_MODE_NO_PAY", 1); // 不计费
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getChannel() {
        return "tiktok";
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void init(final OnFinishInitListener listener) {
        setFeature("FEATURE_HAS_SHARE", true);         // 添加分享功能标识
        UniSdkUtils.d(TAG, "init...");
        String clientkey = getPropStr("TIKTOK_CLIENT_KEY");
        UniSdkUtils.d(TAG, "clientkey:" + clientkey);
        //创建TikTokOpenApi对象，并缓存对象
        TikTokOpenConfig config = new TikTokOpenConfig(clientkey);
        TikTokOpenApiFactory.init(config);
        tiktokOpenApi = TikTokOpenApiFactory.create((Activity) myCtx);
        listener.finishInit(0);
    }

    @Override
    protected void doSepcialConfigVal(JSONObject jo) {
        doConfigVal(jo, "TIKTOK_CLIENT_KEY");
    }

    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "share...");
        UniSdkUtils.d(TAG, "shareInfo：" + shareInfo);
        if (shareInfo == null) {
            UniSdkUtils.d(TAG, "shareInfo is null");
            shareFinished(false);
            return;
        }
        shareInfo.getText();
        shareInfo.getTitle();
        String image = shareInfo.getImage();
        String videoUrl = shareInfo.getVideoUrl();
        shareInfo.getShareThumb();

        Share.Request request = new Share.Request();
        request.callerLocalEntry = "com.netease.newspikeme.tiktokapi.TikTokEntryActivity";
        // Only TYPE_IMAGE and TYPE_VIDEO are handled; any other type returns without sharing or
        // calling shareFinished.
        if ("TYPE_IMAGE".equals(shareInfo.getType())) {
            UniSdkUtils.d(TAG, "Tiktok share Image!");
            if (TextUtils.isEmpty(image)) {
                UniSdkUtils.e(TAG, "image not exist");
                shareFinished(false);
                return;
            }
            if (!TextUtils.isEmpty(image) && (image.startsWith("http") || image.startsWith("ftp"))) {
                UniSdkUtils.i(TAG, "download it firstly");
                DownLoadTask.downloadItem((Activity) myCtx, new DownloadItem(image, DownloadType.Image, "image", ".jpg"),
                        new DownloadCallback<DownloadItem>() {
                            @Override
                            public void onFinish(DownloadItem t) {
                                if (t == null || TextUtils.isEmpty(t.path)) {
                                    UniSdkUtils.e(TAG, "[" + image + "] download failed");
                                    shareFinished(false);
                                    return;
                                }

                                // The remote URL is replaced with the local path so that the
                                // second share call skips the download branch instead of
                                // downloading again.
                                shareInfo.setImage(t.path);
                                UniSdkUtils.e(TAG, "[" + image + "] download success:" + t.path);

                                ((Activity) myCtx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        share(shareInfo);
                                    }
                                });
                            }
                        });
                return;
            }
            ArrayList<String> mContentDescriptionList = new ArrayList<>();
            if (image.contains("://")) {
                mContentDescriptionList.add(image);
                UniSdkUtils.d(TAG, "contentUri:" + image);
            } else {
                String contentUri = getFileUri(myCtx, image);
                mContentDescriptionList.add(contentUri);
                UniSdkUtils.d(TAG, "contentUri:" + contentUri);
            }

            ImageObject imageObject = new ImageObject();
            // The list always holds exactly one entry here, even though the field accepts several
            // images.
            imageObject.mImagePaths = mContentDescriptionList; // 分享本地多张图片

            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = imageObject; // 设置图片数据
            request.mMediaContent = mediaContent; // 设置请求中多媒体数据
            tiktokOpenApi.share(request); // 分享，方法内部启动TikTok

        } else if ("TYPE_VIDEO".equals(shareInfo.getType())) {
            UniSdkUtils.d(TAG, "Tiktok share Video!");
            if (TextUtils.isEmpty(videoUrl)) {
                UniSdkUtils.e(TAG, "videoUrl not exist");
                shareFinished(false);
                return;
            }
            // Same two-pass download flow as for images, saving the file with a ".mp4" suffix and
            // writing the local path back through setVideoUrl.
            if (!TextUtils.isEmpty(videoUrl) && (videoUrl.startsWith("http") || videoUrl.startsWith("ftp"))) {
                UniSdkUtils.i(TAG, "download it firstly");
                DownLoadTask.downloadItem((Activity) myCtx, new DownloadItem(videoUrl, DownloadType.Video, "video", ".mp4"),
                        new DownloadCallback<DownloadItem>() {
                            @Override
                            public void onFinish(DownloadItem t) {
                                if (t == null || TextUtils.isEmpty(t.path)) {
                                    UniSdkUtils.e(TAG, "[" + videoUrl + "] download failed");
                                    shareFinished(false);
                                    return;
                                }

                                // Without this write-back the recursive call would see the URL
                                // again and loop on downloads.
                                shareInfo.setVideoUrl(t.path);
                                UniSdkUtils.e(TAG, "[" + videoUrl + "] download success:" + t.path);

                                ((Activity) myCtx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        share(shareInfo);
                                    }
                                });
                            }
                        });
                return;
            }
            ArrayList<String> mContentDescriptionList = new ArrayList<>();
            if (videoUrl.contains("://")) {
                mContentDescriptionList.add(videoUrl);
                UniSdkUtils.d(TAG, "contentUri:" + videoUrl);
            } else {
                String contentUri = getFileUri(myCtx, videoUrl);
                mContentDescriptionList.add(contentUri);
                UniSdkUtils.d(TAG, "contentUri:" + contentUri);
            }

            VideoObject videoObject = new VideoObject();
            videoObject.mVideoPaths = mContentDescriptionList; // 本地视频

            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = videoObject; // 设置视频数据
            request.mMediaContent = mediaContent; // 设置请求数据
            // Only the video request carries the share text in mState and a hashtag list. A
            // non-empty tag becomes a one-element list; an empty tag leaves mHashTagList unset.
            request.mState = shareInfo.getText();
            String tag = shareInfo.getTag();
            if (!TextUtils.isEmpty(tag)) {
                ArrayList<String> hashtag = new ArrayList<>();
                hashtag.add(tag);
                request.mHashTagList = hashtag;
            }
            tiktokOpenApi.share(request); // 分享，方法内部启动TikTok
        }
    }



    /**
     * The authority is the package name plus ".unidouyin.fileprovider", so for package
     * "com.example" it is "com.example.unidouyin.fileprovider", and a provider with that authority
     * must be declared. Read permission is granted to two fixed package names so the receiving app
     * can open the URI. The file parameter name is image, but the method is also used for videos.
     */
    public String getFileUri(Context context, String file) {
        File image = new File(file);

        Uri imgUri = UniDouYinFileProvider.getUriForFile(context, myCtx.getPackageName() + ".unidouyin.fileprovider", image);

        context.grantUriPermission("com.zhiliaoapp.musically", imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.trill", imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return imgUri.toString();
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        if (shareInfo.getShareChannel() == 305) {
            return getChannel();
        }
        return "";
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        // Returns the UIN prop set by login, or an empty string before login.
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public boolean hasPlatform(String channelName) {
        if("TikTok".equalsIgnoreCase(channelName)){
            UniSdkUtils.d(TAG,"api不为空");
            if(tiktokOpenApi != null){
                UniSdkUtils.d(TAG,"返回是否安装");
                boolean flag = tiktokOpenApi.isAppInstalled() ;
                int func = flag ? 1 : 0;
                SdkMgr.getInst().setPropInt("TIKTOK_IS_INSTALLED",func);
                return flag;
            }else{
                return false;
            }
        }
        return false;
    }


    @Override
    public void extendFunc(String s) {
        //JSON: {"methodId": "isInstalledAndSupportedShare",}
        UniSdkUtils.i(TAG, "extendFunc: " + s);

        try {
            String methodId = "";

            JSONObject jo = new JSONObject(s);
            methodId = jo.optString("methodId", "");

            if ("isInstalledAndSupportedShare".equalsIgnoreCase(methodId)) {
                int isAppInstalled = tiktokOpenApi.isAppInstalled()? 1:0;
                SdkMgr.getInst().setPropInt("TIKTOK_IS_INSTALLED",isAppInstalled);
                int isTiktokShareSupported = tiktokOpenApi.isAppSupportShare()? 1:0;
                SdkMgr.getInst().setPropInt("TIKTOK_SHARE_IS_SUPPORTED",isTiktokShareSupported);
                UniSdkUtils.d(TAG, "isAppInstalled:" + isAppInstalled);
                UniSdkUtils.d(TAG, "isAppSupportShare:" + isTiktokShareSupported);
                JSONObject returnJo = new JSONObject();
                try {
                    returnJo.put("channel", "tiktok");
                    // Echoes methodId in the casing the caller sent, since the match above ignores
                    // case.
                    returnJo.put("methodId", methodId);
                    returnJo.put("TIKTOK_IS_INSTALLED", isAppInstalled);
                    returnJo.put("TIKTOK_SHARE_IS_SUPPORTED", isTiktokShareSupported);
                } catch (Exception e) {
                }

                extendFuncCall(returnJo.toString());
            } else {
                UniSdkUtils.w(TAG, "unknown function:" + methodId);
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "extendFunc exception:" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void login() {
        setPropStr("UIN","TikTokSharesdkUid");
        setPropStr("SESSION","TikTokSharesdkSession");
        setPropInt("LOGIN_STAT",1);
        loginDone(0);
    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

}
