/*
 * Robolectric shadow for images from an ImageReader surface: getPlanes returns three heap buffers,
 * each filled with one byte value and sized from the real image's width and height. Code that
 * reads preview frames in tests therefore sees fixed, predictable data, and needs no camera.
 */
package com.netease.messiah;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/** The camera's YUV planes of a preview image: Y rows of 0x10, then U 0x20 and V 0x30 at pixel stride 2. */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image realImage;

    @Implementation
    protected Image.Plane[] getPlanes() {
        int w = realImage.getWidth();
        int h = realImage.getHeight();
        // New buffers are built on every call. For a 4 x 2 image the first plane holds 8 bytes and
        // the other two hold 4 each, all with row stride 4. An odd width times height floors the
        // chroma size.
        return new Image.Plane[] {plane(w, 1, w * h, (byte) 0x10), plane(w, 2, w * h / 2, (byte) 0x20), plane(w, 2, w * h / 2, (byte) 0x30)};
    }

    private static Image.Plane plane(final int rowStride, final int pixelStride, int size, byte value) {
        final ByteBuffer buffer = ByteBuffer.allocate(size);
        for (int i = 0; i < size; i++) {
            // An absolute put leaves the position at 0, so a reader gets all size bytes. getBuffer
            // returns the same buffer on every call, so a reader that moves its position changes
            // what later calls see.
            buffer.put(i, value);
        }
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
