package com.netease.mpay.oversea;

import com.netease.mpay.oversea.ui.TransmissionData;

import org.json.JSONObject;

import java.util.ArrayList;

/** Turns a page's navigation content (one entrance as JSON) into the model its page is shown with. */
public abstract class NavContentParser {

    /** Null when the content is no entrance JSON or names no page key. */
    public static LoginViewModel parse(String content, String parentKey, TransmissionData.LoginData loginData) {
        try {
            EntranceItem item = EntranceItem.parse(parentKey, new JSONObject(content), new ArrayList<EntranceItem>());
            return item == null ? null : new LoginViewModel(item.type, item, loginData);
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }
}
