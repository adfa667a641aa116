/*
 * Shrinks a screenshot file until its JPEG output fits limitSize bytes and reports the result to a
 * Handler. handle picks the destination path and starts a worker thread; preCompress encodes once
 * at full scale and quality 50, then keeps that stream, searches upward in quality, or hands off
 * to compressImage, which searches downward in scale through binarySearchBase and
 * compressImageImpl. Results reach the Handler through sendMessage, which posts the saved path
 * inside the shared ScreenshotImageInfo or a failure string.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.catchscreen.ScreenshotImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressImage {

    /**
     * Sent as arg1 of success messages.
     */
    public static final int COMPRESSED_TEG = 0x65;

    private static final String TAG = "CatchScrS/CompressImage";

    /**
     * Encode attempts for the timing log; reset at the start of compressImage and of
     * compressOnlyBaseQuality.
     */
    public int compressCount;

    /**
     * Byte budget, compared against ByteArrayOutputStream.size().
     */
    private final int limitSize;

    private final Handler mHandler;

    private ScreenshotImageInfo screenshotImageInfo;

    /**
     * Set in handle so sendMessage can log the total time.
     */
    private long start;

    public CompressImage(int limitSize, Handler mHandler) {
        this.limitSize = limitSize;
        this.mHandler = mHandler;
    }

    // Two rounds of scale search: first in steps of 0.1, then refined in steps of 0.01
    private void compressImage(String path, String desPath) {
        UniSdkUtils.d(TAG, "compressImage -> " + path);
        String finalPath = null;
        try {
            int maxRounds;
            this.compressCount = 0x0;
            Bitmap tempBitmap = BitmapFactory.decodeFile(path);
            maxRounds = 0x2;
            int round = 0x1;
            float tempScaleValue = 0.0F;
            float scaleValue = 1.0F;
            ByteArrayOutputStream baos = null;

            // Round 1 steps by 0.1 from 0, round 2 by 0.01 from the scale round 1 settled on: if
            // 0.3 fits but 0.4 does not, round 2 starts at 0.35 and narrows between 0.31 and 0.39.
            // An exact fit in round 1 skips round 2.
            while (round <= maxRounds) {
                scaleValue *= 0.1F;
                Object[] searchResult = this.binarySearchBase(tempBitmap, scaleValue, tempScaleValue);
                tempScaleValue = (Float) searchResult[0];
                baos = (ByteArrayOutputStream) searchResult[1];
                if ((Boolean) searchResult[2] || round == maxRounds) {
                    break;
                }
                round++;
            }
            // A null stream yields a null path; a thrown exception leaves finalPath null too, so
            // both end in a failure message.
            finalPath = this.saveCompressedImage(baos, desPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.sendMessage(finalPath);
    }

    /**
     * Encodes at JPEG quality 50, scaling first unless scaleValue is 1, and recycles the scaled
     * copy. Returns null if compress reports false or throws, as with a null bitmap from a failed
     * decode.
     */
    private ByteArrayOutputStream compressImageImpl(Bitmap sourceBitmap, float scaleValue) {
        UniSdkUtils.d(TAG, "compressImageImpl -> ");
        ByteArrayOutputStream baos;
        boolean result;
        try {
            Matrix matrix;
            Bitmap compressBitmap;
            this.compressCount += 0x1;
            baos = new ByteArrayOutputStream();
            if (scaleValue == 1.0F) {
                result = sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 0x32, baos);
            }
            else {
                matrix = new Matrix();
                matrix.setScale(scaleValue, scaleValue);
                compressBitmap = Bitmap.createBitmap(sourceBitmap, 0x0, 0x0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                result = compressBitmap.compress(Bitmap.CompressFormat.JPEG, 0x32, baos);
                compressBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (!result) {
            return null;
        }
        return baos;
    }

    // Binary search for the largest scale (tempScaleValue + n * scaleValue, n in 0..10) whose output fits limitSize
    private Object[] binarySearchBase(Bitmap tempBitmap, float scaleValue, float tempScaleValue) throws Exception {
        UniSdkUtils.d(TAG, "binarySearchBase -> ");
        // mid stays within 1..9, so multiples 0 and 10 are never encoded here; the loop ends when
        // low and high are adjacent, with low the largest multiple known to fit, or 0.
        int high = 10;
        int mid = 5;
        ByteArrayOutputStream best = null;
        int low = 0;
        boolean found;
        while (true) {
            if (low + 1 >= high) {
                found = false;
                break;
            }
            float scale = tempScaleValue + mid * scaleValue;
            ByteArrayOutputStream temp = this.compressImageImpl(tempBitmap, scale);
            // An encode failure aborts the search; compressImage catches it and reports failure.
            if (temp == null) {
                throw new Exception("failed to compress image");
            }
            int temp_size = temp.size();
            UniSdkUtils.d(TAG, "v: " + scale + " ; temp_size -> " + temp_size);
            if (this.limitSize < temp_size) {
                high = mid;
            }
            else {
                // An exact size match stops at once and sets found, which lets compressImage skip
                // the next round.
                if (this.limitSize == temp_size) {
                    best = temp;
                    found = true;
                    break;
                }
                low = mid;
                best = temp;
            }
            mid = (low + high) / 0x2;
        }
        tempScaleValue += low * scaleValue;
        // A scale of 0 would make createBitmap throw on a zero-sized bitmap, so 0.01 is the floor.
        if (tempScaleValue == 0.0F) {
            tempScaleValue = 0.01F;
        }
        // When no tried multiple fit, best is null and the image is re-encoded at the returned
        // scale, which need not be under limitSize.
        ByteArrayOutputStream output = (best == null ? this.compressImageImpl(tempBitmap, tempScaleValue) : best);
        // Returned as {Float scale, stream, Boolean found}, unpacked by casts in compressImage.
        Object[] result = new Object[3];
        result[0] = tempScaleValue;
        result[1] = output;
        result[2] = found;
        return result;
    }

    // Binary search over JPEG quality 60..100 for the best result within limitSize
    private ByteArrayOutputStream compressOnlyBaseQuality(Bitmap sourceBitmap, ByteArrayOutputStream outputStream) throws IOException {
        ByteArrayOutputStream baos = outputStream;
        UniSdkUtils.d(TAG, "compressOnlyBaseQuality -> ");
        int high = 10;
        // index and high count tens of quality: the first try is (6+10)/2 = 8, i.e. 80; a fit
        // tries 90 next, an overshoot tries 60, until the range empties.
        int index = 6;
        this.compressCount = 0;
        while (index <= high) {
            this.compressCount += 0x1;
            int quality = ((index + high) / 0x2);
            ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, quality * 0xa, tempBaos);
            if (tempBaos.size() < this.limitSize) {
                index = quality + 0x1;
                // Keeps the last stream under the limit; if all tried qualities overshoot, the
                // caller's quality-50 stream is returned.
                baos = tempBaos;
                continue;
            }
            if (tempBaos.size() == this.limitSize) {
                baos = tempBaos;
                break;
            }
            else {
                high = quality - 0x1;
            }
        }

        return baos;
    }

    // Returns {status, stream}: -1 failed, 0 exact fit, 1 fits at base scale, 2 needs downscaling
    private Object[] preCompress(Bitmap sourceBitmap) throws IOException {
        UniSdkUtils.d(TAG, "preCompress -> ");
        // This single probe decides the path: under the limit, only quality is raised; over it,
        // the scale must come down.
        ByteArrayOutputStream baos = this.compressImageImpl(sourceBitmap, 1.0F);
        if (baos == null) {
            Object[] result = new Object[2];
            result[0] = -0x1;
            result[0x1] = null;
            return result;
        }
        else {
            UniSdkUtils.d(TAG, "preCompress -> outputStream.size(): " + baos.size());
            if (baos.size() != this.limitSize) {
                if (baos.size() < this.limitSize) {
                    Object[] result = new Object[2];
                    result[0] = 0x1;
                    result[0x1] = this.compressOnlyBaseQuality(sourceBitmap, baos);
                    return result;
                }
                Object[] result = new Object[2];
                result[0] = 0x2;
                result[0x1] = null;
                return result;
            }
            Object[] result = new Object[2];
            result[0] = 0x0;
            result[0x1] = baos;
            return result;
        }
    }

    /**
     * Writes the whole stream to path, replacing any file there; a null stream or a write error
     * gives null.
     */
    private String saveCompressedImage(ByteArrayOutputStream baos, String path) {
        FileOutputStream fos;
        String savedPath = null;
        if (baos == null) {
        }
        else {
            try {
                fos = new FileOutputStream(new File(path));
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
                savedPath = path;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return savedPath;
    }

    /**
     * Runs on the worker thread, and the Handler delivers on its own looper. what is -1 with an
     * error string on failure, or 2 with screenshotImageInfo, which handle must have set, on
     * success.
     */
    private void sendMessage(String finalPath) {
        Message message = Message.obtain();
        if (finalPath == null) {
            message.what = -0x1;
            message.obj = "failed to compress image";
        }
        else {
            message.what = 0x2;
            this.screenshotImageInfo.path = finalPath;
            message.obj = this.screenshotImageInfo;
            message.arg1 = COMPRESSED_TEG;
            UniSdkUtils.d(TAG, "sendMessage -> path: " + finalPath);
            long outputSize = (new File(finalPath)).length();
            long timeCost = System.currentTimeMillis() - this.start;
            UniSdkUtils.d(TAG, "compressedImageSize -> " + outputSize + " ; compressCount -> " + this.compressCount + " ; time cost -> " + timeCost);
        }

        this.mHandler.sendMessage(message);
    }

    /**
     * compressCount, start and screenshotImageInfo are instance fields that each call overwrites;
     * the work runs on a new thread per call.
     */
    public void handle(Context context, ScreenshotImageInfo imageInfo) {
        try {
            this.screenshotImageInfo = imageInfo;
            String path = imageInfo.path;
            UniSdkUtils.d(TAG, "handle -> " + path);
            this.start = System.currentTimeMillis();
            File file = new File(path);
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
            UniSdkUtils.d(TAG, "handle -> externalPath: " + externalPath);
            String desPath;
            // Files already under external Android/data are compressed in place; others get a
            // same-named file in the app's external files directory, leaving the source untouched.
            if (path.startsWith(externalPath)) {
                desPath = path;
            }
            else {
                desPath = new File(context.getExternalFilesDir(null), file.getName()).getAbsolutePath();
            }
            UniSdkUtils.d(TAG, "handle -> desPath: " + desPath);
            // A missing file fails on the calling thread without starting a worker.
            if (!file.exists()) {
                this.sendMessage(null);
            }
            else {
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // A failed decode gives null, which preCompress turns into status -1.
                            Bitmap tmpBitmap = BitmapFactory.decodeFile(path);
                            Object[] result = CompressImage.this.preCompress(tmpBitmap);
                            int status = (Integer) result[0];
                            if (status == -0x1) {
                                CompressImage.this.sendMessage(null);
                            }
                            else {
                                if (status == 0x0 || status == 0x1) {
                                    String finalPath = CompressImage.this.saveCompressedImage((ByteArrayOutputStream) result[0x1], desPath);
                                    CompressImage.this.sendMessage(finalPath);
                                }
                                else if (status == 2) {
                                    // compressImage decodes the file again and sends its own
                                    // message.
                                    CompressImage.this.compressImage(path, desPath);
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions reaching here are printed, and no message is posted for
                            // them.
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.sendMessage(null);
        }
    }
}
