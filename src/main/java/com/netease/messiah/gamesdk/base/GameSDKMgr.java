/*
 * Manager that keeps one GameSDKBase per channel name in a static map and creates each one by
 * reflection on first request. Its constructor registers it under "base" and makes it the shared
 * callback, so events from every channel reach its onCallback. destroy passes onDestroy to every
 * registered instance, the manager included.
 */
package com.netease.messiah.gamesdk.base;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class GameSDKMgr extends GameSDKBase implements GameSDKBase.Callback {

    private static final HashMap<String, GameSDKBase> instances = new HashMap<String, GameSDKBase>();

    public final static GameSDKBase getInstance(String subChannel) {
        Log.d(TAG, "getInstance");
        if (!instances.containsKey(subChannel)) {
            GameSDKBase instance;
            try {
                // Loads the class GameSDK from a subpackage named after subChannel, which needs a
                // String constructor. On failure nothing is cached, so the next call tries again,
                // and this call returns the "base" entry, which is null if no manager exists.
                Class<?> cls = Class.forName(String.format("com.netease.messiah.gamesdk.%s.GameSDK", subChannel));
                Constructor<?> ctor = cls.getConstructor(String.class);
                instance = (GameSDKBase) ctor.newInstance(subChannel);
                instances.put(subChannel, instance);
            } catch (Exception e) {
                Log.d(TAG, "instance is null", e);
                subChannel = "base";
            }
        }
        return instances.get(subChannel);
    }

    public GameSDKMgr(Activity activity) {
        super(activity);
        // m_gamesdk_channel is still "base" at this point, so the manager takes that key.
        instances.put(m_gamesdk_channel, this);
        setCallback(this);
    }

    public final void preinitialize() {
        Log.d(TAG, "preinitialize");
    }

    /**
     * The system destroyed, release all gamesdks
     */
    public final void destroy() {
        Log.d(TAG, "destroy");
        for (GameSDKBase gamesdk : instances.values()) {
            gamesdk.onDestroy();
        }
    }
}
