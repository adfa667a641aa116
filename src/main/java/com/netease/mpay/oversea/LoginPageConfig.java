/*
 * Parses the login page configuration from JSON: the page mode, the login entry's name and URL,
 * web token persistence, and the QR-code domain list, whose first entry becomes the default
 * domain. Any parse failure discards the partial values and returns defaults.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPageConfig {
    public boolean enabled = false;
    public boolean pageMode = true;
    public String loginName;
    public String loginUrl;
    public boolean webTokenPersist = false;
    public ArrayList<String> qrcodeDomains = new ArrayList<>();
    public String qrcodeDomain;

    public static LoginPageConfig parse(JSONObject jsonObject) {
        LoginPageConfig c = new LoginPageConfig();
        if (jsonObject != null) {
            try {
                // Only page_mode 1 turns pageMode on, and an absent key counts as 0. A null object
                // instead keeps the field default of true.
                int pageMode = jsonObject.optInt("page_mode", 0);
                c.pageMode = pageMode == 1;

                // login and qrcode_server_list are required. A missing object, a missing domains
                // array, or an empty array (get(0) throws) replaces c with a fresh default
                // instance.
                JSONObject jsonLogin = jsonObject.getJSONObject("login");
                c.loginName = jsonLogin.optString("name");
                c.loginUrl = jsonLogin.optString("url");
                c.webTokenPersist = jsonLogin.optBoolean("web_token_persist", false);

                JSONObject jsonServerList = jsonObject.getJSONObject("qrcode_server_list");
                JSONArray qrcodeArray = jsonServerList.getJSONArray("domains");
                for (int i = 0; i < qrcodeArray.length(); ++i) {
                    c.qrcodeDomains.add(qrcodeArray.getString(i));
                }
                c.qrcodeDomain = c.qrcodeDomains.get(0);
            } catch (Exception e) {
                c = new LoginPageConfig();
            }
        }
        return c;
    }
}
