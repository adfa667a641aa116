/*
 * Serializable wrapper that holds one string value read from a reply.
 */
package com.netease.mpay.oversea;

public class StringResult extends BaseSerializable {
    public StringResult(String v) { value = v; }

    public String value;
}
