/*
 * Maps module names to modules in one HashMap. Both methods are synchronized on the singleton, so
 * registration and lookup from different threads see each other.
 */
package com.netease.mpay.oversea.api;

import java.util.HashMap;

/**
 * The process-wide registry of the modules other plug-ins hand to the account SDK.
 */
public class ApiManager {
    private static final ApiManager INSTANCE = new ApiManager();

    private final HashMap<String, ApiWrapper> apis = new HashMap<>();

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String name, ApiWrapper api) {
        // Registering a name again replaces the module that was registered under it before.
        apis.put(name, api);
    }

    /** The module registered under name, or null. */
    public synchronized ApiWrapper getApi(String name) {
        return apis.get(name);
    }
}
