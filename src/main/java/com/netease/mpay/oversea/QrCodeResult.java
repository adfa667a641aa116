package com.netease.mpay.oversea;

import android.graphics.Bitmap;

/**
 * 二维码结果
 *
 */
public class QrCodeResult {
    /**
     * 二维码图像
     */
    public Bitmap qrBitmap;
    /**
     * uuid
     */
    public String uuid;
    /**
     * 状态
     */
    public int status;
}
