/*
 * Runs one request, then renders the returned uuid into a square bitmap attached to the same
 * result object, which the caller gets back either way.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Creates a scan-login code (/qrcode/create) for this device and draws its uuid as the QR image
 * that the scan page shows; CodeLoginTask then polls the code's status.
 */
public class QrCodeRequestTask extends LoginTask3 {
    /**
     * Requested edge, in pixels, for both the width and the height of the QR matrix.
     */
    private static final int QR_SIZE = 400;

    public QrCodeRequestTask(Activity activity, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);
    }

    @Override
    protected QrCodeResult doRequest(RequestContext context) throws ActionException {
        QrCodeResult result = (QrCodeResult) new RequestExecutor(activity, appId, context)
                .execute(new QrCodeRequest(context.fetchDevice().userId));
        // Without a uuid there is no code to show; the page reports the failure.
        if (result != null && result.uuid != null && !result.uuid.isEmpty()) {
            try {
                // The matrix is at least the requested size and includes its margin, so the bitmap
                // takes the matrix's own dimensions.
                BitMatrix matrix = new QRCodeWriter().encode(result.uuid, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
                Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
                for (int y = 0; y < matrix.getHeight(); y++) {
                    for (int x = 0; x < matrix.getWidth(); x++) {
                        // Set modules become black and all others white, one pixel at a time.
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                result.qrBitmap = bitmap;
            } catch (WriterException e) {
                // A drawing failure is only logged, and the result is still returned without a
                // bitmap set here.
                Logger2.log(e);
            }
        }
        return result;
    }
}
