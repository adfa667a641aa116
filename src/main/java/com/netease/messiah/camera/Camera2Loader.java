/*
 * Lifecycle calls drive everything on the UI thread: onResume and switchCamera tear down and
 * rebuild, and onPause only tears down. Setup finds a camera of the chosen facing, makes the
 * ImageReader and opens the device asynchronously; onOpened starts a capture session, and
 * onConfigured starts the repeating preview request. Each callback checks that the reader or
 * device it was made for is still current, so a release between the asynchronous steps closes the
 * late object instead of installing it. Frames become NV21 bytes passed to mOnPreviewFrame with
 * their size.
 */
package com.netease.messiah.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * CameraLoader on android.hardware.camera2: a YUV ImageReader is the only output of a repeating
 * preview request, and each image it receives goes to the listener as NV21.
 */
public class Camera2Loader extends CameraLoader {
    private static final String TAG = "Messiah Camera2Loader";

    private final Activity mActivity;
    private final CameraManager mCameraManager;
    /** Camera callbacks and frames arrive on the UI thread, where the loader is driven. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onOpened and cleared by release, disconnect or error; non-null means the latest open
     * succeeded.
     */
    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mCaptureSession = null;
    private ImageReader mImageReader = null;
    /**
     * setFacingFront only changes this value; the next onResume or switchCamera applies it.
     */
    private int mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
    /** The open camera's sensor orientation, read when it is set up: frames ask for it each time. */
    private int mSensorDegrees = 0;
    /**
     * Size given to onResume; zero or less stops setup, and chooseSize matches against its area.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    public Camera2Loader(Activity activity) {
        mActivity = activity;
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void onResume(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        // Releasing first means a resume while already running does not leave a second camera
        // open.
        releaseCamera();
        setUpCamera();
    }

    @Override
    public void onPause() {
        releaseCamera();
    }

    @Override
    public void switchCamera() {
        mCameraFacing = mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        releaseCamera();
        setUpCamera();
    }

    @Override
    public void setFacingFront(boolean front) {
        mCameraFacing = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public int getCameraOrientation() {
        int degrees;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        // A front camera is mirrored, so the display rotation adds to the sensor's instead of
        // taking away from it.
        if (mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            // Example: a front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
            return (mSensorDegrees + degrees) % 360;
        }
        // Example: a back sensor at 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180;
        // adding 360 keeps the result from going negative.
        return (mSensorDegrees - degrees + 360) % 360;
    }

    @Override
    public boolean hasMultipleCamera() {
        try {
            // An access failure counts as a single camera.
            return mCameraManager.getCameraIdList().length > 1;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    private CameraCharacteristics getCharacteristics(String cameraId) {
        try {
            return mCameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            // Rethrown unchecked so callers need no try; in getCameraId it escapes the loop's
            // catch, which handles only CameraAccessException.
            throw new IllegalStateException(e);
        }
    }

    private String getCameraId(int facing) {
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                Integer lensFacing = getCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first camera in list order with a matching facing wins; null when none
                // matches or the list cannot be read.
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "camera list unavailable", e);
        }
        return null;
    }

    /** The YUV output size nearest in area to the asked one, or the asked one if none is listed. */
    private Size chooseSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map != null ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
        if (sizes == null || sizes.length == 0) {
            return new Size(mViewWidth, mViewHeight);
        }
        // Areas are computed as long so large sizes cannot overflow int when multiplied.
        long wanted = (long) mViewWidth * mViewHeight;
        Size best = sizes[0];
        for (Size size : sizes) {
            // Strict less-than keeps the earlier size on ties. Example: asking 1280x720 (921600)
            // among 1920x1080 (2073600) and 1280x960 (1228800) picks 1280x960, which is 307200
            // away.
            if (Math.abs((long) size.getWidth() * size.getHeight() - wanted) < Math.abs((long) best.getWidth() * best.getHeight() - wanted)) {
                best = size;
            }
        }
        return best;
    }

    private void setUpCamera() {
        String cameraId = getCameraId(mCameraFacing);
        // A missing camera and an unset view size both end setup here, though the log names only
        // the facing.
        if (cameraId == null || mViewWidth <= 0 || mViewHeight <= 0) {
            Log.e(TAG, "no camera for facing " + mCameraFacing);
            return;
        }
        CameraCharacteristics characteristics = getCharacteristics(cameraId);
        Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Stored before any frame arrives so getCameraOrientation uses this camera's value; a
        // missing value counts as 0.
        mSensorDegrees = sensor != null ? sensor : 0;
        Size size = chooseSize(characteristics);
        // At most 2 images can be held at once; each is closed right after conversion so the
        // reader keeps delivering.
        final ImageReader openReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        // The local copy is what onOpened compares with to see whether this setup has been
        // superseded.
        mImageReader = openReader;
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Null when no new image is ready; the callback then does nothing.
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                byte[] data = toNv21(image);
                int width = image.getWidth();
                int height = image.getHeight();
                // Width and height are read before close, because a closed Image can no longer be
                // used.
                image.close();
                // With no listener set, the converted frame is dropped.
                if (mOnPreviewFrame != null) {
                    mOnPreviewFrame.invoke(data, width, height);
                }
            }
        }, mHandler);
        try {
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A release or a newer setup since openCamera has cleared or replaced
                    // mImageReader, so this device is closed instead of being attached to a stale
                    // reader.
                    if (mImageReader != openReader) {
                        camera.close();
                        return;
                    }
                    mCameraDevice = camera;
                    startCaptureSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Only the device is closed here; the session and reader stay until the next
                    // release.
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    mCameraDevice = null;
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a missing camera permission; the reader made above stays
            // open until the next release.
            Log.e(TAG, "cannot open camera " + cameraId, e);
        }
    }

    private void startCaptureSession() {
        // Locals pin the device and reader this session is built for, so the callbacks use them
        // even if the fields change meanwhile.
        final CameraDevice device = mCameraDevice;
        final ImageReader reader = mImageReader;
        if (device == null || reader == null) {
            return;
        }
        try {
            device.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The session arrived after its device was released or replaced, so it is
                    // closed unused.
                    if (mCameraDevice != device) {
                        session.close();
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(reader.getSurface());
                        // Continuous autofocus; frames reach the reader because its surface is the
                        // request's only target.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // A null capture callback means no per-frame results are reported; images
                        // arrive only through the reader.
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "cannot start preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "preview session configuration failed");
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "cannot create preview session", e);
        }
    }

    /**
     * Session, then device, then reader, so capture stops before its output surface is closed;
     * each field is nulled, so a second call does nothing.
     */
    private void releaseCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /** Y rows, then V and U interleaved, reading each plane by its row and pixel strides. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Example: 640x480 gives 307200 luma bytes plus 153600 chroma bytes, 460800 in all; odd
        // sizes lose their last chroma column or row to integer division.
        byte[] out = new byte[width * height * 3 / 2];
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        for (int row = 0; row < height; row++) {
            // The row stride can exceed the width because of padding, so each row is positioned on
            // its own and only width bytes are copied.
            y.position(row * yRowStride);
            y.get(out, pos, width);
            pos += width;
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // The U plane's strides index both chroma planes, so V must share that layout for the
        // indexes to be right.
        int chromaRowStride = planes[1].getRowStride();
        int chromaPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * chromaRowStride + col * chromaPixelStride;
                out[pos++] = v.get(index);
                out[pos++] = u.get(index);
            }
        }
        return out;
    }
}
