/*
 * Builds intents that open MpayActivity on a chosen screen and starts them from the caller's
 * activity. Most helpers reduce to startTabContent or to launchPage. startTabContent names a tab,
 * a page and an open style under launch type 7. launchPage passes a launch type and a login type
 * and reuses the launch type as the request code. Helpers that build their own intent wrap the
 * payload twice: the data object goes into a Bundle under "data", and that Bundle goes into the
 * intent under "data". Every start ends in launchActivity or launchActivityForResult, which copy
 * the caller's requested orientation into the intent and turn off the transition animation.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.ui.TransmissionData;

abstract public class ActivityNavigator {

    /**
     * The caller's openType is passed through as OPEN_TYPE, and the tab is always "home", so only
     * the page and style vary.
     */
    public static void startHomeTab(Activity activity, int openType, String page, TransmissionData.LoginData loginData) {
        startTabContent(activity, openType, "home", page, loginData);
    }

    public static void startPageAccountBind(Activity activity, TransmissionData.LoginData loginData) {
        startTabContent(activity, 2, "home", "bind", loginData);
    }

    /**
     * Opens the "bind" tab with open style 0. startPageAccountBind instead opens the same "bind"
     * page inside the "home" tab with style 2.
     */
    public static void startBindTab(Activity activity, TransmissionData.LoginData loginData) {
        startTabContent(activity, 0, "bind", "bind", loginData);
    }

    public static void startPageAccountGuest(Activity activity, TransmissionData.LoginData loginData) {
        // Like most launchPage helpers here, this passes -1 as the login type.
        // startPageMobileVerify passes 0, and startPageInherit passes the INHERIT platform code.
        launchPage(activity, -1, 28, loginData);
    }

    public static void startPageAccountList(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, -1, 35, loginData);
    }

    public static void startPageInherit(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, LoginPlatform.INHERIT.getCode(), 27, loginData);
    }

    public static void startPageAccountDeleted(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, -1, 0, loginData);
    }

    /**
     * Returns silently when loginData or its callback is null, so the caller gets no result at
     * all. Launch type 37 doubles as the request code, and unlike launchPage no login_type extra
     * is set.
     */
    public static void launchDataPage(Activity activity, TransmissionData.LoginData loginData) {
        if (loginData == null || loginData.getCallback() == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("data", loginData);
        intent.putExtra("data", extras);
        intent.putExtra("launch_type", 37);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, 37);
    }

    public static void startPageAccountBindMail(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, -1, 38, loginData);
    }

    public static void startPageChangeMail(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, -1, 39, loginData);
    }

    public static void startPageAccountHome(Activity activity, TransmissionData.LoginData loginData) {
        startTabContent(activity, 0, "home", "home", loginData);
    }

    public static void startPageQuickLoginGuide(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, -1, 30, loginData);
    }

    public static void startPageLinkTransfer(Activity activity, TransmissionData.LoginData loginData) {
        startTabContent(activity, 2, "home", "restore_account", loginData);
    }

    public static void startPageSecurityEmail(Activity activity, TransmissionData.LoginData loginData) {
        startTabContent(activity, 2, "home", "security_email", loginData);
    }

    public static void startPageSwitchAccount(Activity activity, TransmissionData.LoginData loginData) {
        startTabContent(activity, 2, "switch", "switch", loginData);
    }

    public static void startPageMobileVerify(Activity activity, TransmissionData.LoginData loginData) {
        launchPage(activity, 0, 29, loginData);
    }

    /**
     * Works like startTabContent, but always on the "home" tab, with launch type 36 and no
     * OPEN_TYPE extra, so the target can tell this route apart by request code.
     */
    public static void startHomeNavigate(Activity activity, String nav, TransmissionData.LoginData loginData) {
        if (loginData == null || loginData.getCallback() == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("data", loginData);
        intent.putExtra("data", extras);
        intent.putExtra("NAV_TAB", "home");
        intent.putExtra("NAV_CONTENT", nav);
        intent.putExtra("launch_type", 36);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, 36);
    }

    public static void startPageAccountAuthNext(Activity activity, int loginType, TransmissionData.LoginData loginData) {
        launchPage(activity, loginType, 27, loginData);
    }

    /**
     * Wraps path and callback in a PaymentWebData. There is no null check here or in launchPage,
     * so a null path still starts the activity.
     */
    public static void startServcie(Activity activity, String path, com.netease.mpay.oversea.PaymentCallback callback) {
        launchPage(activity, -1, 23, new TransmissionData.PaymentWebData(path, callback));
    }

    public static void startFeedback(Activity activity, TransmissionData.FeedbackData feedbackData) {
        launchPage(activity, -1, 26, feedbackData);
    }

    /**
     * Mutates the caller's intent: setClass replaces any component already set, and type is used
     * both as launch_type and as request code. startIntent has an identical body.
     */
    public static void startIntentWithLoginType(Activity activity, int type, Intent intent) {
        intent.putExtra("launch_type", type);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, type);
    }

    /**
     * The only route through launchActivity, so the caller gets no onActivityResult for it. Only
     * loginData is checked for null; unlike the other navigate helpers, its callback is not
     * checked.
     */
    public static void startServiceNavigate(Activity activity, String nav, TransmissionData.LoginData loginData) {
        if (loginData == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("data", loginData);
        intent.putExtra("data", extras);
        intent.putExtra("NAV_CONTENT", nav);
        intent.putExtra("launch_type", 33);
        intent.setClass(activity, MpayActivity.class);
        launchActivity(activity, intent);
    }

    public static void startIntent(Activity activity, int type, Intent intent) {
        intent.putExtra("launch_type", type);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, type);
    }

    /**
     * Same intent shape as the private launchPage, exposed for callers that choose both codes.
     * There is no null guard on baseData.
     */
    public static void startPageCommon(Activity activity, int loginType, int launchType, TransmissionData.BaseData baseData) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("data", baseData);
        intent.putExtra("data", extras);
        intent.putExtra("launch_type", launchType);
        intent.putExtra("login_type", loginType);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, launchType);
    }

    /**
     * Returns without starting anything when loginData or its callback is missing. Every tab
     * helper shares request code 7, so results from different tabs cannot be told apart by request
     * code alone.
     */
    public static void startTabContent(Activity activity, int style, String tab, String page, TransmissionData.LoginData loginData) {
        if (loginData == null || loginData.getCallback() == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("data", loginData);
        intent.putExtra("data", extras);
        intent.putExtra("NAV_TAB", tab);
        intent.putExtra("NAV_CONTENT", page);
        intent.putExtra("OPEN_TYPE", style);
        intent.putExtra("launch_type", 7);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, 7);
    }

    private static void launchPage(Activity activity, int loginType, int launchType, TransmissionData.BaseData transmissionData) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("data", transmissionData);
        intent.putExtra("data", extras);
        intent.putExtra("launch_type", launchType);
        intent.putExtra("login_type", loginType);
        intent.setClass(activity, MpayActivity.class);
        launchActivityForResult(activity, intent, launchType);
    }

    /**
     * The orientation is read before starting so the new activity can match it.
     * overridePendingTransition must follow startActivity directly to affect that transition.
     */
    protected static void launchActivity(Activity activity, Intent data) {
        data.putExtra("activity_orientation", activity.getRequestedOrientation());
        activity.startActivity(data);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Same as launchActivity, but the started activity reports back to the caller's
     * onActivityResult with requestCode.
     */
    protected static void launchActivityForResult(Activity activity, Intent data, int requestCode) {
        data.putExtra("activity_orientation", activity.getRequestedOrientation());
        activity.startActivityForResult(data, requestCode);
        activity.overridePendingTransition(0, 0);
    }
}
