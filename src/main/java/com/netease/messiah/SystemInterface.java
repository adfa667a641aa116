package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

/**
 * Engine module: registered with the engine by initialize(), which then calls it by JNI. It keeps
 * the Platform module it was created with.
 */
public class SystemInterface {
    public static SystemInterface instance = null;

    private static Activity m_activity = null;
    private final Platform mPlatform;

    public static SystemInterface getInstance() {
        if (instance == null) {
            Log.d("Messiah SystemInterface", "instance is null");
        }
        return instance;
    }

    public SystemInterface(Activity activity, Platform platform) {
        m_activity = activity;
        mPlatform = platform;
    }

    public void initialize() {
        instance = this;
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();

    static {
        System.loadLibrary("Game");
    }
}
