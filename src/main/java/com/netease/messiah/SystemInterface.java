/*
 * initialize stores this object in the static field before native registration, so getInstance
 * returns null, with a log line, until it has run. The library loads when the class is
 * initialised.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

/**
 * Engine module: registered with the engine by initialize(), which then calls it by JNI.
 */
public class SystemInterface {
    public static SystemInterface instance = null;

    public static SystemInterface getInstance() {
        if (instance == null) {
            Log.d("Messiah SystemInterface", "instance is null");
        }
        return instance;
    }

    /**
     * Neither the activity nor the platform argument is stored.
     */
    public SystemInterface(Activity activity, Platform platform) {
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
