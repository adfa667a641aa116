/*
 * Sends a game order to the JF game account server and then pays it. createOrder checks two props,
 * POSTs the order on the PAY queue, and moves the reply to the main looper. There it either pays
 * the order through checkOrder with the returned sn or ends it in fail.
 */
package com.netease.ntunisdk.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPCallbackExt;
import com.netease.ntunisdk.base.utils.HTTPQueue;

import org.json.JSONObject;

/**
 * The game's order on the JF game account server (prop UNISDK_JF_GAS3_URL): createOrder asks it for
 * the order's serial number for the logged-in account (props USERINFO_AID, SESSION, DEVICE_ID), then
 * pays the order through the channel's checkOrder. A refused or failed request ends the order as
 * failed (status 3), told to the listener if one is given, else through checkOrderDone.
 */
public class JfGas {
    private static final String TAG = "UniSDK JfGas";
    private final SdkBase sdk;

    public JfGas(SdkBase sdk) {
        this.sdk = sdk;
    }

    public void createOrder(final OrderInfo order, final OnOrderCheckListener listener) {
        String gas = sdk.getPropStr("UNISDK_JF_GAS3_URL");
        String aid = sdk.getPropStr("USERINFO_AID");
        // These are checked before any request, so a missing server or a logged-out player sends
        // nothing.
        if (TextUtils.isEmpty(gas) || TextUtils.isEmpty(aid)) {
            fail(order, listener, "no UNISDK_JF_GAS3_URL or not logged in");
            return;
        }
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "POST";
        // Joins with exactly one slash: a base ending in /v1 and one ending in /v1/ both give
        // /v1/create_order.
        item.url = gas + (gas.endsWith("/") ? "" : "/") + "create_order";
        item.leftRetry = 0;
        item.transParam = "createOrder";
        try {
            // obj2Json supplies the order's own fields, and a JSONException from put ends the
            // order through fail.
            item.setBody(OrderInfo.obj2Json(order).put("aid", aid).put("sessionid", sdk.getPropStr("SESSION"))
                    .put("deviceid", sdk.getPropStr("DEVICE_ID")).toString());
        } catch (Exception e) {
            fail(order, listener, e.getMessage());
            return;
        }
        item.callback = new HTTPCallbackExt() {
            @Override
            public boolean processResult(String result, String transParam) {
                JSONObject answer = null;
                try {
                    answer = new JSONObject(result);
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "createOrder: " + e.getMessage());
                }
                // Only code 200 with a non-empty sn goes on; an unparsable reply, any other code,
                // or a 200 without sn all leave sn "" and fail the order.
                final String sn = answer != null && answer.optInt("code") == 200 ? answer.optString("sn") : "";
                // The outcome runs on the main thread rather than on the queue's thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(sn)) {
                            fail(order, listener, "createOrder refused");
                        } else {
                            order.setOrderId(sn);
                            sdk.checkOrder(order);
                        }
                    }
                });
                return false;
            }
        };
        HTTPQueue.getInstance("PAY").addItem(item);
    }

    private void fail(OrderInfo order, OnOrderCheckListener listener, String reason) {
        UniSdkUtils.w(TAG, "createOrder failed: " + reason);
        // Status 3 marks the failure, and the reason travels with the order to whichever receiver
        // hears it.
        order.setOrderStatus(3);
        order.setOrderErrReason(reason);
        if (listener != null) {
            listener.orderCheckDone(order);
        } else {
            sdk.checkOrderDone(order);
        }
    }
}
