/*
 * Abstract link-account provider extending BaseThirdPartyLogin with a tag, a callback-based login
 * and switches for whether it can restore accounts.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

public abstract class LinkAccountProvider extends BaseThirdPartyLogin {
    public abstract String getTag();

    public abstract void login(final Activity activity, final LinkLoginCallback callback);

    public abstract boolean isRestorable();

    public abstract void setRestoreEnabled(boolean enabled);
}
