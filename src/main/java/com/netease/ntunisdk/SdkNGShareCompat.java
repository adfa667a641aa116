/*
 * Provides a share-only channel on top of SdkBase: login is filled with fixed values, and each
 * share request becomes an ACTION_SEND intent aimed at an app picked from the request's share
 * channel number. doShare first lets shouldIncept forward the request to another SDK instance. It
 * may then ask for floating-window permission and settles the share type. Remote images, in-memory
 * bitmaps and remote videos go through async helpers that rewrite the ShareInfo and re-enter the
 * flow. Local files get a Uri from GetFileUriAsyncTask before shareAfterUriGot starts the activity
 * with REQ_CODE, and mShareStarted then ties that launch to the pause/resume callbacks, where
 * DelayHandler reports the share as finished.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.sharecompat.DownloadUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SdkNGShareCompat extends SdkBase {

    private static final String TAG = "UniSDK share_compat";
    private static final String CHANNEL = "ngshare_compat";
    private static final String VER = "3.2";
    private static final String FACEBOOK_SDK = "facebook_sdk";
    private static final String TWITTER = "twitter";

    /**
     * Masking with 0xffff keeps the request code within 0..65535; the same value is matched in
     * sdkOnActivityResult and published as REQ_CODE_COPY.
     */
    private static final int REQ_CODE = Math.abs(-1486565640) & 0xffff;
    public static final int REQ_CODE_COPY = REQ_CODE;
    // save name: cached_[create timestamp].ext

    private boolean mShareStarted = false;
    /**
     * Created in init, so it is null before init runs; sdkOnPause checks for that, while
     * sdkOnResume only reaches it once mShareStarted is true.
     */
    private Handler mDelayHandler;
    /**
     * Share channel numbers that shouldIncept hands to the instance stored under FACEBOOK_SDK,
     * when such an instance exists; filled in init, and as a set it ignores the repeats a second
     * init would add.
     */
    private final Set<Integer> mFbChannels = new HashSet<>();
    /**
     * Same role as mFbChannels, for the instance stored under TWITTER.
     */
    private final Set<Integer> mTwChannels = new HashSet<>();
    /**
     * Built lazily by getLoginInstMap on the first shouldIncept call and kept afterwards, so
     * instances registered later, or an empty result from a failed lookup, stay as first seen.
     */
    private Map<String, SdkBase> shareInstMap = null;
    /**
     * Recomputed on every doShare pass; sdkOnPause shows the floating button only when this and
     * mShareStarted are both true.
     */
    private boolean mShouldShow = false;

    public SdkNGShareCompat(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");
        // Share support is announced here rather than in the constructor; finishInit(0) is called
        // right away, without waiting for the cache cleanup started below.
        setFeature("FEATURE_HAS_SHARE", true);
        AppPackageUtil.init(myCtx);
        mFbChannels.add(108);
        mFbChannels.add(116);
        mFbChannels.add(115);
        mTwChannels.add(111);
        mTwChannels.add(202);

        // Deletes cached_ files left by DownloadImageAsyncTask on a background thread; the handler
        // is created after this and before finishInit.
        new RemoveCacheAsyncTask().execute(myCtx);
        mDelayHandler = new DelayHandler(this);
        listener.finishInit(0);
    }


    @Override
    public void login() {
        // No real account is involved: fixed UIN and SESSION strings and LOGIN_STAT 1 are stored,
        // then loginDone(0) is reported synchronously.
        setPropStr("UIN", "NGSshareUid");
        setPropStr("SESSION", "NGSshareSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // Before login the session reads "not_login" and the uid below reads an empty string,
        // instead of the stored props.
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to FloatingButtonUtil; a REQ_CODE match is only logged, so the
        // share outcome is not read from resultCode or data but reported through the DelayHandler
        // path that sdkOnResume starts.
        UniSdkUtils.d(TAG, "sdkOnActivityResult..." + requestCode + "/" + resultCode);
        UniSdkUtils.i(TAG, "canShow=" + FloatingButtonUtil.canShowFloatBtn(myCtx));
        FloatingButtonUtil.onActivityResult(requestCode);

        if (REQ_CODE == requestCode) {
            UniSdkUtils.i(TAG, "bingo");
        }
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.d(TAG, "sdkOnPause");
        UniSdkUtils.i(TAG, "canShow=" + FloatingButtonUtil.canShowFloatBtn(myCtx));
        // Dropping the pending message 1 means a resume followed by a pause within 500 ms reports
        // nothing and leaves mShareStarted set; for example, a resume at 0 ms and a pause at 300
        // ms cancel the report due at 500 ms.
        if (mDelayHandler != null) mDelayHandler.removeMessages(1);

        // The floating button is shown only for a launched share whose doShare pass set
        // mShouldShow.
        if (mShareStarted && mShouldShow) {
            FloatingButtonUtil.startSingle(myCtx);
        }
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG, "sdkOnResume");
        UniSdkUtils.i(TAG, "canShow=" + FloatingButtonUtil.canShowFloatBtn(myCtx));
        // Schedules message 1 for 500 ms later; if no pause removes it, DelayHandler stops the
        // floating button, calls shareFinished(false) and clears mShareStarted.
        if (mShareStarted) {
            mDelayHandler.sendEmptyMessageDelayed(1, 500L);
        }
    }

    @Override
    public void sdkOnStop() {
        UniSdkUtils.d(TAG, "sdkOnStop");
    }

    @Override
    public void sdkOnRestart() {
        UniSdkUtils.d(TAG, "sdkOnRestart");
    }

    @Override
    public void exit() {
        // Stops the floating button before the base exit runs.
        if (myCtx != null) {
            FloatingButtonUtil.stop(myCtx);
        }
        super.exit();
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        // Unused
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    /**
     * A share counts as having an image when any of the path, bitmap or thumb is present; a null
     * ShareInfo gives false, and an empty path string counts as absent.
     */
    private boolean hasImage(ShareInfo shareInfo) {
        return shareInfo != null
                && (!TextUtils.isEmpty(shareInfo.getImage())
                || shareInfo.getShareBitmap() != null
                || shareInfo.getShareThumb() != null);
    }

    /**
     * Like hasImage, these null-safe checks treat an empty string as absent; doShare's type
     * fallback probes them in the order image, link, video, text.
     */
    private boolean hasVideo(ShareInfo shareInfo) {
        return shareInfo != null && !TextUtils.isEmpty(shareInfo.getVideoUrl());
    }

    private boolean hasLink(ShareInfo shareInfo) {
        return shareInfo != null && !TextUtils.isEmpty(shareInfo.getLink());
    }

    private boolean hasText(ShareInfo shareInfo) {
        return shareInfo != null && !TextUtils.isEmpty(shareInfo.getText());
    }

    @Override
    public void logout() {
        // Unused
    }

    @Override
    public void openManager() {
        // Unused
    }

    @Override
    public void upLoadUserInfo() {
        // Unused
    }

    /**
     * Public setter for the flag that sdkOnPause, sdkOnResume and DelayHandler read; setting it
     * true makes the next resume schedule the 500 ms finish report.
     */
    public void setmShareStarted(boolean mShareStarted) {
        this.mShareStarted = mShareStarted;
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        try {
            // Channels 103 and 104 answer with this class's channel name; any other number, or an
            // exception such as the NullPointerException from a null shareInfo, falls through to
            // the base result.
            final int sharedChanel = shareInfo.getShareChannel();
            UniSdkUtils.e(TAG, "specialShareChannel -> shareChannel: " + sharedChanel);
            if (sharedChanel == 103 ||
                    sharedChanel == 104) {
                return getChannel();
            }
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) e.printStackTrace();
            UniSdkUtils.e(TAG, "specialShareChannel -> e: " + e.getMessage());
        }
        return super.specialShareChannel(shareInfo);
    }

    @Override
    public void share(final ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "share: " + shareInfo);
        // Clearing SHARE_WITH_COMPAT lets shouldIncept forward the request; extendFunc sets it
        // instead, so shares entering there stay in this class.
        setFeature("SHARE_WITH_COMPAT", false);
        doShare(shareInfo);
    }

    /**
     * Several branches finish async work and call doShare or share again with a rewritten
     * ShareInfo, so one request can pass through here more than once before an intent is built.
     */
    private void doShare(final ShareInfo shareInfo) {

        // Checked on every pass, so a request re-entering after the permission delay or a download
        // can still be forwarded at that point.
        if (shouldIncept(shareInfo)) {
            UniSdkUtils.i(TAG, "shouldIncept=true");
            return;
        }

        // All three must hold: PackageTable lists the channel for the floating button, the app
        // already has floating-window permission, and the global NGSHARE_COMPAT_BACK_GAME_BTN
        // feature is on.
        mShouldShow = (PackageTable.shouldShowFloating(shareInfo.getShareChannel())
                && FloatingButtonUtil.hasFloatingPermission(myCtx))
                && SdkMgr.getInst().hasFeature("NGSHARE_COMPAT_BACK_GAME_BTN");

        // When the button is wanted but cannot be shown yet and FloatingButtonUtil says to ask,
        // the share is paused for the permission request, and myCtx must be an Activity here.
        // After the callback a progress dialog covers a 2000 ms wait, then doShare restarts from
        // the top.
        if (mShouldShow && !FloatingButtonUtil.canShowFloatBtn(myCtx) && FloatingButtonUtil.shouldReqPermission(myCtx)) {
            FloatingButtonUtil.reqPermission((Activity) myCtx, new FloatingButtonUtil.Callback() {
                @Override
                public void done() {
                    // wait for a while, then continue the share procedure
                    final ProgressDialog progressDialog = new ProgressDialog(myCtx);
                    progressDialog.show();
                    // mDelayHandler runs on the main looper, so the dialog is dismissed on the
                    // main thread; this Runnable takes the callback path and never reaches
                    // DelayHandler.handleMessage.
                    mDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            doShare(shareInfo);
                        }
                    }, 2000L);
                }
            });
            return;
        }

        String type = shareInfo.getType();

        // Requests carrying several image or video paths are handed whole to
        // MultiImagePathsHandler before any type check.
        if (MultiImagePathsHandler.hasMultiImageOrVideoPaths(shareInfo)) {
            new MultiImagePathsHandler(myCtx, shareInfo, this).execute();
            return;
        }

        if ("TYPE_IMAGE".equalsIgnoreCase(type)) {
            if (!hasImage(shareInfo)) {
                shareFinished(false);
                return;
            }
            // An empty path means only a bitmap or thumb is present, so it is written to a file
            // first; a path starting with http or ftp (https included) is downloaded. Both tasks
            // store the local path with setImage and call doShare again, which then reaches the
            // local-file branch below.
            String image = shareInfo.getImage();
            if (TextUtils.isEmpty(image)) {
                UniSdkUtils.i(TAG, "save bitmap and get its path");
                new SaveBitmapAsyncTask(shareInfo, this).execute();
                return;
            } else if (image.startsWith("http") || image.startsWith("ftp")) {
                UniSdkUtils.i(TAG, "http image");
                new DownloadImageAsyncTask(shareInfo, this).execute();
                return;
            }
        } else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {
            // A remote video is downloaded by DownloadUtil, and HandleHttpVideo then swaps in the
            // local path; a local path falls through to the intent building below.
            String filePath = shareInfo.getVideoUrl();
            if (filePath.startsWith("http") || filePath.startsWith("ftp")) {
                handleHttpVideo = new HandleHttpVideo(this, shareInfo);
                new DownloadUtil(myCtx).download(filePath, false, handleHttpVideo);
                return;
            }
        } else if ("TYPE_LINK".equalsIgnoreCase(type)) {
            UniSdkUtils.i(TAG, "TYPE_LINK, no other operations");
        } else if ("TYPE_TEXT_ONLY".equalsIgnoreCase(type)) {
            UniSdkUtils.i(TAG, "TYPE_TEXT_ONLY, no other operations");
        } else {
            // A null or unknown type is replaced by the first content present in the order image,
            // link, video, text, and the pass restarts; for example, a null type with a link and
            // text becomes TYPE_LINK. When nothing is present, failure is reported.
            UniSdkUtils.w(TAG, "share type not set or type not support:" + type);
            if (hasImage(shareInfo)) {
                shareInfo.setType("TYPE_IMAGE");
                doShare(shareInfo);
            } else if (hasLink(shareInfo)) {
                shareInfo.setType("TYPE_LINK");
                doShare(shareInfo);
            } else if (hasVideo(shareInfo)) {
                shareInfo.setType("TYPE_VIDEO");
                doShare(shareInfo);
            } else if (hasText(shareInfo)) {
                shareInfo.setType("TYPE_TEXT_ONLY");
                doShare(shareInfo);
            }else{
                shareFinished(false);
            }
            return;
        }
        UniSdkUtils.i(TAG, "pre ready");

        // Title and description are attached for every type; the text extra and MIME type are set
        // per type below.
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, shareInfo.getTitle());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getDesc());
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String fullStr = shareInfo.getText();


        if ("TYPE_TEXT_ONLY".equalsIgnoreCase(type)) {
            if (TextUtils.isEmpty(fullStr)) {
                UniSdkUtils.e(TAG, "share text error");
                shareFinished(false);
                return;
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullStr);
            sendIntent.setType("text/plain");
            shareAfterUriGot(shareInfo, null, sendIntent);
        } else if ("TYPE_LINK".equalsIgnoreCase(type)) {
            String link = shareInfo.getLink();
            if (TextUtils.isEmpty(link)) {
                UniSdkUtils.e(TAG, "share link error");
                shareFinished(false);
                return;
            }
            // Text and link are joined with ": ", so text "Look" and link "x" give "Look: x"; with
            // empty text only the link is sent.
            if (!TextUtils.isEmpty(fullStr)) {
                fullStr += ": ";
            }
            fullStr += link;
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullStr);
            sendIntent.setType("text/plain");
            shareAfterUriGot(shareInfo, null, sendIntent);
        } else if ("TYPE_IMAGE".equalsIgnoreCase(type)) {
            // The Uri is produced off the main thread by GetFileUriAsyncTask, which attaches it as
            // EXTRA_STREAM and then calls shareAfterUriGot; a path that is not an existing file
            // reports failure here instead.
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullStr);
            sendIntent.setType("image/*");
            boolean fileExists = false;
            try {
                File file = new File(shareInfo.getImage());
                fileExists = file.exists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileExists) {
                new GetFileUriAsyncTask(shareInfo, sendIntent, this).execute();
            } else {
                UniSdkUtils.e(TAG, "no exist image file:" + shareInfo.getImage());
                shareFinished(false);
            }
        } else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullStr);
            sendIntent.setType("video/*");
            // Video differs from image only in the MIME type and the added CATEGORY_DEFAULT; the
            // same file check and Uri task follow.
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            boolean fileExists = false;
            try {
                File file = new File(shareInfo.getVideoUrl());
                fileExists = file.exists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileExists) {
                new GetFileUriAsyncTask(shareInfo, sendIntent, this).execute();
            } else {
                UniSdkUtils.e(TAG, "no exist video file:" + shareInfo.getVideoUrl());
                shareFinished(false);
            }
        }
    }

    /**
     * Picks the target app for the channel: the first installed package in PackageTable's list
     * receives the intent, as a package filter or, when the table has a class name, as an explicit
     * component. Non-text types also get a read grant on the Uri for that package. Channel 99
     * without a list leaves the intent open to any app, while any other channel without a list is
     * restricted to the package "has.no.this.package".
     */
    private void shareAfterUriGot(ShareInfo shareInfo, Uri uri, final Intent sendIntent) {
        UniSdkUtils.i(TAG, "uri=" + uri);
        int channel = shareInfo.getShareChannel();
        final List<String> packageNameList = PackageTable.getPackageSet(channel);
        final String appName = PackageTable.getAppName(channel);
        final String className = PackageTable.getClassName(channel);
        UniSdkUtils.i(TAG, "appName=" + appName + " / className=" + className + " / packageNameList=" + packageNameList);

        boolean processed = false;
        String firstPkg = null;
        if (packageNameList != null) {
            for (String pkgName : packageNameList) {
                if (firstPkg == null) {
                    firstPkg = pkgName;
                }
                // python holds whether the package is installed; only the first installed entry is
                // used, because the loop breaks after it.
                boolean python = AppPackageUtil.hasPackageInstalled(myCtx, pkgName);
                if (python) {
                    UniSdkUtils.i(TAG, "has installed");
                    if (TextUtils.isEmpty(className)) {
                        sendIntent.setPackage(pkgName);
                    } else {
                        sendIntent.setClassName(pkgName, className);
                    }
                    if (!"TYPE_LINK".equalsIgnoreCase(shareInfo.getType()) &&
                            !"TYPE_TEXT_ONLY".equalsIgnoreCase(shareInfo.getType())) {
                        myCtx.grantUriPermission(pkgName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    processed = true;
                    break;
                }
            }
        } else if (99 == channel) {
            UniSdkUtils.i(TAG, "no specific package");
        } else {
            UniSdkUtils.e(TAG, "no package list");
            sendIntent.setPackage("has.no.this.package");
        }

        // A non-empty list with no installed entry reports failure and passes the app name and
        // first listed package to MarketJumper; an empty or missing list leaves firstPkg null and
        // goes on to launch.
        if (!processed && !TextUtils.isEmpty(firstPkg)) {
            UniSdkUtils.i(TAG, "app for sharing is not installed?");
            shareFinished(false);
            MarketJumper.onNoAppInstalledProcess((Activity) myCtx, appName, firstPkg);
            return;
        }

        // The chooser title is the host app's app_name string, or "Share to ..." when no such
        // resource exists and getIdentifier returns 0.
        int resId = myCtx.getResources().getIdentifier("app_name", "string", myCtx.getPackageName());
        String title = resId == 0 ? "Share to ..." : myCtx.getString(resId);
        try {
            // Without a class name a chooser is shown; with one, the component is started
            // directly. mShareStarted becomes true only after the start call returns, and any
            // Throwable from it, such as a missing activity, reports failure instead.
            if (TextUtils.isEmpty(className)) {
                ((Activity) myCtx).startActivityForResult(Intent.createChooser(sendIntent, title), REQ_CODE);
            } else {
                ((Activity) myCtx).startActivityForResult(sendIntent, REQ_CODE);
            }
            mShareStarted = true;
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "" + e.getMessage());
            shareFinished(false);
        }
    }

    /**
     * Returns true when another SDK instance took the share, and is skipped when SHARE_WITH_COMPAT
     * is set on this instance or on SdkMgr's. Otherwise, in order: listed channels go to the
     * FACEBOOK_SDK or TWITTER instance; channel 300, or a SdkMgr prop SHARE_WITH_NATIVE or
     * SHARE_WITH_<channel> equal to 1, goes to SdkMgr's instance; else the first instance with
     * either prop non-zero gets it. For example, channel 5 with SHARE_WITH_5 = 1 on SdkMgr goes to
     * SdkMgr's instance.
     */
    private boolean shouldIncept(final ShareInfo shareInfo) {
        final Map<String, SdkBase> instMap = getLoginInstMap();
        if (shareInfo != null && !hasFeature("SHARE_WITH_COMPAT")
                && !SdkMgr.getInst().hasFeature("SHARE_WITH_COMPAT")) {
            if (mFbChannels.contains(shareInfo.getShareChannel()) && instMap.containsKey(FACEBOOK_SDK)) {
                instMap.get(FACEBOOK_SDK).share(shareInfo);
                return true;
            }
            if (mTwChannels.contains(shareInfo.getShareChannel()) && instMap.containsKey(TWITTER)) {
                instMap.get(TWITTER).share(shareInfo);
                return true;
            }
            if (300 == shareInfo.getShareChannel()
                    || 1 == SdkMgr.getInst().getPropInt("SHARE_WITH_NATIVE", 0)
                    || 1 == SdkMgr.getInst().getPropInt("SHARE_WITH_" + shareInfo.getShareChannel(), 0)) {
                ((SdkBase) SdkMgr.getInst()).share(shareInfo);
                return true;
            } else {
                // SdkMgr's props must equal 1 above, while here any non-zero value counts; instMap
                // is a HashMap, so when several instances carry the prop, the one picked follows
                // hash order, not registration order.
                for (SdkBase sdk : instMap.values()) {
                    if (sdk.getPropInt("SHARE_WITH_NATIVE", 0) != 0 ||
                            sdk.getPropInt("SHARE_WITH_" + shareInfo.getShareChannel(), 0) != 0) {
                        sdk.share(shareInfo);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Map<String, SdkBase> getLoginInstMap() {
        // Built once; later calls return the same map even when the reflective read failed and
        // left it empty.
        if (shareInstMap == null) {
            shareInstMap = getLoginInstMapFromMain();
        }
        return shareInstMap;
    }

    /**
     * Reads SdkBase's private loginSdkInstMap from SdkMgr's instance by reflection, copies it into
     * a new HashMap and adds that instance under its own channel name, replacing any entry with
     * that key. If the field is absent, inaccessible or null, the exception is logged and the map
     * returned is empty.
     */
    private Map<String, SdkBase> getLoginInstMapFromMain() {
        Map<String, SdkBase> result = new HashMap<>();
        try {
            Field filed = SdkBase.class.getDeclaredField("loginSdkInstMap");
            filed.setAccessible(true);
            SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
            result.putAll((Map<? extends String, ? extends SdkBase>) filed.get(sdkBase));
            result.put(sdkBase.getChannel(), sdkBase);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private SdkNGShareCompat.HandleHttpVideo handleHttpVideo;

    /**
     * Receives DownloadUtil's result for a remote video. It holds the SDK weakly, so a pending
     * download does not keep it reachable, and it moves the follow-up onto the UI thread through
     * the Activity in myCtx.
     */
    static class HandleHttpVideo implements DownloadUtil.OnDownloadListener {
        private static final String TAG = "HandleHttpVideo";

        private final WeakReference<SdkNGShareCompat> sdkNGShareCompatRef;
        private final ShareInfo shareInfo;

        public HandleHttpVideo(SdkNGShareCompat sdkNGShareCompat, ShareInfo shareInfo) {
            this.sdkNGShareCompatRef = new WeakReference<>(sdkNGShareCompat);
            this.shareInfo = shareInfo;
        }

        @Override
        public void onDownload(final String downloadedFilePath) {
            try {
                if (sdkNGShareCompatRef.get() != null) {
                    ((Activity) sdkNGShareCompatRef.get().myCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null path means the download failed and is reported as
                                // failure. Otherwise the local path replaces the URL and share()
                                // restarts the flow; share() clears SHARE_WITH_COMPAT, so a
                                // request that began in extendFunc can be forwarded by
                                // shouldIncept on this pass. If the weak reference is cleared
                                // before run, the resulting exception is logged by the catch
                                // below.
                                if (downloadedFilePath == null) {
                                    sdkNGShareCompatRef.get().shareFinished(false);
                                } else {
                                    shareInfo.setVideoUrl(downloadedFilePath);
                                    sdkNGShareCompatRef.get().share(shareInfo);
                                }
                            } catch (Exception e) {
                                if (UniSdkUtils.isDebug) e.printStackTrace();
                                UniSdkUtils.e(TAG, "onDownload -> e: " + e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                if (UniSdkUtils.isDebug) e.printStackTrace();
                UniSdkUtils.e(TAG, "onDownload -> e: " + e);
            }
        }
    }

    private static String getSuffix(String path) {
        // A null or empty path gives an empty suffix rather than ".jpg".
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int index = path.lastIndexOf(".");
        // The extension is kept including the dot, for example "a/b.png" gives ".png"; a path
        // without a dot after the last slash, or only a leading dot, gets ".jpg".
        if (index > 0 && index > path.lastIndexOf("/") && index < path.length()) {
            return path.substring(index);
        }
        return ".jpg";
    }

    /**
     * Deletes plain files in the app's external files directory whose names match the
     * cached_<seconds>.<ext> pattern used by DownloadImageAsyncTask; saved_ files from
     * SaveBitmapAsyncTask do not match and are kept.
     */
    private static class RemoveCacheAsyncTask extends AsyncTask<Context, Void, Void> {

        /**
         * The text between the prefix and the last dot must parse as a non-zero long:
         * "cached_123.png" gives 123 and matches, while "cached_abc.png", "cached_0.png" and
         * "cached_12.tar.gz" (where "12.tar" fails to parse) do not.
         */
        private static boolean isCachedFile(String fileName) {
            boolean result = fileName.startsWith("cached_") && fileName.contains(".");
            if (result) {
                int index = fileName.lastIndexOf(".");
                long ts = 0;
                try {
                    ts = Long.parseLong(fileName.substring(7, index));  // 7 indicate "cached_"'s length
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = 0 != ts;
            }
            return result;
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            if (contexts != null && contexts.length > 0) {
                // getExternalFilesDir returns null when external storage is unavailable, and then
                // nothing is deleted; a failed delete is only logged.
                File cacheDir = contexts[0].getExternalFilesDir(null);
                if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
                    File[] files = cacheDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            File file = new File(dir, name);
                            return !file.isDirectory() && isCachedFile(name);
                        }
                    });
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            boolean success = f.delete();
                            UniSdkUtils.i(TAG, "del '" + f + "' :" + success);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on the main looper and holds the SDK weakly. Any message handled here ends a launched
     * share by stopping the floating button and reporting shareFinished(false), then clears
     * mShareStarted in every case, so a second message reports nothing. Runnables posted on this
     * handler run their own callback and bypass this method.
     */
    private static final class DelayHandler extends Handler {
        private final WeakReference<SdkNGShareCompat> mRef;

        DelayHandler(final SdkNGShareCompat shareCompat) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(shareCompat);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkNGShareCompat shareCompat = mRef.get();
            if (shareCompat != null) {
                if (shareCompat.mShareStarted) {
                    FloatingButtonUtil.stop(shareCompat.myCtx);
                    shareCompat.shareFinished(false);
                }
                shareCompat.mShareStarted = false;
            }
        }
    }

    /**
     * Turns the local image or video file into a Uri another app can read, behind a cancellable
     * progress dialog, then passes it to shareAfterUriGot. Cancelling marks the task, reports
     * failure at once and makes onPostExecute do nothing further.
     */
    private static class GetFileUriAsyncTask extends AsyncTask<Void, Integer, Uri> {
        private final WeakReference<SdkNGShareCompat> ref;
        private final Intent sendIntent;
        private File filePath;
        private final ShareInfo shareInfo;
        private ProgressDialog progressDialog;
        private boolean canceled = false;

        GetFileUriAsyncTask(ShareInfo shareInfo, Intent intent, SdkNGShareCompat sdkBase) {
            this.shareInfo = shareInfo;
            ref = new WeakReference<>(sdkBase);
            this.sendIntent = intent;
            // The type is compared case-insensitively here; filePath stays null for any other
            // type, and copyFile may later point it at a copy.
            if (shareInfo.getType().equalsIgnoreCase("TYPE_IMAGE")) {
                filePath = new File(shareInfo.getImage());
            } else if (shareInfo.getType().equalsIgnoreCase("TYPE_VIDEO")) {
                filePath = new File(shareInfo.getVideoUrl());
            }
            UniSdkUtils.i(TAG, "GetFileUriAsyncTask: " + filePath);
        }

        @Override
        protected void onPreExecute() {
            final SdkNGShareCompat sdkBase = ref.get();
            if (sdkBase != null) {
                progressDialog = new ProgressDialog(sdkBase.myCtx);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UniSdkUtils.w(TAG, "onCancel");
                        canceled = true;
                        GetFileUriAsyncTask.this.cancel(true);
                        sdkBase.shareFinished(false);
                    }
                });
                progressDialog.show();
            }
        }

        /**
         * Copies filePath into the matching base directory under the name <seconds>_<name>; for
         * example, extFiles/sub/a.png at second 123 is copied to extFiles/123_a.png. The external
         * files directory is tested before the external storage root because it lies inside it. A
         * file under none of the three bases leaves desFile null, so opening the output stream
         * throws and the result is false.
         */
        private boolean copyFile(Context context) {
            UniSdkUtils.i(TAG, "copyFile");
            InputStream is = null;
            OutputStream os = null;
            boolean result = false;
            String baseOutDirStr = context.getExternalFilesDir(null).getPath();
            String baseInternalStr = context.getFilesDir().getPath();
            String baseExternalStr = Environment.getExternalStorageDirectory().getPath();
            long ts = System.currentTimeMillis() / 1000L;
            File desFile = null;
            if (filePath.getPath().startsWith(baseOutDirStr)) {
                desFile = new File(baseOutDirStr, ts + "_" + filePath.getName());
            } else if (filePath.getPath().startsWith(baseInternalStr)) {
                desFile = new File(baseInternalStr, ts + "_" + filePath.getName());
            } else if (filePath.getPath().startsWith(baseExternalStr)) {
                desFile = new File(baseExternalStr, ts + "_" + filePath.getName());
            }
            UniSdkUtils.i(TAG, "targetFilePath: " + desFile);
            try {
                is = new FileInputStream(filePath);
                os = new FileOutputStream(desFile);
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            UniSdkUtils.i(TAG, "copyFile: " + result);
            // Only a complete copy replaces filePath, so the second MediaStore insert uses the
            // copy's path.
            if (result) {
                filePath = desFile;
            }
            return result;
        }

        /**
         * Tries three ways to get a content Uri: find an image row whose DATA matches the path and
         * build the Uri from its _ID, insert a row with that DATA, and, if that gives nothing,
         * copy the file with copyFile and insert the copy. A Throwable from any step returns
         * whatever Uri was found so far, and a null result lets doInBackground fall back to
         * FileProvider.
         */
        private Uri getImageContentUri(Context context) {
            Uri result = null;
            boolean queried = false;
            try {
                UniSdkUtils.i(TAG, "try query");
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + " LIKE ?", new String[]{filePath.getPath()}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    result = Uri.parse("content://media/external/images/media");
                    result = Uri.withAppendedPath(result, "" + id);
                    queried = true;
                    cursor.close();
                }
                if (!queried) {
                    UniSdkUtils.i(TAG, "try insert");
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.DATA, filePath.getPath());
                    try {
                        result = context.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (!queried && result == null) {
                    if (copyFile(context)) {
                        UniSdkUtils.i(TAG, "copy and try insert again");
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Images.Media.DATA, filePath.getPath());
                        result = context.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Copies the whole file into os through a 128 KiB buffer and flushes it; closing os is
         * left to the caller.
         */
        private static void output(File file, OutputStream os) throws IOException {
            final byte[] buffer = new byte[128 * 1024];
            InputStream is = new FileInputStream(file);
            for (int len; (len = is.read(buffer)) > 0; ) {
                os.write(buffer, 0, len);
            }
            os.flush();
            is.close();
        }

        /**
         * Requires an existing, non-empty regular file. An existing video row with the same
         * display name and byte size is reused; for example, "clip.mp4" of 2048 bytes matches a
         * row with that name and SIZE 2048. Otherwise a new row is inserted, with IS_PENDING 1 on
         * Android Q and later, the bytes are written through a "rw" descriptor, and the row is
         * updated with IS_PENDING 0 and DATE_MODIFIED so other apps can see the finished item.
         */
        private static Uri getQVideoContentUri(Context context, File file) {
            if (file == null || !file.exists() || !file.isFile() || 0 >= file.length()) {
                return null;
            }

            Uri result = null;
            try {
                ContentResolver resolver = context.getApplicationContext().getContentResolver();
                Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DISPLAY_NAME + " LIKE ? AND " + MediaStore.Video.Media.SIZE + " = ?", new String[]{file.getName(), "" + file.length()}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    result = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), "" + id);
                    cursor.close();
                }

                if (result == null) {
                    Uri insertTo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    final ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                    cv.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
                    cv.put(MediaStore.Video.Media.SIZE, file.length());
                    cv.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                    }
                    try {
                        result = resolver.insert(insertTo, cv);
                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(result, "rw");
                        if( pfd != null ){
                            FileDescriptor fd = pfd.getFileDescriptor();
                            FileOutputStream fos = new FileOutputStream(fd);
                            output(file, fos);
                            fos.close();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                            }
                            cv.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
                            resolver.update(result, cv, null, null);
                        }
                    } catch (Exception e) {
                        Log.e("MediaInsert", "insert fail");
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                UniSdkUtils.e(TAG, "getQVideoContentUri -> e: " + e.getMessage());
            }
            return result;
        }

        /**
         * Same three steps as getImageContentUri, against the video table.
         */
        private Uri getVideoContentUri(Context context) {
            Uri result = null;
            boolean queried = false;
            try {
                UniSdkUtils.i(TAG, "try query");
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DATA + " LIKE ?", new String[]{filePath.getPath()}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    result = Uri.parse("content://media/external/video/media");
                    result = Uri.withAppendedPath(result, "" + id);
                    queried = true;
                    cursor.close();
                }
                if (!queried) {
                    UniSdkUtils.i(TAG, "try insert");
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Video.Media.DATA, filePath.getPath());
                    try {
                        result = context.getContentResolver().insert(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (!queried && result == null) {
                    if (copyFile(context)) {
                        UniSdkUtils.i(TAG, "copy and try insert again");
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Video.Media.DATA, filePath.getPath());
                        result = context.getContentResolver().insert(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Below API 24 a plain file Uri is used. From 24 to 28 a MediaStore Uri is tried per type,
         * with videos for channels that PackageTable.shouldInsertUri accepts going through
         * getQVideoContentUri; from 29 on, only those videos use MediaStore. Any remaining null
         * falls back to FileProvider with the authority <package>.compat.fileprovider. The type
         * tests here use case-sensitive equals, so a type stored in another case goes straight to
         * the fallback.
         */
        @Override
        protected Uri doInBackground(Void... voids) {
            final SdkNGShareCompat sdkBase = ref.get();
            if (sdkBase == null) return null;

            Uri uri = null;
            if (Build.VERSION.SDK_INT < 24) {
                UniSdkUtils.i(TAG, "getUriForFile - case1");
                uri = Uri.fromFile(filePath);
            } else if (Build.VERSION.SDK_INT < 29) {
                // 24 <= SDK_INT < 29
                UniSdkUtils.i(TAG, "getUriForFile - case2");
                if ("TYPE_IMAGE".equals(shareInfo.getType())) {
                    uri = getImageContentUri(sdkBase.myCtx);
                } else if ("TYPE_VIDEO".equals(shareInfo.getType())) {
                    if (PackageTable.shouldInsertUri(shareInfo.getShareChannel())) {
                        uri = getQVideoContentUri(sdkBase.myCtx, filePath);
                    } else {
                        uri = getVideoContentUri(sdkBase.myCtx);
                    }
                }
                if (uri == null) {
                    uri = FileProvider.getUriForFile(sdkBase.myCtx, sdkBase.myCtx.getPackageName() + ".compat.fileprovider", filePath);
                }
            } else {
                // SDK_INT >= 29
                if ("TYPE_VIDEO".equals(shareInfo.getType()) && PackageTable.shouldInsertUri(shareInfo.getShareChannel())) {
                    uri = getQVideoContentUri(sdkBase.myCtx, filePath);
                }
                if (uri == null) {
                    uri = FileProvider.getUriForFile(sdkBase.myCtx, sdkBase.myCtx.getPackageName() + ".compat.fileprovider", filePath);
                }
            }
            return uri;
        }

        /**
         * The dialog is dismissed first in every case. A cancelled task or a collected SDK stops
         * here, since cancelling already reported failure; a null Uri reports failure, and any
         * other Uri is attached as EXTRA_STREAM.
         */
        @Override
        protected void onPostExecute(Uri uri) {
            UniSdkUtils.i(TAG, "onPostExecute: " + uri);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            final SdkNGShareCompat sdkBase = ref.get();
            if (canceled || sdkBase == null) {
                return;
            }
            if (uri == null) {
                sdkBase.shareFinished(false);
                return;
            }
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sdkBase.shareAfterUriGot(shareInfo, uri, sendIntent);
        }
    }

    /**
     * Downloads the image at the http or ftp path, decodes it into a Bitmap and writes it as PNG
     * to cached_<seconds><suffix> in the external files directory; for example, a path ending in
     * pic.jpg at second 123 gives cached_123.jpg holding PNG data. The result is the local path,
     * or "" when the stream cannot be decoded or an IOException, including a malformed URL,
     * occurs.
     */
    private static class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {
        ShareInfo shareInfo;
        WeakReference<SdkNGShareCompat> ref;
        File filePath;
        private ProgressDialog progressDialog;
        private boolean canceled = false;

        DownloadImageAsyncTask(ShareInfo shareInfo, SdkNGShareCompat sdkBase) {
            this.shareInfo = shareInfo;
            ref = new WeakReference<>(sdkBase);
            // The name is fixed at construction, so the timestamp is the moment the task is
            // created, not when the download ends.
            this.filePath = new File(sdkBase.myCtx.getExternalFilesDir(null), "cached_" + System.currentTimeMillis() / 1000L + getSuffix(shareInfo.getImage()));
        }

        @Override
        protected void onPreExecute() {
            final SdkNGShareCompat sdkBase = ref.get();
            if (sdkBase != null) {
                progressDialog = new ProgressDialog(sdkBase.myCtx);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceled = true;
                        DownloadImageAsyncTask.this.cancel(true);
                        sdkBase.shareFinished(false);
                    }
                });
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                URL url = new URL(shareInfo.getImage());
                // ftp urls are downloaded too, so no http-only connection type here
                URLConnection connection = url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(input);
                if (bm == null) {
                    return "";
                }
                FileOutputStream fos = new FileOutputStream(filePath);
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                bm.recycle();
                return filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * The local path is stored even when it is "", and doShare runs again directly, so
         * SHARE_WITH_COMPAT keeps the value it had for the original call. With "", the next pass
         * fails unless a bitmap or thumb exists, in which case SaveBitmapAsyncTask writes that
         * instead.
         */
        @Override
        protected void onPostExecute(String localPath) {
            final SdkNGShareCompat sdkBase = ref.get();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (canceled || sdkBase == null) return;
            shareInfo.setImage(localPath);
            sdkBase.doShare(shareInfo);
        }
    }

    /**
     * Reuses the parent's dialog, cancel handling and onPostExecute, and replaces only the output
     * file and the work: the share bitmap, or the thumb when there is none, is written as JPEG at
     * quality 80 to saved_<seconds>.jpg. The parent constructor first builds a cached_ name, which
     * this constructor discards.
     */
    private static class SaveBitmapAsyncTask extends DownloadImageAsyncTask {

        SaveBitmapAsyncTask(ShareInfo shareInfo, SdkNGShareCompat sdkBase) {
            super(shareInfo, sdkBase);
            this.filePath = new File(sdkBase.myCtx.getExternalFilesDir(null), "saved_" + System.currentTimeMillis() / 1000L + ".jpg");
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                FileOutputStream fos = new FileOutputStream(filePath);
                Bitmap bmp = shareInfo.getShareBitmap();
                if (bmp == null) {
                    bmp = shareInfo.getShareThumb();
                }
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                return filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device locale, for example
     * "ABC" becomes "abc"; a null or empty name returns false without a lookup.
     */
    @Override
    public boolean hasPlatform(String packageName) {
        UniSdkUtils.d(TAG, "call hasPlatform platform:" + packageName);
        return !TextUtils.isEmpty(packageName) && AppPackageUtil.hasPlatformInstalled(myCtx, packageName.toLowerCase(Locale.ROOT));
    }

    /**
     * Only methodId "ntShare", in any case, is handled: the whole JSON is read into a ShareInfo
     * and shared with SHARE_WITH_COMPAT set, so shouldIncept leaves it here. The flag stays set
     * until the next share() call. Invalid JSON is logged, and no shareFinished is reported.
     */
    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        try {
            JSONObject object = new JSONObject(jsonStr);
            String methodId = object.optString("methodId");
            if ("ntShare".equalsIgnoreCase(methodId)) {
                ShareInfo shareInfo = ShareInfo.jsonStr2Obj(jsonStr);
                setFeature("SHARE_WITH_COMPAT", true);
                doShare(shareInfo);
            }
        } catch (Exception e) {
            // invalid args
            e.printStackTrace();
       }
    }
}
