// Stand-in for the AppsFlyer SDK (attribution and in-app events): the SDK's property store, holding the customer user id and the OneLink template id.
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public final class AppsFlyerProperties {
    static final String APP_USER_ID = "AppUserId";
    public static final String ONELINK_ID = "oneLinkSlug";
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();
    private final Map<String, String> values = new HashMap<>();

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public synchronized String getString(String key) {
        return values.get(key);
    }

    synchronized void set(String key, String value) {
        values.put(key, value);
    }
}
