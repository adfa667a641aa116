/*
 * Wraps a non-empty page key in a new LoginViewModel, so that a navigation target can be shown
 * like any configured entrance.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import com.netease.mpay.oversea.ui.TransmissionData;

/** Turns a page's navigation content (the key of the page, as PageClassResolver names it) into the model its page is shown with. */
public abstract class NavContentParser {

    /** Null when the content names no page. */
    public static LoginViewModel parse(String content, String parentKey, TransmissionData.LoginData loginData) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // The content becomes the entrance key and parentKey becomes its parent, while every other
        // entrance field gets a fixed value.
        return new LoginViewModel(0, new EntranceItem(content, parentKey, -1, "", 1, 2, "", "", "", "", "", true), loginData);
    }
}
