/*
 * Holds order data copied field by field from a Builder, and the fields cannot change once it is
 * built. The builder can be reused, and each build takes the values the builder holds at that
 * moment. isValid checks only the fields that identify and price the order.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import org.json.JSONObject;

/** An order the game asks to pay: built by its Builder, checked by isValid before it is sent. */
public class PaymentRequest {
    public final int payMethod;
    public final String currency;
    public final String orderId;
    public final String goodsId;
    public final String goodsName;
    public final int goodsCount;
    public final float price;
    /**
     * The same JSONObject the builder held, so later changes to that object show in this request.
     */
    public final JSONObject orderInfo;

    private PaymentRequest(Builder b) {
        payMethod = b.payMethod;
        currency = b.currency;
        orderId = b.orderId;
        goodsId = b.goodsId;
        goodsName = b.goodsName;
        goodsCount = b.goodsCount;
        price = b.price;
        orderInfo = b.orderInfo;
    }

    /** An order needs its id, the goods id, a currency, a count and a price that is not negative. */
    public boolean isValid() {
        // Builder defaults matter here: an unset count is 0 and fails, while an unset price is 0
        // and passes. payMethod, goodsName and orderInfo are not checked.
        return !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(goodsId) && !TextUtils.isEmpty(currency)
                && goodsCount > 0 && price >= 0;
    }

    /**
     * Setters return the builder for chaining and accept any value; nothing is checked until
     * isValid runs.
     */
    public static class Builder {
        private int payMethod;
        private String currency;
        private String orderId;
        private String goodsId;
        private String goodsName;
        private int goodsCount;
        private float price;
        private JSONObject orderInfo;

        public Builder setPayMethod(int payMethod) {
            this.payMethod = payMethod;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setOrderID(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setGoodsID(String goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public Builder setGoodsName(String goodsName) {
            this.goodsName = goodsName;
            return this;
        }

        public Builder setGoodsCount(int goodsCount) {
            this.goodsCount = goodsCount;
            return this;
        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setOrderInfo(JSONObject orderInfo) {
            this.orderInfo = orderInfo;
            return this;
        }

        /**
         * Each call makes a new request, but every request built from this builder shares its
         * orderInfo object.
         */
        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
