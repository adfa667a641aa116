/*
 * Connects the device camera to native code. initialize records the singleton, registers with
 * native code and creates a Camera2-based loader whose preview frames are forwarded natively with
 * the camera orientation. start, stop and switchFace post their work to the UI thread. onPause and
 * onResume pause and reopen the camera only while previewing is on. The preview flag, facing,
 * requested size and loader are static and shared with the nested runnables, so initialize must
 * run before any other call.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.netease.messiah.camera.Camera2Loader;
import com.netease.messiah.camera.CameraLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class Photographer {
    public static Photographer instance = null;
    /**
     * Returns null, after logging an error, until initialize has run.
     */
    public static Photographer getInstance() {
        if(instance == null) {
           Log.e("Messiah Photographer", "instance is null");
        }

        return instance;
    }

    private Activity mActivity = null;
    /**
     * Set by start before the UI-thread work runs and cleared by StopCameraRunnable. It gates
     * onPause and onResume.
     */
    private static boolean mPreviewing = false;
    private static boolean mFacingFront = false;
    private static int mWidth = 0;
    private static int mHeight = 0;
    private static CameraLoader mCameraLoader = null;

    public Photographer(Activity activity) {
        this.mActivity = activity;
    }

    public void initialize() {
        instance = this;
        this.NativeRegisterClass();

        mCameraLoader = new Camera2Loader(this.mActivity);
        mCameraLoader.setOnPreviewFrameListener(new Function3<byte[], Integer, Integer, Unit>() {
            @Override
            public Unit invoke(byte[] data, Integer width, Integer height) {
                // The orientation is queried for every frame rather than cached.
                NativeOnPreviewFrame(data, width, height, mCameraLoader.getCameraOrientation());
                return null;
            }
        });
    }

    public void start(boolean facingFront, int width, int height) {
        // The size is stored before posting, so StartCameraRunnable and later onResume calls reuse
        // it.
        mWidth = width;
        mHeight = height;
        mPreviewing = true;

        this.mActivity.runOnUiThread(new StartCameraRunnable(facingFront));
    }

    public void stop() {
        this.mActivity.runOnUiThread(new StopCameraRunnable());
    }

    public void switchFace() {
        this.mActivity.runOnUiThread(new SwitchFaceRunnable());
    }

    public void onPause() {
        if(mPreviewing) {
            mCameraLoader.onPause();
        }
    }

    public void onResume() {
        if(mPreviewing) {
            mCameraLoader.onResume(mWidth, mHeight);
        }
    }

    public static class StartCameraRunnable implements Runnable {

        boolean _front=false;

        public StartCameraRunnable(boolean front) {
            _front = front;
        }

        @Override
        public void run() {
            // The facing is changed only when it differs. For example, front=true while
            // mFacingFront is false calls setFacingFront(true) first and then opens the preview.
            if(_front != mFacingFront) {
                mCameraLoader.setFacingFront(_front);
                mFacingFront = _front;
            }
            mPreviewing = true;
            mCameraLoader.onResume(mWidth, mHeight);
        }
    }

    public static class SwitchFaceRunnable implements Runnable {

        @Override
        public void run() {
            // With a single camera the request is ignored and mFacingFront stays unchanged.
            if( !mCameraLoader.hasMultipleCamera() ) {
                return;
            }
            mFacingFront = !mFacingFront;
            mCameraLoader.switchCamera();
        }
    }

    public static class StopCameraRunnable implements Runnable {

        @Override
        public void run() {
            mPreviewing = false;
            mCameraLoader.onPause();
        }
    }

    public static native void NativeOnPreviewFrame(byte[] data, int width, int height, int orient);
    public static native void NativeRegisterClass();

    static {
        System.loadLibrary("Game");
    }
}
