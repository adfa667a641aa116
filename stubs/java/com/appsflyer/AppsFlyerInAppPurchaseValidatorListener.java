// Stand-in for the AppsFlyer SDK (attribution and in-app events): the listener told how a purchase validation ended.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
