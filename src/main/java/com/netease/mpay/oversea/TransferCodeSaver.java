/*
 * Runs as a BackgroundExecutor task. On the worker thread it asks the provider for the bitmap, and
 * ImageSaver writes it under directory as fileName with the image/png type.
 */
package com.netease.mpay.oversea;

/** Renders a poster and saves it as a PNG in the given folder, off the main thread. */
public class TransferCodeSaver extends BackgroundExecutor {
    private final String fileName;
    private final String directory;
    private final BitmapProvider poster;

    public TransferCodeSaver(String fileName, String directory, BitmapProvider poster) {
        this.fileName = fileName;
        this.directory = directory;
        this.poster = poster;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // ImageSaver's answer becomes the task's result.
        return ImageSaver.saveBitmap(poster.getBitmap(), directory, fileName, "image/png");
    }
}
