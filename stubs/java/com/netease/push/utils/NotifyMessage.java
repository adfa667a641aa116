// Stand-in for the push client's NotifyMessage: a notification's fields, carried as intent extras.
package com.netease.push.utils;

import android.app.Activity;
import android.content.Intent;

public class NotifyMessage {
    private static final String KEY_TITLE = "ngpush_title";
    private static final String KEY_MSG = "ngpush_msg";
    private static final String KEY_PASS_JSON = "ngpush_pass_json";
    private static final String KEY_REQID = "ngpush_reqid";
    private static final String KEY_EXT = "ngpush_ext";

    private final String mTitle;
    private final String mMsg;
    private final String mPassJsonString;
    private final String mReqid;
    private final String mExt;

    public NotifyMessage(String title, String msg, String passJsonString, String reqid, String ext) {
        mTitle = title;
        mMsg = msg;
        mPassJsonString = passJsonString;
        mReqid = reqid;
        mExt = ext;
    }

    public static NotifyMessage getFrom(Activity activity) {
        return getFrom(activity.getIntent());
    }

    /** The message an intent carries, or null when it carries none. */
    public static NotifyMessage getFrom(Intent intent) {
        if (intent == null || !intent.hasExtra(KEY_MSG)) {
            return null;
        }
        return new NotifyMessage(intent.getStringExtra(KEY_TITLE), intent.getStringExtra(KEY_MSG),
                intent.getStringExtra(KEY_PASS_JSON), intent.getStringExtra(KEY_REQID), intent.getStringExtra(KEY_EXT));
    }

    public Intent putInto(Intent intent) {
        return intent.putExtra(KEY_TITLE, mTitle).putExtra(KEY_MSG, mMsg).putExtra(KEY_PASS_JSON, mPassJsonString)
                .putExtra(KEY_REQID, mReqid).putExtra(KEY_EXT, mExt);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getPassJsonString() {
        return mPassJsonString;
    }

    public String getReqid() {
        return mReqid;
    }

    public String getExt() {
        return mExt;
    }

    @Override
    public String toString() {
        return "NotifyMessage{title=" + mTitle + ", msg=" + mMsg + ", reqid=" + mReqid + "}";
    }
}
