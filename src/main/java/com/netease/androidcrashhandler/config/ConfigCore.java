/*
 * Holds fixed settings in one shared instance; the frame limit is a constant that no setter
 * changes.
 */
package com.netease.androidcrashhandler.config;

/**
 * The kit's settings.
 */
public class ConfigCore {
    private static final ConfigCore sInstance = new ConfigCore();
    /** At most this many frames are written for one thread snapshot. */
    private final int mThreadSnapshotFrameMax = 64;

    private ConfigCore() {
    }

    public static ConfigCore getInstance() {
        return sInstance;
    }

    public int getThreadSnapshotFrameMax() {
        return mThreadSnapshotFrameMax;
    }
}
