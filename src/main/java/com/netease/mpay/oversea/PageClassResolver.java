/*
 * Resolves a page name to the fully qualified class name of the fragment that shows it, by
 * comparing the name against a fixed set of keys in order. Five keys share one fallback fragment.
 * Any name not listed resolves to the web content fragment, so the method never returns null for a
 * non-null name.
 */
package com.netease.mpay.oversea;

public abstract class PageClassResolver {

    /**
     * name must be non-null, since the first comparison calls equals on it; matching is exact and
     * case-sensitive, so "Home" falls through to the web content fragment.
     */
    public static String getPageClassName(String name) {
        if (name.equals("home")) {
            return HomeFragment.class.getName();
        } else if (name.equals("switch")) {
            return SwitchAccountFragment.class.getName();
        } else if (name.equals("channel_login")) {
            // "channel_login" and "channel_login_all" are distinct keys that map to different
            // fragment classes.
            return ChannelLoginFragment2.class.getName();
        } else if (name.equals("channel_login_all")) {
            return ChannelLoginFragment.class.getName();
        } else if (name.equals("quick_login")) {
            return QuickLoginFragment.class.getName();
        } else if (name.equals("new_game")) {
            return CreateNewGuestFragment.class.getName();
        } else if (name.equals("bind")) {
            return AccountBindFragment.class.getName();
        } else if (name.equals("navigation")) {
            return NavigationFragment.class.getName();
        } else if (name.equals("loading")) {
            return LoadingFragment.class.getName();
        } else if (name.equals("scan_login")) {
            return ScanLoginFragment.class.getName();
        } else if (name.equals("security_email")) {
            return SafeMailFragment.class.getName();
        } else if (name.equals("restore_account") ||
                name.equals("setting") ||
                name.equals("unbind") ||
                name.equals("security_input_mail") ||
                name.equals("modify")) {
            return FallbackFragment.class.getName();
        } else if (name.equals("email_update")) {
            return EmailUpdateFragment.class.getName();
        } else if (name.equals("security_input_code")) {
            return SecurityInputCodeFragment.class.getName();
        } else if (name.equals("security_result")) {
            return SecurityMailResultFragment.class.getName();
        } else if (name.equals("restore_set_pwd")) {
            return RestoreSetPasswordFragment.class.getName();
        } else if (name.equals("lvu_age_stage")) {
            return ChildProtectionPage.class.getName();
        } else if (name.equals("lvu_person_info")) {
            return ChildProtectionFragment.class.getName();
        } else {
            return WebContentFragment.class.getName();
        }
    }
}
