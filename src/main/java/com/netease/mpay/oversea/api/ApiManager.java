package com.netease.mpay.oversea.api;

import java.util.HashMap;
import java.util.Map;

/** The ApiWrappers the plug-ins registered, by name ("google", "dmmstore"...). */
public final class ApiManager {
    private static final ApiManager INSTANCE = new ApiManager();
    private final Map<String, ApiWrapper<?>> apis = new HashMap<>();

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /** A later wrapper under the same name replaces the earlier one. */
    public synchronized void put(String name, ApiWrapper<?> api) {
        apis.put(name, api);
    }

    /** Null when no plug-in registered that name. */
    public synchronized ApiWrapper<?> getApi(String name) {
        return apis.get(name);
    }
}
