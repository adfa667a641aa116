/*
 * A single-method listener that receives a friend list together with the type of query it answers.
 */
package com.netease.ntunisdk.google;

import com.netease.ntunisdk.base.AccountInfo;

import java.util.List;

/** The friends Api.queryFriendList found; type tells which query of SdkGoogleX asked. */
public interface OnQueryFriendListCallBack {
    void onFinish(List<AccountInfo> friends, int type);
}
