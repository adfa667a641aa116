/*
 * Abstracts a camera behind one preview callback. An implementation opens the device in onResume
 * and closes it in onPause, and for each frame it calls the stored listener with the bytes, width
 * and height.
 */
package com.netease.messiah.camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * A camera that streams preview frames to one listener as NV21 bytes with their width and height.
 * onResume opens the camera at about the asked size, onPause closes it.
 */
public abstract class CameraLoader {
    /**
     * Null until a listener is set, and each new call replaces the earlier listener.
     */
    protected Function3<byte[], Integer, Integer, Unit> mOnPreviewFrame = null;

    public void setOnPreviewFrameListener(Function3<byte[], Integer, Integer, Unit> listener) {
        mOnPreviewFrame = listener;
    }

    public abstract void onResume(int width, int height);

    public abstract void onPause();

    public abstract void switchCamera();

    public abstract void setFacingFront(boolean front);

    /** Degrees the frames must turn clockwise to stand upright on the display. */
    public abstract int getCameraOrientation();

    public abstract boolean hasMultipleCamera();
}
