/*
 * Plain holder for a result code, message and JSON data.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

public class ResultData {
    public int code;
    public String message;
    public JSONObject data;
}
