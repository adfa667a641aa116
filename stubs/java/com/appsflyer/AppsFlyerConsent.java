// Stand-in for the AppsFlyer SDK (attribution and in-app events): a user's consent, as AppsFlyerLib.setConsentData takes it.
package com.appsflyer;

public final class AppsFlyerConsent {
    private final boolean gdprUser;
    private final boolean dataUsage;
    private final boolean adsPersonalization;

    private AppsFlyerConsent(boolean gdprUser, boolean dataUsage, boolean adsPersonalization) {
        this.gdprUser = gdprUser;
        this.dataUsage = dataUsage;
        this.adsPersonalization = adsPersonalization;
    }

    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false, true, true);
    }

    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    @Override
    public String toString() {
        return "gdprUser=" + gdprUser + ", dataUsage=" + dataUsage + ", adsPersonalization=" + adsPersonalization;
    }
}
