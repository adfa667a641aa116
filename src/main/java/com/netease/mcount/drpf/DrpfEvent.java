/*
 * Holds one immutable analytics event and turns lists of them into a JSON array for upload. The
 * short constructor is for new events: it leaves id null and stamps the current corrected time.
 * The full constructor takes every field, including a stored id. toJsonArray puts each valid
 * event's data object into the array and drops invalid ones.
 */
package com.netease.mcount.drpf;

import com.netease.mcount.util.CommonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrpfEvent {

    /**
     * Null for events built with the short constructor.
     */
    private final String id;

    private final String key;

    private final String category;

    private final String label;

    private final long timestamp;

    private final JSONObject data;

    public DrpfEvent(String key, String category, String label, JSONObject data) {
        this(null, key, category, label, CommonUtils.getCorrectedTimeMillis(), data);
    }

    public static JSONArray toJsonArray(List<DrpfEvent> drpfEvents) {
        if (drpfEvents == null || drpfEvents.isEmpty()) {
            return new JSONArray();
        }
        JSONArray jsonArray = new JSONArray();
        for (DrpfEvent drpfEvent : drpfEvents) {
            // Events failing isValid are dropped silently, so the array can be shorter than the
            // list.
            if (isValid(drpfEvent)) {
                jsonArray.put(rawData(drpfEvent));
            }
        }
        return jsonArray;
    }

    /**
     * Rejects null events, null or blank keys such as "  ", and timestamps at or below zero.
     */
    private static boolean isValid(DrpfEvent drpfEvent) {
        return !(drpfEvent == null || drpfEvent.getKey() == null
                || drpfEvent.getKey().trim().equals("") || drpfEvent.getTimestamp() <= 0);
    }

    public String getLabel() {
        return label;
    }

    public String getCategory() {
        return category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }


    public DrpfEvent(String id, String key, String category, String label, long timestamp, JSONObject data) {
        this.id = id;
        this.key = key;
        this.category = category;
        this.label = label;
        this.timestamp = timestamp;
        this.data = data;
    }

    public JSONObject getData() {
        // Returns a fresh empty object when data is null, so callers need no null check.
        return data == null ? new JSONObject() : data;
    }

    private static JSONObject rawData(DrpfEvent drpfEvent) {
        // Unlike getData, this returns the field itself, which may be null.
        return drpfEvent.data;
    }

    public String getId() {
        return id;
    }
}
