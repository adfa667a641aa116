/*
 * Gives subclasses raw byte access to one file, while AccountStoreBase keeps the context and the
 * store name. Reads and writes log IO errors and swallow them. A failed read therefore looks the
 * same as a missing file, and a failed write does not reach the caller.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A store kept in one file of the app's files (or, when external, of its external files, which
 * outlive a clear of the app's data on some devices), beside the game's preferences.
 */
public abstract class BaseStore extends AccountStoreBase {
    private final File file;

    protected BaseStore(Context context, String storeName, String fileName, boolean external) {
        super(context, storeName);
        // getExternalFilesDir returns null when external storage is not available; the internal
        // files directory is used then.
        File dir = external ? this.context.getExternalFilesDir(null) : null;
        file = new File(dir != null ? dir : this.context.getFilesDir(), fileName);
    }

    /** The file's bytes, or null when there is none. */
    protected byte[] readBytes() {
        try {
            // A file that does not exist gives null without touching the disk further.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Logger2.log(e);
            return null;
        }
    }

    protected void writeBytes(byte[] data) {
        // A null payload leaves any existing file as it is; it does not empty it.
        if (data == null) {
            return;
        }
        // FileOutputStream truncates the file, so each write replaces its whole content, and
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger2.log(e);
        }
    }
}
