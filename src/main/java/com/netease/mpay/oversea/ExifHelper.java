/*
 * Reads an image's EXIF orientation through the AndroidX ExifInterface, from bytes in memory or
 * from a file path, and turns it into clockwise degrees. Any failure to open or parse the image
 * gives 0, the same result as an image with no orientation.
 */
package com.netease.mpay.oversea;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The clockwise rotation in degrees that an image's EXIF orientation asks for; 0 when it has none. */
public final class ExifHelper {
    private ExifHelper() {
    }

    public static int getRotation(byte[] image) {
        try {
            return new ExifInterface(new ByteArrayInputStream(image)).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getRotation(File image) {
        try {
            return new ExifInterface(image.getAbsolutePath()).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }
}
