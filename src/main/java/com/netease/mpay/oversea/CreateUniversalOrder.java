/*
 * Builds the request that creates a universal payment order. It sends the user's credentials, pay
 * method, currency, goods fields and game order fields to the orders endpoint, then turns the
 * reply into a StringResult that holds the redirect URL.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUniversalOrder extends ApiRequest2{
    private String deviceId;
    private String token;
    private String userId;
    private int payMethod;
    private String currency;
    private String goodsId;
    private String goodsName;
    private int goodsCount;
    private float price;
    private String gameOrderId;
    private JSONObject gameOrderInfo;
    /**
     * In the argument list, gameOrderId comes before goodsId, which is not the order the fields
     * are declared in.
     */
    public CreateUniversalOrder(String deviceId, String userId, String token, int payMethod, String currency, String gameOrderId, String goodsId, String goodsName, int goodsCount, float price, JSONObject gameOrderInfo) {
        super(1, "/api/orders/universal/create");

        this.deviceId = deviceId;
        this.userId = userId;
        this.payMethod = payMethod;
        this.token = token;
        this.currency = currency;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.gameOrderInfo = gameOrderInfo;
    }

    @Override
    protected StringResult parseResponse(Context context, JSONObject data) throws JSONException {
        // Only redirect_url is read from the reply, and any other reply fields are dropped.
        return new StringResult(getString(data, "redirect_url"));
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        ArrayList<NameValuePair> ret = new ArrayList<>();

        ret.add(new NameValuePair("device_id", deviceId));
        ret.add(new NameValuePair("token", token));
        ret.add(new NameValuePair("user_id", userId));
        // Numbers are sent in their Java string form, so a price of 10f goes out as "10.0" and
        // 9.5f as "9.5".
        ret.add(new NameValuePair("pay_method", "" + payMethod));
        ret.add(new NameValuePair("currency", currency));

        ret.add(new NameValuePair("goods_id", goodsId));
        ret.add(new NameValuePair("goods_name", goodsName));
        ret.add(new NameValuePair("goods_count", "" + goodsCount));
        ret.add(new NameValuePair("price", "" + price));

        ret.add(new NameValuePair("game_order_id", gameOrderId));
        // When null, game_order_info is left out entirely. Otherwise the JSON object is sent as
        // its compact string form.
        if (gameOrderInfo != null ) {
            ret.add(new NameValuePair("game_order_info", gameOrderInfo.toString()));
        }

        return ret;
    }
}
