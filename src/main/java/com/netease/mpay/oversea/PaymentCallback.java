/*
 * Called with the payment's end result as a single integer code.
 */
package com.netease.mpay.oversea;

/** Result code of a payment (ErrorCode.PAY_*). */
public interface PaymentCallback {
    void onPaymentFinish(int result);
}
