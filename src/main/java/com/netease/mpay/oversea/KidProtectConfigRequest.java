/*
 * Fetches the child-protection configuration for a device, optionally tied to a user and a scene,
 * and turns the response into a LoginRequestParams. parseResponse first reads shared settings from
 * the "config" object, then picks one of three layouts by birth_mode. Mode 2 builds regions that
 * each have their own age stages, and mode 3 builds a single region from the current region info.
 * Any other value falls back to top-level country codes and a minor mapping. Every branch ends
 * with the same three setters for default birthday use, reconfirmation and pay limit.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KidProtectConfigRequest extends ApiRequest2 {
    private String deviceId;
    private ActionType scene;
    private String userId;
    private String token;

    public KidProtectConfigRequest(final ActionType scene, String deviceId, String userId,
                        String token) {
        // Passes 0 and the child-protection config API path to ApiRequest2.
        super(0, "/api/kid_protect/configs");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.scene = scene;
    }

    @Override
    protected LoginRequestParams parseResponse(Context baseContext, JSONObject responseObj) throws JSONException {
        JSONObject configJson = responseObj.optJSONObject("config");

        // Defaults used when "config" is missing; the integer flags become booleans below by
        // comparing them with 1.
        int ageSupported = 1;
        ArrayList<RegionEntry> regionEntries = new ArrayList<RegionEntry>();
        LoginNoticeConfig payLimit = new LoginNoticeConfig();
        String privacyPolicyGuideText = null, defaultBirthday = null;
        int birthMode = 1;
        int useDefaultBirthday = 1;
        int needReconfirm = 1;
        // birthMode can only leave 1 when configJson exists, so the mode 2 and 3 branches read
        // configJson without a null check.
        if(configJson != null) {
            privacyPolicyGuideText = configJson.optString("privacy_guide_text_v2");
            defaultBirthday = configJson.optString("default_birthday");
            birthMode = configJson.optInt("birth_mode", 1);
            ageSupported = configJson.optInt("show_region_select", 1);
            useDefaultBirthday = configJson.optInt("use_default_birthday", 1);
            needReconfirm = configJson.optInt("need_reconfirm", 1);
            payLimit = LoginNoticeConfig.parse(configJson.optJSONObject("pay_limit"));
        }

        // e.g. a region_list of one object with iso_code "X", a name and an age_stage_list gives
        // one RegionEntry and one birthOptions entry keyed "X".
        if(birthMode == 2) {
            HashMap<String, ConfigEntries> birthOptions = new HashMap<String, ConfigEntries>();
            JSONArray regionArray = configJson.optJSONArray("region_list");
            if(regionArray != null) {
                for(int i = 0; i < regionArray.length(); ++i) {
                    JSONObject regionJson = regionArray.optJSONObject(i);
                    if(regionJson == null) {
                        continue;
                    }

                    ConfigEntries ageStages = new ConfigEntries();
                    final String isoCode = regionJson.optString("iso_code", "");
                    ageStages.key = isoCode;
                    ageStages.value = regionJson.optString("name", "");

                    JSONArray ageStage = regionJson.optJSONArray("age_stage_list");
                    // A region without an age stage list is dropped from both the map and the
                    // region list.
                    if(ageStage == null) {
                        continue;
                    }
                    for(int j = 0; j < ageStage.length(); ++j) {
                        JSONObject entry = ageStage.optJSONObject(j);
                        if(entry == null) {
                            continue;
                        }

                        final String key = entry.optString("key");
                        // Stages without a key are skipped, and age_type defaults to 1.
                        if(TextUtils.isEmpty(key)) {
                            continue;
                        }
                        final String text = entry.optString("text");
                        final int ageType = entry.optInt("age_type", 1);

                        ConfigEntries.Entry ageEntry = new ConfigEntries.Entry(key, text, ageType);
                        ageStages.entries.add(ageEntry);
                    }
                    // Regions sharing an iso code overwrite each other in the map, but each one
                    // still adds a RegionEntry.
                    birthOptions.put(ageStages.key, ageStages);
                    regionEntries.add(new RegionEntry(ageStages.key, ageStages.value));
                }
            }

            return new LoginRequestParams(birthMode, privacyPolicyGuideText, ageSupported == 1, regionEntries, birthOptions)
                    .setLoginEnabled(useDefaultBirthday == 1).setCancelable(needReconfirm == 1).setAlerter(payLimit);
        } else if(birthMode == 3) {
            HashMap<String, ConfigEntries> birthOptions = new HashMap<String, ConfigEntries>();
            ConfigEntries ageStages = new ConfigEntries();
            JSONObject currRegionInfo = configJson.optJSONObject("curr_region_info");
            // Without curr_region_info the key and name keep the ConfigEntries defaults, and the
            // region is still added below.
            if(currRegionInfo != null) {
                final String isoCode = currRegionInfo.optString("iso_code", "");
                ageStages.key = isoCode;
                ageStages.value = currRegionInfo.optString("name", "");
            }

            // Unlike mode 2, the age list sits directly in config and not inside a region.
            JSONArray ageStage = configJson.optJSONArray("age_detail_list");
            if(ageStage != null) {
                for(int i = 0; i < ageStage.length(); ++i) {
                    JSONObject entry = ageStage.optJSONObject(i);
                    if(entry == null) {
                        continue;
                    }

                    final String key = entry.optString("key");
                    if(TextUtils.isEmpty(key)) {
                        continue;
                    }
                    final String text = entry.optString("text");
                    final int ageType = entry.optInt("age_type", 1);

                    ConfigEntries.Entry ageEntry = new ConfigEntries.Entry(key, text, ageType);
                    ageStages.entries.add(ageEntry);
                }
            }

            birthOptions.put(ageStages.key, ageStages);
            regionEntries.add(new RegionEntry(ageStages.key, ageStages.value));
            return new LoginRequestParams(birthMode, privacyPolicyGuideText, ageSupported == 1, regionEntries, birthOptions)
                    .setLoginEnabled(useDefaultBirthday == 1).setCancelable(needReconfirm == 1).setAlerter(payLimit);
        } else {
            // Layout read from the top level of the response and not from config; each country
            // entry is a [code, name] array, and shorter arrays are skipped.
            JSONArray countryCodesJson = responseObj.optJSONArray("country_codes");
            if (countryCodesJson != null) {
                for (int i = 0; i < countryCodesJson.length(); ++i) {
                    // getJSONArray throws JSONException for an element that is not an array, which
                    // fails the whole parse.
                    JSONArray countryJson = countryCodesJson.getJSONArray(i);
                    if (countryJson.length() >= 2) {
                        regionEntries.add(new RegionEntry(countryJson.getString(0), countryJson.getString(1)));
                    }
                }
            }

            // Only the value 1 turns on the flag passed as the last constructor argument.
            final int banMinorUpdate = responseObj.optInt("ban_minor_update", 0);
            // minor mapping
            JSONObject minorMappingJson = responseObj.optJSONObject("minor_mapping");
            HashMap<String, Integer> minorMapping = new HashMap<String, Integer>();
            if (minorMappingJson != null) {
                // Each key maps to an int; empty keys are skipped, and optInt gives 0 for values
                // that are not numbers.
                Iterator iter = minorMappingJson.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    if(TextUtils.isEmpty(key)) {
                        continue;
                    }

                    Integer value = null;
                    try {
                        value = minorMappingJson.optInt(key);
                    } catch (Exception e) {

                    }

                    if (value == null) {
                        continue;
                    }

                    minorMapping.put(key, value);
                }
            }
            // Only this branch passes defaultBirthday; the mode 2 and 3 constructors take
            // birthMode and birthOptions instead.
            return new LoginRequestParams(regionEntries, minorMapping, privacyPolicyGuideText, defaultBirthday, ageSupported == 1, banMinorUpdate == 1)
                    .setLoginEnabled(useDefaultBirthday == 1).setCancelable(needReconfirm == 1).setAlerter(payLimit);
        }
    }

    @Override
    protected ArrayList buildParams(Context baseContext) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // device_id is always sent; token, user_id and scene are sent only when present.
        params.add(new NameValuePair("device_id", deviceId));
        if (!TextUtils.isEmpty(token)) {
            params.add(new NameValuePair("token", token));
        }
        if (!TextUtils.isEmpty(userId)) {
            params.add(new NameValuePair("user_id", userId));
        }
        if (scene != null) {
            // Sends the scene string held by the ActionType.
            params.add(new NameValuePair("scene", scene.scene));
        }
        return params;
    }
}
