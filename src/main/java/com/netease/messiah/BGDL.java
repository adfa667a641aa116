/*
 * Connects the native game layer to BGDLService. Start, stop and finish calls go to that service's
 * static methods. initialize subscribes an observer to the service's LiveData, so each JSON status
 * string it posts is handed to the native OnBgDownloadKeepAliveCallback; onDestroy removes that
 * observer again.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Observer;

public class BGDL {
    private Observer<String> mObserver;

    static {
        // Loaded in the static block so the native callback method can be resolved before any
        // instance runs initialize.
        System.loadLibrary("Game");
    }

    public BGDL(Activity activity) {
        super();
    }

    public static native void OnBgDownloadKeepAliveCallback(String data);

    public void initialize(Context context) {
        mObserver =
                (String value) -> {
                    OnBgDownloadKeepAliveCallback(value);
                };
        // observeForever ignores lifecycle state, so the observer stays subscribed until onDestroy
        // removes it.
        BGDLService.getServiceLiveData().observeForever(mObserver);
    }

    public void onDestroy(Context context) {
        if (mObserver != null) {
            BGDLService.getServiceLiveData().removeObserver(mObserver);
        }
    }

    public void startBGDownloadKeepAlive(Activity activity, String title, String text) {
        BGDLService.start(activity, title, text);
    }

    public void stopBGDownloadKeepAlive(Context context) {
        BGDLService.stop(context);
    }

    public void finishBGDownloadKeepAlive(Context context, String title, String text) {
        BGDLService.finish(context, title, text);
    }
}
