/*
 * Holds a value together with a key and a label; only the value can be read back, through
 * getValue.
 */
package com.netease.mpay.oversea;

public class TaggedValue {
    private final String key;
    private final String label;
    private Object value;

    public TaggedValue(String key, String label, Object value) {
        this.key = key;
        this.label = label;
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
