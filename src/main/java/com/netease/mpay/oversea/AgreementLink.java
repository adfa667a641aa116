/*
 * Immutable pair of a name and a value, both set once at construction.
 */
package com.netease.mpay.oversea;

public class AgreementLink {
    public final String name;
    public final String value;

    public AgreementLink(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
