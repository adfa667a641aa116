/*
 * Serializable record holding a type code, a name and attached login data.
 */
package com.netease.mpay.oversea;

public class ExtraRecord extends BaseSerializable {
    public int type;
    public String name;
    public ExLoginData extra;
}
