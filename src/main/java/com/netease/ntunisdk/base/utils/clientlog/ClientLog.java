/*
 * Holds one process-wide transaction id, empty until startUniTransaction first runs. Each start
 * replaces the id, and getUniTransactionId returns whichever id is current.
 */
package com.netease.ntunisdk.base.utils.clientlog;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Locale;
import java.util.Random;

/**
 * The framework's client log: the id of the user's current transaction (one web page, one
 * purchase...), which requests and log records carry so the server can join them.
 */
public class ClientLog {
    private static final ClientLog sInst = new ClientLog();
    private volatile String uniTransactionId = "";

    public static ClientLog getInst() {
        return sInst;
    }

    public String getUniTransactionId() {
        return uniTransactionId;
    }

    /** Starts a new transaction: udid_millis_random9. */
    public void startUniTransaction(Context context) {
        // The random part is zero-padded to nine digits and ranges from 0 to 999999999; e.g. a
        // random 42 gives the suffix 000000042 after the udid and the milliseconds.
        uniTransactionId = String.format(Locale.US, "%s_%d_%09d", UniSdkUtils.getDeviceUDID(context),
                System.currentTimeMillis(), new Random().nextInt(1000000000));
        UniSdkUtils.d("UniSDK ClientLog", "startUniTransaction: " + uniTransactionId);
    }
}
