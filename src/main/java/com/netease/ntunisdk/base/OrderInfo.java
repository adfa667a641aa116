/*
 * Holds one order next to a process-wide product table. regProduct files a name, a price and a
 * per-channel id map under a product id. An order looks its name and price up in that table on
 * every read rather than storing them. obj2Json and jsonStr2Obj carry the order's own fields
 * across JSON, and payChannelOf lets SdkBase pick the second channel that sells a product.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order of one product. The game registers its products first (regProduct); an order then
 * takes the product's name and price from that table. A channel answers the order by setting its
 * status (2 paid, 11 pending, 3 failed...) and handing it to SdkBase.checkOrderDone.
 */
public class OrderInfo {
    private static final String TAG = "UniSDK OrderInfo";

    /** Registered products by the game's product id. */
    private static final Map<String, Product> sProducts = new ConcurrentHashMap<>();

    /**
     * Set only by the constructor; every name and price lookup goes through it.
     */
    private String productId;
    /**
     * The string fields start as "" and the ints at 0, so a fresh order's JSON carries every key.
     */
    private String orderId = "";
    private String orderDesc = "";
    /**
     * There is no setter: only jsonStr2Obj changes the count, and it defaults to 1 there too.
     */
    private int count = 1;
    private String orderCurrency = "";
    private String orderChannel = "";
    private String jfExtInfo = "";
    private String orderEtc = "";
    /**
     * Stays 0 until a channel answers; JfGas sets 3 on failure.
     */
    private int orderStatus = 0;
    private String orderErrReason = "";
    private int jfCode = 0;
    private int jfSubCode = 0;

    /**
     * The fields are final and regProduct replaces entries rather than changing them, so a reader
     * sees one registration whole.
     */
    static class Product {
        final String name;
        final float price;
        final Map<String, String> sdkPids;

        Product(String name, float price, Map<String, String> sdkPids) {
            this.name = name;
            this.price = price;
            this.sdkPids = sdkPids;
        }
    }

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    /**
     * Without channel ids, payChannelOf never finds a second channel for this product.
     */
    public static void regProduct(String productId, String productName, float price, int tier) {
        regProduct(productId, productName, price, tier, null);
    }

    /**
     * sdkPids maps a pay channel to that channel's id for the product.
     */
    public static void regProduct(String productId, String productName, float price, int tier, Map<String, String> sdkPids) {
        // An empty id is only warned about, and nothing is filed.
        if (TextUtils.isEmpty(productId)) {
            UniSdkUtils.w(TAG, "regProduct: empty product id");
            return;
        }
        // Copies the caller's map, so later changes to that map do not reach the table; a null map
        // gives an empty one.
        Map<String, String> pids = new HashMap<>();
        if (sdkPids != null) {
            pids.putAll(sdkPids);
        }
        // A second registration of the same id replaces the first, so for example a new price
        // applies to every later read.
        sProducts.put(productId, new Product(productName, price, pids));
    }

    static Product getProduct(String productId) {
        // ConcurrentHashMap.get throws on a null key, so a null id is answered with null here.
        return productId == null ? null : sProducts.get(productId);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        Product p = getProduct(productId);
        // An unregistered product gives "", which continueOrderSetting reads as unregistered.
        return p == null ? "" : p.name;
    }

    public float getProductCurrentPrice() {
        Product p = getProduct(productId);
        // An unregistered product is priced 0f.
        return p == null ? 0f : p.price;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderDesc(String orderDesc) {
        this.orderDesc = orderDesc;
    }

    public int getCount() {
        return count;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public void setOrderCurrency(String orderCurrency) {
        this.orderCurrency = orderCurrency;
    }

    public String getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(String orderChannel) {
        this.orderChannel = orderChannel;
    }

    public void setJfExtInfo(String jfExtInfo) {
        this.jfExtInfo = jfExtInfo;
    }

    public String getOrderEtc() {
        return orderEtc;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }

    public int getJfCode() {
        return jfCode;
    }

    public int getJfSubCode() {
        return jfSubCode;
    }

    public static JSONObject obj2Json(OrderInfo info) {
        JSONObject json = new JSONObject();
        if (info == null) {
            return json;
        }
        try {
            // A null productId puts null, which leaves the key out of the JSON.
            json.put("productId", info.productId);
            json.put("productName", info.getProductName());
            // The float is widened to double, so the JSON carries its exact binary value: 6.99f
            // becomes about 6.989999771.
            json.put("productCurrentPrice", (double) info.getProductCurrentPrice());
            json.put("orderId", info.orderId);
            json.put("orderDesc", info.orderDesc);
            json.put("count", info.count);
            json.put("orderCurrency", info.orderCurrency);
            json.put("orderChannel", info.orderChannel);
            json.put("jfExtInfo", info.jfExtInfo);
            json.put("orderEtc", info.orderEtc);
            json.put("orderStatus", info.orderStatus);
            json.put("orderErrReason", info.orderErrReason);
            json.put("jfCode", info.jfCode);
            json.put("jfSubCode", info.jfSubCode);
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "obj2Json: " + e.getMessage());
        }
        return json;
    }

    /**
     * The reverse of obj2Json; name and price come from the registered product.
     */
    public static OrderInfo jsonStr2Obj(String jsonStr) throws JSONException {
        // Throws JSONException when the text is not a JSON object; missing keys never throw.
        JSONObject json = new JSONObject(jsonStr);
        // Product name and price are not read back, because they follow the registered product
        // with this id.
        OrderInfo info = new OrderInfo(json.optString("productId"));
        info.orderId = json.optString("orderId");
        info.orderDesc = json.optString("orderDesc");
        // A missing count gives 1, as in a new order; missing strings give "" and missing ints
        // give 0.
        info.count = json.optInt("count", 1);
        info.orderCurrency = json.optString("orderCurrency");
        info.orderChannel = json.optString("orderChannel");
        info.jfExtInfo = json.optString("jfExtInfo");
        info.orderEtc = json.optString("orderEtc");
        info.orderStatus = json.optInt("orderStatus");
        info.orderErrReason = json.optString("orderErrReason");
        info.jfCode = json.optInt("jfCode");
        info.jfSubCode = json.optInt("jfSubCode");
        return info;
    }

    /**
     * The pay channel that the product names an id for, of those the given channels hold; null if
     * none.
     */
    static String payChannelOf(String productId, Iterable<String> channels) {
        // An unregistered product has no channel ids, so no channel is picked.
        Product p = getProduct(productId);
        if (p == null) {
            return null;
        }
        // Goes in the channels' own order, and the first one the product has an id for wins; for
        // example, ids for "b" only with channels a then b give "b".
        for (Iterator<String> it = channels.iterator(); it.hasNext(); ) {
            String ch = it.next();
            if (p.sdkPids.containsKey(ch)) {
                return ch;
            }
        }
        return null;
    }
}
