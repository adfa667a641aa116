/*
 * Reads login history and app metadata without throwing. parseHistory turns the historyuser array
 * of a JSON object into UserInfo records, and getMetaDataInt reads an integer from the
 * application's manifest metadata. Any failure is logged through Logger2 and yields either a
 * partial list or 0.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class LoginHistory {

  public static class UserInfo {
    public String username;
    public int type;
    public String uid;
    public String token;
    public boolean lastLoginFlag;
    public String expireAt;
    public String ticket;
    public String account;
    public String avatar;
    public int adult;
    public String userTag;
    public int hasPswd;

    @Override
    public String toString() {
      return "UserInfo{" +
          "username='" + username + '\'' +
          ", type=" + type +
          ", uid='" + uid + '\'' +
          ", token='" + token + '\'' +
          ", lastLoginFlag=" + lastLoginFlag +
          ", expireAt='" + expireAt + '\'' +
          ", ticket='" + ticket + '\'' +
          ", account='" + account + '\'' +
          ", avatar='" + avatar + '\'' +
          ", adult=" + adult +
          ", userTag='" + userTag + '\'' +
          ", hasPswd=" + hasPswd +
          '}';
    }
  }

  /**
   * Returns 0 when the key is absent or the lookup fails.
   */
  public static int getAppId(Context context) {
    return getMetaDataInt(context, "com.sfchannel.appid");
  }

  public static int getMetaDataInt(Context context, String key) {
    try {
      PackageManager pkgManager = context.getPackageManager();
      Bundle metaData = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      // Bundle.getInt gives 0 for a missing key. A null metadata Bundle throws here, and the catch
      // below turns that into 0 as well.
      return metaData.getInt(key);
    } catch (Throwable t) {
      Logger2.log(t);
    }
    return 0;
  }

  public static List<UserInfo> parseHistory(String val) {
    List<UserInfo> userInfoList = new ArrayList<UserInfo>();
    try {
      JSONObject rootJson = new JSONObject(val);
      JSONArray users = rootJson.optJSONArray("historyuser");
      if (users == null) {
        return userInfoList;
      }
      for (int i = 0; i < users.length(); i++) {
        JSONObject user = users.optJSONObject(i);
        UserInfo userInfo = new UserInfo();
        userInfo.username = user.optString("username");
        // Optional fields get fallback values: type -99, adult and hasPswd -1, and empty text for
        // strings read through optString.
        userInfo.type = user.optInt("type", -99);
        // uid and token are required. getString throws when either is missing, and so does a null
        // array element, which ends the loop: users parsed before that point are returned and
        // later ones are dropped.
        userInfo.uid = user.getString("uid");
        userInfo.token = user.getString("token");
        userInfo.expireAt = user.optString("expireat");
        userInfo.ticket = user.optString("ticket");
        userInfo.account = user.optString("account");
        userInfo.avatar = user.optString("avatar");
        userInfo.adult = user.optInt("adult", -1);
        userInfo.userTag = user.optString("userTag");
        userInfo.hasPswd = user.optInt("hasPswd", -1);
        userInfoList.add(userInfo);
      }
    } catch (Throwable t) {
      Logger2.log(t);
    }
    return userInfoList;
  }
}
