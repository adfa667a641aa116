/*
 * Immutable name/value pair used as a request parameter. The name must be non-null, while the
 * value may be null.
 */
package com.netease.mpay.oversea;

import java.io.Serializable;

public class NameValuePair implements NameValue, Serializable {

    private final String name;
    private final String value;

    public NameValuePair(final String name, final String value) {
        super();
        // A null name fails at construction rather than when the parameters are sent.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
