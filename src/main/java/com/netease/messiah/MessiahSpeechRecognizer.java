/*
 * Holds the module in a public static field: initialize stores this object and then has the native
 * side register the class, so initialize must run before getInstance returns anything but null.
 * The static block loads the native library when the class is first initialised.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

/**
 * Engine module: registered with the engine by initialize(), which then calls it by JNI.
 */
public class MessiahSpeechRecognizer {
    public static MessiahSpeechRecognizer instance = null;

    public static MessiahSpeechRecognizer getInstance() {
        if (instance == null) {
            Log.d("Messiah MessiahSpeechRecognizer", "instance is null");
        }
        return instance;
    }

    /**
     * The activity argument is not stored.
     */
    public MessiahSpeechRecognizer(Activity activity) {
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
