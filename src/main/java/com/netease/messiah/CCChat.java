/*
 * Wraps CCVoiceEngine calls for the native game layer. initialize stores this object in the static
 * instance and registers the class natively, so native code can reach it through getInstance.
 * StartCCMini and CloseCCMini track the started state in isCCStarted, which gates ControlMini and
 * makes onDestroy call CloseCCMini. Non-empty JSON results, from ControlMini or from draining
 * GetJsonData, go to the native OnGetJsonDataCallback with their context value. Every engine call
 * catches exceptions and UnsatisfiedLinkError, returning -1 or doing nothing instead of throwing.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.netease.cc.voice.CCVoiceEngine;
import com.netease.cc.voice.JNIRetObject;

public class CCChat {
    static {
        System.loadLibrary("Game");
    }

    public static CCChat instance = null;
    /**
     * Static, so each new CCChat replaces the activity that all instances use for the application
     * context.
     */
    private static Activity m_activity = null;
    private boolean isCCStarted = false;

    public CCChat(Activity activity) {
        super();
        m_activity = activity;
    }

    /**
     * Returns null until initialize has run; the null case is only logged.
     */
    public static CCChat getInstance() {
        Log.d("Messiah CCChat", "getInstance");
        if (instance == null)
            Log.d("Messiah CCChat", "instance is null");
        return instance;
    }

    public static native void OnGetJsonDataCallback(String jsonData, int context);

    public static native void NativeRegisterClass();

    public void initialize(){
        instance = this;
        NativeRegisterClass();
    }

    public void onDestroy() {
        if (isCCStarted) {
            this.CloseCCMini();
        }
    }

    public Context getContext() {
        return m_activity.getApplicationContext();
    }

    public void InitCCVoiceEngineContext() {
        try {
            Log.d("Messiah CCChat", "InitCCVoiceEngineContext");
            CCVoiceEngine.Load(m_activity.getApplicationContext());
        } catch (UnsatisfiedLinkError | Exception e) {
            // Ignored
        }
    }

    public int StartCCMini(boolean val) {
        try {
            int ret = CCVoiceEngine.StartCCMini(m_activity.getApplicationContext(), val);
            // Any return other than -1 counts as started; for example, a return of 0 sets
            // isCCStarted.
            if (ret != -1 && !isCCStarted) {
                isCCStarted = true;
            }
            Log.d("StartCCMini", String.format("Result: %d", ret));
            return ret;
        } catch (UnsatisfiedLinkError | Exception e) {
            return -1;
        }
    }

    public int CloseCCMini() {
        try {
            int ret = CCVoiceEngine.CloseCCMini();
            if (ret != -1 && isCCStarted) {
                isCCStarted = false;
            }
            Log.d("CloseCCMini", String.format("Result: %d", ret));
            return ret;
        } catch (UnsatisfiedLinkError | Exception e) {
            return -1;
        }
    }

    public int ControlMini(String jsoncmd, int type) {
        // Before a successful StartCCMini, this returns -1 without calling the engine.
        if (!isCCStarted) {
            return -1;
        }
        try {
            JNIRetObject jro = CCVoiceEngine.ControlMini(jsoncmd, type);
            // The callback fires only for a non-empty result, but retVal is returned in either
            // case.
            if (jro.result != null && jro.result.length() > 0)
                OnGetJsonDataCallback(jro.result, jro.context);
            return jro.retVal;
        } catch (UnsatisfiedLinkError | Exception e) {
            return -1;
        }
    }

    public void GetJsonData() {
        try {
            // Drains queued results: each call hands one result to the callback, and the loop ends
            // at the first null object or null or empty result.
            for (JNIRetObject jro = CCVoiceEngine.GetJsonData();
                 jro != null && jro.result != null && jro.result.length() > 0;
                 jro = CCVoiceEngine.GetJsonData()) {
                OnGetJsonDataCallback(jro.result, jro.context);
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            // Ignored
        }
    }

    public int SetAudioFormat(int type) {
        try {
            // The engine's return value is passed through unchanged; -1 also signals a caught
            // error.
            return CCVoiceEngine.SetAudioFormatJNI(type);
        } catch (UnsatisfiedLinkError | Exception e) {
            return -1;
        }
    }
}
