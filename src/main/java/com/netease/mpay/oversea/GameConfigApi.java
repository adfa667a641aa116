/*
 * Requests the game configuration from "/api/games/config" and turns the JSON reply into one
 * ChannelConfig. buildHeaders and buildParams add an extra header and two request fields taken
 * from the SdkContext helper, and each falls back quietly if that lookup throws. parseResponse
 * first pulls every sub-object out of "game_config", then fills the config section by section.
 * Each login channel is handed to applyChannelConfig, which checks on this device whether the
 * channel is supported before adding it. afterChannelsParsed runs once, after every channel has
 * been added and before the server list and whitelists are read.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameConfigApi extends ApiRequest2 {
    /**
     * Kept only so applyChannelConfig can ask LoginAvailability whether a channel works on this
     * device.
     */
    private Activity activity;

    public GameConfigApi(Activity activity) {
        super(0, "/api/games/config");
        this.activity = activity;
    }

    @Override
    public HashMap buildHeaders(Context context) {
        HashMap headers = super.buildHeaders(context);
        // If the helper or its header throws, the exception is swallowed and the base headers are
        // returned without the extra one, so the request still goes out.
        try {
            NameValue secureChannelHeader = SdkContext.getInstance().getActivityHelper().getHeader();
            headers.put(secureChannelHeader.getName(), secureChannelHeader.getValue());
        } catch (Throwable th) {
        }
        return headers;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        // The two pairs are all or nothing: a failure on either returns an empty list, never just
        // the first pair.
        try {
            ArrayList data = new ArrayList();
            data.add(new NameValuePair("google_login_version", LoginAvailability.getGoogleSdkType()));
            data.add(new NameValuePair("device_info", SdkContext.getInstance().getActivityHelper().getDeviceInfo()));
            return data;
        } catch (Throwable th) {
            return new ArrayList();
        }
    }

    /**
     * With a null argument the StateHolder is returned as freshly constructed, with no state and
     * enabled left at its default. With an object, enabled defaults to true and the terms and
     * privacy links fill the primary and secondary slots.
     */
    private StateHolder parseMinorConfig(JSONObject minorConfigJson) {
        StateHolder minorConfig = new StateHolder();
        if (minorConfigJson != null) {
            minorConfig.enabled = ApiRequest2.optBooleanOrDefault(minorConfigJson, "minor_area_enable", true);
            EndpointPair endpointPair = new EndpointPair();
            JSONObject termsJson = minorConfigJson.optJSONObject("terms");
            if (termsJson != null) {
                String name = termsJson.optString("text");
                String url = termsJson.optString("url");
                endpointPair.primary = new AgreementLink(name, url);
            }
            JSONObject privacyJson = minorConfigJson.optJSONObject("privacy");
            if (privacyJson != null) {
                String name = privacyJson.optString("text");
                String url = privacyJson.optString("url");
                endpointPair.secondary = new AgreementLink(name, url);
            }
            // The pair is attached even when neither link is present, so callers get an
            // EndpointPair with empty slots rather than a null state.
            minorConfig.state = endpointPair;
        }
        return minorConfig;
    }

    @Override
    protected ChannelConfig parseResponse(Context context, JSONObject responseJson) {
        // The top-level "version" becomes channelConfig.version; optInt gives 0 if it is missing.
        int gameConfigId = responseJson.optInt("version");
        JSONObject gameConfigJson = responseJson.optJSONObject("game_config");
        JSONObject textJson = null;
        JSONObject channelsJson = null;
        JSONObject serverListJson = null;
        JSONObject linkAccountJson = null;
        JSONObject emailSecurityConfigJson = null;
        JSONObject accountSecurityCheckConfigJson = null;
        JSONObject quickLoginConfigJson = null;
        JSONArray jsBridgeWhitelistJsonArray = null;
        JSONArray urlSchemeWhitelistJsonArray = null;
        JSONObject hydraConfigJson = null;
        JSONObject loginConfigJson = null;
        JSONObject qrcodeConfigJson = null;
        JSONObject loginCodeConfigJson = null;
        JSONObject minorConfigJson = null;
        JSONObject minorV2ConfigJson = null;
        JSONObject guidePassportConfigJson = null;
        // When "game_config" is absent, every section below stays null and each block guarded by a
        // null check is skipped, leaving ChannelConfig's own defaults.
        if (gameConfigJson != null) {
            textJson = gameConfigJson.optJSONObject("text");
            channelsJson = gameConfigJson.optJSONObject("account_type");
            serverListJson = gameConfigJson.optJSONObject("server_list");
            linkAccountJson = gameConfigJson.optJSONObject("link_account");
            emailSecurityConfigJson = gameConfigJson.optJSONObject("security_email");
            accountSecurityCheckConfigJson = gameConfigJson.optJSONObject("account_security_check");
            quickLoginConfigJson = gameConfigJson.optJSONObject("quick_login");
            jsBridgeWhitelistJsonArray = gameConfigJson.optJSONArray("jsbridge_whitelist");
            urlSchemeWhitelistJsonArray = gameConfigJson.optJSONArray("urlscheme_whitelist");
            hydraConfigJson = gameConfigJson.optJSONObject("hydra");
            loginConfigJson = gameConfigJson.optJSONObject("login_config");
            qrcodeConfigJson = gameConfigJson.optJSONObject("qrcode_config");
            loginCodeConfigJson = gameConfigJson.optJSONObject("login_code_config");
            minorConfigJson = gameConfigJson.optJSONObject("minor_config");
            minorV2ConfigJson = gameConfigJson.optJSONObject("minor_v2_config");
            guidePassportConfigJson = gameConfigJson.optJSONObject("guide_passport_config");
        }

        ChannelConfig channelConfig = new ChannelConfig();
        channelConfig.qrcodeConfig = LoginPageConfig.parse(qrcodeConfigJson);
        channelConfig.version = gameConfigId;
        // Each default here applies when the key is missing. For example, no "login_style" gives
        // loginStyle 1 and no "history_page_style" gives 0.
        channelConfig.debugMode = ApiRequest2.optBooleanOrDefault(gameConfigJson, "debug_mode", false);
        channelConfig.verifyStatus = ApiRequest2.optBooleanOrDefault(gameConfigJson, "verify_status", true);
        channelConfig.apiLogout = ApiRequest2.optBooleanOrDefault(gameConfigJson, "api_logout", false);
        channelConfig.region = ApiRequest2.optStringOrDefault(gameConfigJson, "region", "");
        channelConfig.loginStyle = ApiRequest2.optIntOrDefault(gameConfigJson, "login_style", 1);
        JSONObject singleLoginJson = null;
        if (gameConfigJson != null) {
            singleLoginJson = gameConfigJson.optJSONObject("single_login");
        }
        // singleLoginType stays 0 unless a "single_login" object exists and carries "login_type".
        int singleLoginType = 0;
        if (singleLoginJson != null) {
            singleLoginType = singleLoginJson.optInt("login_type", 0);
        }
        channelConfig.singleLoginType = singleLoginType;
        channelConfig.loginPageStyleV2 = ApiRequest2.optIntOrDefault(gameConfigJson, "login_page_style_v2", 1);
        channelConfig.historyPageStyle = ApiRequest2.optIntOrDefault(gameConfigJson, "history_page_style", 0);
        channelConfig.persistence = ApiRequest2.optIntOrDefault(gameConfigJson, "persistence", 1);
        channelConfig.filePickerUploadUrl = ApiRequest2.optString(gameConfigJson, "filepicker_upload_url");
        channelConfig.forceBindEmailEnable = ApiRequest2.getBoolean(gameConfigJson, "force_bind_email_enable");
        // Null game_config is handled explicitly here, so platformCross is true both when the
        // section is missing and when the key is missing.
        channelConfig.platformCross = (gameConfigJson == null ? true : gameConfigJson.optBoolean("platform_cross", true));

        if (linkAccountJson != null) {
            channelConfig.linkAccountEnable = ApiRequest2.getBoolean(linkAccountJson, "enable");
            channelConfig.linkAccountMode = ApiRequest2.optIntOrDefault(linkAccountJson, "mode", 0);
        }
        if (guidePassportConfigJson != null) {
            channelConfig.needGuidePassport = guidePassportConfigJson.optBoolean("need_guide_passport", false);
        }
        JSONObject channelAutoLoginJson = ApiRequest2.optJsonObject(gameConfigJson, "channel_auto_login");
        if (channelAutoLoginJson != null) {
            int guestLoginCountdown = ApiRequest2.optIntOrDefault(channelAutoLoginJson, "guest_login_countdown", 5);
            channelConfig.channelAutoLogin.setGuestLoginCountdown(guestLoginCountdown);
            int showCloseButtonFlag = ApiRequest2.optIntOrDefault(channelAutoLoginJson, "show_close_button", 0);
            // The flag is inverted: the default 0 means auto-close with guest login is on, and any
            // other value, for example 1, turns it off.
            boolean autoCloseWithGuestLogin = (showCloseButtonFlag == 0);
            channelConfig.channelAutoLogin.setAutoCloseWithGuestLogin(autoCloseWithGuestLogin);
        }

        if (emailSecurityConfigJson != null) {
            channelConfig.securityEmailEnable = ApiRequest2.optBooleanOrDefault(emailSecurityConfigJson, "enable", false);
            channelConfig.securityEmailRestoreType = ApiRequest2.optIntOrDefault(emailSecurityConfigJson, "restore_type", 1);
        }
        channelConfig.reservedFlag = false;
        if (hydraConfigJson != null) {
            channelConfig.hydraApiKey = ApiRequest2.optStringOrDefault(hydraConfigJson, "api_key", "");
            channelConfig.hydraHost = ApiRequest2.optStringOrDefault(hydraConfigJson, "host", "");
            // Hydra counts as enabled only when all three hold. For example, enable true with a
            // host of "" still gives hydraEnable false.
            channelConfig.hydraEnable = ApiRequest2.optBooleanOrDefault(hydraConfigJson, "enable", false)
                && !TextUtils.isEmpty(channelConfig.hydraApiKey)
                && !TextUtils.isEmpty(channelConfig.hydraHost);
        }
        if (loginConfigJson != null) {
            channelConfig.bcSession = ApiRequest2.optBooleanOrDefault(loginConfigJson, "bc_session", false);
            channelConfig.showAllBoundAccounts = ApiRequest2.optBooleanOrDefault(loginConfigJson, "show_all_bound_accounts", false);
            channelConfig.privacyText = ApiRequest2.optStringOrDefault(loginConfigJson, "privacy_text", "");
            channelConfig.privacyGuideTextV2 = ApiRequest2.optStringOrDefault(loginConfigJson, "privacy_guide_text_v2", "");
            channelConfig.privacyGuideTextV2WithAgree = ApiRequest2.optStringOrDefault(loginConfigJson, "privacy_guide_text_v2_with_agree", "");
            channelConfig.newPrivacyMode = ApiRequest2.optIntOrDefault(loginConfigJson, "new_privacy_mode", 0);
            // Only the exact value 1 turns these on; 0, 2 or a missing key all give false.
            channelConfig.needDeviceRecovery = 1 == ApiRequest2.optIntOrDefault(loginConfigJson, "need_device_recovery", 0);
            channelConfig.recoveryAccountList = 1 == ApiRequest2.optIntOrDefault(loginConfigJson, "recovery_account_list", 0);
            channelConfig.recoveryAccountCount = ApiRequest2.optIntOrDefault(loginConfigJson, "recovery_account_cnt", 0);
            channelConfig.passportProxy = loginConfigJson.optBoolean("is_passport_proxy", false);
            channelConfig.tokenLoginFailGuideType = ApiRequest2.optIntOrDefault(loginConfigJson, "token_login_fail_guide_type", 0);
        }
        if (textJson != null) {
            channelConfig.passportTips = new ChannelConfig.PassportTips(ApiRequest2.optString(textJson, "bind_user_description"),
                ApiRequest2.optString(textJson, "switch_account_description"),
                ApiRequest2.optString(textJson, "load_user_confirm"),
                ApiRequest2.optString(textJson, "switch_other_accounts"),
                ApiRequest2.optString(textJson, "switch_recent_accounts"));
        }
        channelConfig.minorConfig = parseMinorConfig(minorConfigJson);
        channelConfig.minorV2Config = DeviceBlockConfig.parse(minorV2ConfigJson);
        if (accountSecurityCheckConfigJson != null) {
            channelConfig.accountSecurityCheck = ApiRequest2.optBooleanOrDefault(accountSecurityCheckConfigJson, "enable", false);
        }
        if (loginCodeConfigJson != null) {
            // Both values default to 1000 when the login code section exists but leaves out a key.
            // The key is read as "poll_internal", exactly as it is spelled here.
            channelConfig.loginCodePollInterval = loginCodeConfigJson.optInt("poll_internal", 1000);
            channelConfig.loginCodeStartDuration = loginCodeConfigJson.optInt("start_duration", 1000);
        }
        // Each key under "account_type" names a login channel. Non-object values are skipped
        // before any platform lookup.
        if (channelsJson != null) {
            Iterator<String> channelKeyIter = channelsJson.keys();
            while (channelKeyIter.hasNext()) {
                String accountTypeKey = channelKeyIter.next();
                JSONObject channelJson = channelsJson.optJSONObject(accountTypeKey);
                if (channelJson == null) {
                    continue;
                }
                // Only these three passport keys are dropped outright when disabled. Any other
                // disabled channel still reaches applyChannelConfig and is stored with enable
                // false.
                if (
                    "ly_passport".equals(accountTypeKey) ||
                    "nt_passport".equals(accountTypeKey) ||
                    "enyi_passport".equals(accountTypeKey)
                ) {
                    if (!channelJson.optBoolean("enable", true)) {
                        continue;
                    }
                }
                // Keys that LoginPlatform cannot map are ignored, so new server-side channel types
                // do not break parsing.
                LoginPlatform platform = LoginPlatform.fromKey(accountTypeKey);
                if (platform == LoginPlatform.UNKNOWN) {
                    continue;
                }
                applyChannelConfig(channelConfig, channelJson, platform);
            }
            // "unbind_account" is read separately from the same map, after the channel loop has
            // finished.
            JSONObject unbindJson = channelsJson.optJSONObject("unbind_account");
            if (unbindJson != null) {
                channelConfig.unbindAccountEnable = unbindJson.optBoolean("enable", false);
            }
        }
        // Runs even when no channels were parsed, so it always sees the final channel set before
        // the rest of the config is filled.
        channelConfig.afterChannelsParsed();
        if (serverListJson != null) {
            // The server list "expire" value goes into total and "version" into cursor.
            channelConfig.serverList.total = serverListJson.optLong("expire");
            channelConfig.serverList.cursor = serverListJson.optString("version");
            JSONArray domainsJsonArray = serverListJson.optJSONArray("domains");
            if (domainsJsonArray != null) {
                for (int i = 0, count = domainsJsonArray.length(); i < count; i++) {
                    String domain = domainsJsonArray.optString(i);
                    // Empty entries are skipped here and in both whitelists below, so blank
                    // strings never get into these lists.
                    if (!TextUtils.isEmpty(domain)) {
                        channelConfig.serverList.items.add(domain);
                    }
                }
            }
        }
        if (jsBridgeWhitelistJsonArray != null) {
            for (int i = 0, count = jsBridgeWhitelistJsonArray.length(); i < count; i++) {
                String host = jsBridgeWhitelistJsonArray.optString(i);
                if (!TextUtils.isEmpty(host)) {
                    channelConfig.jsBridgeWhitelist.add(host);
                }
            }
        }
        if (urlSchemeWhitelistJsonArray != null) {
            for (int i = 0, count = urlSchemeWhitelistJsonArray.length(); i < count; i++) {
                String scheme = urlSchemeWhitelistJsonArray.optString(i);
                if (!TextUtils.isEmpty(scheme)) {
                    channelConfig.urlSchemeWhitelist.add(scheme);
                }
            }
            Logger2.log("scheme whitelist:" + channelConfig.urlSchemeWhitelist.toString());
        }
        // quickLoginConfig is replaced only when the section exists; otherwise it keeps whatever
        // ChannelConfig set up.
        if (quickLoginConfigJson != null) {
            boolean show = quickLoginConfigJson.optBoolean("enable", false);
            boolean showRole = quickLoginConfigJson.optBoolean("show_role", false);
            channelConfig.quickLoginConfig = new ChannelConfig.QuickLoginConfig(show, showRole);
        }
        return channelConfig;
    }

    /**
     * Builds one AccountEntry from a channel object and registers it on the config under its
     * platform.
     */
    private void applyChannelConfig(ChannelConfig config, JSONObject channelJson, LoginPlatform platform) {
        if (channelJson == null) {
            return;
        }
        // The one-element array lets isLoginTypeSupported replace the api type; the possibly
        // changed value is read back at apiType below.
        String[] apiTypeHolder = new String[1];
        apiTypeHolder[0] = channelJson.optString("api_type", null);
        String paramsJson = channelJson.optString("url", null);
        int loginMode = channelJson.optInt("login_mode", 0);
        boolean enable = channelJson.optBoolean("enable", true);
        if (enable) {
            // Device support is checked only for channels the server enabled. For a disabled
            // channel the api type stays as the server sent it.
            enable = LoginAvailability.isLoginTypeSupported(this.activity, platform, apiTypeHolder, paramsJson, loginMode);
        }
        String apiType = apiTypeHolder[0];
        // A missing "priority" gives -1 and a missing "login_priority" gives 0.
        int order = channelJson.optInt("priority", -1);
        int autoLoginOrder = channelJson.optInt("login_priority", 0);
        int allowBindMode = channelJson.optInt("allow_bind_mode", 0);
        boolean banRegister = channelJson.optBoolean("ban_register", false);
        boolean forceWebview = channelJson.optBoolean("force_webview", false);
        // Both icon configs stay null when their objects are absent, and AccountEntry receives
        // null for them.
        ChannelConfig.IconConfig iconConfig = null;
        ChannelConfig.ChannelIconConfig channelIconConfig = null;
        JSONObject iconJson = channelJson.optJSONObject("icon");
        if (iconJson != null) {
            iconConfig = new ChannelConfig.IconConfig(
                iconJson.optString("background", null),
                iconJson.optString("color", null),
                iconJson.optString("text", null),
                iconJson.optString("bind_text", null),
                iconJson.optString("small", null));
        }
        JSONObject channelIconJson = channelJson.optJSONObject("channel_icon");
        if (channelIconJson != null) {
            channelIconConfig = new ChannelConfig.ChannelIconConfig(
                channelIconJson.optString("background", null),
                channelIconJson.optString("color", null),
                channelIconJson.optString("text", null),
                channelIconJson.optString("small", null));
        }
        // Same terms and privacy handling as parseMinorConfig, but scoped to this channel.
        EndpointPair agreementLink = new EndpointPair();
        JSONObject termsJson = channelJson.optJSONObject("terms");
        if (termsJson != null) {
            String name = termsJson.optString("text");
            String url = termsJson.optString("url");
            agreementLink.primary = new AgreementLink(name, url);
        }
        JSONObject privacyJson = channelJson.optJSONObject("privacy");
        if (privacyJson != null) {
            String name = privacyJson.optString("text");
            String url = privacyJson.optString("url");
            agreementLink.secondary = new AgreementLink(name, url);
        }
        ChannelConfig.AccountEntry account = new ChannelConfig.AccountEntry(platform, enable, paramsJson, iconConfig, channelIconConfig, banRegister, forceWebview, apiType, order, autoLoginOrder, agreementLink, allowBindMode, loginMode);
        // Blank permission strings are skipped, so only non-empty permissions are added to the
        // entry.
        JSONArray permissionsArray = channelJson.optJSONArray("permissions");
        if (permissionsArray != null) {
            for (int i = 0, count = permissionsArray.length(); i < count; i++) {
                String permission = permissionsArray.optString(i);
                if (!TextUtils.isEmpty(permission)) {
                    account.addPermission(permission);
                }
            }
        }
        // The entry is added after its permissions are filled, so it goes in complete.
        config.addChannel(platform, account);
    }
}
