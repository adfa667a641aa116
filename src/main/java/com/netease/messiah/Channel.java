/*
 * Bridges a native game library, loaded in the static block, to the SdkMgr platform SDK and to
 * several Android services. Native code calls the public methods here, which forward to SdkMgr,
 * AdvertMgr, EnvManager, the download SDK or Android APIs. The listener callbacks that SdkMgr
 * invokes on this object are turned into JSON or plain values and passed back through the static
 * native methods. The constructor runs first to start SdkMgr and register the class with native
 * code; initialize() then sets the static instance, starts SDK init, registers this object as a
 * listener when init succeeds, and after a channel-dependent splash delay marks m_is_init and
 * calls NativeOnInitialized. Shared state includes the static instance, the pending sdkPids map
 * consumed by regProduct, and the synchronized downloadFilePaths set.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.download.listener.DownloadListener;
import com.netease.environment.EnvManager;
import com.netease.game.MessiahNativeActivity;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnCodeScannerListener;
import com.netease.ntunisdk.base.OnContinueListener;
import com.netease.ntunisdk.base.OnControllerListener;
import com.netease.ntunisdk.base.OnExitListener;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OnProtocolFinishListener;
import com.netease.ntunisdk.base.OnQRCodeListener;
import com.netease.ntunisdk.base.OnQuerySkuDetailsListener;
import com.netease.ntunisdk.base.OnVerifyListener;
import com.netease.ntunisdk.base.OnWebViewListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.PadEvent;
import com.netease.ntunisdk.base.QueryFriendListener;
import com.netease.ntunisdk.base.QueryRankListener;
import com.netease.ntunisdk.base.SDKPharos;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.orbitsdk.OrbitSDKAndroidSupport;
import com.netease.pharos.PharosListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements OnLoginDoneListener, OnLogoutDoneListener, OnOrderCheckListener, OnContinueListener, OnWebViewListener, OnExitListener, QueryFriendListener, QueryRankListener, OnControllerListener, OnExtendFuncListener, OnQRCodeListener, OnCodeScannerListener, OnVerifyListener, OnProtocolFinishListener, OnQuerySkuDetailsListener {
    static {
        // The native library has to be loaded before any static native method below can be called,
        // and loading it in the static initializer means that happens on first use of the class,
        // before the constructor calls NativeRegisterClass.
        System.loadLibrary("Game");
    }

    private final String TAG = "Messiah Channel";
    /**
     * Each target path handed to invokeDownload is added here. The wrapper makes each single add
     * or read synchronized, but iterating it still needs an external lock on the set. This class
     * only ever adds to it.
     */
    public static Set<String> downloadFilePaths = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Assigned in initialize(), not in the constructor, so getInstance() returns null until
     * initialize() has run. The splash runnables also read it when they build SplashRunnable.
     */
    public static Channel instance = null;
    public static AlertDialog alertdialog = null;

    // sdk pids passed along with the next regProduct
    public static Map<String, String> sdkPids;

    private Activity m_activity = null;
    /**
     * Becomes true only when a SplashRunnable runs, which happens after the SDK init callback and
     * the channel's splash delay, not when ntInit returns.
     */
    private boolean m_is_init = false;
    /**
     * Cleared inside the init callback; initialize() returns early while this flag or m_is_init is
     * true.
     */
    private boolean m_is_initializing = false;
    /**
     * Shared by initOrbit and initOrbitX, so whichever of the two runs first turns the other into
     * a no-op.
     */
    private boolean orbit_is_init = false;
    private boolean m_is_dctool_init = false;

    /**
     * These three flags hold feature answers that are read once, after a successful init, for one
     * specific channel. hasFeature answers those three keys from the flags instead of asking
     * SdkMgr again, so they read false until init has finished.
     */
    private boolean has_manager_iaround = false;
    private boolean has_switch_account_iaround = false;
    private boolean has_nearby_iaround = false;
    /**
     * True when Build.MANUFACTURER matches a fixed vendor string, compared after lowercasing both
     * sides in the constructor.
     */
    private boolean is_meizu_phone = false;

    /**
     * Filled by initOrbit through getDownloadListener and kept, so the download SDK and later
     * calls share the same listener object.
     */
    private DownloadListener downloadListener = null;
    /**
     * Created by initPharosListener at the start of initialize(). It is attached to SDKPharos only
     * inside the init callback, so probe results arrive only after SDK init has reported.
     */
    private PharosListener pharosListener = null;

    /**
     * Authority for FileProvider, computed on first use as the package name plus ".provider".
     * FileProvider.getUriForFile only succeeds if a provider with that authority is declared in
     * the app manifest.
     */
    private String FILE_PROVIDER = null;

    public boolean isInitialized() {
        return m_is_init;
    }

    public boolean isInitializing() {
        return m_is_initializing;
    }

    /**
     * Starts SdkMgr with the activity and registers this class with native code. It does not set
     * the static instance, so the object is reachable through getInstance() only after
     * initialize().
     */
    public Channel(Activity activity) {
        m_activity = activity;
        SdkMgr.init(m_activity);

        NativeRegisterClass();
        is_meizu_phone = "meizu".toLowerCase().equals(android.os.Build.MANUFACTURER.toLowerCase());
    }

    /**
     * When instance is null this only logs and still returns null, so callers must check the
     * result.
     */
    public static Channel getInstance() {
        Log.d("Channel", "getChannel");
        if (instance == null) {
            Log.d("Channel", "instance is null");
        }
        return instance;
    }

    /**
     * Shows the splash early for one channel. For that same channel, initialize() later posts
     * UCRunnable, which removes this splash after its own delay instead of showing a new one.
     */
    public void preinitialize() {
        if (SdkMgr.getInst().getChannel().equals("uc_platform")) {
            SplashDialog.showSplash(m_activity, R.drawable.logo_splash, true);
        }
    }

    /**
     * Setting the instance, the Pharos context and listener, and AdvertMgr init happen on every
     * call, including repeated ones, because the early-return guard comes after them. Only ntInit
     * and the rest of the setup are kept from running twice.
     */
    public void initialize() {
        instance = this;
        SDKPharos.getInstance().setContext(m_activity);
        initPharosListener();
        AdvertMgr.getInst().init(m_activity);
        if (m_is_init || m_is_initializing) {
            return;
        }
        SdkMgr.getInst().setPropInt("GAME_ENGINE", 0);
        SdkMgr.getInst().setPropInt("OPPO_NO_INIT", 1);
        SdkMgr.getInst().ntInit(new OnFinishInitListener() {
            public void finishInit(int statusCode) {
                Log.d(TAG, "onfinishInit:" + statusCode);
                // Device info is collected on its own named thread so the init callback is not
                // held up. It starts whatever the status code is, falls back to the activity when
                // the application context is null, and any failure is only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Context ctx = m_activity.getApplicationContext();
                            if (ctx == null) {
                                ctx = m_activity;
                            }

                            DeviceInfo.getInstance().setCtx(ctx);
                            DeviceInfo.getInstance().collectDeviceInfo();
                        } catch (Exception e) {
                            Log.w(TAG, "collect device info failed", e);
                        }
                    }
                }, "DeviceInfoCollector").start();

                // Status 0 means success, and this object is then registered for each listener
                // interface it implements. Any other status calls exitApp, which exits the SDK and
                // finishes the activity, yet the rest of this callback still runs afterwards.
                if (statusCode == 0) {
                    SdkMgr.getInst().setLoginListener(Channel.this, 1);
                    SdkMgr.getInst().setLogoutListener(Channel.this, 1);
                    SdkMgr.getInst().setOrderListener(Channel.this, 1);
                    SdkMgr.getInst().setContinueListener(Channel.this, 1);
                    SdkMgr.getInst().setExitListener(Channel.this, 1);
                    SdkMgr.getInst().setQueryFriendListener(Channel.this, 1);
                    SdkMgr.getInst().setQueryRankListener(Channel.this, 1);
                    SdkMgr.getInst().setWebViewListener(Channel.this, 1);
                    SdkMgr.getInst().setExtendFuncListener(Channel.this, 1);
                    SdkMgr.getInst().setQRCodeListener(Channel.this, 1);
                    SdkMgr.getInst().setCodeScannerListener(Channel.this, 1);
                    SdkMgr.getInst().setVerifyListener(Channel.this, 1);
                    SdkMgr.getInst().setOnProtocolFinishListener(Channel.this, 1);
                    SdkMgr.getInst().setQuerySkuDetailsListener(Channel.this, 1);

                    Log.d(TAG, "succeed to init unisdk");
                } else {
                    Log.e(TAG, "fail to init unisdk");
                    exitApp();
                }
                // Cleared only here. The Pharos listener is attached whether init succeeded or
                // failed.
                m_is_initializing = false;
                SDKPharos.getInstance().setPharosListener(pharosListener);


                // Reads the three features once for that channel and caches them for hasFeature.
                if (SdkMgr.getInst().getChannel().equals("iaround")) {
                    has_manager_iaround = SdkMgr.getInst().hasFeature("FEATURE_HAS_MANAGER");
                    has_switch_account_iaround = SdkMgr.getInst().hasFeature("FEATURE_HAS_SWITCH_ACCOUNT");
                    has_nearby_iaround = SdkMgr.getInst().hasFeature("FEATURE_HAS_NEARBY");
                }


                // Picks the path to NativeOnInitialized by channel. The first channel signals at
                // once on the UI thread. Two channels only wait 2500 ms in UCRunnable and rely on
                // a splash shown elsewhere, such as preinitialize for one of them. Another waits
                // 2000 ms before NubiaRunnable shows a splash for 5000 ms more. Every other
                // channel shows the splash now and signals after 5000 ms for one channel or 2000
                // ms otherwise, so on the default path m_is_init becomes true about 2 s after this
                // callback.
                if (SdkMgr.getInst().getChannel().equals("netease")) {
                    m_activity.runOnUiThread(new SplashRunnable(instance));
                } else if (SdkMgr.getInst().getChannel().equals("uc_platform") || SdkMgr.getInst().getChannel().equals("huawei")) {
                    Log.d(TAG, "uc_platform");
                    m_activity.runOnUiThread(new UCRunnable());
                } else if (SdkMgr.getInst().getChannel().equals("nubia")) {
                    Log.d(TAG, "nubia");
                    // new Handler() binds to the looper of the thread running this callback, so
                    // that thread must have a looper or the constructor throws.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new NubiaRunnable(), 2000);
                } else {
                    SplashDialog.showSplash(m_activity, R.drawable.logo_splash, true);
                    Runnable r = new Runnable() {
                        public void run() {
                            SplashDialog.removeSplash();
                            m_activity.runOnUiThread(new SplashRunnable(instance));
                        }
                    };
                    Handler mHandler = new Handler();
                    if (SdkMgr.getInst().getChannel().equals("appchina")) {
                        mHandler.postDelayed(r, 5000);
                    } else {
                        mHandler.postDelayed(r, 2000);
                    }
                }
                ((MessiahNativeActivity) m_activity).recreateSurface();
            }
        });
    }

    /**
     * One result may carry several keys, so each matching native hook receives the whole JSON
     * text. For example, an object that has both "policy" and "qos" reaches NativeOnPharosProbe
     * and then NativeOnPharosQos.
     */
    public void initPharosListener() {
        pharosListener = new PharosListener() {
            @Override
            public void onResult(JSONObject pharosInfo) {
                if (pharosInfo.has("policy")) {
                    NativeOnPharosProbe(pharosInfo.toString());
                }
                if (pharosInfo.has("qos")) {
                    NativeOnPharosQos(pharosInfo.toString());
                }
                if (pharosInfo.has("server")) {
                    NativeOnPharosHarbor(pharosInfo.toString());
                }
            }
        };
    }

    public void login() {
        Log.d(TAG, "login");
        SdkMgr.getInst().ntLogin();
    }

    public void logout() {
        Log.d(TAG, "logout");
        SdkMgr.getInst().ntLogout();
    }

    public void openManager() {
        Log.d(TAG, "openManager");
        SdkMgr.getInst().ntOpenManager();
    }

    public void openNearby() {
        Log.d(TAG, "openNearby");
        SdkMgr.getInst().ntOpenNearby();
    }

    public void openEchoes() {
        Log.d(TAG, "openEchoes");
        SdkMgr.getInst().ntOpenEchoes();
    }

    public void switchAccount() {
        Log.d(TAG, "switchAccount");
        SdkMgr.getInst().ntSwitchAccount();
    }

    public void gameSuccessLogin() {
        Log.d(TAG, "gameSuccessLogin");
        SdkMgr.getInst().ntGameLoginSuccess();
    }

    public void uploadUserInfo() {
        Log.d(TAG, "uploadUserInfo");
        SdkMgr.getInst().ntUpLoadUserInfo();
    }

    public void guestBind() {
        Log.d(TAG, "guestBind");
        SdkMgr.getInst().ntGuestBind();
    }

    /**
     * Creates the map on first use, and a repeated key overwrites the earlier value. The map is
     * static, so pids gathered through any instance go with the next regProduct from any instance.
     */
    public void updateSdkPids(String key, String value) {
        Log.d(TAG, "updateSdkPids");
        if (sdkPids == null) {
            sdkPids = new HashMap<String, String>();
        }
        sdkPids.put(key, value);
    }

    /**
     * Drops every pending pid, so the next regProduct uses the four-argument overload.
     */
    public void clearSdkPids() {
        Log.d(TAG, "clearSdkPids");
        sdkPids = null;
    }

    public void openExitView() {
        Log.d(TAG, "openExitView");
        SdkMgr.getInst().ntOpenExitView();
    }

    /**
     * Pending pids go with exactly one registration and the map is dropped right after it, so each
     * batch built with updateSdkPids applies to a single product. With no pids, the plain
     * four-argument overload is used.
     */
    public void regProduct(String applePid, String commodityName, float price, int tier) {
        if (sdkPids == null) {
            OrderInfo.regProduct(applePid, commodityName, price, tier);
        } else {
            OrderInfo.regProduct(applePid, commodityName, price, tier, sdkPids);
            sdkPids = null;
        }
    }

    public void drpf(String json) {
        Log.d(TAG, "drpf");
        SdkMgr.getInst().DRPF(json);
    }

    public void showCompactView(boolean show) {
        Log.d(TAG, "showCompactView");
        SdkMgr.getInst().ntShowCompactView(show);
    }

    public void openWebView(String url) {
        Log.d(TAG, "openWebView");
        SdkMgr.getInst().ntOpenWebView(url);
    }

    public void closeWebView() {
        Log.d(TAG, "closeWebView");
        SdkMgr.getInst().ntCloseWebView();
    }

    public boolean hasLogin() {
        Log.d(TAG, "hasLogin");
        boolean login = SdkMgr.getInst().hasLogin();
        Log.d(TAG, Boolean.toString(login));
        return login;
    }

    /**
     * For one channel, three feature keys are answered from the flags cached in the init callback.
     * Any other key, or any key on other channels, is asked of SdkMgr.
     */
    public boolean hasFeature(String key) {
        Log.d(TAG, "hasFeature");
        if (SdkMgr.getInst().getChannel().equals("iaround")) {
            if (key.equals("FEATURE_HAS_MANAGER")) {
                return has_manager_iaround;
            } else if (key.equals("FEATURE_HAS_SWITCH_ACCOUNT")) {
                return has_switch_account_iaround;
            } else if (key.equals("FEATURE_HAS_NEARBY")) {
                return has_nearby_iaround;
            }
        }
        return SdkMgr.getInst().hasFeature(key);
    }

    /**
     * Maps a null SDK value to an empty string so native callers never receive null. getIMEI,
     * getIMSI, getSdkVersion and getAdvertisingId follow the same rule.
     */
    public String getPropStr(String key) {
        Log.d(TAG, "getPropStr");
        String ret = SdkMgr.getInst().getPropStr(key);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    public void setPropStr(String key, String val) {
        Log.d(TAG, "setPropStr");
        SdkMgr.getInst().setPropStr(key, val);
    }

    public void setUserInfo(String key, String val) {
        Log.d(TAG, "setUserInfo");
        SdkMgr.getInst().setUserInfo(key, val);
    }

    public int getPropInt(String key, int defaultVal) {
        Log.d(TAG, "getPropInt");
        return SdkMgr.getInst().getPropInt(key, defaultVal);
    }

    public void setPropInt(String key, int val) {
        Log.d(TAG, "setPropInt");
        SdkMgr.getInst().setPropInt(key, val);
    }

    public String getChannel() {
        Log.d(TAG, "getChannel");
        String ret = SdkMgr.getInst().getChannel();
        Log.d(TAG, ret);
        return ret;
    }

    public String getIMEI() {
        String imei = UniSdkUtils.getMobileIMEI(m_activity);
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    public String getIMSI() {
        String imsi = UniSdkUtils.getMobileIMSI(m_activity);
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    public String getAuthTypeName() {
        Log.d(TAG, "getAuthTypeName");
        return SdkMgr.getInst().getAuthTypeName();
    }

    public String getPlatform() {
        Log.d(TAG, "getPlatform");
        return SdkMgr.getInst().getPlatform();
    }

    public String getSdkVersion(String key) {
        Log.d(TAG, "getSdkVersion");
        String ret = SdkMgr.getInst().getSDKVersion(key);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    public boolean isBinded(String key) {
        Log.d(TAG, "isBinded");
        return SdkMgr.getInst().isBinded(key);
    }

    public void setFloatBtnVisible(boolean isShow) {
        Log.d(TAG, "setFloatBtnVisible");
        SdkMgr.getInst().ntSetFloatBtnVisible(isShow);
    }

    public void getAnnouncementInfo() {
        Log.d(TAG, "getAnnouncementInfo");
        SdkMgr.getInst().ntGetAnnouncementInfo();
    }

    public String getPayChannelByPid(String pid) {
        Log.d(TAG, "getPayChannelByPid");
        return SdkMgr.getInst().getPayChannelByPid(pid);
    }

    /**
     * Builds an OrderInfo from the arguments, with serverId stored as the order's JF extra info,
     * and starts the order check. The outcome arrives later through orderCheckDone.
     */
    public void pay(String commodityName, String cpOrderId, String productTitle, String serverId, String commodityCurrency) {
        Log.d(TAG, "pay");
        OrderInfo order = new OrderInfo(commodityName);
        order.setOrderId(cpOrderId);
        order.setOrderDesc(productTitle);
        order.setJfExtInfo(serverId);
        order.setOrderCurrency(commodityCurrency);
        SdkMgr.getInst().ntCheckOrder(order);
    }

    public void presentQRCodeScanner(String title, int isScan) {
        Log.d(TAG, "presentQRCodeScanner");
        SdkMgr.getInst().ntPresentQRCodeScanner(title, isScan);
    }

    /**
     * The result arrives through onSuccess or onFailure on the verify listener registered in
     * initialize().
     */
    public void verifyMobile() {
        Log.d(TAG, "verifyMobile");
        SdkMgr.getInst().ntVerifyMobile(0);
    }

    /**
     * Routes by substring: JSON whose text contains "native_" anywhere is parsed here and
     * dispatched on its methodId, and anything else goes to the SDK unchanged. An unknown native_
     * methodId, a missing field or invalid JSON produces no reply, and a parse error is only
     * printed. For example {"methodId":"native_SetDisplayRefreshrate","refreshrate":90} calls
     * onSetDisplayRefreshrate(90).
     */
    public void extendFunc(String json) {
        if (!json.contains("native_")) {
            SdkMgr.getInst().ntExtendFunc(json);
            return;
        }
        try {
            JSONObject jsonData = new JSONObject(json);
            String methodId = jsonData.getString("methodId");

            if (methodId.equals("native_GetCountryLocale")) {
                onGetCountryLocale();
            } else if (methodId.equals("native_GetDisplayRefreshrates")) {
                onGetDisplayRefreshrates();
            } else if (methodId.equals("native_SetDisplayRefreshrate")) {
                int refreshrate = jsonData.getInt("refreshrate");
                onSetDisplayRefreshrate(refreshrate);
            } else if (methodId.equals("native_GetStorageStats")) {
                String package_name = jsonData.getString("package_name");
                onGetGetStorageStats(package_name);
            } else if (jsonData.getString("methodId").equals("native_callHost")) {
                onMumuCallHost(jsonData.getString("domain"), jsonData.getString("func"), jsonData.getString("params"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes any objects straight to the SDK; InitRecordTexture uses this to hand over a texture
     * id together with the current EGL context.
     */
    public void extendFunc(String method_id, Object... args) {
        SdkMgr.getInst().ntExtendFunc(method_id, args);
    }

    public void startEnvironment(String clientId, String clientKey, String channelName) {
        EnvManager.initSDK(m_activity, clientId, clientKey, channelName);
    }

    public void setEnvironmentLogEnable(boolean isEnable) {
        EnvManager.enableLog(isEnable);
    }

    /**
     * Runs the nickname check on the calling thread and passes its string result to native code
     * tagged with nameId, which lets native code match each answer to its request.
     */
    public void reviewNickName(String nickName, int nameId) {
        String ret = EnvManager.reviewNicknameV2(nickName);
        NativeOnReviewResult(nameId, ret);
    }

    /**
     * EnvManager takes userName, words and uid in that order, which differs from this method's own
     * parameter order.
     */
    public void reviewWords(String uid, String userName, String words, int wordsId) {
        String ret = EnvManager.reviewWordsV2(userName, words, uid);
        NativeOnReviewResult(wordsId, ret);
    }

    /**
     * Runs the decode and PNG write on the UI thread through EncodePNGRunnable. Native code learns
     * that it finished through NativeOnEncodePNGCallback carrying reqCode.
     */
    public void encodePNGImage(String input, String output, String reqCode) {
        Runnable r = new EncodePNGRunnable(input, output, reqCode);
        m_activity.runOnUiThread(r);
    }

    /**
     * Turns a uri into a filesystem path. No scheme or the file scheme gives uri.getPath(). The
     * content scheme queries the DATA column of the first row. A null uri, any other scheme, an
     * empty cursor or a missing column gives null.
     */
    private String getVideoPath(Uri uri) {
        String path = null;
        if(uri == null){
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = uri.getPath();
            return path;
        }
        //判断uri是需要扫描还是普通的文件路径，为scheme = file或者scheme = content
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
            return path;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor =
                    m_activity.getContentResolver()
                            .query(uri, new String[] { MediaStore.Video.Media.DATA }, null,
                                    null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    //获取文件路径
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
            return  path;
        }
        return null;
    }

    private Uri getUriFromFile(File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (FILE_PROVIDER == null) {
                FILE_PROVIDER = m_activity.getPackageName() + ".provider";
            }
            fileUri = FileProvider.getUriForFile(m_activity, FILE_PROVIDER, file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * Clearing IS_PENDING makes a row that was inserted with IS_PENDING=1 visible to other apps,
     * so this must run only after its bytes have been written.
     */
    private void publishPendingItem(Uri uri) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.IS_PENDING, 0);
        m_activity.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Before Q, a file written straight into shared storage is not listed in the media collections
     * until it is scanned, so its path is handed to the media scanner.
     */
    private void notifyMediaStore(String fileName) {
        MediaScannerConnection.scanFile(m_activity.getApplicationContext(), new String[] {fileName}, null, null);
    }

    /**
     * Copies an image into the shared Pictures collection as JPEG at quality 90. From Q on, it
     * inserts a pending MediaStore row under Pictures, writes through the row's file descriptor,
     * then publishes it. Before Q it creates the file directly under external storage, writes
     * through a uri for that file, then asks the media scanner to index it. A missing source file
     * returns before anything is created.
     */
    public void savePhotoToAlbum(String photoPath) {
        File sourceFile = new File(photoPath);
        if (!sourceFile.exists()) return;
        boolean isQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // The name carries a timestamp down to the second, so two saves within the same second
        // produce the same name; on the pre-Q path the older file is deleted first.
        CharSequence timeStamp = DateFormat.format("yyyyMMdd_HH_mm_ss", Calendar.getInstance(Locale.getDefault()));
        String filename = "image_" + timeStamp + ".jpg";
        ContentValues cv = null;
        Uri imageUri = null;
        ParcelFileDescriptor writeParcel = null;
        File imageFile = null;
        if (isQ) {
            cv = new ContentValues();
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = m_activity.getContentResolver();
            // Uses the external collection when storage is mounted, and the internal collection
            // otherwise.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            else
                imageUri = resolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, cv);
            try {
                writeParcel = m_activity.getContentResolver().openFileDescriptor(imageUri, "w");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            File pictureFolder = new File(Environment.getExternalStorageDirectory(), "Pictures");
            try {
                if (!pictureFolder.exists()) {
                    pictureFolder.mkdirs();
                }
                imageFile = new File(pictureFolder, filename);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                imageFile.createNewFile();
            } catch (Throwable e) {
                Log.d(TAG, "fail to create jpeg file -> " + pictureFolder.getAbsolutePath());
                return;
            }
            imageUri = getUriFromFile(imageFile);
            try {
                writeParcel = m_activity.getContentResolver().openFileDescriptor(imageUri, "w");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When a full-size decode returns null, it retries with inSampleSize 2, which halves width
        // and height and so quarters the pixel count. If both attempts return null, nothing is
        // written or published.
        Bitmap bmp = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
        if (bmp == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bmp = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
        }
        if (bmp != null) {
            try {
                OutputStream os = new FileOutputStream(writeParcel.getFileDescriptor());
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.flush();
                os.close();
            } catch (Exception e){
                e.printStackTrace();
                return;
            }
            if(isQ) {
                publishPendingItem(imageUri);
            } else {
                notifyMediaStore(imageFile.getAbsolutePath());
            }
        }
    }

    /**
     * Copies a video file into the shared Movies collection in 1 MiB chunks. On Q and later a
     * pending MediaStore row is inserted and published once the copy finishes. If the app targets
     * an SDK below R, the bytes go through the real file path looked up from that row; otherwise
     * they go through the resolver's output stream. Before Q the file is created directly in the
     * public Movies directory and then scanned.
     */
    public void saveVideoToAlbum(String videoPath) {
        boolean isQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean isTargetQ = m_activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
        CharSequence timeStamp = DateFormat.format("yyyyMMdd_HH_mm_ss", Calendar.getInstance(Locale.getDefault()));
        String filename = "video_" + timeStamp + ".mp4";
        ContentValues cv;
        File videoFile = null;
        Uri videoUri = null;
        if(isQ) {
            cv = new ContentValues();
            cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
            cv.put(MediaStore.Video.Media.IS_PENDING, 1);

            ContentResolver resolver = m_activity.getContentResolver();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            } else {
                videoUri = resolver.insert(MediaStore.Video.Media.INTERNAL_CONTENT_URI, cv);
            }
            if(!isTargetQ) {
                videoFile = new File(getVideoPath(videoUri));
            }
        } else {
            File moviesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            try {
                if (!moviesFolder.exists()) {
                    moviesFolder.mkdirs();
                }
                videoFile = new File(moviesFolder, filename);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                videoFile.createNewFile();
            } catch (Throwable e) {
                e.printStackTrace();
                Log.d(TAG, "Cannot create file at:  "+moviesFolder);
                return;
            }
        }

        try {
            byte[] buffer = new byte[1024 * 1024];
            int len;
            FileInputStream is = new FileInputStream(videoPath);
            OutputStream os;
            // Direct file writes are used unless the device runs Q or later and the app also
            // targets R or later.
            if(!isTargetQ || !isQ) {
                os = new FileOutputStream(videoFile);
            } else {
                os = m_activity.getContentResolver().openOutputStream(videoUri);
            }
            // read returns -1 at end of stream; the loop stops on any value of 0 or less.
            while (true) {
                len = is.read(buffer);
                if (len <= 0) {
                    break;
                }
                os.write(buffer, 0, len);
            }
            os.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (isQ) {
            publishPendingItem(videoUri);
        } else {
            notifyMediaStore(videoFile.getAbsolutePath());
        }
    }

    public void queryFriendList() {
        SdkMgr.getInst().ntQueryFriendList();
    }

    public void queryFriendListInGame() {
        SdkMgr.getInst().ntQueryFriendListInGame();
    }

    public void queryAvailableInvitees() {
        SdkMgr.getInst().ntQueryAvailablesInvitees();
    }

    public void queryMyAccount() {
        SdkMgr.getInst().ntQueryMyAccount();
    }

    /**
     * Turns a flat JSON object into a string map, with getString converting each value to text, so
     * {"level":3} becomes level mapped to "3". On a parse error, the keys read so far are kept and
     * the event is still sent.
     */
    public void adTrackEvent(String event, String data) {
        Map<String, String> eventData = new HashMap<String, String>();
        try {
            JSONObject jsonData = new JSONObject(data);
            Iterator<String> jsonData_iter = jsonData.keys();
            while (jsonData_iter.hasNext()) {
                String key = (String)jsonData_iter.next();
                eventData.put(key, jsonData.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdvertMgr.getInst().trackEvent(event, eventData, null);
        return;
    }

    public void trackCustomEvent(String event, String data) {
        SdkMgr.getInst().ntTrackCustomEvent(event, data);
    }

    public void displayAchievement() {
        SdkMgr.getInst().ntDisplayAchievement();
    }

    public void updateAchievement(String id, int percent) {
        SdkMgr.getInst().ntUpdateAchievement(id, percent);
    }



    public String getAdvertisingId() {
        String id = AdvertMgr.getInst().getPropStr("ANDROID_ADVERTISING_ID");
        if (id == null) {
            id = "";
        }
        return id;
    }

    /**
     * Connects the download SDK to this activity and the shared listener once. invokeDownload
     * calls this on demand when no init has run yet.
     */
    public void initOrbit() {
        if (!orbit_is_init) {
            Log.d(TAG, "InitOrbit");
            downloadListener = getDownloadListener();
            SdkMgr.getDLInst().setContext(m_activity);
            SdkMgr.getDLInst().setDownloadCallback(downloadListener);
            orbit_is_init = true;
        }
    }

    public void initOrbitX() {
        if (!orbit_is_init) {
            Log.d(TAG, "initOrbitX");
            OrbitSDKAndroidSupport.initOrbitJava(m_activity);
            orbit_is_init = true;
        }
    }

    /**
     * Returns the cached listener when there is one; otherwise it builds a new one, which
     * initOrbit then stores.
     */
    private DownloadListener getDownloadListener() {

        if (downloadListener == null) {
            return new DownloadListener() {
                @Override
                public void onProgress(JSONObject progressData) {
                    NativeOnDownloadProgress(progressData.toString());
                }

                // The file bytes are read from the JSON as a raw byte array. When they are absent,
                // bytesLen stays 0 and a one-byte array is sent so native code never receives
                // null. Native code must therefore rely on fileLen rather than on the array
                // length.
                @Override
                public void onFinish(JSONObject fileData) {
                    byte[] filebytes = null;
                    int bytesLen = 0;
                    try {
                        filebytes = (byte[]) fileData.get("filebytes");
                        bytesLen = filebytes.length;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (filebytes == null) {
                        filebytes = new byte[1];
                    }
                    NativeOnDownloadFinish(fileData.toString(), bytesLen, filebytes);
                }
            };
        } else {
            return downloadListener;
        }
    }

    public void downloadExtendFunc(String json) {
        Log.d(TAG, "downloadExtendFunc");
        SdkMgr.getDLInst().extendFunc(json);
    }

    /**
     * Builds a single-file request for the download SDK: three threads, CDN allowed, not Wi-Fi
     * only and logging on. The file entry carries the url, path, size and md5. The path is
     * recorded in downloadFilePaths only after the JSON has been built, and progress and
     * completion come back through the listener set in initOrbit.
     */
    public void invokeDownload(String projectId, String downloadId, String targetUrl, String downloadFilePath, String downloadFileSize, String md5) {
        Log.d(TAG, "invokeDownload");
        if (!orbit_is_init) {
            initOrbit();
        }

        JSONObject jsonData = new JSONObject();
        JSONObject jsonFileData = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonData.put("methodId", "download");
            jsonData.put("projectid", projectId);
            jsonData.put("wifionly", false);
            jsonData.put("logopen", "true");
            jsonData.put("oversea", "0");
            jsonData.put("downloadid", downloadId);
            jsonData.put("threadnum", "3");
            jsonData.put("notusecdn", "false");
            jsonFileData.put("targeturl", targetUrl);
            jsonFileData.put("filepath", downloadFilePath);
            jsonFileData.put("size", downloadFileSize);
            jsonFileData.put("md5", md5);
            jsonArray.put(jsonFileData);
            jsonData.put("downfile", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        downloadFilePaths.add(downloadFilePath);
        SdkMgr.getDLInst().extendFunc(jsonData.toString());
    }

    public void createQRCode(String content, int width, int height, String callbackParam) {
        Log.d(TAG, "createQRCode");
        SdkMgr.getInst().ntCreateQRCode(content, width, height, callbackParam);
    }

    public void scanQRCode(String ext) {
        Log.d(TAG, "scanQRCode");
        SdkMgr.getInst().ntScannerQRCode(ext);
    }

    /**
     * Product ids arrive as one whitespace-separated string, so "a b  c" becomes [a, b, c], while
     * leading whitespace yields an empty first id. When the SDK lacks the feature, nothing is
     * queried and no callback follows.
     */
    public void queryProductInfo(String productType, String productIds) {
        Log.d(TAG, "queryProductInfo");
        if (SdkMgr.getInst().hasFeature("FEATURE_HAS_QUERYSKUDETAILS")) {
            String[] pids = productIds.split("\\s+");
            List<String> pidList = new ArrayList<>();
            for (String pid : pids) {
                pidList.add(pid);
            }
            SdkMgr.getInst().ntQuerySkuDetails(productType, pidList);
        }
    }

    public String getDnsNameserver() {
        Log.d(TAG, "getDnsNameserver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return "";
        }
        ArrayList<String> dns = new ArrayList<String>();
        try {
            Class<?> p = Class.forName("android.os.SystemProperties");
            Method m = p.getMethod("get", new Class<?>[] { String.class });
            String[] dnsPropKeys = new String[] { "net.dns1", "net.dns2" };

            for (int i = 0; i < dnsPropKeys.length; ++i) {
                String dnsKey = (String) m.invoke(null, dnsPropKeys[i]);
                // The IPv6 pattern needs at least two colons and only lowercase hex digits, so
                // uppercase forms are skipped.
                if (dnsKey != null && (dnsKey.matches("^\\d+(\\.\\d+){3}$")
                        || dnsKey.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
                        && !dns.contains(dnsKey)) {
                    dns.add(dnsKey);
                }
            }

            StringBuilder sb = new StringBuilder();
            final int count = dns.size();
            if (count > 0) {
                for (int i = 0; i < count - 1; ++i) {
                    sb.append(dns.get(i));
                    sb.append(',');
                }
                sb.append(dns.get(count - 1));
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must run on a thread that has a current EGL context, because that context is read here and
     * handed to the SDK along with the texture id. The three trailing ints are passed as 0, 1 and
     * 0.
     */
    public void InitRecordTexture(String method_id, int texID) {
        int extraCode = 0, nWidth = 0;
        extendFunc(method_id, texID, EGL14.eglGetCurrentContext(), extraCode, 1, nWidth);
    }

    /**
     * Returns the EGL context current on the calling thread, which is EGL_NO_CONTEXT if that
     * thread has none.
     */
    public EGLContext getShaderContext() {
        return EGL14.eglGetCurrentContext();
    }

    public boolean isDarenUpdated() {
        return SdkMgr.getInst().ntHasNotification();
    }

    /**
     * Last step of every init path: it marks init as done and notifies native code. Each path
     * posts it to the UI thread.
     */
    public class SplashRunnable implements Runnable {
        public SplashRunnable(Channel instance) {
        }
        public void run() {
            m_is_init = true;
            NativeOnInitialized();
        }
    };

    /**
     * Shows the splash, then after 5000 ms removes it and posts SplashRunnable to the UI thread.
     */
    public class NubiaRunnable implements Runnable {
        public void run() {
            SplashDialog.showSplash(m_activity, R.drawable.logo_splash, true);
            Runnable r = new Runnable() {
                public void run() {
                    SplashDialog.removeSplash();
                    m_activity.runOnUiThread(new SplashRunnable(instance));
                }
            };
            Handler mHandler = new Handler();
            mHandler.postDelayed(r, 5000);
        }
    };

    /**
     * Shows no splash of its own. After 2500 ms it removes the splash currently shown and posts
     * SplashRunnable.
     */
    public class UCRunnable implements Runnable {
        public UCRunnable() {
        }

        public void run() {
            Runnable r = new Runnable() {
                public void run() {
                    SplashDialog.removeSplash();
                    m_activity.runOnUiThread(new SplashRunnable(instance));
                }
            };
            Handler mHandler = new Handler();
            mHandler.postDelayed(r, 2500);
        }
    }

    /**
     * Forwards pause to the SDK and records an ON_PAUSE ad event; onResume mirrors this with
     * ON_RESUME.
     */
    public void OnPause() {
        Log.d(TAG, "native activity onPause");
        SdkMgr.getInst().handleOnPause();

        Map<String, String> adEventData = new HashMap<String, String>();
        adEventData.put("facebook", "");
        AdvertMgr.getInst().trackEvent("ON_PAUSE", adEventData, null);
    }

    public void onStart() {
        Log.d(TAG, "native activity onStart");
        SdkMgr.getInst().handleOnStart();
    }

    public void onRestart() {
        Log.d(TAG, "native activity onRestart");
        SdkMgr.getInst().handleOnRestart();
    }

    public void onStop() {
        Log.d(TAG, "native activity onStop");
        SdkMgr.getInst().handleOnStop();
    }

    /**
     * Only one channel gets an explicit SDK exit on destroy, and other channels make no SDK call
     * here.
     */
    public void onDestroy() {
        Log.d(TAG, "native activity onDestroy");
        if ("huawei".equals(SdkMgr.getInst().getChannel())) {
            SdkMgr.getInst().exit();
        }
    }

    public void onResume() {
        Log.d(TAG, "native activity onResume");
        SdkMgr.getInst().handleOnResume();

        Map<String, String> adEventData = new HashMap<String, String>();
        adEventData.put("facebook", "");
        AdvertMgr.getInst().trackEvent("ON_RESUME", adEventData, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "native activity onActivityResult");
        SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        SdkMgr.getInst().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "native activity onWindowFocusChanged");
        SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "native activity onConfigurationChanged");
        SdkMgr.getInst().handleOnConfigurationChanged(newConfig);
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "native activity onNewIntent");
        SdkMgr.getInst().handleOnNewIntent(intent);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "native activity onSaveInstanceState");
        SdkMgr.getInst().handleOnSaveInstanceState(savedInstanceState);
    }

    public void onBackPressed() {
        Log.d(TAG, "native activity onBackPressed");
        SdkMgr.getInst().handleOnBackPressed();
    }

    /**
     * When the SDK reports the KEY_EVENT feature, the event fields are copied into SDK properties
     * and true is returned to mark the event as consumed. Otherwise it returns false so normal
     * handling continues. The times are longs, so they are stored as strings.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (SdkMgr.getInst().hasFeature("KEY_EVENT")) {
            SdkMgr.getInst().setPropStr("KEY_EVENT_DOWN_TIME", String.valueOf(event.getDownTime()));
            SdkMgr.getInst().setPropStr("KEY_EVENT_EVENT_TIME", String.valueOf(event.getEventTime()));
            SdkMgr.getInst().setPropInt("KEY_EVENT_ACTION", event.getAction());
            SdkMgr.getInst().setPropInt("KEY_EVENT_CODE", event.getKeyCode());
            SdkMgr.getInst().setPropInt("KEY_EVENT_REPEAT", event.getRepeatCount());
            SdkMgr.getInst().setPropStr("KEY_EVENT_DEVICE_NAME", event.getDevice() != null ? event.getDevice().getName() : "");
            SdkMgr.getInst().setPropInt("KEY_EVENT_DEVICE_PRODUCTID", event.getDevice() != null ? event.getDevice().getProductId() : 0);
            SdkMgr.getInst().setPropInt("KEY_EVENT_DEVICE_NAME", event.getDevice() != null ? event.getDevice().getVendorId() : 0);

            return true;
        }
        return false;
    }

    /**
     * Same pattern as dispatchKeyEvent for generic motion. The long times and float coordinates
     * are stored as strings, so an x of 12.5 is stored as "12.5".
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (SdkMgr.getInst().hasFeature("MOTION_EVENT")) {
            SdkMgr.getInst().setPropStr("MOTION_EVENT_DOWN_TIME", String.valueOf(event.getDownTime()));
            SdkMgr.getInst().setPropStr("MOTION_EVENT_EVENT_TIME", String.valueOf(event.getEventTime()));
            SdkMgr.getInst().setPropInt("MOTION_EVENT_ACTION", event.getAction());
            SdkMgr.getInst().setPropStr("MOTION_EVENT_X", String.valueOf(event.getX()));
            SdkMgr.getInst().setPropStr("MOTION_EVENT_Y", String.valueOf(event.getY()));
            SdkMgr.getInst().setPropInt("MOTION_EVENT_META_STATE", event.getMetaState());
            SdkMgr.getInst().setPropStr("MOTION_EVENT_DEVICE_NAME", event.getDevice() != null ? event.getDevice().getName() : "");
            SdkMgr.getInst().setPropInt("MOTION_EVENT_DEVICE_PRODUCTID", event.getDevice() != null ? event.getDevice().getProductId() : 0);
            SdkMgr.getInst().setPropInt("MOTION_EVENT_DEVICE_NAME", event.getDevice() != null ? event.getDevice().getVendorId() : 0);

            return true;
        }
        return false;
    }

    // / LoginDoneListener BEGIN
    public void loginDone(int code) {
        // Code 0 calls NativeOnLogin first. Every code, 0 included, is then passed to
        // NativeOnLoginDoneWithDetail, so native code receives two calls on success. The other
        // branches only log a reason.
        Log.d(TAG, "login code:" + code + " current thread:" + Thread.currentThread().getId());
        if (code == 0)// success
        {
            Log.d(TAG, "LOGIN_SUCCESS" + "\nuid:" + SdkMgr.getInst().getPropStr("UIN") + "\nses:" + SdkMgr.getInst().getPropStr("SESSION"));
            NativeOnLogin();
        } else if (code == 1) // cancel
        {
            Log.d(TAG, "用户取消登录");
        } else if (code == 2) // error password
        {
            Log.d(TAG, "用户名或者密码错误");
        } else if (code == 3) // network error
        {
            Log.d(TAG, "网络不可用");
        } else if (code == 4) // server error
        {
            Log.d(TAG, "sdk服务器错误导致无法登录");
        } else if (code == 5) // timeout
        {
            Log.d(TAG, "网络超时");
        } else if (code == 6) // not init
        {
            Log.d(TAG, "sdk还未初始化");
        } else if (code == 11) // need gameservice second confirm
        {
            Log.d(TAG, "需要游戏服二次确认");
        } else {
            Log.d(TAG, "未知错误");
        }

        NativeOnLoginDoneWithDetail(code);
    }

    // /LoginDoneListener END

    // /logoutDoneListener BEGIN
    public void logoutDone(int code) {
        // Code 0, and code 3, which is logged as a token expiry, both call NativeOnLogout; every
        // other code is only logged.
        Log.d(TAG, "logout code:" + code + " current thread:" + Thread.currentThread().getId());
        if (code == 0) {
            Log.d(TAG, "LOGOUT_SUCCESS");
            NativeOnLogout();
        } else if (code == 1) {
            Log.d(TAG, "退出失败");
        } else if (code == 2) {
            Log.d(TAG, "还未登录");
        } else if (code == 3) {
            Log.d(TAG, "由于token过期导致登录失效,需要cp重新登录");
            NativeOnLogout();
        } else {
            Log.d(TAG, "退出失败");
        }
    }

    // /logoutDoneListener END

    // / orderCheckListener BEGIN
    public void orderCheckDone(OrderInfo info) {
        // Statuses 1 and 2 are logged as success and every other status as failure. Either way the
        // result goes to native code in both the short and the detailed form.
        if (2 == info.getOrderStatus() || 1 == info.getOrderStatus()) {
            Log.d(TAG,
                    "PAY_SUCCESS" + "\norder:" + info.getOrderId() + "\ndone:" + info.getOrderStatus() + "\nerr:" + info.getOrderErrReason() + "\norderChannel:" + info.getOrderChannel());
        } else {
            if (info.getOrderStatus() == 0) {
                Log.d(TAG, "PAY_FAIL" + ":" + info.getOrderErrReason());
            } else if (3 == info.getOrderStatus()) {
                Log.d(TAG, "PAY_FAIL" + ":" + info.getOrderErrReason());
            } else if (7 == info.getOrderStatus()) {
                Log.d(TAG, "PAY_FAIL" + ":" + info.getOrderErrReason());
            } else if (8 == info.getOrderStatus()) {
                Log.d(TAG, "PAY_FAIL" + ":" + info.getOrderErrReason());
            } else {
                Log.d(TAG, "PAY_FAIL");
            }
        }
        NativeOnPaymentClosed(info.getOrderId(), info.getOrderStatus(), info.getOrderEtc());

        // detail is three space-separated numbers: the JF code, the JF sub-code and an error code.
        // getOrderErrCode is looked up by reflection, and when it is absent or does not return an
        // Integer, the error code stays "0". For example, JF code 3 and sub-code 12 with no error
        // code give "3 12 0".
        String jfCode = Integer.toString(info.getJfCode());
        String jfSubCode = Integer.toString(info.getJfSubCode());

        String errCode = "0";
        try {
            Method methodOrderErrCode = info.getClass().getMethod("getOrderErrCode");
            Object resultOrderErrCode = methodOrderErrCode.invoke(info);
            if (resultOrderErrCode instanceof Integer) {
                errCode = Integer.toString((Integer) resultOrderErrCode);
            }
        } catch (Exception e) {
            Log.w(TAG, "getOrderErrCode method not available, using default value");
        }
        String detail = jfCode + " " + jfSubCode + " " + errCode;

        NativeOnPaymentClosedWithDetail(info.getOrderId(), info.getOrderStatus(), info.getOrderEtc(), detail, info.getOrderErrReason());
    }

    public void orderConsumeDone(OrderInfo info) {}

    // /orderCheckListener END

    // /continueGameListener BEGIN
    @Override
    public void continueGame() {

    }

    // /continueGameListener END

    // /webviewListener BEGIN
    public void OnWebViewNativeCall(String templateId, String message) {
        NativeOnWebViewCallback(templateId, message);
    }

    // /webviewListener END

    // /RankInfoListener BEGIN
    public void onQueryRankFinished(List<AccountInfo> infolist) {
        Log.d(TAG, "queryRankFinished, count: " + infolist.size());
    }

    public void onUpdateRankFinished(boolean success) {
    }

    // /RankInfoListener END

    // /FriendListener BEGIN
    public void onApplyFriendFinished(boolean success) {
    }

    public void onInviteFriendListFinished(List<String> playerIds) {
    }
    // /FriendListener END

    // /ControllerListener BEGIN
    public void onStateEvent(PadEvent event) {
    }

    public void onKeyDown(int keyCode, PadEvent event) {
    }

    public void onKeyUp(int keyCode, PadEvent event) {
    }

    public void onKeyPressure(int keyCode, float pressure, PadEvent event) {
    }

    public void onLeftStick(float lx, float ly, PadEvent event) {
    }

    public void onRightStick(float rx, float ry, PadEvent event) {
    }

    // /ControllerListener END
    // onExtendFunc
    public void onExtendFuncCall(String json) {
        // Single exit for extend-function results. SDK callbacks and the local native_ handlers
        // all reply through here.
        NativeOnExtendFunc(json);
    }

    /**
     * The static native methods below are implemented in the library loaded by the static block,
     * and each one carries a result or event back to the engine.
     */
    public static native void NativeOnExtendFunc(String json);

    public static native void NativeOnWebViewCallback(String templateId, String message);

    public static native void NativeOnLoginDoneWithDetail(int code);

    public static native void NativeOnLogout();

    public static native void NativeOnPaymentClosed(String orderId, int status, String etc);

    public static native void NativeOnPaymentClosedWithDetail(String orderId, int status, String etc, String detail, String errReason);

    public static native void NativeOnInitialized();

    public static native void NativeOnLogin();

    public static native void NativeOnJoystickEvent(int keyCode, float x, float y);

    public static native void NativeRegisterClass();

    public static native void NativeOnOpenExitViewFail();
    public static native void NativeOnDownloadProgress(String progressJson);

    /**
     * fileLen is the real byte count; when it is 0, fileBytes may hold a single filler byte.
     */
    public static native void NativeOnDownloadFinish(String fileJson, int fileLen, byte[] fileBytes);

    public void createQRCodeDone(String str) {
        NativeOnCreateQRCodeCallback(str);
    }

    public static native void NativeOnCreateQRCodeCallback(String str);

    /**
     * Wraps the code and result in JSON, such as {"code":0,"result":"text"}. If the JSON cannot be
     * built, an empty string is sent so native code still gets a reply.
     */
    public void codeScannerFinish(int code, String result) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("result", result);
        } catch (JSONException e) {
            NativeOnScanQRCodeCallback("");
            return;
        }

        NativeOnScanQRCodeCallback(data.toString());
    }

    public static native void NativeOnScanQRCodeCallback(String str);

    /**
     * The boolean is not passed on, so native code only learns that the check finished, not its
     * outcome.
     */
    public void onIsDarenUpdated(boolean isUpdated) {
        NativeOnDarenUpdated();
    }

    public static native void NativeOnDarenUpdated();

    /**
     * Each AccountInfo becomes a JSON object through obj2Json, and the array is sent as text; an
     * empty list sends "[]". The two friend-list callbacks below follow the same pattern.
     */
    public void onQueryAvailablesInviteesFinished(List<AccountInfo> invitees) {
        JSONArray availablesInvitees = new JSONArray();
        for (AccountInfo ai : invitees) {
            availablesInvitees.put(AccountInfo.obj2Json(ai));
        }
        NativeOnQueryAvailableInviteesCallback(availablesInvitees.toString());
    }

    public static native void NativeOnQueryAvailableInviteesCallback(String availablesInvitees);

    public void onInviterListFinished(List<AccountInfo> inviteFriendsList) {
    }

    public void onQueryFriendListFinished(List<AccountInfo> friends) {
        JSONArray friendList = new JSONArray();
        for (AccountInfo ai : friends) {
            friendList.put(AccountInfo.obj2Json(ai));
        }
        NativeOnQueryFriendListCallback(friendList.toString());
    }

    public static native void NativeOnQueryFriendListCallback(String friends);

    public void onQueryFriendListInGameFinished(List<AccountInfo> friendsInGame) {
        JSONArray friendListInGame = new JSONArray();
        for (AccountInfo ai : friendsInGame) {
            friendListInGame.put(AccountInfo.obj2Json(ai));
        }
        NativeOnQueryFriendListInGameCallback(friendListInGame.toString());
    }

    public static native void NativeOnQueryFriendListInGameCallback(String friendsInGame);

    public void onQueryMyAccountFinished(AccountInfo mySelf) {
        NativeOnQueryMyAccountCallback(AccountInfo.obj2Json(mySelf).toString());
    }

    public static native void NativeOnQueryMyAccountCallback(String mySelf);

    public void onUpdateAchievement(boolean isUpdate) {
    }

    /**
     * Order: SDK exit first, then the activity is finished, then Platform.Exit().
     */
    public void exitApp() {
        SdkMgr.getInst().exit();
        m_activity.finish();
        Platform.Exit();
    }

    public void onOpenExitViewFailed() {
        NativeOnOpenExitViewFail();
    }

    /**
     * Success is signalled by an empty code and an empty message, and failure by the decimal code
     * and its message, so native code tells them apart by whether the code is empty.
     */
    public void onSuccess(int code, String response) {
        NativeOnMobileVerify("", "");
    }

    public void onFailure(int code, String message) {
        NativeOnMobileVerify(Integer.toString(code), message);
    }

    public static native void NativeOnMobileVerify(String code, String msg);

    public static native void NativeOnPharosHarbor(String harbor);

    public static native void NativeOnPharosProbe(String probe);

    public static native void NativeOnPharosQos(String qos);

    public static native void NativeOnReviewResult(int pid, String result);

    public static native void NativeOnEncodePNGCallback(String reqCode);

    /**
     * Decodes the source image and writes it as PNG to the destination, where the quality value
     * has no effect. Any failure, including a null bitmap from a file that cannot be decoded, is
     * only logged, and the callback fires in every case, so the callback alone does not tell
     * success from failure.
     */
    public class EncodePNGRunnable implements Runnable {

        String _src = "";
        String _dst = "";
        String _reqcode = "";

        public EncodePNGRunnable(String src, String dst, String reqCode) {
            _src = src;
            _dst = dst;
            _reqcode = reqCode;
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(_src);
                File f = new File(_dst);
                FileOutputStream stream = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90 /*ignored for PNG*/, stream);
                stream.close();
            } catch (Exception e) {
                Log.d(TAG, "failed to encode PNG");
            }
            NativeOnEncodePNGCallback(_reqcode);
        }
    }

    public void onProtocolFinish(int protocolStatus) {
        NativeOnProtocolFinish(protocolStatus);
    }

    public static native void NativeOnProtocolFinish(int protocolStatus);

    /**
     * Prefers the SIM country and falls back to the default locale's country when it is empty. The
     * result is uppercased with Locale.US so it does not depend on device-locale casing rules, for
     * example "us" becomes "US".
     */
    public void onGetCountryLocale() {
        Log.d(TAG, "native extend func GetCountryLocale");

        String countryLocale = "";
        TelephonyManager telephony = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        countryLocale = telephony.getSimCountryIso();
        if (countryLocale.equals("")) {
            Log.d("onGetCountryLocale", "Cannot find TELEPHONY and will use locale.");
            countryLocale = Locale.getDefault().getCountry();
        }
        countryLocale = countryLocale.toUpperCase(Locale.US);
        Log.d("onGetCountryLocale", countryLocale);

        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("methodId", "native_GetCountryLocale");
            jsonResult.put("result", countryLocale);
        } catch (JSONException e) {
        }
        onExtendFuncCall(jsonResult.toString());
    }

    /**
     * A set merges modes that share a refresh rate but differ in resolution, so each rate appears
     * once: modes at 60, 60 and 120 give [60.0, 120.0], in no fixed order.
     */
    public void onGetDisplayRefreshrates() {
        Log.d(TAG, "native extend func GetDisplayRefreshrate");

        Set<Float> refreshrateSet = new HashSet<>();
        collectDisplayRefreshrates(refreshrateSet);

        JSONObject jsonResult = new JSONObject();
        try {
            JSONArray refreshrates = new JSONArray(refreshrateSet);
            jsonResult.put("methodId", "native_GetDisplayRefreshrates");
            jsonResult.put("result", refreshrates);
        } catch (JSONException e) {
        }
        onExtendFuncCall(jsonResult.toString());
    }

    private void collectDisplayRefreshrates(Set<Float> displayRefreshrates) {
        Display display = m_activity.getWindowManager().getDefaultDisplay();
        for (Display.Mode mode : display.getSupportedModes()) {
            displayRefreshrates.add(mode.getRefreshRate());
        }
    }

    public void onSetDisplayRefreshrate(float refreshrate) {
        Log.d(TAG, "native extend func SetDisplayRefreshrate" + refreshrate);
        applyDisplayRefreshrate(refreshrate);
    }

    /**
     * Window attributes are changed on the UI thread. They are written only when the preferred
     * mode id actually differs, which avoids a needless attribute update.
     */
    public class WindowLayoutRunnable implements Runnable {
        int _targetModelId = 0;
        public WindowLayoutRunnable(int targetModelId) {
            _targetModelId = targetModelId;
        }

        @Override
        public void run() {
            WindowManager.LayoutParams params = m_activity.getWindow().getAttributes();
            if (params.preferredDisplayModeId != _targetModelId) {
                params.preferredDisplayModeId = _targetModelId;
                m_activity.getWindow().setAttributes(params);
            }
        }
    };

    /**
     * Sorts the modes by refresh rate. Among modes with the current physical resolution, it picks
     * the first whose rate is at least the requested one. If none is high enough, it uses the last
     * same-resolution mode seen, which has the highest rate. If no mode shares the resolution, it
     * uses the lowest-rate mode overall. Example: same-resolution rates 60, 90 and 120 with a
     * request of 75 select 90, and a request of 144 selects 120.
     */
    private void applyDisplayRefreshrate(float refreshrate) {
        Display display = m_activity.getWindowManager().getDefaultDisplay();
        Display.Mode[] supportedModes = display.getSupportedModes();
        Arrays.sort(supportedModes, (lhs, rhs) -> Float.compare(lhs.getRefreshRate(), rhs.getRefreshRate()));
        Display.Mode currMode = display.getMode();
        Display.Mode targetMode = supportedModes[0];
        for (Display.Mode mode : supportedModes) {
            if (mode.getPhysicalWidth() == currMode.getPhysicalWidth() && mode.getPhysicalHeight() == currMode.getPhysicalHeight()) {
                if (refreshrate <= mode.getRefreshRate()) {
                    targetMode = mode;
                    m_activity.runOnUiThread(new WindowLayoutRunnable(targetMode.getModeId()));
                    return;
                }
                targetMode = mode;
            }
        }
        m_activity.runOnUiThread(new WindowLayoutRunnable(targetMode.getModeId()));
    }

    /**
     * Looks up a host-call class by name through reflection and invokes its static three-string
     * method. If the class or method is missing, or the call throws, the reply carries only
     * methodId without a result, but a reply is sent in every case.
     */
    public void onMumuCallHost(String domain, String func, String params) {
        Log.d(TAG, "native extend func native_callHost");

        JSONObject jsonResult = new JSONObject();

        try {
            jsonResult.put("methodId", "native_callHost");

            Class nemuClazz = Class.forName("com.mumu.nemuinit.NemuInitManager");
            Method method = nemuClazz.getMethod("callHost", String.class, String.class, String.class);
            String result = (String) method.invoke(null, domain, func, params);

            jsonResult.put("result", result);

        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.e(TAG, "ClassNotFoundException, e: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException , e: " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException , e: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception , e: " + e.toString());
        }
        onExtendFuncCall(jsonResult.toString());
    }

    /**
     * An empty name means this app. Before O, a reply with all sizes set to 0 is sent. On O and
     * later, the package's data directory is taken as a sibling of this app's own data directory;
     * its volume uuid and the package uid are used to query StorageStats, and the byte counts are
     * returned. A missing service or directory, a null result, or any exception such as an unknown
     * package ends without any reply.
     */
    public void onGetGetStorageStats(String package_name) {
        if (package_name.isEmpty()) {
            package_name = m_activity.getPackageName();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("methodId", "native_GetStorageStats");
                jsonResult.put("package_name", package_name);
                jsonResult.put("app_size", 0);
                jsonResult.put("data_size", 0);
                jsonResult.put("cache_size", 0);
            } catch (JSONException e) {
            }
            onExtendFuncCall(jsonResult.toString());
            return;
        }

        try{
            StorageStatsManager storageStatsManager = (StorageStatsManager)m_activity.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager)m_activity.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null || storageStatsManager == null) {
                return;
            }

            String PACKAGE_DATA_PATH = new File(m_activity.getDataDir().getParent(), package_name).toString();
            File file = new File(PACKAGE_DATA_PATH);
            if (!file.exists()) {
                return;
            }

            UUID uuid = storageManager.getUuidForPath(file);

            ApplicationInfo applicationInfo = m_activity.getPackageManager().getApplicationInfo(package_name, PackageManager.GET_META_DATA);
            int uid = applicationInfo.uid;

            StorageStats storageStats = storageStatsManager.queryStatsForUid(uuid, uid);
            if (storageStats == null) {
                return;
            }

            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("methodId", "native_GetStorageStats");
                jsonResult.put("package_name", package_name);
                jsonResult.put("app_size", storageStats.getAppBytes());
                jsonResult.put("data_size", storageStats.getDataBytes());
                jsonResult.put("cache_size", storageStats.getCacheBytes());
            } catch (JSONException e) {
            }
            onExtendFuncCall(jsonResult.toString());
        }
        catch(Exception e){
        }
    }

    /**
     * Each SkuDetailsInfo becomes a JSON object through obj2Json, and the whole array is sent as
     * text; an empty list sends "[]".
     */
    public void querySkuDetailsFinished(List<SkuDetailsInfo> skuDetails) {
        JSONArray skuDetailList = new JSONArray();
        for (SkuDetailsInfo skuDetail : skuDetails) {
            skuDetailList.put(SkuDetailsInfo.obj2Json(skuDetail));
        }
        NativeOnQuerySkuDetailCallback(skuDetailList.toString());
    }

    public static native void NativeOnQuerySkuDetailCallback(String skuDetailsList);
}
