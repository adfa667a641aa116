/*
 * Wraps one integer result code in a BaseSerializable; LvuPage compares it with 1.
 */
package com.netease.mpay.oversea;

public class ActionResult  extends BaseSerializable{
    public int code;
    public ActionResult(int code){
        this.code = code;
    }
}
