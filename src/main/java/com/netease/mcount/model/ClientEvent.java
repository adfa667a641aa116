/*
 * Models a client log event carrying network and install details and serializes it in two shapes.
 * toFullJson builds the common fields plus segmentation, merges the event's raw_info entries over
 * them, and nests the result under "raw_info" of the event's raw info object. toSimpleJson puts
 * the key, a non-empty segmentation and the raw_info entries at top level, or returns an empty
 * object when it has neither. toJsonArray uses the full shape for every valid event.
 */
package com.netease.mcount.model;

import com.netease.mcount.clientlog.ClientLogConfigs;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientEvent {

    /**
     * buildBaseJson divides this by 1000 before sending it.
     */
    private long installTime;
    private String carrier;
    private String networkType;
    private String vpn;
    private long timestamp;
    private String key;
    private String eventId;
    /**
     * Public and may be null, and buildBaseJson checks the field directly to decide whether to add
     * segmentation.
     */
    public JSONObject segmentation;
    /**
     * toFullJson writes its merged "raw_info" back into this object when it is set.
     */
    public JSONObject rawInfo;

    public ClientEvent(String key, JSONObject segmentation) {
        this.key = key;
        this.timestamp = CommonUtils.getCorrectedTimeMillis();
        this.segmentation = segmentation;
    }

    /**
     * Rejects null events, null or blank keys and non-positive timestamps, so toJsonArray skips
     * them.
     */
    private static boolean isValid(ClientEvent event) {
        return !(event == null || event.getKey() == null
                || event.getKey().trim().equals("") || event.getTimestamp() <= 0);
    }


    /**
     * 组装全量的字段数据
     * @return JSONObject
     */
    public static JSONObject toFullJson(ClientEvent clientEvent, ClientLogConfigs clientLogConfigs) {
        JSONObject result = new JSONObject();
        if (clientEvent == null) {
            return result;
        }
        // base info
        JSONObject baseJSONObject = buildBaseJson(clientEvent, clientLogConfigs);
        try {
            // Returns the held object itself when set, so the put below changes this event's own
            // raw info. When it is null, a fresh object is used and the result is just
            // {"raw_info": base fields}.
            JSONObject rawInfo = clientEvent.getRawInfo();
            if (rawInfo.has("raw_info")) {
                JSONObject rawInfoObject = rawInfo.getJSONObject("raw_info");
                Iterator<String> iterator = rawInfoObject.keys();
                // raw_info entries overwrite base fields of the same name, so a raw_info "carrier"
                // replaces the event's carrier.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        Object next = rawInfoObject.get(key);
                        baseJSONObject.put(key, next);
                    } catch (JSONException e){
                        // A failure on one key skips only that key, and the merge goes on.
                        e.printStackTrace();
                    }

                }
            }
            rawInfo.put("raw_info", baseJSONObject);
            result = rawInfo;
        } catch (JSONException e) {
            // If raw_info is not a JSON object, getJSONObject throws and the method returns an
            // empty object.
            DebugLog.logException(e);
        }
        return result;
    }


    /**
     * 组装基础的公共字段数据
     * @return jsonObject
     */
    private static JSONObject buildBaseJson(ClientEvent clientEvent, ClientLogConfigs clientLogConfigs) {
        JSONObject result = new JSONObject();
        if (clientEvent == null) {
            return result;
        }
        try {
            result.put("key", clientEvent.getKey());
            result.put("timestamp", clientEvent.getTimestamp());
            // org.json's put with a null value removes the key, so a null carrier, network type or
            // vpn leaves that field out.
            result.put("carrier", clientEvent.getCarrier());
            result.put("network_type", clientEvent.getNetworkType());
            result.put("vpn", clientEvent.getVpn());
            //兼容服务端逻辑，install_time单位是秒
            result.put("install_time", clientEvent.getInstallTime()/1000);
            // A null clientLogConfigs throws here, and the catch returns the fields added so far,
            // without app_unique_id or segmentation.
            result.put("app_unique_id", clientLogConfigs.deviceId);
            if (clientEvent.segmentation == null) {
                return result;
            }
            result.put("segmentation", clientEvent.getSegmentation());
        } catch (Exception e){
            DebugLog.logException(e);
            return result;
        }
        return result;
    }


    public long getInstallTime() {
        return installTime;
    }

    public String getKey() {
        return key;
    }

    public String getNetworkType() {
        return networkType;
    }

    public JSONObject getSegmentation() {
        return segmentation == null ? new JSONObject() : segmentation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVpn() {
        return vpn;
    }

    public static JSONObject toSimpleJson(ClientEvent clientEvent, ClientLogConfigs clientLogConfigs) {
        JSONObject result = new JSONObject();
        if (clientEvent == null) {
            return result;
        }

        try {
            JSONObject setSegmentation = clientEvent.getSegmentation();
            // getSegmentation never returns null, so this test comes down to having at least one
            // key.
            boolean hasSegmentation = setSegmentation != null && setSegmentation.length() > 0;

            JSONObject rawInfo = clientEvent.getRawInfo();
            boolean hasRawInfo = rawInfo.has("raw_info");
            //如果没有segmentation字段和rawInfo字段，返回空对象
            if (!hasSegmentation && !hasRawInfo) return result;

            result.put("key", clientEvent.getKey());
            if (hasSegmentation) result.put("segmentation", setSegmentation);

            //有些上报没有rawInfo，所以需要加判断
            if (rawInfo.has("raw_info")) {
                JSONObject rawInfoObject = rawInfo.getJSONObject("raw_info");
                Iterator<String> iterator = rawInfoObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        Object next = rawInfoObject.get(key);
                        result.put(key, next);
                    } catch (JSONException e){
                        DebugLog.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            // On an error, whatever fields were already added are returned.
            DebugLog.logException(e);
            return result;
        }

        return result;
    }


    /**
     * Converts the map with CommonUtils.mapToJson and otherwise behaves like the JSONObject
     * constructor, including the corrected timestamp.
     */
    public ClientEvent(String key, HashMap segmentation) {
        this(key, CommonUtils.mapToJson((Map) segmentation));
    }

    public ClientEvent(String eventId, String key, long timestamp, String carrier,
                       String networkType, String vpn, long installTime, JSONObject segmentation, JSONObject rawInfo) {
        this.eventId = eventId;
        this.key = key;
        this.timestamp = timestamp;
        this.carrier = carrier;
        this.networkType = networkType;
        this.vpn = vpn;
        this.installTime = installTime;
        this.segmentation = segmentation;
        this.rawInfo = rawInfo;
    }

    public String getEventId() {
        return eventId;
    }

    public void setVpn(String vpn) {
        this.vpn = vpn;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public JSONObject getRawInfo() {
        // Substitutes a fresh empty object for null, so changes to it are not kept on the event.
        return rawInfo == null ? new JSONObject() : rawInfo;
    }

    public static JSONArray toJsonArray(List<ClientEvent> clientEvents, ClientLogConfigs clientLogConfig) {
        if (clientEvents == null || clientEvents.isEmpty()){
            return new JSONArray();
        }

        JSONArray jsonArray = new JSONArray();
        for (ClientEvent clientEvent : clientEvents){
            if (isValid(clientEvent)){
                // Every element uses the full shape, so each carries the nested raw_info with the
                // common fields.
                jsonArray.put(toFullJson(clientEvent, clientLogConfig));
            }
        }
        return jsonArray;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setRawInfo(JSONObject rawInfo) {
        this.rawInfo = rawInfo;
    }
}
