/*
 * Reports its tag and auth type, allows restore only when a flag is set and a runtime class lookup
 * succeeds, and answers both sign-in calls with an immediate cancel.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * LinkAccountManager's provider: restores an account linked to the device's Play Games player. It
 * can restore only when the game's config turns restoring on and the Play Games SDK is in the app;
 * where the SDK is absent, a restore sign-in ends as cancelled.
 */
public class PgsLinkProvider extends LinkAccountProvider {
    private boolean restoreEnabled;

    @Override
    public String getTag() {
        return "pgs";
    }

    @Override
    public boolean isRestorable() {
        // The class lookup runs on every call, and restoreEnabled stays false until
        // setRestoreEnabled is called.
        return restoreEnabled && isPlayGamesPresent();
    }

    @Override
    public void setRestoreEnabled(boolean enabled) {
        restoreEnabled = enabled;
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.LINK_RESTORE_ACCOUNT_PGS;
    }

    @Override
    public void login(Activity activity, LinkLoginCallback callback) {
        callback.onCancel();
    }

    @Override
    public void login(Activity activity, boolean silence) {
        resultCallback.onCancel();
    }

    private static boolean isPlayGamesPresent() {
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
