/*
 * Describes a call to the security email ticket endpoint. device_id is always sent, token and
 * user_id are sent together only when a token is present, and email only when it is non-empty. The
 * response's ticket field, or empty text if it is absent, is wrapped in a StringResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SecurityEmailTicketRequest extends ApiRequest2 {

  private String deviceId;
  private String userId;
  private String token;
  private String email;

  public SecurityEmailTicketRequest(String email, String deviceId, String userId, String token) {
    super(1, "/api/users/security_email/ticket");
    this.deviceId = deviceId;
    this.userId = userId;
    this.token = token;
    this.email = email;
  }

  @Override
  protected StringResult parseResponse(Context context, JSONObject root) {
    String ticket = root.optString("ticket");
    StringResult result = new StringResult(ticket);
    return result;
  }

  @Override
  protected ArrayList buildParams(Context context) {
    ArrayList params = new ArrayList();
    params.add(new NameValuePair("device_id", deviceId));

    // user_id is sent only alongside a non-empty token, so an empty token sends neither.
    if (!TextUtils.isEmpty(token)) {
      params.add(new NameValuePair("token", token));
      params.add(new NameValuePair("user_id", userId));
    }

    if (!TextUtils.isEmpty(email)) {
      params.add(new NameValuePair("email", email));
    }
    return params;
  }
}
