/*
 * Static dispatch hub for third-party login. It maps a LoginPlatform to a display label
 * (getProviderName) or to a BaseThirdPartyLogin instance (createProvider), choosing the web-based
 * ThirdPartyLogin when the user store flags a platform for web login. The other entry points load
 * a user's current login through AccountInfoRequest and confirm that the requested type is bound
 * to it. They then refresh a provider session, hand an API-authorisation check to that platform's
 * own class, or send a numeric status to the caller's callback. Nearly every branch depends on
 * SdkContext's user store and on LoginAvailability probes for optional SDKs.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.DmmLoginProvider;
import com.netease.mpay.oversea.DmmStoreLoginProvider;
import com.netease.mpay.oversea.thirdapi.GoogleSwitchLogin;
import com.netease.mpay.oversea.HuaweiLogin;
import com.netease.mpay.oversea.HuaweiLoginChannel;
import com.netease.mpay.oversea.LineLogin;
import com.netease.mpay.oversea.LinkAccountManager;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.ThirdPartyLoginCallback;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.PsnLogin;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SteamLinkProvider;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.ThirdPartySkipHandler;
import com.netease.mpay.oversea.TokenLoginPlugin;

import org.json.JSONObject;

public abstract class ThirdApiManager {

    private final static LoginPlatform[] EMPTY_TYPES = new LoginPlatform[]{};

    /**
     * Renews the session of the account's primary login type and reports the outcome to callback.
     * It returns silently when the activity is null or finishing, or when the login or its type
     * list is missing.
     */
    public static void refreshBoundAccounts(final Activity activity, final LoginInfo loginInfo, final ThirdPartyLoginCallback callback) {
        if (null == activity || activity.isFinishing() || null == loginInfo || null == loginInfo.typeList) {
            return;
        }

        // Any Throwable from a provider is swallowed, so a failed refresh never propagates to the
        // caller.
        try {
            // loginWithType calls equals on this value, so a null type throws there and is
            // absorbed by the catch below.
            LoginPlatform loginType = loginInfo.type;
            loginWithType(activity, loginType, callback);

            for (LoginPlatform type : EMPTY_TYPES) {
                if (type == loginType) continue;
                if(loginInfo.typeList.contains(type)) {
                    loginWithType(activity, type, null);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns false without any callback when the activity is unusable or the callback is null.
     * Otherwise it calls back once and returns true: 201 when there is no valid current login, 202
     * when the requested type is not bound, and 205 when both checks pass.
     */
    public static boolean checkLoginStateSync(Activity activity, String userId, int accountTypeValue, SyncApiAuthCallback callback) {
        if (null == activity || activity.isFinishing() || null == callback) {
            return false;
        }
        // A new AccountInfoRequest is built on each call to read the stored current login for
        // userId.
        AccountInfoRequest request = new AccountInfoRequest(activity, userId);
        LoginInfo loginInfo = request.getLoginStore().getCurrentLogin();
        if (null == loginInfo || !loginInfo.isValid()) {
            callback.onFailure(201);
            return true;
        }
        // The raw int goes through fromCode; if the resulting type is absent from typeList, the
        // 202 branch is taken.
        LoginPlatform authType = LoginPlatform.fromCode(accountTypeValue);
        if (null == loginInfo.typeList || !loginInfo.typeList.contains(authType)) {
            callback.onFailure(202);
            return true;
        }
        LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList);
        callback.onFailure(205);
        return true;
    }

    /**
     * Restarts one provider's login in REFRESH mode so its session is renewed, choosing a branch
     * by platform and by whether the user store lists that channel as available. Facebook,
     * native-SDK VK, LINE, Amazon, Huawei, Kakao and Naver go through their own classes, and GUEST
     * succeeds at once with nulls. Google, Twitter and unmatched or unavailable platforms report
     * LOGIN_FAILED. A null callback suppresses these direct reports.
     */
    private static void loginWithType(Activity activity, LoginPlatform loginType, ThirdPartyLoginCallback callback) {
        if (loginType.equals(LoginPlatform.GOOGLE) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.GOOGLE)) {
            if (null != callback) {
                callback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED));
            }
        } else if (loginType.equals(LoginPlatform.FACEBOOK) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.FACEBOOK)) {
            // The provider is initialized with REFRESH before login, and the caller's callback is
            // passed straight through, so the provider reports to it directly.
            new FacebookLoginApi().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
        } else if (loginType.equals(LoginPlatform.VK) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.VK)) {
            // VK via web login or via the VK ID library cannot be refreshed here and is reported
            // as failed.
            if (SdkContext.getUserStore().useWebLogin(LoginPlatform.VK)) {
                if (null != callback) {
                    callback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED));
                }
            } else if (LoginAvailability.isVkIdPresent()) {
                if (null != callback) {
                    callback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED));
                }
            } else if (LoginAvailability.isVkSdkPresent()) {
                new VkLogin().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
            }
        } else if (loginType.equals(LoginPlatform.TWITTER) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.TWITTER)) {
            if (null != callback) {
                callback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED));
            }
        } else if (loginType.equals(LoginPlatform.LINE) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.LINE)) {
            new LineLogin().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
        } else if (loginType.equals(LoginPlatform.AMAZON) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.AMAZON)) {
            new AmazonLogin().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
        } else if (loginType.equals(LoginPlatform.HUAWEI) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.HUAWEI)) {
            // isHuaweiCode picks the channel-based Huawei class over the plain one. verifyApiAuth,
            // verifyApiAuthSync and createProvider make the same choice.
            if (SdkContext.getUserStore().isHuaweiCode()) {
                new HuaweiLoginChannel().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
            } else {
                new HuaweiLogin().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
            }
        } else if (loginType.equals(LoginPlatform.KAKAO) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.KAKAO)) {
            new KakaoLogin().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
        } else if (loginType.equals(LoginPlatform.NAVER) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.NAVER)) {
            new NaverLogin().initialize(activity, ActionType.REFRESH).login(activity, false, callback);
        } else if (loginType.equals(LoginPlatform.GUEST)) {
            if (null != callback) {
                callback.onSuccess(null, null, null);
            }
        } else if (callback != null) {
            callback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED));
        }
    }

    /**
     * Asynchronous counterpart of verifyApiAuthSync, reporting through isAuthValid(code, false).
     * It uses 301 for no valid login, 302 for an unbound type, and 304 when no native class can
     * check the type. It returns false only when the activity is unusable or the callback is null,
     * and true on every other path.
     */
    public static boolean verifyApiAuth(Activity activity, String userId, int accountTypeValue, CheckApiAuthCallback callback) {
        if (null == activity || activity.isFinishing() || null == callback) {
            return false;
        }
        AccountInfoRequest request = new AccountInfoRequest(activity, userId);
        LoginInfo loginInfo = request.getLoginStore().getCurrentLogin();
        if (null == loginInfo || !loginInfo.isValid()) {
            callback.isAuthValid(301, false);
            return true;
        }
        LoginPlatform authType = LoginPlatform.fromCode(accountTypeValue);
        if (null == loginInfo.typeList || !loginInfo.typeList.contains(authType)) {
            callback.isAuthValid(302, false);
            return true;
        }
        // The switch works on the raw int rather than authType. Code 4 needs the Facebook SDK, 5
        // is always refused, 17 needs the classic VK SDK, and 18 needs Huawei to be available.
        switch (accountTypeValue) {
            case 4:
                if (LoginAvailability.isFacebookSdkPresent()) {
                    // The bound ids are turned into that type's JSON by LoginInfo.getTypeJson, and
                    // FacebookLoginApi then answers the callback itself.
                    new FacebookLoginApi().checkApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                } else {
                    callback.isAuthValid(304, false);
                }
                return true;

            case 5:
                callback.isAuthValid(304, false);
                return true;

            case 17:
                // VK is checked in a fixed order: web login first, then VK ID, and only then the
                // classic SDK. Only the last of these can reach VkLogin.checkApiAuth.
                if (SdkContext.getUserStore().useWebLogin(LoginPlatform.VK)) {
                    callback.isAuthValid(304, false);
                } else if (LoginAvailability.isVkIdPresent()) {
                    callback.isAuthValid(304, false);
                } else if (LoginAvailability.isVkSdkPresent()) {
                    new VkLogin().checkApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                } else {
                    callback.isAuthValid(304, false);
                }
                return true;
            case 18:
                // Unlike the static SDK probes used for the other codes, isHuaweiAvailable needs
                // the activity.
                if (LoginAvailability.isHuaweiAvailable(activity)) {
                    if (SdkContext.getUserStore().isHuaweiCode()) {
                        new HuaweiLoginChannel().checkApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                    } else {
                        new HuaweiLogin().checkApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                    }
                } else {
                    callback.isAuthValid(304, false);
                }
                return true;
            default:
                callback.isAuthValid(304, false);
                return true;
        }
    }

    /**
     * Output always passes through buildIdJson, so the caller receives a JSON object with a string
     * id field. An unusable activity, no valid current login or an unbound type each give id "0",
     * and unlike the verify methods this one has no callback to check.
     */
    public static String getApiAuthId(Activity activity, String userId, int accountTypeValue) {
        if (null == activity || activity.isFinishing()) {
            return buildIdJson("0");
        }
        AccountInfoRequest request = new AccountInfoRequest(activity, userId);
        LoginInfo loginInfo = request.getLoginStore().getCurrentLogin();
        if (null == loginInfo || !loginInfo.isValid()) {
            return buildIdJson("0");
        }
        LoginPlatform authType = LoginPlatform.fromCode(accountTypeValue);
        if (null == loginInfo.typeList || !loginInfo.typeList.contains(authType)) {
            return buildIdJson("0");
        }

        return buildIdJson("0");
    }

    /**
     * Wraps id in a one-field JSON object, so "0" becomes {"id":"0"}. If JSONObject.put throws,
     * the hand-written literal with id "0" is returned whatever id was passed.
     */
    private static String buildIdJson(String id) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            return json.toString();
        } catch (Exception e) {

        }
        return "{\"id\":\"0\"}";
    }

    /**
     * Same guards and dispatch as verifyApiAuth, but it reports through onFailure codes. It uses
     * 201 for no valid login, 202 for an unbound type, and 205 when no native class handles the
     * type. For 4, 17 and 18 with the needed SDK present, that provider's syncApiAuth receives the
     * bound-id JSON and answers the callback. It returns false only for an unusable activity or a
     * null callback.
     */
    public static boolean verifyApiAuthSync(Activity activity, String userId, int accountTypeValue, SyncApiAuthCallback callback) {
        if (null == activity || activity.isFinishing() || null == callback) {
            return false;
        }
        AccountInfoRequest request = new AccountInfoRequest(activity, userId);
        LoginInfo loginInfo = request.getLoginStore().getCurrentLogin();
        if (null == loginInfo || !loginInfo.isValid()) {
            callback.onFailure(201);
            return true;
        }
        LoginPlatform authType = LoginPlatform.fromCode(accountTypeValue);
        // A null typeList counts as an unbound type rather than throwing.
        if (null == loginInfo.typeList || !loginInfo.typeList.contains(authType)) {
            callback.onFailure(202);
            return true;
        }
        switch (accountTypeValue) {
            case 4:
                if (LoginAvailability.isFacebookSdkPresent()) {
                    new FacebookLoginApi().syncApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;

            case 5:
                callback.onFailure(205);
                return true;

            case 17:
                // VK again needs web login off and VK ID absent before the classic SDK is tried.
                if (SdkContext.getUserStore().useWebLogin(LoginPlatform.VK)) {
                    callback.onFailure(205);
                } else if (LoginAvailability.isVkIdPresent()) {
                    callback.onFailure(205);
                } else if (LoginAvailability.isVkSdkPresent()) {
                    new VkLogin().syncApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;
            case 18:
                if (LoginAvailability.isHuaweiAvailable(activity)) {
                    if (SdkContext.getUserStore().isHuaweiCode()) {
                        new HuaweiLoginChannel().syncApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                    } else {
                        new HuaweiLogin().syncApiAuth(activity, LoginInfo.getTypeJson(accountTypeValue, loginInfo.bindIdList), callback);
                    }
                } else {
                    callback.onFailure(205);
                }
                return true;
            default:
                // Any code outside 4, 5, 17 and 18 ends here with 205.
                callback.onFailure(205);
                return true;
        }
    }

    /****************************************************************
     *
     * 提供第三方登录 登录类封装
     ******************************************************************/

    /******************************** 第三方登录相关封装 **************************************/
    public static String getProviderName(final Activity context, LoginPlatform authType) {
        // Maps a platform to its localized label through PluginHelper. GOOGLE switches between the
        // Play Games and plain Google strings on isGoogleGames. LINK_RESTORE_ACCOUNT_PGS asks
        // LinkAccountManager for its name. Platforms without a case, such as HUAWEI and TOKEN, get
        // an empty string, and a null authType throws at the switch.
        switch (authType) {
            case GOOGLE:
                if (SdkContext.getUserStore().isGoogleGames()) {
                    return PluginHelper.getString(context, R.string.netease_mpay_oversea__google_play_games);
                } else {
                    return PluginHelper.getString(context, R.string.netease_mpay_oversea__google);
                }
            case FACEBOOK:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__facebook);
            case VK:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__vk);
            case AMAZON:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__amazon);
            case GUEST:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__guest);
            case STEAM:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__steam);
            case PSN:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__psn);
            case ENYI_PASSPORT:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__envoy_passport);
            case LONGYI_PASSPORT:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__longe_passport);
            case NT_PASSPORT:
                // This case only runs for NT_PASSPORT, so the constant equals authType. Its LONGYI
                // flag is checked before its ENYI flag, and if neither is set the generic passport
                // label is used.
                LoginPlatform platform = LoginPlatform.NT_PASSPORT;
                if (platform.isLongyiPassport()) {
                    return PluginHelper.getString(context, R.string.netease_mpay_oversea__longe_passport);
                } else if (platform.isEnyiPassport()) {
                    return PluginHelper.getString(context, R.string.netease_mpay_oversea__envoy_passport);
                } else {
                    return PluginHelper.getString(context, R.string.netease_mpay_oversea__ntpassport);
                }
            case TWITTER:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__twitter);
            case INHERIT:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__inherit);
            case QR_CODE:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__scan_login);
            case LINE:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__line);
            case NINTENDO:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__nintendo);
            case WECHAT:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__wechat);
            case DMM:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__dmm);
            case KAKAO:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__kakao);
            case NAVER:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__naver);
            case NT_EMAIL:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__hydra_email_account);
            case TIKTOK:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__tiktok);
            case SIGN_IN_WITH_APPLE:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__apple);
            case GAME_CENTER:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__game_center);
            case EPIC:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__epic);
            case PN:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__pn);
            case DISCORD:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__discord);
            case XBOX:
                return PluginHelper.getString(context, R.string.netease_mpay_oversea__xbox);
            case LINK_RESTORE_ACCOUNT_PGS:
                // The label comes from the LinkAccountManager singleton, not from a string
                // resource.
                return LinkAccountManager.getInstance().getName();
        }
        return "";
    }

    /**
     * Factory that returns the login provider for a platform. For most platforms, useWebLogin
     * selects ThirdPartyLogin, which runs the web flow through LoginProxyActivity; otherwise the
     * platform's native class is built. TWITTER always gets the web flow, GUEST and TOKEN always
     * get their own class, INHERIT gets a ThirdPartySkipHandler, and DMM chooses by isDmmGame.
     * LINK_RESTORE_ACCOUNT_PGS returns whatever LinkAccountManager's getProvider gives.
     */
    public static BaseThirdPartyLogin createProvider(final LoginPlatform authType) {
        switch (authType) {
            case FACEBOOK:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new FacebookLoginApi();
                }
            case VK:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    // Within native VK, VkIdLogin is used whenever the VK ID library is detected,
                    // otherwise the classic VkLogin.
                    if (LoginAvailability.isVkIdPresent()) {
                        return new VkIdLogin();
                    } else {
                        return new VkLogin();
                    }
                }
            case AMAZON:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new AmazonLogin();
                }
            case GUEST:
                return new GuestLoginApi();
            case STEAM:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new SteamLinkProvider();
                }
            case PSN:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new PsnLogin();
                }
            case TWITTER:
                // Twitter ignores useWebLogin and always takes the web flow.
                return new ThirdPartyLogin(LoginPlatform.TWITTER);

            case INHERIT:
                return new ThirdPartySkipHandler(LoginPlatform.INHERIT);
            case LINE:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new LineLogin();
                }
            case NINTENDO:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new NintendoLogin();
                }
            case WECHAT:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new WechatLogin();
                }
            case DMM:
                // DMM ignores useWebLogin; the store provider is chosen only for games flagged by
                // isDmmGame.
                if (SdkContext.getUserStore().isDmmGame()) {
                    return new DmmStoreLoginProvider();
                }
                else {
                    return new DmmLoginProvider();
                }
            case KAKAO:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new KakaoLogin();
                }
            case NAVER:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new NaverLogin();
                }
            case TIKTOK:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new TiktokLogin();
                }
            case SIGN_IN_WITH_APPLE:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new AppleLogin();
                }
            case EPIC:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new EpicLoginApi();
                }
            case PN:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    // Native PN uses the skip handler rather than a dedicated login class.
                    return new ThirdPartySkipHandler(LoginPlatform.PN);
                }
            case DISCORD:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new DiscordLogin();
                }
            case XBOX:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else {
                    return new XboxLogin();
                }
            case LINK_RESTORE_ACCOUNT_PGS:
                return LinkAccountManager.getInstance().getProvider();
            // HUAWEI checks web login first and then isHuaweiCode, so it has three possible
            // providers.
            case HUAWEI:
                if (SdkContext.getUserStore().useWebLogin(authType)) {
                    return new ThirdPartyLogin(authType);
                } else if (SdkContext.getUserStore().isHuaweiCode()) {
                    return new HuaweiLoginChannel();
                } else {
                    return new HuaweiLogin();
                }
            case TOKEN:
                return new TokenLoginPlugin();

        }
        //default, GOOGLE
        if (SdkContext.getUserStore().useWebLogin(authType)) {
            // A platform without a case, GOOGLE among them, gets a web provider only when web
            // login is enabled for it; otherwise null is returned, so callers must handle a null
            // provider.
            return new ThirdPartyLogin(authType);
        }
        return null;
    }

    // Resets the SDK login session for the account type codes 3, 4 and 17
    public static void refreshLoginState(Activity context, int type) {
        // Every reset passes a null Runnable, so nothing is notified when it finishes. When web
        // login is enabled for the platform, the method returns without touching any session, and
        // any code without a case does nothing. SWITCH_ACCOUNT is used only to initialize the
        // Google classes; Facebook and VK reset without initialize.
        ActionType from = ActionType.SWITCH_ACCOUNT;
        switch (type) {
            case 3:
                if (SdkContext.getUserStore().useWebLogin(LoginPlatform.GOOGLE)) {
                    return;
                } else {
                    // Play Games takes precedence over the Google switch-login variant, and if
                    // neither flag is set the plain GoogleLoginApi is reset.
                    if (SdkContext.getUserStore().isGoogleGames()) {
                        new GoogleLoginApi().initialize(context, from).resetSession(context, (Runnable) null);
                    } else if (SdkContext.getUserStore().useGoogleSwitchLogin()) {
                        new GoogleSwitchLogin().initialize(context, from).resetSession(context, (Runnable) null);
                    } else {
                        new GoogleLoginApi().initialize(context, from).resetSession(context, (Runnable) null);
                    }
                }
                break;
            case 4:
                if (SdkContext.getUserStore().useWebLogin(LoginPlatform.FACEBOOK)) {
                    return;
                } else {
                    // With the Facebook SDK missing, the code is accepted but no session is reset.
                    if (LoginAvailability.isFacebookSdkPresent()) {
                        new FacebookLoginApi().resetSession(context, (Runnable) null);
                    }
                }
                break;
            case 17:
                if (SdkContext.getUserStore().useWebLogin(LoginPlatform.VK)) {
                    return;
                } else {
                    // Only the classic VK SDK session is reset; with VK ID present nothing is
                    // done.
                    if (!LoginAvailability.isVkIdPresent() && LoginAvailability.isVkSdkPresent()) {
                        new VkLogin().resetSession(context, (Runnable) null);
                    }
                }
                break;
            default:
                break;
        }
    }

}
