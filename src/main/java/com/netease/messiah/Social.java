/*
 * Bridges native game code to a share SDK on Android. Native code calls share or shareToFriend
 * with a SOCIAL_* app type and content. The class maps the type to an SDK channel code with
 * getSharePlatform and checks that the target is installed. It then fills a ShareInfo and posts
 * SdkMgr.ntShare to the UI thread. Results come back through onShareFinished and go to
 * NativeOnShareEnd. initialize must run once before getInstance returns non-null and before this
 * object receives share results.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Social implements OnShareListener{
    /**
     * App types as native code passes them in; these are not the channel codes sent to ntShare,
     * which getSharePlatform derives from them.
     */
    public static final int SOCIAL_YIXIN            = 1;
    public static final int SOCIAL_SINA_WEIBO       = 2;
    public static final int SOCIAL_WEIXIN           = 3;
    public static final int SOCIAL_FACEBOOK         = 4;
    public static final int SOCIAL_TWITTER          = 5;
    public static final int SOCIAL_FACEBOOK_MESSENGER = 6;
    public static final int SOCIAL_QQ               = 7;
    public static final int SOCIAL_LINE		        = 8;
    public static final int SOCIAL_WHATSAPP		    = 9;
    public static final int SOCIAL_LINE_GAME		= 10;
    public static final int SOCIAL_TIKTOK           = 11;
    public static final int SOCIAL_DOUYIN           = 12;
    public static final int SOCIAL_GODLIKE          = 13;
    public static final int SOCIAL_KUAISHOU         = 14;
    public static final int SOCIAL_XHS              = 15;


    /**
     * Channel codes returned by getSharePlatform for SOCIAL_LINE_GAME and SOCIAL_XHS; every other
     * channel code is an inline literal there.
     */
    private static final int NT_SHARE_TYPE_LINE_GAME    = 300;
    private static final int NT_SHARE_TYPE_XHS     = 313;

    /**
     * Both limits bound the longer edge of a bitmap in pixels: THUMB_SIZE for the thumbnail,
     * MAX_SHARE_SIZE for the shared image itself.
     */
    private static final int THUMB_SIZE = 150;
    private static final int MAX_SHARE_SIZE = 1280;
    /**
     * Assigned only inside initialize, so it stays null for a constructed but uninitialized
     * object.
     */
    public static Social instance;

    private Activity m_context;
    /**
     * Guards initialize so the share listener is registered and instance assigned only on the
     * first call.
     */
    private boolean m_is_init = false;

    private final String TAG = "Messiah Social";

    static {
        // Must load before any native method runs, including NativeRegisterClass in the
        // constructor.
        System.loadLibrary("Game");
    }

    public Social(Activity context) {
        m_context = context;
        // Registration with native code happens at construction, before initialize, so native code
        // can know the class before results can arrive.
        NativeRegisterClass();
    }

    /**
     * Only logs when instance is null and still returns null, so callers must check the result
     * themselves.
     */
    public static Social getInstance() {
        Log.d("Social", "getSocial");
        if(instance == null) {
            Log.d("Social", "instance is null");
        }
        return instance;
    }

    public void initialize() {
        if (!m_is_init) {
            // Registering this as the listener is what routes SDK share completions into
            // onShareFinished; a later call on another object changes nothing, because the flag is
            // per object but instance keeps the first one.
            SdkMgr.getInst().setShareListener(this, 1);
            m_is_init = true;
            instance = this;
        }
    }

    /**
     * Scales by the ratio of THUMB_SIZE to the longer edge with filtering, e.g. 600x300 gives
     * scale 0.25 and a 150x75 thumbnail; images already within 150 pixels, and null, come back as
     * the same object.
     */
    private Bitmap getThumbBitmap(Bitmap b) {
        if (b == null) {
            Log.d(TAG, "thumb empty");
            return b;
        }
        int width = b.getWidth();
        int height = b.getHeight();
        float scale = (float) THUMB_SIZE / Math.max(width, height);
        if (scale < 1) {
            return Bitmap.createScaledBitmap(b, (int)(width*scale), (int)(height*scale), true);
        }
        return b;
    }

    /**
     * Downscales oversized images without filtering, e.g. 2560x1440 gives scale 0.5 and 1280x720;
     * null or images already within 1280 pixels are returned unchanged.
     */
    private Bitmap checkShareBitmap(Bitmap b) {
        if (b != null) {
            int width = b.getWidth();
            int height = b.getHeight();
            float scale = (float) MAX_SHARE_SIZE / Math.max(width, height);
            if (scale < 1) {
                Bitmap tmp = Bitmap.createScaledBitmap(b, (int)(width*scale), (int)(height*scale), false);
                // The source is recycled once the scaled copy exists, so callers must take
                // anything else they need from it, such as the thumbnail, before this call.
                b.recycle();
                return tmp;
            }
        }
        return b;
    }

    /**
     * Only app type 4, SOCIAL_FACEBOOK, proceeds; any other type returns without calling
     * NativeOnShareEnd.
     */
    public void fetchToken(int appType) {
        if(appType != 4){
            return;
        }
        int shareChannel = getSharePlatform(appType, false);

        final ShareInfo info = new ShareInfo();
        info.setShareChannel(shareChannel);
        info.setType("TYPE_GET_RTMP");
        // ntShare is always posted to the UI thread; info is final so the Runnable can capture it.
        m_context.runOnUiThread(
                new Runnable() {
                    public void run() {
                        SdkMgr.getInst().ntShare(info);
                    }
                }
        );
    }

    /**
     * Positional entry point; checks that fail here report synchronously through NativeOnShareEnd
     * with code 999, and no ntShare call is made.
     */
    public void shareToFriend(int appType, String title, String message,
                              String image_path, String image_url, String link, boolean cycle) {
        int shareChannel = getSharePlatform(appType, cycle);
        // getSharePlatform maps every known type to a nonzero code and returns unknown types
        // unchanged, so this branch is taken only for app type 0.
        if(shareChannel == 0){
            NativeOnShareEnd(appType, 999,"Do not support such share platform");
            return;
        }
        // Types not listed in hasSharePlatformInstalled count as installed and pass this check.
        if(!hasSharePlatformInstalled(appType)){
            NativeOnShareEnd(appType, 999,"share platform not installed");
            return;
        }

        Log.d(TAG,"app_type:" + String.valueOf(appType));
        Log.d(TAG,"title:" + title);
        Log.d(TAG,"message:" + message);
        Log.d(TAG,"image_path:" + image_path);
        Log.d(TAG,"image_url:" + image_url);
        Log.d(TAG,"link:" + link);
        Log.d(TAG,"cycle:" + String.valueOf(cycle));

        final ShareInfo info = new ShareInfo();
        info.setShareChannel(shareChannel);

        // Null and empty strings are treated alike as missing content.
        boolean has_image_path = (image_path != null && !image_path.equals(""));
        boolean has_image_url = (image_url != null && !image_url.equals(""));
        boolean has_link = (link != null && !link.equals(""));

        info.setTitle(title);
        info.setText(message);
        // message fills both text and description here, whereas share reads a separate desc key.
        info.setDesc(message);

        if(appType == Social.SOCIAL_FACEBOOK) {
            info.setShowShareDialog(true);
        }

        // A path yields a decoded bitmap only for the SOCIAL_YIXIN, SOCIAL_SINA_WEIBO and
        // SOCIAL_WEIXIN types and the two SOCIAL_FACEBOOK types; decodeFile gives null for an
        // unreadable file, and both helpers pass null through. Other types receive the path string
        // as a TYPE_IMAGE share.
        if(has_image_path){
            Log.d(TAG, "deal with image path----");
            if (appType == Social.SOCIAL_WEIXIN || appType == Social.SOCIAL_YIXIN || appType == Social.SOCIAL_SINA_WEIBO) {
                Bitmap bmp = BitmapFactory.decodeFile(image_path);
                // The thumbnail is built before checkShareBitmap because that call may recycle
                // bmp.
                Bitmap thumb = getThumbBitmap(bmp);
                Bitmap share = checkShareBitmap(bmp);
                // The full bitmap is attached only for a pure image share; when a URL or link is
                // also present, only the thumbnail goes along.
                if (!has_image_url && !has_link) {//图片分享
                    info.setShareBitmap(share);
                }
                info.setShareThumb(thumb);
            } else if( appType == Social.SOCIAL_FACEBOOK || appType == Social.SOCIAL_FACEBOOK_MESSENGER) {
                Bitmap bmp = BitmapFactory.decodeFile(image_path);
                Bitmap share = checkShareBitmap(bmp);
                if (!has_image_url && !has_link) {//图片分享
                    info.setShareBitmap(share);
                    info.setType("TYPE_IMAGE");
                    info.setImage(image_path);
                }
            } else {
                info.setImage(image_path);
                info.setType("TYPE_IMAGE");
            }
        }

        // Runs after the path block, so an image URL replaces any image path set there; for the
        // SOCIAL_FACEBOOK types it also turns a TYPE_IMAGE share into TYPE_LINK.
        if(has_image_url){
            Log.d(TAG, "deal with image url");
            info.setImage(image_url);
            if(appType == Social.SOCIAL_FACEBOOK || appType == Social.SOCIAL_FACEBOOK_MESSENGER) {
                info.setType("TYPE_LINK");
            }
        }

        if(has_link){
            info.setLink(link);
            if(appType == Social.SOCIAL_FACEBOOK || appType == Social.SOCIAL_FACEBOOK_MESSENGER) {
                info.setType("TYPE_LINK");
            }
        }
        m_context.runOnUiThread(
                new Runnable() {
                    public void run() {
                        SdkMgr.getInst().ntShare(info);
                    }
                }
        );
    }

    /**
     * JSON entry point; SOCIAL_LINE_GAME and SOCIAL_TIKTOK are passed whole to their own handlers
     * before any parsing or checks.
     */
    public void share(int appType,String jsonparms) {
        if (appType == Social.SOCIAL_LINE_GAME){
            shareToLineGame(appType, jsonparms);
            return;
        } else if (appType == Social.SOCIAL_TIKTOK) {
            shareToTiktok(appType, jsonparms);
            return;
        }
        Map<String,String> dict = new HashMap<String,String>();
        try {
            // On malformed JSON the exception is only printed, keys read before the failure stay
            // in dict, and missing fields default to empty strings below.
            JSONObject jobj = new JSONObject(jsonparms);

            Iterator<String> iter = jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // getString coerces non-string JSON values, so a JSON boolean true is stored as
                // the string "true".
                String value = jobj.getString(key);
                dict.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String title      = dict.containsKey("title") ? dict.get("title") : "";
        final String message    = dict.containsKey("message") ? dict.get("message") : "";
        final String desc    = dict.containsKey("desc") ? dict.get("desc") : "";
        final String imgpath    = dict.containsKey("imgpath") ? dict.get("imgpath") : "";
        final String imgurl     = dict.containsKey("imgurl") ? dict.get("imgurl") : "";
        final String link       = dict.containsKey("link") ? dict.get("link") : "";
        final String videopath  = dict.containsKey("videopath") ? dict.get("videopath") : "";
        final String tag        = dict.containsKey("tag") ? dict.get("tag") : "";
        // parseBoolean is true only for "true" in any case, so an absent key yields false.
        final boolean cycle = Boolean.parseBoolean(dict.containsKey("cycle") ? dict.get("cycle"):"");
        final boolean miniprogram = Boolean.parseBoolean(dict.containsKey("miniprogram") ? dict.get("miniprogram"):"");

        int shareChannel = getSharePlatform(appType, cycle);
        // Unlike shareToFriend, the mini-program branch below runs after this check but before the
        // install check.
        if(shareChannel == 0){
            NativeOnShareEnd(appType, 999,"Do not support such share platform");
            return;
        }
        if(miniprogram){
            // shareToWechatMiniProgram returns without any callback unless appType is
            // SOCIAL_WEIXIN.
            shareToWechatMiniProgram(appType, jsonparms);
            return;
        }
        if(!hasSharePlatformInstalled(appType)){
            NativeOnShareEnd(appType, 999,"share platform not installed");
            return;
        }

        final ShareInfo info = new ShareInfo();
        info.setShareChannel(shareChannel);

        boolean has_image_path = (imgpath != null && !imgpath.equals(""));
        boolean has_image_url = (imgurl != null && !imgurl.equals(""));
        boolean has_link = (link != null && !link.equals(""));
        boolean has_video_path = (videopath != null && !videopath.equals(""));
        boolean has_tag = (tag != null && !tag.equals(""));
        // Title, message and desc do not count as content, so a share with only text becomes
        // TYPE_TEXT_ONLY below.
        boolean no_content = !has_image_path && !has_image_url &&
                !has_link && !has_video_path;

        info.setTitle(title);
        info.setText(message);
        info.setDesc(desc);

        // For SOCIAL_DOUYIN the tag is attached even when no video is shared.
        if(appType == SOCIAL_DOUYIN && has_tag){
            info.setTag(tag);
        }

        if(appType == Social.SOCIAL_FACEBOOK) {
            info.setShowShareDialog(true);
        }

        // The blocks below each set the type in turn, so the last applicable one wins: video over
        // link or URL, and those over image.
        if(has_image_path){
            Log.d(TAG, "deal with image path----");
            if (appType == Social.SOCIAL_WEIXIN || appType == Social.SOCIAL_YIXIN || appType == Social.SOCIAL_SINA_WEIBO) {
                Bitmap bmp = BitmapFactory.decodeFile(imgpath);
                Bitmap thumb = getThumbBitmap(bmp);
                Bitmap share = checkShareBitmap(bmp);
                if (!has_image_url && !has_link) {//图片分享
                    info.setShareBitmap(share);
                }
                info.setShareThumb(thumb);
            } else if( appType == Social.SOCIAL_FACEBOOK || appType == Social.SOCIAL_FACEBOOK_MESSENGER) {
                Bitmap bmp = BitmapFactory.decodeFile(imgpath);
                Bitmap share = checkShareBitmap(bmp);
                if (!has_image_url && !has_link) {//图片分享
                    info.setShareBitmap(share);
                    info.setType("TYPE_IMAGE");
                    info.setImage(imgpath);
                }
            } else {
                info.setImage(imgpath);
                info.setType("TYPE_IMAGE");
            }
        }

        if(has_image_url){
            Log.d(TAG, "deal with image url");
            info.setImage(imgurl);
            if( appType == Social.SOCIAL_FACEBOOK || appType == Social.SOCIAL_FACEBOOK_MESSENGER) {
                info.setType("TYPE_LINK");
            }
        }

        if(has_link){
            info.setLink(link);
            if( appType == Social.SOCIAL_FACEBOOK || appType == Social.SOCIAL_FACEBOOK_MESSENGER) {
                info.setType("TYPE_LINK");
            }
        }

        // A video path forces TYPE_VIDEO for every app type, and its tag is attached whatever the
        // platform.
        if(has_video_path){
            info.setVideoUrl(videopath);
            info.setType("TYPE_VIDEO");
            if(has_tag){
                info.setTag(tag);
            }
        }

        if(no_content){
            info.setType("TYPE_TEXT_ONLY");
        }


        m_context.runOnUiThread(
                new Runnable() {
                    public void run() {
                        SdkMgr.getInst().ntShare(info);
                    }
                }
        );
    }

    /**
     * Every key is required except the alt-text pair; a missing one is logged and the method
     * returns without calling ntShare or NativeOnShareEnd, and there is no install check on this
     * path.
     */
    private void shareToLineGame(int appType,String jsonparms){
        if (appType != Social.SOCIAL_LINE_GAME) {
            return;
        }

        Map<String, String> dict = new HashMap<String, String>();
        try {
            JSONObject jobj = new JSONObject(jsonparms);

            Iterator<String> iter = jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jobj.getString(key);
                dict.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ShareInfo info = new ShareInfo();
        info.setShareChannel(getSharePlatform(appType, false));
        // The channel is already set on info before the key checks, but info is discarded if any
        // check fails.
        if (!dict.containsKey("templateId")) {
            Log.d(TAG, "templateId not found");
            return;
        }
        String templateId = dict.get("templateId");
        info.setTemplateId(templateId);

        List<String> userList = new ArrayList<String>();
        if (!dict.containsKey("userId")) {
            Log.d(TAG, "userId not found");
            return;
        }
        String userId = dict.get("userId");
        // Only one recipient is supported; the list always holds the single userId.
        userList.add(userId);

        String title = "";
        Map<String,String> textMsg = new HashMap<String, String>();
        Map<String,String> altTextMsg = new HashMap<String, String>();
        Map<String,String> linkTextMsg = new HashMap<String, String>();

        if (!dict.containsKey("textMsgKey") || !dict.containsKey("textMsgVal")) {
            Log.d(TAG, "textMsgKey or textMsgVal not found");
            return;
        }
        String textMsgKey = dict.get("textMsgKey");
        String textMsgVal = dict.get("textMsgVal");
        // The title is a one-entry JSON object built by formatting, e.g. key "k" and value "v"
        // give {"k":"v"}; the strings are inserted as they are.
        title = String.format("{\"%s\":\"%s\"}", textMsgKey, textMsgVal);

        if (!dict.containsKey("subTextMsgKey") || !dict.containsKey("subTextMsgVal")) {
            Log.d(TAG, "subTextMsgKey or subTextMsgVal not found");
            return;
        }
        String subTextMsgKey = dict.get("subTextMsgKey");
        String subTextMsgVal = dict.get("subTextMsgVal");
        textMsg.put(subTextMsgKey, subTextMsgVal);

        if (dict.containsKey("altTextMsgKey") && dict.containsKey("altTextMsgVal")) {
            String altTextMsgKey = dict.get("altTextMsgKey");
            String altTextMsgVal = dict.get("altTextMsgVal");
            altTextMsg.put(altTextMsgKey, altTextMsgVal);
        }
        if (dict.containsKey("linkTextMsgKey") && dict.containsKey("linkTextMsgVal")) {
            String linkTextMsgKey = dict.get("linkTextMsgKey");
            String linkTextMsgVal = dict.get("linkTextMsgVal");
            linkTextMsg.put(linkTextMsgKey, linkTextMsgVal);
        } else {
            Log.d(TAG, "linkTextMsgKey or linkTextMsgVal not found");
            return;
        }

        info.setToUserList(userList);
        info.setTitle(title);
        info.setTextMsg(textMsg);
        // The alt-text map is attached only when both of its keys were supplied.
        if (!altTextMsg.isEmpty()) {
            info.setAltTextMsg(altTextMsg);
        }
        info.setLinkTextMsg(linkTextMsg);
        m_context.runOnUiThread(
            new Runnable() {
                public void run() {
                    SdkMgr.getInst().ntShare(info);
                }
            }
        );
    }

    /**
     * Only videoUrl is read; the type is fixed to TYPE_VIDEO, and a missing URL returns silently
     * with no callback.
     */
    private void shareToTiktok(int appType,String jsonparms){
        if (appType != Social.SOCIAL_TIKTOK) {
            return;
        }

        Map<String, String> dict = new HashMap<String, String>();
        try {
            JSONObject jobj = new JSONObject(jsonparms);

            Iterator<String> iter = jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jobj.getString(key);
                dict.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ShareInfo info = new ShareInfo();
        info.setShareChannel(getSharePlatform(appType, false));
        info.setType("TYPE_VIDEO");
        if (!dict.containsKey("videoUrl")) {
            Log.d(TAG, "videoUrl not found");
            return;
        }
        String videoUrl = dict.get("videoUrl");
        info.setVideoUrl(videoUrl);

        m_context.runOnUiThread(
            new Runnable() {
                public void run() {
                    SdkMgr.getInst().ntShare(info);
                }
            }
        );
    }

    /**
     * The channel is the literal 301 instead of a getSharePlatform result, so the cycle flag does
     * not apply; userName is required, while path and miniProgramType are optional.
     */
    private void shareToWechatMiniProgram(int appType, String jsonparms){
        if (appType != Social.SOCIAL_WEIXIN) {
            return;
        }

        Map<String, String> dict = new HashMap<String, String>();
        try {
            JSONObject jobj = new JSONObject(jsonparms);

            Iterator<String> iter = jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jobj.getString(key);
                dict.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ShareInfo info = new ShareInfo();
        info.setShareChannel(301);


        if (!dict.containsKey("userName")) {
            Log.d(TAG, "userName not found");
            return;
        }
        String userName = dict.get("userName");
        info.setUserName(userName);

        if(dict.containsKey("path")) {
            info.setPath(dict.get("path"));
        }
        if (dict.containsKey("miniProgramType")) {
            info.setMiniProgramType(String.valueOf(dict.get("miniProgramType")));
        }

        m_context.runOnUiThread(
            new Runnable() {
                public void run() {
                    SdkMgr.getInst().ntShare(info);
                }
            }
        );
    }

    /**
     * App type 0 is always reported, whatever share finished; ret is 0 on success and -1 on
     * failure, and a null SDK callback message is sent as an empty string.
     */
    @Override
    public void onShareFinished(boolean success){
        Log.d(TAG, "on share finished");
        String result = SdkMgr.getInst().getPropStr("NT_CALLBACK_MESSAGE");

        if (result == null) {
            NativeOnShareEnd(0, success ? 0 : -1,"");
        } else {
            NativeOnShareEnd(0, success ? 0 : -1,result);
        }
    }

    /**
     * Any exception from the package lookup, including a package that is not found, counts as not
     * installed.
     */
    boolean hasPackageInstalled(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = m_context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (packageInfo == null) {
            return false;
        }
        else{
            return true;
        }
    }
    /**
     * Some types are checked through the SDK's platform registry and others by package lookup;
     * SOCIAL_LINE and SOCIAL_LINE_GAME share one package check, and any type not listed, such as
     * SOCIAL_KUAISHOU or SOCIAL_WHATSAPP, is reported as installed.
     */
    public boolean hasSharePlatformInstalled(int appType) {

        if(appType == SOCIAL_YIXIN){
            return SdkMgr.getInst().ntHasPlatform("Yixin");
        }
        else if(appType == SOCIAL_SINA_WEIBO) {
            return SdkMgr.getInst().ntHasPlatform("Weibo");
        }
        else if(appType == SOCIAL_WEIXIN) {
            return SdkMgr.getInst().ntHasPlatform("Weixin");
        }
        else if(appType == SOCIAL_FACEBOOK) {
            return hasPackageInstalled("com.facebook.katana");
        }
        else if(appType == SOCIAL_TWITTER) {
            return hasPackageInstalled("com.twitter.android");
        }
        else if(appType == SOCIAL_FACEBOOK_MESSENGER) {
            return hasPackageInstalled("com.facebook.orca");
        }
        else if(appType == SOCIAL_QQ) {
            return SdkMgr.getInst().ntHasPlatform("QQ");
        }
        else if(appType == SOCIAL_LINE || appType == SOCIAL_LINE_GAME) {
            return hasPackageInstalled("jp.naver.line.android");
        }
        else if(appType == SOCIAL_TIKTOK) {
            return SdkMgr.getInst().ntHasPlatform("TikTok");
        }
        else if(appType == SOCIAL_DOUYIN){
            return SdkMgr.getInst().ntHasPlatform("douyinshare");
        }
        else if(appType == SOCIAL_GODLIKE) {
            return SdkMgr.getInst().ntHasPlatform("Godlike");
        }
        else if(appType == SOCIAL_XHS) {
            return SdkMgr.getInst().ntHasPlatform("xhsshare");
        } else {
            return true;
        }
    }

    /**
     * The cycle flag only changes the result for SOCIAL_YIXIN, SOCIAL_WEIXIN and SOCIAL_QQ, e.g.
     * SOCIAL_WEIXIN gives 101, or 102 with cycle set. Types without a branch, such as SOCIAL_LINE
     * (8) or SOCIAL_WHATSAPP (9), fall through and are returned unchanged as their own channel
     * code.
     */
    public int getSharePlatform(int appType, boolean cycle){
        if(appType == SOCIAL_YIXIN){
            if(cycle){
                return 104;
            }else{
                return 103;
            }
        }
        else if(appType == SOCIAL_SINA_WEIBO) {
            return 100;
        }
        else if(appType == SOCIAL_WEIXIN) {
            if(cycle){
                return 102;
            }else{
                return 101;
            }
        }
        else if(appType == SOCIAL_FACEBOOK) {
            return 108;
        }
        else if(appType == SOCIAL_TWITTER) {
            return 111;
        }
        else if(appType == SOCIAL_FACEBOOK_MESSENGER) {
            return 115;
        }
        else if(appType == SOCIAL_QQ) {
            if(cycle){
                return 106;
            }else{
                return 105;
            }
        }
        else if(appType == SOCIAL_LINE_GAME){
            return NT_SHARE_TYPE_LINE_GAME;
        }
        else if(appType == SOCIAL_DOUYIN){
            return 302;
        }
        else if(appType == SOCIAL_TIKTOK){
            return 305;
        }
        else if(appType == SOCIAL_GODLIKE){
            return 124;
        }
        else if(appType == SOCIAL_KUAISHOU){
            return 303;
        }
        else if(appType == SOCIAL_XHS){
            return NT_SHARE_TYPE_XHS;
        } else {
            return appType;
        }
    }

    /**
     * Implemented in the Game library. NativeOnShareEnd carries an app type, a result code and a
     * message; this class reports 999 for its own pre-checks and 0 or -1 for SDK results.
     */
    public static native void NativeRegisterClass();
    public static native void NativeOnShareEnd(int app_type, int ret, String msg);
}
