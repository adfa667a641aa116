/*
 * Decides whether each login platform can be offered with the current build and device.
 * isLoginTypeSupported switches on the platform. Many cases are always true, and the rest combine
 * checks: whether an SDK class loads through Class.forName, whether manifest meta-data values are
 * non-empty, and for some whether loginMode is 1, which skips the local check. Other helpers read
 * those meta-data values, check installed packages through PackageManager, and report a Google SDK
 * type code and whether the build id is in a fixed list. Every member is static.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.mpay.oversea.api.ApiManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public abstract class LoginAvailability {

    /**
     * Exact, case-sensitive build-id values that isSimulator checks for membership.
     */
    public static final List SIMULATOR_MODELS = Arrays.asList("V417IR", "W528JS");

    /**
     * Returns false when the activity or platform is null. para1 reaches only the GOOGLE and DMM
     * checks, and packageName only TWITTER. loginMode 1 makes WECHAT, TWITTER, VK and TIKTOK
     * supported without their local checks.
     */
    public static boolean isLoginTypeSupported(Activity activity, LoginPlatform loginPlatform, String[] para1, String packageName, int loginMode) {
        boolean supported = false;
        if (activity == null || loginPlatform == null) return supported;

        switch (loginPlatform) {
            case GOOGLE:
                supported = isGoogleSupported(activity, para1);
                break;
            case INHERIT:
                supported = true;
                break;
            case GUEST:
                supported = true;
                break;
            case PN:
                supported = true;
                break;
            case QR_CODE:
                supported = true;
                break;
            case FACEBOOK:
                supported = isFacebookSdkPresent();
                break;
            case WECHAT:
                // In mode 1 this is true even when the key or SDK class is missing; in any other
                // mode isWechatAvailable decides.
                if (loginMode == 1) supported = true;
                else supported = isWechatAvailable(activity);
                break;
            case LINE:
                supported = isLineAvailable(activity);
                break;
            case DMM:
                supported = isDmmSupported(para1);
                break;
            // TWITTER is supported when a package name is given, or else only in mode 1; with
            // neither it stays false.
            case TWITTER:
                if (!TextUtils.isEmpty(packageName)) {
                    supported = true;
                } else {
                    if (loginMode == 1) supported = true;
                }

                break;
            case VK:
                // Outside mode 1, either of the two VK class names loading is enough.
                if (loginMode == 1) supported = true;
                else supported = isVkIdPresent() || isVkSdkPresent();
                break;
            case NT_EMAIL:
                supported = true;
                break;
            case NT_PASSPORT:
                supported = true;
                break;
            case PSN:
                supported = true;
                break;
            case STEAM:
                supported = true;
                break;
            case EPIC:
                supported = true;
                break;
            case AMAZON:
                supported = isAmazonAvailable(activity);
                break;
            case DISCORD:
                supported = true;
                break;
            case NINTENDO:
                supported = true;
                break;
            case XBOX:
                supported = true;
                break;
            case KAKAO:
                supported = isKakaoAvailable(activity);
                break;
            case NAVER:
                supported = isNaverAvailable(activity);
                break;
            case HUAWEI:
                supported = isHuaweiAvailable(activity);
                break;
            case TIKTOK:
                if (loginMode == 1) supported = true;
                else supported = isTiktokAvailable(activity);
                break;
            case SIGN_IN_WITH_APPLE:
                supported = true;
                break;
            case UNKNOWN:
                supported = true;
                break;
            default:
                supported = false;
                break;
        }

        return supported;
    }

    /**
     * The first scope decides: "dmm_game" in any letter case selects the store-API check, while
     * any other value, or a null or empty array, uses the SDK class check. For example,
     * {"DMM_GAME"} goes to isDmmGameSupported and {"x"} goes to isDmmSdkPresent.
     */
    private static boolean isDmmSupported(String[] scopes) {
        boolean supported = false;
        if (scopes != null && scopes.length > 0) {
            if ("dmm_game".equalsIgnoreCase(scopes[0])) {
                supported = isDmmGameSupported();
            } else {
                supported = isDmmSdkPresent();
            }
        } else {
            supported = isDmmSdkPresent();
        }
        return supported;
    }

    /**
     * The result depends only on whether ApiManager returns a non-null api for "dmmstore".
     */
    public static boolean isDmmGameSupported() {
        Logger2.log("isSupportDMMGame:true");
        return ApiManager.getInstance().getApi("dmmstore") != null;
    }

    public static boolean isDmmSdkPresent() {
        try {
            Class.forName("com.dmm.android.lib.auth.AuthActivity");
            Logger2.log("isSupportDMM:true");
            return true;
        } catch (ClassNotFoundException exception) {
            Logger2.log(exception);
            return false;
        }
    }

    public static String getKakaoAppKey(Activity context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.kakao.AppKey");
    }

    /**
     * Needs both a non-empty app key in the meta-data and a loadable auth class; if either is
     * missing the result is false.
     */
    public static boolean isKakaoAvailable(Activity context) {
        boolean supported = true;
        if (TextUtils.isEmpty(getKakaoAppKey(context))) {
            supported = false;
        }
        try {
            Class.forName("com.kakao.sdk.auth.AuthCodeClient");
        } catch (Exception e) {
            supported = false;
        }

        return supported;
    }

    public static String getNaverClientId(Activity context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.naver.ClientId");
    }

    public static String getNaverClientSecret(Activity context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.naver.ClientSecret");
    }

    public static String getNaverClientName(Activity context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.naver.ClientName");
    }

    /**
     * All three meta-data values must be non-empty, and one of two SDK classes must load, tried in
     * order. If neither class loads the result is false; if one loads, the meta-data result
     * decides.
     */
    public static boolean isNaverAvailable(Activity context) {
        boolean supported = true;
        if (TextUtils.isEmpty(getNaverClientSecret(context)) || TextUtils.isEmpty(getNaverClientName(context)) || TextUtils.isEmpty(getNaverClientId(context))) {
            supported = false;
        }
        try {
            Class.forName("com.navercorp.nid.NaverIdLoginSDK");
            return supported;
        } catch (Throwable t) {

        }
        try {
            Class.forName("com.nhn.android.naverlogin.OAuthLogin");
            return supported;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only the app id meta-data is checked; no class is loaded.
     */
    public static boolean isHuaweiAvailable(Activity context) {
        if (TextUtils.isEmpty(getHuaweiAppId(context))) {
            return false;
        }
        return true;
    }

    public static String getHuaweiAppId(Activity context) {
        return SdkUtils.getMetaData(context, "com.huawei.hms.client.appid");
    }

    /**
     * If the Play Games check passes and params is non-empty, the first entry is overwritten with
     * "sign in", which also changes the caller's array. After that, a single entry equal to
     * "games" selects the Games check, and any other case uses the Google ID check. For example,
     * {"games"} with Play Games present becomes {"sign in"} and takes the Google ID path.
     */
    private static boolean isGoogleSupported(Activity activity, String[] params) {

        if (isPlayGamesAvailable(activity) && params != null && params.length > 0) {
            params[0] = "sign in";
        }

        if (params != null && params.length == 1) {
            if (params[0].equals("games")) {
                return isGamesAvailable(activity);
            } else {
                return isGoogleLoginAvailable(activity);
            }
        } else {

            return isGoogleLoginAvailable(activity);
        }
    }

    /**
     * Requires the Google ID token credential class and a non-empty web client id.
     */
    public static boolean isGoogleLoginAvailable(Activity activity) {
        return isGoogleIdPresent() && !TextUtils.isEmpty(LoginAvailability.getWebClientId(activity));
    }

    private static boolean isGoogleIdPresent() {
        try {
            Class.forName("com.google.android.libraries.identity.googleid.GoogleIdTokenCredential");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public static boolean isGamesAvailable(Activity activity) {
        return isGamesSdkPresent() && !TextUtils.isEmpty(LoginAvailability.getWebClientId(activity));
    }

    public static boolean isPlayGamesAvailable(Activity activity) {
        return isPlayGamesSdkPresent() && !TextUtils.isEmpty(LoginAvailability.getWebClientId(activity));
    }

    private static boolean isGamesSdkPresent() {
        try {
            Class.forName("com.google.android.gms.games.Games");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * Both classes must load; if either is missing the result is false.
     */
    private static boolean isPlayGamesSdkPresent() {
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            Class.forName("com.google.android.gms.games.PlayGames");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public static String getWebClientId(Activity activity) {
        return SdkUtils.getMetaData(activity, "com.netease.mpay.oversea.WEB_CLIENT_ID");
    }

    /**
     * Returns the Play services status code, or 10 when the call throws any Throwable.
     */
    public static int getGooglePlayServicesStatus(Activity activity) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        } catch (Throwable e) {
            return 10;
        }
    }

    /**
     * Returns "0" when the Google ID class is missing. Otherwise it returns "2" if the Play Games
     * classes load, "1" if only the Games class loads, and "3" if neither does; for example, ID
     * and Games present without Play Games gives "1".
     */
    public static String getGoogleSdkType() {
        return isGoogleIdPresent() ? (isPlayGamesSdkPresent() ? "2" : (isGamesSdkPresent() ? "1" : "3")) : "0";
    }

    public static String getWechatKey(Context context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.wechat.KEY");
    }

    /**
     * True when the user store lists WECHAT as available; otherwise it falls back to whether the
     * package is installed.
     */
    public static boolean isWechatEnabled(Context context) {
        if (SdkContext.getUserStore().isChannelAvailable(LoginPlatform.WECHAT)) {
            return true;
        }
        return isWechatInstalled(context);
    }

    /**
     * Needs the key meta-data and the SDK constants class; it does not look at whether the app is
     * installed.
     */
    public static boolean isWechatAvailable(Context context) {
        if (TextUtils.isEmpty(getWechatKey(context))) {
            return false;
        }

        return isWechatSdkPresent();
    }

    private static boolean isWechatSdkPresent() {
        try {
            Class.forName("com.tencent.mm.opensdk.constants.Build");
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which leaves the result
     * false.
     */
    public static boolean isWechatInstalled(Context context) {
        boolean installed = false;
        try {
            installed = context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Same pattern as isWechatEnabled: the user-store channel flag first, then the package check.
     */
    public static boolean isVkEnabled(Context context) {
        if (SdkContext.getUserStore().isChannelAvailable(LoginPlatform.VK)) {
            return true;
        }
        return isVkInstalled(context);
    }

    public static boolean isVkInstalled(Context context) {
        boolean installed = false;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.vkontakte.android", 0);
            installed = info != null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.debug("VK is not installed!");
        }
        return installed;
    }

    public static boolean isVkSdkPresent() {
        try {
            Class.forName("com.vk.sdk.VKSdk");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isVkIdPresent() {
        try {
            Class.forName("com.vk.id.VKID");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getLineChannelId(Context context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.line.CHANNEL_ID");
    }

    /**
     * The login API class must load and the channel id must be non-empty; a missing class is
     * logged and gives false.
     */
    public static boolean isLineAvailable(Context context) {
        boolean supported = false;
        try {
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi");

            if (!TextUtils.isEmpty(LoginAvailability.getLineChannelId(context))) {
                supported = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.log(e);
        }
        return supported;
    }

    /**
     * Starts from the default title string and replaces it when the NT_PASSPORT constant reports
     * one of two variants, checked in order so the first match wins.
     */
    public static String getNtPassportTitle(Activity activity) {
        int loginStringRes = R.string.netease_mpay_oversea__ntpassport;
        LoginPlatform loginPlatform = LoginPlatform.NT_PASSPORT;
        if (loginPlatform.isLongyiPassport()) {
            loginStringRes = R.string.netease_mpay_oversea__longe_passport;
        } else if (loginPlatform.isEnyiPassport()) {
            loginStringRes = R.string.netease_mpay_oversea__envoy_passport;
        }
        return PluginHelper.getString(activity, loginStringRes);
    }

    /**
     * Reports whether the named package is installed; an absent package gives false.
     */
    public static boolean isNaverAppInstalled(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.nhn.android.search", 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isAlwaysTrue() {
        return true;
    }

    public static boolean isFacebookSdkPresent() {
        try {
            Class.forName("com.facebook.FacebookSdkVersion");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * True only when the auth class loads and the plugin assets open "api_key.txt". The stream is
     * opened only to prove the file exists and is closed in finally. Any exception leaves the
     * result false.
     */
    private static boolean isAmazonAvailable(Context context) {
        boolean supported = false;
        InputStream inputStream = null;
        try {
            Class.forName("com.amazon.identity.auth.device.api.authorization.AuthorizationManager");

            inputStream = PluginHelper.getAssets2().open("api_key.txt");
            supported = true;
        } catch (ClassNotFoundException e) {
            Logger2.log(e);
        } catch (IOException e) {
            Logger2.log(e);
        } catch (Exception e) {
            Logger2.log(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger2.log(e);
                }
            }
        }

        return supported;
    }

    /**
     * Tries two package names in order and returns true at the first one that is installed; any
     * Throwable from a lookup is ignored and the next name is tried.
     */
    public static boolean isTiktokInstalled(Context context) {
        boolean installed = false;
        try {
            installed = context.getPackageManager().getPackageInfo("com.zhiliaoapp.musically", 0) != null;
            if (installed) {
                return installed;
            }
        } catch (Throwable t) {

        }
        try {
            installed = context.getPackageManager().getPackageInfo("com.ss.android.ugc.trill", 0) != null;
            if (installed) {
                return installed;
            }
        } catch (Throwable t) {

        }
        return installed;
    }

    public static String getTiktokClientKey(Context context) {
        return SdkUtils.getMetaData(context, "com.netease.mpay.oversea.tiktok.CLIENT_KEY");
    }

    public static boolean isTiktokEnabled(Context context) {
        if (SdkContext.getUserStore().isChannelAvailable(LoginPlatform.TIKTOK)) {
            return true;
        }
        return isTiktokInstalled(context);
    }

    /**
     * The result is true exactly when the client key meta-data is non-empty.
     */
    public static boolean isTiktokAvailable(Context context) {

        boolean supported = true;
        if (TextUtils.isEmpty(getTiktokClientKey(context))) {
            supported = false;
        }

        return isAlwaysTrue() && supported;
    }

    /**
     * Reads ro.build.id, with "unknown" as the default, logs it, and checks for exact membership
     * in SIMULATOR_MODELS.
     */
    public static boolean isSimulator() {
        final String buildId = getBuildId();
        Logger2.log("simulator : " + buildId);
        return SIMULATOR_MODELS.contains(buildId);
    }

    /**
     * Requires the consent manager class to load and the host SDK to report FEATURE_HAS_CMP; a
     * missing class is caught and gives false.
     */
    public static boolean isCmpSupported() {
        try {
            Class.forName("com.netease.ntunisdk.SdkNgConsentManager");
            return NtSdkFeatures.hasFeature2("FEATURE_HAS_CMP");
        } catch (Exception e) {
            return false;
        }
    }

    public static String getLanguageRegion2() {
        return SdkContext.getInstance().getLanguage().getLanguageRegion();
    }

    public static String getString(Activity activity, int resId) {
        return PluginHelper.getString(activity, resId);
    }

    private static String getBuildId() {
        return SdkUtils.getSystemProperty("ro.build.id", "unknown");
    }
}
