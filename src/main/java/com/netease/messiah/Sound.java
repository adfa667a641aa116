/*
 * initialize stores this object in the static field and then triggers native registration; until
 * it runs, getInstance logs and returns null. The library loads with the class.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

/**
 * Engine module: registered with the engine by initialize(), which then calls it by JNI.
 */
public class Sound {
    public static Sound instance = null;

    public static Sound getInstance() {
        if (instance == null) {
            Log.d("Messiah Sound", "instance is null");
        }
        return instance;
    }

    /**
     * The activity argument is not stored.
     */
    public Sound(Activity activity) {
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
