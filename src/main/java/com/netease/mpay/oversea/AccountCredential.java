/*
 * Immutable pair of a credential name and its value, both set once in the constructor.
 */
package com.netease.mpay.oversea;

public class AccountCredential extends BaseSerializable {
    public final String name;
    public final String value;

    public AccountCredential(String str, String str2) {
        this.name = str;
        this.value = str2;
    }
}
