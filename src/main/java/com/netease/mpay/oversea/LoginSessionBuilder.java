/*
 * Every page comes out as a LoginViewModel that wraps an EmailPageRouter. build copies an existing
 * PlatformEntry's key, type, text, channel, config, credentials and extra into the new entry. page
 * makes a bare entry, with empty strings and type 0, that carries only the platform and the
 * callback. The public factories choose the page key: hydra_email_register or hydra_email_login
 * through page, or build for a login tied to an existing entry.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.ui.TransmissionData;

/**
 * The models of the email pages (EmailPageRouter names their classes). Every page of one email
 * flow keeps the flow's server URL (the key of the page the flow returns to), platform, result
 * callback and the address, password and ticket entered so far; the page it is opened from is its
 * parent (LoginViewModel.pageName).
 */
public final class LoginSessionBuilder {

    private LoginSessionBuilder() {
    }

    /**
     * The new entry's parent key is from.key and the model's type is from.type, so the page keeps
     * the entry's place in its flow.
     */
    public static LoginViewModel build(Context context, String pageKey, String serverUrl,
                                       TransmissionData.LoginData loginData, PlatformEntry from) {
        EmailPageRouter entry = new EmailPageRouter(pageKey, from.key, serverUrl, from.type, from.text,
                from.getChannel(), from.getConfig());
        entry.setCredentials(from.getAppId(), from.getAppSecret());
        entry.setExtra(from.getExtra());
        // The group is the heading the page shows, so an entry without one falls back to the
        // generic e-mail account text.
        entry.entranceGroup = TextUtils.isEmpty(from.entranceGroup)
                ? PluginHelper.getString(context, R.string.netease_mpay_oversea__hydra_email_account) : from.entranceGroup;
        return new LoginViewModel(from.type, entry, loginData);
    }

    /** The e-mail page of key for a flow of platform that reports to callback; title heads it (the e-mail account's name when null). */
    private static LoginViewModel page(Context context, String key, String title, LoginPlatform platform,
                                       TransmissionData.LoginData loginData, ResultCallback2 callback) {
        EmailPageRouter entry = new EmailPageRouter(key, "", "", 0, "", platform, callback);
        // The string resource is read only when title is null, which is the only case that needs
        // context.
        entry.entranceGroup = title != null ? title : PluginHelper.getString(context, R.string.netease_mpay_oversea__hydra_email_account);
        return new LoginViewModel(0, entry, loginData);
    }

    /** The page that sets up an e-mail address (with its code and password) for the account. */
    public static LoginViewModel newLogin(Context context, String userId, String accountName, LoginPlatform platform,
                                          TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return page(context, "hydra_email_register", null, platform, loginData, callback);
    }

    /** The e-mail login page, headed by title. */
    public static LoginViewModel newLogin(String userId, String accountName, LoginPlatform platform, String title,
                                          TransmissionData.LoginData loginData, ResultCallback2 callback) {
        // No context is passed, so title must be non-null here, and page then uses it as the
        // heading without reading the resource.
        return page(null, "hydra_email_login", title, platform, loginData, callback);
    }

    /** The e-mail login page (address and password; register and reset from there). */
    public static LoginViewModel newBindLogin(Context context, String userId, String accountName, LoginPlatform platform,
                                              TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return page(context, "hydra_email_login", null, platform, loginData, callback);
    }

    /** The e-mail login page of the flow that entry belongs to. */
    public static LoginViewModel newLoginWithKey(Context context, String userId, String accountName,
                                                 TransmissionData.LoginData loginData, PlatformEntry entry) {
        // Unlike page, this keeps entry's channel, config, credentials and extra, and uses
        // entry.type for the model.
        return build(context, "hydra_email_login", entry.getServerUrl(), loginData, entry);
    }
}
