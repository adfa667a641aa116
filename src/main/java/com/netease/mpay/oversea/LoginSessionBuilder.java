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

    public static LoginViewModel build(Context context, String pageKey, String serverUrl,
                                       TransmissionData.LoginData loginData, PlatformEntry from) {
        EmailPageRouter entry = new EmailPageRouter(pageKey, from.key, serverUrl, from.type, from.text,
                from.getChannel(), from.getConfig());
        entry.setCredentials(from.getAppId(), from.getAppSecret());
        entry.setExtra(from.getExtra());
        entry.entranceGroup = TextUtils.isEmpty(from.entranceGroup)
                ? PluginHelper.getString(context, R.string.netease_mpay_oversea__hydra_email_account) : from.entranceGroup;
        return new LoginViewModel(from.type, entry, loginData);
    }
}
