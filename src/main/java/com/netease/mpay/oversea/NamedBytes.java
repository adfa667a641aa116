/*
 * A serializable pair of a name and raw bytes, both public and mutable.
 */
package com.netease.mpay.oversea;

public class NamedBytes
        extends BaseSerializable {
    public String name;
    public byte[] data;

    public NamedBytes(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
