/*
 * Parses a login notice from JSON into a config holding top and bottom text and a list of
 * two-column rows. A null object, a missing desc, or an exception anywhere during parsing leaves
 * the notice disabled with no text or items set.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginNoticeConfig {
    /**
     * One notice row, kept only when both columns are non-empty.
     */
    public static final class DescItem{
        public String col1;
        public String col2;
    }
    public boolean enabled = false;
    public String top;
    /**
     * Raw list of DescItem, which stays null unless desc was present and parsed completely.
     */
    public ArrayList items;
    public String bottom;
    public LoginNoticeConfig() {
    }

    public static LoginNoticeConfig parse(JSONObject object) {
        LoginNoticeConfig config = new LoginNoticeConfig();
        if(object != null) {
            try {
                // The enable flag is applied only after the whole desc block parses, so a failure
                // partway through leaves enabled false.
                boolean isEnable = object.optBoolean("enable", false);
                JSONObject desc = object.optJSONObject("desc");
                if (desc == null) {
                    config.enabled = false;
                } else {
                    String top = desc.optString("top");
                    String bottom = desc.optString("bottom");
                    ArrayList items = new ArrayList<>();
                    JSONArray limit_list = desc.optJSONArray("limit_list");
                    for (int i = 0; i < limit_list.length(); i++) {
                        JSONObject o = limit_list.optJSONObject(i);
                        DescItem d = new DescItem();
                        d.col1 = o.optString("col1");
                        d.col2 = o.optString("col2");
                       // A row with either column empty is dropped rather than shown half-filled.
                       if(!TextUtils.isEmpty(d.col1) && !TextUtils.isEmpty(d.col2)){
                           items.add(d);
                       }
                    }
                    config.enabled = isEnable;
                    config.items = items;
                    config.bottom = bottom;
                    config.top = top;

                }
            } catch (Exception e){
              // The exception is only printed, and the config is returned with its defaults
              // because all desc fields are assigned after the loop.
              e.printStackTrace();
            }

        }
        return config;
    }
}
