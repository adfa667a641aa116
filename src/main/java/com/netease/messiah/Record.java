/*
 * Same pattern as the other engine modules: initialize publishes this object in the static field
 * before native registration, and getInstance logs and returns null until then. The library loads
 * with the class.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

/**
 * Engine module: registered with the engine by initialize(), which then calls it by JNI.
 */
public class Record {
    public static Record instance = null;

    public static Record getInstance() {
        if (instance == null) {
            Log.d("Messiah Record", "instance is null");
        }
        return instance;
    }

    /**
     * The activity argument is not stored.
     */
    public Record(Activity activity) {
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
